package com.ixlaren.android.pe;

import android.app.Activity;

import com.ixlaren.android.pe.data.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, playing the phone under Robolectric against the stand-in game server: the launcher,
 * the splash screen loading the config and the local data, the world list with the terms dialog of
 * a first run, a tap on the world, the login with the phone's stored password, and the city
 * screen; it prints each screen as it opens and what the login brought.
 * Run: mvn -B -q test -Dtest=StartRunner
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner
{
  @Test
  public void start() throws Exception
  {
    Phone phone = new Phone();
    phone.log = System.out;
    try
    {
      Activity city = phone.startToCity();
      PlayerState state = PlayerState.getInstance();
      phone.waitFor("the city's buildings", () -> state.cityBuildings != null && !state.cityBuildings.isEmpty());
      System.out.println("-- logged in as " + state.profile.get("NA") + " (session " + state.sessionToken + ")");
      System.out.println("-- cities: " + state.cityList);
      System.out.println("-- current city: " + state.currentCity);
      phone.show(city);
    }
    finally
    {
      phone.stop();
    }
  }
}
