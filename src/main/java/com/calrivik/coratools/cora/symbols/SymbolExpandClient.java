/*
 * Callback for a finished symbol expansion, passing the browser, a token and the expanded parent
 * symbol.
 */
package com.calrivik.coratools.cora.symbols;

public interface SymbolExpandClient 
{
    void on_symbol_expanded(SymbolsBrowser browser, String expand_token, SymbolBase parent);
}
