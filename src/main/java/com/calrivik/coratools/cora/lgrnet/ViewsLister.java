/*
 * Keeps a local copy of the views defined on an lgrnet server and tells a client each time that
 * list changes. A start method records the client, enters the delegate state and hands the logon
 * to ClientBase; once the base is ready, one enumeration command is sent and the lister turns
 * active. While active, view notifications are parsed into views and reported to the client. Every
 * failure, from the base, a bad notification or the server stopping, is stored in failure_report
 * and posted as an event, so receive() later calls finish() and then tells the client.
 */
package com.calrivik.coratools.cora.lgrnet;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.cora.CoraDefs;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

import java.util.LinkedList;
import java.util.List;

/**
 * Implements a class that retrieves a list of the views that are defined on the lgrnet server.
 */
public class ViewsLister extends ClientBase implements CsiEventReceiver {

  /**
   * Entries of views; toString gives the name, so a list shows view names.
   */
  public class ViewType {
    public int view_id;
    public String name;
    public String toString() {
      return name;
    }
  }

  /**
   * Starts the lister with the given client.
   */
  public boolean start(ViewsListerClient client_, CsiRouter router_) {
    boolean rtn = false;
    // A second start while not in standby, or a null client, returns false without touching any
    // state.
    if (my_state != StateType.state_standby || client_ == null) {
      rtn = false;
    }
    else {
      // The delegate state routes every message to ClientBase while it logs on; if its start
      // fails, finish() returns the lister to standby.
      my_state = StateType.state_delegate;
      client = client_;
      rtn = super.start(router_);
      if (!rtn) {
        finish();
      }
    }
    return rtn;
  }

  /**
   * Starts the lister with the given client.
   */
  public boolean start(ViewsListerClient client_, ClientBase other_client, boolean own_logon) {
    boolean rtn = false;
    if (my_state != StateType.state_standby || client_ == null)
      rtn = false;
    else {
      my_state = StateType.state_delegate;
      client = client_;
      rtn = super.start(other_client, own_logon);
      if (!rtn)
        finish();
    }
    return rtn;
  }

  /**
   * @see ClientBase#finish()
   */
  public void finish() {
    // Only acts when not in standby, so a repeated finish() does nothing.
    if (my_state != StateType.state_standby) {
      super.finish();
      my_state = StateType.state_standby;
      client = null;
      views.clear();
      CsiEvent.clear_events_for_receiver(this);
    }
  }

  // Inherited from ClientBase
  protected void on_corabase_ready() {
    CsiMessage cmd = new CsiMessage(lgrnet_session_no, CoraDefs.message_enum_views_start_cmd);
    // The transaction number is bumped for each request, but on_enum_not skips it without checking
    // it.
    cmd.add_int4(++last_tran_no);
    // From here on, on_net_message handles view notifications itself instead of passing them to
    // ClientBase.
    my_state = StateType.state_active;
    router.send_message(cmd);
  }

  // Inherited from ClientBase
  protected void on_corabase_failure(CorabaseFailureType failure) {
    // Base failures map one-to-one onto the client's failure kinds; anything else becomes
    // failure_unknown.
    switch (failure) {
      case failure_logon:
        failure_report = ViewsListerClient.FailureType.failure_logon;
        break;
      case failure_unsupported:
        failure_report = ViewsListerClient.FailureType.failure_unsupported;
        break;
      case failure_session:
        failure_report = ViewsListerClient.FailureType.failure_session;
        break;
      case failure_security:
        failure_report = ViewsListerClient.FailureType.failure_security;
        break;
      default:
        failure_report = ViewsListerClient.FailureType.failure_unknown;
        break;
    }
    CsiEvent.create_and_post(0, this);
  }

  /**
   * Filled and changed by on_enum_not and emptied by finish().
   */
  public List<ViewType> views = new LinkedList<ViewType>();

  /**
   * @see com.calrivik.coratools.cora.ClientBase#on_net_message(CsiRouter, CsiMessage)
   */
  public void on_net_message(CsiRouter router, CsiMessage message) {
    // In standby or delegate every message goes to ClientBase.
    if (my_state == StateType.state_active) {
      switch (message.message_type) {
        case CoraDefs.message_enum_views_not:
          on_enum_not(message);
          break;
        case CoraDefs.message_enum_views_stopped_not:
          on_stopped_not(message);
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
   * Handles failure notifications.  Posted via an event to allow errors to
   *   be dropped back through the root of the event chain.
   */
  public void receive(CsiEvent event) {
    if (my_state != StateType.state_standby) {
      // The client is saved first because finish() sets it to null.
      ViewsListerClient report = client;
      finish();
      if (report != null) {
        report.on_viewslister_failure(this, failure_report);
      }
    }
  }

  /**
   * Applies a list change notification to the views list and notifies the client.
   */
  private void on_enum_not(CsiMessage message) {
    try {
      ViewsListerClient.ChangeType change = ViewsListerClient.ChangeType.change_added;
      ViewType view;
      boolean error = false;
      // Skips the 4-byte transaction number.
      message.move_past(4);  // Tran IDNo
      // One change code covers every entry in the message: 1 adds, 2 deletes, 3 renames; for
      // example code 2 with count 2 removes two views by id, and the client hears one
      // change_deleted.
      int change_code = message.read_int4();
      int count = message.read_int4();
      for (int i = 0; i < count && !error; ++i) {
        int view_id = message.read_int4();
        String view_name = message.read_wstr();
        switch (change_code) {
          case 1:
            view = new ViewType();
            view.view_id = view_id;
            view.name = view_name;
            views.add(view);
            change = ViewsListerClient.ChangeType.change_added;
            break;
          case 2:
            // Only the first view with a matching id is removed; an id not in the list is ignored.
            for (int j = 0; j < views.size(); ++j) {
              view = views.get(j);
              if (view.view_id == view_id) {
                views.remove(j);
                break;
              }
            }
            change = ViewsListerClient.ChangeType.change_deleted;
            break;
          case 3:
            for (int j = 0; j < views.size(); ++j) {
              view = views.get(j);
              if (view.view_id == view_id) {
                view.name = view_name;
                break;
              }
            }
            change = ViewsListerClient.ChangeType.change_renamed;
            break;
          // Unknown change code
          default:
            // Stops the loop; entries already applied stay in views.
            error = true;
            break;
        }
      }
      if (!error && client != null) {
        // Called once per message with the change type of the shared code.
        client.on_viewslister_change(this, change);
      }
      else {
        failure_report = ViewsListerClient.FailureType.failure_unknown;
        CsiEvent.create_and_post(0, this);
      }
    } catch (CsiMessage.MessageException e) {
      // A truncated or malformed notification is reported as an unknown failure.
      failure_report = ViewsListerClient.FailureType.failure_unknown;
      CsiEvent.create_and_post(0, this);
    }
  }

  /**
   * Handles the server stopping the listing by reporting a failure.
   */
  private void on_stopped_not(CsiMessage message) {
    // The server ending the enumeration ends the lister as a failure through receive().
    failure_report = ViewsListerClient.FailureType.failure_unknown;
    CsiEvent.create_and_post(0, this);
  }

////////////////////////////////////////////////////////////////////////////////////////
// private attributes
////////////////////////////////////////////////////////////////////////////////////////

  /**
   * States the class can be in during its processing.
   */
  private enum StateType {
    state_standby,
    state_delegate,
    state_active
  }

  /**
   * The state that this class is operating in.
   */
  private StateType my_state = StateType.state_standby;

  /**
   * The client to send messages to.
   */
  private ViewsListerClient client = null;

  /**
   * The failure to report.
   */
  private ViewsListerClient.FailureType failure_report = ViewsListerClient.FailureType.failure_unknown;

}
