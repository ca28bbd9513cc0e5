/*
 * Robolectric tests that drive the character, item and shop screens the way a user would, through
 * a fresh Phone harness started at the city screen before each test. Each test clicks a main-menu
 * button to get a tab host and opens a tab by tag. It then taps list rows, which open dialogs, and
 * presses dialog buttons. It checks the flattened screen text and the request the fake server
 * received after a mark taken with phone.mark(). Effects that arrive with a reply are read from
 * the PlayerState singleton and polled with waitFor or waitForEquals rather than asserted at once.
 */
package com.ixlaren.android.pe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.EditText;

import com.ixlaren.android.pe.Phone;
import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.net.ServerMessageHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** G1-G3: the character sheet and its stat help, the items (use, move, hours, sell), the shop. */
@RunWith(RobolectricTestRunner.class)
public class CharJobsTest
{
  /**
   * A new harness for every test, created in setUp and stopped in tearDown.
   */
  private Phone phone;
  /**
   * Set in setUp before any test body runs, so menu() can always click its buttons.
   */
  private Activity city;

  @Before
  public void setUp() throws Exception
  {
    phone = new Phone();
    city = phone.startToCity();
  }

  @After
  public void tearDown() throws Exception
  {
    phone.stop();
  }

  private static String texts(Activity screen)
  {
    // Newlines become '|' so a whole screen compares as one line, e.g. "Health|40 / 100|+1/h|".
    return Phone.texts(screen.getWindow().getDecorView()).replace('\n', '|');
  }

  private String dialogText()
  {
    // Title and message of the harness's current dialog, joined by " / ", e.g. "Healing potion /
    // Restores 50 HP.".
    return shadowOf((AlertDialog) phone.dialog()).getTitle() + " / " + shadowOf((AlertDialog) phone.dialog()).getMessage();
  }

  /** Waits until the screen shows the text. */
  private void waitForText(Activity screen, String text) throws Exception
  {
    waitForText(screen, text, true);
  }

  /** Waits until the screen shows the text, or no longer shows it. */
  private void waitForText(final Activity screen, final String text, final boolean shown) throws Exception
  {
    // Polls the condition until it holds; the text serves as the description if the wait fails.
    phone.waitFor(text, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return texts(screen).contains(text) == shown;
      }
    });
  }

  /** Taps a row of an item or shop list (the list keeps its rows open: a tap opens its dialog). */
  private void tap(Activity list, int row)
  {
    ((ExpandableListActivity) list).getExpandableListView().collapseGroup(row);
    // Runs the queued main-thread work, so the dialog the collapse opens exists before the caller
    // clicks one of its buttons.
    phone.idle();
  }

  /** The main-menu button opens its tab host. */
  private TabActivity menu(int button)
  {
    city.findViewById(button).performClick();
    // The screen the click started, as a tab host.
    return (TabActivity) phone.follow();
  }

  private Activity items(TabActivity tabs) throws Exception
  {
    Activity items = phone.openTab(tabs, "item");
    // Waits for the first row's name so callers can index rows and read texts once the list is
    // loaded.
    waitForText(items, "Healing potion");
    return items;
  }

  private void type(int field, String text)
  {
    ((EditText) phone.dialog().findViewById(field)).setText(text);
  }

  @Test
  public void characterSheetAndStatHelp() throws Exception
  {
    Activity sheet = phone.openTab(menu(R.id.btn_char), "char");
    // waitForEquals keeps re-reading the sheet until the whole flattened text matches, since the
    // figures arrive with the server's reply.
    phone.waitForEquals("Knight|rt|Name|Aldric|Reputation|10|Alliance|Ironhold|Honor|0|Contribution|7|Health|40 / 100|+1/h|?|"
        + "Mana|10 / 50|+1/h|?|Attack|10+5|0 / 100|?|Defence|10+5|0 / 100|?|Speed|10|0 / 100|?|", () -> texts(sheet));
    // hints and titles are parallel by index: each hint button must open a dialog whose title is
    // the matching string.
    int[] hints = {R.id.char_hp_hint, R.id.char_mp_hint, R.id.char_att_hint, R.id.char_def_hint, R.id.char_spd_hint};
    int[] titles = {R.string.char_hp_title, R.string.char_mp_title, R.string.char_att_title, R.string.char_def_title,
        R.string.char_spd_title};
    for (int i = 0; i < hints.length; i++)
    {
      sheet.findViewById(hints[i]).performClick();
      assertEquals(sheet.getString(titles[i]), shadowOf((AlertDialog) phone.dialog()).getTitle().toString());
      // Closes the dialog before the next hint, so phone.dialog() refers to the new one.
      phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    }
  }

  @Test
  public void itemsSellAndUse() throws Exception
  {
    TabActivity tabs = menu(R.id.btn_char);
    Activity sheet = phone.openTab(tabs, "char");
    Activity items = items(tabs);
    // one row per type, cheapest first
    assertEquals("Healing potion|2|Restores 50 HP.|Mana potion|1|Restores 20 MP.|Shield|1|Protects the cities for "
        + "some hours.|Moving scroll|1|Moves the city to a free place.|", texts(items).substring(3));

    tap(items, 0);
    assertEquals("Healing potion / Restores 50 HP.", dialogText());
    // The neutral button leads from the item's info dialog to a sell confirmation.
    phone.clickDialog(AlertDialog.BUTTON_NEUTRAL);
    assertEquals("Healing potion / Sell this item for 30 gold?", dialogText());
    int m = phone.mark();
    // Confirming sends IS. Found after mark m, it names the item type.
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals("hp_potion", phone.waitForOp("IS", m).get("T"));
    waitForText(items, "Healing potion|1|");
    phone.waitForEquals(530, () -> ((Number) PlayerState.getInstance().currentCity.get("GO")).intValue());

    tap(items, 0);
    m = phone.mark();
    // Positive on the info dialog uses the item (IU for city 2001); it was the last healing
    // potion, so the row disappears.
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals(2001, ((Number) phone.waitForOp("IU", m).get("CID")).intValue());
    waitForText(items, "Healing", false);
    assertTrue(texts(items).contains("|Mana potion|1|"));
    phone.openTab(tabs, "char");
    // Health goes from 40 to 90: the potion's 50 HP on the sheet's 40 / 100.
    waitForText(sheet, "Health|90 / 100|");
  }

  @Test
  public void moveAndTimedItemsAskFirst() throws Exception
  {
    Activity items = items(menu(R.id.btn_char));
    // Row 3 is the moving scroll; after confirming, a coordinate dialog opens titled with the
    // city's name.
    tap(items, 3);
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Highmoor", shadowOf((AlertDialog) phone.dialog()).getTitle().toString());
    type(R.id.x, "north");
    // The mark comes before the failed try so the count at the later check covers both attempts.
    int m = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    // A non-numeric X is refused locally with a toast.
    assertEquals("Invalid location.", ShadowToast.getTextOfLatestToast());

    tap(items, 3);
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    type(R.id.x, "20");
    type(R.id.y, "21");
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    Map<String, Object> move = phone.waitForOp("IU", m);
    // Splitting the requests since the mark on "OP=IU" gives one more piece than there are
    // occurrences, so exactly one IU request went out.
    assertEquals(1, phone.server.received.subList(m, phone.mark()).toString().split("OP=IU").length - 1);   // the bad coordinates sent nothing
    assertEquals(20, move.get("X"));
    assertEquals(21, move.get("Y"));
    waitForText(items, "Moving", false);
    // The move lands in the player's state: city 2001's X becomes 20.
    phone.waitForEquals(20, () -> PlayerState.getInstance().findCity(2001).get("X"));

    tap(items, 2);
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    // The shield's hour editor starts at 12; one tap on plus makes 13, sent as the string "13".
    assertEquals("12", ((EditText) phone.dialog().findViewById(R.id.hour)).getText().toString());
    phone.dialog().findViewById(R.id.btn_plus).performClick();
    m = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals("13", phone.waitForOp("IU", m).get("VAL"));
    phone.waitFor("the shield", new Callable<Boolean>()
    {
      public Boolean call()
      {
        // 13 hours is 13 × 3,600,000 = 46,800,000 ms.
        return PlayerState.getInstance().shieldMs == 13 * 3600000L;
      }
    });
  }

  /** ERR codes 100 and 101 open the item list for HP or MP items only; with none it closes itself. */
  @Test
  public void noticeOpensHpOrMpItems() throws Exception
  {
    // The service's private message handler, fetched by reflection, so an ERR notice can be fed in
    // without a server round trip.
    ServerMessageHandler monitor = ReflectionHelpers.getField(phone.service, "monitor");
    Map<String, Object> notice = new HashMap<String, Object>();
    notice.put("C", 100);
    // An empty request map and a response whose ERR entry carries code 100.
    monitor.handleResponse(new HashMap<String, Object>(), Collections.<String, Object>singletonMap("ERR", notice));
    phone.idle();
    Activity hp = phone.follow();
    // The code passes to the item list as the TYPE extra, choosing HP items only.
    assertEquals(100, hp.getIntent().getIntExtra("TYPE", 0));
    waitForText(hp, "Healing potion|2|");
    assertFalse(texts(hp).contains("Mana"));
    hp.findViewById(R.id.btn_close).performClick();
    assertTrue(hp.isFinishing());

    // Empties the MP items the code-101 list would show.
    phone.server.world.table("inventory").remove("4004");   // no mana potion left
    notice.put("C", 101);
    monitor.handleResponse(new HashMap<String, Object>(), Collections.<String, Object>singletonMap("ERR", notice));
    phone.idle();
    final Activity mp = phone.follow();
    phone.waitFor("the empty list to close", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return mp.isFinishing();
      }
    });
    // With no rows the list finishes itself and reports RESULT_CANCELED.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(mp).getResultCode());
  }

  @Test
  public void shopBalanceBrowseAndBuy() throws Exception
  {
    // Mark taken before opening the shop, so the QS query sent on opening is found.
    int m = phone.mark();
    TabActivity shop = menu(R.id.btn_shop);
    phone.waitForOp("QS", m);
    Activity powerups = phone.openTab(shop, "powerup");
    // The gem balance starts at 120; the shield costs 50, as its row's last field shows.
    waitForText(shop, "120|Gems|");
    phone.waitFor("the powerups", () -> texts(powerups).endsWith("Shield|0|Protects the cities.|50 |"));
    assertTrue(texts(phone.openTab(shop, "potion")).startsWith("PE|Healing potion|"));
    assertTrue(texts(phone.openTab(shop, "chest")).startsWith("PE|Treasure chest|"));

    phone.openTab(shop, "powerup");
    tap(powerups, 0);
    assertEquals("Shield / Protects the cities.", dialogText());
    m = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    Map<String, Object> buy = phone.waitForOp("IB", m);
    assertEquals("shield", buy.get("T"));
    // A plain item is bought with no EX choice.
    assertFalse(buy.containsKey("EX"));
    // 120 − 50 leaves 70 gems.
    waitForText(shop, "70|Gems|");
    // The shop host has its own item tab, which now lists two shields.
    waitForText(items(shop), "Shield|2|");
  }

  /** Rename asks a name, title and side offer their lists; what is chosen goes as EX; short of tokens, ERR. */
  @Test
  public void shopChoicesAndShortOfTokens() throws Exception
  {
    TabActivity shop = menu(R.id.btn_shop);
    Activity donation = phone.openTab(shop, "donation");
    waitForText(shop, "Tokens: 4|");
    tap(donation, 0);
    // Rename first asks for the name, then shows it in a confirmation titled "New name".
    type(R.id.text, "Aldo");
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals("New name / Aldo", dialogText());
    int m = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Aldo", phone.waitForOp("IB", m).get("EX"));
    // The rename costs 2 tokens: 4 becomes 2.
    waitForText(shop, "Tokens: 2|");
    phone.waitForEquals("Aldo", () -> PlayerState.getInstance().profile.get("NA"));

    tap(donation, 1);
    // Picks the second entry of the title list dialog.
    shadowOf((AlertDialog) phone.dialog()).clickOnItem(1);
    phone.idle();
    assertEquals("Title / Baron", dialogText());
    m = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Baron", phone.waitForOp("IB", m).get("EX"));
    // The title costs more than the 2 tokens left; the reply's refusal shows as a toast and the
    // balance stays unchanged.
    phone.waitFor("the refusal", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return "Not enough to pay.".equals(ShadowToast.getTextOfLatestToast());
      }
    });
    assertTrue(texts(shop).contains("Tokens: 2|"));

    tap(donation, 2);
    shadowOf((AlertDialog) phone.dialog()).clickOnItem(1);
    phone.idle();
    assertEquals("Change side / West", dialogText());
    m = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    // The side goes as "2", not as the name shown in the dialog.
    assertEquals("2", phone.waitForOp("IB", m).get("EX"));
  }

  @Test
  public void shopGemTokenDonateAndOffers() throws Exception
  {
    TabActivity shop = menu(R.id.btn_shop);
    phone.waitFor("the balances", new Callable<Boolean>()
    {
      public Boolean call()
      {
        // Waits for the balances reply before the hint buttons are used.
        return "gems".equals(PlayerState.getInstance().tapjoyId);
      }
    });
    phone.openTab(shop, "donation");
    shop.findViewById(R.id.shop_hint).performClick();
    assertEquals(shop.getString(R.string.shop_gem_title), shadowOf((AlertDialog) phone.dialog()).getTitle().toString());
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    shop.findViewById(R.id.token_hint).performClick();
    assertEquals(shop.getString(R.string.shop_token_title), shadowOf((AlertDialog) phone.dialog()).getTitle().toString());
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    Intent page = shadowOf(phone.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, page.getAction());
    // The token help's positive button opens the server's web page for the player's login, rt.
    assertEquals(phone.server.base + "/web/?u=rt", page.getDataString());

    shop.findViewById(R.id.tapjoy).performClick();
    // After the tap, the object returned by this static call must hold the login rt and the
    // currency id gems.
    Object offers = com.tapjoy.d.a();
    assertEquals("rt", ReflectionHelpers.getField(offers, "userId"));
    assertEquals("gems", ReflectionHelpers.getField(offers, "currencyId"));
  }
}
