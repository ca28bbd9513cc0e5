/*
 * Shows the city that findCity(0L) returns: lord icon, name, level and position. The player can
 * rename it, abandon or reclaim it, and tick four protection checkboxes. The boxes are filled from
 * getProtection bits when the screen opens and read back in onDestroy, which sends a CM message
 * only if they differ from the stored bits. Click listeners are built with this activity, and the
 * send methods are package-private.
 */
package com.ixlaren.android.pe.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.Hero;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.ServerConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * My City
 *
 */
public class CityInfoActivity extends MyActivity
{
    private CheckBox meleeMaskBox;
    private CheckBox rangeMaskBox;
    private CheckBox spyMaskBox;
    private CheckBox raidMaskBox;
    private Button pvpButton;

    private Button abandonButton;
    private Button reclaimButton;

    private ImageView iconView;
    private TextView levelView;
    private TextView nameView;
    private TextView positionView;

    private ServerConnection server;

    EditText newNameInput;

    final PlayerState gameSession = PlayerState.getInstance();

    /**
     * Created during field initialization, before onCreate, each given this activity.
     */
    View.OnClickListener abandonListener = new AbandonFortressClickListener(this);
    View.OnClickListener reclaimListener = new ReclaimClickListener(this);
    View.OnClickListener closeListener = new FinishClickListener(this);
    View.OnClickListener renameListener = new NameSubmitListener(this);
    View.OnClickListener pvpListener = new PvpInfoClickListener(this);

    private void bindViews()
    {
        iconView = (ImageView) findViewById(R.id.icon);
        nameView = (TextView) findViewById(R.id.name);
        levelView = (TextView) findViewById(R.id.level);
        positionView = (TextView) findViewById(R.id.position);

        newNameInput = (EditText) findViewById(R.id.new_name);

        spyMaskBox = (CheckBox) findViewById(R.id.mask_spy);
        raidMaskBox = (CheckBox) findViewById(R.id.mask_raid);
        meleeMaskBox = (CheckBox) findViewById(R.id.mask_melee_advance);
        rangeMaskBox = (CheckBox) findViewById(R.id.mask_range_advance);

        pvpButton = (Button) findViewById(R.id.mask_pvp);
        pvpButton.setOnClickListener(pvpListener);

        Button btnRename = (Button) findViewById(R.id.btn_rename);
        btnRename.setOnClickListener(renameListener);

        abandonButton = (Button) findViewById(R.id.btn_abandon);
        abandonButton.setOnClickListener(abandonListener);

        reclaimButton = (Button) findViewById(R.id.btn_reclaim);
        reclaimButton.setOnClickListener(reclaimListener);
    }

    /**
     * mo is the bit set that onDestroy builds from the checkboxes.
     */
    void sendMaskChange(int mo)
    {
        Map<String, Object> m = new HashMap();
        m.put("OP", "CM");
        m.put("CID", gameSession.currentCityId);
        m.put("MO", mo);
        server.send(m);
    }

    void sendRename(String name)
    {
        Map<String, Object> m = new HashMap();
        m.put("OP", "CN");
        m.put("CID", gameSession.currentCityId);
        m.put("NA", name);
        server.send(m);
    }

    void sendAbandon(boolean on)
    {
        Map<String, Object> m = new HashMap();
        m.put("OP", "CA");
        m.put("CID", gameSession.currentCityId);
        m.put("ABANDON", on);
        server.send(m);
    }

    /**
     * When findCity returns null, nothing is filled and the layout's defaults stay. The type T
     * picks the lord's hero together with the level, and a non-empty T hides the PVP button.
     */
    private void populateFields()
    {
        Map<String, Object> city = gameSession.findCity(0L);
        if (city != null)
        {
            String name = (String) city.get("NA");
            int level = ((Integer) city.get("L")).intValue();
            int x = ((Integer) city.get("X")).intValue();
            int y = ((Integer) city.get("Y")).intValue();
            String cityType = (String) city.get("T");

            String position = "(" + x + "," + y + ")";

            Hero lord = gameSession.findHero((String) city.get("T"), level);
            iconView.setImageBitmap(lord.bitmap);
            nameView.setText(name);
            levelView.setText(String.valueOf(level));
            positionView.setText(position);
            newNameInput.setHint(name);

            if (cityType.length() != 0)
            {
                pvpButton.setVisibility(View.GONE);
            }

            // Exactly one of abandon or reclaim stays visible. Reclaim shows while getAbandonTimeLeft() is
            // positive.
            if (gameSession.getAbandonTimeLeft() > 0L)
            {
                abandonButton.setVisibility(View.GONE);
            } else
            {
                reclaimButton.setVisibility(View.GONE);
            }

            // Bit 0x4 maps to spy, 0x2 to raid, 0x1 to melee advance and 0x10 to range advance;
            // 0x8 disables the PVP button instead of ticking a box. For example, 13 (8+4+1) ticks
            // spy and melee and disables PVP. Boxes are only ever ticked here, so clear bits keep
            // the layout's default.
            int mo = gameSession.getProtection();
            if ((mo & 0x4) > 0)
            {
                spyMaskBox.setChecked(true);
            }
            if ((mo & 0x2) > 0)
            {
                raidMaskBox.setChecked(true);
            }
            if ((mo & 0x1) > 0)
            {
                meleeMaskBox.setChecked(true);
            }
            if ((mo & 0x10) > 0)
            {
                rangeMaskBox.setChecked(true);
            }
            if ((mo & 0x8) > 0)
            {
                pvpButton.setEnabled(false);
            }
        }
    }

    /**
     * bindViews must run before populateFields, which writes into the views it looks up.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cityinfo);
        server = new ServerConnection(getParent());
        server.bind();
        bindViews();
        populateFields();
    }

    /**
     * Rebuilds the mask from the bit positions populateFields read. 0x17 (1+2+4+16) keeps only
     * those four bits, so 0x8 never triggers a send. For example, stored 0x0D masks to 0x05, and
     * ticking raid gives 0x07, which differs and is sent. The send happens before the server is
     * unbound.
     */
    protected void onDestroy()
    {
        int mo = (spyMaskBox.isChecked() ? 4 : 0)
                | (raidMaskBox.isChecked() ? 2 : 0) | (meleeMaskBox.isChecked() ? 1 : 0) | (rangeMaskBox.isChecked() ? 16 : 0);

        if (mo != (gameSession.getProtection() & 0x17))
        {
            sendMaskChange(mo);
        }

        server.unbind();
        super.onDestroy();
    }

    protected void onPause()
    {
        super.onPause();
    }

    protected void onResume()
    {
        super.onResume();
        server.attach();
    }
}
