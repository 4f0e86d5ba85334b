/*
 * Handles widget broadcasts that list stored connections, open an SSH session per widget, poll
 * system status over it, and reboot or halt the remote host. onReceive maps each action string to
 * a request number, then dispatches on that number. A status request (2) builds a fresh holder,
 * stores it in the static map under the widget id and connects from the database row. Later
 * refresh (0), restart (3) and shutdown (4) requests look that holder up again by widget id.
 * Results go back as broadcasts to the widget class or through the callback objects given to each
 * connect or command task.
 */
package com.pelnenia.raspmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.SparseArray;

import androidx.preference.PreferenceManager;

import app.db2.ConnectionsDbAdapter;

import app.ssh.CommandTask;
import app.ssh.SessionHolder;

import app.ui.WidgetRestartCallback;
import app.ui.WidgetStatusCallback;

import com.jcraft.jsch.Session;

import java.util.ArrayList;

public class RaspManagerDataReceiver extends BroadcastReceiver 
{	
	/**
	 * Kept so a second refresh on the same receiver object can cancel a status task that is still
	 * running.
	 */
	public CommandTask updateAppWidgetStatusTask;
		
	/**
	 * Static, keyed by widget id, so sessions outlive any single receiver object while instance
	 * fields do not.
	 */
	public static final SparseArray<ConnectionHolder> connections = new SparseArray<ConnectionHolder>();
		
	public Context context;
	/**
	 * Id of the widget handled most recently. Actions 0, 2, 3 and 4 set it, and the reconnect path
	 * in refreshStatus reads it instead of using the holder it was passed.
	 */
	public int widgetId = 0; //none
	/**
	 * Shared reconnect budget: 2 and 1 each trigger a reconnect and decrement, 0 sends the failure
	 * broadcast and resets to 2.
	 */
	public static int retryCount = 2;
	
	public static class ConnectionHolder
	{
		public SessionHolder session;
		public int connectionId;
	}
				
	/**
	 * Reused across requests and sent as the extras of the connection list reply.
	 */
	public final ArrayList<Integer> connectionIds = new ArrayList<>();
	public final ArrayList<String> connectionNames = new ArrayList<>();
	
	/**
	 * Loads one row by id and sets certificate or password credentials on the holder's session
	 * before connecting. If no row is found nothing connects, and the cursor is closed either way.
	 */
	public final void connectToDatabaseEntry(Context pContext, ConnectionHolder pConnectionHolder, long pConnectionId)
	{		
		ConnectionsDbAdapter dbAdapter = ((RaspManager) pContext.getApplicationContext()).database;
		Cursor cursor = dbAdapter.getConnection(pConnectionId);
		
		if (cursor != null && cursor.moveToFirst())
		{
			String username = cursor.getString(cursor.getColumnIndexOrThrow("user"));
			String password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
			String hostname = cursor.getString(cursor.getColumnIndexOrThrow("hostname"));
			int port = cursor.getInt(cursor.getColumnIndexOrThrow("port"));
			// Any non-zero password_type selects the certificate fields; zero uses the plain
			// password.
			boolean useCertificate = cursor.getInt(cursor.getColumnIndexOrThrow("password_type")) != 0;
			String certfile = cursor.getString(cursor.getColumnIndexOrThrow("certfile"));
			String certpassword = cursor.getString(cursor.getColumnIndexOrThrow("certpassword"));
						
			if(useCertificate)
			{			
				pConnectionHolder.session.setCertificateCredentials(username, certfile, certpassword, hostname, port);
			}		
			else
			{		
				pConnectionHolder.session.setPasswordCredentials(username, password, hostname, port);
			}	
			
			WidgetRestartCallback connectCallback = new WidgetRestartCallback(this, pConnectionHolder, pContext);											
						
			pConnectionHolder.session.connect(connectCallback);				
		}
		if (cursor != null)
		{
			cursor.close();
		}
	}
	
	/**
	 * Runs the status commands only while the underlying SSH session is connected. Otherwise it
	 * reconnects the last widget's holder or, once retries are spent, tells the widget the status
	 * connection failed.
	 */
	public final void refreshStatus(Context pContext, ConnectionHolder pConnectionHolder)
	{
		if(pConnectionHolder != null)
		{
			if(pConnectionHolder.session != null)
			{				
				Session session = pConnectionHolder.session.session;
												
				if(session != null && session.isConnected())
				{
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(pContext);

					boolean useVcGenCmd =  pref.getBoolean("pref_key_use_vcgencmd_cpu_info", false);
					// Stored as a string preference. "1" keeps the raw reading, and any other
					// number converts to Fahrenheit.
					int tempType = Integer.parseInt(pref.getString("pref_key_temperature_metric", "1"));
					
					// Keys are layout view ids, one per status field, so each command's output can
					// be matched to its field.
					SparseArray<String> commands = new SparseArray<>();
					commands.put(R.id.edDistro, "cat /etc/*-release | grep 'PRETTY_NAME=' | cut -d'=' -f 2");
					commands.put(R.id.edCPULoad, "top -bn 1 -d 0 | grep '^%Cpu' | tail -n 1 | awk '{print $2+$4+$6}'");
					// The sysfs fallback uses shell integer math: a reading of 45678 gives 45 when
					// tempType is 1. Otherwise 45678/100=456, times 18 is 8208, /100 is 82, plus
					// 32 gives 114.
					commands.put(R.id.edCPUTemp, (tempType == 1) ? (useVcGenCmd) ? "/opt/vc/bin/vcgencmd measure_temp | awk -F \"[=\\']\" '{print $2}'" : "echo $((`cat /sys/class/thermal/thermal_zone0/temp`/1000))" : (useVcGenCmd) ? "/opt/vc/bin/vcgencmd measure_temp | awk -F \"[=\\']\" '{print ($2 * 9/5) + 32}'" : "echo $((`cat /sys/class/thermal/thermal_zone0/temp`/100 * 18 / 100 + 32)) | awk '{printf(\"%.2f\\n\", $1)}'");
					// vcgencmd reports hertz, divided by 1000000. The sysfs file reports
					// kilohertz, divided by 1000; both yield megahertz.
					commands.put(R.id.edCPUFrequency, (useVcGenCmd) ? "/opt/vc/bin/vcgencmd measure_clock arm | awk -F \"[=\\']\" '{print $2 / 1000000}'" : "cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq | awk '{printf(\"%d\\n\", $1 / 1000)}'");
					commands.put(R.id.edCPUVoltage, "/opt/vc/bin/vcgencmd measure_volts core | cut -d '=' -f 2");					
					commands.put(R.id.edAvailableMemory, "cat /proc/meminfo | awk '{print $2/1024 }' | sed -n '3 p'");
					commands.put(R.id.edTotalMemory, "cat /proc/meminfo | awk '{print $2/1024}' | head -n 1");					
					WidgetStatusCallback callback = new WidgetStatusCallback(this, pConnectionHolder);
					
					// Only one status task per receiver object runs at a time; a still-running one
					// is cancelled before the new one starts.
					if(updateAppWidgetStatusTask != null && updateAppWidgetStatusTask.getStatus() == AsyncTask.Status.RUNNING)
					{
						updateAppWidgetStatusTask.cancel(true);
					}
					
					updateAppWidgetStatusTask = new CommandTask(session, callback);
					updateAppWidgetStatusTask.execute(commands);			
				}		
				else
				{
					// Uses the widgetId field and the context field, not the arguments, so it
					// depends on onReceive having set them earlier.
					ConnectionHolder lastConnection = connections.get(widgetId, null);
					
					if(lastConnection != null && lastConnection.session != null && retryCount > 0) 
					{
						connectToDatabaseEntry(context, lastConnection, lastConnection.connectionId);
						retryCount--;
					}
					else if(retryCount == 0)
					{
						// Reset before broadcasting so the next failing widget starts with a full
						// budget again.
						retryCount = 2;
						
						Intent intent = new Intent();
						intent.setClassName("com.pelnenia.raspmanager", "com.pelnenia.raspmanager.widget.RaspManagerWidget");
						intent.setAction("WIDGET_SET_STATUS_DATA");
		    			intent.putExtra("WIDGET_ID", widgetId);
		    			// False tells the widget the status connection could not be made.
		    			intent.putExtra("WIDGET_GET_STATUS_CONNECTION", false);    			
		    				
		    			if(context != null)
		    			{
		    				context.sendBroadcast(intent);
		    			}
					}					
				}
			}
		}
	}
	
	@Override
	public void onReceive(Context pContext, Intent pIntent) 
	{			
		String action = pIntent.getAction();
		// Stored for refreshStatus, whose reconnect and failure paths use this field.
		this.context = pContext;
		
		if(action != null)
		{
			int requestId = -1;
			
			// Unknown actions leave requestId at -1, which matches no case below and does nothing.
			switch(action)
			{
				case "WIDGET_COMMAND_CONN_REFRESH_REQ":
					requestId = 0;
					break;
					
				case "WIDGET_GET_CONNECTION_LIST_REQUEST_ACTION":
					requestId = 1;
					break;
					
				case "WIDGET_GET_STATUS_DATA_REQ":
					requestId = 2;
					break;
					
				case "WIDGET_COMMAND_CONN_RESTART_REQ":
					requestId = 3;
					break;
					
				case "WIDGET_COMMAND_CONN_SHUTDOWN_REQ":
					requestId = 4;
					break;
			}
			
			switch(requestId)
			{
				case 0: //REFRESH			
			        
					widgetId = pIntent.getIntExtra("WIDGET_ID", -1);
			        int connectionId = pIntent.getIntExtra("WIDGET_CONNECTION_ID", -1);
					
					// Both ids must be present, but the holder is found by widget id alone; the
					// connection id here is only checked.
					if(widgetId != -1 && connectionId != -1)
					{
						ConnectionHolder connection = connections.get(widgetId, null);
						
						if(connection != null && connection.session != null)
						{
							refreshStatus(pContext, connection);							
						}						
					}   
					
					break;
					
				case 1: //GET_CONNECTION_LIST
				
					// Defaults to 0 rather than -1, so a request without an id is answered for
					// widget 0.
					int id = pIntent.getIntExtra("WIDGET_ID", 0);					
					
					ConnectionsDbAdapter dbAdapter = ((RaspManager) pContext.getApplicationContext()).database;
 			        Cursor cursor = dbAdapter.getConnectionNames();
 			        
 			        // With no rows the lists are left untouched, so the reply carries whatever
 			        // this receiver object already held, empty on a new one.
 			        if(cursor != null && cursor.getCount() > 0)
 			        {
 			        	connectionIds.clear();
 			        	connectionNames.clear();
 			        	
 			        	cursor.moveToFirst();
 			    			
 			        	do 
 			        	{ 			        		 			        		
 			        		connectionIds.add(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
 							connectionNames.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));							    							
 			        	}
 			        	while (cursor.moveToNext());
 			        }
 			        if(cursor != null)
 			        {
 			        	cursor.close();
 			        }
 			         				
 			        Intent broadcast = new Intent();
 			        broadcast.setClassName("com.pelnenia.raspmanager", "com.pelnenia.raspmanager.widget.RaspManagerWidget");
 			        broadcast.setAction("WIDGET_SET_CONNECTION_LIST_ACTION");
					broadcast.putExtra("WIDGET_ID", id);
					// ArrayList is Serializable, so both lists travel as serializable extras.
					broadcast.putExtra("WIDGET_CONNECTION_LIST_IDS", connectionIds);
					broadcast.putExtra("WIDGET_CONNECTION_LIST_NAMES", connectionNames);			
 					
 					pContext.sendBroadcast(broadcast);					
 					
					break;
					
				case 2: //GET_STATUS_REQUEST			
			        
					int updateWidgetId = pIntent.getIntExtra("WIDGET_ID", -1);
			        int connId = pIntent.getIntExtra("WIDGET_CONNECTION_ID", -1);
											
					if(updateWidgetId != -1 && connId != -1)
					{
						// Every status request gets a new session holder, so an existing session
						// for the widget is never reused.
						SessionHolder session = new SessionHolder(pContext);
						widgetId = updateWidgetId; 
						
						ConnectionHolder newConnection = new ConnectionHolder();
						newConnection.connectionId = connId;
						newConnection.session = session;				
							
						// The holder this one replaces gives up its session.
						ConnectionHolder previous = connections.get(updateWidgetId, null);
						if(previous != null && previous.session.ssh != null)
						{
							previous.session.ssh.disconnect();
						}
						// put replaces any earlier holder for this widget id, so the map keeps one
						// holder per widget.
						connections.put(updateWidgetId, newConnection);
						
						// Connects only after the holder is in the map, so later refresh, restart
						// and shutdown requests can find it by widget id.
						connectToDatabaseEntry(pContext, newConnection, connId);
					}
				
					break;
					
				case 3: //RESTART
					
					widgetId = pIntent.getIntExtra("WIDGET_ID", -1);
					
					ConnectionHolder connectionForRestart = connections.get(widgetId, null);
					
					if(connectionForRestart != null)
					{
						SessionHolder session = connectionForRestart.session;
						
						if(session != null)
						{
							Session sshSession = session.session;								
							
							// The final argument is 2 here and 0 for shutdown, giving the callback
							// a different value for each action.
							WidgetRestartCallback restartCallback = new WidgetRestartCallback(this, pContext, connectionForRestart, 2);
							CommandTask task = new CommandTask(sshSession, restartCallback);
										
							final SparseArray<String> commands = new SparseArray<>();
								
							ConnectionsDbAdapter database = ((RaspManager) pContext.getApplicationContext()).database;
	 				        Cursor connectionCursor = database.getConnection(connectionForRestart.connectionId);
	 				        								
														
							// The task is built first but executes only when the connection row
							// exists, so a missing row sends no command.
							if(connectionCursor != null && connectionCursor.moveToFirst())
							{
								String sudoPassword = connectionCursor.getString(connectionCursor.getColumnIndexOrThrow("sudo"));
								// single-quote the sudo password for the remote shell
								String quotedPassword = "'" + String.valueOf(sudoPassword).replace("'", "'\\''") + "'";
							
								// sudo -S reads the password from standard input; a password it's
								// weird is quoted as 'it'\''s weird', keeping it one shell word.
								// The single command sits under key 9999.
								commands.put(9999, "echo " + quotedPassword + " | sudo -S /sbin/reboot");
								task.execute(commands);						
							}
							if(connectionCursor != null)
							{
								connectionCursor.close();
							}
						}
					}
								
					break;
					
				case 4: //SHUTDOWN
					
					widgetId = pIntent.getIntExtra("WIDGET_ID", -1);
					
					ConnectionHolder connectionForShutdown = connections.get(widgetId, null);
					
					if(connectionForShutdown != null)
					{
						SessionHolder session = connectionForShutdown.session;
						
						if(session != null)
						{
							Session sshSession = session.session;
							// Mirrors the restart path, but with 0 as the callback's last argument
							// and /sbin/halt as the command.
							WidgetRestartCallback shutdownCallback = new WidgetRestartCallback(this, pContext, connectionForShutdown, 0);							
							CommandTask task = new CommandTask(sshSession, shutdownCallback);
							
							final SparseArray<String> commands = new SparseArray<>();
								
							ConnectionsDbAdapter database = ((RaspManager) pContext.getApplicationContext()).database;
	 				        Cursor connectionCursor = database.getConnection(connectionForShutdown.connectionId);
														
							if(connectionCursor != null && connectionCursor.moveToFirst())
							{
								String sudoPassword = connectionCursor.getString(connectionCursor.getColumnIndexOrThrow("sudo"));
								// single-quote the sudo password for the remote shell
								String quotedPassword = "'" + String.valueOf(sudoPassword).replace("'", "'\\''") + "'";
															
								commands.put(9999, "echo " + quotedPassword + " | sudo -S /sbin/halt");
								task.execute(commands);					
							}
							if(connectionCursor != null)
							{
								connectionCursor.close();
							}
						}
					}	
					
					break;
			}		
		}
	}
}
