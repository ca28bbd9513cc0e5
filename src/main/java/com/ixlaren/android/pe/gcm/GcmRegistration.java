package com.ixlaren.android.pe.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ixlaren.android.pe.net.RequestManager;

import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the push registration id in its own preferences, tagged with the app version and an expiry
 * time. It registers again through RegisterTask when no valid id is stored.
 */
public class GcmRegistration
{
  com.google.android.gms.a.a gcmClient;
  String senderId = "YOUR_GCM_SENDER_ID";
  AtomicInteger retryCount = new AtomicInteger();
  String registrationId = "";
  Context context;
  
  RequestManager requests;

  public GcmRegistration(Context context, RequestManager requests) 
  {
      this.context = context;
	  this.requests = requests;
	  gcmClient = com.google.android.gms.a.a.a(context);
	  // reuse a stored registration if it is still valid
	  registrationId = loadRegistrationId(context);
  }

  /**
   * Gets the current registration ID for application on GCM service, if there is one.
   *
   * @return registration ID, or empty string if there is no existing
   *         registration ID or it is no longer valid.
   */
  private String loadRegistrationId(Context context)
  {
      final SharedPreferences prefs = getPreferences(context);
      String registrationId = prefs.getString("registration_id", "");
      if (registrationId.length() == 0)
      {
          Log.v("GCMDemo", "Registration not found.");
          return "";
      }
      // check if app was updated or the registration expired
      int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
      int currentVersion = getAppVersion(context);
      if (registeredVersion != currentVersion || isRegistrationExpired())
      {
          Log.v("GCMDemo", "App version changed or registration expired.");
          return "";
      }
      return registrationId;
  }
    
  /**
   * Stores the registration ID and app versionCode in the application's
   * {@code SharedPreferences}.
   *
   * @param context application's context.
   * @param regId registration ID
   */
  final void storeRegistrationId(Context context, String regId)
  {
      final SharedPreferences prefs = getPreferences(context);
      int appVersion = getAppVersion(context);
      Log.v("GCMDemo", "Saving regId on app version " + appVersion);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("registration_id", regId);
      editor.putInt("appVersion", appVersion);

      // 7 * 24 * 3600000 = 604,800,000 ms. The l suffix makes the multiplication long.
      long expirationTime = System.currentTimeMillis() + 7 * 24 * 3600000l; //7 days
      Log.v("GCMDemo", "Setting registration expiry time to " + new Timestamp(expirationTime));
      editor.putLong("onServerExpirationTimeMs", expirationTime);
      // commit writes synchronously. RegisterTask calls this from its background thread.
      editor.commit();
  }
    
  /**
   * @return Application's version code from the {@code PackageManager}.
   */
  private static int getAppVersion(Context context)
  {
      try 
      {
          PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
          return packageInfo.versionCode;
      } 
      catch (PackageManager.NameNotFoundException e) 
      {
          // The app's own package is expected to be found, so the checked exception is rethrown
          // unchecked.
          throw new RuntimeException("Could not get package name: " + e);
      }
  }
    
  private SharedPreferences getPreferences(final Context context) 
  {
      // name of the preferences file holding the registration
      return context.getSharedPreferences("a", Context.MODE_PRIVATE);
  }
    
  private boolean isRegistrationExpired() 
  {
      final SharedPreferences prefs = getPreferences(context);
      // checks if the information is not stale
      long expirationTime = prefs.getLong("onServerExpirationTimeMs", -1);
      // A missing expiry reads as -1, so it always counts as expired.
      return System.currentTimeMillis() > expirationTime;
  }

  public String getRegistrationId()
  {
	// Registration runs on a background task. This call returns the current value, which stays
	// empty until the task has stored a new id.
	if (registrationId.length() == 0)
	  register();
    return registrationId;
  }
  
  public void register()
  {
	// An AsyncTask instance can execute only once, so each registration gets a new task.
	RegisterTask task = new RegisterTask(this);
	task.execute(null, null, null);
  }
}
