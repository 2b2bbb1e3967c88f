/*
 * Loads a country list and then one country's radio station list from XML assets on background
 * threads, and shows them in three tabs: a country grid, the stations and the favorites. Worker
 * threads never touch views; they post message codes to the static m_Handler, and handleMessage
 * runs each step on the UI thread. The usual order is onCreate, then CountryManagerThread, then
 * MSG_SELECTCOUNTRY or MSG_LOADSTATIONS, then ManagerThread, then VIEWSTATIONLIST, then
 * UPDATE_FAVORITES, then FavoritesThread, then SET_FAVORITES_VIEW. Lists, loader threads, the
 * dialog id and the handler are static, so they outlive a recreated activity, and the newest
 * instance picks up the results. Tapping a station or a favorite opens PlayRadioActivity, and its
 * result code decides whether to quit or reload favorites.
 */
package com.FenneLia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ListIterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Implements Handler.Callback so the static handler can forward every message to
 * m_ShownInstance.handleMessage, and OnTabChangeListener so switching tabs recomputes which menu
 * items are shown.
 */
public class FenneLia extends TabActivity implements Handler.Callback,TabHost.OnTabChangeListener {
    // my radio
    
    private static final String TAG = "RADIO";
    
    /**
     * Message what codes handled by handleMessage; a code not listed there makes it return false.
     */
    public static final int VIEWSTATIONLIST = 4;
    public static final int QUITAPP = 5;
    public static final int MSG_LOADSTATIONS = 6;
    public static final int MSG_SHOWCOUNTRY_CACHE = 7;
    public static final int MSG_SHOWCOUNTRY_NET = 8;
    public static final int MSG_SHOWDIALOG = 9;
    public static final int MSG_HIDEDIALOG = 10;
    public static final int MSG_SELECTCOUNTRY = 11;
    public static final int UPDATE_FAVORITES = 12;
    public static final int SET_FAVORITES_VIEW = 13;
    
    /**
     * Gates the two search menu items, the search key listeners set up in VIEWSTATIONLIST, and the
     * search box handling in onOptionsItemSelected.
     */
    public static boolean featureSearch = true;
    
    // download stations lists from the new list URL
    public static boolean featureNewStationListURL = false;
    // get station logos from the new stationlogo field in the xml
    public static boolean featureNewStationLogoURL = false;
        
    
    // radio's list
    private static ArrayList<RadioStation> m_currentStationList = null;
    // favorites lists
    private static ArrayList<RadioStation> m_favoritesList = null;
    // xml handlers
    private static CountryHandler m_CountryListHandler = null;
    // mem classes
    // update station list asycn thread
    private static ManagerThread m_XMLStationsLoadThread = null;
    /**
     * Parses the asset named by m_CountryStationListURL with a RadioHandler while holding a
     * partial wake lock. On success it stores m_currentStationList and posts VIEWSTATIONLIST. On
     * an open or parse failure it posts MSG_HIDEDIALOG and then MSG_SELECTCOUNTRY, so the user
     * picks a country again. The wake lock is released on each of the three exit paths.
     */
    class ManagerThread extends Thread
    {
        public void run()
        {
            // Drops the country-loader reference; this loader is started only from
            // MSG_LOADSTATIONS, which follows country parsing or a country tap.
            m_XMLCountriesLoadThread = null;
            
            // acquire power manager lock
            m_Pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running during the parse even if the screen turns
            // off. Any new return path must release it too, or the lock stays held.
            m_Wl = m_Pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
            m_Wl.acquire();
            
            // ask country name iconlabel
            m_isStationListProcessing = true;            
    
            // The handler must get the context and country before parse starts, since it fills the
            // list during parsing.
            RadioHandler stationListHandler = new RadioHandler();
            stationListHandler.setContext(FenneLia.this);
            stationListHandler.setCountry(m_Country);
            
            // show progress dialog
            Message m = m_Handler.obtainMessage();
            // The dialog is requested by message because dialogs must be shown on the UI thread;
            // arg1 is the dialog id that onCreateDialog builds.
            m.what = MSG_SHOWDIALOG;
            m.arg1 = LIST_LOADING_PROGRESS_CACHE;
            m.sendToTarget();
            
            
            // load stations list with stations, depending on country
            
            InputStream stream = null;
            try {
                // The list location is opened as an asset path inside the app, not fetched over
                // the network.
                stream = getAssets().open(m_CountryStationListURL);
            } catch (IOException e) {
                Log.e(TAG,"Can't read stations list");

                // hide progress dialog
                m = m_Handler.obtainMessage();
                // Messages are handled in the order sent, so the dialog is gone before the country
                // tab appears.
                m.what = MSG_HIDEDIALOG;
                m.sendToTarget();

                m = m_Handler.obtainMessage();
                m.what = MSG_SELECTCOUNTRY;
                m.sendToTarget();
                
                // release power manager lock
                m_Wl.release();
                m_Wl = null;
                m_Pm = null;
                
                // oops
                return;
            }
                     
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
        
                xr.setContentHandler(stationListHandler);
                xr.parse(new InputSource(stream));
                // Assigned only after a full parse, so a failed parse keeps whatever list was
                // loaded before.
                m_currentStationList = stationListHandler.getStations();
            } catch (Exception e) {
                Log.e(TAG,"Station list parse error");

                // hide progress dialog
                m = m_Handler.obtainMessage();
                m.what = MSG_HIDEDIALOG;
                m.sendToTarget();
                
                m = m_Handler.obtainMessage();
                m.what = MSG_SELECTCOUNTRY;
                m.sendToTarget();
                
                // release power manager lock
                m_Wl.release();
                m_Wl = null;
                m_Pm = null;
                
                // oops
                return;
            } finally {
                // The stream is non-null here, because a failed open has already returned.
                try { stream.close(); } catch (IOException e) { }
            }
            
            // good work, show stations list
            m = m_Handler.obtainMessage();
            // VIEWSTATIONLIST hides the progress dialog itself, so the success path sends no
            // MSG_HIDEDIALOG.
            m.what = VIEWSTATIONLIST;
            m.sendToTarget();
            
            // release power manager lock
            m_Wl.release();
            m_Wl = null;
            m_Pm = null;
        }
    };
    // update countries list async thread    
    private static CountryManagerThread m_XMLCountriesLoadThread = null;
    /**
     * Parses countries.xml from the assets into the static m_CountryListHandler and sorts it. It
     * then posts MSG_SELECTCOUNTRY when a country must be chosen, or MSG_LOADSTATIONS with arg1 1
     * to reload the saved country's stations. If the asset cannot be opened it returns at once,
     * with no dialog and no follow-up message.
     */
    class CountryManagerThread extends Thread
    {
        public void run()
        {
            AssetManager amg = getAssets();
            
            InputStream stream = null;
            try {
                stream = amg.open("countries.xml");
            } catch (IOException e) {
                // No dialog is shown yet, so nothing needs hiding; the tabs simply stay hidden.
                return;
            }
            if(stream == null)
            {
                return;
            }
            
            // show progress dialog
            Message m = m_Handler.obtainMessage();
            m.what = MSG_SHOWDIALOG;
            m.arg1 = COUNTRYLIST_LOADING_PROGRESS_CACHE;
            m.sendToTarget();
                        
            // load country list
            m = m_Handler.obtainMessage();
            // The message obtained just above is reused: it becomes MSG_HIDEDIALOG if parsing
            // fails, or the next step if it succeeds.
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
        
                m_CountryListHandler = new CountryHandler();
                m_CountryListHandler.setContext(FenneLia.this);
                xr.setContentHandler(m_CountryListHandler);
                xr.parse(new InputSource(stream));
            } catch (Exception e) {
                // error reading xml
                Log.e(TAG,"Can't read country list");
                
                // hide progress dialog
                m.what = MSG_HIDEDIALOG;
                // The hide message is posted before finish() closes the activity, because an
                // unreadable country list leaves nothing to show.
                m.sendToTarget();
                
                // leave
                finish();
                return;
            } finally {
                try { stream.close(); } catch (IOException e) { }
            }
           
            // Sorting happens before the grid adapter is built, so grid positions match the list
            // that CountryItemClickListener indexes.
            m_CountryListHandler.sort();
            
            // select tab when have country
            if(m_isCountryListProcessing)
            {
                // show at start - select country
                m.what = MSG_SELECTCOUNTRY;
            }
            else
            {
                // load country stations
                m.what = MSG_LOADSTATIONS;
                // A nonzero arg1 tells MSG_LOADSTATIONS to parse the station list rather than show
                // the one already in memory.
                m.arg1 = 1;
            }
            m.sendToTarget();
        }
    };
    // update favorites list async thread
    class FavoritesThread extends Thread
    {
        /**
         * Opens Favorites, copies the station list, and calls shutdown before posting. The list
         * travels in m.obj, so SET_FAVORITES_VIEW sets it on the list view from the UI thread.
         */
        public void run()
        {
            Favorites fav = new Favorites(FenneLia.this, true);
            ArrayList<RadioStation> l = fav.getFavoriteStationsList();
            fav.shutdown();

            Message m = m_Handler.obtainMessage();
            m.what = SET_FAVORITES_VIEW;
            m.obj = l;
            m.sendToTarget();            
        }
    };
    
    // dialog id allocated when dialog shown
    private static int m_DialogId = -1;
    // current country included in stations list from pervious sesion
    private static String m_Country = "";
    // current station list asset handled at the start
    // from xml with countries and their station lists
    private static String m_CountryStationListURL = null;
    // country list and station list are processing at this time
    private boolean m_isCountryListProcessing;
    /**
     * Set true by ManagerThread and cleared at the end of VIEWSTATIONLIST; MSG_LOADSTATIONS also
     * sets it from msg.arg1. Unlike the static loader fields, these two flags belong to each
     * instance, and CountryManagerThread reads m_isCountryListProcessing from its own thread.
     */
    private boolean m_isStationListProcessing;
    
    private ListView m_stationListView = null;
    // favorites list view
    private ListView m_favoriteListView = null;
    
    /**
     * Stops a second tap from opening PlayRadioActivity while one is already starting. It is set
     * before startActivityForResult and cleared in onActivityResult.
     */
    private boolean mPlayRadioActivityOn;
    
    /**
     * Created on the UI thread by the first instance, so messages sent from worker threads run
     * handleMessage on the main thread. It hands each message to the newest instance, so a loader
     * that an earlier instance started (before a rotation, say) fills the screen that is shown.
     */
    private static Handler m_Handler = null;
    /**
     * Replaced in every onCreate, so the handler callback always reaches the latest activity.
     */
    private static FenneLia m_ShownInstance = null;
    // power manager not to sleep when upload stations at background
    private PowerManager m_Pm = null;
    /**
     * Held only while ManagerThread.run parses a station list.
     */
    private PowerManager.WakeLock m_Wl = null;

    // searched name
    private String m_SearchStationText = "";
    /**
     * The last favorites filter text that matched at least one station. The favorites click
     * listener filters again with it to turn a list position back into a station.
     */
    private String m_FavSearchStationText = "";
   
    /**
     * Bit flags for showTabs; bit 1, 2 and 4 select TabWidget children 0, 1 and 2, in the order
     * initTab adds the tabs.
     */
    private final int TAB_SELECTCOUNTRY = 1;
    private final int TAB_CURRENTCOUNTRY = 2;
    private final int TAB_FAVORITES = 4;
    
    /**
     * Bit flags kept in m_currentMenuOptions. ITEM_QUIT, ITEM_ABOUT, ITEM_SEARCH and
     * ITEM_SEARCH_FAV control menu items 0, 1, 2 and 3.
     */
    private final int ITEM_QUIT = 1;
    private final int ITEM_SEARCH = 2;
    private final int ITEM_ABOUT = 4;
    private final int ITEM_SEARCH_FAV = 8;
    // visible and enabled menu options
    private int m_currentMenuOptions = 0;
    
    /**
     * Dialog ids for showDialog. Both are positive, and the m_DialogId > 0 checks in handleMessage
     * rely on that to tell a shown dialog from -1.
     */
    private final int LIST_LOADING_PROGRESS_CACHE = 22516;
    private final int COUNTRYLIST_LOADING_PROGRESS_CACHE = LIST_LOADING_PROGRESS_CACHE + 3;
    
    /**
     * Disabled views are set to GONE rather than INVISIBLE, so hidden tabs take no room in the tab
     * bar.
     */
    private void setViewState(View v, boolean enabled)
    {
        if(enabled)
        {
            v.setEnabled(true);
            v.setVisibility(View.VISIBLE);
        }
        else
        {
            v.setEnabled(false);
            v.setVisibility(View.GONE);
        }
    }
    
    /**
     * Visibility and enabled state always change together, so a hidden item cannot be chosen from
     * a shortcut.
     */
    private void setMenuItemState(MenuItem mi, boolean enabled)
    {
        if(enabled)
        {
            mi.setEnabled(true).setVisible(true);
        }
        else
        {
            mi.setEnabled(false).setVisible(false);
        }       
    }
    
    /**
     * Posts UPDATE_FAVORITES instead of starting the thread directly, so the reload starts from
     * the handler's thread whoever calls this.
     */
    public void updateFavoritesView()
    {
        Message m = m_Handler.obtainMessage();
        m.what = UPDATE_FAVORITES;
        m.sendToTarget();       
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {        
        Log.d("FenneLia", "onCreate");
        
        super.onCreate(savedInstanceState);
        // Set before the handler is created, so the forwarding callback never sees a null
        // instance. The handler is created once and kept, so threads started by an earlier
        // instance still report to this one.
        m_ShownInstance = this;
        if (m_Handler == null)
        {
            m_Handler = new Handler(new Handler.Callback()
            {
                public boolean handleMessage(Message msg)
                {
                    return m_ShownInstance.handleMessage(msg);
                }
            });
        }
       
        LayoutInflater lf = LayoutInflater.from(this);
        FrameLayout tcview = this.getTabHost().getTabContentView();
        // The main layout is inflated into the tab content view before initTab, because the tabs
        // use ids such as R.id.countryView from that layout.
        lf.inflate(R.layout.main,tcview,true);
         
        initTab();
        
        // check current country and stations list selected
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        // Preferences from getPreferences belong to this activity; a missing country key means the
        // first run, so the country grid is shown.
        if(!prefs.contains("m_Country"))
        {
            // 1st time run
            m_isCountryListProcessing = true;
        }
        else
        {
            // list selected, check if exists
            try {
                // On a ClassCastException m_Country keeps its earlier static value, which starts
                // as "".
                m_Country = prefs.getString("m_Country","");
            } catch(ClassCastException cce) {
            }
            // Both tests check for an empty string; an empty saved country is handled like a first
            // run.
            if(m_Country.compareTo("") != 0 && m_Country.length() != 0)
            {
                m_isCountryListProcessing = false;
                m_CountryStationListURL = "";
                try {
                    m_CountryStationListURL = prefs.getString("m_CountryStationListURL","");
                } catch(ClassCastException cce) {
                }
                // A saved country without a list location cannot be loaded, so the code falls back
                // to country selection and forgets the country.
                if(m_CountryStationListURL.compareTo("") == 0 || m_CountryStationListURL.length() == 0)
                {
                    m_isCountryListProcessing = true;
                    m_Country = "";
                }
            }
            else
            {
                m_isCountryListProcessing = true;
            }
        }
        
        // load countries list at start
        // load station list depending on current country
        if((m_XMLCountriesLoadThread == null || !m_XMLCountriesLoadThread.isAlive())
           && (m_XMLStationsLoadThread == null || !m_XMLStationsLoadThread.isAlive()))
        {
            // A new loader starts only when neither loader thread is alive. After the activity is
            // recreated, a loader still running delivers its messages to this instance through
            // m_ShownInstance.
            m_XMLCountriesLoadThread = new CountryManagerThread();
            m_XMLCountriesLoadThread.start();
        }
        
    }
    // Create tabs
    private void initTab()
    {
        // Adds the tabs in the fixed order country, stations, favorites, which showTabs relies on
        // when it reads children 0, 1 and 2. The tab bar stays hidden until a loader finishes.
        TabHost th = this.getTabHost();
        Resources rmg = this.getResources();
        
        // tab for country select
        th.addTab(th.newTabSpec("countrySelectTab").
                     setIndicator("Country",rmg.getDrawable(R.drawable.globe32)).
                     setContent(R.id.countryView));
        // tab for listing current stations
        th.addTab(th.newTabSpec("currentTab").
                     setIndicator("Stations").
                     setContent(R.id.currentListLayout));
        // tab for listing favorites stations
        th.addTab(th.newTabSpec("favTab").
                setContent(R.id.favoritesListLayout).
                setIndicator("Favorites",rmg.getDrawable(R.drawable.favs32)));
        
        // set tab change handler
        th.setOnTabChangedListener(this);
        
        // disable tabs at start
        TabWidget tw = this.getTabWidget();
        tw.setEnabled(false);
        tw.setVisibility(View.GONE);        
    }
    // set visible tabs by flag
    private void showTabs(int tabflags)
    {
        // With tabflags 0 the whole bar is hidden. With TAB_SELECTCOUNTRY (1), only child 0 passes
        // its bit test, so the country tab alone is shown.
        TabWidget tw = this.getTabWidget();
        
        if(tabflags == 0)
        {
            tw.setEnabled(false);
            tw.setVisibility(View.GONE);
        }
        else
        {
            tw.setEnabled(true);
            tw.setVisibility(View.VISIBLE);
            
            View countrySelectTab = tw.getChildAt(0);
            View currentTab = tw.getChildAt(1);
            View favTab = tw.getChildAt(2);
            
            setViewState(countrySelectTab,(tabflags & TAB_SELECTCOUNTRY) != 0);
            setViewState(currentTab,(tabflags & TAB_CURRENTCOUNTRY) != 0);
            setViewState(favTab,(tabflags & TAB_FAVORITES) != 0);
        }
    }
    // set menu options depending on active tab
    @Override
    public void onTabChanged(String tabid)
    {
        // The tags must match those given in initTab; an unknown tag leaves the menu flags
        // unchanged.
        if(tabid.compareTo("countrySelectTab") == 0)
        {
            initMenu(ITEM_QUIT|ITEM_ABOUT);
        }
        else if(tabid.compareTo("currentTab") == 0)
        {
            initMenu(ITEM_QUIT|ITEM_SEARCH|ITEM_ABOUT);
        }
        else if(tabid.compareTo("favTab") == 0)
        {
            initMenu(ITEM_QUIT|ITEM_ABOUT|ITEM_SEARCH_FAV);
        }
    }
    // set menu enable flags depending on active tab
    private void initMenu(int menuflags)
    {
        // Only records the flags; onPrepareOptionsMenu applies them the next time the menu opens.
        m_currentMenuOptions = menuflags;
    }
    // set country grid first time after asset read success
    private void initCountryGrid ()
    {
        // Needs m_CountryListHandler to be filled, so it is called only after country parsing. The
        // adapter is set only while the grid has no child views, so later calls keep the grid
        // already built.
        GridView countryView = (GridView) findViewById(R.id.countryView);
        if (countryView.getChildCount() == 0)
        {
            countryView.setNumColumns(3);
            countryView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            countryView.setHorizontalSpacing(4);
            countryView.setVerticalSpacing(4);

            countryView.setAdapter(new CountryGridAdapter(this,R.layout.country_grid_item,m_CountryListHandler.getCountries()));
            countryView.setOnItemClickListener(new CountryItemClickListener());
            countryView.requestFocus();
        }
    }

    /**
     * Runs on the UI thread through m_Handler. It returns true for each code it knows and false
     * otherwise.
     */
    public boolean handleMessage(Message msg) {
        switch(msg.what)
        {
            // display stations list
            // call from auto station update finish
            case VIEWSTATIONLIST:
            {
                // The dialog hide is posted before the views are built, and the favorites reload
                // below is chained in the same way.
                Message m = m_Handler.obtainMessage();
                m.what = MSG_HIDEDIALOG;
                m.sendToTarget();
                
                // Clearing the reference lets the next MSG_LOADSTATIONS start a fresh loader.
                m_XMLStationsLoadThread = null;
                
                showTabs(TAB_SELECTCOUNTRY | TAB_CURRENTCOUNTRY | TAB_FAVORITES);

                // Reload favorites list
                m = m_Handler.obtainMessage();
                m.what = UPDATE_FAVORITES;
                m.sendToTarget();
                
                // Matches the flags onTabChanged sets for currentTab, which the next line makes
                // active.
                initMenu(ITEM_QUIT|ITEM_SEARCH|ITEM_ABOUT);

                TabHost th = this.getTabHost();
                th.setCurrentTabByTag("currentTab");

                // display stations list
                m_SearchStationText = "";

                // The filter was just reset to "", so getStationsByFilter returns the full station
                // list.
                m_stationListView = (ListView) findViewById(R.id.stationListView);
                m_stationListView.setAdapter(new RadioListAdapter(this,R.layout.station_list_item,
                                                                  getStationsByFilter(m_currentStationList,m_SearchStationText)));
                m_stationListView.setOnItemClickListener(new StationItemClickListener());
                m_stationListView.requestFocus();

                // Configure search on the listview if the feature is selected.
                if (featureSearch)
                {
                    // Current station search text
                    EditText searchText = (EditText) findViewById(R.id.searchText);
                    searchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        public boolean onEditorAction(TextView tv,int actionId,KeyEvent keyEvent)
                        {
                            boolean consumed = false;
                            
                            // Returning true consumes the editor action once the search box is
                            // hidden.
                            if (actionId == KeyEvent.KEYCODE_UNKNOWN)
                            {
                                // Hide search view on enter
                                tv.setVisibility(View.GONE);
                                tv.getParent().requestLayout();
                                consumed = true;
                            }
                            return consumed;
                        }
                    });
                    searchText.setOnKeyListener(new View.OnKeyListener()
                    {
                        public boolean onKey(View v,int keyCode,android.view.KeyEvent event)
                        {
                            // Filter on key press
                            String text = ((TextView) v).getText().toString();
                            // Filters only when the text differs from the last accepted filter.
                            // Returning false lets the key still reach the EditText.
                            if (text.compareTo(m_SearchStationText) != 0)
                            {
                                ArrayList<RadioStation> filteredList = getStationsByFilter(m_currentStationList,text);
                                // A filter that matches nothing is undone by restoring the last
                                // text that matched. For example, with only "Radio One" listed,
                                // typing "Rx" after "R" puts back "R", so the list never empties.
                                if (filteredList.size() == 0)
                                {
                                    ((TextView) v).setText(m_SearchStationText); // Remove characters until a match is found
                                }
                                else
                                {
                                    // This text is what StationItemClickListener uses to map a
                                    // tapped position back to its station.
                                    m_SearchStationText = text;
                                    m_stationListView = (ListView) findViewById(R.id.stationListView);
                                    m_stationListView.setAdapter(new RadioListAdapter(FenneLia.this,
                                                                                      R.layout.station_list_item,
                                                                                      filteredList));
                                    m_stationListView.invalidate();
                                }
                            }
                            return false;
                        }
                    });

                    
                    EditText favSearchText = (EditText) findViewById(R.id.favSearchText);
                    favSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        public boolean onEditorAction(TextView tv,int actionId,KeyEvent keyEvent)
                        {
                            boolean consumed = false;
                            if (actionId == KeyEvent.KEYCODE_UNKNOWN)
                            {
                                // Hide search view on enter
                                tv.setVisibility(View.GONE);
                                tv.getParent().requestLayout();
                                consumed = true;
                            }
                            return consumed;
                        }
                    });
                    favSearchText.setOnKeyListener(new View.OnKeyListener()
                    {
                        public boolean onKey(View v,int keyCode,android.view.KeyEvent event)
                        {
                            // Filter on key press
                            String text = ((TextView) v).getText().toString();
                            // Same scheme as the station search, but against m_favoritesList and
                            // m_FavSearchStationText.
                            if (text.compareTo(m_FavSearchStationText) != 0)
                            {
                                ArrayList<RadioStation> filteredList;
                                filteredList = getStationsByFilter(m_favoritesList,text);
                                if (filteredList.size() == 0)
                                {
                                    ((TextView) v).setText(m_FavSearchStationText); // Remove characters until a match is found
                                }
                                else
                                {
                                    m_FavSearchStationText = text;
                                    m_favoriteListView = (ListView) findViewById(R.id.favoriteStationListView);
                                    m_favoriteListView.setAdapter(new FavListAdapter(FenneLia.this,
                                                                                     R.layout.fav_list_item,
                                                                                     filteredList));
                                    m_favoriteListView.invalidate();
                                }
                            }
                            return false;
                        }
                    });
                }

                // Marks the station list as loaded.
                m_isStationListProcessing = false;
            }
            break;
            
            // leave app
            case QUITAPP:
                // Ends the whole process at once, without the usual activity shutdown callbacks.
                System.exit(0);
            break;
            
            // load station list in memory
            // radio's list selected,
            // load and show stations when ready
            case MSG_LOADSTATIONS:
            {
                // oops, need to hide tabs
                initMenu(0);
                // Tabs and menu stay hidden until the stations are shown or loading fails.
                showTabs(0);
                
                // Countries sets only on change
                initCountryGrid();
                
                // Every sender shown here passes arg1 1, which means parse; 0 would show the list
                // already in memory through VIEWSTATIONLIST.
                m_isStationListProcessing = msg.arg1 != 0;
                if(m_isStationListProcessing)
                {
                    // already loading, just show the progress dialog
                    if(m_XMLStationsLoadThread != null && m_XMLStationsLoadThread.isAlive())
                    {
                        // A loader started by an earlier instance is still running, so only its
                        // dialog is shown again for this screen.
                        Message m = m_Handler.obtainMessage();
                        // show progress dialog
                        m.what = MSG_SHOWDIALOG;
                        m.arg1 = LIST_LOADING_PROGRESS_CACHE;
                        m.sendToTarget();
                    }
                    else
                    {
                        // The loader posts VIEWSTATIONLIST or MSG_SELECTCOUNTRY when it ends.
                        m_XMLStationsLoadThread = new ManagerThread();
                        m_XMLStationsLoadThread.start();
                    }
                }
                else
                {
                    Message m = m_Handler.obtainMessage();
                    // Load stored stations
                    m.what = VIEWSTATIONLIST;
                    m.sendToTarget();
                }
            }
            break;
            // create show progress dialog async msg with dialog resource id
            case MSG_SHOWDIALOG:
               // Any open progress dialog is dismissed first, so at most one is tracked in the
               // static m_DialogId.
               if(m_DialogId > 0) {dismissDialog(m_DialogId);}
               m_DialogId = msg.arg1;
               showDialog(m_DialogId);
            break;
            // cancel show progress dialog msg
            case MSG_HIDEDIALOG:
               if(m_DialogId > 0) {dismissDialog(m_DialogId);}
               // -1 marks that no dialog is shown.
               m_DialogId = -1;
            break;
            // country list loaded, ready to select one
            case MSG_SELECTCOUNTRY:
            {
                // country shows at start, load countries from assets, need to select country
                Message m = m_Handler.obtainMessage();
                // clear async loader flag
                m_XMLCountriesLoadThread = null;
                // Clearing the flag makes a later country-loader run in this instance post
                // MSG_LOADSTATIONS instead of returning here.
                m_isCountryListProcessing = false;
                // hide progress dialog
                m.what = MSG_HIDEDIALOG;
                m.sendToTarget();
                
                initCountryGrid();
                
                // Only the country tab is offered until a country has been chosen and its stations
                // loaded.
                showTabs(TAB_SELECTCOUNTRY);

                // menu set                
                initMenu(ITEM_QUIT|ITEM_ABOUT);
            }
            break;
            // favorites list loaded by worker thread, set it to the list view
            case SET_FAVORITES_VIEW:
                // FavoritesThread always puts an ArrayList of RadioStation in obj.
                m_favoritesList = (ArrayList<RadioStation>)msg.obj;

                m_favoriteListView = (ListView) findViewById(R.id.favoriteStationListView);
                // The current favorites filter is applied again, so a reload keeps the user's
                // search.
                m_favoriteListView.setAdapter(new FavListAdapter(this,R.layout.fav_list_item,
                        getStationsByFilter(m_favoritesList,m_FavSearchStationText)));

                // The listener is attached once, because this case runs on every favorites reload.
                if (m_favoriteListView.getOnItemClickListener() == null)
                {
                    m_favoriteListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        public void onItemClick(AdapterView<?> parent,View view,int position,long id)
                        {
                            if (mPlayRadioActivityOn == false)
                            {
                                mPlayRadioActivityOn = true;
                                RadioStation fav;
                                // Filtering again with the text used to build the adapter maps the
                                // tapped position back to the shown favorite.
                                fav = getStationsByFilter(m_favoritesList,m_FavSearchStationText).get(position);
                                Intent intent = new Intent(FenneLia.this, PlayRadioActivity.class);
                                intent.putExtra(PlayRadioActivity.STATION_CALLED_FROM_FAVORITES, true);
                                intent.putExtra(PlayRadioActivity.STATION_DATA, fav);
                                // Request code 1 is the one onActivityResult checks for the
                                // player's result.
                                startActivityForResult(intent, 1);
                            }
                        }
                    });
                }
                m_favoriteListView.invalidate();
            break;
            // reload favorites list by new worker thread
            // call from play activity finish
            case UPDATE_FAVORITES:
                // Each message starts a new thread, and results arrive as SET_FAVORITES_VIEW in
                // the order the threads finish.
                FavoritesThread favoritesThread = new FavoritesThread();
                favoritesThread.start();
            break;
            default:
            return false;            
        }
        return true;        
    }
    
    /**
     * Builds a spinner progress dialog for the two loading ids; any other id gets what the
     * superclass returns. The activity calls this the first time showDialog is used with an id.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = super.onCreateDialog(id);
        switch(id)
        {
            case LIST_LOADING_PROGRESS_CACHE:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Loading Radio Stations Lists...");
                result = progressDialog;
            }
            break;
            case COUNTRYLIST_LOADING_PROGRESS_CACHE:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Loading Country List...");
                result = progressDialog;
            }
            break;
        }
        return result;
    }
    
    class StationItemClickListener implements AdapterView.OnItemClickListener
    {
        /**
         * Position indexes the filtered adapter, so the list is filtered again with
         * m_SearchStationText. For example, with stations A, B and C and a filter matching B and
         * C, position 0 gives B.
         */
        public void onItemClick(AdapterView<?> parent,View view,int position,long id)
        {
            if (mPlayRadioActivityOn == false)
            {
                mPlayRadioActivityOn = true;
                RadioStation station;
                station = getStationsByFilter(m_currentStationList,m_SearchStationText).get(position);
                
                Intent intent = new Intent(FenneLia.this,PlayRadioActivity.class);
                intent.putExtra(PlayRadioActivity.STATION_CALLED_FROM_FAVORITES, false);
                intent.putExtra(PlayRadioActivity.STATION_DATA, station);
                startActivityForResult(intent,1);
            }
        }
    }
    
    // catch selected country at country select tab
    class CountryItemClickListener implements AdapterView.OnItemClickListener
    {
        /**
         * Position indexes the sorted country list that also backs the grid. The choice is saved
         * to preferences, so the next onCreate skips selection. The flag is written to country.png
         * in the cache directory, and MSG_LOADSTATIONS with arg1 1 then parses that country's
         * stations.
         */
        public void onItemClick(AdapterView<?> parent,View clickedView,int position,long id)
        {
            // Get the selected country
            CountryFlag selectedCountry = m_CountryListHandler.getCountries().get(position);

            // Cache it as currently set
            m_Country = selectedCountry.getName();
            m_CountryStationListURL = selectedCountry.getListURL();

            // Add it to the app settings
            SharedPreferences sp = FenneLia.this.getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor spe;
            spe = sp.edit();
            spe.putString("m_Country",m_Country);
            spe.putString("m_CountryStationListURL",m_CountryStationListURL);
            // commit writes synchronously, so the choice is stored before the station list starts
            // loading.
            spe.commit();

            // Update country icon label
            File FlagIconFile = new File(getCacheDir(),"country.png");
            try
            {
                FileOutputStream FlagIconFileStream;
                FlagIconFileStream = new FileOutputStream(FlagIconFile);
                Bitmap countryFlag = selectedCountry.getFlagBitmap();
                // A null flag bitmap leaves country.png empty, since opening the output stream
                // truncates the file.
                if (countryFlag != null)
                {
                    countryFlag.compress(Bitmap.CompressFormat.PNG,100,FlagIconFileStream);
                }
                FlagIconFileStream.close();
            }
            catch (Exception e)
            {
                // A failed icon write is only logged; the station list still loads.
                Log.w(TAG,"Can't write the country icon");
            }

            // show stations list
            Message m = m_Handler.obtainMessage();
            m.what = MSG_LOADSTATIONS;
            m.arg1 = 1;
            m.sendToTarget();
        }
    };
    
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean superResult = super.onCreateOptionsMenu(menu);
        MenuItem mi;
        // Items are added with ids 0 to 3 in that order. onPrepareOptionsMenu reads them by index
        // and onOptionsItemSelected by id, so order and ids must stay aligned. The two "Search"
        // items are never both visible, because no tab's flags enable both.
        mi = menu.add(0, 0, 0, "Quit");
        setMenuItemState(mi,(m_currentMenuOptions & ITEM_QUIT) != 0);
        mi = menu.add(0, 1, 0, "About");
        setMenuItemState(mi,(m_currentMenuOptions & ITEM_ABOUT) != 0);
        if (featureSearch)
        {
            mi = menu.add(0, 2, 0, "Search");
            setMenuItemState(mi,(m_currentMenuOptions & ITEM_SEARCH) != 0);
            mi = menu.add(0, 3, 0, "Search");
            setMenuItemState(mi,(m_currentMenuOptions & ITEM_SEARCH_FAV) != 0);
        }
        return (superResult);
    }
    
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean superResult = super.onPrepareOptionsMenu(menu);
        MenuItem mi;
        
        // Indexes 2 and 3 exist only when featureSearch added them, so they are read only under
        // the same check.
        mi = menu.getItem(0);
        setMenuItemState(mi,(m_currentMenuOptions & ITEM_QUIT) != 0);
        mi = menu.getItem(1);
        setMenuItemState(mi,(m_currentMenuOptions & ITEM_ABOUT) != 0);
        if (featureSearch)
        {
            mi = menu.getItem(2);
            setMenuItemState(mi,(m_currentMenuOptions & ITEM_SEARCH) != 0);
            mi = menu.getItem(3);
            setMenuItemState(mi,(m_currentMenuOptions & ITEM_SEARCH_FAV) != 0);
        }
        return (superResult);
    }
    
    public boolean onOptionsItemSelected(MenuItem it)
    {
        switch(it.getItemId())
        {
            // Quitting goes through QUITAPP, the same path onActivityResult uses.
            case 0:
            {
                Message m = m_Handler.obtainMessage();
                m.what = QUITAPP;
                m.sendToTarget();
            }
            break;
            
            case 1:
            {
                // show about info
                Intent intent = new Intent(this, AboutActivity.class);
                // Request code 0 is ignored by onActivityResult apart from resetting the launch
                // guard.
                startActivityForResult(intent, 0);
            }
            break;
            
            // Show current search item
            case 2:
                // Can find in list
                if(featureSearch) 
                {
                    // Only reveals and focuses the box; the filtering comes from the key listener
                    // set in VIEWSTATIONLIST.
                    EditText searchText = (EditText) findViewById(R.id.searchText);
                    searchText.setVisibility(View.VISIBLE);
                    searchText.requestFocus();
                    searchText.getParent().requestLayout();
                }
            break;
            
            // Show favorites search item
            case 3:
                if(featureSearch) 
                {
                    EditText favSearchText = (EditText) findViewById(R.id.favSearchText);
                    favSearchText.setVisibility(View.VISIBLE);
                    favSearchText.requestFocus();
                    favSearchText.getParent().requestLayout();
                }
            break;
        }
        // Reports every item as handled, whatever its id.
        return (true);
    }
    
    protected void onActivityResult(int requestCode, int resultCode,Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Cleared for any returning activity, so stations can be opened again.
        mPlayRadioActivityOn = false;
        
        if (requestCode == 1)
        {
            switch (resultCode)
            {
                // Result 0 is Activity.RESULT_CANCELED, which a player that finishes without
                // setting a result also returns, so that quits the app too.
                case (0):
                {
                    // Leave app
                    Message m = m_Handler.obtainMessage();
                    m.what = QUITAPP;
                    m.sendToTarget();
                }
                break;
                // Result 1 means the player may have changed favorites, so the list is reloaded.
                case (1):
                {
                    // Reload favorites list
                    Message m = m_Handler.obtainMessage();
                    m.what = UPDATE_FAVORITES;
                    m.sendToTarget();
                }
                break;
            }
        }
    }
    
    /**
     * Matches station names that contain the filter, ignoring case; for example "rock" matches
     * "Classic Rock FM". An empty filter returns the same list object, not a copy.
     */
    public ArrayList<RadioStation> getStationsByFilter(ArrayList<RadioStation> ls,String flt) 
    {
        if (flt.compareTo("") != 0)
        {
            String lcaseFlt = flt.toLowerCase();
            ArrayList<RadioStation> ret = new ArrayList<RadioStation>();
            ListIterator<RadioStation> it = ls.listIterator();
            while (it.hasNext())
            {
                RadioStation r = it.next();
                String stname = r.getStationName();
                
                if (stname.toLowerCase().contains(lcaseFlt))
                {
                    ret.add(r);
                }
            }
            return (ret);
        }
        else
        {
            return (ls);
        }
    }
    
    /**
     * Any Throwable from the superclass thumbnail call is swallowed and reported as false.
     */
    @Override
    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas)
    {
        boolean result = false;
        try
        {
            super.onCreateThumbnail(outBitmap, canvas);
            result = true;
        }
        catch (Throwable e)
        {}
        return (result);
    };
}
