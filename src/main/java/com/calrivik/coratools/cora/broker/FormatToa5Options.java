/*
 * Holds TOA5 formatting choices as bits of one long, namely time stamp, record number and
 * midnight-as-2400, each read and changed through its own getter and setter.
 */
package com.calrivik.coratools.cora.broker;

public class FormatToa5Options {
	/**
	 * Each flag is a separate bit, so flags combine with | and get_options returns them packed
	 * together.
	 */
	public final long option_include_time_stamp = 0x1;
	public final long option_include_record_no = 0x2;
	public final long option_midnight_is_2400 = 0x4;
	
	private long options;
	
	/**
	 * Time stamps and record numbers are on by default and midnight-as-2400 is off, which gives
	 * options 0x3.
	 */
	public FormatToa5Options() {
		options = option_include_time_stamp | option_include_record_no;
	}
	
	public FormatToa5Options(long options_) {
		options = options_;
	}

	public FormatToa5Options(FormatToa5Options other) {
		options = other.options;
	}
	
	public long get_options() { return options; }
	
	public boolean get_include_time_stamp() {
		return (options & option_include_time_stamp) != 0L;
	}
	public boolean get_include_record_no() {
		return (options & option_include_record_no) != 0L;
	}
	public boolean get_midnight_is_2400() {
		return (options & option_midnight_is_2400) != 0L;
	}
	
	/**
	 * Each setter touches only its own bit and returns this, so calls can be chained.
	 */
	public FormatToa5Options set_include_time_stamp(boolean value) {
		if (value)
			options |= option_include_time_stamp;
		else
			options &= ~option_include_time_stamp;
		return this;
	}
	
	public FormatToa5Options set_include_record_no(boolean value) {
		if (value)
			options |= option_include_record_no;
		else
			options &= ~option_include_record_no;
		return this;
	}
	
	public FormatToa5Options set_midnight_is_2400(boolean value) {
		if (value)
			options |= option_midnight_is_2400;
		else
			options &= ~option_midnight_is_2400;
		return this;
	}

}
