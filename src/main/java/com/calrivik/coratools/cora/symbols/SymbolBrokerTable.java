/*
 * Represents one table of a broker and expands it once by fetching its definition with a
 * TableDefGetter. Every element of every column piece becomes a field child. It also supplies the
 * area cloner that fields below it obtain through SymbolBase, unless the owning broker is a
 * classic logger.
 */
package com.calrivik.coratools.cora.symbols;

import com.calrivik.coratools.cora.broker.ColumnDef;
import com.calrivik.coratools.cora.broker.TableDef;
import com.calrivik.coratools.cora.broker.TableDefGetter;
import com.calrivik.coratools.cora.broker.TableDefGetterClient;
import com.calrivik.coratools.cora.device.SymbolAreaCloner;

public class SymbolBrokerTable extends SymbolBase implements TableDefGetterClient 
{
    private TableDefGetter getter;
    
    SymbolBrokerTable(String name) {super(name, SymbolType.symbol_broker_table);}

    @Override
    public boolean can_expand() {return true;}
    
    @Override
    public boolean is_expanding() {return getter != null;}

    @Override
    public void start_expansion() 
    {
        // A table that already has fields, or has a request outstanding, reports completion at
        // once instead of fetching again.
        if (this.getter == null && children.size() == 0) 
        {
            this.getter = new TableDefGetter();
            getter.table_name = this.name;
            getter.active_broker_name = this.parent.name;
            this.getter.start(this, browser, false);
        }
        else {browser.on_expansion_complete();}
    }

    @Override
    public void clear() 
    {
        if (getter != null) {getter.finish();}
        getter = null;
        super.clear();
    }

    @Override
    public SymbolAreaCloner make_cloner() 
    {
        SymbolAreaCloner rtn = null;
        
        // The cast assumes the parent is a SymbolBroker, as SymbolBroker.on_table_added builds
        // tables.
        SymbolBroker pai = (SymbolBroker)(this.parent);
        
        if (!pai.get_is_classic_logger())
        {
            rtn = new SymbolAreaCloner();
        
            rtn.table_symbol = this;
            rtn.device_name = parent.name;
        }
        
        return rtn;
    }

    @Override
    public void on_complete(TableDefGetter component, OutcomeType outcome, TableDef table_def) 
    {
        if (outcome == OutcomeType.outcome_success)
        {
            for (ColumnDef column : table_def.columns)
            {
                for (ColumnDef.Piece piece : column.pieces)
                {
                    // A piece with start_index 3 and size 2 yields fields for indices 3 and 4,
                    // each named by the column's format_name.
                    for (int i = 0; i < piece.size; i++)
                    {
                        SymbolBrokerTableField symbol = new SymbolBrokerTableField(column, piece.start_index + i);
                        symbol.browser = browser;
                        symbol.parent = this;
                        children.add(symbol);
                        browser.client.on_symbol_added(browser, symbol);
                    }
                }
            }
        }
        
        // The getter is dropped on every outcome. After a failure no fields exist, so a later
        // start_expansion fetches again.
        getter = null;
        browser.on_expansion_complete();
    }
}
