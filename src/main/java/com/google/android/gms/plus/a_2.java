/*
 * Forwards every method to the field a with the same arguments and returns its result unchanged,
 * adding no checks or logic of its own. The field a must be assigned before any call, since
 * nothing here sets it.
 */
package com.google.android.gms.plus;

import android.net.Uri;

import com.google.android.gms.common.d;
import com.google.android.gms.internal.bj;

public class a_2 implements com.google.android.gms.common.b
{
    bj a;

    public void a(com.google.android.gms.common.c callbacks)
    {
        a.a(callbacks);
    }

    public void a(d listener)
    {
        a.a(listener);
    }

    public void a(b target, Uri uri, int value)
    {
        a.a(target, uri, value);
    }

    public boolean a()
    {
        return a.a();
    }

    public boolean b(com.google.android.gms.common.c callbacks)
    {
        return a.b(callbacks);
    }

    public boolean b(d listener)
    {
        return a.b(listener);
    }

    public void c(com.google.android.gms.common.c callbacks)
    {
        a.c(callbacks);
    }

    public void c(d listener)
    {
        a.c(listener);
    }
}
