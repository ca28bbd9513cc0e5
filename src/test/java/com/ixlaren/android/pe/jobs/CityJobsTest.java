package com.ixlaren.android.pe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixlaren.android.pe.Phone;
import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.activity.CityActivity;
import com.ixlaren.android.pe.activity.CityView;
import com.ixlaren.android.pe.activity.TileRenderThread;
import com.ixlaren.android.pe.data.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** B1-B5: the city screen, building, the building screen, city info, the place list. */
@RunWith(RobolectricTestRunner.class)
public class CityJobsTest
{
  private Phone phone;
  private CityActivity city;

  @Before
  public void setUp() throws Exception
  {
    phone = new Phone();
  }

  @After
  public void tearDown() throws Exception
  {
    phone.stop();
  }

  private static PlayerState state()
  {
    return PlayerState.getInstance();
  }

  /** Launcher to the city screen; waits for the city query's reply (buildings and construction). */
  private void openCity() throws Exception
  {
    city = (CityActivity) phone.startToCity();
    phone.waitFor("the city's construction queue", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return state().sections != null && state().tables != null;
      }
    });
  }

  private CityView view()
  {
    return (CityView) city.findViewById(R.id.city);
  }

  /** Every text one frame of the city map draws. */
  private List<String> frameTexts()
  {
    final List<String> texts = new ArrayList<String>();
    Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888))
    {
      @Override
      public void drawText(String text, float x, float y, Paint paint)
      {
        texts.add(text);
      }
    };
    new TileRenderThread(view(), view().getHolder(), city, null).drawFrame(canvas);
    return texts;
  }

  /** A finger taps the site (x, y) of the city map. */
  private void tap(int x, int y)
  {
    CityView v = view();
    int ox = (Integer) ReflectionHelpers.getField(v, "offsetX"), oy = (Integer) ReflectionHelpers.getField(v, "offsetY");
    int px = (v.getWidth() - 128) / 2 + ox + (x - y) * 64 + 64 + 3;
    int py = (v.getHeight() - 64) / 2 + oy + (x + y) * 32 + 32 + 3;
    city.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, py, 0));
    city.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px, py, 0));
    phone.idle();
  }

  @Test
  public void explore() throws Exception
  {
    openCity();
    System.out.println("RECV " + phone.server.received);
    System.out.println("TABLES " + state().tables + " sections " + state().sections + " cities " + state().cityList + " lvl " + state().currentLevel);
    System.out.println("FRAME " + frameTexts());
    System.out.println("TEXTS " + Phone.texts(city.getWindow().getDecorView()));
    System.out.println("SIZE " + view().getWidth() + "x" + view().getHeight());
    tap(5, 5);
    System.out.println("STARTED " + shadowOf(phone.app).peekNextStartedActivity());
  }
}
