/*
 * Empty final class with no members or behaviour.
 */
package com.ixlaren.android.pe;

public final class Placeholder {
}
