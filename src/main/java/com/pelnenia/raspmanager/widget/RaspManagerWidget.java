/*
 * Runs a home-screen widget that first lets the user pick one of the app's connections, then shows
 * that connection's status with refresh, restart and shutdown buttons. All work flows through
 * onReceive. Requests go out as explicit broadcasts to the app's data receiver, and its replies
 * (connection list, status data) come back as broadcasts that update the static state before the
 * widgets are redrawn. Each select saves the widget-to-connection bindings as JSON in default
 * shared preferences. restoreState loads them back into pendingWidgets, and sendNextPending
 * re-selects them one at a time, with each status reply starting the next. updateWidget draws
 * either the picker or the info layout from that state, and createCommandIntent routes each button
 * back into onReceive.
 */
package com.pelnenia.raspmanager.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import com.pelnenia.raspmanager.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaspManagerWidget extends AppWidgetProvider {

    /**
     * Action names shared with the app's data receiver; the _REQ and GET actions go out to it,
     * while the SET actions arrive here.
     */
    private static final String WIDGET_GET_CONNECTION_LIST_REQUEST_ACTION = "WIDGET_GET_CONNECTION_LIST_REQUEST_ACTION";
    private static final String WIDGET_SET_CONNECTION_LIST_ACTION = "WIDGET_SET_CONNECTION_LIST_ACTION";
    private static final String WIDGET_SET_INIT = "WIDGET_SET_INIT";
    private static final String WIDGET_SET_BOOT_LIST = "WIDGET_SET_BOOT_LIST";
    private static final String WIDGET_COMMAND_CONN_REFRESH_REQ = "WIDGET_COMMAND_CONN_REFRESH_REQ";
    private static final String WIDGET_COMMAND_CONN_RESTART_REQ = "WIDGET_COMMAND_CONN_RESTART_REQ";
    private static final String WIDGET_COMMAND_CONN_SHUTDOWN_REQ = "WIDGET_COMMAND_CONN_SHUTDOWN_REQ";
    /**
     * The status reply; WIDGET_GET_STATUS_DATA_REQ is the request sent out.
     */
    private static final String WIDGET_SET_STATUS_DATA = "WIDGET_SET_STATUS_DATA";
    private static final String WIDGET_GET_STATUS_DATA_REQ = "WIDGET_GET_STATUS_DATA_REQ";

    /**
     * Same text as the platform's app widget id extra, so host broadcasts and this widget's own
     * command intents are read with one key.
     */
    private static final String INTENT_APP_WIDGET_ID = "appWidgetId";
    private static final String INTENT_WIDGET_ID = "WIDGET_ID";
    private static final String INTENT_CONNECTION_ID = "WIDGET_CONNECTION_ID";
    private static final String INTENT_WIDGET_COMMAND = "WIDGET_COMMAND";
    /**
     * Parallel lists: entry i of the id list and entry i of the name list describe the same
     * connection, and they are only used when their sizes match.
     */
    private static final String INTENT_WIDGET_CONNECTION_LIST_ID_LIST = "WIDGET_CONNECTION_LIST_IDS";
    private static final String INTENT_WIDGET_CONNECTION_LIST_NAME_LIST = "WIDGET_CONNECTION_LIST_NAMES";
    private static final String INTENT_WIDGET_GET_STATUS_CONNECTION = "WIDGET_GET_STATUS_CONNECTION";
    private static final String INTENT_WIDGET_GET_STATUS_DISTRO = "WIDGET_GET_STATUS_DISTRO";
    private static final String INTENT_WIDGET_GET_STATUS_CPU_LOAD = "WIDGET_GET_STATUS_CPU_LOAD";
    private static final String INTENT_WIDGET_GET_STATUS_CPU_TEMP = "WIDGET_GET_STATUS_CPU_TEMP";
    private static final String INTENT_WIDGET_GET_STATUS_CPU_FREQ = "WIDGET_GET_STATUS_CPU_FREQ";
    private static final String INTENT_WIDGET_GET_STATUS_CPU_VOLT = "WIDGET_GET_STATUS_CPU_VOLT";
    private static final String INTENT_WIDGET_GET_STATUS_MEMORY_FREE = "WIDGET_GET_STATUS_MEMORY_FREE";
    private static final String INTENT_WIDGET_GET_STATUS_MEMORY_TOTAL = "WIDGET_GET_STATUS_MEMORY_TOTAL";

    /**
     * Button commands carried in INTENT_WIDGET_COMMAND; all stay below 10 so the request code in
     * createCommandIntent keeps one digit per command.
     */
    private static final int INTENT_WIDGET_COMMAND_REFRESH = 1;
    private static final int INTENT_WIDGET_COMMAND_LIST_PREV = 2;
    private static final int INTENT_WIDGET_COMMAND_LIST_NEXT = 3;
    private static final int INTENT_WIDGET_COMMAND_LIST_SELECT = 4;
    private static final int INTENT_WIDGET_COMMAND_REFRESH_INFO = 5;
    private static final int INTENT_WIDGET_COMMAND_RESTART = 6;
    private static final int INTENT_WIDGET_COMMAND_SHUTDOWN = 7;
    private static final int INTENT_WIDGET_COMMAND_MAIN = 8;

    /**
     * One picker state shared by all widgets showing the connection list; Prev, Next and Select
     * all read and change this same object.
     */
    public static WidgetState selectedState;

    /**
     * Keyed by app widget id; a widget with no entry is drawn with the picker layout. The state is
     * static so every broadcast handled in this process sees it, and it is lost with the process,
     * which is why bindings are also stored in preferences.
     */
    public static SparseArray<WidgetState> widgetStates = new SparseArray<>();
    /**
     * Keyed by connection id, and SparseArray keeps its keys sorted, so selectionIndex walks the
     * connections in ascending id order, not in the order the service sent them.
     */
    public static final SparseArray<String> connectionNames = new SparseArray<>();
    /**
     * Restored bindings still waiting to be re-selected, keyed by app widget id; sendNextPending
     * takes them from index 0 onward.
     */
    public static final SparseArray<WidgetState> pendingWidgets = new SparseArray<>();
    /**
     * Set when a status request goes out and cleared when a reply for a known widget arrives;
     * together with connected it decides whether the info layout shows its loading bar.
     */
    public static boolean awaitingStatus = false;

    /**
     * Per-widget data: which connection the widget shows, which layout draws it, and the last
     * status values as received text.
     */
    public static class WidgetState {

        public boolean connected = false;

        public int connectionId = -1;
        public int widgetId = -1;
        /**
         * Position in connectionNames; only the shared selectedState moves it.
         */
        public int selectionIndex = 0;
        /**
         * Either the picker layout or the info layout; updateWidget checks for exactly these two.
         */
        public int layoutId = R.layout.raspmanager_widget_connections;

        public String connectionName = "";

        public String distro = "";
        /**
         * These text defaults stay on screen until the first status reply replaces them, and they
         * parse cleanly for the progress bars.
         */
        public String cpuLoad = "0.0";
        public String cpuTemp = "0.0";
        public String cpuFreq = "0.0";
        public String cpuVoltage = "0.0";
        public String memoryFree = "0.0";
        public String memoryTotal = "0.0";

        public WidgetState() {

        }
    }

    /**
     * Rebuilds widgetStates from the saved JSON and queues every saved binding in pendingWidgets.
     * Missing or unreadable data leaves widgetStates empty, and entries read before a JSON error
     * are kept. Restored states get the info layout.
     */
    public final void restoreState(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String connectionsPref = PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_WIDGET_CONNECTIONS_IDS", null);
        SparseArray<WidgetState> widgetStatesTmp = new SparseArray<>();
        if(connectionsPref != null) {
            try {
                JSONArray jsonArray = new JSONArray(connectionsPref);
                // The stored list ends with a trailing separator, so its last entry is skipped
                for(int i=0; i<jsonArray.length()-1; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    WidgetState widgetState = new WidgetState();
                    widgetState.connectionId = jsonObject.getInt("id");
                    widgetState.widgetId = jsonObject.getInt("widget_id");
                    widgetState.connectionName = jsonObject.getString("name");
                    widgetState.layoutId = R.layout.raspmanager_widget_info;
                    // The saved key is the app widget id, because the select command stores states
                    // under that id.
                    widgetStatesTmp.put(jsonObject.getInt("key"), widgetState);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Replaced, not merged, so a widget deleted in memory but still in the saved list comes
        // back here.
        widgetStates = widgetStatesTmp;

        for(int i=0; i<widgetStates.size(); i++) {
            // Keys equal widget ids, so looking up by widgetId returns the same object as
            // valueAt(i); the pending entry and the live entry are shared.
            pendingWidgets.put(widgetStates.valueAt(i).widgetId, widgetStates.get(widgetStates.valueAt(i).widgetId));
        }
        // The picker starts again on the first known connection, as a new list sets it.
        selectedState = new WidgetState();
        if (connectionNames.size() > 0) {
            selectedState.connectionId = connectionNames.keyAt(0);
            selectedState.connectionName = connectionNames.valueAt(0);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context gets the manager and component, so the lookups don't depend on
        // the short-lived receiver context.
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        final ComponentName thisWidget = new ComponentName(context.getApplicationContext(), RaspManagerWidget.class);
        // -1 means no single target, so the final step redraws every widget of this provider.
        int widgetId = -1;

        if(intent.getExtras() != null) {
            widgetId = intent.getIntExtra(INTENT_APP_WIDGET_ID, -1);
        }

        if(intent.getAction() != null) {
            switch(intent.getAction()) {
                // Unlike handleConnectionList, this clears the old names first. A reply with
                // missing or uneven lists keeps the previous names but still resets the picker.
                case WIDGET_SET_CONNECTION_LIST_ACTION: // Got connection list from service
                    ArrayList<Integer> listIds = intent.getIntegerArrayListExtra(INTENT_WIDGET_CONNECTION_LIST_ID_LIST);
                    ArrayList<String> listNames = intent.getStringArrayListExtra(INTENT_WIDGET_CONNECTION_LIST_NAME_LIST);
                    if (listIds != null && listNames != null && listIds.size() == listNames.size()) {
                        connectionNames.clear();
                        for (int i = 0; i < listIds.size(); i++) {
                            connectionNames.put(listIds.get(i), listNames.get(i));
                        }
                    }
                    selectedState = new WidgetState();
                    selectedState.selectionIndex = 0;
                    selectedState.layoutId = R.layout.raspmanager_widget_connections;
                    if (connectionNames.size() > 0 && selectedState.selectionIndex < connectionNames.size()) {
                        selectedState.connectionId = connectionNames.keyAt(selectedState.selectionIndex);
                        selectedState.connectionName = connectionNames.valueAt(selectedState.selectionIndex);
                    }
                    break;
                // Only the in-memory entry goes; the saved list changes the next time a select
                // rewrites it.
                case AppWidgetManager.ACTION_APPWIDGET_DELETED:
                    if(widgetStates.get(widgetId, null) != null) {
                        widgetStates.removeAt(widgetStates.indexOfKey(widgetId));
                    }
                    break;
                // Asks the data receiver for a fresh list, then works from the saved bindings now.
                // The list carried by this intent, if any, is merged before the first pending
                // widget is re-selected.
                case WIDGET_SET_INIT: // Request the connection list and restore state
                    Intent refreshIntent = new Intent();
                    refreshIntent.setClassName("com.pelnenia.raspmanager", "com.pelnenia.raspmanager.RaspManagerDataReceiver");
                    refreshIntent.setAction(WIDGET_GET_CONNECTION_LIST_REQUEST_ACTION);
                    context.sendBroadcast(refreshIntent); // Broadcast

                    restoreState(context);
                    removeStaleWidgets(context);
                    handleConnectionList(context, intent);
                    break;
                case WIDGET_SET_BOOT_LIST: // Got active connections list, so restore state and remove stale widgets if there are any
                    handleConnectionList(context, intent);
                    break;
                // Own button intents arrive with this action plus a command extra. A host update
                // carries no command, reaches the default branch with -1, and restarts the restore
                // chain.
                case AppWidgetManager.ACTION_APPWIDGET_UPDATE: // Widget button command
                    switch (intent.getIntExtra(INTENT_WIDGET_COMMAND, -1)) {
                        case INTENT_WIDGET_COMMAND_REFRESH:
                            Intent connectionListIntent = new Intent();
                            connectionListIntent.setClassName("com.pelnenia.raspmanager", "com.pelnenia.raspmanager.RaspManagerDataReceiver");
                            connectionListIntent.setAction(WIDGET_GET_CONNECTION_LIST_REQUEST_ACTION);
                            context.sendBroadcast(connectionListIntent); // Broadcast
                            break;
                        // Wraps around. With 3 connections, index 0 becomes -1 and then 2. With an
                        // empty list the index still moves, but no connection is picked.
                        case INTENT_WIDGET_COMMAND_LIST_PREV: // Navigate connection list backward
                            if(selectedState != null) {
                                selectedState.selectionIndex--;
                                if (connectionNames.size() > 0) {
                                    if(selectedState.selectionIndex < 0) {
                                        selectedState.selectionIndex = connectionNames.size() - 1;
                                    }
                                    if (connectionNames.size() > selectedState.selectionIndex) {
                                        selectedState.connectionId = connectionNames.keyAt(selectedState.selectionIndex);
                                        selectedState.connectionName = connectionNames.valueAt(selectedState.selectionIndex);
                                    }
                                }
                            }
                            break;
                        // Wraps around. With 3 connections, index 2 becomes 3 and then 0.
                        case INTENT_WIDGET_COMMAND_LIST_NEXT: // Navigate connection list forward
                            if(selectedState != null) {
                                selectedState.selectionIndex++;
                                if (connectionNames.size() > 0) {
                                    if(selectedState.selectionIndex >= connectionNames.size()) {
                                        selectedState.selectionIndex = 0;
                                    }
                                    if (connectionNames.size() > selectedState.selectionIndex) {
                                        selectedState.connectionId = connectionNames.keyAt(selectedState.selectionIndex);
                                        selectedState.connectionName = connectionNames.valueAt(selectedState.selectionIndex);
                                    }
                                }
                            }
                            break;
                        // The size check makes sure selectionIndex points into the list.
                        // sendNextPending adds the pending connection to connectionNames before it
                        // sends this command, so a restored state, whose index is 0, always
                        // passes.
                        case INTENT_WIDGET_COMMAND_LIST_SELECT: // Select connection
                            if(selectedState != null && connectionNames.size() > selectedState.selectionIndex) {
                                WidgetState widgetState = new WidgetState();
                                widgetState.connectionId = selectedState.connectionId;
                                widgetState.layoutId = R.layout.raspmanager_widget_info;
                                widgetState.widgetId = widgetId;
                                widgetState.connectionName = selectedState.connectionName;
                                // Replaces any earlier binding of this widget, so the widget
                                // switches to the info layout when it is redrawn at the end of
                                // onReceive.
                                widgetStates.put(widgetId, widgetState);

                                // Get status data
                                Intent getStatusDataReqIntent = new Intent();
                                getStatusDataReqIntent.setClassName("com.pelnenia.raspmanager", "com.pelnenia.raspmanager.RaspManagerDataReceiver");
                                getStatusDataReqIntent.setAction(WIDGET_GET_STATUS_DATA_REQ);
                                getStatusDataReqIntent.putExtra(INTENT_WIDGET_ID, widgetState.widgetId);
                                getStatusDataReqIntent.putExtra(INTENT_CONNECTION_ID, widgetState.connectionId);
                                context.sendBroadcast(getStatusDataReqIntent); // Broadcast
                                // The info layout shows its loading bar until the status reply
                                // clears this flag.
                                awaitingStatus = true;

                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                                final SharedPreferences.Editor editor = prefs.edit();

                                /*
                                Store connected widgets in preferences to restore state:
                                    key,
                                    connection id,
                                    widget id,
                                    connection name
                                 */
                                JSONArray jsonArray = new JSONArray();
                                // The JSON text is built by hand, and every object ends with a
                                // comma, so one widget 12 on connection 3 named Pi gives [{"key":
                                // 12,"id": 3,"widget_id": 12,"name": "Pi"},]. restoreState relies
                                // on this shape. JSONObject.quote escapes quotes in names.
                                StringBuffer jsonBuffer = new StringBuffer("[");
                                for(int i=0; i<widgetStates.size(); i++) {
                                    jsonBuffer.append("{");
                                    jsonBuffer.append("\"key\": ");
                                    jsonBuffer.append(widgetStates.keyAt(i));
                                    jsonBuffer.append(",");

                                    jsonBuffer.append("\"id\": ");
                                    jsonBuffer.append(widgetStates.valueAt(i).connectionId);
                                    jsonBuffer.append(",");

                                    jsonBuffer.append("\"widget_id\": ");
                                    jsonBuffer.append(widgetStates.valueAt(i).widgetId);
                                    jsonBuffer.append(",");

                                    jsonBuffer.append("\"name\": ");
                                    jsonBuffer.append(JSONObject.quote(widgetStates.valueAt(i).connectionName));
                                    jsonBuffer.append("},");

                                    jsonArray.put(jsonBuffer);
                                }
                                jsonBuffer.append("]");
                                // With no bindings the preference holds null, which restoreState
                                // reads as an empty list.
                                editor.putString("PREF_WIDGET_CONNECTIONS_IDS",(widgetStates.size() != 0) ? String.valueOf(jsonBuffer) : null);
                                editor.apply();
                            }
                            break;
                        case INTENT_WIDGET_COMMAND_REFRESH_INFO:
                            // Refresh widget connections
                            Intent widgetConnectionsIntent = new Intent();
                            widgetConnectionsIntent.setClassName("com.pelnenia.raspmanager", "com.pelnenia.raspmanager.RaspManagerDataReceiver");
                            widgetConnectionsIntent.setAction(WIDGET_GET_CONNECTION_LIST_REQUEST_ACTION);
                            context.sendBroadcast(widgetConnectionsIntent); // Broadcast

                            // Set before connected is cleared below, so the redraw shows the
                            // loading bar until fresh status arrives.
                            awaitingStatus = true;

                            // A widget without a binding has nothing to refresh, so it falls back
                            // to the restore chain instead.
                            if(widgetStates.get(widgetId, null) != null) {
                                // Request service to refresh connection
                                Intent refreshConnectionIntent = new Intent();
                                widgetStates.get(widgetId).connected = false;
                                refreshConnectionIntent.setClassName("com.pelnenia.raspmanager", "com.pelnenia.raspmanager.RaspManagerDataReceiver");
                                refreshConnectionIntent.setAction(WIDGET_COMMAND_CONN_REFRESH_REQ);
                                refreshConnectionIntent.putExtra(INTENT_WIDGET_ID, widgetId);
                                refreshConnectionIntent.putExtra(INTENT_CONNECTION_ID, widgetStates.get(widgetId).connectionId);
                                context.sendBroadcast(refreshConnectionIntent);
                            } else {
                                handleConnectionList(context, intent);
                            }
                            break;
                        case INTENT_WIDGET_COMMAND_RESTART:
                            // Restart and shutdown only go out for a bound widget; the receiver
                            // gets both the widget id and the connection id so its reply can name
                            // the widget.
                            if(widgetStates.get(widgetId, null) != null) {
                                // Request restart
                                Intent restartConnIntent = new Intent();
                                restartConnIntent.setClassName("com.pelnenia.raspmanager", "com.pelnenia.raspmanager.RaspManagerDataReceiver");
                                restartConnIntent.setAction(WIDGET_COMMAND_CONN_RESTART_REQ);
                                restartConnIntent.putExtra(INTENT_WIDGET_ID, widgetId);
                                restartConnIntent.putExtra(INTENT_CONNECTION_ID, widgetStates.get(widgetId).connectionId);
                                context.sendBroadcast(restartConnIntent);
                            }
                            break;
                        case INTENT_WIDGET_COMMAND_SHUTDOWN:
                            if(widgetStates.get(widgetId, null) != null) {
                                // Request shutdown
                                Intent shutdownConnIntent = new Intent();
                                shutdownConnIntent.setClassName("com.pelnenia.raspmanager", "com.pelnenia.raspmanager.RaspManagerDataReceiver");
                                shutdownConnIntent.setAction(WIDGET_COMMAND_CONN_SHUTDOWN_REQ);
                                shutdownConnIntent.putExtra(INTENT_WIDGET_ID, widgetId);
                                shutdownConnIntent.putExtra(INTENT_CONNECTION_ID, widgetStates.get(widgetId).connectionId);
                                context.sendBroadcast(shutdownConnIntent);
                            }
                            break;
                        // The back button on the info layout: it switches this widget to the
                        // picker while keeping its binding, and still asks for status so the
                        // stored values stay current.
                        case INTENT_WIDGET_COMMAND_MAIN:
                            if(widgetStates.get(widgetId, null) != null) {
                                widgetStates.get(widgetId).layoutId = R.layout.raspmanager_widget_connections;
                                Intent getStatusDataReqInfo = new Intent();
                                getStatusDataReqInfo.setClassName("com.pelnenia.raspmanager", "com.pelnenia.raspmanager.RaspManagerDataReceiver");
                                getStatusDataReqInfo.setAction(WIDGET_GET_STATUS_DATA_REQ);
                                getStatusDataReqInfo.putExtra(INTENT_WIDGET_ID, widgetStates.get(widgetId).widgetId);
                                getStatusDataReqInfo.putExtra(INTENT_CONNECTION_ID, widgetStates.get(widgetId).connectionId);
                                context.sendBroadcast(getStatusDataReqInfo); // Broadcast
                            } else {
                                handleConnectionList(context, intent);
                            }
                            break;
                        default:
                            handleConnectionList(context, intent);
                            break;
                    }
                    break;
                // The widget id comes from the service's own extra. Missing value extras become
                // null, and updateWidget then shows 0 for load, temperature and memory.
                case WIDGET_SET_STATUS_DATA: // Widget status data fetched from service/connections
                    // Reassigned so that the final redraw targets only the widget this reply is
                    // for.
                    widgetId = intent.getIntExtra(INTENT_WIDGET_ID, -1);
                    if(widgetStates.get(widgetId, null) != null) {
                        widgetStates.get(widgetId).connected = intent.getBooleanExtra(INTENT_WIDGET_GET_STATUS_CONNECTION, false);
                        widgetStates.get(widgetId).distro = intent.getStringExtra(INTENT_WIDGET_GET_STATUS_DISTRO);
                        widgetStates.get(widgetId).cpuLoad = intent.getStringExtra(INTENT_WIDGET_GET_STATUS_CPU_LOAD);
                        widgetStates.get(widgetId).cpuTemp = intent.getStringExtra(INTENT_WIDGET_GET_STATUS_CPU_TEMP);
                        widgetStates.get(widgetId).cpuFreq = intent.getStringExtra(INTENT_WIDGET_GET_STATUS_CPU_FREQ);
                        widgetStates.get(widgetId).cpuVoltage = intent.getStringExtra(INTENT_WIDGET_GET_STATUS_CPU_VOLT);
                        widgetStates.get(widgetId).memoryFree = intent.getStringExtra(INTENT_WIDGET_GET_STATUS_MEMORY_FREE);
                        widgetStates.get(widgetId).memoryTotal = intent.getStringExtra(INTENT_WIDGET_GET_STATUS_MEMORY_TOTAL);

                        awaitingStatus = false;
                    }

                    // Each status reply moves the restore chain one step, so saved widgets are
                    // re-selected one after another and never all at once.
                    if(pendingWidgets.size() > 0) {
                        sendNextPending(context);
                    }
                    break;
            }
        }
        // Update widgets

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // Redraws after every broadcast, including unknown actions, so a state change never needs
        // its own redraw call.
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            if(widgetId == -1) {
                onUpdate(context, appWidgetManager, appWidgetIds);
            } else {
                updateWidget(context, appWidgetManager, widgetId);
            }
        }

        // For the standard platform broadcasts this dispatches to the lifecycle callbacks, so
        // onEnabled or onUpdate can run after the handling above.
        super.onReceive(context, intent);
    }

    /**
     * Builds a full RemoteViews for one widget and hands it to the manager. Every button must be
     * wired again on each call, because the new views replace the old ones.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
            int layoutId;
            if(widgetStates != null && widgetStates.get(appWidgetId, null) != null) {
                layoutId = widgetStates.get(appWidgetId).layoutId;
            } else {
                layoutId = R.layout.raspmanager_widget_connections;
            }

            RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
            if(layoutId == R.layout.raspmanager_widget_connections) {
                views.setOnClickPendingIntent(R.id.btnRefreshList, createCommandIntent(context, appWidgetId, INTENT_WIDGET_COMMAND_REFRESH));
                views.setOnClickPendingIntent(R.id.btnWidgetPrevConnection, createCommandIntent(context, appWidgetId, INTENT_WIDGET_COMMAND_LIST_PREV));
                views.setOnClickPendingIntent(R.id.btnWidgetNextConnection, createCommandIntent(context, appWidgetId, INTENT_WIDGET_COMMAND_LIST_NEXT));
                views.setOnClickPendingIntent(R.id.btnWidgetSelectConnection, createCommandIntent(context, appWidgetId, INTENT_WIDGET_COMMAND_LIST_SELECT));

                // In the picker layout the loading bar is shown on every draw.
                views.setViewVisibility(R.id.pbWidgetLoading, View.VISIBLE);

                // Every widget in picker mode shows the same shared selection name.
                if (selectedState != null) {
                    views.setTextViewText(R.id.btnWidgetSelectConnection, selectedState.connectionName);
                }
            } else if(layoutId == R.layout.raspmanager_widget_info) {
                    // Only reached when a state exists, because the info layout comes from a
                    // stored state.
                    WidgetState widgetState = widgetStates.get(appWidgetId);

                    views.setOnClickPendingIntent(R.id.btnWidgetInfoPrevConnection, createCommandIntent(context, widgetState.widgetId, INTENT_WIDGET_COMMAND_MAIN));

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    // The setting is stored as text; "1" selects Celsius and any other number
                    // selects Fahrenheit.
                    int temperatureMetric = Integer.parseInt(pref.getString("pref_key_temperature_metric", "1"));

                    views.setTextViewText(R.id.edWidgetRaspName, widgetState.connectionName);
                    if (!widgetState.connected && awaitingStatus) {
                        views.setViewVisibility(R.id.pbWidgetLoading, View.VISIBLE);
                    } else {
                        views.setViewVisibility(R.id.pbWidgetLoading, View.GONE);
                    }

                    views.setTextViewText(R.id.toggleWidgetConnection, widgetState.connected ? "ON" : "OFF");

                    views.setTextViewText(R.id.edWidgetDistro, widgetState.distro);
                    views.setTextViewText(R.id.edWidgetCPUFrequency, widgetState.cpuFreq + context.getString(R.string.status_metric_frequency));
                    views.setTextViewText(R.id.edWidgetCPUVoltage, widgetState.cpuVoltage);

                    String memFree = widgetState.memoryFree + context.getString(R.string.status_metric_memory_size);
                    String memTotal = widgetState.memoryTotal + context.getString(R.string.status_metric_memory_size);

                    try {
                        // Load is a percentage rounded for the bar: "37.6" draws 38 of 100. A null
                        // or non-numeric value lands in the catch and shows 0.
                        views.setProgressBar(R.id.pbWidgetCPULoad, 100, Math.round(Float.parseFloat(widgetState.cpuLoad)), false);
                        views.setTextViewText(R.id.edWidgetCPULoad, widgetState.cpuLoad + context.getString(R.string.status_metric_load));
                    } catch (Exception ex) {
                        views.setProgressBar(R.id.pbWidgetCPULoad, 100, 0, false);
                        views.setTextViewText(R.id.edWidgetCPULoad, "0" + context.getString(R.string.status_metric_load));
                    }

                    try {
                        if (temperatureMetric == 1) {
                            views.setProgressBar(R.id.pbWidgetCPUTemp, 100, Math.round(Float.parseFloat(widgetState.cpuTemp)), false);
                            views.setTextViewText(R.id.edWidgetCPUTemp, widgetState.cpuTemp + context.getString(R.string.status_metric_temp_celsius));

                        } else {
                            // Fahrenheit uses 212 as the bar maximum, so 140.0 fills about two
                            // thirds, where Celsius uses 100.
                            views.setProgressBar(R.id.pbWidgetCPUTemp, 212, Math.round(Float.parseFloat(widgetState.cpuTemp)), false);
                            views.setTextViewText(R.id.edWidgetCPUTemp, widgetState.cpuTemp + context.getString(R.string.status_metric_temp_fahrenheit));
                        }

                    } catch (Exception ex) {
                        // Any parse failure falls back to a Celsius label, whatever the setting.
                        views.setProgressBar(R.id.pbWidgetCPUTemp, 100, 0, false);
                        views.setTextViewText(R.id.edWidgetCPUTemp, "0" + context.getString(R.string.status_metric_temp_celsius));
                    }

                    try {
                        // The bar's maximum is total memory and its fill is free memory, so
                        // "512.4" free of "3906.0" draws 512 of 3906.
                        int max = Math.round(Float.parseFloat(widgetState.memoryTotal));
                        int progress = Math.round(Float.parseFloat(widgetState.memoryFree));
                        views.setProgressBar(R.id.pbWidgetMemory, max, progress, false);
                        views.setTextViewText(R.id.edWidgetMemory, memFree + "\n/\n" + memTotal);
                    } catch (Exception ex) {
                        views.setProgressBar(R.id.pbWidgetMemory, 0, 0, false);
                        views.setTextViewText(R.id.edWidgetMemory, "0\n/\n0");
                    }

                    // The info buttons use the id stored in the state, which equals appWidgetId
                    // because select stores states under the widget id.
                    views.setOnClickPendingIntent(R.id.btnWidgetRefresh, createCommandIntent(context, widgetState.widgetId, INTENT_WIDGET_COMMAND_REFRESH_INFO));
                    views.setOnClickPendingIntent(R.id.btnWidgetRestart, createCommandIntent(context, widgetState.widgetId, INTENT_WIDGET_COMMAND_RESTART));
                    views.setOnClickPendingIntent(R.id.btnWidgetShutdown, createCommandIntent(context, widgetState.widgetId, INTENT_WIDGET_COMMAND_SHUTDOWN));
                }
                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        /**
         * Builds the PendingIntent for one widget button. It names this provider explicitly and
         * uses the update action, so a tap arrives in the command switch of onReceive with the
         * widget id and command attached.
         */
        public static PendingIntent createCommandIntent(Context context, int appWidgetId, int command) {
        Intent cmdIntent = new Intent();
        cmdIntent.setClassName("com.pelnenia.raspmanager", "com.pelnenia.raspmanager.widget.RaspManagerWidget");
        cmdIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        cmdIntent.putExtra(INTENT_APP_WIDGET_ID, appWidgetId);
        cmdIntent.putExtra(INTENT_WIDGET_COMMAND, command);

        // Intents that differ only in extras count as the same PendingIntent, so the request code
        // is what keeps widget and button pairs apart; with FLAG_UPDATE_CURRENT an equal code
        // replaces the extras of the earlier one. Example: widget 12 with command 3 uses code 123.
        return(PendingIntent.getBroadcast(context, appWidgetId * 10 + command, cmdIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Runs when the first widget of this provider is placed: asks for the connection list and
     * reloads saved bindings. Unlike the init action, it does not start sending pending selects.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Intent requestIntent = new Intent();
        requestIntent.setClassName("com.pelnenia.raspmanager", "com.pelnenia.raspmanager.RaspManagerDataReceiver");
        requestIntent.setAction(WIDGET_GET_CONNECTION_LIST_REQUEST_ACTION);
        context.sendBroadcast(requestIntent); // Broadcast Data Receiver

        restoreState(context);
        removeStaleWidgets(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Draws each listed widget from its current state; no data is requested here.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Drops pending and stored states whose widget the host no longer lists. Skipped when nothing
     * is pending.
     */
    public final void removeStaleWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        final ComponentName thisWidget = new ComponentName(context.getApplicationContext(), RaspManagerWidget.class);

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (pendingWidgets.size() > 0) {
            ArrayList<Integer> staleIds = new ArrayList<>();
            for (int i = 0; i < pendingWidgets.size(); i++) {
                int key = pendingWidgets.keyAt(i);
                boolean present = false;
                for (int appWidgetId : appWidgetIds) {
                    if (appWidgetId == key) {
                        present = true;
                        break;
                    }
                }
                if (!present) {
                    staleIds.add(key);
                }
            }
            // Stale ids are collected first and removed afterwards, because removing during the
            // index loop above would shift the entries and skip some.
            for (int i = 0; i < staleIds.size(); i++) {
                pendingWidgets.remove(staleIds.get(i));
                widgetStates.remove(staleIds.get(i));
            }
        }
    }

    @Override
    public void onDisabled(Context context) {
    }

    /**
     * Merges the names carried by the intent into connectionNames without clearing them. It then
     * reloads saved bindings, drops those for removed widgets and starts re-selecting the first
     * one. The order matters: stale ids must be gone before sendNextPending picks index 0.
     */
    public final void handleConnectionList(Context context, Intent intent) {
        ArrayList<Integer> connectionIds;
        ArrayList<String> connectionNamesList;

        connectionIds = intent.getIntegerArrayListExtra(INTENT_WIDGET_CONNECTION_LIST_ID_LIST);

        connectionNamesList = intent.getStringArrayListExtra(INTENT_WIDGET_CONNECTION_LIST_NAME_LIST);

        if (connectionIds != null && connectionNamesList != null) {
            if (connectionIds.size() == connectionNamesList.size()) {
                for (int i = 0; i < connectionIds.size(); i++) {
                    connectionNames.put(connectionIds.get(i), connectionNamesList.get(i));
                }
            }
        }

        // restoreState also resets selectedState and refills pendingWidgets from preferences, so
        // calling this method again restarts the chain from the first saved widget.
        restoreState(context);
        removeStaleWidgets(context);
        sendNextPending(context);


    }

    /**
     * Re-selects the first pending widget by sending this provider a select command for it, then
     * removes it from the queue; the next one waits for a status reply.
     */
    public final void sendNextPending(Context context) {
        if(pendingWidgets.size() > 0) {
            Intent selectCommandIntent = new Intent();
            selectCommandIntent.setClassName("com.pelnenia.raspmanager", "com.pelnenia.raspmanager.widget.RaspManagerWidget");
            selectCommandIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            selectCommandIntent.putExtra(INTENT_WIDGET_COMMAND, INTENT_WIDGET_COMMAND_LIST_SELECT);
            selectCommandIntent.putExtra(INTENT_APP_WIDGET_ID, pendingWidgets.keyAt(0));
            // Makes sure the list holds this connection, so the select command's size check passes
            // even before the service has sent its list.
            connectionNames.put(pendingWidgets.valueAt(0).connectionId, pendingWidgets.valueAt(0).connectionName);
            context.sendBroadcast(selectCommandIntent);
            // The select handler copies connectionId and connectionName from selectedState, so
            // this state must be in place when the broadcast arrives.
            selectedState = pendingWidgets.valueAt(0);
            pendingWidgets.removeAt(0);
        }
    }
}
