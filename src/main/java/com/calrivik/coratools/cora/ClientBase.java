package com.calrivik.coratools.cora;

import com.calrivik.coratools.CsiVersionNo;
import com.calrivik.coratools.messaging.CsiDefs;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiNode;
import com.calrivik.coratools.messaging.CsiRouter;
import com.calrivik.coratools.messaging.SessionBrokenReason;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/** Base class for LoggerNet clients.  
 * Provides standard client handshaking (session creation, logon etc.).
 */
public abstract class ClientBase implements CsiNode{

    /** standby mode. Client is not connected to LoggerNet */
    static protected final int state_standby = 0;
    /** authenticating. Client is in the process of authenticating connection to LoggerNet */
    static protected final int state_authenticating = 1;
    /** connected. Client is connected to LoggerNet */
    static protected final int state_connected = 2;

    /** current state of client (one of the above) */
    protected int client_state = state_standby;
    /** LoggerNet session number for client token */
    protected int lgrnet_session_no = 0;
    /** Access level provided by LoggerNet */
    public int lgrnet_access_level = 5000;
    /** Application name to report to LoggerNet (default to "LoggerNet Mobile") */
    public String application_name = "LoggerNet Mobile";
    /** user logging on to LoggerNet server */
    public String logon_name = "";
    /** password for user logging on to LoggerNet server */
    public String logon_password = "";
    /** LoggerNet server is running as a user with LoggerNet admin rights */
    protected boolean loggernet_admin;

    protected int last_tran_no = 0;
    /** router used for LoggerNet session with server */
    protected CsiRouter router = null;

    
    public CsiVersionNo server_interface_version = null;
    public String server_name = null;

    
    // =************************************************************
    // + public interface
    // =************************************************************
    protected ClientBase() {
    }

    /** Starts this client by opening a new session on the supplied router */    
    protected boolean start(CsiRouter router_) {
        boolean rtn = false;

        // can't start if already started
        if (client_state == state_standby && router_ != null) {
            // initiate handshaking with router.
            client_state = state_authenticating;
            router = router_;
            last_tran_no = 0;
            lgrnet_session_no = router.open_session(this);
            // query server command
            CsiMessage message_ = new CsiMessage(lgrnet_session_no, CsiDefs.message_query_server_cmd);
            router.send_message(message_);
            rtn = true;
        }

        return rtn;
    }
    
    /** Start new session with LoggerNet that will clone settings from the supplied session
     * @param other_client existing ClientBase based object representing session to clone
     * @param own_logon true for new session to initiate its own logon handshaking with LoggerNet
      * @return true if successful, false if not.
     */
    protected boolean start(ClientBase other_client, boolean own_logon) {
        boolean rtn = false;

        // can't start if already started
        if (client_state == state_standby && other_client != null && other_client.client_state == state_connected) {
            // initiate handshaking with router.
            lgrnet_access_level = other_client.lgrnet_access_level;
            last_tran_no = 0;
            router = other_client.router;
            server_name = other_client.server_name;
            server_interface_version = other_client.server_interface_version;
            loggernet_admin = other_client.loggernet_admin;
            
            
            // send initial message
            CsiMessage clone_cmd = new CsiMessage(other_client.lgrnet_session_no, CoraDefs.message_clone_session_cmd);
            lgrnet_session_no = router.open_session(this);
            clone_cmd.add_uint4(lgrnet_session_no);
            router.send_message(clone_cmd);
            
            rtn = true;
            if (own_logon && (!this.logon_name.equals(other_client.logon_name) || !this.logon_password.equalsIgnoreCase(other_client.logon_password))) {
                // logon details are different from original client so we will initiate our own logon.
                start_logon();
            } else {
                if (!own_logon) {
                    // if we borrowed other client's session then we should share logon details
                    logon_name = other_client.logon_name;
                    logon_password = other_client.logon_password;            
                }
                client_state = state_connected;
                on_corabase_ready();
            }
        }
        return rtn;
    }
    

    /** Disconnect from LoggerNet and close the session */
    public void finish() {
        if (router != null && this.lgrnet_session_no != 0) {
            router.close_session(this.lgrnet_session_no);
            lgrnet_session_no = 0;
        }
        router = null;
        client_state = state_standby;
    }

    /**
     * Get LoggerNet admin status
     * @return LoggerNetAdmin status (false if not yet known)
     */
    public boolean get_loggernet_admin() {
        return loggernet_admin;
    }
 
    // =************************************************************
    // + abstract methods that need implementing by derived classes
    // =************************************************************
    
    /** Called when CoraBase instance hits a failure and cannot continue */
    protected abstract void on_corabase_failure(CorabaseFailureType failure_type);

    /** Called when CoraBase instance is ready for business */
    protected abstract void on_corabase_ready();
    
    // =************************************************************
    // + CsiNode implementation
    // =************************************************************
    
    // Called when session for this node is broken (due to LoggerNet disconnecting)
    @Override
    public void on_net_session_broken(CsiRouter router, long session_no, SessionBrokenReason reason) {
        on_corabase_failure(CorabaseFailureType.failure_session);
        client_state = state_standby;
        if (session_no == lgrnet_session_no) {
            lgrnet_session_no = 0;
        }
    }
    
    // Called when a new message has been received by this node.
    @Override
    public void on_net_message(CsiRouter router, CsiMessage message) {
        switch (message.message_type) {
            case CsiDefs.message_query_server_ack: // query server ack
                on_query_server_ack(message);
                break;
            case CoraDefs.message_logon_ex_challenge:
                on_logon_ex_challenge(message);
                break;
            case CoraDefs.message_logon_ack:
            case CoraDefs.message_logon_ex_ack:
                on_logon_ack(message);
                break;
            case CsiDefs.message_rejected_not: // message rejected
                on_message_rejected(message);
                break;
            case CoraDefs.message_announce_access_level:
                on_announce_access(message);
                break;
        }
    }

    // =*******************************************************
    // + Implementation
    // =*******************************************************

    private void on_query_server_ack(CsiMessage message) {
        try {
            server_name = message.read_wstr();
            server_interface_version = new CsiVersionNo(message.read_wstr());
           if (client_state == state_authenticating)
            {
                start_logon();
            }
        } catch (CsiMessage.MessageException x) {
        }
    }
    
    private void on_logon_ex_challenge(CsiMessage message) {
        try {
            final SecureRandom random = new SecureRandom();
            
            // parse challenge
            int tran_no = message.read_int4();
            byte[] server_token = message.read_block(4);
            message.read_bstr();    // salt ignored for the time-being

            // generate our response data and digest
            byte[] client_token = new byte[4];
            final byte[] password_bytes = this.logon_password.getBytes("UTF-16BE");
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            final CsiMessage response = new CsiMessage(lgrnet_session_no, CoraDefs.message_logon_ex_response);

            random.nextBytes(client_token);
            md5.update(client_token);
            md5.update(server_token);
            md5.update(password_bytes);
            byte[] client_digest = md5.digest();
            
            // format and send response
            response.add_int4(tran_no);
            response.add_wstr(this.logon_name);
            response.add_block(client_token, 0, 4);
            response.add_bstr(client_digest, 0, client_digest.length);
            router.send_message(response);

        } catch (CsiMessage.MessageException x) {
            client_state = state_standby;
            router.close_session(lgrnet_session_no);
            lgrnet_session_no = 0;
            on_corabase_failure(CorabaseFailureType.failure_logon);
        } catch (UnsupportedEncodingException x) {
            // will never happen
        } catch (NoSuchAlgorithmException x) {
            // will never happen
        }
    }

    private void on_logon_ack(CsiMessage message) {
        try {
            if (client_state == state_authenticating) {
                message.move_past(4);       // skip TranNo
                boolean status = message.read_bool();
                loggernet_admin = message.read_bool();
                
                if (status) {
                    client_state = state_connected;
                    on_corabase_ready();
                } else {
                    client_state = state_standby;
                    router.close_session(lgrnet_session_no);
                    on_corabase_failure(CorabaseFailureType.failure_logon);
                }
            }
        } catch (CsiMessage.MessageException x) {
        }
    }

    private void on_message_rejected(CsiMessage message) {
        try {
            int reason = message.read_int4();

            switch (reason) {
                case CsiDefs.rejected_unsupported: // unsupported
                    on_corabase_failure(CorabaseFailureType.failure_unsupported);
                    break;
                case CsiDefs.rejected_security: // security
                    on_corabase_failure(CorabaseFailureType.failure_security);
                    break;
                default:
                    on_corabase_failure(CorabaseFailureType.failure_unknown);
                    break;
            }
        } catch (CsiMessage.MessageException x) {
        }
    }

    private void on_announce_access(CsiMessage message) {
        try {
            lgrnet_access_level = message.read_int4();
        } catch (CsiMessage.MessageException x) {
        }
    }

    /** Start logging on to LoggerNet server */
    private void start_logon() {
        CsiVersionNo supports_ex = new CsiVersionNo("1.3.13");
        if (this.server_interface_version.compareTo(supports_ex) >= 0) {
            CsiMessage cmd = new CsiMessage(this.lgrnet_session_no, CoraDefs.message_logon_ex_start_cmd);
            cmd.add_uint4(++last_tran_no);
            cmd.add_wstr(this.logon_name);
            cmd.add_wstr(this.application_name);
            client_state = state_authenticating;
            router.send_message(cmd);
        } else {
            CsiMessage cmd = new CsiMessage(this.lgrnet_session_no, CoraDefs.message_logon_cmd);
            cmd.add_uint4(++last_tran_no);
            cmd.add_wstr(this.logon_name);
            cmd.add_wstr(this.logon_password);
            cmd.add_wstr(this.application_name);
            client_state = state_authenticating;
            router.send_message(cmd);
        }
    }

    public enum CorabaseFailureType {
        failure_unknown,
        failure_logon,
        failure_unsupported,
        failure_security,
        failure_session;

        @Override
        public String toString() {
            String rtn;
            switch (this) {
                case failure_logon:
                    rtn = "logon failed";
                    break;
                case failure_unsupported:
                    rtn = "not supported by LoggerNet";
                    break;
                case failure_security:
                    rtn = "not allowed by LoggerNet security";
                    break;
                case failure_session:
                    rtn = "LoggerNet connection failed";
                    break;
                default:
                    rtn = "unrecognised failure";
                    break;
            }
            return rtn;
        }
    }

}
