package com.calrivik.coratools.cora.broker;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.coratools.CsiArrayIndex;
import com.calrivik.coratools.CsiTypes;
import com.calrivik.coratools.messaging.CsiMessage;

/**
 * {@link RecordDesc} component holding information about a datalogger variable.
 */
public class ValueDesc implements Parcelable
{
   public String name;
   public int data_type;
   public int modifying_cmd;
   public String units ;
   public String process ;
   public String description ;
   public CsiArrayIndex array_address ;
   public RecordDesc record_desc;  // parent RecordDesc

   /** Default component constructor. */
   public ValueDesc()
   {
      name = "";
      data_type = 0;
      units = "";
      process = "";
      description = "";
      array_address = new CsiArrayIndex();
   }

   /**
    * Copy constructor.
    * @param other ValueDesc to copy.
    */
   public ValueDesc(ValueDesc other)
   {
      // References are shared, not copied: both instances use the same array_address object.
      name = other.name;
      data_type = other.data_type;
      modifying_cmd = other.modifying_cmd;
      units = other.units;
      process = other.process;
      description = other.description;
      array_address = other.array_address;
      record_desc = other.record_desc;
   }

   /**
    * Sets the instance properties with data read from a message.
    *
    * @param message the message to read from.
    * @param read_value_desc is true if the description is to be read.
    * @return false if a MessageException was thrown or the data type is unknown; true otherwise.
    */
   public boolean read( CsiMessage message, boolean read_value_desc )
   {
      // Fields read before a failure keep their new values; the read is not all-or-nothing.
      boolean rtn = true;
      try
      {
         name = message.read_wstr();
         data_type = message.read_int4();
         modifying_cmd = message.read_int4();
         units = message.read_wstr();
         process = message.read_wstr();
         // When not requested, description keeps its previous value.
         if ( read_value_desc )
         {
            description = message.read_wstr();
         }
         // An unknown type code returns false before the subscripts are read, leaving the message
         // positioned at the subscript count.
         if ( CsiTypes.is_type_code( data_type ) )
         {
            // Cleared first so reusing the instance does not accumulate subscripts.
            array_address.clear();
            int subscripts_count = message.read_int4();
            for ( int i = 0; i < subscripts_count; i++ )
            {
               array_address.append( message.read_int4() );
            }
         }
         else
         {
            rtn = false;
         }
      }
      catch ( CsiMessage.MessageException e )
      {
         rtn = false;
      }
      return rtn;
   }

   /** Whether this strings datalogger variable needs to be
    * merged with a previous byte sub-element.
    * <p>
    * Dataloggers might send bytes that are
    * sub-elements of an array. If they comprise a string, they
    * must be merged.
    *
    * @return false or else true. */
   public boolean should_be_merged() { return data_type == 11 && array_address.size() > 0 && array_address.back() != 1; }


   /** Whether the datalogger variable is a multibyte string
    * whose bytes are sub-elements of an array which must be
    * merged.
    *
    * @return false or else true. */
   public boolean start_of_merge() { return data_type == 11 && array_address.size() > 0 && array_address.back() == 1; }

   /** Make the datalogger variable's display name.
    *
    * @return The name string. */
   public String format_name()
   { // generate a formatted name:
      StringBuilder rtn = new StringBuilder( name );
      int subscripts_count = array_address.size();
      // For strings the last subscript is the byte position; e.g. name s with address (2,5) gives
      // "s(2)" for type 11 but "s(2,5)" otherwise.
      if ( data_type == 11 )
      {
         subscripts_count--;   // last element (string sub-element) should be ignored
      }
      // A type-11 value with no subscripts drops to -1 here and prints as the bare name.
      if ( subscripts_count > 0 )
      {
         rtn.append( '(' );
         for ( int i = 0; i < subscripts_count; i++ )
         {
            if( i > 0 )
            {
               rtn.append( ',' );
            }
            rtn.append( array_address.subscript(i) );
         }
         rtn.append( ')' );
      }
      return rtn.toString();
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeString(this.name);
      dest.writeInt(this.data_type);
      dest.writeInt(this.modifying_cmd);
      dest.writeString(this.units);
      dest.writeString(this.process);
      dest.writeString(this.description);
      // record_desc is not written, so an unparceled instance has it null.
      dest.writeParcelable(this.array_address, flags);
   }

   protected ValueDesc(Parcel in)
   {
      // Must read in exactly the order writeToParcel writes.
      this.name = in.readString();
      this.data_type = in.readInt();
      this.modifying_cmd = in.readInt();
      this.units = in.readString();
      this.process = in.readString();
      this.description = in.readString();
      this.array_address = in.readParcelable(CsiArrayIndex.class.getClassLoader());
   }

   public static final Creator<ValueDesc> CREATOR = new Creator<ValueDesc>()
   {
      @Override
      public ValueDesc createFromParcel(Parcel source)
      {
         return new ValueDesc(source);
      }

      @Override
      public ValueDesc[] newArray(int size)
      {
         return new ValueDesc[size];
      }
   };


}  // end class ValueDesc
