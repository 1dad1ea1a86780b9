package com.calrivik.loggernetmobile;

import android.content.Context;

/**
 * A reader indexes the storage card; callers learn it has finished only through the listener.
 */
public interface FileReader {
    void listenToIndexingEvents(indexingListener listener); //lets the caller listen for when the reader is finished indexing

    void generate_index(Context context); //indexes the storage card
}
