// Stand-in for the Umeng analytics SDK, which no registry here serves: the app reports each
// screen's resume and pause to it; this stand-in records nothing and sends nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
