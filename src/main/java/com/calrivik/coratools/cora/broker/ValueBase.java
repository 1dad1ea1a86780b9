/*
 * Holds one datalogger variable's value as a view into a byte buffer: a ValueDesc describes the
 * variable, and storage plus storage_offset locate its bytes. value_for_desc chooses a subclass
 * from the desc's data type code, and each subclass supplies the length, decoding and formatting
 * for its encoding. Parcel support writes data_type first so that CREATOR can read that code and
 * pick the subclass. The subclass's Parcel constructor then calls ValueBase(Parcel) to read the
 * remaining base fields before reading its own extras.
 */
package com.calrivik.coratools.cora.broker;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.coratools.CsiArrayIndex;
import com.calrivik.coratools.CsiTypes;

/**
 * Base class representing datalogger variable's data.
 *
 */
public abstract class ValueBase  implements Parcelable
{

   public int get_data_type() { return desc.data_type; }
   public String get_formatted_name() { return desc.format_name(); }
   public String get_name() { return desc.name; }
   public String get_units() { return desc.units; }
   public String get_process() { return desc.process; }
   public String get_description() { return desc.description; }
   public CsiArrayIndex get_array_address() { return desc.array_address; }

   /**
    * The default length comes from the type code via CsiTypes.type_len; ValueAscii, ValueBool,
    * ValueBool8 and ValueFs2 override it, and get_value_bytes uses whichever answer the subclass
    * gives.
    */
   public int get_storage_len()
   {
      int rtn = CsiTypes.type_len(desc.data_type);
      return rtn;
   }

   /**
    * ValueAscii overrides this to accept a desc whose last subscript is not 1, growing its length
    * by one byte each time.
    */
   public boolean combine_with_adjacent_values(ValueDesc other_desc)
   {
      return false;  // default is false (don't combine)
   }

   /**
    * ValueAscii overrides this to return true.
    */
   public boolean quote_when_formatting()
   {
      return false;  // don't normally add quotes
   }

   // static factory method
   public static ValueBase value_for_desc( ValueDesc desc )
   { // create an appropriate value based on the supplied ValueDesc
      // Codes not listed below leave rtn null, so an unsupported type yields null rather than an
      // exception.
      ValueBase rtn = null;
      // Several codes share a class; for example, 2 and 21 both yield ValueUInt2. ValueBool takes
      // its byte count from the code: 1 for 10, 2 for 30 and 4 for 31.
      switch( desc.data_type )
      {
         case 1: rtn = new ValueUInt1(desc); break;
         case 2:
         case 21: rtn = new ValueUInt2(desc); break;
         case 3:
         case 22: rtn = new ValueUInt4(desc); break;
         case 4: rtn = new ValueInt1(desc); break;
         case 5:
         case 19: rtn = new ValueInt2(desc); break;
         case 6:
         case 20: rtn = new ValueInt4(desc); break;
         case 7: rtn = new ValueFs2(desc); break;  // FP2
         case 9:
         case 24: rtn = new ValueIeee4(desc); break;
         case 18:
         case 25: rtn = new ValueIeee8(desc); break;
         case 10: rtn = new ValueBool(desc, 1); break;
         case 11:
         case 16:
            rtn = new ValueAscii(desc); break;
         case 12: rtn = new ValueSec(desc); break;
         case 13: rtn = new ValueUSec(desc); break;
         case 14:
         case 23:
                                  rtn = new ValueNSec(desc); break;
         case 17: rtn = new ValueBool8(desc); break; // bool8
         case 28:
         case 29:
                                   rtn = new ValueLoggerDate(desc); break;
         case 32: /* FALLTHRU */
         case 33: /* FALLTHRU */
                                             rtn = new ValueInt8(desc); break;
         case 30: rtn = new ValueBool(desc,2); break;
         case 31: rtn = new ValueBool(desc,4); break;
      }
      return rtn;
   }

   // Virtual functions
   public abstract ValueBase clone();
   public abstract String format( String date_format, boolean use_locale, int precision);  // format as a string
   public abstract Number to_number();  // numeric representation, or null if there is none

   /** Data type. Ordinal value of the <code> CsiTypes</code> integer field. */
   public int data_type;
   public byte[] storage;   // TODO this should be private with protected Getters and Setters
   public int storage_offset;
   public ValueDesc desc;

   /**
    * storage starts null, so storage and storage_offset must be assigned before get_value_bytes,
    * format or to_number read bytes.
    */
   ValueBase( ValueDesc desc_ )
   {
      desc = desc_;
      data_type = desc.data_type;
      storage = null;
      storage_offset = 0;
      combined_with_adjacent_values = false;
   }

   /**
    * Copies get_storage_len bytes starting at storage_offset into a new array detached from
    * storage; with storage_offset 4 and a length of 2 it returns storage[4] and storage[5].
    * storage must already hold those bytes or the read fails.
    */
   public byte[] get_value_bytes( )
   {
      int storage_length = get_storage_len();
      byte[] temp = new byte[ storage_length ];
      for ( int i = 0; i < storage_length ; i++)
      {
         temp[i] = storage[ storage_offset + i];
      }
      return temp;
   }
   /**
    * Set by ValueAscii when it absorbs a following sub-element; carried through parcels with the
    * other base fields.
    */
   boolean combined_with_adjacent_values;

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      // data_type must be written first, because CREATOR consumes it to pick the subclass before
      // ValueBase(Parcel) reads the rest in exactly this order.
      dest.writeInt(this.data_type);
      dest.writeByteArray(this.storage);
      dest.writeInt(this.storage_offset);
      dest.writeByte(this.combined_with_adjacent_values ? (byte) 1 : (byte) 0);
      dest.writeParcelable(this.desc, flags);
   }

   protected ValueBase(Parcel in)
   {
      this.storage = in.createByteArray();
      this.storage_offset = in.readInt();
      this.combined_with_adjacent_values = in.readByte() != 0;
      this.desc = in.readParcelable(ValueDesc.class.getClassLoader());
      // data_type is not read here because CREATOR already consumed it; it is restored from the
      // unparcelled desc instead.
      this.data_type = desc.data_type;
   }

   public static final Creator<ValueBase> CREATOR = new Creator<ValueBase>()
   {
      @Override
      public ValueBase createFromParcel(Parcel source)
      {
         ValueBase rtn = null;
         // Reads the code written first by writeToParcel, and an unlisted code returns null. Codes
         // 10, 30 and 31 all yield ValueBool, because its Parcel constructor restores the byte
         // count from the parcel.
         int code= source.readInt();
         switch ( code )
         {
           case 1:
                   rtn = new ValueUInt1(source);
                   break;

            case 2:
            case 21:
                   rtn = new ValueUInt2(source);
                   break;

            case 3:
            case 22:
                   rtn = new ValueUInt4(source);
                   break;

            case 4:
                   rtn = new ValueInt1(source);
                   break;

            case 5:
            case 19:
                   rtn = new ValueInt2(source);
                   break;

            case 6:
            case 20:
                   rtn = new ValueInt4(source);
                   break;

            case 32:
            case 33:
                   rtn = new ValueInt8(source);
                   break;

            case 7:
                   rtn = new ValueFs2(source);
                   break;

            case 9:
            case 24:
                   rtn = new ValueIeee4(source);
                   break;

            case 18:
            case 25:
                   rtn = new ValueIeee8(source);
                   break;

            case 10:
            case 30:
            case 31:
                   rtn = new ValueBool(source);
                   break;

            case 11:
            case 16:
                   rtn = new ValueAscii(source);
                   break;

            case 12:
                   rtn = new ValueSec(source);
                   break;

            case 13:
                   rtn = new ValueUSec(source);
                   break;

            case 14:
            case 23:
                   rtn = new ValueNSec(source);
                   break;

            case 17:
                   rtn = new ValueBool8(source);
                   break;

            case 28:
            case 29:
                   rtn = new ValueLoggerDate(source);
                   break;

         }
         return rtn;
      }

      @Override
      public ValueBase[] newArray(int size)
      {
         return new ValueBase[size];
      }
   };
}   // end class ValueBase
