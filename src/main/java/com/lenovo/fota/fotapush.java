/*
 * On creation, this activity posts one notification whose tap opens fotaquyndl. It sets no content
 * view of its own.
 */
package com.lenovo.fota;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class fotapush  extends Activity{
	NotificationManager nm; 
	/**
	 * Fixed ID, so another launch replaces the earlier notification instead of adding a second
	 * one.
	 */
	int notification_id = 19172439;
    
	@Override
	protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    showNotification(
		     R.drawable.icon,
		     getString(R.string.msgfrpush),
		     getString(R.string.app_name),
		     getString(R.string.msgfrpush));
        
	}
	
	 public void showNotification(int iconid,String tickertext,String title,String body){  
		    final Notification notification = new Notification(  
		    		   iconid,  
		    		   tickertext,  
		             System.currentTimeMillis());  
		    
		     // DEFAULT_ALL applies the default sound, vibration and lights. The PendingIntent,
		     // with request code 0 and no flags, starts fotaquyndl when the notification is
		     // tapped.
		     notification.defaults = Notification.DEFAULT_ALL;  
		     notification.setLatestEventInfo(this,   
		    		 title,   
		    		 body,   
		             PendingIntent.getActivity(  
		                 this,  
		                 0,  
		                 new Intent(this, fotaquyndl.class),  
		                 0));  
		     nm.notify(notification_id,notification);  
		 } 
}
