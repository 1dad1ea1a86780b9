package com.calrivik.coratools;

import java.util.ArrayList;
import java.util.List;

/**
 * The sizes of an array's dimensions. Offsets are 1-based and, as CsiArrayIndex's subscripts, the
 * last subscript varies fastest unless fastest_first asks for the first.
 */
public class CsiArrayDimensions {

    private List<Integer> dims = new ArrayList<Integer>();

    public void add_dimension(int dim_size) {
        dims.add(dim_size);
    }

    public void clear() {
        dims.clear();
    }

    public int size() {
        return dims.size();
    }

    /** The 1-based linear offset of the element at index; e.g. (2,3) in 4 x 5 gives 8. */
    public int to_offset(CsiArrayIndex index, boolean fastest_first) {
        int rtn = 0;
        int count = Math.min(index.size(), dims.size());
        for (int i = 0; i < count; ++i) {
            int pos = fastest_first ? count - 1 - i : i;
            rtn = rtn * Math.max(dims.get(pos), 1) + (index.subscript(pos) - 1);
        }
        return rtn + 1;
    }

    /** The subscripts of the element at a 1-based linear offset; the inverse of to_offset. */
    public CsiArrayIndex to_index(int offset, boolean fastest_first) {
        CsiArrayIndex rtn = new CsiArrayIndex();
        int remaining = offset - 1;
        int[] subscripts = new int[dims.size()];
        for (int i = dims.size() - 1; i >= 0; --i) {
            int pos = fastest_first ? dims.size() - 1 - i : i;
            int dim_size = Math.max(dims.get(pos), 1);
            subscripts[pos] = remaining % dim_size + 1;
            remaining /= dim_size;
        }
        for (int subscript : subscripts)
            rtn.append(subscript);
        return rtn;
    }
}
