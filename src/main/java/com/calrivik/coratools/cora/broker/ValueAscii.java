package com.calrivik.coratools.cora.broker;

import android.os.Parcel;

import com.calrivik.coratools.Utils;

/** Data for a datalogger variable storing a string.
 */
public class ValueAscii extends ValueBase
{
   /**
    * Starts at 1 and grows by one per adjacent byte element combined in; e.g. elements with last
    * subscripts 1 to 4 give 4.
    */
   private int max_len;

   // constructor (called by broker;ValueBase.value_for_desc)
   public ValueAscii(ValueDesc desc_)
   {
      super(desc_);
      max_len = 1;
   }

   @Override
   public ValueBase clone()
   {
      // The copy keeps the byte span but has no storage until one is assigned.
      ValueAscii rtn = new ValueAscii(desc);
      rtn.max_len = max_len;
      return rtn;
   }

   @Override
   public int get_storage_len()
   {
      return max_len;
   }

   @Override
   public  Number to_number()
   {
      return null;
   }   // strings can't be converted to a number

   @Override
   public String format(String date_format, boolean use_locale, int precision)
   {
      // Decodes exactly max_len bytes from storage_offset, so storage must hold at least that
      // many.
      return Utils.decode_utf8( storage, storage_offset, max_len );
   }

   @Override
   public boolean combine_with_adjacent_values(ValueDesc other_desc)
   {
      boolean rtn = false;
      // An element whose last subscript is 1 starts a new string; an empty address never combines.
      if ( other_desc.array_address.size() != 0 && other_desc.array_address.back() != 1 )
      {
         rtn = true;  // yes to combine
         combined_with_adjacent_values = true;  // this instance is now combined with another
         max_len++;   // increment our max length
      }
      return rtn;
   }

   @Override
   public boolean quote_when_formatting()
   {
      return true;
   }  // strings are quoted when formatted

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      super.writeToParcel(dest, flags);
      // Written after the base fields; the Parcel constructor reads them in the same order.
      dest.writeInt(this.max_len);
   }

   protected ValueAscii(Parcel in)
   {
      super(in);
      this.max_len = in.readInt();
   }

   public static final Creator<ValueAscii> CREATOR = new Creator<ValueAscii>()
   {
      @Override
      public ValueAscii createFromParcel(Parcel source)
      {
         return new ValueAscii(source);
      }

      @Override
      public ValueAscii[] newArray(int size)
      {
         return new ValueAscii[size];
      }
   };
}   // end class ValueAscii
