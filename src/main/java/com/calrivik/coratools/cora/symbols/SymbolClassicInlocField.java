/*
 * A leaf for one classic logger input location that holds its logger id next to its name. It never
 * expands.
 */
package com.calrivik.coratools.cora.symbols;

public class SymbolClassicInlocField extends SymbolBase
{
    public int logger_id;
    
    SymbolClassicInlocField(String name, int logger_id_) {super(name, SymbolType.symbol_classic_inlocs_field); logger_id = logger_id_;}
    
    @Override public boolean can_expand() {return false;}
    @Override public boolean is_expanding() {return false;}
    @Override public void start_expansion() {}
}
