/*
 * Names the kinds of nodes in the symbol tree, passed by each symbol class to the SymbolBase
 * constructor.
 */
package com.calrivik.coratools.cora.symbols;

public enum SymbolType 
{
    symbol_broker,
    symbol_statistics_broker,
    symbol_broker_table,
    symbol_table_field,
    symbol_classic_inlocs_table,
    symbol_classic_inlocs_field,
}
