package standin;

/**
 * Stand-in game server: one area of the game (core, city, army, ...). It registers the request
 * OPs it answers and names its seed file (beside this file; null for none), merged into the world
 * at load.
 */
public interface Area
{
  String seed();

  void register(Ops ops);
}
