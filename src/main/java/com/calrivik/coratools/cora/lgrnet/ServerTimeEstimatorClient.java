package com.calrivik.coratools.cora.lgrnet;

import com.calrivik.coratools.cora.ClientBase;

/**
 * Called to notify user when the estimator object has started or encountered a failure.
 */
public interface ServerTimeEstimatorClient {

  /**
   * Constant order differs from ViewsListerClient.FailureType, so compare these by name, not by
   * ordinal.
   */
  enum FailureType {
    failure_unknown,
    failure_logon,
    failure_session,
    failure_unsupported,
    failure_security;

    /**
     * The text is borrowed from CorabaseFailureType so that failures read the same as base-class
     * failures. failure_unknown falls to the default.
     */
    public String toString() {
      String rtn;
      switch (this) {
        case failure_security:
          rtn = ClientBase.CorabaseFailureType.failure_security.toString();
          break;
        case failure_logon:
          rtn = ClientBase.CorabaseFailureType.failure_logon.toString();
          break;
        case failure_session:
          rtn = ClientBase.CorabaseFailureType.failure_session.toString();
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
   * Report on failures from the server.
   */
  void on_failure(ServerTimeEstimator server_time_estimator, FailureType failure_);

  /**
   * Lets the user know that the ServerTimeEstimator has finished querying the server and
   *   can give time estimates now.
   */
  void on_started(ServerTimeEstimator server_time_estimator);

}
