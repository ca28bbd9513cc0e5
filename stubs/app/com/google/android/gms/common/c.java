package com.google.android.gms.common;

/**
 * Stand-in for the Play Services sign-in connection callbacks (not served under this name). The
 * client only registers and unregisters them, so the type has no members.
 */
public interface c
{
}
