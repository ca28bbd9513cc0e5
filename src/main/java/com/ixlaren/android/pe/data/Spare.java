/*
 * Empty class with no members or behaviour.
 */
package com.ixlaren.android.pe.data;

public class Spare
{
}
