package com.brivelio.photo;

import android.graphics.drawable.Drawable;

/***
 * 应用程序详细信息
 ***/
public class AppInfo {
	Drawable icon; // 程序包的图标
	String appname = "";// 程序包的名字
	String pname = ""; // 程序包的包名
	String apppath = ""; // 程序包的路径
	String market_uri = ""; // 市场uri
	String icon_uri = ""; // 图标uri
}
