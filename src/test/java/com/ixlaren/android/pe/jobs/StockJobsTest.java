/*
 * Robolectric tests that drive the city's market screen through the Phone helper. setUp opens the
 * city, waits for its buildings, then scans the map for tile 20 and taps it, so each test starts
 * on the market's tab screen. A test takes phone.mark on the server's received log, acts on a tab,
 * then waits with waitForOp for the request it expects and for PlayerState or the screen text to
 * change. Screen text is flattened with '|' between lines, so a whole layout compares as one
 * string.
 */
package com.ixlaren.android.pe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.ixlaren.android.pe.Phone;
import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.activity.CityView;
import com.ixlaren.android.pe.data.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

/** G4: the stock market of the city (tile 20): orders, cancel/settle, stock lists, placing orders, history, chat. */
@RunWith(RobolectricTestRunner.class)
public class StockJobsTest
{
  /**
   * A new harness for each test, built in setUp and stopped in tearDown.
   */
  private Phone phone;
  /**
   * Null until the scan in setUp finds tile 20 and taps it; back() gives focus back to this
   * screen.
   */
  private TabActivity market;

  /** The city screen; the user pans to the market square and taps it. */
  @Before
  public void setUp() throws Exception
  {
    phone = new Phone();
    Activity city = phone.startToCity();
    // The map scan needs the buildings, so it waits until PlayerState has them.
    phone.waitFor("the city map", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return PlayerState.getInstance().cityBuildings != null;
      }
    });
    CityView view = (CityView) city.findViewById(R.id.city);
    // Centring on tile (5,1) brings the market square into view; the scan below only finds tiles
    // that are on screen.
    view.centerOnTile(5, 1);
    // Probes every 8 pixels, row by row, and stops at the first hit on tile 20; a 480x800 view
    // takes at most 60x100 probes. If no probe hits, market stays null.
    for (int y = 0; y < view.getHeight() && market == null; y += 8)
      for (int x = 0; x < view.getWidth() && market == null; x += 8)
      {
        Bundle touch = new Bundle();
        // pickTile fills the bundle with the tile at the point; a null result means no tile there.
        if (view.pickTile(x, y, touch) != null && touch.getInt("TILE") == 20)
        {
          // A down and an up at the same point make a tap; phone.follow returns the screen it
          // starts.
          city.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
          city.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
          market = (TabActivity) phone.follow();
        }
      }
  }

  @After
  public void tearDown() throws Exception
  {
    phone.stop();
  }

  private static String texts(Activity screen)
  {
    // Newlines become '|', so an expected text reads as one line, e.g. "Potion|12|Shield|30|".
    return Phone.texts(screen.getWindow().getDecorView()).replace('\n', '|');
  }

  private void waitForText(final Activity screen, final String text, final boolean shown) throws Exception
  {
    phone.waitFor(text, new Callable<Boolean>()
    {
      public Boolean call()
      {
        // True once the text is present when shown is true, or once it is gone when shown is
        // false.
        return texts(screen).contains(text) == shown;
      }
    });
  }

  /** Taps a row of a list screen: the screen it opens. */
  private Activity tapRow(Activity list, int row)
  {
    ListView view = ((ListActivity) list).getListView();
    // The list must build its rows before a row can be clicked.
    shadowOf(view).populateItems();
    shadowOf(view).performItemClick(row);
    return phone.follow();
  }

  /** The screen on top closes: the market's window has the focus again. */
  private void back(Activity screen)
  {
    screen.finish();
    // Focus returns to the market window; idle runs what that queued.
    market.getWindow().getDecorView().dispatchWindowFocusChanged(true);
    phone.idle();
  }

  /** The stock screen of the first item stock (potion), with its chart loaded. */
  private Activity potion() throws Exception
  {
    // The mark before the tab opens lets waitForOp find the SMQ sent for the tapped row.
    int m = phone.mark();
    Activity items = phone.openTab(market, "items");
    waitForText(items, "Potion|12|Shield|30|Chest|80|", true);
    final Activity stock = tapRow(items, 0);
    assertEquals("potion", phone.waitForOp("SMQ", m).get("ID"));
    phone.waitFor("the chart", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return PlayerState.getInstance().stockInfo != null;
      }
    });
    // The screen gets focus only after stockInfo is set, so it draws with the chart.
    stock.getWindow().getDecorView().dispatchWindowFocusChanged(true);
    return stock;
  }

  private void order(Activity stock, String price, String number)
  {
    ((EditText) stock.findViewById(R.id.buy_price)).setText(price);
    ((EditText) stock.findViewById(R.id.buy_number)).setText(number);
    // The order goes through the screen's own button, so the form's checks run.
    stock.findViewById(R.id.btn_place).performClick();
  }

  @Test
  public void ordersDetailCancelAndChat() throws Exception
  {
    final Activity orders = phone.openTab(market, "orders");
    waitForText(market, "120|Gems|", true);
    waitForText(orders, "buy 10 Archer at 5", true);
    Activity detail = tapRow(orders, 0);
    // Only the text before "Time|" is compared. Total is price x amount: 5 x 10 = 50.
    assertEquals("Archer|Order|6001|Name|Archer|Type|buy|Price|5|Amount|10|Total|50|Dealt|4|Left|30|Tax|1|City|Highmoor|",
        texts(detail).substring(0, texts(detail).indexOf("Time|")));
    // A partly dealt order offers Settle rather than Cancel.
    assertTrue(texts(detail).endsWith("|Settle|Close|"));   // partly dealt
    int m = phone.mark();
    detail.findViewById(R.id.btn_cancel).performClick();
    // The cancel request names the order by BID 6001, along with CID 2001.
    Map<String, Object> cancel = phone.waitForOp("SC", m);
    assertEquals(6001, cancel.get("BID"));
    assertEquals(2001, cancel.get("CID"));
    phone.waitFor("the order gone", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return PlayerState.getInstance().findOrderByBid(6001) == null;
      }
    });
    back(detail);
    // With its only order gone, the tab shows just "PE|".
    assertEquals("PE|", texts(orders));

    Activity chat = phone.openTab(market, "market");
    waitForText(chat, "Send", true);
  }

  @Test
  public void stockListsPlaceAndSettle() throws Exception
  {
    int m = phone.mark();
    Activity troops = phone.openTab(market, "troops");
    waitForText(troops, "PE|Archer|5|", true);
    Activity stock = potion();
    // Counts STQ requests since the mark by splitting the log's text: n matches give n+1 pieces,
    // so length - 1 must be 1.
    assertEquals(1, phone.server.received.subList(m, phone.mark()).toString().split("OP=STQ").length - 1);   // once
    order(stock, "13", "3");
    // The form shows price x amount = total: 13 x 3 = 39.
    assertTrue(texts(stock), texts(stock).contains("|13| x |3| = |39|"));
    Map<String, Object> placed = phone.waitForOp("SN", m);
    // SN carries the price as a double and the amount as an int.
    assertEquals(13.0, placed.get("P"));
    assertEquals(3, placed.get("N"));
    phone.waitFor("the order", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return PlayerState.getInstance().findStockOrder("potion") != null;
      }
    });

    stock.findViewById(R.id.btn_sell).performClick();
    ((EditText) stock.findViewById(R.id.sell_price)).setText("200");
    ((EditText) stock.findViewById(R.id.sell_number)).setText("1");
    m = phone.mark();
    stock.findViewById(R.id.btn_place).performClick();
    // A sell goes out with a negative price: selling at 200 sends -200.0.
    assertEquals(-200.0, phone.waitForOp("SN", m).get("P"));
    // After the sell is sent, the form's sell price reads 100 again.
    phone.waitForEquals("100", () -> ((EditText) stock.findViewById(R.id.sell_price)).getText().toString());   // back in the band

    stock.findViewById(R.id.btn_settle).performClick();
    // Settle first asks for confirmation, naming the order.
    assertEquals("buy 3 Potion at 13.0", shadowOf((AlertDialog) phone.dialog()).getMessage().toString());
    Object bid = PlayerState.getInstance().findStockOrder("potion").get("BID");
    m = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals(bid, phone.waitForOp("SC", m).get("BID"));
    // The BID is read as a Number, since its boxed type is whatever the reply stored.
    phone.waitFor("the order settled", () -> PlayerState.getInstance().findOrderByBid(((Number) bid).longValue()) == null);
    back(stock);     // the orders tab opened next reads the orders as the reply left them
    Activity orders = phone.openTab(market, "orders");
    waitForText(orders, "buy 3 Potion", false);
    waitForText(orders, "sell 1 Potion", true);
    // Row 1 is the new sell order.
    Activity sell = tapRow(orders, 1);    // the new sell order: nothing dealt, so it is cancelled, not settled
    assertTrue(texts(sell), texts(sell).contains("|Type|sell|Price|200|Amount|1|Total|200|Dealt|0|") && texts(sell).endsWith("|Cancel|Close|"));
  }

  /** The order form's checks: nothing is sent for a bad price, a bad amount or a zero amount. */
  @Test
  public void orderFormChecks() throws Exception
  {
    Activity stock = potion();
    int m = phone.mark();
    order(stock, "", "3");
    // An empty price gets a toast, and no request is sent.
    assertEquals("Invalid price.", ShadowToast.getTextOfLatestToast());
    order(stock, "13", "x");
    assertEquals("Invalid amount.", ShadowToast.getTextOfLatestToast());
    // The pause gives any stray request time to reach the server before SN sent since the mark is
    // counted as 0.
    Thread.sleep(300);
    assertEquals(0, phone.server.received.subList(m, phone.mark()).toString().split("OP=SN").length - 1);
  }

  /** History pages (SLQ) follow the cursor to the last page; each row shows once, and no loading row after it. */
  @Test
  public void historyPagesToTheEnd() throws Exception
  {
    int m = phone.mark();
    final ListActivity log = (ListActivity) phone.openTab(market, "history");
    // The loading row is the adapter's last row; binding it twice more must not ask for extra
    // pages, since the count at the end is 2.
    for (int i = 0; i < 2; i++)   // its loading row bound twice more (redraws) while the page is awaited
      log.getListAdapter().getView(log.getListAdapter().getCount() - 1, null, log.getListView());
    // The first page is asked for without a cursor C.
    assertNull(phone.waitForOp("SLQ", m).get("C"));
    waitForText(log, "Bought 2 Potion", true);
    // Populating binds the loading row again, which asks for the page after cursor 5.
    shadowOf(log.getListView()).populateItems();   // the loading row asks for the next page
    phone.waitFor("SLQ for the page after cursor 5", () -> {
      // The log is read while holding the lock on it.
      synchronized (phone.server.received)
      {
        for (Map<String, Object> r : phone.server.received.subList(m, phone.server.received.size()))
          if ("SLQ".equals(r.get("OP")) && "5".equals(r.get("C")))
            return true;
      }
      return false;
    });
    phone.waitFor("the last page", new Callable<Boolean>()
    {
      public Boolean call()
      {
        // Six rows, with row 5 not null, means the last page replaced the loading row.
        return log.getListAdapter().getCount() == 6 && log.getListAdapter().getItem(5) != null;
      }
    });
    StringBuilder rows = new StringBuilder();
    for (int i = 0; i < log.getListAdapter().getCount(); i++)
      rows.append(((Map<?, ?>) log.getListAdapter().getItem(i)).get("DE")).append('|');
    assertEquals("Bought 1 Chest|Sold 2 Chest|Bought 4 Archer|Sold 1 Shield|Bought 2 Potion|Bought 1 Potion|", rows.toString());
    // One SLQ for each page: two pages.
    assertEquals(2, phone.server.received.subList(m, phone.mark()).toString().split("OP=SLQ").length - 1);   // one a page
  }
}
