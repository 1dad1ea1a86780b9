/*
 * Forms the tree of browsable symbols, where each node keeps its name, type, parent, children and
 * owning browser. Subclasses decide whether and how a node expands. This base builds dotted full
 * names by walking up the parents and finds a cloner by asking ancestors. clear detaches a whole
 * subtree recursively.
 */
package com.calrivik.coratools.cora.symbols;

import com.calrivik.coratools.cora.device.SymbolAreaCloner;

import java.util.ArrayList;
import java.util.List;

public abstract class SymbolBase 
{
    public SymbolsBrowser browser;
    /**
     * Left package-private because the symbol classes here set parent, name and children directly
     * when they build the tree.
     */
    SymbolBase parent;
    String name;
    final SymbolType symbol_type;
    List<SymbolBase> children;
    
    protected SymbolBase(String name_, SymbolType symbol_type_) {name = name_; symbol_type = symbol_type_; children = new ArrayList<>();}
    
    public SymbolType get_symbol_type() {return symbol_type;}
    public String get_name() {return name;}
    public SymbolBase get_parent() {return parent;}
    public String get_complete_name()
    {
        List<SymbolBase> temp = new ArrayList<>();
        
        for (SymbolBase pai = this; pai != null; pai = pai.parent) {temp.add(pai);}
        
        StringBuilder rtn = new StringBuilder();
        
        for (int i = temp.size() - 1; i >= 0; i--)
        {
            SymbolBase symbol = temp.get(i);
            
            // Dots inside a name are escaped so they are not read as separators. A field "a.b"
            // under table "Public" under broker "Lgr" gives "Lgr.Public.a\.b".
            String symbol_name = symbol.name.replace(".", "\\.");
            
            if (i < temp.size() - 1) {rtn.append('.');}
            rtn.append(symbol_name);
        }
        
        return rtn.toString();
    }
    
    public List<SymbolBase> get_children() {return children;}
    public abstract boolean can_expand();
    public abstract boolean is_expanding();
    public abstract void start_expansion();
    public SymbolAreaCloner make_cloner()
    {
        SymbolAreaCloner rtn = null;
        
        // ask the ancestors, nearest first, until one supplies a cloner
        for (SymbolBase pai = parent; pai != null && rtn == null; pai = pai.parent) {rtn = pai.make_cloner();}
        
        return rtn;
    }
    
    public void clear()
    {
        browser = null;
        parent = null;
        for (SymbolBase child : children) {child.clear();}
        children.clear();
    }
    
    public String toString() {return name;}
}
