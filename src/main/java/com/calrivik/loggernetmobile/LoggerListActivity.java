/*
 * Lists the dataloggers on a network-map server and lets the user choose a server, a view (subnet)
 * and a station to open. On a fresh launch the last server and its log-on details are read from
 * SharedPreferences. The activity then either connects or shows the server dialog. Connecting
 * starts NetworkMapService with this activity registered as its static client; MapViewsUpdated
 * fills the subnet list, and a NetworkMapper then fills stationList. Rows on screen are watched by
 * DataAdvisor components whose records update each LoggerStatistics. Tapping a station runs a
 * TimeEstimator clock check before ConnectedActivity opens, unless the session is read-only.
 */
package com.calrivik.loggernetmobile;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.calrivik.coratools.CsiVersionNo;
import com.calrivik.coratools.cora.broker.DataAdvisor;
import com.calrivik.coratools.cora.broker.DataAdvisorClient;
import com.calrivik.coratools.cora.broker.Record;
import com.calrivik.coratools.cora.device.TimeEstimator;
import com.calrivik.coratools.cora.device.TimeEstimatorClient;
import com.calrivik.coratools.cora.lgrnet.NetworkMapper;
import com.calrivik.coratools.cora.lgrnet.NetworkMapperClient;
import com.calrivik.coratools.cora.lgrnet.NetworkMapperEntry;
import com.calrivik.coratools.cora.lgrnet.ViewsLister;
import com.calrivik.coratools.cora.lgrnet.ViewsListerClient;
import com.calrivik.coratools.events.CsiAndroidEventDispatcher;
import com.calrivik.coratools.events.CsiEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Every component callback used here lands on this activity: server dialog buttons, clock-check
 * results, views-lister results, network-map changes and statistics records.
 */
public class LoggerListActivity extends FragmentActivity implements SelectServerDialog.SelectServerDialogListener,
                                                                    TimeEstimatorClient, NetworkMapInterface,
                                                                    DataAdvisorClient, NetworkMapperClient,
                                                                    ViewsListerClient
{
    /**
     * Handler and runnable for one pending monitorCollectionStats run; a null handler means no run
     * is pending, because monitorCollectionStats nulls it when it starts.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * Bound either to stationList or to searchResults, as displayingSearchResults selects; it is
     * replaced, not refilled, when the shown list switches.
     */
    ArrayAdapter<LoggerStatistics> station_adapter;
    /**
     * Server names offered by the server dialog, persisted as a string set under the key
     * serverList in the serverList preferences file.
     */
    ArrayList<String> serverList;

    ArrayList<LoggerStatistics> stationList;

    /**
     * Non-null only while a clock check is under way; MapViewsUpdated and on_networkmap_change
     * test it so they leave the wait dialog open for the check.
     */
    TimeEstimator clockChecker;

    AlertDialog waitDialog;
    SelectServerDialog selectServerDialog;

    boolean isConnected = false;
    String helpFilename = "index_android.html";
    /**
     * True while the list shows searchResults instead of stationList; click, info, monitoring and
     * lookup code all index the list it selects.
     */
    boolean displayingSearchResults = false;
    /**
     * Set from the views lister's notReadOnly flag; when false, ConnectToStation skips the clock
     * check and opens the station directly.
     */
    boolean canConnect = true;

    /**
     * Log-on details for the current server; loadLogOnInfo and saveLogOnInfo keep them in a
     * preferences file named after the server.
     */
    String serverName = "";
    int portNumber = 6789;
    String userName = "";
    String password = "";

    /**
     * Views offered in the subnet chooser; after each rebuild entry 0 is the all-stations entry
     * with id ENTIRE_NETWORK, so index 0 and id 0 both mean the whole network.
     */
    ArrayList<Subnet> subnetList;
    ArrayList<LoggerStatistics> searchResults;
    ArrayList<DataAdvisor> advisorList;
    
    /**
     * View id of the network map being shown, persisted under selectedSubnet; getSubnet and
     * MapViewsUpdated reset it to ENTIRE_NETWORK when no view has that id.
     */
    int lastSubnetId;
    /**
     * Position in subnetList picked in the chooser dialog, as opposed to the view id in
     * lastSubnetId.
     */
    int subnetIndex;
    /**
     * Default-preferences key; while it is absent, ConnectToStation asks whether to prevent sleep
     * before the first connection.
     */
    static String PREVENT_SLEEP = "prevent_sleep";

    final int ENTIRE_NETWORK = 0;
    final int READONLY = 1000;
    /**
     * Options menu item ids, matched in onOptionsItemSelected; MANAGE_OFFLINE_FILES doubles as the
     * permission request code checked in onRequestPermissionsResult.
     */
    final int HELP_MENU = 1;
    final int SELECT_OPT = 2;
    final int MANAGE_OFFLINE_FILES = 3;
    final int SEARCH = 4;
    final int PREFERENCES = 5;

    /**
     * The single active network mapper; getNetworkMap finishes any previous one before starting
     * the next, so only one map feeds stationList.
     */
    NetworkMapper mapper;
    /**
     * Set by a list click and read by checkClock, showConnection and the clock-check dialog.
     */
    LoggerStatistics selectedStation;

    /**
     * Removes the pending monitor run so it cannot fire after the activity is gone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (handler != null)
        {
            handler.removeCallbacks(runnable);
        }
        handler = null;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A null bundle means a fresh launch: the app then auto-connects or asks for a server.
        // Otherwise the state that onSaveInstanceState wrote is rebuilt.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.logger_list);
        setHelpFilename(helpFilename);

        // Restore preferences
        SharedPreferences settings = getSharedPreferences("serverList", 0);
        Set<String> tempSet = settings.getStringSet("serverList", new LinkedHashSet<String>());
        Iterator<String> iterator = tempSet.iterator();
        serverList = new ArrayList<String>();
        while (iterator.hasNext())
        {
            serverList.add(iterator.next());
        }

        settings = getSharedPreferences("lastServer", 0);
        serverName = settings.getString("lastServerName", "");
        serverName = settings.getString("lastServerName", "");
        // With no saved choice the whole network (id 0) is mapped.
        lastSubnetId = settings.getInt("selectedSubnet", ENTIRE_NETWORK);

        subnetList = new ArrayList<Subnet>();
        searchResults = new ArrayList<LoggerStatistics>();
        advisorList = new ArrayList<DataAdvisor>();

        // Installs the event dispatcher used by the component library; it is set before any
        // mapper, lister or advisor below is started.
        CsiEvent.set_dispatcher(new CsiAndroidEventDispatcher());


        ActionBar actionBar = getActionBar();

        SharedPreferences rstSettings = getSharedPreferences("restartState", 0);
        // restart() sets this flag before the process exits; while it is true the next launch
        // shows the server dialog instead of reconnecting, and SelectServer clears it.
        boolean rstate = rstSettings.getBoolean("restarting", false);
        
        if (savedInstanceState == null)
        {
            
            // Seeds the all-stations entry, so getSubnet and showSubnetSelection have an entry at
            // index 0 before any views arrive.
            subnetList.add(new Subnet(this.getString(R.string.all_stations), ENTIRE_NETWORK));

            // Initialize the station list
            stationList = new ArrayList<LoggerStatistics>();

            station_adapter = new LoggerListAdapter(this, stationList);

            // Auto-connects only when a server name was stored by an earlier successful connection
            // and no restart is flagged.
            if (!serverName.equalsIgnoreCase("") && !rstate)
            {
                loadLogOnInfo(serverName);
                ConnectToServer();
            }
            else
            {
                SelectServer();
            }
        }
        else
        {
            // Re-registers with the service, because onStop cleared the static client before the
            // activity was recreated.
            NetworkMapService.networkMapClient = LoggerListActivity.this;
            // Restore activity state
            isConnected = savedInstanceState.getBoolean("isConnected", isConnected);
            canConnect = savedInstanceState.getBoolean("canConnect", canConnect);

            stationList = savedInstanceState.getParcelableArrayList("stations");
            displayingSearchResults = savedInstanceState.getBoolean("displayingSearchResults");
            if (displayingSearchResults == true)
            {
                // Search results come back only when they were showing; otherwise searchResults
                // stays the empty list created above.
                searchResults = savedInstanceState.getParcelableArrayList("searchResults");
                station_adapter = new LoggerListAdapter(this, searchResults);
            }
            else
            {
                station_adapter = new LoggerListAdapter(this, stationList);
            }

            actionBar.setTitle(savedInstanceState.getString("actionBarTitle", serverName));
            actionBar.setDisplayHomeAsUpEnabled(displayingSearchResults);

            // Subnets were written as numbered keys by onSaveInstanceState; for example,
            // numSubnets 2 reads subnetName_0/subnetId_0 and subnetName_1/subnetId_1, and the
            // all-stations entry is among them, so the list is not seeded here.
            int numSubnets = savedInstanceState.getInt("numSubnets", 0);
            for (int i = 0; i < numSubnets; i++)
            {
                Subnet subnet = new Subnet(savedInstanceState.getString("subnetName_" + i),
                                           savedInstanceState.getInt("subnetId_" + i));
                subnetList.add(subnet);
            }

            if (displayingSearchResults == true)
            {
                hideSubnetSelection();
            }
            
            // onSaveInstanceState finished the previous mapper, so a new one is started for the
            // remembered view to refresh stationList.
            getNetworkMap(lastSubnetId);
        }

        ListView stnListView = (ListView) findViewById(R.id.list);
        stnListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                // The position refers to whichever list the adapter is showing, so the lookup must
                // use the same list.
                if(displayingSearchResults)
                {
                    selectedStation = searchResults.get(position);
                }
                else
                {
                    selectedStation = stationList.get(position);
                }
                ConnectToStation();
            }
        });
        // Logic to monitor collection stats when the list isn't moving
        stnListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int state)
            {
                // Monitors are only rebuilt when scrolling stops, when the visible positions are
                // final.
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                {
                    monitorCollectionStats();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3)
            {
                // we can ignore onScroll events
            }
        });


        stnListView.setAdapter(station_adapter);
        // A fresh launch shows an empty list here until on_networkmap_change fills stationList.
        station_adapter.notifyDataSetChanged();
    }


    protected void onResume()
    {
        // Each resume re-applies the theme and schedules one monitoring pass 500 ms later.
        super.onResume();
        @SuppressWarnings("deprecation")
        int theme = android.R.style.Theme_Holo_Light_DarkActionBar;
        setTheme(theme);

        monitorStationsTimer();
    }

    /**
     * Cancels any pending run, then posts one monitorCollectionStats call after 500 ms on a new
     * Handler; the pass does not repeat by itself, so each caller that changes the shown rows
     * calls this again.
     */
    private void monitorStationsTimer()
    {
        if((handler != null) && (runnable != null))
        {
            handler.removeCallbacks(runnable);
        }

        handler = new Handler();

        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                monitorCollectionStats();
            }
        };
        handler.postDelayed(runnable, 500);
    }

    private void showSubnetSelection()
    {
        // The subnet bar is shown only when at least one real view exists besides all-stations;
        // with a list size of 1 it is hidden.
        TableLayout subnetTable = (TableLayout) findViewById(R.id.tl_subnets);
        TextView textView = (TextView) findViewById(R.id.tv_subnet_name);
        if(subnetList.size() > 1)
        {
            // getSubnet may reset lastSubnetId to ENTIRE_NETWORK when the remembered view is
            // missing, so the branch below reads the updated id.
            Subnet subnet = getSubnet(lastSubnetId);

            if (lastSubnetId == ENTIRE_NETWORK)
            {
                // The whole-network entry is shown by its own name, other views with a subnet
                // prefix.
                textView.setText(subnet.name);
            }
            else
            {
                textView.setText(getString(R.string.subnet)+" "+subnet.name);
            }
            subnetTable.setVisibility(View.VISIBLE);
        }
        else
        {
            subnetTable.setVisibility(View.GONE);
        }
    }

    private void hideSubnetSelection()
    {
        TableLayout subnetTable = (TableLayout) findViewById(R.id.tl_subnets);
        subnetTable.setVisibility(View.GONE);
    }

    private void loadLogOnInfo(String serverName)
    {
        // Each server has its own preferences file named after it; an unknown server yields port
        // 6789 and empty credentials.
        SharedPreferences sv_settings = getSharedPreferences(serverName, 0);
        portNumber = sv_settings.getInt("portNumber", 6789);
        userName = sv_settings.getString("userName", "");
        password = sv_settings.getString("password", "");
    }

    private void saveLogOnInfo()
    {
        // Writes under the current serverName, so it must run after serverName is set for the
        // server being connected.
        SharedPreferences sv_settings = getSharedPreferences(serverName, 0);
        SharedPreferences.Editor editor = sv_settings.edit();
        editor.putInt("portNumber", portNumber);
        editor.putString("userName", userName);
        editor.putString("password", password);
        editor.commit();
    }


    /// ************* Network Server Connection Logic **************** ///
    public void ConnectToServer()
    {
        if (checkConnectivity())
        {
            if ((portNumber >= 1) && (portNumber <= 65535))
            {
                if (isConnected)
                {
                    // Any current session is dropped before the new log-on details are handed to
                    // the ServerConnection singleton.
                    disconnect();
                }

                stationList.clear();
                station_adapter.notifyDataSetChanged();
                // The wait dialog stays up until MapViewsUpdated, FailedToConnect or a map
                // callback closes it, or until the user cancels, which restarts the app.
                showWaitDialog(serverName);
                ServerConnection.getInstance().setLogOnInfo(serverName, portNumber, userName, password);

                ActionBar actionBar = getActionBar();
                actionBar.setTitle(serverName);

                // The result comes back asynchronously through MapViewsUpdated or FailedToConnect.
                getMapViews();
            }
            else
            {
                Utility.showMessage(this, getString(R.string.invalid_port));
            }
        }

        // The theme is re-applied on every path, including the failures above.
        @SuppressWarnings("deprecation") int theme = android.R.style.Theme_Holo_Light_DarkActionBar;
        setTheme(theme);
    }

    /**
     * Reports a connection as available when telephony data is connected or the system wifi_on
     * setting is non-zero; the server itself is not contacted. A message naming the server is
     * shown when neither holds.
     */
    private boolean checkConnectivity()
    {
        boolean available = false;
        TelephonyManager telm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        @SuppressWarnings("deprecation")
        Boolean mobileDataEnabled = (telm.getDataState() == TelephonyManager.DATA_CONNECTED);
        Boolean wifiEnabled = false;

        if(Build.VERSION.SDK_INT < 17)
        {
            wifiEnabled = (Settings.System.getInt(getContentResolver(), "wifi_on", 0) != 0);
        }
        else
        {
            wifiEnabled = (Settings.System.getInt(getContentResolver(), "wifi_on", 0) != 0);
        }

        if (mobileDataEnabled)
        {
            available = true;
        }
        else if (wifiEnabled)
        {
            available = true;
        }
        else available = false;

        if (!available)
        {
           Utility.showMessage(this, getString(R.string.logon_failed) +" "+serverName+": "+getString(R.string.data_off));
        }

        return available;
    }

    public void getMapViews()
    {
        if (isConnected)
        {
            disconnect();
        }

        // The service receives the server name as an extra and reports back through the static
        // networkMapClient field set below.
        Intent intent = new Intent(LoggerListActivity.this, NetworkMapService.class);
        try
        {
            intent.putExtra("serverName", serverName);
            startService(intent);

            NetworkMapService.networkMapClient = LoggerListActivity.this;
            subnetList.clear();
            // The subnet list is reset to the single all-stations entry until views arrive.
            subnetList.add(new Subnet(this.getString(R.string.all_stations), ENTIRE_NETWORK));
            // Log-on details are saved as soon as the service starts, before the server accepts
            // them.
            saveLogOnInfo();
        }
        catch (Exception ex)
        {
            // If starting fails, the client is unregistered and the service is stopped, so no
            // callback reaches this activity.
            NetworkMapService.networkMapClient = null;
            stopService(intent);
        }
    }

    /**
     * Stops the service, closes the comm link and empties both station and subnet lists;
     * subnetList stays empty until getMapViews or a views callback seeds it again.
     */
    public void disconnect()
    {
        stopNetworkMapService();
        ServerConnection.getInstance().closeCommLink();
        stationList.clear();
        subnetList.clear();
        station_adapter.notifyDataSetChanged();
        subnetIndex = 0;
        isConnected = false;
    }

    private void stopNetworkMapService()
    {
        Intent intent = new Intent(LoggerListActivity.this, NetworkMapService.class);
        stopService(intent);
    }

    @Override
    public void FailedToConnect(ViewsListerClient.FailureType failure)
    {
        // An unsupported-views failure still allows a session: the whole network is mapped
        // directly, without a view list.
        if(failure == ViewsListerClient.FailureType.failure_unsupported)
        {
            getNetworkMap(ENTIRE_NETWORK);
        }
        else
        {
            isConnected = false;
            disconnect();
            closeDialog();
            // Credential and session failures show a brief toast and reopen the server dialog so
            // the details can be corrected; other failures show a message and leave the dialog
            // closed.
            if ((failure == ViewsListerClient.FailureType.failure_logon) ||
                (failure == ViewsListerClient.FailureType.failure_security) ||
                (failure == ViewsListerClient.FailureType.failure_session))
            {
                Utility.showToast(LoggerListActivity.this, getString(R.string.logon_failed) + " " + serverName + ":" + failure.toString());
                SelectServer();
            }
            else
            {
                Utility.showMessage(LoggerListActivity.this, getString(R.string.logon_failed) + " " + serverName + ":" + failure.toString());
            }
        }
    }

    @Override
    public void MapViewsUpdated(List<ViewsLister.ViewType> netViews, boolean notReadOnly)
    {
        // The server is stored as the last server only once its views arrive, so onCreate
        // auto-connects only to a server that answered.
        SharedPreferences sv_settings = getSharedPreferences("lastServer", 0);
        SharedPreferences.Editor editor = sv_settings.edit();
        editor.putString("lastServerName", serverName);
        editor.commit();

        boolean viewFound = false;

        // The subnet list is rebuilt from the server's views; for example, lastSubnetId 7 with
        // views 3 and 5 does not match, so the map falls back to ENTIRE_NETWORK.
        subnetList.clear();
        subnetList.add(new Subnet(this.getString(R.string.all_stations), ENTIRE_NETWORK));
        canConnect = notReadOnly;
        for (ViewsLister.ViewType view : netViews)
        {
            subnetList.add(new Subnet(view.name, view.view_id));
            if (view.view_id == lastSubnetId)
            {
                viewFound = true;
            }
        }
        if (!viewFound)
        {
            lastSubnetId = ENTIRE_NETWORK;
        }
        // Marks the session connected before the timer and the map request below use it.
        isConnected = true;
        // The wait dialog of a clock check under way stays; the check closes it when it ends.
        if (clockChecker == null)
        {
            closeDialog();
        }
        monitorStationsTimer();
        getNetworkMap(lastSubnetId);
    }

    /**
     * Finishes the previous mapper before creating a stations-only mapper for the given view id,
     * using the credentials that ServerConnection holds; changes arrive in on_networkmap_change.
     */
    private void getNetworkMap(int subnetId)
    {
        if(mapper != null)
        {
            mapper.finish();
        }
        mapper = new NetworkMapper();
        mapper.view_type = NetworkMapper.ViewType.view_stations_only;
        mapper.view_id = subnetId;
        mapper.logon_name = ServerConnection.getInstance().getUserName();
        mapper.logon_password = ServerConnection.getInstance().getPassword();
        mapper.start(this, ServerConnection.getInstance().getRouter());
    }

    @Override
    public void on_networkmap_failure(NetworkMapper component, NetworkMapperClient.FailureType reason)
    {
        // The failed mapper is finished in every case, and the field keeps referring to it until
        // getNetworkMap replaces it.
        component.finish();
        if ((reason == NetworkMapperClient.FailureType.failure_invalid_view_id) ||
            (reason == NetworkMapperClient.FailureType.failure_view_deleted))
        {
            // loadSubnet takes a list index, and index 0 is the all-stations entry, so a missing
            // or deleted view falls back to the whole network.
            loadSubnet(ENTIRE_NETWORK);
        }
        else
        {
            // Any other map failure ends the session and reopens the server dialog.
            isConnected = false;
            disconnect();
            closeDialog();
            SelectServer();
        }
    }

    @Override
    public void on_networkmap_change(NetworkMapper component, NetworkMapperClient.ChangeReasonType reason)
    {
        // stationList is rebuilt from scratch on every map change, and only entries that are
        // loggers become rows.
        stationList.clear();
        boolean validServer = true;

        // Check to see that the server is secure
        if (!component.get_loggernet_admin())
        {
            // A non-administrator log-on is accepted only when the server's interface version is
            // at least the version shown; otherwise the session is dropped with a message.
            if (component.server_interface_version.compareTo(new CsiVersionNo("1.10.4")) < 0)
            {
                validServer = false;
            }
        }
        if (validServer)
        {
            for (NetworkMapperEntry entry : component.map)
            {
                if (entry.is_logger())
                {
                    LoggerStatistics station = new LoggerStatistics(entry.name, entry.device_type);
                    stationList.add(station);
                }
            }

            showSubnetSelection();
            // The server joins the saved list only after a valid map arrives, and the whole list
            // is rewritten as an ordered set so duplicates are stored once.
            if (!serverList.contains(serverName))
            {
                serverList.add(serverName);
            }

            // Save the server list
            SharedPreferences settings = getSharedPreferences("serverList", 0);
            SharedPreferences.Editor editor = settings.edit();
            LinkedHashSet<String> tempSet = new LinkedHashSet<String>();
            for (int i = 0; i < serverList.size(); i++)
            {
                tempSet.add(serverList.get(i));
            }
            editor.putStringSet("serverList", tempSet);
            editor.commit();
            // The rows changed, so monitoring is rescheduled for the new visible rows.
            monitorStationsTimer();
        }
        else
        {
            Utility.showMessage(this, getString(R.string.non_secure_server));
            disconnect();
        }
        // A clock check under way runs to its end, so its dialog stays (see MapViewsUpdated).
        if (clockChecker == null)
        {
            closeDialog();
        }
        // The adapter is notified even on the rejected path, so the cleared list shows as empty.
        station_adapter.notifyDataSetChanged();
    }

    /**
     * Linear search by view id. An unknown id resets lastSubnetId to ENTIRE_NETWORK and returns
     * entry 0, so the list must hold at least one entry.
     */
    public Subnet getSubnet(int subnetID)
    {
        Subnet foundNet = null;
        for (Subnet subnet : subnetList)
        {
            if(subnet.id == subnetID)
            {
                foundNet = subnet;
                break;
            }
        }

        if(foundNet == null)
        {
            lastSubnetId = ENTIRE_NETWORK;
            foundNet = subnetList.get(0);
        }

        return foundNet;
    }

    /// *********** End Network Logic *************** ///

    /// *********** Logger Connection Logic *************** ///
    public void ConnectToStation()
    {
        if (canConnect)
        {
            if (clockChecker != null)
            {
                clockChecker.finish();
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (!prefs.contains(PREVENT_SLEEP))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.prevent_sleep_question);
                builder.setMessage(R.string.ask_prevent_sleep);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both answers store a boolean under PREVENT_SLEEP and continue to the
                        // clock check, so the only difference is the stored value.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(PREVENT_SLEEP, true);
                        editor.commit();
                        checkClock();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(PREVENT_SLEEP, false);
                        editor.commit();
                        checkClock();
                    }
                });
                builder.show();
            }
            else
            {
                checkClock();
            }
        }
        else
        {
            showConnection();
        }
    }

    /**
     * Starts a TimeEstimator on selectedStation with a 60000 ms (one minute) minimum refresh
     * interval; its result arrives in on_clock_checked or on_failure. The wait dialog appears only
     * if start returns true; otherwise clockChecker is nulled and a message is shown.
     */
    private void checkClock()
    {
        clockChecker = new TimeEstimator();
        clockChecker.minimum_refresh_interval = 60000L;
        clockChecker.device_name = selectedStation.getStationName();
        clockChecker.logon_name = ServerConnection.getInstance().getUserName();
        clockChecker.logon_password = ServerConnection.getInstance().getPassword();

        if (clockChecker.start(this, ServerConnection.getInstance().getRouter()))
        {
            showWaitDialog(selectedStation.getStationName());
        }
        else
        {
            clockChecker = null;
            Utility.showMessage(this, getString(R.string.station_connection_failed));
        }
    }
    
    /**
     * Shows a cancelable connecting dialog naming the target and locks the screen orientation
     * while it is up. Cancelling during a clock check abandons only that check. Cancelling a
     * server connection (no clockChecker) restarts the whole app through restart().
     */
    private void showWaitDialog(String connectionTarget)
    {
        View mView = getLayoutInflater().inflate(R.layout.connecting, null);
        TextView tv = (TextView) mView.findViewById(R.id.tv_station_name);
        tv.setText(connectionTarget);

        AlertDialog.Builder alertDialog;
        alertDialog = new AlertDialog.Builder(LoggerListActivity.this);
        alertDialog.setTitle(getString(R.string.connecting));
        alertDialog.setCancelable(true);
        alertDialog.setView(mView);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // Orientation is unlocked first so it is released even if the steps below throw;
                // their exceptions are discarded.
                unlockOrientation();
                try
                {
                    if (clockChecker != null)
                    {
                        clockChecker.finish();
                        clockChecker = null;
                    }
                    else
                    {
                        restart();
                    }
                }
                catch (Exception ex)
                {}
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The button path dismisses explicitly and then runs the same steps as the cancel
                // path.
                dialog.dismiss();
                unlockOrientation();
                try
                {
                    if (clockChecker != null)
                    {
                        clockChecker.finish();
                        clockChecker = null;
                    }
                    else
                    {
                        restart();
                    }
                }
                catch (Exception ex)
                {}
            }
        });
        waitDialog = alertDialog.create();
        waitDialog.show();
        lockOrientation();
    }
    
    /**
     * Besides saving state, this finishes the advisors and the mapper. onCreate's restore path
     * starts a new mapper, and the next monitoring pass rebuilds the advisors.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean("isConnected", isConnected);
        outState.putBoolean("canConnect", canConnect);

        outState.putParcelableArrayList("stations", stationList);

        // Subnets are flattened into numbered keys, which onCreate reads back using numSubnets.
        outState.putInt("numSubnets", subnetList.size());
        for (int i = 0; i < subnetList.size(); i++)
        {
            Subnet subnet = subnetList.get(i);
            outState.putString("subnetName_"+i, subnet.name);
            outState.putInt("subnetId_"+i, subnet.id);
        }

        outState.putBoolean("displayingSearchResults", displayingSearchResults);
        if (displayingSearchResults)
        {
            // Search results are written only when shown, matching the conditional read in
            // onCreate.
            outState.putParcelableArrayList("searchResults", searchResults);
        }

        outState.putString("actionBarTitle", getActionBar().getTitle().toString());


        for (DataAdvisor advisor : advisorList)
        {
            advisor.finish();
        }

        if(mapper != null)
        {
            mapper.finish();
        }

        super.onSaveInstanceState(outState);
    }

    public void setHelpFilename(String value)
    {
        this.helpFilename = value;
    }

    /// *********** Options Menu Logic *************** ///

    private void SelectServer()
    {
        if (checkConnectivity())
        {
            if (selectServerDialog != null)
            {
                selectServerDialog.dismiss();
                selectServerDialog = null;
            }

            selectServerDialog = new SelectServerDialog();
            selectServerDialog.serverName = serverName;
            selectServerDialog.port = Integer.toString(portNumber);
            selectServerDialog.userName = userName;
            selectServerDialog.password = password;
            // The dialog gets this same list object, not a copy.
            selectServerDialog.serverList = serverList;
            selectServerDialog.show(getSupportFragmentManager(), "loginValues");

            SharedPreferences settings = getSharedPreferences("restartState", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("restarting", false);
            editor.commit();
        }
    }

    /**
     * closeDialog also finishes and clears clockChecker, so the dialog and the clock check end
     * together before the failure dialog names the station.
     */
    @Override
    public void on_failure(TimeEstimator component, TimeEstimatorClient.FailureType reason)
    {
        closeDialog();
        CommFailureDialog dialog = new CommFailureDialog();
        dialog.setFailureMsg(getString(R.string.clock_check_failed)+" "+reason.toString());
        dialog.station = component.device_name;
        dialog.show(getFragmentManager(), "comm_failure");

        component.finish();
    }

    @Override
    public void on_clock_checked(TimeEstimator component)
    {
        // Closing first clears clockChecker, so later map callbacks may close dialogs again.
        closeDialog();
        showConnection();

        component.finish();
    }

    /**
     * Opens the station screen with its name, type and write flag; the result comes back in
     * onActivityResult with request code 0.
     */
    private void showConnection()
    {
        Intent intent = new Intent(LoggerListActivity.this, ConnectedActivity.class);
        intent.putExtra("stnName", selectedStation.getStationName());
        intent.putExtra("stnType", selectedStation.getStationType());
        intent.putExtra("canConnect", canConnect);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Re-registers with the service after the child activity, since onStop cleared the static
        // client.
        NetworkMapService.networkMapClient = LoggerListActivity.this;
        // Result code 1 means a full reconnect to the server; any other result reloads the current
        // view and refreshes the view list.
        if (1 == resultCode)
        {
            disconnect();
            ConnectToServer();
        }
        else
        {
            // Converts the remembered view id into a list index; for example, lastSubnetId 5 at
            // position 2 calls loadSubnet(2).
            loadSubnet(subnetList.indexOf(getSubnet(lastSubnetId)));

            ViewsLister views_lister = new ViewsLister();
            views_lister.logon_name = ServerConnection.getInstance().getUserName();
            views_lister.logon_password = ServerConnection.getInstance().getPassword();
            views_lister.start(this, ServerConnection.getInstance().getRouter());
        }
    }

    /**
     * Rebuilds subnetList from the lister's views without touching lastSubnetId or the subnet bar,
     * then finishes the lister.
     */
    @Override
    public void on_viewslister_change(ViewsLister component, ViewsListerClient.ChangeType reason)
    {
        subnetList.clear();
        subnetList.add(new Subnet(this.getString(R.string.all_stations), ENTIRE_NETWORK));
        for (ViewsLister.ViewType view : component.views)
        {
            subnetList.add(new Subnet(view.name, view.view_id));
        }
        component.finish();
    }

    @Override
    public void on_viewslister_failure(ViewsLister component, ViewsListerClient.FailureType reason)
    {
       // The views lister's failure types are the same enum FailedToConnect handles, so the same
       // recovery applies.
       FailedToConnect(reason);
       component.finish();
    }

    /**
     * Finishes and clears any clock check, dismisses the wait dialog and unlocks orientation.
     * Callers that want a clock check to go on must not call this, which is why MapViewsUpdated
     * and on_networkmap_change guard it.
     */
    private void closeDialog()
    {
        if (clockChecker != null)
        {
            clockChecker.finish();
            clockChecker = null;
        }

        if (waitDialog != null)
        {
            waitDialog.dismiss();
            waitDialog = null;
        }
        unlockOrientation();
    }

    /// *********** SelectServerDialogListener Logic *************** ///
    @Override
    public void onOkClick(DialogFragment dialog)
    {
        @SuppressWarnings("deprecation") int theme = android.R.style.Theme_Holo_Light_DarkActionBar;
        setTheme(theme);

        selectServerDialog = (SelectServerDialog) dialog;
        serverName = selectServerDialog.serverName;
        portNumber = Integer.valueOf(selectServerDialog.port);
        userName = selectServerDialog.userName;
        password = selectServerDialog.password;

        if (!serverName.equals(" ") && !serverName.equals(""))
        {
            ConnectToServer();
        }
        else
        {
            Utility.showMessage(this, getString(R.string.no_server_name));
        }
    }

    /**
     * Cancelling only re-applies the theme, so any current session and details stay as they were.
     */
    @Override
    public void onCancelClick(DialogFragment dialog)
    {
        @SuppressWarnings("deprecation") int theme = android.R.style.Theme_Holo_Light_DarkActionBar;
        setTheme(theme);
    }

    /// *********** End SelectServerDialogListener Logic *************** ///

    /// *********** Option Menu Logic *************** ///

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item;

        item = menu.add(0, SELECT_OPT, 0, getString(R.string.select));
        item.setIcon(R.drawable.ic_action_settings_holo_dark);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item = menu.add(0, SEARCH, 0, getString(R.string.search));
        item.setIcon(R.drawable.ic_action_search_holo_dark);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item = menu.add(0,MANAGE_OFFLINE_FILES, 0, R.string.manage_files);
        item.setIcon(R.drawable.ic_folder_open);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, PREFERENCES, 0, R.string.action_settings).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, HELP_MENU, 0, R.string.help).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

        super.onCreateOptionsMenu(menu);

        return true;
    }

    /**
     * Items are handled here only when the superclass did not consume them, in which case false is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        if (!super.onOptionsItemSelected(item))
        {
            switch (item.getItemId())
            {
                case HELP_MENU:
                    Intent intent = new Intent(this, HelpActivity.class);
                    intent.putExtra("filename", helpFilename);
                    startActivity(intent);
                    result = true;
                    break;
                case SELECT_OPT:
                    SelectServer();
                    result = true;
                    break;
                case MANAGE_OFFLINE_FILES:
                    // Without storage permission, a request is made and onRequestPermissionsResult
                    // opens the files once access is granted.
                    if (hasPermission(MANAGE_OFFLINE_FILES))
                    {
                        manageFiles();
                    }
                    result = true;
                    break;
                case SEARCH:
                    onSearchRequested();
                    result = true;
                    break;
                case android.R.id.home:
                    onBackPressed();
                    result = true;
                    break;
                case PREFERENCES:
                    showApplicationSettings();
                    result = true;
                    break;
                default:
                    break;
            }
        }
        else
        {
            result = false;
        }
        return result;
    }

    /**
     * Checks only read access. When it is missing, read and write are requested with the caller's
     * code and false is returned while the request is pending.
     */
    public boolean hasPermission(int permissionRequest)
    {
        boolean hasPermission = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
        }
        else
        {
            hasPermission = true;
        }
        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The result arrays are empty when the request was interrupted
        boolean permissionGiven = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        // Only the first result, for read access, is checked, and only the file-management request
        // code leads anywhere.
        if((permissionGiven) && (requestCode == MANAGE_OFFLINE_FILES))
        {
            manageFiles();
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Search queries from the system search UI arrive here as ACTION_SEARCH intents.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra(SearchManager.QUERY);
            SearchStations(query);
        }
    }

    /**
     * Case-insensitive substring match over stationList; for example, the query pu matches Pump3.
     * The matching objects are shared with stationList, so statistics updates show in both lists.
     * The new adapter goes on the list, monitoring is rescheduled, the title shows the query, and
     * the subnet bar is hidden until back is pressed.
     */
    private void SearchStations(String query)
    {
        searchResults.clear();
        for(LoggerStatistics station : stationList)
        {
            String stationName = station.getStationName().toLowerCase();
            query = query.toLowerCase();
            if(stationName.contains(query))
            {
                searchResults.add(station);
            }
        }
        displayingSearchResults = true;

        station_adapter = new LoggerListAdapter(this, searchResults);
        ListView stnListView = (ListView) findViewById(R.id.list);
        stnListView.setAdapter(station_adapter);
        monitorStationsTimer();

        if (searchResults.size() == 0)
        {
            Utility.showToastShort(getApplicationContext(), R.string.no_results_found);
        }
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getString(R.string.search_results)+": "+query);
        actionBar.setDisplayHomeAsUpEnabled(displayingSearchResults);

        hideSubnetSelection();

        supportInvalidateOptionsMenu();
    }

    /**
     * Opens details for a row's station in a separate activity, taking the station from whichever
     * list is shown.
     */
    public void onLoggerInfoClick(View v)
    {
        // The row's tag holds its position in the list shown. Positions outside it are ignored.
        int index = (Integer) v.getTag();
        ArrayList<LoggerStatistics> shown = displayingSearchResults ? searchResults : stationList;

        if (index >= 0 && shown.size() > index)
        {
            LoggerStatistics station = shown.get(index);
            Intent intent = new Intent(this, LoggerInfoActivity.class);
            intent.putExtra("station", station);
            startActivity(intent);
        }
    }

    /**
     * Creates the app's folder in public external storage if it is absent, then opens the file
     * browser rooted there.
     */
    public void manageFiles()
    {
        File LNMobileDir = new File(Environment.getExternalStoragePublicDirectory("Calrivik/LNMobile").getAbsolutePath());
        if(!LNMobileDir.exists())
        {
            LNMobileDir.mkdirs();
        }

        Intent intent = new Intent(this, OfflineFileBrowserActivity.class);
        intent.putExtra("rootdir", LNMobileDir.toString());
        startActivity(intent);
    }

    /**
     * Turns the current configuration orientation and display rotation into a fixed screen
     * orientation. In landscape, rotation 0 or 90 gives LANDSCAPE and 180 or 270 gives
     * REVERSE_LANDSCAPE.
     */
    private void lockOrientation()
    {
        int currentOrientation = getResources().getConfiguration().orientation;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        switch (currentOrientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                if(rotation < Surface.ROTATION_180)
                {
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                else
                {
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                // In portrait, rotation 90 or 180 maps to REVERSE_PORTRAIT. Every other rotation
                // locks to PORTRAIT.
                if((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_180))
                {
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                else
                {
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                break;
        }

        setRequestedOrientation(currentOrientation);
    }

    /**
     * Releases the lock set by lockOrientation, so the screen follows the device again.
     */
    private void unlockOrientation()
    {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Clears the static client so the service stops calling into a stopped activity, and finishes
     * the mapper; onStart registers again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        NetworkMapService.networkMapClient = null;
        if(mapper != null)
        {
            mapper.finish();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        NetworkMapService.networkMapClient = LoggerListActivity.this;
    }

    /**
     * Stores the restarting flag so the next onCreate shows the server dialog, closes the service
     * and comm link, then launches SplashActivity in a cleared task and ends the process with
     * System.exit.
     */
    private void restart()
    {
        SharedPreferences settings = getSharedPreferences("restartState", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("restarting", true);
        editor.commit();

        stopNetworkMapService();
        ServerConnection.getInstance().closeCommLink();
        Intent i = new Intent(this, SplashActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        System.exit(0);
    }

    /**
     * From search results, back restores the full list, title and subnet bar and reschedules
     * monitoring; from the full list, it disconnects and closes the activity.
     */
    @Override
    public void onBackPressed()
    {
        if(displayingSearchResults == true)
        {
            displayingSearchResults = false;
            ListView stnListView = (ListView) findViewById(R.id.list);
            station_adapter = new LoggerListAdapter(this, stationList);

            stnListView.setAdapter(station_adapter);
            station_adapter.notifyDataSetChanged();

            monitorStationsTimer();

            ActionBar actionBar = getActionBar();
            actionBar.setTitle(serverName);
            actionBar.setDisplayHomeAsUpEnabled(displayingSearchResults);

            showSubnetSelection();
        }
        else
        {
            disconnect();
            finish();
            super.onBackPressed();
        }
    }

    /**
     * Case-insensitive name lookup in the list being shown; returns null when nothing matches,
     * which on_records checks.
     */
    public LoggerStatistics getStation(String stationName)
    {
        LoggerStatistics station = null;
        if(displayingSearchResults == true)
        {
            for(int i = 0; i < searchResults.size(); i++)
            {
                if(stationName.equalsIgnoreCase(searchResults.get(i).getStationName()))
                {
                    station = searchResults.get(i);
                    break;
                }
            }
        }
        else
        {
            for(int i = 0; i < stationList.size(); i++)
            {
                if(stationName.equalsIgnoreCase(stationList.get(i).getStationName()))
                {
                    station = stationList.get(i);
                    break;
                }
            }
        }

        return station;
    }

    /**
     * Click handler for the subnet bar.
     */
    public void onSelectSubnets(View v)
    {
        SelectSubnet();
    }

    /**
     * Does nothing while only all-stations exists. The current view is preselected; taps change
     * only subnetIndex, OK loads that index, and Cancel loads nothing but leaves subnetIndex at
     * the last tap.
     */
    private void SelectSubnet()
    {
        if (subnetList.size() > 1)
        {
            CharSequence[] subnets = new CharSequence[subnetList.size()];
            for (int i = 0; i < subnetList.size(); i++)
            {
                subnets[i] = subnetList.get(i).name;
                if(subnetList.get(i).id == lastSubnetId)
                {
                    subnetIndex = i;
                }
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(LoggerListActivity.this);
            alert.setTitle(getString(R.string.select_subnet));
            alert.setSingleChoiceItems(subnets, subnetIndex, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    subnetIndex = i;
                }
            });
            alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    loadSubnet(subnetIndex);
                    dialog.dismiss();
                }
            });

            alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * Takes a position in subnetList, not a view id. The chosen view and server are persisted so
     * the next launch maps the same view, then a new mapper starts.
     */
    private void loadSubnet(int subnetIndex)
    {
        Subnet subnet = subnetList.get(subnetIndex);
        if(subnet != null)
        {
            lastSubnetId = subnet.id;

            SharedPreferences sv_settings = getSharedPreferences("lastServer", 0);
            SharedPreferences.Editor editor = sv_settings.edit();
            editor.putString("lastServerName", serverName);
            editor.putInt("selectedSubnet", lastSubnetId);
            editor.commit();

            getNetworkMap(lastSubnetId);
        }
    }

    private void showApplicationSettings()
    {
        Intent myIntent = new Intent(this, ApplicationPreferenceActivity.class);
        startActivity(myIntent);
    }

    /**
     * Pairs a view id with the name shown in the chooser and subnet bar.
     */
    private class Subnet
    {
        int id;
        String name;

        public Subnet(String subNetName, int subNetId)
        {
            id = subNetId;
            name = subNetName;
        }
    }

    /**
     * Rebuilds the statistics monitors for the rows now on screen. All current advisors are
     * finished, and the pending timer run is cancelled and nulled so monitorStationsTimer starts
     * afresh. One advisor per visible row then watches six fields of that station's _std table on
     * the statistics broker.
     */
    private void monitorCollectionStats()
    {
        // Stop the "railcars"
        for (DataAdvisor advisor : advisorList)
        {
            advisor.finish();
        }

        // advisorList holds only advisors that reported on_started, so one started below joins it
        // only when that callback arrives.
        advisorList.clear();
        if (handler != null)
        {
            handler.removeCallbacks(runnable);
            handler = null;
        }

        try
        {
            ListView stnListView = (ListView) findViewById(R.id.list);

            int fIndex = stnListView.getFirstVisiblePosition();
            int lIndex = stnListView.getLastVisiblePosition();

            // Visible positions are inclusive at both ends; for example, rows 3 to 7 start five
            // advisors.
            for (int i = fIndex; i <= lIndex; i++)
            {
                String tableName;
                if (displayingSearchResults == true)
                {
                    tableName = searchResults.get(i).getStationName() + "_std";
                }
                else
                {
                    tableName = stationList.get(i).getStationName() + "_std";
                }

                DataAdvisor advisor = new DataAdvisor();

                advisor.active_broker_name = "__statistics__";
                advisor.table_name = tableName;
                advisor.selectors.add("Line State");
                advisor.selectors.add("Collection State");
                advisor.selectors.add("Last Data Collection");
                advisor.selectors.add("Next Data Collection");
                advisor.selectors.add("Last_Collect_Attempt");
                advisor.selectors.add("Polling_Active");

                // The first failed start shows one toast and stops the loop; advisors already
                // started keep running.
                if (!advisor.start(this, ServerConnection.getInstance().getCommLink(), false))
                {
                    Utility.showToastLong(this, getString(R.string.monitor_stats_failed));
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            // Just stop monitoring if something went wrong
        }
    }

    /**
     * Tracked so the next pass or onSaveInstanceState can finish it.
     */
    @Override
    public void on_started(DataAdvisor component, Record rec)
    {
        advisorList.add(component);
    }

    @Override
    public boolean on_records(DataAdvisor component, List<Record> records)
    {
        // Station names are turned into table names by appending "_std", so cutting at the last
        // "_std" recovers the name, e.g. "Pump3_std" gives "Pump3". Only the part before the last
        // occurrence is kept.
        int endPosition = component.table_name.lastIndexOf("_std");
        String stationName = component.table_name.substring(0, endPosition);
        LoggerStatistics station = getStation(stationName);
        if (station != null)
        {
            // Every value of every record is passed to the station with that record's timestamp.
            for (int i = 0; i < records.size(); i++)
            {
                Record record = records.get(i);
                for (int j = 0; j < record.values.size(); j++)
                {
                    station.setValues(record.time_stamp, record.values.get(j));
                }
            }
        }

        // Whichever adapter the list holds now is notified, even if no station matched, so rows
        // redraw with the new statistics.
        ListView stnListView = (ListView) findViewById(R.id.list);
        ArrayAdapter<LoggerStatistics> adapter = (ArrayAdapter<LoggerStatistics>) stnListView.getAdapter();
        adapter.notifyDataSetChanged();

        return true;
    }

    /**
     * Only the failed advisor is finished; the others keep running and no message is shown.
     */
    @Override
    public void on_failure(DataAdvisor component, DataAdvisorClient.FailureType reason)
    {
        // railcar failed, but don't bother the user
        component.finish();
    }
}
