/*
 * Receives app broadcasts that carry a MyBroadcastReceiverData object under the INTENT_DATA extra
 * and branches on its what code. The start, success and failure codes post a notification through
 * AppContext. The success and draft codes also call listeners kept in static lists. Those lists
 * are shared by every receiver instance and are created lazily by the set methods. Callers must
 * use the matching unregister method to stop callbacks.
 */
package com.brilazo.mobi.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brilazo.mobi.AppContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MyBroadcastReceiver extends BroadcastReceiver {
	 public static final String INTENT_DATA="data";
     public static final String ACTION="brilazo.mobi.broadcase";
     private static List<OnNoteUpdateListener> onNoteUpdateListeners;
     private static List<OnDraftUpdateListener> onDraftUpdateListeners;
     @Override
     public void onReceive(Context context, Intent intent) {
    	 
         // The extra must hold a MyBroadcastReceiverData, because both the cast and the switch on
         // what depend on it.
         MyBroadcastReceiverData myAppBroadcastIntent=(MyBroadcastReceiverData)intent.getSerializableExtra(MyBroadcastReceiver.INTENT_DATA);
         // A what value other than the four constants matches no case, so nothing happens.
         switch(myAppBroadcastIntent.what){
	         case MyBroadcastReceiverData.NOTE_START_SEND:
	        	 
	        	 AppContext.sendNotificationMessage(context, myAppBroadcastIntent.notificationId, myAppBroadcastIntent.tickerText, myAppBroadcastIntent.contentTitle, myAppBroadcastIntent.contentText);
	        	 break;
	         case MyBroadcastReceiverData.NOTE_SEND_SUCCESS:
	        	 AppContext.sendNotificationMessage(context, myAppBroadcastIntent.notificationId, myAppBroadcastIntent.tickerText, myAppBroadcastIntent.contentTitle, myAppBroadcastIntent.contentText);
	        	 
	        	 // Listeners run and the notification is removed only when a note listener list
	        	 // exists; if none was ever registered, the success notification stays posted.
	        	 if(onNoteUpdateListeners!=null){
	        		 for(OnNoteUpdateListener myOnNoteUpdateListener:onNoteUpdateListeners){
	        			 myOnNoteUpdateListener.onNoteUpdate();
	            	 }
	        		 // The notification is removed with the same id it was just posted under,
	        		 // after every listener has run.
	        		 AppContext.removeMessage(context, myAppBroadcastIntent.notificationId);
	        	 }
	        	 
	        	 break;
	         case MyBroadcastReceiverData.NOTE_SEND_FAILD:
	        	 AppContext.sendNotificationMessage(context, myAppBroadcastIntent.notificationId, myAppBroadcastIntent.tickerText, myAppBroadcastIntent.contentTitle, myAppBroadcastIntent.contentText);
	        	 break;
	         // This code posts no notification and only calls the draft listeners.
	         case MyBroadcastReceiverData.DRAFT_UPDATE:
	        	 if(onDraftUpdateListeners!=null){
	        		 for(OnDraftUpdateListener myOnDraftUpdateListener:onDraftUpdateListeners){
	        			 myOnDraftUpdateListener.onDraftUpdate();
	            	 }
	        	 }
	        	 break;
         }
     }
     /**
      * Appends without checking for duplicates, so a listener added twice is called twice per
      * event.
      */
     public static void setOnNoteUpdateListener(OnNoteUpdateListener myOnNoteUpdateListener){
    	 if(onNoteUpdateListeners==null){
    		 onNoteUpdateListeners=new ArrayList<OnNoteUpdateListener>();
    	 }
    	 onNoteUpdateListeners.add(myOnNoteUpdateListener);
     }
     public static void setOnDraftUpdateListener(OnDraftUpdateListener myOnDraftUpdateListener){
    	 if(onDraftUpdateListeners==null){
    		 onDraftUpdateListeners=new ArrayList<OnDraftUpdateListener>();
    	 }
    	 onDraftUpdateListeners.add(myOnDraftUpdateListener);
     }
     /**
      * Each call removes one occurrence, and the list itself is never set back to null.
      */
     public static void unregisterNoteUpdateListener(OnNoteUpdateListener myOnNoteUpdateListener){
    	 if(onNoteUpdateListeners!=null){
    		 onNoteUpdateListeners.remove(myOnNoteUpdateListener);
    	 }
     }
     public static void unregisterDraftUpdateListener(OnDraftUpdateListener myOnDraftUpdateListener){
    	 if(onDraftUpdateListeners!=null){
    		 onDraftUpdateListeners.remove(myOnDraftUpdateListener);
    	 }
     }
     public static interface OnNoteUpdateListener{
    	 public void onNoteUpdate();
     }
     public static interface OnDraftUpdateListener{
    	 public void onDraftUpdate();
     }
     /**
      * Implements Serializable so it can travel as an intent extra and be read back with
      * getSerializableExtra.
      */
     public static class MyBroadcastReceiverData implements Serializable{
    	 public static final int NOTE_START_SEND=0;
    	 public static final int NOTE_SEND_SUCCESS=1;
    	 public static final int DRAFT_UPDATE=2;
    	 public static final int NOTE_SEND_FAILD=3;
    	 public int what;
    	 public int notificationId;
    	 public String tickerText;
    	 public String contentText;
    	 public String contentTitle;
    	 /**
    	  * The parameters take the title before the text, while the fields are declared text
    	  * before title.
    	  */
    	 public MyBroadcastReceiverData(int what,int notificationId,String tickerText,String contentTitle,String contentText){
    		 this.what=what;
    		 this.notificationId=notificationId;
    		 this.tickerText=tickerText;
    		 this.contentText=contentText;
    		 this.contentTitle=contentTitle;
    	 } 
    	 /**
    	  * Leaves notificationId at 0 and the strings null, which suits codes such as DRAFT_UPDATE
    	  * whose case reads no notification fields.
    	  */
    	 public MyBroadcastReceiverData(int what){
    		 this.what=what;
    	 }
     }
     
}
