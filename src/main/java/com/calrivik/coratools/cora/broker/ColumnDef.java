/*
 * Decodes one column's definition from a CsiMessage and answers questions about its shape. read
 * consumes the fields in wire order and rebuilds dimensions and pieces. For types 11 and 16, the
 * last dimension is stored in string_len instead of being kept as an array dimension. The pieces
 * list splits the column into runs, each with a start offset and an element count, which
 * is_scalar, get_elements_count and format_name rely on.
 */
package com.calrivik.coratools.cora.broker;

import com.calrivik.coratools.CsiArrayDimensions;
import com.calrivik.coratools.CsiArrayIndex;
import com.calrivik.coratools.messaging.CsiMessage;

import java.util.ArrayList;
import java.util.List;

public class ColumnDef {
    
    public String name;
    public String description;
    public int data_type;
    public int modifying_cmd;
    public String units;
    public String process;
    public CsiArrayDimensions dimensions = new CsiArrayDimensions();
    public List<Piece> pieces = new ArrayList<Piece>();
    /**
     * For types 11 and 16 this holds the last dimension read; otherwise it is 1.
     */
    public int string_len = 1;

    /**
     * Everything is cleared first, so a reused ColumnDef holds only the new column. A short read
     * throws MessageException and leaves the object partly filled.
     */
    public void read(CsiMessage message) throws CsiMessage.MessageException {
        int i;

        dimensions.clear();
        pieces.clear();
        string_len = 1;

        name = message.read_wstr();
        description = message.read_wstr();
        data_type = message.read_int4();
        modifying_cmd = message.read_int4();
        units = message.read_wstr();
        process = message.read_wstr();

        // dimensions
        int dims_count = message.read_int4();
        for (i = 0; i < dims_count; ++i) {
            int dim_size = message.read_int4();

            switch (data_type) {
            case 11:
            case 16:
                // remove last dim as it is really the length of the string
                if (i + 1 < dims_count) {
                    dimensions.add_dimension(dim_size);
                } else {
                    string_len = dim_size;
                    // make sure we have at least one dimension size
                    if (i == 0) {
                        dimensions.add_dimension(1);
                    }
                }
                break;

            default:
                dimensions.add_dimension(dim_size);
                break;
            }
        }

        // pieces
        int pieces_count = message.read_int4();

        for (i = 0; i < pieces_count; ++i) {
            Piece piece = new Piece();
            CsiArrayIndex index = new CsiArrayIndex();
            // The size is divided by string_len so it counts elements. For example, 60 with
            // string_len 20 gives 3.
            piece.size = message.read_int4() / string_len;

            int index_len = message.read_int4();

            for (int j = 0; j < index_len; ++j) {
                int dim = message.read_int4();

                // remove last dim as it is really the length of the string
                if ((data_type != 11 && data_type != 16) || j + 1 < index_len) {
                    index.append(dim);
                }
            }

            // A piece with no subscripts starts at offset 1.
            if (index.size() > 0) {
                piece.start_index = dimensions.to_offset(index, false);
            } else {
                piece.start_index = 1;
            }
            pieces.add(piece);
        }

        //aliases -- we don't support them. 
        int aliases_count = message.read_int4();
        // The count is read to advance the message; the assertion is checked only when Java
        // assertions are enabled.
        assert (aliases_count == 0);

    }
    
    /**
     * True with no dimensions, or with exactly one piece of size 1. For example, dimensions [5]
     * with a single piece of size 1 counts as scalar.
     */
    public boolean is_scalar() {
        boolean rtn = dimensions.size() == 0;

        if (!rtn) {
            if (pieces.size() == 1) {
                Piece piece = pieces.get(0);

                rtn = piece.size == 1;
            }
        }
        return rtn;
    }

    /**
     * Sums the piece sizes, so a column with no pieces gives 0.
     */
    public int get_elements_count() {
        int rtn = 0;

        for (Piece piece : pieces) {
            rtn += piece.size;
        }
        return rtn;
    }

    /**
     * Appends subscripts only for a non-scalar column and offset above 0. For example, if to_index
     * yields 2 and 3 for name x, the result is x(2,3); otherwise the bare name is returned.
     */
    public String format_name(int offset) {
        StringBuilder rtn = new StringBuilder(name);

        if (!is_scalar() && offset > 0) {
            CsiArrayIndex subscripts = dimensions.to_index(offset, false);

            rtn.append('(');
            for (int i = 0; i < subscripts.size(); i++) {
                if (i > 0) {
                    rtn.append(',');
                }
                rtn.append(subscripts.subscript(i));
            }
            rtn.append(')');
        }
        return rtn.toString();
    }

    /**
     * One run of elements: start_index comes from dimensions.to_offset, or is 1 when the index was
     * empty, and size is the element count after the string_len division.
     */
    public class Piece {

        public int start_index;
        public int size;

    }
 
    
}
