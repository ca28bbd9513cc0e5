/*
 * A Handler bound to a TileView that ignores every message it receives.
 */
package com.ixlaren.android.pe.activity;

import android.os.Handler;
import android.os.Message;

class TileViewHandler extends Handler {
   final TileView view;
   TileViewHandler(TileView view) {
      this.view = view;
   }
   @Override
   public void handleMessage(Message msg) {
      // messages are ignored
   }
}
