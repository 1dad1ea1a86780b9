/*
 * Describes each known data type code by its size in bytes and in bits and by three name strings,
 * and answers lookups by code through a linear scan of one static table. Each lookup takes the
 * first table row whose code matches. Code 0x8 appears on two rows, so the row named CsiFs3, with
 * 3 bytes, is the one that is found. An unknown code gives false, 0 or null rather than an
 * exception.
 */
package com.calrivik.coratools;

public class CsiTypes {

    /**
     * Row order matters because lookups stop at the first match. Bit lengths are mostly 8 times
     * the byte length, but CsiBool8, CsiAscii and CsiAsciiZ list 1 bit for 1 byte, and CsiAsciiZ
     * has a null tob1_name.
     */
    private static final type_info[] types = new type_info[]{
            new type_info (0x1, 1, 8, "CsiUInt1", "BYTE", "xsd:unsignedByte"),
            new type_info (0x2, 2, 16, "CsiUInt2", "USHORT", "xsd:unsignedShort"),
            new type_info (0x15, 2, 16, "CsiUInt2Lsf", "USHORT", "xsd:short"),
            new type_info (0x3, 4, 32, "CsiUInt4", "LONG", "xsd:unsignedInt"),
            new type_info (0x16, 4, 32, "CsiUInt4Lsf", "ULONG", "xsd:unsignedInt"),
            new type_info (0x4, 1, 8, "CsiInt1", "INT1", "xsd:byte"),
            new type_info (0x5, 2, 16, "CsiInt2", "SHORT", "xsd:short"),
            new type_info (0x13, 2, 16, "CsiInt2Lsf", "SHORT", "xsd:short"),
            new type_info (0x6, 4, 32, "CsiInt4", "LONG", "xsd:int"),
            new type_info (0x14, 4, 32, "CsiInt4Lsf", "LONG", "xsd:int"),
            new type_info (0x20, 8, 64, "CsiInt8", "LONG", "xsd:long"),
            new type_info (0x21, 8, 64, "CsiInt8Lsf", "LONG", "xsd:long"),
            new type_info (0x7, 2, 16, "CsiFs2", "FP2", "xsd:float"),
            new type_info (0x8, 3, 24, "CsiFs3", "IEEE4", "xsd:float"),
            new type_info (0x1a, 4, 32, "CsiFs4", "IEEE4", "xsd:float"),
            new type_info (0x1b, 4, 32, "CsiFsf", "IEEE4", "xsd:float"),
            new type_info (0x8, 4, 32, "CsiFp4", "IEEE4", "xsd:float"),
            new type_info (0x9, 4, 32, "CsiIeee4", "IEEE4", "xsd:float"),
            new type_info (0x18, 4, 32, "CsiIeee4Lsf", "IEEE4", "xsd:float"),
            new type_info (0x12, 8, 64, "CsiIeee8", "IEEE8", "xsd:double"),
            new type_info (0x19, 8, 64, "CsiIeee8Lsf", "IEEE8", "xsd:double"),
            new type_info (0xa, 1, 8, "CsiBool", "BOOL", "xsd:boolean"),
            new type_info (0x1e, 2, 16, "CsiBool2", "BOOL", "xsd:boolean"),
            new type_info (0x1f, 4, 32, "CsiBool4", "BOOL", "xsd:boolean"),
            new type_info (0x11, 1, 1, "CsiBool8", "BOOL", "xsd:boolean"),
            new type_info (0xc, 4, 32, "CsiSec", "SecNano", "xsd:dateTime"),
            new type_info (0xd, 6, 48, "CsiUSec", "SecNano", "xsd:dateTime"),
            new type_info (0xe, 8, 64, "CsiNSec", "SecNano", "xsd:dateTime"),
            new type_info (0x17, 8, 64, "CsiNSecLsf", "SecNano", "xsd:dateTime"),
            new type_info (0x1d, 8, 64, "CsiLgrDate", "SecNano", "xsd:dateTime"),
            new type_info (0x1c, 8, 64, "CsiLgrDateLsf", "SecNano", "xsd:dateTime"),
            new type_info (0xb, 1, 1, "CsiAscii", "ASCII", "xsd:string"),
            new type_info (0x10, 1, 1, "CsiAsciiZ", null, "xsd:string")
    };

    /**
     * These codes match the table's codes so callers can pass them to the lookups. type_unknown
     * (0) has no row, so is_type_code(0) is false and type_len(0) is 0.
     */
    public static final int type_unknown = 0x0;
    public static final int type_uint1 = 0x1;
    public static final int type_uint2 = 0x2;
    public static final int type_uint2_lsf = 0x15;
    public static final int type_uint4 = 0x3;
    public static final int type_uint4_lsf = 0x16;
    public static final int type_int1 = 0x4;
    public static final int type_int2_lsf = 0x13;
    public static final int type_int2 = 0x5;
    public static final int type_int4 = 0x6;
    public static final int type_int4_lsf = 0x14;
    public static final int type_int8 = 0x20;
    public static final int type_int8_lsf = 0x21;
    public static final int type_fs2 = 0x7;
    public static final int type_fs3 = 0x8;
    public static final int type_fs4 = 0x1a;
    public static final int type_fsf = 0x1b;
    /**
     * This has the same value as type_fs3, so lookups with either constant return the CsiFs3 row
     * (3 bytes, 24 bits).
     */
    public static final int type_fp4 = 0x8;
    public static final int type_ieee4 = 0x9;
    public static final int type_ieee4_lsf = 0x18;
    public static final int type_ieee8 = 0x12;
    public static final int type_ieee8_lsf = 0x19;
    public static final int type_bool = 0xa;
    public static final int type_bool2 = 0x1e;
    public static final int type_bool4 = 0x1f;
    public static final int type_bool8 = 0x11;
    public static final int type_sec = 0xc;
    public static final int type_usec = 0xd;
    public static final int type_nsec = 0xe;
    public static final int type_nsec_lsf = 0x17;
    public static final int type_logger_date_lsf = 0x1c;
    public static final int type_logger_date = 0x1d;
    public static final int type_ascii = 0xb;
    public static final int type_asciiz = 0x10;

    /**
     * One table row, whose fields are final and set only by this constructor.
     */
    private static class type_info {
        public type_info(int type, int len, int len_bits, String name, String tob1_name, String xml_name) {
            this.type = type;
            this.len_bytes = len;
            this.len_bits = len_bits;
            this.name = name;
            this.tob1_name = tob1_name;
            this.xml_name = xml_name;
        }
        final int type;
        final int len_bytes;
        final int len_bits;
        final String name;
        final String tob1_name;
        final String xml_name;
    }

    public static boolean is_type_code(int type_code) {
        boolean rtn = false;
        // The loop ends as soon as one match sets rtn.
        for (int i = 0; (i < types.length) && !rtn; ++i) {
            if (types[i].type == type_code)
                rtn = true;
        }
        return rtn;
    }

    /**
     * Returns the byte length of the first matching row; for example, type_len(type_ieee8) gives
     * 8. No row has length 0, so a result of 0 means the code is unknown.
     */
    public static int type_len(int code) {
        int rtn = 0;
        for (int i = 0; i < types.length; ++i) {
            if (types[i].type == code) {
                rtn = types[i].len_bytes;
                break;
            }
        }
        return rtn;
    }

    /**
     * Uses the same scan as type_len but returns bits, so type_len_bits(type_bool8) is 1.
     */
    public static int type_len_bits(int code) {
        int rtn = 0;
        for (int i = 0; i < types.length; ++i) {
            if (types[i].type == code) {
                rtn = types[i].len_bits;
                break;
            }
        }
        return rtn;
    }

    public static String type_name(int code) {
        String rtn = null;
        // The loop ends once rtn is non-null. Every row has a name, so this takes the first match,
        // and an unknown code gives null.
        for (int i = 0; (i < types.length) && (rtn == null); ++i) {
            if (types[i].type == code)
                rtn = types[i].name;
        }
        return rtn;
    }
}
