package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in game server: the handlers of each request OP. Several areas may answer one OP (say,
 * QC): its handlers run in the order registered, each seeing the reply built so far.
 */
public class Ops extends HashMap<Object, List<OpHandler>>
{
  public void on(String op, OpHandler handler)
  {
    List<OpHandler> list = get(op);
    if (list == null)
      put(op, list = new ArrayList<OpHandler>());
    list.add(handler);
  }
}
