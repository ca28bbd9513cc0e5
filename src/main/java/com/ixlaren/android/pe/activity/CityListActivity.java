/*
 * Lets the player pick one of their cities, or a favorite when started with FAVORITE true, or type
 * X and Y coordinates to go to. A choice is returned as result code 2 (select the city) or 3 (go
 * to a location), set on the parent activity when there is one, and the activity then finishes.
 * List data lives in PlayerState: CL or UFQ requests go to the server, and refreshList rebuilds
 * the adapter on resume and on regaining focus.
 */
package com.ixlaren.android.pe.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * My City
 *
 */
public class CityListActivity extends ListActivity implements TextWatcher, View.OnClickListener, View.OnKeyListener
{
    private Button gotoButton;
    private EditText xInput;
    private EditText yInput;
    private ServerConnection server;
    private final PlayerState gameSession;
    /**
     * Set from the FAVORITE extra in onCreate. It decides which list is shown and which context
     * items appear.
     */
    boolean favoriteMode;

    public CityListActivity()
    {
        favoriteMode = false;
        gameSession = PlayerState.getInstance();
    }

    /**
     * Result code 2, set on the parent activity, if there is one. CityActivity treats it as
     * switching to this city.
     */
    private void returnSelectedCity(Map<String, Object> city, int action)
    {
        Intent result = new Intent();
        // CID may be stored as any Number type, so it is widened to long before being put.
        result.putExtra("ID", ((Number) city.get("CID")).longValue());
        result.putExtra("X", (Integer) city.get("X"));
        result.putExtra("Y", (Integer) city.get("Y"));
        result.putExtra("ACT", action);
        (getParent() != null ? getParent() : this).setResult(2, result);
        finish();
    }

    /**
     * Carries the same extras as returnSelectedCity but result code 3, which CityActivity treats
     * as opening the world view; with ACT 2 it also queries that city first.
     */
    private void returnLocation(Map<String, Object> city, int action)
    {
        Intent result = new Intent();
        result.putExtra("ID", ((Number) city.get("CID")).longValue());
        result.putExtra("X", (Integer) city.get("X"));
        result.putExtra("Y", (Integer) city.get("Y"));
        result.putExtra("ACT", action);
        (getParent() != null ? getParent() : this).setResult(3, result);
        finish();
    }

    private void refreshList()
    {
        // Favorites mode lists favorites. Otherwise cityList is listed, and a null cityList leaves
        // the current adapter in place.
        if (favoriteMode)
        {
            setListAdapter(new TopListAdapter(this, gameSession.favorites, favoriteMode));
        } else
        {
            if (gameSession.cityList != null)
            {
                setListAdapter(new TopListAdapter(this, gameSession.cityList, favoriteMode));
            }

        }
    }

    /**
     * Enables the go button only when both fields have text. The content is not checked, so
     * onClick still has to parse it.
     */
    public void afterTextChanged(Editable s)
    {
        gotoButton.setEnabled((xInput.length() > 0) && (yInput.length() > 0));
    }

    /**
     * Returns X and Y as result code 3 without ID or ACT. Text that is not an int, such as "-" or
     * a value past int range, shows err_location and keeps the screen open.
     */
    public void onClick(View src)
    {
        Intent result = new Intent();
        try
        {
            int x = Integer.parseInt(xInput.getText().toString());
            int y = Integer.parseInt(yInput.getText().toString());
            result.putExtra("X", x);
            result.putExtra("Y", y);
            (getParent() != null ? getParent() : this).setResult(3, result);
            finish();
        } catch (NumberFormatException ex)
        {
            MessageUtil.makeToast(this, R.string.err_location, Toast.LENGTH_SHORT).show();
            return;
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.citylist);
        server = new ServerConnection(getParent() != null ? getParent() : this);
        favoriteMode = getIntent().getBooleanExtra("FAVORITE", false);

        gotoButton = (Button) findViewById(R.id.btn_goto);
        gotoButton.setOnClickListener(this);

        xInput = (EditText) findViewById(R.id.x);
        xInput.setOnKeyListener(this);
        xInput.addTextChangedListener(this);
        xInput.requestFocus();

        yInput = (EditText) findViewById(R.id.y);
        yInput.setOnKeyListener(this);
        yInput.addTextChangedListener(this);
        registerForContextMenu(getListView());

        // Favorites are requested only when none are cached yet; the city list is requested on
        // every create.
        if (favoriteMode)
        {
            if (gameSession.favorites == null)
            {
                requestFavoriteList();
            }
        } else
        {
            requestCityList();
        }
    }

    /**
     * The list position is stored as the group id so onContextItemSelected can find the city
     * again. Item 6, remove favorite, is added only in favorites mode.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Map<String, Object> city = (Map) getListAdapter().getItem(contextMenuInfo.position);
        if (city != null)
        {
            menu.setHeaderTitle((String) city.get("NA"));
            menu.add(contextMenuInfo.position, 4, 0, R.string.city_menu_locate_select);
            menu.add(contextMenuInfo.position, 3, 0, R.string.city_menu_locate);
            menu.add(contextMenuInfo.position, 1, 0, R.string.city_menu_select);
            menu.add(contextMenuInfo.position, 2, 0, R.string.city_menu_enter);
            menu.add(contextMenuInfo.position, 5, 0, favoriteMode ? R.string.city_menu_favorite_top : R.string.city_menu_favorite);
            if (favoriteMode)
            {
                menu.add(contextMenuInfo.position, 6, 0, R.string.city_menu_favorite_remove);
            }
        }
    }

    /**
     * Enter or D-pad center in the X field moves focus to Y. In the Y field it calls onClick
     * directly, so empty fields just give the err_location toast.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN) switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (v.equals(xInput))
                {
                    yInput.requestFocus();
                } else
                {
                    onClick(gotoButton);
                }
                return true;
            default:
        }
        return false;
    }

    /**
     * A plain tap selects the city with ACT 0. Any exception, such as an item that is not a map,
     * is logged and nothing is returned.
     */
    protected void onListItemClick(ListView list, View view, int position, long id)
    {
        try
        {
            Map<String, Object> city = (Map) list.getAdapter().getItem(position);
            returnSelectedCity(city, 0);
        } catch (Exception ex)
        {
            Log.e("P", ex.toString());
            ex.printStackTrace();
        }
    }

    protected void onPause()
    {
        super.onPause();
        // The connection is bound in onResume and unbound here, so it is held only while the
        // screen is in the foreground.
        server.unbind();
    }

    protected void onResume()
    {
        super.onResume();
        server.bind();
        refreshList();
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (hasFocus)
        {
            refreshList();
        }
    }

    public void requestCityList()
    {
        Map<String, Object> m = new HashMap();
        m.put("OP", "CL");
        server.send(m);
    }

    /**
     * Ids 1 (select, ACT 0) and 2 (enter, ACT 2) return result code 2. Ids 3 (locate, ACT 3) and 4
     * (locate and select, ACT 2) return result code 3. Ids 5 and 6 send UFU with ACT 0 or 1 and
     * keep the screen open. Unknown ids are still reported as handled.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        int action = item.getItemId();
        ListAdapter adapter = getListAdapter();
        // The group id holds the list position set in onCreateContextMenu.
        Map<String, Object> city = (Map) adapter.getItem(item.getGroupId());
        if (city == null) return true;
        switch (action)
        {
            case 3:
                returnLocation(city, 3);
                return true;
            case 2:
                returnSelectedCity(city, 2);
                return true;
            case 1:
                returnSelectedCity(city, 0);
                return true;
            case 4:
                returnLocation(city, 2);
                return true;
            case 5:
                sendFavoriteUpdate(((Number) city.get("CID")).longValue(), Integer.valueOf(0));
                return true;
            case 6:
                sendFavoriteUpdate(((Number) city.get("CID")).longValue(), Integer.valueOf(1));
                return true;
        }
        return true;
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @SuppressWarnings("ConstantConditions")
    public void requestFavoriteList()
    {
        Map<String, Object> m = new HashMap();
        m.put("OP", "UFQ");
        server.send(m);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @SuppressWarnings("ConstantConditions")
    public void sendFavoriteUpdate(long cityId, Integer action)
    {
        Map<String, Object> m = new HashMap();
        m.put("OP", "UFU");
        m.put("ID", cityId);
        m.put("ACT", action);
        server.send(m);
    }
}
