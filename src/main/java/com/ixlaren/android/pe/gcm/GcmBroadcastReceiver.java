/*
 * Reacts to incoming push broadcasts by alerting the user. onReceive builds a SoundPool with the
 * notify sound and a Vibrator the first time it runs, picks a notification type from the intent
 * and passes it to showNotification. For report (1) and message (2) types, showNotification marks
 * the shared PlayerState as unread, calls playAlert and refreshes MainApp before checking that
 * type's preference; type 0 is only gated by its preference. The text then appears as a toast
 * while MainApp is running, or otherwise as a system notification that opens DummyActivity with
 * the server id. Both helpers read the context field, so onReceive must set it before calling
 * them.
 */
package com.ixlaren.android.pe.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.ixlaren.android.pe.MainApp;
import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.activity.DummyActivity;

public class GcmBroadcastReceiver extends BroadcastReceiver
{
    private NotificationManager notifier;
	private final PlayerState appSettings = PlayerState.getInstance();

	/**
	 * Set by each onReceive call; showNotification and playAlert read preferences through it.
	 */
	Context context;
    private SoundPool soundPool;
    private int soundId = 0;
    /**
     * Set by playAlert when play returned 0, then read by the load listener so the sound plays
     * once loading ends.
     */
    private boolean soundPending = false;
    private Vibrator vibrator;
    
    private void showNotification(int type, String msg, String serverId, String server)
    {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	  if (type == 1) // report
	  {
		appSettings.hasUnreadReport = true;
		playAlert();
	    // The flag, alert and listener refresh happen before the preference check, so they still run
	    // when report notifications are turned off.
	    MainApp.refreshListener();

	    if (!prefs.getBoolean("PREF_NOTIFY_REPORT", true))
          return;
	  }
	  else if (type == 2) // message
	  {
    	appSettings.hasUnreadMail = true;
		playAlert();
	    MainApp.refreshListener();

        if (!prefs.getBoolean("PREF_NOTIFY_MESSAGE", true))
          return;
	  }
	  else if (type == 0) // production
	  {
        if (!prefs.getBoolean("PREF_NOTIFY_PRODUCTION", true))
          return;
	  }
      
      // While the app runs, a short toast replaces the system notification; a null server name
      // becomes an empty string, so the toast text starts with a blank line.
      if (MainApp.isRunning())
	  {
        MessageUtil.makeToast(context.getApplicationContext(), (server == null ? "" : server) + "\n" + msg, Toast.LENGTH_SHORT).show();
      }
      else
      {
        notifier = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent mainActivity = new Intent(context, DummyActivity.class);
        mainActivity.setAction(Intent.ACTION_MAIN);
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainActivity.putExtra("com.ixlaren.android.pe.server", serverId);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, so the newest server id extra replaces the earlier ones.
        PendingIntent intent = PendingIntent.getActivity(context, 0, mainActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri sound;
        // PREF_NOTIFY_SOUND picks the bundled raw/notify resource; otherwise the system default
        // notification tone is used.
        boolean usingSound = prefs.getBoolean("PREF_NOTIFY_SOUND", false);
        if (usingSound)
          sound = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/raw/notify");
        else
          sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    	// Lights are always on; vibration is added only when PREF_NOTIFY_VIBRATE is set.
    	int defaults = 0;
        if (prefs.getBoolean("PREF_NOTIFY_VIBRATE", false))
          defaults |= Notification.DEFAULT_VIBRATE;

        // build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setDefaults(defaults | Notification.DEFAULT_LIGHTS)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(context.getString(R.string.webgame_app) + (server == null ? "" : server))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setSound(sound)
                .setAutoCancel(true);
        builder.setContentIntent(intent);

        // The id is the current time truncated to int, so notifications posted at different
        // milliseconds get different ids and stack instead of replacing each other.
        notifier.notify((int)System.currentTimeMillis(), builder.build());
	  }
    }

    /**
     * Plays the sound, the 500 ms vibration, or both, as set by the same two preferences the
     * notification uses; any exception, such as one thrown while soundPool or vibrator is still
     * null after a failed setup, is only logged.
     */
    public void playAlert()
    {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      boolean usingSound = prefs.getBoolean("PREF_NOTIFY_SOUND", false);
      boolean usingVibrate = prefs.getBoolean("PREF_NOTIFY_VIBRATE", false);

      try
      {
        // On a fresh receiver the sound is still loading and play fails (0): it plays once loaded.
        if (usingSound)
	      soundPending = soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f) == 0;
        if (usingVibrate)
          vibrator.vibrate(500);
      }
	  catch (Exception e)
	  {
	    Log.e("P", e.toString());
	    e.printStackTrace();
	  }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        com.google.android.gms.a.a gcm = com.google.android.gms.a.a.a(context);
        
        this.context = context;
        // The pool and vibrator are created once per receiver instance and reused on later
        // broadcasts to that instance.
        if (soundPool == null)
        {
	      try
	      {
            soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
            // Set before the load, so its end is not missed; it comes after onReceive returns.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
            {
              public void onLoadComplete(SoundPool pool, int sampleId, int status)
              {
                if (soundPending && status == 0)
                  pool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
              }
            });
            //Load the sound
            soundId = soundPool.load(context, R.raw.notify, 1);
	        soundPool.setLoop(soundId, 0);

	        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE); 
	  	  }
	  	  catch (Exception e)
	  	  {
	  	    Log.e("P", e.toString());
	  	    e.printStackTrace();
	  	  }
    	}
        
        // The returned string is compared only against two literal values; any other value is
        // handled as a normal payload.
        String messageType = gcm.a(intent);
        if ("send_error".equals(messageType))
        {
            // Both special cases are shown as type 0, so they depend only on
            // PREF_NOTIFY_PRODUCTION and carry no server id or server name.
            showNotification(0, "Send error: " + intent.getExtras().toString(), null, null);
        }
        else if ("deleted_messages".equals(messageType))
        {
            showNotification(0, "Deleted messages on server: " + intent.getExtras().toString(), null, null);
        }
        else
        {
          // The type, msg, serverId and server extras map straight onto showNotification; a
          // missing or non-numeric type makes Integer.valueOf throw before anything is shown.
          showNotification(Integer.valueOf(intent.getExtras().getString("type")), intent.getExtras().getString("msg"), intent.getExtras().getString("serverId"), intent.getExtras().getString("server"));
        }
        setResultCode(Activity.RESULT_OK);
    }  
}
