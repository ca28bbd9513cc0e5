package com.ixlaren.android.pe;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's Toast.makeText leaves the toast without a view; the platform (for this app's
 * target SDK) gives it a LinearLayout holding its TextView, which MessageUtil enlarges.
 */
@Implements(Toast.class)
public class LegacyToastShadow extends ShadowToast
{
  @Implementation
  protected View getView()
  {
    if (super.getView() == null)
    {
      LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
      layout.addView(new TextView(RuntimeEnvironment.getApplication()));
      setView(layout);
    }
    return super.getView();
  }
}
