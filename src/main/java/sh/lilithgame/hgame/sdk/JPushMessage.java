/*
 * Wraps the JPush push service behind one lazily created shared instance. init stores the context,
 * turns off JPush debug logging, starts JPush and installs a custom notification layout as the
 * default. The notification setup and the registration ID lookup both use that stored context, so
 * init must run before either.
 */
package sh.lilithgame.hgame.sdk;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.api.CustomPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.lilithgame.hgame.gp.R;

public class JPushMessage {

    private static JPushMessage mInstance = null;
    private Context context = null;

    /**
     * Creates the instance on the first call, and every later call returns the same object.
     */
    public static JPushMessage getInstance(){
        if (mInstance == null) {
            mInstance = new JPushMessage();
        }

        return mInstance;
    }

    public void init(Context context){
        this.context = context;
        JPushInterface.setDebugMode(false);
        JPushInterface.init(context);
        this.setNotificationBuilder();
    }


    /**
     * Reads the stored context, so this only works after init has set it. The three view IDs tell
     * JPush where to put the icon, title and text inside the custom layout.
     */
    public void setNotificationBuilder() {
        CustomPushNotificationBuilder builder = new CustomPushNotificationBuilder(context,
                R.layout.customer_notitfication_layout, com.lilith.sdk.R.id.icon,
                android.support.v4.R.id.title, android.support.v4.R.id.text);
        builder.statusBarDrawable = R.drawable.status_bar_notification;
        builder.layoutIconDrawable = R.drawable.notification_icon;
        JPushInterface.setDefaultPushNotificationBuilder(builder);
    }

    public String getJPushClientId(){
        String jpushId = JPushInterface.getRegistrationID(context);
        // A null registration ID is turned into an empty string, so callers never receive null.
        if(jpushId != null){
            Log.d("app", "push client id:" + jpushId);
        }else{
            jpushId = "";
        }
        return jpushId;
    }

}
