/*
 * Callbacks for indexing stages, one of which carries a count of added records.
 */
package com.calrivik.loggernetmobile;

public interface indexingListener {
	void onInitialRecordsIndexed();
	void onIndexingCompleted();
	void onRecordsAdded(int recordsAdded);
}
