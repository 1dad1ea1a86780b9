/*
 * Loads a file of fixed-layout binary records into memory when constructed, parses each one into a
 * combined_type holding header values, scaled time series samples and spectrum values, and keeps
 * them in order in dataList. It then serves one chosen record as a single-column table through the
 * RecordCollectionDelegate methods: setCurrentRep picks the record and setItemType picks whether
 * the rows are spectra or samples. setCurrentRep must run before any row or count query, because
 * current_data starts out null.
 */
package com.calrivik.loggernetmobile;

import com.calrivik.coratools.messaging.CsiMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class VWFileReader implements RecordCollectionDelegate {

	enum vwItemType {
		spectra,
		samples
	}
	enum vw_rows {
		vw_row_time_stamp,
		vw_row_begin_freq,
		vw_row_end_freq,
		vw_row_excite_voltage,
		vw_row_frequency,
		vw_row_peak_amplitude,
		vw_row_signal_to_noise,
		vw_row_noise_frequency,
		vw_row_decay,
		vw_row_thermistor,
		vw_row_graph_spectra,
		vw_row_graph_samples,

		vw_rows_count
	}
	
	/**
	 * Holds one parsed record; both arrays are sized from the outer reader's
	 * time_series_samples_count, which gives 4096 samples and 2048 spectrum values.
	 */
	public class combined_type {
		long version;
		long time_stamp;

		long sample_count;
		long spectra_count;
		float sample_rate;
		float lsb_weight;
		int begin_frequency;
		int end_frequency;
		int excite_voltage;
		int channel_and_mux;

		float peak_frequency;
		float peak_amplitude;
		float signal_to_noise;
		float noise_frequency;
		float decay;
		float thermistor;
		float[] spectra = new float[time_series_samples_count / 2];
		float[] samples = new float[time_series_samples_count];
	}
	
	public class time_series_type {
		long version;
		long time_stamp;

		long samples_count;
		float sample_rate;
		float lsb_weight;
		int begin_frequency;
		int end_frequency;
		int excite_voltage;
		int channel_and_mux;

		float frequency;
		float peak_amplitude;
		float signal_to_noise;
		float noise_frequency;
		float decay;
		float thermistor;
		int[] samples = new int[time_series_samples_count];
	}
	
	public class spectrum_type {
		long version;
		long time_stamp;

		long spectra_count;
		float sample_rate;
		float lsb_weight;
		int begin_frequency;
		int end_frequency;
		int excite_voltage;
		int channel_and_mux;

		float frequency;
		float peak_amplitude;
		float signal_to_noise;
		float noise_frequency;
		float decay;
		float thermistor;
		float[] spectra = new float[time_series_samples_count / 2];
	}
	
	public String file_dir;
	public String file_name;
	public combined_type current_data = null;
	/**
	 * Both are zero-based indexes; after loading, rep_count is the index of the last record, or -1
	 * for an empty file.
	 */
	public int current_rep = 0;
	public int rep_count = 0;
	/**
	 * Replaced by a new list on every get_record call.
	 */
	public List<String> values;
	public vwItemType item_type = vwItemType.spectra;
	
	/**
	 * The 52 in each size is the record header that read_combined reads: five 4-byte values, four
	 * 2-byte values and six floats. With 4096 samples the sizes are 16436, 8244 and 24628 bytes.
	 */
	int time_series_samples_count = 4096;
	int time_series_size = time_series_samples_count * 4 + 52;
	int spectrum_size = time_series_samples_count * 2 + 52;
	int combined_size = time_series_samples_count * 6 + 52;

	/**
	 * Holds the whole file's bytes; read_combined uses them up in order, so records are parsed
	 * strictly one after another.
	 */
	private CsiMessage byteBuffer;

	public List<combined_type> dataList = new LinkedList<combined_type>();
	
	public VWFileReader(String fileDir, String filename) throws IOException {
		file_dir = fileDir;
		file_name = filename;


		File directoryFile = new File(file_dir);
		File file = new File(directoryFile, file_name);
		
		BufferedInputStream inFile = null;

		try {
			inFile = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			throw e1;
		}
		
		byte buff[];
		try {
			buff = new byte[inFile.available()];
			inFile.read(buff);
		} finally {
			inFile.close();
		}

		// Wraps the bytes in a CsiMessage whose read_* calls and whats_left drive the parse loop
		// below.
		byteBuffer = new CsiMessage(0, 0);
		byteBuffer.add_block(buff, 0, buff.length);
		byteBuffer.reset();
		
		rep_count = -1;
		
		// Parses records until no bytes remain; each pass adds one record, even one that a read
		// error cut short.
		while(byteBuffer.whats_left() > 0) {
			rep_count++;
			combined_type data = read_combined();
			dataList.add(data);
		}
	}

	/**
	 * An index above rep_count is ignored and the previous selection stays in place.
	 */
	public void setCurrentRep(int rep) {
		if(rep <= rep_count) {
			current_rep = rep;
			current_data = dataList.get(rep);
		}
	}

	public void setItemType(vwItemType item_type) {
		this.item_type = item_type;
	}
	
	@Override
	public String get_element(int row, int col) {
		String element = null;
		
		switch(item_type) {
		case spectra:
		    // A row at or past the current count gives null instead of a value.
		    if (row < current_data.spectra_count) {
		    	element = String.format("%f", current_data.spectra[row]);
		    }	
			break;
		case samples:
		    if (row < current_data.sample_count) {
		    	element = String.format("%f", current_data.samples[row]);
		    }	
			break;
		default:
			break;
		}
		
	   return element;
	}

	@Override
	public List<String> get_record(int row) {
		values = new LinkedList<String>();
		
		switch(item_type) {
		case spectra:
			values.add(String.format("%f", current_data.spectra[row]));
			break;
		case samples:
			values.add(String.format("%f", current_data.samples[row]));
			break;
		default:
			break;
		}

	    return values;
	}

	@Override
	public long getRowCount() {
	   long row_count = 0;
	   switch(item_type) {
		case spectra:
			row_count = current_data.spectra_count;
			break;
		case samples:
			row_count = current_data.sample_count;
			break;
		default:
			break;
	   }
	   
	   return row_count;
	}

	@Override
	public int getFieldCount() {
		return 1;
	}

	@Override
	public List<String> getFieldNames() {
	
		List<String> fieldNames = new LinkedList<String>();
		
		switch(item_type) {
		case spectra:
			fieldNames.add("Spectra");
			break;
		case samples:
			fieldNames.add("Samples");
			break;
		default:
			break;
		}
		return fieldNames;
	}
	
	private combined_type read_combined() {
		long l;
		float f;
		combined_type data = new combined_type();
		
		try { 
			
		// version
		byteBuffer.read_uint4();

		// The stored time stamp is the read value times 1,000,000,000; l is a long, so the product
		// is computed in long arithmetic.
		l = byteBuffer.read_int4();
		data.time_stamp = l * 1000000000;

		// One count sets both lengths: a count of 4096 gives 4096 samples and 2048 spectrum
		// values.
		l = byteBuffer.read_uint4();
		data.spectra_count  = l;
		data.spectra_count /= 2;
		data.sample_count = l;

		f = byteBuffer.read_float();
		data.sample_rate = f;
		
		float lsb_weight = byteBuffer.read_float();

		int i = byteBuffer.read_uint2();
		data.begin_frequency = i;
		
		i = byteBuffer.read_uint2();
		data.end_frequency = i;

		i = byteBuffer.read_uint2();
		// Codes 0, 1 and 2 map to 5, 12 and 2; any other code leaves excite_voltage at 0.
		switch(i) {
		case 0:
			data.excite_voltage = 5;
			break;
		case 1:
			data.excite_voltage = 12;
			break;
		case 2:
			data.excite_voltage = 2;
			break;
		}

		i = byteBuffer.read_uint2();
		data.channel_and_mux = i;
		
		f = byteBuffer.read_float();
		data.peak_frequency = f;
		
		f = byteBuffer.read_float();
		data.peak_amplitude = f;
		
		f = byteBuffer.read_float();
		data.signal_to_noise = f;
		
		f = byteBuffer.read_float();
		data.noise_frequency = f;
		
		f = byteBuffer.read_float();
		data.decay = f;
		
		f = byteBuffer.read_float();
		data.thermistor = f;

		// Each raw 4-byte integer is multiplied by the LSB weight, which is kept in a local and
		// not stored in data.lsb_weight, so samples are stored already scaled; both loops stop
		// early if fewer than 4 bytes remain.
		for (int sample = 0; sample < data.sample_count && byteBuffer.whats_left() >= 4; sample++) {
			data.samples[sample] = lsb_weight * byteBuffer.read_int4();
		}

		// Spectrum values follow all of the samples in the byte stream, so they are read only
		// after the sample loop ends.
		for (int spectrum = 0; spectrum < data.spectra_count && byteBuffer.whats_left() >= 4; spectrum++) {
			data.spectra[spectrum] = byteBuffer.read_float();
		}

		} catch(Exception e) {
			// Any read error ends this record early and skips what is left of the file; the partly
			// filled record is still returned and added to the list.
			e.printStackTrace();
			byteBuffer.move_past(byteBuffer.whats_left());
		}
		
		return data;	
	}
}
