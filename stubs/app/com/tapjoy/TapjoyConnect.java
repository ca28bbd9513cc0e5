package com.tapjoy;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Tapjoy ad/offer service's connect call (the SDK is not served by a registry).
 * It only records the application context and the app id that the app connects with; no network
 * traffic, no ads.
 */
public class TapjoyConnect
{
    static Context context;
    static String appId;

    public static void requestTapjoyConnect(Context ctx, String id, String secretKey)
    {
        context = ctx;
        appId = id;
        Log.i("Tapjoy", "stand-in: connect " + id);
    }
}
