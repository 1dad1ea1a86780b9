/*
 * Represents one broker in the symbol tree and expands it by running two listers side by side. A
 * TablesLister adds and removes table children. A SettingsEnumerator's settings reveal a classic
 * logger, its inloc ids and the cap on inlocs per request. The browser is told expansion is
 * complete when the second lister starts, with the failure handlers also reporting completion in
 * the cases noted below. clear stops both listers.
 */
package com.calrivik.coratools.cora.symbols;

import com.calrivik.coratools.cora.broker.TablesLister;
import com.calrivik.coratools.cora.broker.TablesListerClient;
import com.calrivik.coratools.cora.device.DeviceDefs;
import com.calrivik.coratools.cora.device.SettingInlocIds;
import com.calrivik.coratools.cora.device.SettingsEnumerator;
import com.calrivik.coratools.cora.device.SettingsEnumeratorClient;
import com.calrivik.coratools.cora.lgrnet.BrokerListerEntry;
import com.calrivik.coratools.cora.settings.SettingBase;
import com.calrivik.coratools.cora.settings.SettingUInt4;

public class SymbolBroker extends SymbolBase implements TablesListerClient, SettingsEnumeratorClient
{
    /**
     * Stays zero until the max inlocs per request setting arrives. SymbolClassicInlocs reads it to
     * cap how many fields it builds.
     */
    long max_inlocs_per_request;
    
    private SettingsEnumerator settings;
    private boolean settings_started;
    
    private TablesLister tables;
    BrokerListerEntry entry;
    private boolean tables_started;
    
    /**
     * Set once inloc labels arrive. From then on, SymbolBrokerTable returns no cloner for this
     * broker's tables.
     */
    private boolean is_classic_logger;
    
    public SymbolBroker(BrokerListerEntry entry_) 
    {
        super(entry_.name, (entry_.broker_type == BrokerListerEntry.BrokerTypeCode.type_statistics) ? SymbolType.symbol_statistics_broker : SymbolType.symbol_broker);
        entry = entry_;
        tables_started = false;
        is_classic_logger = false;
    }

    public boolean get_is_classic_logger() {return is_classic_logger;}
    
    @Override
    public void on_failure(SettingsEnumerator component, SettingsEnumeratorClient.FailureType failure) 
    {
        // Dropping the enumerator ends the wait in is_expanding. Completion is reported here only
        // if the table lister has already started.
        settings = null;
        settings_started = false;
        
        if (tables_started) {browser.on_expansion_complete();}
    }

    @Override
    public void on_started(SettingsEnumerator component)
    {
        settings_started = true;
        
        // Whichever lister starts second reports completion. With no table lister at all, the
        // settings start completes it alone.
        if (tables_started || tables == null) {browser.on_expansion_complete();}
    }

    @Override
    public void on_setting(SettingsEnumerator component, SettingBase setting, boolean ignored) 
    {
        // Is this a fabricated classic inlocs area for a classic non-broker
        // enabled logger?
        if (setting.get_identifier() == DeviceDefs.device_settingid_input_location_labels && !ignored)
        {
            SymbolClassicInlocs symbol = null;
            is_classic_logger = true;
        
            // Reuses the existing inlocs child, so repeated label settings rebuild one table
            // rather than adding another.
            for (SymbolBase child : this.children)
            {
                if (child.symbol_type == SymbolType.symbol_classic_inlocs_table) {symbol = (SymbolClassicInlocs)child; break;}
            }
            
            if (symbol == null) 
            {
                symbol = new SymbolClassicInlocs();
                symbol.parent = this;
                symbol.browser = browser;
                this.children.add(symbol);
                
                browser.client.on_symbol_added(browser, symbol);
            }
            
            // The field count is capped by max_inlocs_per_request as it stands now. A limit that
            // arrives later does not resize the table until the labels setting comes again.
            symbol.on_inlocs_changed((SettingInlocIds)setting);
            
            return;
        }
        
        if (setting.get_identifier() == DeviceDefs.device_settingid_max_inlocs_per_request) 
        {
            // The cast relies on this identifier always arriving as a SettingUInt4. Any other type
            // throws ClassCastException.
            SettingUInt4 val = (SettingUInt4)setting;
            max_inlocs_per_request = val.value; 
        }
    }

    @Override
    public void on_setting_override(SettingsEnumerator component, SettingBase setting) {}
    @Override
    public void on_override_stopped(SettingsEnumerator component) {}

    @Override
    public boolean can_expand() {return true;}

    /**
     * Reports expanding while a lister that has not failed has yet to start.
     */
    @Override
    public boolean is_expanding() {return (tables != null && !tables_started) || (settings != null && !settings_started);}

    @Override
    public void start_expansion() 
    {
        // Each lister is started only when none exists, so repeated calls do not start a second
        // one. With no browser, nothing starts.
        if (this.tables == null && browser != null) 
        {
            this.tables = new TablesLister();
            tables.broker_id = entry.broker_id;
            tables.send_temporaries = false;
            tables_started = false;
            tables.start(this, browser, false);
        }
        
        if (this.settings == null && browser != null) 
        {
            this.settings = new SettingsEnumerator();
            settings.device_name = entry.name;
            settings_started = false;
            settings.start(this, browser, false);
        }
    }

    @Override
    public void clear() 
    {
        // Children are cleared first, then both listers are finished and dropped so that a later
        // start_expansion begins afresh.
        super.clear();
        
        if (tables != null) {tables.finish(); tables = null;}
        if (settings != null) {settings.finish(); settings = null;}
        tables_started = settings_started = false;
    }

    @Override
    public void on_failure(TablesLister component, TablesListerClient.FailureType failure) 
    {
        // A failed table lister is dropped and completion is reported at once, whatever state the
        // settings enumerator is in.
        if (browser != null) {tables_started = false; tables = null; browser.on_expansion_complete();}
    }

    @Override
    public void on_started(TablesLister component) 
    {
        if (browser != null) 
        {
            tables_started = true;
            
            if (settings_started || settings == null) {browser.on_expansion_complete();}
        }
    }

    @Override
    public void on_table_added(TablesLister component, String table_name) 
    {
        SymbolBrokerTable symbol = new SymbolBrokerTable(table_name);
        symbol.parent = this;
        symbol.browser = browser;
        children.add(symbol);
        if (browser.client != null) {browser.client.on_symbol_added(browser, symbol);}
    }

    @Override
    public void on_table_deleted(TablesLister component, String table_name) 
    {
        for (int i = 0; i < children.size(); i++)
        {
            SymbolBase symbol = children.get(i);
            // Names match ignoring case, and the classic inlocs child is never removed even if a
            // table shares its name. Only the first match is removed.
            if (symbol.symbol_type != SymbolType.symbol_classic_inlocs_table && symbol.name.compareToIgnoreCase(table_name) == 0) 
            {
                children.remove(i); 
                // The client is told before clear runs, so during the notice the symbol still has
                // its parent and browser set.
                browser.client.on_symbol_removed(browser, symbol);
                symbol.clear();
                break;
            }
        }
    }
}
