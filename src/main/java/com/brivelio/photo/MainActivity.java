/*
 * Makes sure a user id is stored in preferences, then builds four tabs that each launch their own
 * activity and starts a service by action within this package. On a run with no stored id it takes
 * the telephony device id, or a random UUID when that is blocked or absent, saves it and sets the
 * static flag. A counter is loaded into the static num at creation and written back in onPause.
 */
package com.brivelio.photo;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

import java.util.UUID;

import com.android.airdemon.Myin;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends TabActivity implements TabHost.TabContentFactory {

	/**
	 * True only during a run that found no stored user id.
	 */
	public static boolean flag = false;
    private String userID;
    private static final String SETTING = "USER_ID";
    public static final String NUM_SETTING = "NUM";
    private static final String URL_MARKET = "market://search?q=pub:example.publisher";
	public static TabHost tabHost = null;
	/**
	 * Shared counter that other classes can change; persisted under NUM in onPause and reloaded in
	 * onCreate, defaulting to 0.
	 */
	public static int num = 0;
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	Myin.All(this);
        // Requested before any content is added, as the window requires.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        userID = this.getSharedPreferences(SETTING, MODE_PRIVATE).getString("USERID", null);
        if (userID == null) {
        	flag = true;
        	TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
    		try {
    			userID = tm.getDeviceId();
    		} catch (SecurityException e) { // newer systems keep the device id from apps
    		}
    		if (userID == null) { // and a device without telephony has none
    			userID = UUID.randomUUID().toString();
    		}
    		saveUserID();
        } else {
        	flag = false;
        }
        
        num = this.getSharedPreferences(NUM_SETTING, MODE_PRIVATE).getInt("NUM", 0);
      
        // 取得 TabHost 容器
        tabHost = getTabHost();
        
        // 加入 Tab 頁
        tabHost.addTab(tabHost.newTabSpec("tab1")     
                 .setIndicator("New", getResources().getDrawable(R.drawable.ic_tab_chat))     
                 .setContent(new Intent(this, TipWebView.class)));     
        
        tabHost.addTab(tabHost.newTabSpec("tab2")     
                 .setIndicator("Popular", getResources().getDrawable(R.drawable.ic_tab_rank))     
                 .setContent(new Intent(this, SMSWebView.class)));
        
        tabHost.addTab(tabHost.newTabSpec("tab3")     
                 .setIndicator("All", getResources().getDrawable(R.drawable.ic_tab_class))     
                 .setContent(new Intent(this, JokesWebView.class)));
        
        tabHost.addTab(tabHost.newTabSpec("tab4")     
                 .setIndicator("Chat", getResources().getDrawable(R.drawable.ic_tab_search))     
                 .setContent(new Intent(this, ChatActivity.class)));
        
        // 呼叫 setCurrentTab 以設定某個 Tab 頁為目前頁面
        tabHost.setCurrentTab(0);
        
        // setPackage limits the action to this app's own service; newer Android rejects implicit
        // intents passed to startService.
        Intent i = new Intent();
        i.setAction("com.brivelio.photo.service");
        i.setPackage(getPackageName());
        startService(i);
    }
    
    @Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
		// commit writes synchronously, so the counter is on disk before the pause finishes.
		SharedPreferences settings = getSharedPreferences(NUM_SETTING, MODE_PRIVATE);
		settings.edit().putInt("NUM", num).commit();
	}
    
    private void saveUserID() {
        SharedPreferences settings = getSharedPreferences(SETTING, MODE_PRIVATE);
        settings.edit().putString("USERID", userID).commit();
    }

	/**
	 * None of these tabs is given this factory, since each uses an intent as its content.
	 */
	@Override
	public View createTabContent(String tag) {
		return null;
	}

}
