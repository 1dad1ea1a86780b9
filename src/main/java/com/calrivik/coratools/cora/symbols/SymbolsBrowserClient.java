package com.calrivik.coratools.cora.symbols;

import com.calrivik.coratools.cora.ClientBase;

/**
 * Callbacks from SymbolsBrowser. They are invoked through the event queue or the broker lister,
 * never from start().
 */
public interface SymbolsBrowserClient 
{
	// Enumerate the error types that can be returned in the on_failure message
	// 
	public enum FailureType
	{
		failure_unknown, failure_logon, failure_security,
		failure_session, failure_unsupported;

		// Use the same text as the matching ClientBase failure
		//
		@Override
		public String toString()
		{
			// Each value reports the text of the ClientBase failure of the same name, so both
			// enums read identically.
			String rtn;
			switch(this)
			{
				case failure_logon:
					rtn = ClientBase.CorabaseFailureType.failure_logon.toString();
					break;
				case failure_security:
					rtn = ClientBase.CorabaseFailureType.failure_security.toString();
					break;
				case failure_session:
					rtn = ClientBase.CorabaseFailureType.failure_session.toString();
					break;
				case failure_unsupported:
					rtn = ClientBase.CorabaseFailureType.failure_unsupported.toString();
					break;
				default:
					rtn = ClientBase.CorabaseFailureType.failure_unknown.toString();
					break;
			}
			return rtn;
		}
	}

	
	//----------------------------------------------------------------------------------
	// Various events that tell us about the state of the component
	//----------------------------------------------------------------------------------
	//
		
	// on_started() is called to notify the client that the component is ready
	// for active use.
	// 
	void on_started(SymbolsBrowser browser);

	// on_failure() is called after the component has failed and has been
	// shut down.
	// 
	void on_failure(SymbolsBrowser browser, FailureType failure);

	//----------------------------------------------------------------------------------
	// Occur whenever a symbol is added to or removed from the browser's list
	//----------------------------------------------------------------------------------
	//
	void on_symbol_added(SymbolsBrowser browser, SymbolBase symbol);

	/**
	 * On a rename the same object is reported removed and then added again, carrying its new name.
	 */
	void on_symbol_removed(SymbolsBrowser browser, SymbolBase symbol);
}
