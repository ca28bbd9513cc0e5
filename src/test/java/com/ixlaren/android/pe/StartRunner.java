package com.ixlaren.android.pe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ixlaren.android.pe.data.JsonMapperHolder;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;
import com.ixlaren.android.pe.net.HttpTransport;
import com.ixlaren.android.pe.net.LocalService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import standin.GameServer;

/**
 * The start, playing the phone under Robolectric against the stand-in game server: the application
 * and its service start, the start-up config is fetched, the world's game server is picked and the
 * stored password logs in; it prints what lands in PlayerState and the screen the app opens.
 * Run: mvn -B -q test -Dtest=StartRunner
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner
{
  @Test
  @SuppressWarnings("unchecked")
  public void start() throws Exception
  {
    GameServer.start().reload();
    PlayerState.reset();
    Application app = RuntimeEnvironment.getApplication();
    LocalService service = Robolectric.buildService(LocalService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class),
        service.onBind(new Intent(app, LocalService.class)));

    // the splash's config fetch and the world list's pick (the group with the lowest load)
    String url = app.getString(R.string.server_url);
    Map<String, Object> config = JsonMapperHolder.getMapper().readValue(new HttpTransport("StartRunner").getText(url), Map.class);
    Map<String, Object> world = ((List<Map<String, Object>>) config.get("W")).get(0);
    Map<String, Object> group = ((List<Map<String, Object>>) world.get("G")).get(0);
    System.out.println("config from " + url + ": world \"" + world.get("N") + "\", game server " + group.get("S"));
    PlayerState state = PlayerState.getInstance();
    state.questList = (List) config.get("W");
    state.label = (String) world.get("N");
    state.userPrefKey = (String) world.get("D");
    state.currentUser = (String) world.get("S");

    // the phone's stored password, then bind and log in
    state.saveUserName("secret1");
    // the screen that binds: a plain activity stands for the world list here
    Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
    ServerConnection connection = new ServerConnection(screen);
    connection.bind();
    connection.sendToken((String) group.get("S"));
    long end = System.currentTimeMillis() + 20000;
    while (!state.active && System.currentTimeMillis() < end)
    {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    System.out.println("logged in: " + state.active + ", session UC " + state.sessionToken);
    System.out.println("profile (CHAR): " + state.profile);
    System.out.println("cities (CITY): " + state.cityList + ", current city " + state.currentCityId);
    System.out.println("config (CFG): " + state.config);
    Intent next = shadowOf(screen).getNextStartedActivity();
    System.out.println("screen opened: " + (next == null ? null : next.getComponent().getClassName()));
    service.network.shutdown();
  }
}
