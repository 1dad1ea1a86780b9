package com.calrivik.coratools.cora.lgrnet;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.Utils;
import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.cora.CoraDefs;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

/**
 * Implements a class that checks in on a lgrnet server and tries to help
 * maintain an accurate understanding as to its current time such that we
 * can get rough estimates on what it thinks the current time is to include
 * in messages.
 */
public class ServerTimeEstimator extends ClientBase implements CsiEventReceiver {

  /**
   * Starts the estimator with the given client.
   */
  public boolean start(ServerTimeEstimatorClient client_, CsiRouter router) {
    boolean rtn = false;
    // A second start while running, or a null client, is refused without touching the current
    // state or client.
    if (this.my_state != MyStateType.state_standby || client_ == null)
      return false;
    else {
      this.client = client_;
      // The delegate state is set before the base start so any message arriving during logon goes
      // straight to the base class.
      this.my_state = MyStateType.state_delegate;
      rtn = super.start(router);
      // A failed base start resets everything through finish, leaving the estimator in standby and
      // able to start again.
      if (!rtn)
        this.finish();
    }
    return rtn;
  }

  /**
   * Starts the estimator with the given client.
   */
  public boolean start(ServerTimeEstimatorClient client_, ClientBase other_client, boolean own_logon) {
    boolean rtn = false;
    if (this.my_state != MyStateType.state_standby || client_ == null)
      rtn = false;
    else {
      this.client = client_;
      this.my_state = MyStateType.state_delegate;
      rtn = super.start(other_client, own_logon);
      if (!rtn)
        this.finish();
    }
    return rtn;
  }

  /**
   * @see ClientBase#finish()
   */
  public void finish() {
    client = null;
    my_state = MyStateType.state_standby;
    last_time = null;
    super.finish();
  }

  /**
   * Gets the current estimate of the server time.
   */
  public LoggerDate get_server_time() {
    LoggerDate rtn = null;
    // Null is returned until the first clock acknowledgement has set last_time and moved the state
    // to active.
    if (my_state == MyStateType.state_active) {
      // The elapsed counter value is in the same units as clock_check_interval.
      long elapsed = Utils.counter(last_time_base);
      // With the default of 60000, a call made 60001 counter units after the last update sends a
      // fresh query. The estimate below still uses the old base until the acknowledgement arrives,
      // and every call past the interval sends another query until then.
      if (elapsed > clock_check_interval) {
        CsiMessage cmd = new CsiMessage(lgrnet_session_no, CoraDefs.message_get_server_clock_cmd);
        cmd.add_int4(++last_tran_no);
        router.send_message(cmd);
      }
      // Elapsed counter units are scaled by 1,000,000 into LoggerDate units; for example, 2500
      // units add 2,500,000,000.
      rtn = new LoggerDate(last_time.get_elapsed() + elapsed * LoggerDate.nsec_per_msec);
    }
    return rtn;
  }

  // Inherited from ClientBase
  protected void on_corabase_ready() {
    CsiMessage cmd = new CsiMessage(lgrnet_session_no, CoraDefs.message_get_settings_cmd);
    // Entering before_active here makes the first clock acknowledgement the one that reports the
    // start to the client.
    my_state = MyStateType.state_before_active;
    router.send_message(cmd);
  }

  // Inherited from ClientBase
  protected void on_corabase_failure(CorabaseFailureType failure_) {
    switch (failure_) {
      case failure_security:
        failure_report = ServerTimeEstimatorClient.FailureType.failure_security;
        break;
      case failure_unsupported:
        failure_report = ServerTimeEstimatorClient.FailureType.failure_unsupported;
        break;
      case failure_logon:
        failure_report = ServerTimeEstimatorClient.FailureType.failure_logon;
        break;
      case failure_session:
        failure_report = ServerTimeEstimatorClient.FailureType.failure_session;
        break;
      default:
        failure_report = ServerTimeEstimatorClient.FailureType.failure_unknown;
        break;
    }
    // Posting an event defers the report, so the client is not called from inside the base class's
    // failure path.
    CsiEvent.create_and_post(1, this);
  }

  /**
   * Handles failure notifications.  Posted via an event to allow errors to
   *   be dropped back through the root of the event chain.
   */
  public void receive(CsiEvent event) {
    // Events arriving after finish has already run are ignored.
    if (my_state != MyStateType.state_standby) {
      // The client is saved first because finish sets the field to null.
      ServerTimeEstimatorClient report = client;
      finish();
      report.on_failure(this, failure_report);
    }
  }

  /**
   * @see com.calrivik.coratools.cora.ClientBase#on_net_message(CsiRouter, CsiMessage)
   */
  public void on_net_message(CsiRouter router, CsiMessage message) {
    // While logon is still delegated, every message is left to the base class.
    if (my_state != MyStateType.state_delegate) {
      switch (message.message_type) {
        case CoraDefs.message_settings_advise_not:
          on_settings_not(message);
          break;
        case CoraDefs.message_get_server_clock_ack:
          on_clock_ack(message);
          break;
        default:
          super.on_net_message(router, message);
          break;
      }
    }
    else {
      // Delegate the call
      super.on_net_message(router, message);
    }
  }

  /**
   * Handles a settings notification message.  If the setting with identifier 9
   *   is present, a clock query is sent.
   */
  private void on_settings_not(CsiMessage message) {
    try {
      int settings_count = message.read_int4();
      // Settings are walked in order and stop at the first one with id 9. Any other setting is
      // skipped by its stated length. A malformed message ends the walk silently through the
      // catch.
      for (int i = 0; i < settings_count; ++i) {
        int setting_id = message.read_int4();
        int setting_len = message.read_int4();
        if (setting_id == 9) {
          CsiMessage cmd = new CsiMessage(lgrnet_session_no, CoraDefs.message_get_server_clock_cmd);
          cmd.add_int4(++last_tran_no);
          router.send_message(cmd);
          break;
        }
        else
          message.move_past(setting_len);
      }
    } catch (CsiMessage.MessageException e) {
    }
  }

  /**
   * Handles responses to a clock query and kicks off estimates.
   */
  private void on_clock_ack(CsiMessage message) {
    try {
      int tran_no = message.read_int4();
      // Answers to older queries are ignored, so only the latest query can update the estimate.
      if (tran_no == last_tran_no) {
        last_time = message.read_stamp();
        // The counter base is taken on receipt, so time spent in transit counts as zero.
        last_time_base = Utils.counter(0);
        // on_started fires only once, for the first accepted acknowledgement.
        if (my_state == MyStateType.state_before_active) {
          my_state = MyStateType.state_active;
          client.on_started(this);
        }
      }
    } catch (CsiMessage.MessageException e) {
    }
  }

////////////////////////////////////////////////////////////////////////////////////////
// private attributes
////////////////////////////////////////////////////////////////////////////////////////

  /**
   * States the class can be in during its processing.
   */
  private enum MyStateType {
    state_standby,
    state_delegate,
    state_before_active,
    state_active
  }

  /**
   * The state that the class is in.
   */
  private MyStateType my_state = MyStateType.state_standby;

  /**
   * The client to notify.
   */
  private ServerTimeEstimatorClient client = null;

  /**
   * The last time the server reported to us.
   */
  private LoggerDate last_time;

  /**
   * The timer base when we last got an update.
   */
  private long last_time_base;

  /**
   * How often we will recheck the clock of the server.
   */
  public long clock_check_interval = 60000L;

  /**
   * The failure to report once the event fires.
   */
  private ServerTimeEstimatorClient.FailureType failure_report;

}
