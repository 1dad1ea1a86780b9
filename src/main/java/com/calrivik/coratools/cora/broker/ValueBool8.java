package com.calrivik.coratools.cora.broker;

import android.os.Parcel;

/** Data for a datalogger variable storing a single byte bitmap.
 */
public class ValueBool8 extends ValueBase
{

   ValueBool8(ValueDesc desc)
   {
      super(desc);
   }

   @Override
   public ValueBase clone()
   {
      // create a new copy of me
      return new ValueBool8(desc);
   }

   @Override
   public Number to_number()
   {
      // Masking keeps 0 to 255, so byte 0x80 gives 128, not -128.
      return (storage[storage_offset] & 0xFF); // pay attention to signess
   }

   // return a string representation of our value's bitmap
   @Override
   public String format(String date_format, boolean use_locale, int precision)
   {
      int value = (storage[storage_offset] & 0xFF);
      StringBuilder rtn = new StringBuilder();
      // Least significant bit prints first; e.g. 0x05 gives "10100000".
      for ( int i = 0; i < 8; i++ )
      {
         int mask = (1 << i);
         if ( (value & mask) != 0 )
         {
            rtn.append('1');
         }
         else
         {
            rtn.append('0');
         }
      }
      return rtn.toString();
   }

   @Override
   public int get_storage_len()
   {
      // Always one byte regardless of the type table.
      return 1;
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      super.writeToParcel(dest, flags);
   }

   protected ValueBool8(Parcel in)
   {
      super(in);
   }

   public static final Creator<ValueBool8> CREATOR = new Creator<ValueBool8>()
   {
      @Override
      public ValueBool8 createFromParcel(Parcel source)
      {
         return new ValueBool8(source);
      }

      @Override
      public ValueBool8[] newArray(int size)
      {
         return new ValueBool8[size];
      }
   };
}   // end class ValueBool8
