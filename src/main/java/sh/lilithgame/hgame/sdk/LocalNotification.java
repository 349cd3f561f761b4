/*
 * Schedules and cancels local notifications through AlarmManager. sendNotify builds a notification
 * with a custom layout that opens AppActivity when tapped. It puts that notification and its ID
 * into a broadcast Intent for LocalNotificationBroadcastReceiver and sets an alarm to deliver the
 * broadcast after a delay. cancelNofity rebuilds the matching broadcast PendingIntent from the
 * same ID to cancel that alarm. init must set the shared context before either call.
 */
package sh.lilithgame.hgame.sdk;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.lilithgame.hgame.gp.R;

import sh.lilithgame.hgame.AppActivity;

public class LocalNotification {

    private static LocalNotification mInstance = null;
    private static final String NOTIFICATION_CHANNEL_ID = "default_channel";
    private Context mContext = null;


    public static LocalNotification getInstance(){
        if (mInstance == null) {
            mInstance = new LocalNotification();
        }

        return mInstance;
    }

    public void init(Context context){
        mContext = context;
    }


    /**
     * delayMillis counts from elapsed realtime, so 60000 fires one minute later even if the wall
     * clock changes. notifyId identifies the scheduled alarm.
     */
    public void sendNotify(int notifyId, String title, String msg, int delayMillis) {

        NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. On older versions the builder does not use
        // the channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,"Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Channel description");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // Pattern: wait 0 ms, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            nm.createNotificationChannel(notificationChannel);
        }

        // 通知栏自定义布局
        RemoteViews remoteView = new RemoteViews(mContext.getPackageName(), R.layout.customer_notitfication_layout);
        remoteView.setImageViewResource(com.lilith.sdk.R.id.image, sh.lilith.lilithchat.R.mipmap.ic_launcher);
        remoteView.setTextViewText(android.support.v4.R.id.title, title);
        remoteView.setTextViewText(android.support.v4.R.id.text, msg);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID);
        builder.setContent(remoteView);

        Bitmap largeBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.notification_icon);
        builder.setLargeIcon(largeBitmap);
        builder.setSmallIcon(R.drawable.status_bar_notification);
        builder.setAutoCancel(true);
        // The shown time is set when the notification is built, not when the alarm later fires.
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);

        // 点击通知后需要跳转的activity
        Intent intent = new Intent(mContext, AppActivity.class);
        // Request code 0 and no flags, so every notification built here shares one PendingIntent
        // to AppActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();


        // 发送通知
        Intent notifyIntent = new Intent(mContext,LocalNotificationBroadcastReceiver.class);
        notifyIntent.putExtra(LocalNotificationBroadcastReceiver.NOTIFICATION_ID,notifyId);
        // Notification is Parcelable, so the whole built notification travels to the receiver as
        // an extra.
        notifyIntent.putExtra(LocalNotificationBroadcastReceiver.NOTIFICATION,notification);
        // Using notifyId as the request code gives each ID its own alarm. FLAG_CANCEL_CURRENT
        // drops any earlier PendingIntent for that ID, so rescheduling ID 3 replaces its alarm
        // instead of adding a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext,notifyId,notifyIntent,PendingIntent.FLAG_CANCEL_CURRENT);

        // 发送时间
        long futureInMillis = SystemClock.elapsedRealtime() + delayMillis;
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        // The WAKEUP type can wake the device. On API 19 and later, set() lets the system batch
        // alarms, so delivery may come later than futureInMillis.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,futureInMillis,alarmIntent);
    }

    public void cancelNofity(int notifyId){
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        Intent notifyIntent = new Intent(mContext,LocalNotificationBroadcastReceiver.class);
        // Intent matching ignores extras, so a bare Intent with the same receiver and the same
        // request code finds the PendingIntent that sendNotify created.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,notifyId,notifyIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

}
