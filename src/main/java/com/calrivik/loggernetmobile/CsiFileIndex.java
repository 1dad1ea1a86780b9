/*
 * Keeps, for each data file name, a list of record offsets and an indexed flag, shared through one
 * lazily created instance. setFile picks or creates the entry for a file and makes it current.
 * add, get and getRowCount then work only on that current entry. The name-based methods look
 * entries up on their own without changing the current one. Lookups scan the list in order,
 * comparing names with equals.
 */
package com.calrivik.loggernetmobile;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CsiFileIndex {

    // Per-file record offset indices, keyed by the file name.
    private List<Pair> indices = new ArrayList<Pair>();

    public static CsiFileIndex mInstance = null;

    /**
     * Creates the shared instance on the first call, and returns that same object on every later
     * call.
     */
    public static CsiFileIndex getInstance()
    {
        if (mInstance == null) {
            mInstance = new CsiFileIndex();
        }

        return mInstance;
    }

    private InnerIndex currentIndex;
    private int index;

    /**
     * Call this before add, get or getRowCount, since they act only on the entry chosen here. The
     * loop does not stop at a match, so if names repeat, the last matching pair wins.
     */
    public void setFile(String filename) {
        this.index = filename.hashCode();
        this.currentIndex = null;

        for(int i = 0; i < this.indices.size(); i++) {
            Object j = this.indices.get(i).getL();
            if (filename.equals(j)) {
                this.currentIndex = (InnerIndex)(this.indices.get(i).getR());
            }
        }

        // No entry exists for this name, so an empty index is appended and becomes current.
        if (this.currentIndex == null) {
            this.currentIndex = new InnerIndex();
            Integer ii = new Integer(this.index);
            Pair p = new Pair(filename, this.currentIndex);
            this.indices.add(p);
        }
    }

    /**
     * Returns null for an unknown name. Unlike setFile, it leaves currentIndex as it was.
     */
    public InnerIndex getIndex (String filename)
    {
        this.index = filename.hashCode();
        InnerIndex fileIndex = null;

        for(int i = 0; i < this.indices.size(); i++) {
            Pair p = this.indices.get(i);
            Object j = p.getL();
            if (filename.equals(j)) {
                fileIndex = (InnerIndex)(p.getR());
            }
        }

        return fileIndex;
    }

    public void setFileIndexed(String filename, boolean indexed) {
        InnerIndex fileIndex = this.getIndex(filename);
        if (fileIndex != null) {
            fileIndex.setIndexed(indexed);
        }
    }

    /**
     * An unknown file counts as not indexed.
     */
    public boolean isFileIndexed(String filename) {
        InnerIndex fileIndex = this.getIndex(filename);
        boolean result = false;

        if (fileIndex != null) {
            result = fileIndex.indexingComplete();
        }

        return result;
    }

    /**
     * Removes only the first pair whose name matches; currentIndex is not touched here.
     */
    public void releaseIndex (String filename) {
        this.index = filename.hashCode();
        Integer j = new Integer(this.index);
        for (int i = 0; i < this.indices.size(); i++) {
            Pair p = this.indices.get(i);

            if (filename.equals(p.getL())) {
                this.indices.remove(i);
                break;
            }
        }
    }

    public int getRowCount()
    {
        int i = 0;

        if (this.currentIndex != null) {
            i = this.currentIndex.offsets.size();
        }

        return i;
    }

    public void add (int offset)
    {
        if (this.currentIndex != null) {
            this.currentIndex.add(offset);
        }
    }

    /**
     * Yields 0 when no file has been selected, and also for an out-of-range record.
     */
    public int get (int recordNumber)
    {
        return ((this.currentIndex != null) ? this.currentIndex.get(recordNumber) : 0);
    }

    private class Pair<L, R>
    {
        private L l;
        private R r;

        public Pair(L l, R r)
        {
            this.l = l;
            this.r = r;
        }

        public L getL()
        {
            return l;
        }

        public R getR()
        {
            return r;
        }

        public void setL(L l)
        {
            this.l = l;
        }

        public void setR(R r) { this.r = r; }
    }

    /**
     * Offsets are kept in the order they were added, so record n is the offset from the (n+1)th
     * add call.
     */
    private class InnerIndex
    {
        public List<Integer> offsets = Collections.synchronizedList(new ArrayList<Integer>());
        public boolean indexed = false;

        public void add (int offset)
        {
            offsets.add(Integer.valueOf(offset));
        }

        public int get (int recordNumber)
        {
            int offset = 0;

            // Example: after three adds the size is 3, so records 0 to 2 are valid. get(3) logs a
            // message and returns 0.
            if ((recordNumber >= 0) && (recordNumber < offsets.size())) {
                offset = offsets.get(recordNumber);
            } else {
                Log.i("CsiFileIndex", "recordNumber out of bounds");
            }

            return offset;

        }

        public boolean indexingComplete() {
            return this.indexed;
        }

        public void setIndexed(boolean isIndexed) {
            this.indexed = isIndexed;
        }
    }

}
