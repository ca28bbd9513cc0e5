package com.ixlaren.android.pe.res;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import com.ixlaren.android.pe.R;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35, application = android.app.Application.class)
public class TmpInflateTest {
    @Test public void inflateAll() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        c.setTheme(android.R.style.Theme_Light);
        StringBuilder fails = new StringBuilder();
        for (Field f : R.layout.class.getFields()) {
            String n = f.getName();
            if (n.equals("city") || n.equals("world") || n.equals("tutorial") || n.equals("stockinfo")) continue;
            try { View v = LayoutInflater.from(c).inflate(f.getInt(null), null); }
            catch (Throwable t) { fails.append(n).append(": ").append(t).append('\n'); }
        }
        for (Field f : R.drawable.class.getFields()) {
            Bitmap b = BitmapFactory.decodeResource(c.getResources(), f.getInt(null));
            if (b == null) fails.append("drawable ").append(f.getName()).append('\n');
        }
        int id = c.getResources().getIdentifier(c.getPackageName() + ":drawable/mask_city", null, null);
        Bitmap m = BitmapFactory.decodeResource(c.getResources(), id);
        assertEquals(128, m.getWidth()); assertEquals(64, m.getHeight());
        assertEquals(0, m.getPixel(1, 1)); assertTrue(m.getPixel(64, 32) != 0);
        assertEquals("Connect to world W?", c.getString(R.string.alert_connect, "W"));
        System.out.println("TMPRES " + c.getString(R.string.report_att_row) + " | " + c.getString(c.getResources().getIdentifier(c.getPackageName()+":string/t_farming_desc", null, null)));
        assertEquals("", fails.toString());
    }
}
