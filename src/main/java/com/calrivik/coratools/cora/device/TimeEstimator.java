/*
 * Estimates a datalogger's current clock without asking it on each call. Once the base connection
 * is ready, a ClockSetter sharing this connection reads the logger clock, and its result stores
 * the offset between system and logger time. get_estimate applies that offset to the system clock
 * and starts a fresh check when the refresh interval has passed and none is running. Failures are
 * posted as events and reach the client through receive, which finishes the object first.
 */
package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.Utils;
import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiRouter;

public class TimeEstimator extends ClientBase implements CsiEventReceiver, ClockSetterClient
{
	/**
	 * Threshold for get_estimate: a new check starts only when Utils.counter(check_base) exceeds
	 * this value and no check is running.
	 */
	public long   minimum_refresh_interval;


	// ---------------------------------------------------------------------------------------
	public boolean start (TimeEstimatorClient client_, CsiRouter router)
	{
		boolean rtn = false;
		
		// Only a standby object with a non-null client starts; the state leaves standby first so
		// finish can undo a failed base start.
		if ((client_ != null) && (my_state == state_type.state_standby))
		{
			this.client = client_;
			this.my_state = state_type.state_delegate;

			rtn = super.start(router);
			if (!rtn)
			{
				this.finish();
			}
		}
		return rtn;
	}

	// ---------------------------------------------------------------------------------------
	public boolean start (TimeEstimatorClient client_, ClientBase other_client, boolean own_logon)
	{
		boolean rtn = false;
		
		if ((client_ != null) && (my_state == state_type.state_standby))
		{
			this.client = client_;
			this.my_state = state_type.state_delegate;

			rtn = super.start(other_client, own_logon);
			if (!rtn)
			{
				this.finish();
			}
		}
		return rtn;
	}

	// ---------------------------------------------------------------------------------------
	public void finish ()
	{
		if (my_state != state_type.state_standby)
		{
			this.client = null;
			this.my_state = state_type.state_standby;
			// A running check is finished and dropped together with the client.
			if (checker != null)
				checker.finish();
			
			this.checker = null;
			CsiEvent.clear_events_for_receiver(this);
			super.finish();
		}
	}

	// ---------------------------------------------------------------------------------------
	public LoggerDate get_estimate ()
	{
		LoggerDate rtn = null;
		
		// Returns null until the connection is ready; before the first check completes last_diff
		// is 0, so the estimate equals system time.
		if (my_state == state_type.state_active)
		{
			// A null checker means no check is in flight, which keeps at most one ClockSetter
			// running at a time.
			if ((this.checker == null) && (Utils.counter(this.check_base) > this.minimum_refresh_interval))
			{
				this.checker = new ClockSetter();
				this.checker.device_name = this.device_name;
				// The ClockSetter reports to this object and uses its connection rather than its
				// own logon.
				this.checker.start(this, this, false);
			}
			// Example: with last_diff 600 and a system elapsed time of 1500, the estimate is 900.
			rtn = new LoggerDate((LoggerDate.system().get_elapsed() - this.last_diff));
		}
		return rtn;
	}

	// ---------------------------------------------------------------------------------------
	protected void on_corabase_ready ()
	{
		this.my_state = state_type.state_active;

		// The first check starts at once, without waiting for the refresh interval.
		this.checker = new ClockSetter();
		this.checker.device_name = this.device_name;
		this.checker.start(this, this, false);
	}

	// ---------------------------------------------------------------------------------------
	protected void on_corabase_failure (ClientBase.CorabaseFailureType failure_)
	{
		// Base failures not listed become failure_unknown; the result is posted, so the client
		// hears of it from receive.
		TimeEstimatorClient.FailureType failure;

		switch (failure_)
		{
		case failure_logon:			failure = TimeEstimatorClient.FailureType.failure_logon;		break;
		case failure_session:		failure = TimeEstimatorClient.FailureType.failure_session; 		break;
		case failure_security:		failure = TimeEstimatorClient.FailureType.failure_security;		break;
		case failure_unsupported:	failure = TimeEstimatorClient.FailureType.failure_unsupported; 	break;
		default:					failure = TimeEstimatorClient.FailureType.failure_unknown; 		break;
		}

		new event_failure(this, failure).post();
	}
	
    // ---------------------------------------------------------------------------------------
    public void receive (CsiEvent ev)
    {
    	if (my_state != state_type.state_standby)
    	{
	        event_failure event = (event_failure) ev;
	        // The client is saved before finish clears it; finishing first leaves the object in
	        // standby, ready to restart from on_failure.
	        TimeEstimatorClient report = client;

	        this.finish();
	        report.on_failure(this, event.failure);
    	}    	
    }
	    
    // ---------------------------------------------------------------------------------------
    public void on_complete (
    	ClockSetter                   component, 
    	ClockSetterClient.OutcomeType outcome, 
    	LoggerDate                    logger_time, 
    	long                          nsec_diff)
    {
    	// Clearing checker lets get_estimate start the next check.
    	this.checker = null;
		
		if ((outcome == ClockSetterClient.OutcomeType.outcome_clock_set) || (outcome == ClockSetterClient.OutcomeType.outcome_clock_checked))
		{
			LoggerDate now = LoggerDate.system();

			// Example: if system elapsed is 1000 and the logger reports 400, last_diff becomes 600
			// and later estimates run 600 behind the system clock.
			this.check_base = Utils.counter(0);
			this.last_diff = now.get_elapsed() - logger_time.get_elapsed();
			this.client.on_clock_checked(this);
		}
		else
		{
		    TimeEstimatorClient.FailureType failure = null;

	       switch (outcome)
	       {
	         case outcome_failure_comms:                            failure = TimeEstimatorClient.FailureType.failure_comms;                   break;
	         case outcome_failure_comms_disabled:                   failure = TimeEstimatorClient.FailureType.failure_comms_disabled;          break;
	         case outcome_failure_invalid_device_name:              failure = TimeEstimatorClient.FailureType.failure_invalid_device_name;     break;
	         case outcome_failure_session:                          failure = TimeEstimatorClient.FailureType.failure_session;                 break;
	         case outcome_failure_logon:                            failure = TimeEstimatorClient.FailureType.failure_logon;                   break;
	         case outcome_failure_unsupported:                      failure = TimeEstimatorClient.FailureType.failure_unsupported;             break;
	         case outcome_failure_security:                         failure = TimeEstimatorClient.FailureType.failure_security;                break;
	         case outcome_failure_logger_security:                  failure = TimeEstimatorClient.FailureType.failure_logger_security;         break;
	         // A busy logger is not reported; check_base and last_diff keep their old values, so
	         // the next get_estimate past the interval tries again.
	         case outcome_failure_logger_busy:                      /* no failure */                                                           break;
	         default:                                               failure = TimeEstimatorClient.FailureType.failure_unknown;                 break;
	       }
			if (failure != null)
			{
				new event_failure(this, failure).post();
		    }
		}
    }
    
	// ---------------------------------------------------------------------------------------
    // Data
	// ---------------------------------------------------------------------------------------
	private enum state_type { state_standby, state_delegate, state_active };
	/**
	 * standby: idle; delegate: connecting; active: estimates available.
	 */
	private state_type		      my_state = state_type.state_standby;

	private TimeEstimatorClient   client = null;
	private long                  check_base = 0;
	private ClockSetter           checker = null;
	private long                  last_diff = 0;

	public  String	              device_name  		= "";

	private class event_failure extends CsiEvent
	{
		public event_failure (TimeEstimator component, TimeEstimatorClient.FailureType failure_)
		{
			event_id = 1;
			receiver = component;
			failure = failure_;
		}
	
		public TimeEstimatorClient.FailureType failure;
	}
}
