package com.google.android.gms.internal;

import android.net.Uri;

import com.google.android.gms.common.c;
import com.google.android.gms.common.d;
import com.google.android.gms.plus.b;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Services sign-in client (a sign-in service is not rebuilt). It keeps the
 * registered connection callbacks and failure listeners, never connects and loads no images.
 */
public class bj
{
    private final List<c> callbacks = new ArrayList<c>();
    private final List<d> listeners = new ArrayList<d>();

    /** Registers connection callbacks once. */
    public void a(c callback)
    {
        if (!callbacks.contains(callback))
            callbacks.add(callback);
    }

    /** Registers a connection-failure listener once. */
    public void a(d listener)
    {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /** Image loading needs the service; the stand-in loads nothing. */
    public void a(b target, Uri uri, int size)
    {
    }

    /** Whether the client is connected: the stand-in never is. */
    public boolean a()
    {
        return false;
    }

    public boolean b(c callback)
    {
        return callbacks.contains(callback);
    }

    public boolean b(d listener)
    {
        return listeners.contains(listener);
    }

    public void c(c callback)
    {
        callbacks.remove(callback);
    }

    public void c(d listener)
    {
        listeners.remove(listener);
    }
}
