package com.google.android.gms.plus;

/**
 * Stand-in for the Play Services sign-in image-load target (not served under this name). The
 * stand-in client never loads an image, so the type has no members.
 */
public interface b
{
}
