package com.google.android.gms.common;

/**
 * Stand-in for the Play Services sign-in client type (not served under this name): the type that
 * com.google.android.gms.plus.a_2 implements. No member of it is called through the type.
 */
public interface b
{
}
