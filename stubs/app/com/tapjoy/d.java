package com.tapjoy;

import android.util.Log;

/**
 * Stand-in for the Tapjoy ad/offer service's client object (the SDK is not served by a registry).
 * It keeps the user id the app hands it and the currency of the last offer-wall request; no offer
 * wall is shown.
 */
public class d
{
    private static d instance;

    String userId;
    String currencyId;

    public static synchronized d a()
    {
        if (instance == null)
            instance = new d();
        return instance;
    }

    /** Sets the user id that offers are credited to. */
    public void a(String id)
    {
        userId = id;
    }

    /** Asks for the offer wall of a currency; the stand-in has none to show. */
    public void a(String currency, boolean showSelector)
    {
        currencyId = currency;
        Log.i("Tapjoy", "stand-in: offer wall " + currency + " for user " + userId);
    }
}
