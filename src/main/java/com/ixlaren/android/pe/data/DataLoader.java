/*
 * Keeps a private copy of the bundled game.db database in app file storage and reads game
 * definitions from it. open() checks that the stored file opens and reports schema version 35,
 * copies the asset over it otherwise, and then opens it. Every load method reads through that
 * handle, so open() must run before any of them and close() after. City rows become Hero objects;
 * building, troop and tech rows all become Troop objects whose name and desc pass through
 * resolveText, which turns resource keys into text and fills in value placeholders.
 */
package com.ixlaren.android.pe.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DataLoader
{
    /**
     * Null until open() succeeds and again after close(); the load methods use it without
     * checking.
     */
    private SQLiteDatabase database;
    private final Context context;
    private final String packageName;

    /**
     * Shared by every resolveText call on this instance. It uses the default locale's symbols, and
     * the pattern set in the constructor prints at most two decimals with no trailing zeros, so
     * 12.50 prints as 12.5 and 3.0 as 3.
     */
    DecimalFormat decimalFormat = (DecimalFormat)DecimalFormat.getInstance();

    public DataLoader(Context ctx)
    {
        context = ctx;
        packageName = context.getApplicationContext().getPackageName();
        decimalFormat.applyPattern("0.##");
    }
    
    private boolean isDatabaseReady()
    {
        SQLiteDatabase checkDB = null;
        try{
            // If the file is missing or unreadable, opening it throws SQLiteException, which
            // leaves checkDB null and counts as not ready.
            String path = context.getFileStreamPath("game.db").getAbsolutePath();
            checkDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
         
        } catch(SQLiteException e) {
        	//database does't exist yet.
        }
 
        if(checkDB != null) {
        	int version = checkDB.getVersion();
        	checkDB.close();
        
        	// Any version other than 35, older or newer, counts as not ready, so open() overwrites
        	// the stored file with the asset copy.
        	if( version != 35 )
        		checkDB = null;
        }
    
        return checkDB != null ? true : false;
    }
 
    /**
     * openFileOutput with MODE_PRIVATE truncates an existing file, so any earlier copy is replaced
     * in full by the asset bytes.
     */
    private void copyDatabase() throws IOException
    {
        //Open the bundled db asset as the input stream
        InputStream myInput = context.getAssets().open("game.db", Context.MODE_PRIVATE);
 
        // Private app file that receives the copy
        FileOutputStream myOutput = context.openFileOutput("game.db", Context.MODE_PRIVATE);

        try {
            //transfer bytes from the input to the output file
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
 
            myOutput.flush();
            // Flushing and syncing the descriptor make the bytes reach storage before open() opens
            // the file. The finally block closes both streams even if a read or write fails.
            myOutput.getFD().sync();
        } finally {
            //close the streams
            myOutput.close();
            myInput.close();
        }
    }

    /**
     * Returns this so calls can be chained, for example new
     * DataLoader(ctx).open().loadTechs(null).
     */
    public DataLoader open()
    {
        if( !isDatabaseReady() )
        {
            try {
                copyDatabase();
            } catch(IOException e) {
                // This is an Error rather than an Exception, so callers that catch Exception do
                // not stop it, and a failed copy halts the caller.
                throw new Error("Error copying database");
            }
        }

        String path = context.getFileStreamPath("game.db").getAbsolutePath();
        database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        return this;
    }

    public ArrayList loadCities()
    {
        Cursor cursor = null;
        try {
            // Distinct query over the whole city table with no filter or ordering. A failure is
            // logged and leaves cursor null.
            cursor = database.query(true, "city", new String[]{
                    "type", "level", "icon", "image", "color"
            }, null, null, null, null, null, null);
        } catch (Exception e) {
            Log.e("P", e.toString());
            e.printStackTrace();
        }

        // Stays null when the query failed or found no rows, so callers get null rather than an
        // empty list.
        ArrayList result = null;
        if( cursor != null )
        {
            if( cursor.moveToFirst() )
            {
                result = new ArrayList(cursor.getCount());
                do
                {
                    Hero hero = new Hero();
                    hero.type = cursor.getString(cursor.getColumnIndex("type"));
                    hero.level = cursor.getInt(cursor.getColumnIndex("level"));
                    hero.color = cursor.getInt(cursor.getColumnIndex("color"));
                    hero.icon = cursor.getString(cursor.getColumnIndex("icon"));
                    hero.image = cursor.getString(cursor.getColumnIndex("image"));

                    result.add(hero);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return result;
    }

    /**
     * The where string goes in unchanged as the SQL selection, so null loads every building. Rows
     * come back distinct and ordered by show.
     */
    public ArrayList loadBuildings(String where)
    {
        Cursor cursor = null;
        try {
            cursor = database.query(true, "building", new String[]{
                    "type_id", "show", "level", "name", "desc", "icon", "image", "req", "func", "pos", "count",
                    "cost_time", "cost_gold", "cost_food", "add_gold", "add_food", "store_gold", "store_food"
            }, where, null, null, null, "show", null);
        } catch (Exception e) {
            Log.e("P", e.toString());
            e.printStackTrace();
        }

        ArrayList result = null;
        if( cursor != null )
        {
            if( cursor.moveToFirst() )
            {
                result = new ArrayList(cursor.getCount());
                do{
                    Troop troop = new Troop();
                    troop.key = cursor.getString(cursor.getColumnIndex("type_id"));
                    troop.show = cursor.getInt(cursor.getColumnIndex("show"));
                    troop.level = cursor.getInt(cursor.getColumnIndex("level"));
                    troop.name = cursor.getString(cursor.getColumnIndex("name"));
                    troop.desc = cursor.getString(cursor.getColumnIndex("desc"));
                    troop.icon = cursor.getString(cursor.getColumnIndex("icon"));
                    troop.image = cursor.getString(cursor.getColumnIndex("image"));
                    troop.pos = cursor.getInt(cursor.getColumnIndex("pos"));
                    troop.limit = cursor.getInt(cursor.getColumnIndex("count"));
                    troop.requirements = cursor.getString(cursor.getColumnIndex("req"));
                    troop.func = cursor.getString(cursor.getColumnIndex("func"));
                    troop.timePrice = cursor.getLong(cursor.getColumnIndex("cost_time"));
                    troop.goldCost = cursor.getLong(cursor.getColumnIndex("cost_gold"));
                    troop.foodCost = cursor.getLong(cursor.getColumnIndex("cost_food"));
                    troop.goldPerHour = cursor.getInt(cursor.getColumnIndex("add_gold"));
                    troop.foodPerHour = cursor.getInt(cursor.getColumnIndex("add_food"));
                    troop.goldCapacity = cursor.getInt(cursor.getColumnIndex("store_gold"));
                    troop.foodCapacity = cursor.getInt(cursor.getColumnIndex("store_food"));

                    // The name only has its key resolved, while desc also has its placeholders
                    // filled from this row. Buildings read neither value nor cost_mp, so %%v, %%i
                    // and %%m use whatever a new Troop starts with.
                    troop.name = resolveText(troop.name);
                    troop.desc = resolveText(troop.desc, troop);
                    result.add(troop);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Same shape as loadBuildings, but for the troop table: the where string is used as is, rows
     * are distinct and ordered by show, and the result is null when nothing is found.
     */
    public ArrayList loadTroops(String where)
    {
        Cursor cursor = null;
        try {
            cursor = database.query(true, "troop", new String[]{
                    "type_id", "show", "name", "desc", "icon", "image", "host", "req", "func", "cost_time",
                    "cost_gold", "cost_food", "unkeep_gold", "unkeep_food", "hp", "carry", "att", "def", "spd",
                    "range", "att_type", "def_type"
            }, where, null, null, null, "show", null);
        } catch (Exception e) {
            Log.e("P", e.toString());
            e.printStackTrace();
        }

        ArrayList result = null;
        if( cursor != null )
        {
            if( cursor.moveToFirst() )
            {
                result = new ArrayList(cursor.getCount());
                do{
                    Troop troop = new Troop();
                    troop.key = cursor.getString(cursor.getColumnIndex("type_id"));
                    troop.show = cursor.getInt(cursor.getColumnIndex("show"));
                    troop.name = cursor.getString(cursor.getColumnIndex("name"));
                    troop.desc = cursor.getString(cursor.getColumnIndex("desc"));
                    troop.icon = cursor.getString(cursor.getColumnIndex("icon"));
                    troop.image = cursor.getString(cursor.getColumnIndex("image"));
                    troop.host = cursor.getString(cursor.getColumnIndex("host"));
                    troop.requirements = cursor.getString(cursor.getColumnIndex("req"));
                    troop.func = cursor.getString(cursor.getColumnIndex("func"));
                    troop.timePrice = cursor.getLong(cursor.getColumnIndex("cost_time"));
                    troop.goldCost = cursor.getLong(cursor.getColumnIndex("cost_gold"));
                    troop.foodCost = cursor.getLong(cursor.getColumnIndex("cost_food"));
                    troop.unkeepGold = cursor.getInt(cursor.getColumnIndex("unkeep_gold"));
                    troop.unkeepFood = cursor.getInt(cursor.getColumnIndex("unkeep_food"));

                    troop.healthBase = cursor.getInt(cursor.getColumnIndex("hp"));
                    troop.carryBase = cursor.getInt(cursor.getColumnIndex("carry"));
                    troop.damageBase = cursor.getInt(cursor.getColumnIndex("att"));
                    troop.armorBase = cursor.getInt(cursor.getColumnIndex("def"));
                    troop.speedBase = cursor.getInt(cursor.getColumnIndex("spd"));
                    troop.range = cursor.getInt(cursor.getColumnIndex("range"));
                    troop.damageType = cursor.getString(cursor.getColumnIndex("att_type"));
                    troop.armorType = cursor.getString(cursor.getColumnIndex("def_type"));

                    // Troop rows do not read level, so a %%l placeholder in desc shows whatever
                    // level a new Troop starts with.
                    troop.name = resolveText(troop.name);
                    troop.desc = resolveText(troop.desc, troop);
                    result.add(troop);              
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Unlike the other loaders, this query is neither distinct nor ordered, and the result is
     * never null. It starts as an empty list and is replaced only when rows exist.
     */
    public List loadTechs(String where)
    {
        List result = new ArrayList();
        Cursor cursor = null;

        try {
            cursor = database.query(false, "tech",
                    new String[]{
                            "show", "type_id", "level", "name", "desc", "icon", "host", "req", "cost_time",
                            "cost_gold", "cost_food", "func", "value", "cost_mp"
                    }, where, null, null, null, null, null);
        } catch (Exception e) {
            Log.e("P", e.toString());
            e.printStackTrace();
        }

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                result = new ArrayList(cursor.getCount());
                do {
                    Troop t = new Troop();
                    t.show = cursor.getInt(cursor.getColumnIndex("show"));
                    t.key = cursor.getString(cursor.getColumnIndex("type_id"));
                    t.level = cursor.getInt(cursor.getColumnIndex("level"));
                    t.name = cursor.getString(cursor.getColumnIndex("name"));
                    t.desc = cursor.getString(cursor.getColumnIndex("desc"));
                    t.icon = cursor.getString(cursor.getColumnIndex("icon"));
                    t.host = cursor.getString(cursor.getColumnIndex("host"));
                    t.requirements = cursor.getString(cursor.getColumnIndex("req"));
                    t.timePrice = cursor.getLong(cursor.getColumnIndex("cost_time"));
                    t.goldCost = cursor.getLong(cursor.getColumnIndex("cost_gold"));
                    t.foodCost = cursor.getLong(cursor.getColumnIndex("cost_food"));
                    t.func = cursor.getString(cursor.getColumnIndex("func"));
                    // Among these loaders, value and cost_mp are read only for techs, so tech
                    // descriptions are the ones whose %%v, %%i and %%m placeholders get row data.
                    t.value = cursor.getFloat(cursor.getColumnIndex("value"));
                    t.costMp = cursor.getInt(cursor.getColumnIndex("cost_mp"));

                    t.name = resolveText(t.name);
                    t.desc = resolveText(t.desc, t);
                    result.add(t);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Resolves the key without filling any placeholders.
     */
    public String resolveText(String s)
    {
        return resolveText(s, null);
    }

    public String resolveText(String s, Troop troop)
    {
        String value=s.replaceFirst("@", "");
        if( !value.contains("string") ) value = "string/"+value;
        // getIdentifier returns 0 for an unknown name, which keeps the key form as the result.
        int textId = context.getResources().getIdentifier(packageName + ":"+ value, null, null);
        if( textId != 0 ) value = context.getResources().getString(textId);
        // Placeholders are literal two-percent tokens. %%v prints value times 100 with the
        // instance format, so 0.125 gives 12.5. %%i truncates value, so 3.7 gives 3. %%l is level
        // and %%m is costMp.
        if( troop != null )
            value=value.replace("%%v",decimalFormat.format(troop.value*100)).replace("%%l",String.valueOf(troop.level)).
                    replace("%%i",String.valueOf((int)troop.value)).replace("%%m",String.valueOf(troop.costMp));

        return value;
    }

    /**
     * Does nothing when the database was never opened or is already closed, because the handle is
     * cleared after closing. open() can be called again afterwards.
     */
    public void close()
    {
        if( database != null )
        {
            database.close();
            database = null;
        }
    }
}
