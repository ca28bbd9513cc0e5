package com.google.android.gms.common;

/**
 * Stand-in for the Play Services sign-in connection-failure listener (not served under this
 * name). The client only registers and unregisters it, so the type has no members.
 */
public interface d
{
}
