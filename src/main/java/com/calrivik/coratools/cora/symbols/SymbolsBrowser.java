package com.calrivik.coratools.cora.symbols;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.cora.lgrnet.BrokerLister;
import com.calrivik.coratools.cora.lgrnet.BrokerListerClient;
import com.calrivik.coratools.cora.lgrnet.BrokerListerEntry;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiRouter;

import java.util.ArrayList;
import java.util.List;

/**
 * Exposes the brokers as top-level symbols and resolves dotted names against them. It moves from
 * standby to delegate on start(), and to active once the base session is ready.
 */
public class SymbolsBrowser extends ClientBase implements CsiEventReceiver, BrokerListerClient
{
	BrokerLister brokers;

	// Our state variables and exposed objects
	//
	private enum state_type { state_standby, state_delegate, state_active }

	public List<SymbolBase> symbols = new ArrayList<SymbolBase>();
	private state_type my_state = state_type.state_standby;
	private boolean brokers_started = false;
	SymbolsBrowserClient client = null;
	
	public boolean start(SymbolsBrowserClient client_, CsiRouter router)
	{
		// Verify the user parameters and that we're in standby mode
		// 
		boolean rtn = false;
		// A null client, or a call when not in standby, returns false and changes nothing.
		if (client_ != null && my_state == state_type.state_standby)
		{
			// Set state variables
			// 
			client = client_;
			my_state = state_type.state_delegate;

			// Poll the components and get things started
			// 
			rtn = super.start(router);
			// A failed base start goes through finish(), which puts the browser back in standby
			// and drops the client.
			if (!rtn)
				finish();
		}

		return rtn;
	}

	public boolean start(SymbolsBrowserClient client_, ClientBase other_client, boolean own_logon)
	{
		// Verify the user parameters and that we're in standby mode
		// 
		boolean rtn = false;
		if (client_ != null && my_state == state_type.state_standby)
		{
			// Set state variables
			// 
			client = client_;
			my_state = state_type.state_delegate;

			// Poll the components and get things started
			// 
			rtn = super.start(other_client,  own_logon);
			if (!rtn)
				finish();
		}
			
		return rtn;
	}

	
	//-----------------------------------------------------------
	// Declaration and implementation of our expansion methods
	//-----------------------------------------------------------
	//
	private class Expansion
	{
		public String symbol_name;
		public List<String> unexpanded;
		public SymbolBase resolved;
		public SymbolExpandClient client;	// who to notify
		
		/**
		 * Splits the name on unescaped dots. A backslash before a dot keeps the dot; before any
		 * other character both are kept. For example, "a\.b.c" gives ["a.b", "c"] and "a\x.b"
		 * gives ["a\x", "b"]. A trailing lone backslash is dropped.
		 */
		public Expansion(String name)
		{
			symbol_name = name;
			unexpanded = new ArrayList<String>();
			resolved = null;
			client = null;
			
			// Break the symbol into its component parts
			// 
			String part = "";
			boolean escape = false; 
			for (int i = 0; i < name.length(); ++i)
			{
				char ch = name.charAt(i);
				if (escape)
				{
					// an escaped '.' is kept as part of the name
					// instead of splitting it
					// 
					if (ch == '.')
						part += '.';
					else
					{
						part += '\\';
						part += ch;
					}
					escape = false;
				}
				else if (ch == '\\')
					escape = true;
				else if (ch == '.')
				{
					unexpanded.add(part);
					part = "";
				}
				else
					part += ch;
			}
			// Only a non-empty last part is added, so "a.b." gives ["a", "b"], but "a..b" keeps an
			// empty middle part. An empty name gives no parts.
			if (part.length() > 0)
				unexpanded.add(part);
		}
	}
	
	private List<Expansion> expansions = new ArrayList<Expansion>();

	public void expand_symbol(String symbol_name, SymbolExpandClient expand_client)
	{
		// Create a new expansion structure then note which client it 
		// came from and add it to our list of expansions
		//
		Expansion expansion = new Expansion(symbol_name);
		expansion.client = expand_client;
		expansions.add(expansion);
		
		// Processing is deferred through the event queue, so on_symbol_expanded never runs inside
		// this call. In standby the event is ignored and the request stays queued.
		on_expansion_complete();	// as if it were already finished
	}

	void on_expansion_complete()
	{
		// Post ourself an event that processes the pending expansions
		//
		CsiEvent.create_and_post(event_expansion_complete_id, this);
	}

	/**
	 * Distinguishes this event from event_failure_id in receive().
	 */
	private static final int event_expansion_complete_id = 2;
	
	//----------------------------------------------------------------------------------
	// The following methods are called directly by the user of this object.
	//----------------------------------------------------------------------------------
	//

	public void finish()
	{
		// Repeated calls are harmless. Pending expansions are kept across finish().
		if (my_state != state_type.state_standby)
		{
			// Clear any retained variables 
			//
			client = null;
			// Standby is set first, so events still queued for us are ignored by receive().
			my_state = state_type.state_standby;
			brokers_started = false;

			// Clear our symbols completely
			// 
			for (SymbolBase symbol : symbols)
				symbol.clear();
			symbols.clear();

			// Release our reference to the broker lister, if we have one
			// 
			if (brokers != null)
				brokers.finish();
			brokers = null;

			// Tell ClientBase that he can clean up now
			// 
			super.finish();
		}
	}

	protected void on_corabase_ready()
	{
		// The broker lister shares our session (this as other_client) and does not log on itself.
		my_state = state_type.state_active;
		
		// Kick off the polling of our component objects
		// 
		brokers = new BrokerLister();
		brokers.start(this, this, false);
	}

	@Override
	public void receive(CsiEvent ev) 
	{
		// Carry out the specified processing
		//
		if (my_state != state_type.state_standby)
		{
			if (ev.event_id == event_failure_id)
			{
				// Keep the client since finish() clears it
				// 
				SymbolsBrowserClient report = client;
				// The cast holds because only event_failure carries event_failure_id.
				event_failure event = (event_failure)ev;
				finish();
				
				// Notify our client of the failure
				// 
				report.on_failure(this, event.failure);
			}
			else if (ev.event_id == event_expansion_complete_id && brokers_started)
				do_next_expansion();
		}
	}

	//----------------------------------------------------------------------------------
	// Failure reporting
	//----------------------------------------------------------------------------------
	//

	static private final int event_failure_id = 1;

	private class event_failure extends CsiEvent
	{
		SymbolsBrowserClient.FailureType failure;

		public event_failure(SymbolsBrowser browser, SymbolsBrowserClient.FailureType failure_)
		{
			event_id = event_failure_id;
			receiver = browser;
			failure = failure_;
		}
	}
	
	/**
	 * Failure is posted rather than reported here, so finish() and the client callback run from
	 * the event queue.
	 */
	protected void on_corabase_failure(CorabaseFailureType failure_)
	{
		SymbolsBrowserClient.FailureType failure;
		switch(failure_)
		{
			case failure_unsupported:
			{
				failure = SymbolsBrowserClient.FailureType.failure_unsupported;
				break;
			}
			case failure_session:
			{
				failure = SymbolsBrowserClient.FailureType.failure_session;
				break;
			}
			case failure_security:
			{
				failure = SymbolsBrowserClient.FailureType.failure_security;
				break;
			}
			case failure_logon:
			{
				failure = SymbolsBrowserClient.FailureType.failure_logon;
				break;
			}
			default:
			{
				failure = SymbolsBrowserClient.FailureType.failure_unknown;
				break;
			}
		}
		
		new event_failure(this, failure).post();
	}

	//----------------------------------------------------------------------------------
	// BrokerListerClient interface implementation
	//----------------------------------------------------------------------------------
	//

	@Override
	public void on_failure(BrokerLister component, BrokerListerClient.FailureType failure_) 
	{
		SymbolsBrowserClient.FailureType failure;
		switch(failure_)
		{
			case failure_unsupported:
			{
				failure = SymbolsBrowserClient.FailureType.failure_unsupported;
				break;
			}
			case failure_session:
			{
				failure = SymbolsBrowserClient.FailureType.failure_session;
				break;
			}
			case failure_security:
			{
				failure = SymbolsBrowserClient.FailureType.failure_security;
				break;
			}
			case failure_logon:
			{
				failure = SymbolsBrowserClient.FailureType.failure_logon;
				break;
			}
			default:
			{
				failure = SymbolsBrowserClient.FailureType.failure_unknown;
				break;
			}
		}

		new event_failure(this, failure).post();
	}

	@Override
	public void on_started(BrokerLister component) 
	{
		brokers_started = true;
		// Notify our client
		// 
		client.on_started(this);
		// Retry pending expansions now that the broker symbols exist.
		on_expansion_complete();
	}

	@Override
	public void on_broker_added(BrokerLister component, BrokerListerEntry entry) 
	{
		// Create a symbol for the broker
		//
		SymbolBroker symbol = new SymbolBroker(entry);
		// Brokers are roots: they have no parent.
		symbol.parent = null;
		symbol.browser = this;
		
		// Then add it to our list of symbols and
		// notify our client
		//
		symbols.add(symbol);
		client.on_symbol_added(this, symbol);
	}

	@Override
	public void on_broker_deleted(BrokerLister component, BrokerListerEntry entry) 
	{
		for (int i = 0; i < symbols.size(); ++i)
		{
			// The cast relies on every top-level symbol being a SymbolBroker, which
			// on_broker_added ensures.
			SymbolBroker symbol = (SymbolBroker)symbols.get(i);
			if (symbol.entry.broker_id == entry.broker_id)
			{
				// Delete the actual symbol and notify
				// our client of the change
				// 
				symbols.remove(i);
				client.on_symbol_removed(this,  symbol);
				symbol.clear();
				break;
			}
		}
	}

	@Override
	public void on_broker_renamed(BrokerLister component, BrokerListerEntry entry, String old_name) 
	{
		for (int i = 0; i < symbols.size(); ++i)
		{
			// Find the matching broker
			//
			SymbolBroker symbol = (SymbolBroker)symbols.get(i);
			if (symbol.entry.broker_id == entry.broker_id)
			{
				// Report the previous entry as removed, rename it
				// and then report it as added again
				// 
				client.on_symbol_removed(this, symbol);
				// The same object is renamed and its state cleared. browser is assigned again
				// after clear().
				symbol.name = entry.name;
				symbol.clear();
				symbol.browser = this;
				client.on_symbol_added(this, symbol);
				break;
			}
		}		
	}

	
	//----------------------------------------------------------------------------------
	// Implementation of private methods to carry-out the actual expansion
	//----------------------------------------------------------------------------------
	//

	private void do_next_expansion() 
	{
		// Process any requested expansions
		// 
		ArrayList<Expansion> temp_expansions = new ArrayList<Expansion>(expansions);
		// Iterates over a copy, because finished expansions are removed from the list and a client
		// callback may add new ones.
		for (Expansion expansion : temp_expansions)
		{
			// Expand this symbol as far as possible
			// 
		    while (expansion.unexpanded.size() > 0)
		    {
		    	// Search through the symbol level by level for a matching symbol until
		    	// there are no more symbols or we've found one that we can fully-expand
		    	//
		    	List<SymbolBase> candidates = symbols; 
		    	// After a partial match, the next part is looked up among the last resolved
		    	// symbol's children.
		    	if (expansion.resolved != null)
		    		candidates = expansion.resolved.children;

		    	// Try to match the next unexpanded portion of the symbol name
		    	//
		    	String unexpanded = expansion.unexpanded.get(0);
		    	boolean found = false;
		    	for (SymbolBase candidate : candidates)
		    	{
		    		// Matching ignores case. The first matching candidate wins.
		    		if (unexpanded.compareToIgnoreCase(candidate.name) == 0)
		    		{
		    			// Record the fact that we resolved this part of the name
		    			// and set it as our resolved symbol before continuing
		    			// on to the next portion of the name.
		    			// 
						expansion.unexpanded.remove(0);
						expansion.resolved = candidate;
						found = true;
						
						// If the newly matched symbol has no children, start expanding it
						// in the background; we'll wait until expanded since there may 
						// be more of the symbol that we need to match
						// 
						if (expansion.resolved.children.size() == 0 &&
						     expansion.resolved.can_expand())
							expansion.resolved.start_expansion();

						// Keep trying to match the name components
						//
						break;
		    		}
		    	}
		    	
		    	// If no symbol matched above, wait while the last resolved symbol
		    	// is still expanding; otherwise this symbol just isn't there
		    	//
		    	if (!found)
		    	{
			    	// A miss is final when nothing was resolved, or the last symbol cannot expand,
			    	// or it has finished expanding. The result is then null. While it is still
			    	// expanding, the remaining parts are kept and a later event retries.
			    	SymbolBase resolved = expansion.resolved;
		    		if (resolved == null || 
		    			(resolved.can_expand() && !resolved.is_expanding()) ||
		    			!resolved.can_expand())
		    		{
		    			expansion.resolved = null;
		    			expansion.unexpanded.clear();
		    			break;
		    		}
		    		else
		    			break;
		    	}
		    }
		    
		    // If we matched the full name or there are no names matched, notify our
		    // client and remove the name from our list; otherwise keep going since
		    // we're in the midst of expanding a symbol via the broker
		    // 
		    if (expansion.unexpanded.size() == 0 && (expansion.resolved == null || 
		    										 !expansion.resolved.is_expanding()))
		    {
		    	// A null resolved means the name was not found. A full match whose last symbol is
		    	// still expanding waits for a later event.
		    	expansion.client.on_symbol_expanded(this, expansion.symbol_name, expansion.resolved);
		    	expansions.remove(expansion);
		    }
		}
	}
}
