/*
 * Decodes a two-byte decimal floating point value from storage into a float and formats it through
 * Utils.csi_float_to_string. to_float does all the decoding, and both to_number and format go
 * through it, so any change to the decoding affects both. get_storage_len fixes the span at two
 * bytes, which get_value_bytes also relies on.
 */
package com.calrivik.coratools.cora.broker;

import android.os.Parcel;

import com.calrivik.coratools.Utils;

import java.util.Locale;

/** Data for a datalogger variable storing a two-byte decimal floating point
 *  number: a sign bit, a two-bit decimal exponent and a 13-bit mantissa.
 */
public class ValueFs2 extends ValueBase
{

   ValueFs2( ValueDesc desc )
   {
      super(desc);
   }

   @Override
   public int get_storage_len()
   {
      return 2;
   }

   @Override
   public ValueBase clone()
   {
      // create a new copy of me
      return new ValueFs2(desc);
   }

   @Override
   public Number to_number()
   {
      return to_float();
   }

   @Override
   public String format(String date_format, boolean use_locale, int precision)
   {
      Locale locale = null;
      if ( use_locale )
      {
        locale  = Locale.getDefault() ;  // the current locale
      }
      return Utils.csi_float_to_string( to_float(), precision, false, false, locale  );
   }

   @SuppressWarnings("PointlessBitwiseExpression")
   private float to_float()
   {
      float rtn;
      // Bytes are signed in Java, so each is masked after shifting; the first byte is the high
      // half. For bytes 0x44 and 0xD2 the word is 0x44D2.
      int b1 = (int)storage[storage_offset];
      int b2 = (int)storage[storage_offset+1];
      int fs_word = ((b1 << 8) & 0xFF00) | (b2 & 0xFF);
      // These exact words are checked before the general decode; 0x1FFF would otherwise read as
      // 8191 at exponent zero.
      if ( fs_word ==  0x1FFF)
      {
         rtn = Float.POSITIVE_INFINITY;   // +infinity
      }
      else if ( fs_word ==  0x9FFF )
      {
         rtn = Float.NEGATIVE_INFINITY;   // -infinity
      }
      else if ( fs_word ==  0x9FFE )
      {
         rtn = Float.NaN; // NAN
      }
      else
      {
         int sign = 1;
         if ( ( fs_word & 0x8000 ) != 0 )
         {
            sign = -1;
         }
         // For example, 0x44D2 has the sign bit clear, exponent (0x4000 >> 13) = 2 and mantissa
         // 0x04D2 = 1234, so two divisions by 10 give 12.34, while 0xC4D2 gives -12.34.
         double mantissa = (double)( fs_word & 0x1FFF);
         int exponent = (fs_word & 0x6000) >> 13;
         for ( int i = 0; i < exponent; i++ )
         {
            mantissa /= 10;
         }
         rtn = sign * (float)mantissa;
      }
      return rtn;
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

   protected ValueFs2(Parcel in)
   {
      super(in);
   }

   public static final Creator<ValueFs2> CREATOR = new Creator<ValueFs2>()
   {
      @Override
      public ValueFs2 createFromParcel(Parcel source)
      {
         return new ValueFs2(source);
      }

      @Override
      public ValueFs2[] newArray(int size)
      {
         return new ValueFs2[size];
      }
   };
}   // end class ValueFs2
