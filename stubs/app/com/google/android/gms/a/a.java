package com.google.android.gms.a;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Stand-in for the Google Play services push client (GCM), which is not served: only the members
 * gcm/ calls. There is no push service here, so registration hands out an id made on this device
 * and no message ever arrives; a broadcast's message type is read from its extras as the real
 * client does.
 */
public class a
{
  private final Context context;

  private a(Context context)
  {
    this.context = context;
  }

  public static synchronized a a(Context context)
  {
    return new a(context);
  }

  /** Registers the app for pushes from senderId and returns the registration id. */
  public String a(String senderId) throws IOException
  {
    if (senderId == null || senderId.length() == 0)
      throw new IOException("INVALID_SENDER");
    return "local:" + context.getPackageName() + ":" + Integer.toHexString(senderId.hashCode());
  }

  /** The message type of a received push: "send_error", "deleted_messages" or "gcm". */
  public String a(Intent intent)
  {
    String type = intent.getStringExtra("message_type");
    return type == null ? "gcm" : type;
  }
}
