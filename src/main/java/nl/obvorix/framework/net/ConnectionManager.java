/*
 * Shared pool and listener for UrlConnector objects that tracks running requests and raises a
 * connection-lost dialog. Each connector reports onConnect, then onDownloadComplete or onError,
 * here. Error codes 1 and 3, or a DISCONNECTED network state, call showdialog, which starts a
 * one-second timer. When the timer fires and no network is connected, it posts a message to
 * InternalHandler, which shows the dialog and is told when it is dismissed. The dialog flags and
 * the close timestamp decide whether a later error may show the dialog again.
 */
package nl.obvorix.framework.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import nl.obvorix.framework.app.Application;
import nl.obvorix.framework.util.Recycler;
import nl.obvorix.framework.util.debug.Debug;
import nl.obvorix.framework.widget.dialog.DialogBuilder;

public class ConnectionManager extends Recycler<UrlConnector> implements IUrlConnectorListener
{
	private static ConnectionManager instance;
	private final InternalHandler internalHandler;
	/**
	 * Time the last dialog was dismissed; together with the dialog timeout it limits how soon a
	 * shown dialog may appear again.
	 */
	private long errorDialogClosedTimeStamp;
	private boolean notificationEnabled;
	/**
	 * These flags are written by the timer thread and read by showdialog and the handler, hence
	 * volatile.
	 */
	private volatile boolean errorDialogShown;
	private volatile boolean errorDialogVisible;
	private volatile boolean timerActive;
	/**
	 * A Vector because connectors add and remove themselves from the threads that run execute.
	 */
	private List<UrlConnector> tasksRunning;
	private long lastTimeConnected;
	
	private ConnectionManager()
	{
		this.errorDialogClosedTimeStamp = 0;
		
		this.notificationEnabled = true;
		this.errorDialogShown = false;
		this.errorDialogVisible = false;
		this.timerActive = false;
		this.tasksRunning = new Vector<UrlConnector>();
		this.lastTimeConnected = System.currentTimeMillis();
		
		Application.getBackgroundManager().addRecyclable(this);
		// A Handler made with no arguments binds to the looper of the thread that first calls
		// getInstance, so the dialog code runs on that thread.
		internalHandler = new InternalHandler();
	}
	
	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}
	
	@Override
	protected UrlConnector constructNewRecycler()
	{
		return new UrlConnector();
	}

	@Override
	public void onConnect(UrlConnector uc) {
		tasksRunning.add(uc);
	}

	@Override
	public void onDownload(UrlConnector uc, long bytesDownloaded, long totalBytes)
	{	
	}

	@Override
	public void onDownloadComplete(UrlConnector uc)
	{
		tasksRunning.remove(uc);
	}

	@Override
	public void onError(UrlConnector uc, int error)
	{
		
		// Codes 1 and 3 come from IOExceptions in UrlConnector.execute; codes 2, 4 and 5 only
		// remove the connector from the running set.
		tasksRunning.remove(uc);
		
		// Only show the popup for errors originating from failed connections.
		if(error == 1 || error == 3) {
			showdialog();
		} 
		
	}
	
	private synchronized void showdialog() {
		if(notificationEnabled) {
			// Example: after a dismissal at time T, a new error before T plus the timeout is
			// ignored, unless a CONNECTED state has first cleared errorDialogShown.
			if(!errorDialogShown || this.errorDialogClosedTimeStamp + Application.NO_INTERNET_CONNECTION_DIALOG_TIMEOUT < System.currentTimeMillis()) {
				if(!errorDialogVisible) {
					// Only start a timer that will show the dialog one second after the callback of failed threads.
					// The delay is to prevent multiple dialogs, because multiple errors on a single failed taak are possible.
					// This can happen especially when the user just interrupted the connection.
					if(!timerActive) {
						timerActive = true;
						final Timer timer = new Timer();
						timer.schedule(new TimerTask() {
						     @Override
						     public void run () 
						     {
						    	 Activity activity = Application.getActivity();
						    	 if(activity != null) {
						    		 
						    		 ConnectivityManager cm = (ConnectivityManager)Application.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
						    		 
									 // The dialog is raised only when no network is active or the
									 // active one is DISCONNECTED. Otherwise the task just clears
									 // timerActive. The flags are set before posting, so later
									 // errors are held back while the dialog is up.
									 if(cm.getActiveNetworkInfo() == null || cm.getActiveNetworkInfo().getDetailedState() == DetailedState.DISCONNECTED) {
							    		 errorDialogShown = true;
							    		 errorDialogVisible = true;
							    		 // A message with what 0 makes the handler build and show
							    		 // the dialog.
							    		 Message message = internalHandler.obtainMessage(0, null);
						    			 message.sendToTarget();
						    		 }
						    	 }
						    	 // Reset also without an activity, so a later error schedules a new
						    	 // check; the timer's thread ends with its one task.
						    	 timerActive = false;
						    	 timer.cancel();
						     }
						}, 1000);
					}
				}
			}
		}
	}
	
	/**
	 * CONNECTED clears errorDialogShown, so the next disconnect may show the dialog without
	 * waiting for the timeout, and records the time of the connection.
	 */
	public void changedNetworkState(DetailedState detailedNetworkState) {
		if(detailedNetworkState == DetailedState.DISCONNECTED) {
			showdialog();
		} else if(detailedNetworkState == DetailedState.CONNECTED) {
			errorDialogShown = false;
			lastTimeConnected = System.currentTimeMillis();
		}
	}
	
	public void setDialogClosed() {
		this.errorDialogVisible = false;
		this.errorDialogClosedTimeStamp = System.currentTimeMillis();
	}
	
	public long getLastTimeConnected() {
		return lastTimeConnected;
	}

	private final class InternalHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					try {
						Dialog d = DialogBuilder.build(Application.getActivity(), DialogBuilder.DIALOG_CONNECTION_LOST);
						// The dialog sends this what 1 message when it is dismissed, and that case
						// calls setDialogClosed.
						d.setDismissMessage(obtainMessage(1, null));// 1=dialog-closed event
						d.show();
					} catch (Exception e) {
						Debug.e(e);
					}
					break;
				case 1:
					ConnectionManager.getInstance().setDialogClosed();
					break;
			}
		}
	}

}
