package standin;

import java.util.Map;

/**
 * Stand-in game server (not the real one): answers one request OP. player is the logged-in
 * player's record (null before a login); the handler changes the world and fills reply with the
 * keys the app reads (CHAR, CITY, BU, ERR, ...).
 */
public interface OpHandler
{
  void handle(World world, Map<String, Object> player, Map<String, Object> request, Map<String, Object> reply)
      throws Exception;
}
