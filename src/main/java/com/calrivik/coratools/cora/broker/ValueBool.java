package com.calrivik.coratools.cora.broker;

import android.os.Parcel;

/** Data for a datalogger variable storing one, two, or four bytes,
 *  with any nonzero byte meaning "true".
 */
public class ValueBool extends ValueBase
{
   /**
    * 1, 2 or 4 as chosen by the factory for type codes 10, 30 and 31.
    */
   private final int storage_len;

   ValueBool(ValueDesc desc, int storage_len_)
   {
      super(desc);
      storage_len = storage_len_;
   }

   @Override
   public ValueBase clone()
   {
      // create a new copy of me
      return new ValueBool(desc, storage_len);
   }

   @Override
   public  Number to_number()
   {
      boolean value = false;
      // Any nonzero byte makes the value true; the loop stops at the first one.
      for ( int i = 0; !value && i < storage_len; i++ )
      {
         if (storage[storage_offset + i] != 0)
         {
            value = true;
         }
      }
      // True is reported as -1, so format() prints "-1" or "0".
      return value ? -1 : 0; // false is zero and true is negative
   }

   // return a string representation of our value
   @Override
   public String format(String date_format, boolean use_locale, int precision)
   {
      // The copy keeps the width but has no storage until one is assigned.
      return (this.to_number()).toString();
   }

   /**
    * Returns storage length of the value.  False is indicated by all bytes zero.
    *
    * @return 1, 2, or 4.
    */
   @Override
   public int get_storage_len()
   {
      return storage_len;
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
      // Written after the base fields; the Parcel constructor reads them in the same order.
      dest.writeInt(this.storage_len);
   }

   protected ValueBool(Parcel in)
   {
      super(in);
      this.storage_len = in.readInt();
   }

   public static final Creator<ValueBool> CREATOR = new Creator<ValueBool>()
   {
      @Override
      public ValueBool createFromParcel(Parcel source)
      {
         return new ValueBool(source);
      }

      @Override
      public ValueBool[] newArray(int size)
      {
         return new ValueBool[size];
      }
   };
}  // end class ValueBool
