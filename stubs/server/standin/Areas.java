package standin;

/**
 * Stand-in game server: every area it answers for. An area adds one line here.
 */
public class Areas
{
  static Area[] all()
  {
    return new Area[] {
        new CoreArea(),
        new StockArea(),
        new CharArea(),
        new SocialArea(),
        new MapArea(),
        new ArmyArea(),
        new ReportArea(),
        new CityArea(),
        new AdminArea(),
    };
  }
}
