/*
 * Builds and parses the binary messages exchanged over a CsiConn: a body is appended with the
 * add_* methods, framed by write, and read back field by field through the read_* methods. Every
 * integer is big-endian. On the wire a message is a 4-byte total length, then session_no,
 * message_type and the body, and that length counts the two header ints plus the body but not
 * itself. A received message is built from the bytes after the length prefix, and read_index walks
 * its body, so reads must follow the order the sender used for its add_* calls.
 */
package com.calrivik.coratools.messaging;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.Utils;

import java.io.UnsupportedEncodingException;

public class CsiMessage {

	/** Total length of message */
	public int get_length() { return storage_len + 8; }
	
	/** Length of data stored in the message */
	public int get_body_len() { return storage_len; }
	
	/** Constructor for a message to be sent */
	public CsiMessage(int session_no_, int message_type_) {
		session_no = session_no_;
		message_type = message_type_;
		read_index = 0;
		// storage starts with 128 bytes of room, and storage_len, not the array size, marks where
		// the body ends.
		storage_len = 0;
		storage = new byte[128];
	}
	
	/** Constructor for a message that has been received */
	public CsiMessage(byte[] buff, int offset, int message_len) {
		
		// message_len counts the 8 header bytes but not the length prefix, so a message_len of 20
		// yields a 12-byte body copied from offset + 8.
		storage = new byte[message_len - 8];
		storage_len = message_len - 8;
		
		// buff at offset must begin with session_no, so the caller has already consumed the 4-byte
		// total length.
		session_no = read_int(buff, offset);
		message_type = read_int(buff, offset + 4);
		
		if (storage_len > 0) {
			System.arraycopy(buff, offset + 8, storage, 0, storage_len);
		}
	}
	
	/** Public members */
	public int session_no;
	public int message_type;
	/**
	 * read_index is the next body byte to read, and each successful read_* advances it by the
	 * bytes it consumed.
	 */
	public int read_index;
	
	/** Reset message read pointer to beginning */
	public void reset() { read_index = 0; }
	
	/** Skip data in reading, stopping at the end of the message */
	public void move_past(int skip) { if (read_index + skip < storage_len) read_index += skip; else read_index = storage_len;}
	
	/** Reserve additional bytes in message storage */
	public void reserve(int additional) {
		if (storage == null) storage = new byte[additional];
		else if (storage_len + additional >= storage.length) {
			byte[] temp = new byte[storage_len + (additional * 2)];
			System.arraycopy(storage, 0, temp, 0, storage_len);
			storage = temp;
		}
	}
	
    /** integer r/w routines **/
    /**************************/
	protected static void write_int(byte[] buff, int offset, int value) {
		// Stores value big-endian, so 0x01020304 becomes the bytes 01 02 03 04 starting at offset.
		buff[offset++] = (byte)((value >> 24) & 0xFF);
		buff[offset++] = (byte)((value >> 16) & 0xFF);
		buff[offset++] = (byte)((value >> 8) & 0xFF);
		buff[offset++] = (byte)(value & 0xFF);
	}
	
    protected static int read_int(byte[] buff, int offset) {
        // Each byte is masked after shifting because Java bytes are signed; without the masks a
        // byte such as 0x80 would sign-extend and overwrite the higher bytes.
        int rtn = ((buff[offset++] << 24) & 0xFF000000) | ((buff[offset++] << 16) & 0x00FF0000) | ((buff[offset++] << 8) & 0x0000FF00) | (buff[offset++] & 0x000000FF);
        return rtn;
    }
	
    /** Message header r/w routines **/
    /*********************************/
	/** Write message to buffer, offset specifies start address of message */
	public int write(byte[] buff, int offset) {
		// write total length
		int total_len = get_length();
		// buff needs room for get_length() + 4 bytes from offset, since total_len does not count
		// the length prefix itself.
		write_int(buff, offset + 0, total_len);
		write_int(buff, offset + 4, session_no);
		write_int(buff, offset + 8, message_type);
		
		if (storage_len > 0) System.arraycopy(storage, 0, buff, offset + 12, storage_len);
		
		// Returns the bytes written including the prefix: a 10-byte body gives a length field of
		// 18 and a result of 22.
		return total_len + 4;
	}
	
	// add_*
	public void add_bool(boolean value) { reserve(1); storage[storage_len++] = (byte)(value ? 0xFF: 0x00); }
	public void add_int1(byte value) { reserve(1); storage[storage_len++] = (byte)(value & 0xFF); }
	public void add_uint1(int value) { reserve(1); storage[storage_len++] = (byte)(value & 0xFF); }
	public void add_int2(short value) { reserve(2); storage[storage_len++] = (byte)((0xFF00 & (int)value)>>8); storage[storage_len++] = (byte)(0xFF & (int)value); }
	public void add_uint2(int value) { reserve(2); storage[storage_len++] = (byte)((0xFF00 & value)>>8); storage[storage_len++] = (byte)(0xFF & value); }
	public void add_int4(int value) { reserve(4); storage[storage_len++] = (byte)((0xFF000000 & value)>>24); storage[storage_len++] = (byte)((0x00FF0000 & value)>>16); storage[storage_len++] = (byte)((0x0000FF00 & value)>>8); storage[storage_len++] = (byte)(0x000000FF & value); }
	/**
	 * Takes a long so values up to 0xFFFFFFFF fit; only the low 32 bits are written.
	 */
	public void add_uint4(long value) { reserve(4); storage[storage_len++] = (byte)(0xFF & ((value)>>24)); storage[storage_len++] = (byte)(0xFF & ((value)>>16)); storage[storage_len++] = (byte)(0xFF & ((value)>>8)); storage[storage_len++] = (byte)(0xFF & ((value))); }
	public void add_int8(long value) { reserve(8); storage[storage_len++] = (byte)(0xFF & ((value)>>56)); storage[storage_len++] = (byte)(0xFF & ((value)>>48)); storage[storage_len++] = (byte)(0xFF & ((value)>>40)); storage[storage_len++] = (byte)(0xFF & ((value)>>32)); storage[storage_len++] = (byte)(0xFF & ((value)>>24)); storage[storage_len++] = (byte)(0xFF & ((value)>>16)); storage[storage_len++] = (byte)(0xFF & ((value)>>8)); storage[storage_len++] = (byte)(0xFF & ((value))); }
	public void add_str(String value) { 
		try {
			// The body gets a 4-byte UTF-8 byte count followed by the bytes, so the prefix counts
			// bytes, not characters.
			byte[] temp = value.getBytes("UTF8");
			reserve(temp.length + 4);
			add_uint4(temp.length);
			System.arraycopy(temp, 0, storage, storage_len, temp.length);
			storage_len += temp.length;

		} catch (UnsupportedEncodingException e) {
			// If the encoding lookup throws, an empty string is written so the reader still finds
			// a valid zero length.
			add_uint4(0);
		}
	}

	public void add_wstr(String value) {
		// The prefix counts UTF-16 chars and each char takes two big-endian bytes, so "ab" becomes
		// 00 00 00 02 00 61 00 62.
		add_uint4(value.length());
		reserve(value.length() * 2);
		for (int nIndex = 0; nIndex < value.length(); nIndex++) {
			add_uint2(value.charAt(nIndex));
		}
	}
	
	/**
	 * Float and double travel as their raw IEEE 754 bits and are rebuilt bit for bit by read_float
	 * and Double.longBitsToDouble on the same bits.
	 */
	public void add_float(float value) { add_int4(Float.floatToRawIntBits(value)); }
	public void add_double(double value) { add_int8(Double.doubleToRawLongBits(value)); }
	/**
	 * A stamp is carried as the long from get_elapsed and rebuilt by read_stamp through the
	 * LoggerDate(long) constructor.
	 */
	public void add_stamp(LoggerDate value) { add_int8(value.get_elapsed()); }
	/**
	 * add_bstr prefixes the data with its length, while add_block appends raw bytes that the
	 * reader must size itself when calling read_block.
	 */
	public void add_bstr(byte[] buff, int offset, int buff_len) { reserve(buff_len + 4); add_uint4(buff_len); System.arraycopy(buff, offset, storage, storage_len, buff_len); storage_len += buff_len; }
	public void add_block(byte[] buff, int offset, int buff_len) { reserve(buff_len); System.arraycopy(buff, offset, storage, storage_len, buff_len); storage_len += buff_len; }
	
	/**
	 * offset is relative to the body start, so a value written earlier by add_int4 can be
	 * overwritten once it is known, for example a count placed before the items it counts.
	 */
	public void replace_int4(int offset, int value) { write_int(storage, offset, value); }

	// read_*
	
	/** Info on failure to read something from a message */
	public class MessageException extends Exception {}
    	
	/**
	 * Number of body bytes not yet read; every read_* checks it first and throws MessageException
	 * before touching storage when too few remain.
	 */
	public int whats_left() { return storage_len - read_index; }
	
	public boolean read_bool() throws MessageException { if (whats_left() < 1) throw new MessageException(); return (storage[read_index++] == 0 ? false : true); }
	public byte read_int1() throws MessageException {if (whats_left() < 1) throw new MessageException(); return (byte)(storage[read_index++] & 0xFF); }
	public short read_uint1() throws MessageException {if (whats_left() < 1) throw new MessageException(); return (short)(storage[read_index++] & 0xFF); }
	/**
	 * The result is signed: bytes FF FE read as -2, while read_uint2 reads the same bytes as
	 * 65534.
	 */
	public short read_int2() throws MessageException {
		if (whats_left() < 2) throw new MessageException();
		short b1 = (short)storage[read_index++];
		short b2 = (short)storage[read_index++];
		short rtn = (short)(((b1 & 0xFF) << 8) | (b2 & 0xFF));
		return rtn;
	}
    
	public int read_uint2() throws MessageException {
		if (whats_left() < 2) throw new MessageException();
		int b1 = ((int)storage[read_index++]);
		int b2 = ((int)storage[read_index++]);
		int rtn = (((b1 & 0xFF) << 8) + (b2 & 0xFF));
		return rtn;
	}
	
    public int read_int4() throws MessageException {
		if (whats_left() < 4) throw new MessageException();
		int b1 = ((int)storage[read_index++]);
		int b2 = ((int)storage[read_index++]);
		int b3 = ((int)storage[read_index++]);
		int b4 = ((int)storage[read_index++]);
		int rtn = ((b1 & 0xFF) << 24) |((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 8) | (b4 & 0xFF);
		return rtn;
    }
    
	/**
	 * Returned as long so the bytes FF FF FF FF read as 4294967295 rather than -1.
	 */
	public long read_uint4() throws MessageException {
		if (whats_left() < 4) throw new MessageException();
		long b1 = ((long)storage[read_index++]);
		long b2 = ((long)storage[read_index++]);
		long b3 = ((long)storage[read_index++]);
		long b4 = ((long)storage[read_index++]);
		long rtn = ((0xFF & b1) << 24) |((0xFF & b2) << 16) | ((0xFF & b3) << 8) | (0xFF & b4);
		
		return rtn;
    }
	
    public float read_float() throws MessageException { int int_val = read_int4(); return Float.intBitsToFloat(int_val); }

    public long read_int8() throws MessageException {
		if (whats_left() < 8) throw new MessageException();
		long b1 = ((long)storage[read_index++]);
		long b2 = ((long)storage[read_index++]);
		long b3 = ((long)storage[read_index++]);
		long b4 = ((long)storage[read_index++]);
		long b5 = ((long)storage[read_index++]);
		long b6 = ((long)storage[read_index++]);
		long b7 = ((long)storage[read_index++]);
		long b8 = ((long)storage[read_index++]);
		long rtn = ((0xFF & b1) << 56) |((0xFF & b2) << 48) | ((0xFF & b3) << 40) | ((0xFF & b4) << 32) | ((0xFF & b5) << 24) | ((0xFF & b6) << 16) | ((0xFF & b7) << 8) | (0xFF & b8);
		return rtn;
    }
	
	public String read_str() throws MessageException {
		// The length is read as a signed int, so a prefix with its top bit set counts as negative
		// and is rejected; on that failure, as on a too-short body, the four length bytes have
		// already been consumed.
		int len = read_int4();
		if (len < 0 || whats_left() < len) throw new MessageException();
		String rtn;

		// Decoding is handed to Utils.decode_utf8 over the len bytes at read_index, and read_index
		// then moves past them.
		rtn = Utils.decode_utf8(storage, read_index, len);
		read_index += len;
		
		return rtn;
	}

	public String read_wstr() throws MessageException {
		int len = read_int4();
		// Each char needs two bytes, so the remaining byte count is halved before it is compared
		// with the char count.
		if (len < 0 || whats_left() / 2 < len) throw new MessageException();
		StringBuilder rtn = new StringBuilder();
		for (int count = 0; count < len; count++) {
			char ch = (char)read_uint2();
			rtn.append(ch);
		}
		return rtn.toString();
	}

	public LoggerDate read_stamp() throws MessageException {
		long temp = read_int8();
		return new LoggerDate(temp);
	}
	
	public byte[] read_bstr() throws MessageException {
		int len = read_int4();
		if (len < 0 || whats_left() < len) throw new MessageException();
		byte[] rtn = new byte[len];
		System.arraycopy(storage, read_index, rtn, 0, len);
		read_index += len;
		return rtn;
	}
	
	
	/**
	 * Reads a fixed number of unprefixed bytes, the counterpart of add_block; a zero length yields
	 * an empty array.
	 */
	public byte[] read_block(int len) throws MessageException {
		if (len < 0 || whats_left() < len) throw new MessageException();
		byte[] rtn = new byte[len];
		System.arraycopy(storage, read_index, rtn, 0, len);
		read_index += len;
		return rtn;
	}

	/**
	 * Fills the start of the caller's array instead of allocating, and block_len may be smaller
	 * than block.length.
	 */
	public void read_block(byte[] block, int block_len) throws MessageException {
		if (block_len < 0 || whats_left() < block_len || block_len > block.length) throw new MessageException();
		System.arraycopy(storage, read_index, block, 0, block_len);
		read_index += block_len;
	}

	/** Storage member */	
	private byte[] storage;
	/**
	 * storage_len is the body length in use, which can be less than storage.length after reserve
	 * grows the array.
	 */
	private int storage_len;
}
