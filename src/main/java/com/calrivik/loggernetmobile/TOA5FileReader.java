/*
 * Opens a TOA5 data file, parses its four header lines (environment, field names, units,
 * processes) and records the byte position where the data begins. generate_index then either
 * reuses an index already held by the shared CsiFileIndex or starts indexingThread, which records
 * the position of each newline after that point and reports completion through the Handler, so the
 * listener runs on the thread that built this reader. get_record and get_element use two
 * neighbouring offsets to load one row's bytes through raFile into buf, and read splits them into
 * the shared values list. The static canAppend compares a data file's header with a header string
 * without building a reader.
 */
package com.calrivik.loggernetmobile;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TOA5FileReader implements Handler.Callback, RecordCollectionDelegate, FileReader {
	
	public String file_dir;
	public String file_name;
	/**
	 * Written by indexingThread and read by other threads, hence volatile; it holds the newline
	 * count minus one, so it is -1 when no newline follows the data start.
	 */
	public volatile long row_count = 0;
	public int field_count = 0;
	
	/**
	 * Channel position after the four header reads; indexing starts counting bytes here.
	 */
	private volatile long data_offset = 0;
	public AtomicBoolean file_indexed = new AtomicBoolean(false);
	private indexingListener fileIndexingListener = null;
	/**
	 * Scratch buffer that holds one row's bytes; a row slice must fit within its 8192 bytes.
	 */
	byte[] buf = new byte[8192];
	
	/**
	 * Shared index looked up by file name; setFile selects whose offsets later get and add calls
	 * use, so it is set again before indexing or reuse.
	 */
	private CsiFileIndex offsets = CsiFileIndex.getInstance();
	
	private FileInputStream inFile = null;
	private FileChannel fc = null;
	private RandomAccessFile raFile = null;
	
	Charset charset = Charset.forName("UTF-8");
	CharsetDecoder charsetDecoder = charset.newDecoder();
	
	public String file_type;
	public String station_name;
	public String model_name;
	public String serial_no;
	public String os_version;
	public String dld_name;
	public String dld_sig;
	public String table_name;
	
	public List<String> field_names;
	public List<String> field_units;
	public List<String> field_processes;
	/**
	 * Result of the latest read call; get_record returns this same list, so its contents change on
	 * the next row read.
	 */
	public List<String> values;
	
	private Handler handler;
	
	private CsiCsvParser parser;
	private indexingThread indexThread = null;
	
	public TOA5FileReader(String fileDir, String filename) {
		file_dir = fileDir;
		file_name = filename;
		
		// Handler(Callback) binds to the constructing thread's Looper, which is where
		// handleMessage and the listener callbacks run.
		handler = new Handler(this);
		
		values = new LinkedList<String>();
		
		File directoryFile = new File(file_dir);
		File file = new File(directoryFile, file_name);
		offsets.setFile(file_name);
		
		if (file.exists()) {
			try {
				inFile = new FileInputStream(file);
				fc = inFile.getChannel();
			
				parser = new CsiCsvParser();
				
				if (parser != null) {
					try {
						// The first line is the environment line; fields 1 to 7 after the "TOA5"
						// marker are station, model, serial, OS, program name, program signature
						// and table.
						parser.read(inFile);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Eight fields make a TOA5 header line, as canAppend also asks.
					if (parser.values.size() >= 8) {
		
						file_type = parser.values.get(0);
						if (file_type.equals("TOA5")) {
							station_name = parser.values.get(1);
							model_name = parser.values.get(2);
							serial_no = parser.values.get(3);
							os_version = parser.values.get(4);
							dld_name = parser.values.get(5);
							dld_sig = parser.values.get(6);
							table_name = parser.values.get(7);
		
							try {
								// The next three lines are field names, units and processes, in
								// that order; field_count follows the names line.
								parser.read(inFile);
								field_names = new LinkedList<String>(parser.values);
								field_count = field_names.size();
								
								parser.read(inFile);
								field_units = new LinkedList<String>(parser.values);
								
								parser.read(inFile);
								field_processes = new LinkedList<String>(parser.values);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
		
							// The channel shares the stream's position, so after the four header
							// reads it gives the offset of the data section.
							fc = inFile.getChannel();
							try {
								data_offset = fc.position();
							} catch (IOException e) {
								e.printStackTrace();
							}
					
							try {
								// Separate random-access handle used to seek to rows; it is opened
								// only when the first field is TOA5.
								raFile = new RandomAccessFile(file, "r");
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
	    
	    	// indexingThread sends this both when indexing ends and when the file cannot be
	    	// opened; the listener must already be registered.
	    	case 410 : { // indexing completed
	    		fileIndexingListener.onIndexingCompleted();
	    		return true;
	    	}
	    	
	    	case 411 : { // initial records indexed
	    		fileIndexingListener.onInitialRecordsIndexed();
	    		return true;
	    	}
	    	
		}
		return false;
	}
	
	/**
	 * Scans the data section byte by byte on its own thread, using the outer data_offset, offsets
	 * and handler.
	 */
	class indexingThread extends Thread {
		String file_dir;
		String file_name;

		public indexingThread(String fileDir, String filename) {
			file_dir = fileDir;
			file_name = filename;
		}
		
		public void run() {
			File file;
			BufferedInputStream inFile = null;
			long inFilePos;
			int record_no = 0;
			
			File directoryFile = new File(file_dir);
			file = new File(directoryFile, file_name);
			offsets.setFile(file_name);

			try {
				inFile = new BufferedInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(410);	// nothing to index: no rows
				return;
			}
			

			try {
				// Moves past the header so that inFilePos, which starts at data_offset, matches
				// the true file position.
				inFile.skip(data_offset);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			int b = 0;
			
			inFilePos = data_offset;
			try {
				// A zero from available() is taken as the end of the file.
				while (inFile.available() > 0) {
					b = inFile.read();
					if (b == 10) {
						record_no++;
						// Stores the absolute position of each '\n'; e.g. with data_offset 200 and
						// newlines at 260 and 330, offsets holds 260 and 330 and row_count becomes
						// 1.
						offsets.add((int) inFilePos);
					}
					inFilePos++;
				}
				row_count = record_no - 1; // ignore last one since we don't know
											// if it is valid yet
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			file_indexed = new AtomicBoolean(true);
			// Marks the file in the shared index so a later generate_index for the same name takes
			// the reuse branch.
			offsets.setFileIndexed(file_name, true);
			
			handler.sendEmptyMessage(410);
		}
	}
	
	@Override
	public void generate_index(Context cxt) {
		// Both branches call the listener: the reuse branch directly on this thread, the other
		// through message 410.
		if (!offsets.isFileIndexed(file_name)) {
			
			indexThread = new indexingThread(file_dir, file_name);
			indexThread.start();
		} else {
			offsets.setFile(file_name);
			// Subtracts one as indexingThread does, so both paths give the same row_count.
			row_count = offsets.getRowCount() - 1;
			fileIndexingListener.onIndexingCompleted();
		}
	}
	
	public void cancel_indexing() {
		if (indexThread != null) {
			indexThread.interrupt();
		}
	}
	
	/**
	 * Decodes buf as UTF-8 and splits its first line into comma-separated fields: state 0 skips
	 * leading CR and LF, 1 reads unquoted text, 2 is inside double quotes where commas are kept,
	 * and 3 ignores everything after the line ends.
	 */
	public void read(int bufSize) {
		Charset charset = null;
	    CharsetDecoder decoder = null;
	    CharBuffer charBuffer = null;
	    ByteBuffer byteBuffer = null;
	    int ch = 0;
	    int last_ch = 0;
		int state = 0;
		StringBuilder value = new StringBuilder();
		byteBuffer = ByteBuffer.wrap(buf);

	    // The CharBuffer's capacity of bufSize caps how many characters are decoded from the whole
	    // 8192-byte buf.
	    charBuffer = CharBuffer.allocate (bufSize);
	    charset = Charset.forName("UTF-8");
	    decoder = charset.newDecoder();
	    decoder.decode(byteBuffer, charBuffer, true);
		values.clear();
		// rewind sets the position to zero but keeps the limit at capacity, so the loop below
		// walks all bufSize slots.
		charBuffer.rewind();
		for (int i = 0; i < charBuffer.length(); i++) {
			ch = charBuffer.charAt(i);
			switch (state) {
				case 0 : {
					if ((ch == '\r') || (ch == '\n')) {
						// eat any leading line terminators
					} else {
						state = 1;
						i--;	// the next pass takes this same char in state 1
					}
					break;
				}
				
				case 1 : {
					// The quote only changes state and is not kept in the value.
					if (ch == '"') { // " -- avoid syntax highlighting issue
						state = 2;
					} else if (ch == ',') {
						values.add(value.toString());
						value.setLength(0);
					} else if ((ch != '\r') && (ch != '\n')) {
						value.appendCodePoint(ch);
					} else {
						values.add(value.toString());
						value.setLength(0);
						state = 3;
					}
					break;
				}
				
				case 2 : {
					if (ch == '"') { // " -- avoid syntax highlighting issue
						if (last_ch == '\\') {
							value.appendCodePoint(ch);
						} else {
							state = 1;
						}
					} else {
						value.appendCodePoint(ch);
					}
					break;
				}
			}
		}
		// A slice with no trailing line terminator never reaches state 3, so its last field is
		// added here; e.g. "\n1,2.5" yields "1" at the comma and "2.5" here.
		if (value.length() > 0) values.add(value.toString());
	}
	
	@Override
	public String get_element(int row, int col) {
		String s = "";
		// A row at or beyond row_count or a column at or beyond field_count returns the empty
		// string.
		if ((row < row_count) && (col < field_count)) {
			int row_offset;
			FileChannel fc = inFile.getChannel();
			
			int buf_size = 0;
			
			row_offset = offsets.get(row);
			if (row == row_count) {
				try {
					buf_size = (int) fc.size() - offsets.get(row);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// The slice runs from this row's stored newline up to the next one, so it holds
				// that newline followed by the row's text.
				buf_size = offsets.get(row + 1) - offsets.get(row);
			}

			try {
				// Starts one byte past the stored newline, so the slice begins with the row's
				// text.
				raFile.seek(row_offset + 1);
				raFile.read(buf, 0, buf_size);
				read(buf_size);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// col is checked only against field_count, so a row with fewer fields than the header
			// makes this get throw.
			s = values.get(col);
		}
		return s;
	}
	
	@Override
	public List<String> get_record(int row) {
		int row_offset;
		
		int buf_size = 0;
		
		row_offset = offsets.get(row);
		// For the last indexed row the slice runs to the end of the file.
		if (row == row_count) {
			try {
				buf_size = (int) fc.size() - offsets.get(row);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			buf_size = offsets.get(row + 1) - offsets.get(row);
		}

		try {
			// The slice begins with the stored newline, which state 0 in read skips.
			raFile.seek(row_offset);
			raFile.read(buf, 0, buf_size);

			read(buf_size);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returns the shared values list, not a copy; callers must copy it before reading another
		// row.
		return values;
	}
	
	@Override
	public List<String> getFieldNames() {
		return field_names;
	}
	
	@Override
	public void listenToIndexingEvents(indexingListener listener) {
		fileIndexingListener = listener;
	}
	
	@Override
	public long getRowCount() {
		return row_count;
	}

	@Override
	public int getFieldCount() {
		// Counts field_names, which is filled only when the constructor read a TOA5 header.
		return field_names.size();
	}

	public void close() {
		try {
			if (inFile != null) {
				inFile.close();
				// Releases this file's entry in the shared index only when the stream was opened.
				offsets.releaseIndex(file_name);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Positive values allow appending, negative ones refuse it and zero is an unknown error;
	 * canAppend returns true only for positive results.
	 */
	public static enum CanAppendResults {
		data_file_can_append_unknown_error(0),
		data_file_can_append_success(1),
		data_file_can_append_with_warnings(2),
		data_file_can_append_with_severe_warnings(3),
		
		data_file_can_append_open_failure(-1),
		data_file_can_append_incompatible_types(-2),
		data_file_can_append_incompatible_headers(-3),
		data_file_invalid_file_type(-4);
		
		int value;
		public int getValue() {
			return value;
		}

		private CanAppendResults(int value) {
			this.value = value;
		}
		
	}
	
	/**
	 * Reads the first four lines of the data file and of the header string in step and compares
	 * them line by line.
	 */
	public static boolean canAppend(String dataFileName, String header) {
		CanAppendResults result = CanAppendResults.data_file_can_append_success;
		
		FileInputStream dataFile;
		InputStream headerFile;
		try {
			dataFile = new FileInputStream(new File(dataFileName));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		try {
			headerFile = new ByteArrayInputStream(header.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		
		CsiCsvParser line = new CsiCsvParser();
		CsiCsvParser headerLine = new CsiCsvParser();
		
		try {
			line.read(dataFile);
			headerLine.read(headerFile);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if ((line.values.size() >= 8) && (headerLine.values.size() >= 8)) {
			// Either side not starting with TOA5, ignoring case, is a type mismatch.
			if (!line.values.get(0).equalsIgnoreCase("TOA5") || !headerLine.values.get(0).equalsIgnoreCase("TOA5")) {
				result = CanAppendResults.data_file_can_append_incompatible_types;
			} else { // same TOA version
				// Differences in model, serial, OS, program name or signature only give warnings;
				// station and table are checked afterwards and overwrite that with severe
				// warnings, and both stay positive.
				if (!line.values.get(2).equalsIgnoreCase(headerLine.values.get(2))) // same model name?
					result = CanAppendResults.data_file_can_append_with_warnings;
				if (!line.values.get(3).equalsIgnoreCase(headerLine.values.get(3))) // same serial number?
					result = CanAppendResults.data_file_can_append_with_warnings;
				if (!line.values.get(4).equalsIgnoreCase(headerLine.values.get(4))) // same OS version?
					result = CanAppendResults.data_file_can_append_with_warnings;
				if (!line.values.get(5).equalsIgnoreCase(headerLine.values.get(5))) // same program name?
					result = CanAppendResults.data_file_can_append_with_warnings;
				if (!line.values.get(6).equalsIgnoreCase(headerLine.values.get(6))) // same program signature?
					result = CanAppendResults.data_file_can_append_with_warnings;

				if (!line.values.get(1).equalsIgnoreCase(headerLine.values.get(1))) // same station name
					result = CanAppendResults.data_file_can_append_with_severe_warnings;
				if (!line.values.get(7).equalsIgnoreCase(headerLine.values.get(7))) // same table name
					result = CanAppendResults.data_file_can_append_with_severe_warnings;
				
				try {
					line.read(dataFile);
					headerLine.read(headerFile);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

				// Field names must match in count and in each name ignoring case; a mismatch sets
				// incompatible, and the result.getValue() > 0 condition then ends the loop.
				if (line.values.size() != headerLine.values.size()){
					result = CanAppendResults.data_file_can_append_incompatible_headers;
				} else {
					List<String> fieldNames = line.values;
					for (int i = 0; ((result.getValue() > 0) && (i < line.values.size())); i++){
						if (!line.values.get(i).equalsIgnoreCase(headerLine.values.get(i))){
							result = CanAppendResults.data_file_can_append_incompatible_headers;
						}
					}

					// Units and then processes are checked against the name count; a differing
					// value in any column not named TIMESTAMP or RECORD gives severe warnings,
					// which still allow appending.
					if (result.getValue() > 0) {
						try {
							line.read(dataFile);
							headerLine.read(headerFile);
						} catch (Exception e) {
							e.printStackTrace();
							return false;
						}

						if ((fieldNames.size() != line.values.size()) || (fieldNames.size() != headerLine.values.size())) {
							result = CanAppendResults.data_file_can_append_incompatible_headers;
						} else {
							for (int i = 0; ((result.getValue() > 0) && (i < line.values.size())); i++){
								if (!fieldNames.get(i).equalsIgnoreCase("TIMESTAMP") && !fieldNames.get(i).equalsIgnoreCase("RECORD")) {
									if (!line.values.get(i).equalsIgnoreCase(headerLine.values.get(i))){
										result = CanAppendResults.data_file_can_append_with_severe_warnings;
									}
								}
							}
						}
						
						try {
							line.read(dataFile);
							headerLine.read(headerFile);
						} catch (Exception e) {
							e.printStackTrace();
							return false;
						}

						if ((fieldNames.size() != line.values.size()) || (fieldNames.size() != headerLine.values.size())) {
							result = CanAppendResults.data_file_can_append_incompatible_headers;
						} else {
							for (int i = 0; ((result.getValue() > 0) && (i < line.values.size())); i++){
								if (!fieldNames.get(i).equalsIgnoreCase("TIMESTAMP") && !fieldNames.get(i).equalsIgnoreCase("RECORD")) {
									if (!line.values.get(i).equalsIgnoreCase(headerLine.values.get(i))){
										result = CanAppendResults.data_file_can_append_with_severe_warnings;
									}
								}
							}
						}
					}

				}
			}
		} else {
			// Fewer than eight fields on either first line refuses the append.
			result = CanAppendResults.data_file_can_append_incompatible_headers;
		}

		// E.g. a station-name mismatch gives 3 and returns true; a renamed field gives -3 and
		// returns false.
		return (result.getValue() > 0);
	}

}
