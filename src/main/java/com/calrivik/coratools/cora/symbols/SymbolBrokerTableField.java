/*
 * A leaf for one element of a broker table column, named by the column's format_name for its
 * index. It never expands and drops its column reference when cleared.
 */
package com.calrivik.coratools.cora.symbols;

import com.calrivik.coratools.cora.broker.ColumnDef;

public class SymbolBrokerTableField extends SymbolBase
{
    public ColumnDef column_def;
    public int index; // index within the column
    
    SymbolBrokerTableField(ColumnDef column_def_, int index_) 
    {
        super(column_def_.format_name(index_) /* name */, SymbolType.symbol_table_field);
        column_def = column_def_;
        index = index_;
    }
    
    @Override
    public boolean can_expand() {return false;}
    @Override
    public boolean is_expanding() {return false;}
    @Override
    public void start_expansion() {}

    @Override
    public void clear() {column_def = null; super.clear();}
}
