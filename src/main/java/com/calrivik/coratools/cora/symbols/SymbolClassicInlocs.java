/*
 * Holds the inloc fields of a classic logger under its broker symbol and rebuilds them each time
 * the inloc ids setting changes. It supplies its own area cloner, so fields below it get one even
 * though a classic logger's broker tables give none.
 */
package com.calrivik.coratools.cora.symbols;

import com.calrivik.coratools.cora.device.SettingInlocIds;
import com.calrivik.coratools.cora.device.SymbolAreaCloner;

public class SymbolClassicInlocs extends SymbolBase
{
    SymbolClassicInlocs() {super("Inlocs", SymbolType.symbol_classic_inlocs_table);}
    
    void on_inlocs_changed(SettingInlocIds setting)
    {
        // Old fields are announced as removed and cleared before the new list is built.
        for (SymbolBase symbol : children) {browser.client.on_symbol_removed(browser, symbol); symbol.clear();}
        children.clear();
        SymbolBroker logger = (SymbolBroker)parent;
        for (SettingInlocIds.Entry entry : setting.entries) 
        {
            // Entries past max_inlocs_per_request are dropped. For example, 40 entries with a
            // limit of 32 give 32 fields, and a limit still at zero gives none.
            if (children.size() >= logger.max_inlocs_per_request) {break;}
            SymbolClassicInlocField symbol = new SymbolClassicInlocField(entry.field_name, entry.logger_id);
            symbol.browser = browser;
            symbol.parent = this;
            children.add(symbol);
            browser.client.on_symbol_added(browser, symbol);
        }
        
        // With no inloc ids reported, assume the default 28 inlocs, limited
        // by the number allowed per request.
        
        if (setting.entries.size() == 0)
        {
            // With a limit of 16, only inloc_1 to inloc_16 are made, with logger ids 1 to 16.
            for (int i = 0; i < 28 && i < logger.max_inlocs_per_request; i++) 
            {
                SymbolClassicInlocField child = new SymbolClassicInlocField("inloc_" + (i + 1) /* name */, i + 1 /* logger id */);
                child.parent = this;
                child.browser = browser;
                this.children.add(child);
                browser.client.on_symbol_added(browser, child);
            }
        }
    }

    @Override public boolean can_expand() {return false;}
    @Override public boolean is_expanding() {return false;}
    @Override public void start_expansion() {}
    @Override public SymbolAreaCloner make_cloner()
    {
        SymbolAreaCloner rtn = new SymbolAreaCloner();
        
        rtn.table_symbol = this;
        rtn.device_name = parent.name;
        
        return rtn;
    }
}
