/*
 * Holds one named field value from a data table and turns a ValueBase into display text.
 * UpdateValue copies the name, units, type code and write access from the value, sorts the type
 * code into boolean or floating point, then has setValue format the value with the current
 * precision. Overrides from the configuration (newName, newUnits, precision) are saved by
 * settingsToString and reloaded by RestoreSettings. getFormattedValue adds either the custom or
 * the reported units.
 */
package com.calrivik.loggernetmobile;

import com.calrivik.coratools.cora.broker.ValueBase;

public class numericFieldValue {

	private String parentTable;
	
	private String name;
	private String myValue;
	private String units; // units reported with the value
	
	private int dataType;
	private boolean isBool;
	private boolean isFloat;
	private boolean readOnly;
	private boolean showUnits;
	
	private String newName; // custom name set in the configuration
	private String newUnits; // Custom units set in the configuration
	private int precision; // decimal places shown; -1 for default, -2 for non-float values
	
	public numericFieldValue(String tabName, String fieldName, ValueBase value) {
		parentTable = tabName;
		
		name = fieldName;
		myValue = "";
		units = "";
		
		dataType = -1;
		isBool = false;
		isFloat = false;
		readOnly = true;
		
		showUnits = true;
		
		newName = "";
		newUnits = "";
		precision = -1;
		
		UpdateValue(value);
	}
	
	public numericFieldValue(String settings){
		RestoreSettings(settings);
	}
	
	public void RestoreSettings(String settings){
		// The character class makes the asterisk literal, and the string needs at least five parts
		// in the order settingsToString writes them.
		String[] temp = settings.split("[*]");
		name = temp[0];
		newName = temp[1];
		units = temp[2];
		newUnits = temp[3];
		try{
			// A precision that is not a number falls back to -1, the default.
			precision = Integer.parseInt(temp[4]);
		} catch(NumberFormatException e){
			precision = -1;
		}
	}
	
	public void UpdateValue(ValueBase value) {
		
		if(value != null) {
			name = value.get_formatted_name();
			units = value.get_units();
			dataType = value.get_data_type();
			// The value counts as writable only when its descriptor has a nonzero modifying
			// command.
			readOnly = (value.desc.modifying_cmd == 0);
			// data type codes treated as boolean values
			isBool = dataType == 10 || dataType == 30 ||
					 dataType == 31 || dataType == 17;
			
			// data type codes treated as floating point values
			isFloat = (dataType == 7 || dataType == 8 ||
					   dataType == 8 || dataType == 26 ||
					   dataType == 27 || dataType == 9 ||
					   dataType == 24 || dataType == 18 ||
					   dataType == 25) ? true: false;
			// Non-float types are pinned to -2 here, so setValue passes -2 to format.
			if(!isFloat)
				precision = -2;
			setValue(value);
		}
		else {
			units = "";
			isBool = false;
			isFloat = false;
			dataType = -1;
		}
	}
	public void setValue(ValueBase value)
	{
		// Precision is read only at this point, so a new precision shows after the next setValue
		// call.
		myValue = value.format("yyy/mm/dd hh:mm:ss.nnn", true, precision);
	}
	
	public String getFormattedValue() {
	
		// these data type codes are shown without units
		if(dataType == 14 || dataType == 23 ||
		   dataType == 12 || dataType == 13) {
			return myValue;
		}
		
		else if((units.equalsIgnoreCase("") && newUnits.equalsIgnoreCase("")) || !showUnits) {
			return myValue;
		}
		else {
			// Custom units win, so "12.5" with units "V" and newUnits "mV" gives "12.5 mV".
			if(newUnits.equalsIgnoreCase(""))
				return myValue + " "+  units;
			return myValue + " "+  newUnits;
		}
		
	}
	public String settingsToString(){
		// The order must match the indices that RestoreSettings reads.
		return name + "*" + newName + "*" + units + "*" + newUnits + "*" + precision;
	}
	public String getValue() {
		return myValue;
	}
	
	public String getName() {
		return name;
	}
	
	public String getUnits() {
		return units;
	}
	
	public String getTable() {
		return parentTable;
	}
	
	public int getDataType() {
		return dataType;
	}
	
	public boolean isBoolean() {
		return isBool;
	}
	
	public void setReadOnly(boolean ro) {
		readOnly = ro;
	}
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public void setShowUnits(boolean show) {
		showUnits = show;
	}
	
	public boolean getShowUnits() {
		return showUnits;
	}
	
	public void setNewName(String nName) {
		newName = nName;
	}
	
	public String getNewName() {
		return newName;
	}
	
	public void setNewUnits(String nUnits) {
		newUnits = nUnits;
	}
	
	public String getNewUnits() {
		return newUnits;
	}
	
	public void setPrecision(int nPrecision) {
		// Float precision is clamped to -1..7, so 9 becomes 7 and -5 becomes -1, while non-float
		// values always get -2.
		if(!isFloat){
			precision = -2;
			return;
		}
		if(nPrecision <= -1)
			nPrecision = -1;
		else if(nPrecision > 7)
			nPrecision = 7;
		precision = nPrecision;
	}
	
	public int getPrecision() {
		return precision;
	}
	
	public void setMyValue(String value){
		myValue = value;
	}

	public String getMyValue(){
		return myValue;
	}
	
}
