package com.calrivik.coratools.cora.lgrnet;

import com.calrivik.coratools.cora.ClientBase;

/**
 * Called to notify user when the list of views has changed or the lister encountered a failure.
 */
public interface ViewsListerClient {

  /**
   * Constant order differs from ServerTimeEstimatorClient.FailureType, so compare these by name,
   * not by ordinal.
   */
  enum FailureType {
    failure_unknown,
    failure_logon,
    failure_session,
    failure_security,
    failure_unsupported;

    /**
     * The text is borrowed from CorabaseFailureType; failure_unknown falls to the default.
     */
    public String toString() {
      String rtn;
      switch (this) {
        case failure_logon:
          rtn = ClientBase.CorabaseFailureType.failure_logon.toString();
          break;
        case failure_session:
          rtn = ClientBase.CorabaseFailureType.failure_session.toString();
          break;
        case failure_security:
          rtn = ClientBase.CorabaseFailureType.failure_security.toString();
          break;
        case failure_unsupported:
          rtn = ClientBase.CorabaseFailureType.failure_unsupported.toString();
          break;
        default:
          rtn = ClientBase.CorabaseFailureType.failure_unknown.toString();
          break;
      }
      return rtn;
    }
  }

  /**
   * The numbers 1 to 3 equal the change codes that ViewsLister.on_enum_not reads from type 946
   * notifications.
   */
  enum ChangeType {
    change_added(1),
    change_deleted(2),
    change_renamed(3);

    private int change;
    ChangeType(int change_) {
      change = change_;
    }

    /**
     * Each constant maps to a lowercase word, for example change_renamed to "renamed".
     */
    public String toString() {
      String rtn = "";
      switch (this) {
        case change_added:
          rtn = "added";
          break;
        case change_deleted:
          rtn = "deleted";
          break;
        case change_renamed:
          rtn = "renamed";
          break;
      }
      return rtn;
    }
  }

  /**
   * Report on failures from the server.
   */
  void on_viewslister_failure(ViewsLister lister, FailureType failure_);

  /**
   * Notifies the user that there has been a change to the list of views.
   */
  void on_viewslister_change(ViewsLister lister, ChangeType change_);

}
