/*
 * Hands a bound client the LocalService instance this binder was built with, through getService.
 */
package com.ixlaren.android.pe.net;

import android.os.Binder;

public class LocalBinder extends Binder {
	final LocalService service;
	public LocalBinder(LocalService inputService) {
		this.service = inputService;
	}
	public LocalService getService() {
		return this.service;
	} 	
}
