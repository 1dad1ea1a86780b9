package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.cora.broker.ValueName;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

/**
 * <h2>Write to Devices</h2>
 * <p>
 * To change data in a device program a {@link ValueSetter} and supply it with a table name, a column name,
 * a data type, subscripts and a value.
 * 
 * @see ValueSetterClient
 * @see ValueName
 */
public class ValueSetter
    extends DeviceBase
    implements CsiEventReceiver
{
    /**
     * <p>The name of the table to write to. You cannot create new tables, you can only write to existing ones.
     * @see #value_name
     */
    public String table_name = "";
    /**
     * <p>The name of a column in <code>table_name</code> and (optionally) a list of subscripts identifying the
     * particular table row and table field to write to, for example:
     * <ul>
     * <li><code>"SourceValue[1]"</code>
     * <li><code>"Run"</code>
     * </ul>
     * @see #table_name
     */
    public String value_name = "";
    /**
     * Treat data sent to devices as being of the types used by classic inlocs.
     */
    public boolean for_classic_inlocs = false;
    /**
     * <p>The data type code to send with the value. When zero, the type is chosen from the kind of value
     * that was set.
     */
    public int hint_type = 0;


    /**
     * Each setter clears the other two, so only one kind of value is ever held. When hint_type is
     * zero, on_devicebase_ready picks the type code from whichever kind is held.
     */
    public void set_value_str( String value )
    {
        number_val = null;
        bool_val = null;
        string_val = value;
    }

    /**
     * With no hint, a Double or Float is sent with type code 9 and any other Number with code 6.
     * When for_classic_inlocs is set, every number is sent with code 8.
     */
    public void set_value_number( Number value )
    {
        string_val = null;
        bool_val = null;
        number_val = value;
    }

    /**
     * A boolean is sent with code 10 when there is no hint. The boolean codes 10, 17, 30 and 31
     * also accept a number, where any nonzero value means true.
     */
    public void set_value_bool( Boolean value )
    {
        string_val = null;
        number_val = null;
        bool_val = value;
    }

    /**
     *
     * \param client_ ValueSetterClient
     * \param router CsiRouter: a shared network connection to use
     *
     */
    public boolean start( ValueSetterClient client_, CsiRouter router )
    {
        boolean rtn = false;
        // Starts only from standby with a non-null client. The state leaves standby before
        // super.start so that finish(), which acts only outside standby, can undo a failed start.
        if( client_ != null && my_state == my_state_type.state_standby )
        {
            client = client_;
            my_state = my_state_type.state_delegate;
            rtn = super.start( router );
            if( !rtn )
                finish();
        }
        return rtn;
    }

    /**
     *
     * \param client_ ValueSetterClient
     * \param other_client ClientBase: a ClientBase to share an existing session
     * \param own_logon boolean if true get a logon for this session
     *
     */
    public boolean start( ValueSetterClient client_, ClientBase other_client, boolean own_logon )
    {
        boolean rtn = false;
        if( my_state == my_state_type.state_standby && client_ != null )
        {
            client = client_;
            my_state = my_state_type.state_delegate;
            rtn = super.start( other_client, own_logon );
            if( !rtn )
                finish();
        }
        return rtn;
    }

    /**
     * <p>If the operation is completed, or has failed, this will clean up the state of {@link ValueSetter}
     * so that it can be used again.
     */
    @Override
    public void finish()
    {
        // The guard makes repeated calls harmless. Clearing pending events means an outcome posted
        // before finish is never delivered.
        if( my_state != my_state_type.state_standby )
        {
            my_state = my_state_type.state_standby;
            client = null;
            CsiEvent.clear_events_for_receiver( this );
            super.finish();
        }
    }

    /**
     * <p>Respond to completion of the ValueSetter operation by calling out to {@link ValueSetterClient#on_complete(ValueSetter, com.calrivik.coratools.cora.device.ValueSetterClient.OutcomeType)} with an outcome indicator.
     * 
     * @see #start(ValueSetterClient, CsiRouter)
     * @see #start(ValueSetterClient, ClientBase, boolean)
     */
    @Override
    public void receive( CsiEvent ev )
    {
        if( my_state != my_state_type.state_standby )
        {
            event_complete event = (event_complete)ev;

            // The client is copied first because finish() nulls it. The client is called only
            // after finish, so it may restart this setter from inside on_complete.
            ValueSetterClient report = client;

            finish();

            report.on_complete( this, event.outcome );
        }
    }

    /**
     * <p>Trigger the ValueSetter operation once a session has been established with the device.
     */
    @Override
    protected void on_devicebase_ready()
    {
        // The outcome stays success once the command has been sent. Any other value posts a
        // completion event at the end of this method.
        ValueSetterClient.OutcomeType outcome = ValueSetterClient.OutcomeType.outcome_success;
        try
        {
            ValueName vn = new ValueName( value_name );
            // A nonzero hint_type is used as given and skips the automatic choice below.
            int value_type = hint_type;
            // without a hint, pick the type code from the kind of value that was set
            if( value_type == 0 )
            {
                if( string_val != null )
                    value_type = 11;
                else if( number_val != null )
                {
                    if( number_val instanceof Double || number_val instanceof Float || for_classic_inlocs )
                    {
                        value_type = 9;
                        if( for_classic_inlocs )
                            value_type = 8;
                    }
                    else
                        value_type = 6;
                }
                else if( bool_val != null )
                    value_type = 10;
                //- no value has been set
                else
                    outcome = ValueSetterClient.OutcomeType.outcome_failure_invalid_data_type;
            }
            if( value_type != 0 )
            {
                // The command holds the transaction number, table name, column name, type code,
                // subscript count, each subscript, and then the value encoded for the type code.
                CsiMessage cmd = new CsiMessage( device_session_no, DeviceDefs.message_set_var_cmd );
                cmd.add_int4( ++last_tran_no );
                cmd.add_wstr( table_name );
                //- TODO: check for illegal square brackets: could use a DvName class
                cmd.add_wstr( vn.get_column_name() );
                cmd.add_int4( value_type );
                // A name without subscripts sends a count of zero and no subscript values.
                cmd.add_int4( vn.get_subscripts().size() );
                for( int i = 0; i < vn.get_subscripts().size(); ++i )
                    cmd.add_int4( vn.get_subscripts().subscript( i ) );
                // The encoding follows the final type code, not the Java kind of the value. For
                // example, with hint 5 the number 70000 is sent as shortValue 4464.
                switch( value_type )
                {
                    case 2:
                    case 21:
                        cmd.add_uint2( number_val.intValue() );
                        break;
                    case 3:
                    case 22:
                        cmd.add_uint4( number_val.longValue() );
                        break;
                    case 5:
                    case 19:
                        cmd.add_int2( number_val.shortValue() );
                        break;
                    case 6:
                    case 20:
                        cmd.add_int4( number_val.intValue() );
                        break;
                    case 8:
                    case 9:
                        cmd.add_float( number_val.floatValue() );
                        break;
                    case 10:
                        if( number_val != null )
                            cmd.add_bool( number_val.intValue() != 0 );
                        else
                            cmd.add_bool( bool_val );
                        break;
                    case 11:
                        cmd.add_str( string_val );
                        break;
                    case 17:
                        if( number_val != null )
                            cmd.add_bool( number_val.intValue() != 0 );
                        else
                            cmd.add_bool( bool_val );
                        break;
                    // Codes 30 and 31 send true as -1 (all bits set) and false as 0. For example,
                    // the number 5 is sent as -1.
                    case 30:
                        if( number_val != null )
                            cmd.add_int2( (short)(number_val.intValue() == 0 ? 0 : -1) );
                        else
                            cmd.add_int2( (bool_val.booleanValue())? (short)(-1) : (short)0 );
                        break;
                    case 31:
                        if( number_val != null )
                            cmd.add_int4( number_val.intValue() == 0 ? 0 : -1 );
                        else
                            cmd.add_int4( (bool_val.booleanValue()) ? -1 : 0 );
                        break;
                    // Any other type code sends the number as a 4-byte integer.
                    default:
                        cmd.add_int4( number_val.intValue() );
                        break;
                }
                // The state becomes active before sending, so on_net_message claims reply 277 only
                // while a command is outstanding.
                my_state = my_state_type.state_active;
                router.send_message( cmd );
            }
            else
                new event_complete( this, ValueSetterClient.OutcomeType.outcome_failure_invalid_data_type ).post();
        }
        catch( Exception e )
        {
            // Any exception, including one from parsing value_name, is reported as an invalid
            // column name.
            outcome = ValueSetterClient.OutcomeType.outcome_failure_invalid_column_name;
        }
        // Outcomes are posted rather than reported directly, so the client is always called from
        // receive, after finish.
        if( outcome != ValueSetterClient.OutcomeType.outcome_success )
            new event_complete( this, outcome ).post();
    }

    /**
     * <p>Report a failure of the device session to the client as the matching outcome.
     */
    @Override
    protected void on_devicebase_failure( DevicebaseFailure failure )
    {
        ValueSetterClient.OutcomeType outcome;
        switch( failure )
        {
            case failure_session:
                outcome = ValueSetterClient.OutcomeType.outcome_failure_session;
                break;
            case failure_logon:
                outcome = ValueSetterClient.OutcomeType.outcome_failure_logon;
                break;
            case failure_security:
                outcome = ValueSetterClient.OutcomeType.outcome_failure_security;
                break;
            case failure_unsupported:
                outcome = ValueSetterClient.OutcomeType.outcome_failure_unsupported;
                break;
            case failure_invalid_device_name:
                outcome = ValueSetterClient.OutcomeType.outcome_failure_invalid_device_name;
                break;
            default:
                outcome = ValueSetterClient.OutcomeType.outcome_failure_unknown;
                break;
        }
        new event_complete( this, outcome ).post();
    }

    /**
     * <p>Respond to requested device interaction by posting the result.
     * 
     * @param router a shared network connection object
     * @param message the message data sent over the network by the device
     * @see CsiRouter
     */
    @Override
    public void on_net_message( CsiRouter router, CsiMessage message )
    {
        // Outside the active state every message, including 277, goes to the base class.
        if( my_state == my_state_type.state_active )
        {
            if( message.message_type == DeviceDefs.message_set_var_ack )
                on_set_var_ack( message );
            else
                super.on_net_message( router, message );
        }
        else
            super.on_net_message( router, message );
    }

    /**
     * standby means idle and reusable, delegate means waiting for the device session, and active
     * means the command has been sent and a reply is awaited.
     */
    private enum my_state_type
    {
        state_standby,
        state_delegate,
        state_active
    };
    private my_state_type my_state = my_state_type.state_standby;
    private ValueSetterClient client;

    private String string_val = null;
    private Number number_val = null;
    private Boolean bool_val = null;

    /**
     * The receiver is the setter itself, so every outcome returns through receive().
     */
    private class event_complete extends CsiEvent
    {
        ValueSetterClient.OutcomeType outcome;

        public event_complete( ValueSetter setter, ValueSetterClient.OutcomeType outcome_ )
        {
            super();
            event_id = 1;
            receiver = setter;
            outcome = outcome_;
        }
    }

    private void on_set_var_ack( CsiMessage message )
    {
        ValueSetterClient.OutcomeType outcome;
        try
        {
            final int VARCMDNOSET_SUCCESS = 1;
            final int VARCMDNOSET_READONLY = 2;
            final int VARCMDNOSET_INVALID_TABNAME = 3;
            final int VARCMDNOSET_INVALID_COLNAME = 4;
            final int VARCMDNOSET_INVALID_SUBSCRIPTS = 5;
            final int VARCMDNOSET_COMMS_FAILURE = 6;
            final int VARCMDNOSET_COMMS_DISABLED = 7;
            final int VARCMDNOSET_LOGGERSEC_CODE = 8;
            final int VARCMDNOSET_UNSUPPORTED_CONV = 10;
            final int VARCMDNOSET_INVALID_ARRADDR = 11;
            final int VARCMDNOSET_INVALID_TABDEFS = 12;

            // The reply holds a transaction number followed by a 4-byte response code.
            message.move_past( 4 );//first 4 bytes are the transaction number
            int resp_code = message.read_int4();
            switch( resp_code )
            {
                case VARCMDNOSET_SUCCESS:
                    outcome = ValueSetterClient.OutcomeType.outcome_success;
                    break;
                case VARCMDNOSET_READONLY:
                    outcome = ValueSetterClient.OutcomeType.outcome_failure_read_only;
                    break;
                case VARCMDNOSET_INVALID_TABNAME:
                    outcome = ValueSetterClient.OutcomeType.outcome_failure_invalid_table_name;
                    break;
                case VARCMDNOSET_INVALID_COLNAME:
                    outcome = ValueSetterClient.OutcomeType.outcome_failure_invalid_column_name;
                    break;
                // An unsupported conversion is reported as an invalid data type. Bad subscripts
                // and an invalid array address are reported as an invalid subscript.
                case VARCMDNOSET_INVALID_SUBSCRIPTS:
                    outcome = ValueSetterClient.OutcomeType.outcome_failure_invalid_subscript;
                    break;
                case VARCMDNOSET_UNSUPPORTED_CONV:
                    outcome = ValueSetterClient.OutcomeType.outcome_failure_invalid_data_type;
                    break;
                case VARCMDNOSET_COMMS_FAILURE:
                    outcome = ValueSetterClient.OutcomeType.outcome_failure_comms;
                    break;
                case VARCMDNOSET_COMMS_DISABLED:
                    outcome = ValueSetterClient.OutcomeType.outcome_failure_comms_disabled;
                    break;
                case VARCMDNOSET_LOGGERSEC_CODE:
                    outcome = ValueSetterClient.OutcomeType.outcome_failure_logger_security;
                    break;
                case VARCMDNOSET_INVALID_ARRADDR:
                    outcome = ValueSetterClient.OutcomeType.outcome_failure_invalid_subscript;
                    break;
                case VARCMDNOSET_INVALID_TABDEFS:
                    outcome = ValueSetterClient.OutcomeType.outcome_failure_invalid_table_defs;
                    break;
                // Response code 9, and any code not listed, maps to outcome_failure_unknown.
                default:
                    outcome = ValueSetterClient.OutcomeType.outcome_failure_unknown;
                    break;
            }
        }
        catch( CsiMessage.MessageException e )
        {
            // A reply too short to hold a response code is reported as unknown.
            outcome = ValueSetterClient.OutcomeType.outcome_failure_unknown;
        }
        new event_complete( this, outcome ).post();
    }
}
