/*
 * Stores favorites as (country, stationid) text pairs in a "favorites" table of the "filecache"
 * SQLite database, and turns them back into RadioStation objects from XML assets. The constructor
 * opens the database, the query and update methods use it, and shutdown closes it, so calls must
 * come between those two. To build the list, it parses countries.xml with CountryHandler to map a
 * country to its station-list asset. It then parses each country's list at most once per call with
 * RadioHandler and looks up every stored station id in it.
 */
package com.FenneLia;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Favorites {

    private final String classTag = "Favorites";
    private Context m_context;
    private SQLiteOpenHelper m_dbHelper = null;
    private SQLiteDatabase m_favBase = null;

    public Favorites(Context c, boolean readOnly) {
        m_context = c;
        // Version 1 with an empty onUpgrade, so the table is only ever created, never migrated.
        m_dbHelper = new SQLiteOpenHelper(c, "filecache", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                try {
                    // IF NOT EXISTS lets this run on every open through onOpen without failing on
                    // an existing table.
                    db.execSQL("CREATE TABLE IF NOT EXISTS favorites (country TEXT, stationid TEXT)");
                } catch(SQLiteException e) {
                    Log.e(classTag, "CREATE TABLE failed");
                    Log.e(classTag, e.getMessage());
                }
            }
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
            // URLFileCache shares the database, so onCreate may have run there, without this table.
            @Override
            public void onOpen(SQLiteDatabase db) {
                onCreate(db);
            }
        };

        // The database is opened here and stays open until shutdown.
        if (!readOnly)
            m_favBase = m_dbHelper.getWritableDatabase();
        else
            m_favBase = m_dbHelper.getReadableDatabase();
    }

    /**
     * Closes the database, then the helper; the other methods need the open database, so call this
     * last.
     */
    protected void shutdown() {
        if (m_favBase != null)
            m_favBase.close();
        if (m_dbHelper != null)
            m_dbHelper.close();
    }


    public boolean exist(String country, String stationId)
    {
        boolean rt = false;
        String query[] = { "country", "stationid" };
        // An empty country or id is reported as absent without a query; a null argument throws
        // NullPointerException from compareTo.
        if (country.compareTo("") == 0 || stationId.compareTo("") == 0)
            return rt;

        Cursor qc = null;

        try {
            qc = m_favBase.query("favorites", query, 
                    "country=? AND stationid=?", new String[] { country, stationId },
                    null, null, null);
        } catch (SQLiteException e) {
            // A failed query is reported as absent.
            return rt;
        }
        // Any number of matching rows, duplicates included, counts as present.
        if (qc.getCount() > 0)
            rt = true;
        qc.close();

        return rt;
    }

    public void removeStation(String country, String stationId)
    {
        int res = 0;
        // Deletes every row matching both values; res is the number of rows removed, and zero is
        // only logged.
        res = m_favBase.delete("favorites",
                "country = ? AND stationid=?", new String[] { country, stationId });
        if (res == 0) {
            Log.w(classTag, "Delete failed. Country==\"" + country + "\", station id==\"" + stationId + "\"");
            return;
        }
    }

    public void addStation(String country, String id)
    {
        // Empty values are ignored so no blank pair is stored.
        if (country.compareTo("") == 0 || id.compareTo("") == 0)
            return;

        Cursor qc = null;
        String query[] = { "country", "stationid" };

        try {
            // The table has no key or unique constraint, so this lookup is what keeps a pair from
            // being stored twice.
            qc = m_favBase.query("favorites", query, "country=? AND stationid=?",
                    new String[] { country, id }, null, null, null);
        } catch (SQLiteException e) {
            Log.e(classTag, "SELECT failed");
            Log.e(classTag, e.getMessage());
            return;
        }
        boolean rt = false;
        if (qc.getCount() > 0)
            rt = true;
        qc.close();

        // Inserts only when the lookup found nothing; with no unique constraint, replace adds a
        // new row.
        if (rt == false) {
            try {
                ContentValues v = new ContentValues();
                v.put("country", country);
                v.put("stationid", id);
                m_favBase.replace("favorites", "null", v);
            } catch (SQLiteException e) {
                Log.e(classTag, "INSERT failed");
                Log.e(classTag, e.getMessage());
                return;
            }
        } else
            Log.d(classTag, "Station already in favorites");
    }

    /**
     * Returns null if a parser cannot be made or the country list cannot be opened or parsed.
     * Otherwise it returns the found stations in cursor order, skipping rows whose country or
     * station is unknown. An empty table gives an empty list.
     */
    public ArrayList<RadioStation> getFavoriteStationsList()
    {
        CountryHandler ctStore = null;
        ArrayList<RadioStation> rt = new ArrayList<RadioStation>();
        HashMap<String, HashMap<String, RadioStation> > stations = new HashMap<String, HashMap<String, RadioStation> >();
        Cursor queryData = null;
        AssetManager amg = m_context.getAssets();
        InputStream is;

        SAXParserFactory spf;
        SAXParser sp;
        try {
            spf = SAXParserFactory.newInstance();
            sp = spf.newSAXParser();
        } catch (Exception e) {
            Log.e(classTag,"Can't create XML parsers");
            e.printStackTrace();
            return null;
        }

        // Read countries list
        try {
            is = amg.open("countries.xml");
        } catch(IOException e) {
            Log.e(classTag,"Can't open countries list from assets");
            return null;
        }

        if (is != null) {
            try {
                XMLReader xr = sp.getXMLReader();

                ctStore = new CountryHandler();
                ctStore.setContext(m_context);
                xr.setContentHandler(ctStore);
                xr.parse(new InputSource(is));
                is.close();
            } catch (Exception e) {
                Log.e(classTag,"Can't read country list");
                e.printStackTrace();
                return null;
            }
        }

        // Read favorites list
        String query[] = { "country", "stationid"};
        try {
            queryData = m_favBase.query("favorites", query, null, null, null, null, null);
        } catch (SQLiteException e) {
            Log.e(classTag, "SELECT failed");
            Log.e(classTag, e.getMessage());
        }

        // Columns 0 and 1 follow the order of the query array: country, then stationid.
        while (queryData.moveToNext()) {
            String ct = queryData.getString(0);
            String id = queryData.getString(1);

            // If there is no such country read in the stations list
            if (stations.containsKey(ct) == false) {
                // cf is null when the stored country is not in countries.xml; such rows end in the
                // unknown-country log below.
                CountryFlag cf = ctStore.getCountriesMap().get(ct);
                if (cf != null) {
                    // The list URL is an asset path, opened through the same AssetManager as
                    // countries.xml.
                    String stationListURL = cf.getListURL();
                    RadioHandler stStore = new RadioHandler();
                    stStore.setContext(m_context);
                    stStore.setCountry(ct);
                    try {
                        is = amg.open(stationListURL);
                    } catch(IOException e) {
                        Log.e(classTag, "Open country list failed '" + stationListURL + "'");
                        Log.e(classTag, e.getMessage());
                        is = null;
                    }
                    if (is != null) {
                        try {
                            XMLReader xr = sp.getXMLReader();
                            xr.setContentHandler(stStore);
                            xr.parse(new InputSource(is));
                            is.close();
                            HashMap<String, RadioStation> stationMap = stStore.getStationMap();
                            stations.put(ct, stationMap);
                        } catch (Exception e) {
                            Log.e(classTag,"Parse country list failed '" + stationListURL +"'");
                        }
                    }
                }
            }
            // Get stations
            HashMap<String, RadioStation> cs = stations.get(ct);
            if (cs != null) {
                RadioStation tmps = cs.get(id);
                if (tmps != null) {
                    rt.add(tmps);
                } else
                    Log.d("FavoriteReader", String.format("unknown stationid '%s' in the favorites", id));
            } else
                Log.d("FavoriteReader", String.format("unknown country '%s' in the favorites", ct));
        }
        // Only the cursor is closed here; the database stays open until shutdown.
        queryData.close();
        return rt;
    }
}
