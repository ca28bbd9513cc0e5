/*
 * Registers the device off the main thread for a GcmRegistration owner. doInBackground calls
 * doRegister, which fills owner.registrationId, stores it with a fresh expiry and passes it to the
 * owner's RequestManager. Any failure instead schedules a retry through the same RequestManager.
 * The result text goes to onRegistered, which does nothing here.
 */
package com.ixlaren.android.pe.gcm;

import android.os.AsyncTask;

class RegisterTask extends AsyncTask<Void,Void,String>
{
	final GcmRegistration owner;

	RegisterTask(GcmRegistration owner)
	{
	  this.owner = owner;
	}

	protected String doRegister(Void...params)
	{
      String msg = "";
      try {
          if (owner.gcmClient == null) 
        	  owner.gcmClient = com.google.android.gms.a.a.a(owner.context);
          owner.registrationId = owner.gcmClient.a(owner.senderId);
          msg = "Device registered, registration id=" + owner.registrationId;

          // Persist the regID - no need to register again.
          owner.storeRegistrationId(owner.context, owner.registrationId);
          
          owner.requests.setRegistrationId(owner.registrationId);
      } 
      catch (Exception ex) 
      {
          msg = "Error :" + ex.getMessage();
          // try again later
          owner.requests.scheduleRetry(600L, 600L);
      }
      return msg;
	}

    @Override
    protected String doInBackground(Void... params)
    {
      return doRegister(params);
    }

    protected void onRegistered(String msg)
    {
    }

    @Override
    protected void onPostExecute(String msg)
    {
      onRegistered(msg);
    }
}
