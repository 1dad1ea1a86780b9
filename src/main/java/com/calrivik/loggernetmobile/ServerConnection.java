/*
 * A lazily created shared instance holds login settings and the CoraTools link. setCommLink stores
 * the link and starts a SymbolsBrowser with this object as its client. When the browser starts,
 * the static connInterface is notified. Later lookups walk station, then table, then field by
 * case-insensitive name. closeCommLink finishes the browser and the link and clears both.
 */
package com.calrivik.loggernetmobile;

import android.util.Log;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.cora.symbols.SymbolBase;
import com.calrivik.coratools.cora.symbols.SymbolBroker;
import com.calrivik.coratools.cora.symbols.SymbolsBrowser;
import com.calrivik.coratools.cora.symbols.SymbolsBrowserClient;
import com.calrivik.coratools.messaging.CsiRouter;
import com.calrivik.coratools.messaging.CsiTcpConn;

public class ServerConnection implements SymbolsBrowserClient{
	private static ServerConnection instance;
	public static ServerConnectionInterface connInterface;
	
	private String serverName = "";
	/**
	 * Same default port that SelectServerDialog uses when no port is stored.
	 */
	private int portNumber = 6789;
	private String userName = "";
	private String password = "";
	private ClientBase commLink = null;
	private SymbolsBrowser symbolsBrowser = null;
	
	/** Constructor **/
	public ServerConnection() {	}
	
	//enforcing Singleton pattern
	public static ServerConnection getInstance() {
		if (instance == null) {
			instance = new ServerConnection();
		}
		return instance;
	}

	public void setLogOnInfo(String serverNm, int portNum, String usrNm, String pwrd)
	{
		serverName = serverNm;
		portNumber = portNum;
		userName = usrNm;
		password = pwrd;
	}
	
	public CsiRouter getRouter() {
		// Each call builds a new connection and router from the current settings, so setLogOnInfo
		// should come first.
		CsiTcpConn conn = new CsiTcpConn(serverName, portNumber);
		CsiRouter router = new CsiRouter(conn);
		return router;
	}
	
	public String getServerName() {
		return serverName;
	}
	public int getPortNumber() {
		return portNumber;
	}
	public String getUserName() {
		return userName;
	}
	public String getPassword() {
		return password;
	}
	
	/*
	 * CoraTools
	 * Sets the comLink property to an instance of ClientBase.
	 * It also setups the SymbolsBrowser and handles the SymbolsBrowserClient callbacks.
	 */
	public void setCommLink(ClientBase link) {
		commLink = link;
		// A new browser is created for each link; closeCommLink is what finishes it.
		symbolsBrowser = new SymbolsBrowser();
		symbolsBrowser.start(this, link, false);
	}
	
	public void closeCommLink() {
		// The browser runs on the link, so it is finished before the link itself.
		if (symbolsBrowser != null) {
			symbolsBrowser.finish();
		}
		if (commLink != null) {
			commLink.finish();
		}
		commLink = null;
		symbolsBrowser = null;
	}
	
	public ClientBase getCommLink() {
		return commLink;
	}
	
	public SymbolsBrowser getSymbolsBrowser() {
		return symbolsBrowser;
	}

	@Override
	public void on_failure(SymbolsBrowser component, FailureType failure) {
		Log.d("SERVERCONNECTION", "Failed to get the symbols browser: " + failure.toString());
	}

	@Override
	public void on_symbol_added(SymbolsBrowser component, SymbolBase symbol) {
		String name = symbol.get_name();
		// Expands "__Statistics__" in any letter case, and any symbol whose name contains "_std"
		// exactly as written; all other symbols stay unexpanded.
		if (name.equalsIgnoreCase("__Statistics__") || name.contains("_std")) {
			symbol.start_expansion();
		}
		
	}

	@Override
	public void on_symbol_removed(SymbolsBrowser component, SymbolBase symbol) {
		//we don't use this
		
	}

	@Override
	public void on_started(SymbolsBrowser component) {
		if (connInterface != null) {
			connInterface.onSymbolBrowserReady();
		}
		
	}
	
	public SymbolBroker getStationSymbol(String name) {
		SymbolBroker symbol = null;
		
		// Needs a browser from setCommLink. Returns the first case-insensitive name match, cast to
		// SymbolBroker, or null if there is no match.
		for (int i = 0; i < symbolsBrowser.symbols.size(); i++) {
			if (symbolsBrowser.symbols.get(i).get_name().equalsIgnoreCase(name)) {
				symbol = (SymbolBroker)symbolsBrowser.symbols.get(i);
				break;
			}
		}
		
		return symbol;
	}
	public SymbolBase getTableSymbol(String stationName,String tableName) {
		SymbolBase symbol = null;
	
		// A missing station makes this null, and getFieldSymbol likewise returns null when its
		// table is missing.
		SymbolBroker stationSymbol = getStationSymbol(stationName);
		if (stationSymbol != null) {
			for (int i = 0; i < stationSymbol.get_children().size(); i++) {
				if (stationSymbol.get_children().get(i).get_name().equalsIgnoreCase(tableName)) {
					symbol = stationSymbol.get_children().get(i);
					break;
				}
			}
		}
		return symbol;
	}	
	
	public SymbolBase getFieldSymbol(String stationName, String tableName, String fieldName) {
		SymbolBase symbol = null;
		SymbolBase tableSymbol = getTableSymbol(stationName, tableName);
		if (tableSymbol != null) {
			for (int i = 0; i < tableSymbol.get_children().size(); i++) {
				if (tableSymbol.get_children().get(i).get_name().equalsIgnoreCase(fieldName)) {
					symbol = tableSymbol.get_children().get(i);
					break;
				}
			}
		}
		return symbol;
	}
	
	
}
