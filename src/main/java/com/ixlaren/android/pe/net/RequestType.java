/*
 * Request kinds; queue entries store the ordinal, so order matters.
 */
package com.ixlaren.android.pe.net;

public enum RequestType 
{
  POST,
  GET,
  RECV,
  ERROR,
  EXIT;
}
