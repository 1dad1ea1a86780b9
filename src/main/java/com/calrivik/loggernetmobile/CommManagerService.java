package com.calrivik.loggernetmobile;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.calrivik.coratools.cora.device.CommResourceManager;
import com.calrivik.coratools.cora.device.CommResourceManagerClient;

/**
 * Opens a link to one station through the server router and reports the result to the static
 * commManagerClient.
 */
public class CommManagerService extends TransactionService implements CommResourceManagerClient {
	
	/**
	 * Callbacks are skipped while this is null.
	 */
	public static CommManagerInterface commManagerClient = null;

	private CommResourceManager link;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		
		// A restarted service gets no intent and so has no station to connect to.
		if(intent == null)
		{
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// The station to connect to comes from the "stationName" extra.
		String station = intent.getStringExtra("stationName");
		// create a link to the station
	    link = new CommResourceManager();
	    link.device_name = station; // the station to connect to
	    link.logon_name =  ServerConnection.getInstance().getUserName(); // LoggerNet user name
	    link.logon_password = ServerConnection.getInstance().getPassword(); // LoggerNet password

	    // start the work flow
	    link.start(this, ServerConnection.getInstance().getRouter());
	    
		// START_STICKY asks the system to restart the service if it is killed.
		return START_STICKY;
	}

	
	@Override
	public void on_failure(CommResourceManager component,
		FailureType type) {
		
		Log.e("CommManagerService", "Failed to connect to the server: " + type.toString());
		
		if(commManagerClient != null)
		{
			commManagerClient.FailedToConnect(type);
		}

		// When the component has finished perform this call.
		// It will tidy up the transaction services.
		link.finish();
		// Cleared so onDestroy does not finish the link a second time.
		link = null;
		
		stopSelf();
	}

	
	@Override
	public void on_started( CommResourceManager component) 
	{
		// The link has been established.
		Log.d("CommManagerService", "Established connection to the server.");
		
		if(commManagerClient != null)
		{
			// After a successful start the link stays open until the service is destroyed.
			commManagerClient.ConnectionEstablished(component);
		}
	}

	
	@Override
	public void onDestroy()
	{
		if(link != null)
		{
			// Make sure we clean up our connections.
			link.finish();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		// Binding is not supported.
		return null;
	}
	
}
