/*
 * Callbacks a collection run reports: per-table updates, errors, completion, invalid table
 * definitions, and overall start and finish.
 */
package com.calrivik.loggernetmobile;

public interface CollectListenerInterface 
{
	void CollectTableUpdate(TableProps table);
	void CollectTableDefsInvalid();
	void CollectTableError(TableProps table);
	void CollectTableComplete(TableProps table);
	void CollectionStarted();
	void CollectionComplete(String message);
}
