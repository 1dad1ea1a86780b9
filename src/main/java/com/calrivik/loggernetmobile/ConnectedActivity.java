package com.calrivik.loggernetmobile;

import android.Manifest;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.cora.broker.DataAdvisor;
import com.calrivik.coratools.cora.broker.Record;
import com.calrivik.coratools.cora.device.ValueSetter;
import com.calrivik.coratools.cora.device.ValueSetterClient;
import com.calrivik.coratools.cora.symbols.SymbolBase;
import com.calrivik.coratools.cora.symbols.SymbolExpandClient;
import com.calrivik.coratools.cora.symbols.SymbolsBrowser;

import java.util.List;

/**
 * Station screen. It shows one station in five tabs (Status, Numeric, Historic, Collect and Files),
 * keeps StatusService running for the station and passes its records to the Status tab, and sets
 * the values chosen in SetVariableDialog.
 *
 * It is started by LoggerListActivity with the extras "stnName" (String), "stnType" (int) and
 * "canConnect" (boolean). The result is 1 when the connection to the server was lost and must be
 * made again; leaving with Back or Up gives the default result, 0.
 */
public class ConnectedActivity extends FragmentActivity implements ActionBar.TabListener,
        StatusListenerInterface, SetVariableDialog.SetVariableDialogListener, ValueSetterClient,
        SymbolExpandClient
{
    // Read by the fragments
    public String stationName;
    public int stationType;
    public boolean canConnect;
    /**
     * Set by NumericFragment before it calls setVariable: true when the table is a classic Inlocs
     * table.
     */
    public boolean isInlocs;

    /**
     * Tab positions, in the order the tabs are shown.
     */
    static final int STATUS_TAB = 0;
    static final int NUMERIC_TAB = 1;
    static final int HISTORIC_TAB = 2;
    static final int COLLECT_TAB = 3;
    static final int FILES_TAB = 4;

    /**
     * Request codes of the permission requests made through hasPermission by the fragments.
     */
    static final int SEND_PROGRAM_PERMISSION = 1001;
    static final int COLLECT_PERMISSION = 1002;

    String tabTitles[];
    ActionBar actionBar;
    ViewPager viewPager;

    // The fragments shown in the pages, once the pager has made or restored them
    StatusFragment statusFragment;
    NumericFragment numericFragment;
    HistoricFragment historicFragment;
    CollectFragment collectFragment;
    FilesFragment filesFragment;

    /**
     * True once StatusService can find the symbols of the station's status table: a station that
     * reports through the statistics table, or one whose Status table has been expanded.
     */
    boolean statusTablesReady = false;
    boolean destroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The extras are read before super.onCreate, because on re-creation the fragments are
        // restored there and they read these fields.
        stationName = getIntent().getStringExtra("stnName");
        stationType = getIntent().getIntExtra("stnType", 0);
        canConnect = getIntent().getBooleanExtra("canConnect", true);

        super.onCreate(savedInstanceState);

        // The answer to the prevent sleep question is stored straight into the preferences by
        // LoggerListActivity, so the settings are read again before the flag is used.
        ApplicationPrefs prefs = ApplicationPrefs.getInstance();
        prefs.loadSettings();
        if (prefs.preventSleep)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setContentView(R.layout.activity_connected);

        tabTitles = new String[] {
                getString(R.string.status),
                getString(R.string.numeric),
                getString(R.string.historic),
                getString(R.string.collect),
                getString(R.string.files)
        };

        viewPager = (ViewPager) findViewById(R.id.connected_pager);
        viewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                actionBar.setSelectedNavigationItem(position);
                onTabShown(position);
            }
        });

        actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(stationName);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int i = 0; i < tabTitles.length; i++)
        {
            actionBar.addTab(actionBar.newTab().setText(tabTitles[i]).setTabListener(this));
        }

        // StatusService needs the symbols of the station's status tables, so it is started once
        // they are expanded (on_symbol_expanded).
        ServerConnection.getInstance().getSymbolsBrowser().expand_symbol(stationName + ".Status", this);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;

        // The status records stop here; a new instance starts the service again.
        if (StatusService.listener == this)
        {
            StatusService.listener = null;
        }
        stopService(new Intent(this, StatusService.class));

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The fragment of the current tab gets the first chance.
        if (!super.onOptionsItemSelected(item))
        {
            switch (item.getItemId())
            {
                case android.R.id.home:
                    onBackPressed();
                    return true;
            }
        }

        return false;
    }

    /*-----------------------------------------------------------------------------------------*
     * TABS
     *-----------------------------------------------------------------------------------------*/

    /**
     * Returns the title of the tab showing, e.g. getString(R.string.numeric).
     */
    public String getCurrentTab()
    {
        return tabTitles[viewPager.getCurrentItem()];
    }

    /**
     * Marks the Status tab with an alert icon while the station reports errors.
     */
    public void displayStatusTabErrorView(boolean showError)
    {
        if (actionBar != null && actionBar.getTabCount() > STATUS_TAB)
        {
            ActionBar.Tab tab = actionBar.getTabAt(STATUS_TAB);
            if (showError)
            {
                tab.setIcon(android.R.drawable.ic_dialog_alert);
            }
            else
            {
                tab.setIcon((Drawable) null);
            }
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }

    /**
     * NumericFragment starts its data advise only while its tab is showing (it asks getCurrentTab),
     * and the pager makes the page before it is shown. So the numeric values are started when the
     * tab is shown and stopped when another tab is. A page made beside the one shown sets no title,
     * so the title that the shown tab's fragment gives is set here.
     */
    private void onTabShown(int position)
    {
        if (position == HISTORIC_TAB && historicFragment != null && historicFragment.isAdded())
        {
            actionBar.setTitle(historicFragment.selectedStationName + "." + historicFragment.selectedTableName);
        }
        else if (position != NUMERIC_TAB && position != HISTORIC_TAB)
        {
            actionBar.setTitle(stationName);
        }

        if (numericFragment == null || !numericFragment.isAdded())
        {
            return;
        }

        // Stopping first finishes a cloner or advisor left from an earlier start.
        numericFragment.stopCollection();

        if (position == NUMERIC_TAB)
        {
            actionBar.setTitle(numericFragment.selectedStationName + "." + numericFragment.selectedTableName);
            SymbolBase table = ServerConnection.getInstance().getTableSymbol(
                    numericFragment.selectedStationName, numericFragment.selectedTableName);
            // A table that the station lacks is picked now that the tab shows. While the fragment
            // is starting, its own symbol expansion starts the values once it is done.
            if (table == null)
            {
                numericFragment.selectTable();
            }
            else if (!numericFragment.starting)
            {
                numericFragment.monitorTable(table);
            }
        }
    }

    /**
     * Makes the fragment of each page. The pager asks only for pages it has not made before; pages
     * restored after a re-creation are taken from the fragment manager, so the references to the
     * fragments are kept in instantiateItem.
     */
    private class TabsAdapter extends FragmentPagerAdapter
    {
        TabsAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment;
            switch (position)
            {
                case STATUS_TAB:
                    fragment = new StatusFragment();
                    break;
                case NUMERIC_TAB:
                    fragment = new NumericFragment();
                    break;
                case HISTORIC_TAB:
                    fragment = new HistoricFragment();
                    break;
                case COLLECT_TAB:
                    fragment = new CollectFragment();
                    break;
                default:
                    fragment = new FilesFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Object fragment = super.instantiateItem(container, position);
            switch (position)
            {
                case STATUS_TAB:
                    statusFragment = (StatusFragment) fragment;
                    break;
                case NUMERIC_TAB:
                    numericFragment = (NumericFragment) fragment;
                    break;
                case HISTORIC_TAB:
                    historicFragment = (HistoricFragment) fragment;
                    break;
                case COLLECT_TAB:
                    collectFragment = (CollectFragment) fragment;
                    break;
                default:
                    filesFragment = (FilesFragment) fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount()
        {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return tabTitles[position];
        }
    }

    /*-----------------------------------------------------------------------------------------*
     * CONNECTION
     *-----------------------------------------------------------------------------------------*/

    public ClientBase getCommLink()
    {
        return ServerConnection.getInstance().getCommLink();
    }

    /**
     * Closes the station screen with the given result. LoggerListActivity reconnects to the server
     * when it is 1.
     */
    public void connectionLost(int code)
    {
        setResult(code);
        finish();
    }

    /*-----------------------------------------------------------------------------------------*
     * STATUS SERVICE
     *-----------------------------------------------------------------------------------------*/

    /**
     * Called once "station.Status" is expanded, and again for "station.DataTableInfo" when the
     * station has that table. The symbol is null when the table is not found.
     */
    @Override
    public void on_symbol_expanded(SymbolsBrowser browser, String expand_token, SymbolBase symbol)
    {
        if (destroyed)
        {
            return;
        }

        if (expand_token.equalsIgnoreCase(stationName + ".Status") &&
                ServerConnection.getInstance().getTableSymbol(stationName, "DataTableInfo") != null)
        {
            browser.expand_symbol(stationName + ".DataTableInfo", this);
        }
        else
        {
            // StatusService reads the fields of the Status table without checking that it exists,
            // except for the stations that report through the statistics table.
            statusTablesReady = Utility.isClassicLogger(stationType) ||
                    ServerConnection.getInstance().getTableSymbol(stationName, "Status") != null;
            // The Status page picks its rows from these tables' symbols when it is made, which may
            // have been before they were known; then it is made again. Another screen may cover
            // this one by then, with its state saved; the page is made again all the same.
            if (statusFragment != null && statusFragment.isAdded())
            {
                statusFragment.isCreated = false;
                getSupportFragmentManager().beginTransaction().detach(statusFragment).attach(statusFragment).commitAllowingStateLoss();
            }
            startStatusService();
        }
    }

    /**
     * Stops StatusService and starts it again, so it reads the station's tables afresh, e.g. after
     * a new program was started.
     */
    public void restartStatusService()
    {
        stopService(new Intent(this, StatusService.class));
        startStatusService();
    }

    /**
     * The service polls the station, so it runs only when the station can be reached, and only
     * once its tables are known.
     */
    private void startStatusService()
    {
        if (!canConnect || !statusTablesReady)
        {
            return;
        }

        StatusService.listener = this;

        Intent intent = new Intent(this, StatusService.class);
        intent.putExtra("stationName", stationName);
        intent.putExtra("stationType", stationType);
        startService(intent);
    }

    /**
     * Records from StatusService go to the Status tab while its view exists. The flag tells
     * whether any error field of the status or DataTableInfo table is set.
     */
    @Override
    public void onStatusUpdated(DataAdvisor advisor, List<Record> records, boolean hasErrors)
    {
        if (statusFragment != null && statusFragment.getView() != null && statusFragment.rootView != null)
        {
            statusFragment.on_records(advisor, records);
        }

        displayStatusTabErrorView(hasErrors);
    }

    /**
     * A tap on the logger time of the Status tab (onClick in the status layout) offers to set the
     * station's clock.
     */
    public void onLoggerTimeClick(View view)
    {
        statusFragment.ConfirmClockSet();
    }

    /*-----------------------------------------------------------------------------------------*
     * SET VARIABLE
     *-----------------------------------------------------------------------------------------*/

    /**
     * Asks for a new value of the field, in the given table of this station.
     */
    public void setVariable(FieldValue field, String table)
    {
        SetVariableDialog dialog = new SetVariableDialog();
        dialog.stationName = stationName;
        dialog.tableName = table;
        dialog.field = field;
        dialog.show(getSupportFragmentManager(), "setVariable");
    }

    /**
     * Sends the value the dialog holds: newBooleanValue for a field edited with a switch, newValue
     * as text for a string field, or newValue as a number for any other field.
     */
    @Override
    public void onOkClick(SetVariableDialog dialog)
    {
        FieldValue field = dialog.field;

        ValueSetter setter = new ValueSetter();
        setter.device_name = dialog.stationName;
        setter.table_name = dialog.tableName;
        setter.value_name = field.getReportedName();
        setter.for_classic_inlocs = isInlocs;

        if (field.isBoolean)
        {
            setter.set_value_bool(dialog.newBooleanValue);
        }
        else if (field.getDataType() == 11)
        {
            setter.set_value_str(dialog.newValue);
        }
        else
        {
            try
            {
                if (field.isInt())
                {
                    setter.set_value_number(Long.valueOf(dialog.newValue.trim()));
                }
                else
                {
                    setter.set_value_number(Double.valueOf(dialog.newValue.trim()));
                }
            }
            catch (NumberFormatException e)
            {
                Utility.showToast(this, String.format(getString(R.string.invalid_number), dialog.newValue));
                return;
            }
        }

        setter.start(this, getCommLink(), false);
    }

    @Override
    public void onCancelClick(SetVariableDialog dialog)
    {
        dialog.dismiss();
    }

    /**
     * After a value is set, the numeric tab polls the table so the new value shows.
     */
    @Override
    public void on_complete(ValueSetter value_setter, ValueSetterClient.OutcomeType outcome)
    {
        value_setter.finish();

        if (outcome == ValueSetterClient.OutcomeType.outcome_success)
        {
            if (numericFragment != null && numericFragment.isAdded())
            {
                numericFragment.pollLogger();
            }
        }
        else
        {
            Utility.showMessage(this, String.format(getString(R.string.set_value_failed),
                    value_setter.value_name, outcome.toString()));
        }
    }

    /*-----------------------------------------------------------------------------------------*
     * PERMISSIONS
     *-----------------------------------------------------------------------------------------*/

    public boolean hasPermission(String permission, int permissionCode)
    {
        boolean granted = false;

        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED)
        {
            String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            // Both storage permissions are requested together, whichever one was checked.
            ActivityCompat.requestPermissions(this, permissions, permissionCode);
        }
        else
        {
            granted = true;
        }

        return granted;
    }

    /**
     * Once granted, the action that asked is carried out: sending a program from the Status tab,
     * or, from the Collect tab, opening the file it kept in fileToView or else collecting.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] grantedPermissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, grantedPermissions, grantResults);

        // Only the first result is checked; on denial the action is not performed.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
                case SEND_PROGRAM_PERMISSION:
                    if (statusFragment != null)
                    {
                        statusFragment.sendProgram();
                    }
                    break;

                case COLLECT_PERMISSION:
                    if (collectFragment != null)
                    {
                        if (collectFragment.fileToView.length() > 0)
                        {
                            collectFragment.viewFile("");
                        }
                        else
                        {
                            collectFragment.collectData();
                        }
                    }
                    break;
            }
        }
    }

    /*-----------------------------------------------------------------------------------------*
     * ORIENTATION
     *-----------------------------------------------------------------------------------------*/

    public void lockOrientation()
    {
        // The screen orientation is locked to the current physical orientation.
        int currentOrientation = getResources().getConfiguration().orientation;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        switch (currentOrientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                // Landscape at rotation 0 or 90 locks to LANDSCAPE, and at 180 or 270 to
                // REVERSE_LANDSCAPE.
                if (rotation < Surface.ROTATION_180)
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
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)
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

    public void unlockOrientation()
    {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
