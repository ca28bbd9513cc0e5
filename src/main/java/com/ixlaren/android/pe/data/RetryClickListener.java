/*
 * Retry button handler. It parses the stored JSON request text into a Map with the shared
 * ObjectMapper and resends it through the owner's service. Parse or send failures are only logged.
 */
package com.ixlaren.android.pe.data;

import android.content.DialogInterface;
import android.util.Log;

import java.util.Map;

class RetryClickListener implements DialogInterface.OnClickListener {

	private final String request;

	final DialogMessageHandler owner;

	RetryClickListener(DialogMessageHandler owner, String request) {
		this.owner = owner;
		this.request = request;

	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		try {
			Map params = JsonMapperHolder.getMapper().readValue(request, Map.class);
			owner.service.sendParams(params);
		} catch (Exception e) {
			Log.e("P", e.toString()); // $NON-NLS-1$
			e.printStackTrace();
		}
	}

}
