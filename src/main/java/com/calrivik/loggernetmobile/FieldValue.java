/*
 * Holds one table field's metadata and current value for display and editing. It keeps the name
 * and units reported by the data source and separate user overrides; the getters return an
 * override when it is non-empty and the reported value otherwise. setDataType sorts the type code
 * into floating-point, integer or boolean. For non-float codes it also forces precision to -2,
 * which FieldOptionsDialog reads as "hide precision". Parcelable support lets instances travel
 * through bundles, with the private Parcel constructor reading fields in the order writeToParcel
 * writes them.
 */
package com.calrivik.loggernetmobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.coratools.cora.symbols.SymbolBase;
import com.calrivik.coratools.cora.symbols.SymbolBrokerTableField;

public class FieldValue implements Parcelable
{
  /**
   * Rebuilds instances through the private Parcel constructor; Android looks up this field by name
   * when unparcelling.
   */
  public static final Parcelable.Creator<FieldValue> CREATOR =
	new Parcelable.Creator<FieldValue>()
  {
	public FieldValue createFromParcel(Parcel in)
	{
	  return new FieldValue(in);
	}

	public FieldValue[] newArray(int size)
	{
	  return new FieldValue[size];
	}
  };


  private int dataType;
  private String name;
  private String units;
  public String value;
  public boolean selected;
  public boolean isBoolean;
  private boolean isFloat;
  private boolean isInt;
  private boolean readOnly;
  public int listIndex;
  private String customName;
  private String customUnits;
  private int precision;
  private int maxLength;
  boolean isClassicInlocs;

  /**
   * When isClassicInlocs is false, field must be a SymbolBrokerTableField or the cast throws. When
   * it is true, only the name is used and the field becomes a writable type-8 float with no units.
   */
  public FieldValue(SymbolBase field, boolean isClassicInlocs)
  {
	this.isClassicInlocs = isClassicInlocs;

	if (!this.isClassicInlocs)
	{
	  SymbolBrokerTableField tempField = (SymbolBrokerTableField)field;
	  this.name = tempField.get_name();
	  this.units = tempField.column_def.units;
	  this.setDataType(tempField.column_def.data_type);
	  
	  /* Note: 'modifying_cmd' Modifies Column Command (one-based) or zero if its not possible to respond		
		to commands modifying it's content */
	  if (this.name.equalsIgnoreCase("WatchDog"))
		this.readOnly = true;
	  else 
		this.readOnly = (tempField.column_def.modifying_cmd == 0)?true:false;
	}
	else
	{
	  this.name = field.get_name();
	  this.units = "";
	  this.setDataType(8);
	  this.readOnly = false;
	}

	// Non-float types already got precision -2 from setDataType, so only floats get the default -1
	// here.
	if (this.isFloat)
	  this.precision = -1;
	this.selected = true;
	this.customName = "";
	this.customUnits = "";
	// Stored as 4, so getMaxLength reports 3 until setMaxLength changes it.
	this.maxLength = 4;

  }

  /**
   * Creates a read-only float field with no units and default precision, for a plain name without
   * symbol metadata.
   */
  public FieldValue(String fieldName)
  {
	this.name = fieldName;
	this.units = "";
	this.setDataType(8);
	this.readOnly = true;
	this.precision = -1;
	this.selected = true;
	this.customName = "";
	this.customUnits = "";
	this.maxLength = 4;
  }

  /**
   * A code in none of the three sets leaves isFloat, isInt and isBoolean all false. Any non-float
   * code overwrites precision with -2, so calling this on an existing float field of a new
   * non-float type discards its precision.
   */
  public void setDataType(int dType)
  {
	this.dataType = dType;

	isFloat = (dataType == 7 || dataType == 8 ||
		dataType == 26 || dataType == 27 ||
		dataType == 8 || dataType == 9 ||
		dataType == 24 || dataType == 18 ||
		dataType == 25);

	isInt = (dataType == 1 || dataType == 2 ||
		dataType == 21 || dataType == 3 || dataType == 22 ||
		dataType == 4 || dataType == 5 || dataType == 19 ||
		dataType == 20 || dataType == 32 ||
		dataType == 33 || dataType == 6);

	isBoolean = (dataType == 10 || dataType == 30 ||
		dataType == 31 || dataType == 17);

	if (!isFloat)
	  precision = -2;

  }

  public int getDataType()
  {
	return this.dataType;
  }

  public String getReportedName()
  {
	return this.name;
  }

  public String getName()
  {
	// An empty or null custom name falls back to the reported name.
	if (customName != null && !customName.equalsIgnoreCase(""))
	{
	  return this.customName;
	}
	else
	{
	  return this.name;
	}
  }

  public void setName(String newName)
  {
	// A name equal to the reported one ignoring case clears the override, e.g. reported "Temp"
	// with setName("TEMP") leaves getName returning "Temp". A null newName throws
	// NullPointerException.
	if (newName.equalsIgnoreCase(this.name))
	{
	  this.customName = "";
	}
	else
	{
	  this.customName = newName;
	}
  }

  public String getCustomName()
  {
	return this.customName;
  }

  public String getReportedUnits()
  {
	return this.units;
  }

  public String getUnits()
  {
	if (customUnits != null && !customUnits.equalsIgnoreCase(""))
	{
	  return this.customUnits;
	}
	else
	{
	  return this.units;
	}
  }

  public void setUnits(String newUnits)
  {
	if (newUnits.equalsIgnoreCase(this.units))
	{
	  this.customUnits = "";
	}
	else
	{
	  this.customUnits = newUnits;
	}
  }

  public boolean isFloatingPoint()
  {
	return this.isFloat;
  }

  public boolean isInt()
  {
	return this.isInt;
  }

  public boolean isReadOnly()
  {
	return this.readOnly;
  }

  public int getPrecision()
  {
	return this.precision;
  }

  public void setPrecision(int precision)
  {
	// Values outside -1..7 are ignored without error, so -2 can only come from setDataType or a
	// parcel, never from here.
	if (precision >= -1 && precision <= 7)
	  this.precision = precision;
  }

  public int getMaxLength()
  {
	//the stored max length counts one byte more than the usable length
	return this.maxLength - 1;
  }

  public void setMaxLength(int maxLength)
  {
	this.maxLength = maxLength;
  }

  /**
   * Reads must follow writeToParcel's order exactly. The two booleans are stored as 0 for true and
   * -1 for false. value, listIndex and isClassicInlocs are not parcelled, so they come back as
   * null, 0 and false.
   */
  private FieldValue(Parcel in)
  {
	this.name = in.readString();
	this.units = in.readString();
	this.setDataType(in.readInt());
	this.readOnly = (in.readInt() == 0);
	this.customName = in.readString();
	this.customUnits = in.readString();
	// Read after setDataType, so the parcelled precision replaces the -2 that setDataType may have
	// just set.
	this.precision = in.readInt();
	this.selected = (in.readInt() == 0);
	this.maxLength = in.readInt();
  }

  public int describeContents()
  {
	return 0;
  }

  public void writeToParcel(Parcel out, int flags)
  {
	out.writeString(name);
	out.writeString(units);
	out.writeInt(dataType);
	out.writeInt(((readOnly) ? 0 :  - 1));
	out.writeString(customName);
	out.writeString(customUnits);
	out.writeInt(precision);
	out.writeInt(((selected) ? 0 :  - 1));
	out.writeInt(maxLength);
  }

}
