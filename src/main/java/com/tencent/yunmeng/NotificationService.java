/*
 * Schedules local notifications from JSON messages. showNotification stores each message's date
 * and text in shared preferences under a numbered key and raises a counter. A worker thread
 * started in onCreate wakes each minute, scans the numbered keys up to that counter, posts a
 * notification through show for every entry whose time has passed, and then deletes it. The
 * preferences handle and the counter are static and shared between callers and the worker, so the
 * service must be created before messages arrive. onDestroy stops the worker and starts the
 * service again.
 */
package com.tencent.yunmeng;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.caldaza.R;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {

    /**
     * Notification id passed to notify; show increments it first, so each posted notification gets
     * its own id instead of replacing the previous one.
     */
    int tag;
    Intent mintent;
    int mstartId;
    Thread thread;

    String CHANNEL_ID = "my_channel_01";
    /**
     * Set only in onCreate; every static helper below dereferences it, so they need the service to
     * have been created first.
     */
    private static SharedPreferences share;
    private String PUSH_TAG = "PUSH_TAG";
    private static final String PUSH_KEY = "PUSH_KEY";
    private static final String PUSH_ID = "PUSH_ID";
    /**
     * Highest entry number handed out so far; showNotification writes it and the worker thread
     * reads it as the upper bound of its scan, hence volatile.
     */
    static volatile int pushId;
    public static Handler handler;

    public static void savePushInfo(String key, String value) {
        // Only this writer adds the PUSH_KEY prefix; deleteInfo and getPushInfo expect the caller
        // to pass the full prefixed key, as the worker and onCreate do.
        share.edit().putString(PUSH_KEY + key, value).apply();
    }

    public static void deleteInfo(String key) {
        share.edit().remove(key).apply();
    }

    public static void cleanAll() {
        share.edit().clear().apply();
    }

    public static String getPushInfo(String key) {
        // A missing key yields the empty string, which the worker and onCreate treat as no entry.
        return share.getString(key, "");
    }


    /**
     * Notification information
     */
    public static synchronized void showNotification(String value ) {
        try {
            JSONObject jsonObject = new JSONObject(value);
            // The counter is raised before the fields are read, so a message lacking date or news
            // still uses up a number; nothing is stored under it, and the worker skips it as
            // empty.
            pushId++;
            String date = jsonObject.getString("date");
            String news = jsonObject.getString("news");
            // Stored as "date&news". The worker splits at the first "&", so the news may hold "&".
            news = date + "&" + news;

            String keyid = String.valueOf(pushId);
            Log.e("NotificationService", "showNotification: " + keyid + ", value : " + news);
            // The counter is saved under PUSH_KEY plus PUSH_ID, the key onCreate reads back.
            savePushInfo(PUSH_ID, String.valueOf(pushId));
            savePushInfo(keyid, news);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void show(String content) {
        tag++;
        Log.e("notification", "Notice show: " + content);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(com.brimemex.ymvn.R.drawable.app_icon)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), com.brimemex.ymvn.R.drawable.app_icon))
                .setContentTitle(this.getResources().getString(R.string.app_name))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentText(content)
                .setChannelId(CHANNEL_ID);


        mBuilder.build();


        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(this, UnityPlayerActivity.class);
        // Sets the Activity to start in a new, empty task
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Creates the PendingIntent with the activity's parent stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(UnityPlayerActivity.class);
        stackBuilder.addNextIntent(notifyIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, whose extras are replaced by the latest one.
        PendingIntent notifyPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Puts the PendingIntent into the notification builder
        mBuilder.setContentIntent(notifyPendingIntent);


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //通知主键
        String id = CHANNEL_ID;
        /*安卓8.0以上适配Notification*/
        if (Build.VERSION.SDK_INT >= 26) {
            //通知名称
            String name = id;
            //通知等级
            int importance = NotificationManager.IMPORTANCE_HIGH;
            //实例化通知渠道
            NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
            //创建通知渠道
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification notification = mBuilder.build();
        // Sound and vibration flags are OR-ed into the built notification so that any defaults
        // already set are kept.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notificationManager.notify(tag, notification);

        Log.e("notification", "Notice show: ----Finish" + content + "----Finish");

    }

    /**
     * Parses an eight-character value as MMddHHmm and any other length as ddHHmm, shifts it by the
     * given days and then months, and reformats it. Example: "03151230" with one day and one month
     * becomes 16 April 12:30, formatted "04161230", and getPrettyNumber then drops the leading
     * zero to give "4161230".
     */
    public String addTime(String date, int addDay, int addMonth) {
        SimpleDateFormat myFmt;
        if (date.length() == 8) {
            myFmt = new SimpleDateFormat("MMddHHmm");
        } else {
            myFmt = new SimpleDateFormat("ddHHmm");

        }
        Date newDate = null;
        try {
            newDate = myFmt.parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(newDate);
            calendar.add(Calendar.DATE, addDay);
            calendar.add(Calendar.MONTH, addMonth);
            newDate = calendar.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
            // A date that does not parse has no new time.
            return null;
        }
        String newTime = myFmt.format(newDate);
        newTime = getPrettyNumber(newTime);
        Log.e("notification", "addTime: date : "+ date + ", day " + addDay + ", month : " + addMonth + ", new  date : " + newTime);

        return newTime;
    }

    public static String getPrettyNumber( String number ) {

        // when number is 1.0 return 1
        // when number is 1.00 return 1
        // when number is 1.10 return 1.1

        String plan = null;

        if ( null != number ) {
            // The text is read as a number, so leading zeros are lost and a non-numeric string
            // throws NumberFormatException; null input returns null.
            plan = BigDecimal.valueOf( Double.parseDouble( number ) ).stripTrailingZeros().toPlainString();
        }

        return plan;
    }

    public static String getStringDate() {
        //date time formater
        Date currentTime = new Date();
        // Example: a time of 5 January 12:30 formats as "01051230" and is returned as "1051230".
        SimpleDateFormat formater = new SimpleDateFormat("MMddHHmm");
        String dateString = formater.format(currentTime);
        dateString = getPrettyNumber(dateString);
        return dateString;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Returning null means clients cannot bind; the service is only used in started form.
        return null;
    }

    public class MyThread implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    // Sleeping first means a newly due entry is noticed up to a minute late.
                    Thread.sleep(60000);
                    Log.e("SDKService", "--pushId = " + pushId);
                    if (pushId != 0 ) {
                        for (int i = 1; i <= pushId; i++) {
                            // Same key shape savePushInfo writes, PUSH_KEY followed by the entry
                            // number.
                            String key = PUSH_KEY + i;
                            String info = getPushInfo(key);
                            if(info == ""){
                                continue;
                            }

                            // The limit of 2 keeps any "&" inside the news text. An entry without
                            // "&" has one part, so reading parts[1] throws; the outer catch logs
                            // it and the scan resumes after the next sleep.
                            String[] parts = info.split("&", 2);
                            String news = parts[1]; //notice information
                            String date = parts[0];  //date
                            // Stored dates are year, day of the year, hour and minute, separated
                            // by dashes with a colon before the minutes.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-DDD-HH:mm");
                            Date targetDate;
                            try {
                                targetDate = sdf.parse(date); //Convert date
                            } catch (ParseException e) {
                                // Only this entry is skipped; the scan goes on.
                                e.printStackTrace();
                                continue;
                            }

                            Date nowdate = new Date(); //Get current time
                            String nowText = sdf.format(nowdate);
                            String targetText = sdf.format(targetDate);

                            Log.e("notification", "now : " + nowText + ", target :" + targetText);
                            // Date.compareTo returns 1 only when the current time is strictly
                            // later than the target, so an entry fires on the first scan after its
                            // minute has passed.
                            if (nowdate.compareTo(targetDate) == 1) {  //If it is the notification time
                                show(news); //Send notification
                                // Removing the entry after showing it keeps the next scan from
                                // posting it again.
                                deleteInfo(key);//Delete records that have been issued

                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Interrupted by onDestroy.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("SDKService", "---onCreate Service");
        share = getSharedPreferences(PUSH_TAG, Context.MODE_PRIVATE);

            // Clears every stored entry, including the saved counter, before the counter is read
            // back.
            cleanAll();
        if(getPushInfo(PUSH_KEY+PUSH_ID).equals("")){
            pushId = 0;
        }else{
            // Counter restored from the value showNotification saved, so new entries continue
            // numbering after it.
            pushId = Integer.valueOf(getPushInfo(PUSH_KEY+PUSH_ID));
        }

        Runnable runnable = new MyThread();
        thread = new Thread(runnable);
        // One worker thread is started per onCreate; onDestroy ends it.
        thread.start();

    }

    /**
     * Restarts the service when it is destroyed
     */
    @Override
    public void onDestroy() {

        Log.i("SDKService", "Service-onDestroy:::");
        // The interrupt wakes the worker from sleep, and its InterruptedException handler returns,
        // ending the loop.
        thread.interrupt();
        Intent intent = new Intent();
        intent.setClass(this, NotificationService.class);
        // Starting itself again from onDestroy makes the system create a new instance, which runs
        // onCreate and a fresh worker thread.
        startService(intent);
    }

    @Override
    public void onStart(Intent intent, int startId) {

        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i("SDKService", "Service-onStartCommand:::" + startId);

        // The default from Service is kept, so restart behaviour after the process is killed is
        // whatever the superclass returns.
        return super.onStartCommand(intent, flags, startId);
    }

}
