package com.calvidex.ima;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleReceiver extends BroadcastReceiver {
	Context context;
	
	/**
	 * Running total of rows scheduled so far in this boot chain. The total is compared with
	 * row_cnt to decide whether another page is requested.
	 */
	int offset = 0;
	int row_cnt = 30;
	/**
	 * Number of rows in the most recent page, taken from the server's "cnt".
	 */
	int count = 0;
	
	/**
	 * Boot time in epoch milliseconds, sent with every page request of the chain.
	 */
	long current_date;
	String last_date = "0";
	// Holds the boot broadcast open until the chained list requests end.
	PendingResult pending;

	@Override
	public void onReceive(Context ctx, Intent intent) {
		this.context = ctx;
		
		if (intent.getAction().equals("com.calvidex.ima.SCHEDULE")){
			String friend_name = intent.getExtras().getString("friend_name");
			String title = intent.getExtras().getString("title");
			long todo_date = intent.getExtras().getLong("todo_date");
			
			generateNotification(ctx, friend_name, title, todo_date);
		} else if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
			Log.i("ttt", "rebooted");
			
			// The singleton is initialised here because processing() reads its user_id on the
			// background thread.
			ImaSingleton.getInstance().init(context);
			
			Date d = new Date();
			current_date = d.getTime();
			// goAsync has to be called inside onReceive and before the task starts, because every
			// ending of the chain in onPostExecute calls finish on this result.
			pending = goAsync();
			new NetworkGetMemoList().execute("");
		}

	}
	
	/** 
     * 노티피케이션 생성 
     * @param context 
     */  
    private void generateNotification(Context context, String friend_name,  
    		String title, long todo_date) {
    		
    	
    	
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        
        Date d = new Date(todo_date);
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm", context.getResources().getConfiguration().locale);
        String message = friend_name + " : " + title;
        
        NotificationCompat.Builder mBuilder = 
        	        new NotificationCompat.Builder(context)
        	        .setSmallIcon(icon)
        	        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
        	        .setContentTitle("Schedule : " + dt.format(d))
        	        .setContentText(message);
        
        Intent resultIntent = new Intent(context, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        
        // Request code 0 with FLAG_UPDATE_CURRENT means all reminders share one content
        // PendingIntent, which opens MainActivity over its parent stack.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
            0,
            PendingIntent.FLAG_UPDATE_CURRENT
        );
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setWhen(when);
        mBuilder.setAutoCancel(true);
        mBuilder.setOnlyAlertOnce(false);

        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
    
        NotificationManager mNotificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is used for every reminder, so a new reminder replaces the one already in the shade
        // instead of adding another.
        mNotificationManager.notify(0, mBuilder.build());
    }
    
    /**
     * reg_key is the PendingIntent request code, so each memo gets its own alarm slot.
     * releaseAlarm rebuilds the same action, class and request code so that its cancel matches
     * this alarm; extras play no part in that match.
     */
    private void setAlarm(int reg_key, String friend_name, String title, long todo_date){
    	Log.i("qq","setAlarm()");
        AlarmManager alarmManager = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent("com.calvidex.ima.SCHEDULE");
        
        alarmIntent.setClass(context.getApplicationContext(), ScheduleReceiver.class);
        
        Bundle extras = new Bundle();
        extras.putString("friend_name", friend_name);
    	extras.putString("title", title);
    	extras.putLong("todo_date", todo_date);
        alarmIntent.putExtras(extras);
        
        PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(), reg_key, alarmIntent, 0);
          
        alarmManager.set(AlarmManager.RTC, todo_date - (1000*60*60*2), pIntent);
    }
    
    private void releaseAlarm(int reg_key) {
    	Log.i("qq","releaseAlarm()");
        AlarmManager alarmManager = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent("com.calvidex.ima.SCHEDULE");
        alarmIntent.setClass(context.getApplicationContext(), ScheduleReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(), reg_key, alarmIntent, 0);
        alarmManager.cancel(pIntent);
    }
	
	private class NetworkGetMemoList extends AsyncTask<String, String, Integer>{
		private JSONObject jObject;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(String... args) {
			return processing();
		}

		@Override
		protected void onPostExecute(Integer err) {
			// 100 is the local code for any exception, and positive values are the server's err.
			// Both end the chain without resetting offset, count or last_date. Every end of the
			// chain finishes the boot broadcast.
			if(err == 100){
				pending.finish();
			}else if(err > 0){
				pending.finish();
			}else if (err == 0){
				// The chain continues only when the last page was non-empty and the total is a
				// multiple of row_cnt. With row_cnt 30, pages of 30 and 30 give offset 60, so
				// another request is made; a page of 12 then gives 72, and 72 % 30 is not 0, so
				// the state resets and the broadcast finishes.
				if(count != 0 && offset%row_cnt == 0){
					new NetworkGetMemoList().execute("");
				}else{
					count = 0;
					offset = 0;
					last_date = "0";
					pending.finish();
				}
				
			}
		}
		
		private Integer processing(){
		
			try{
				// 서버로 연결하기 위한 세팅//
				HttpClient httpClient =  HttpUtils.getNewHttpClient();
				// The connection attempt gives up after 10 seconds, and the failure comes back as
				// 100 through the catch.
				httpClient.getParams().setParameter("http.connection.timeout", 10000);
								
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				HttpPost httpPost = new HttpPost("https://app-backend.example/api/memo/get_memo_list.php");
				
				postParameters.add(new BasicNameValuePair("user_id", ImaSingleton.getInstance().user_id));
				postParameters.add(new BasicNameValuePair("last_date", last_date));
				postParameters.add(new BasicNameValuePair("row_cnt", ""+row_cnt));
				postParameters.add(new BasicNameValuePair("current_date", ""+current_date));

				UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(postParameters, "UTF-8");
				httpPost.setEntity(entityRequest);
				
				HttpResponse response = httpClient.execute(httpPost);
				BufferedReader in = new BufferedReader(new  
                        InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
				StringBuilder builder = new StringBuilder();
	            for (String line = null; (line = in.readLine()) != null;) {
	                builder.append(line).append("\n");
	            }
	            
	            
	           
	            Log.i("join group", "get list : " + builder.toString());
	            
		        jObject = new JSONObject(builder.toString());
				// A positive server err is returned as it is. A malformed body or a missing field
				// throws, and the catch below turns that into 100.
				int err = jObject.getInt("err");
				if(err > 0)
					return err;
				
				count = jObject.getInt("cnt");
				
				if(count != 0){
					JSONArray jList = jObject.getJSONArray("ret");
					last_date = jList.getJSONObject(count-1).getLong("todo_date") +"";
					
					for(int i = 0 ; i < count; i++){
						int reg_key = jList.getJSONObject(i).getInt("reg_key");
						String friend_name = jList.getJSONObject(i).getString("friend_name");
						String title = jList.getJSONObject(i).getString("title");
						long todo_date = jList.getJSONObject(i).getLong("todo_date");
						
						setAlarm(reg_key, friend_name, title, todo_date);
					}
					
					// offset grows only by rows actually received, which is what the modulo test
					// in onPostExecute relies on.
					offset+= count;
				}
			}catch(Exception e){
				return 100;
			}
			return 0;
		}
		
	}
	
}
