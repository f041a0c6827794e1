/*
 * Decides what to do with a broadcast by whether an activity has been stored through setActivity.
 * With none stored, a boot-completed broadcast starts LiveActivity only when the appStart
 * preference is above 0. With one stored, a push-play broadcast passes a non-empty url and its
 * type to that activity. A push-list broadcast calls Settings truncate first and then
 * showUserList.
 */
package com.prirara.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class LiveReceiver extends BroadcastReceiver
{
	/**
	 * Static, so it is shared by every instance of the receiver; it stays null until setActivity
	 * is called.
	 */
	private static Activity currentActivity = null;
	
	private SharedPreferences getPrefs(Context context)
	{
		return context.getSharedPreferences("config", 0x4);
	}
	
	public static void setActivity(Activity ac){
		currentActivity = ac;
	}
	
	public int getInt(Context c, String key) {
		// A key that was never stored reads as 0, which keeps the boot launch off.
		return getPrefs(c).getInt(key, 0);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{		
		if(currentActivity == null){
			if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
				int appstart = getInt(context,"appStart");
				if(appstart > 0)
				{
					Intent intent_start = new Intent(context, LiveActivity.class);
					// The context here is not an activity, so the new-task flag is needed to start
					// one from it.
					intent_start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent_start);
				}
			}
		}else {
			if("com.supertv.zhibo.ACTION.PUSH.PLAY".equals(intent.getAction())){
				String url = intent.getStringExtra("url");
				String type = intent.getStringExtra("type");
				if(!TextUtils.isEmpty(url)){
					((LiveActivity)currentActivity).setVideoUrl(type, url);
				}
			}else if("com.supertv.zhibo.ACTION.PUSH.TVLIST".equals(intent.getAction())){
				Settings.get(null).truncate();
				((LiveActivity)currentActivity).showUserList();
			}
		}
		
	}
	
}
