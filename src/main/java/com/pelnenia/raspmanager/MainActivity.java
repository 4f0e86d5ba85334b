/*
 * Hosts the app's main screen: a navigation drawer that swaps six section fragments in one content
 * frame, and a toolbar spinner that picks a saved SSH connection from the local database. onCreate
 * wires the shared SSH session, the database cursor, the drawer and the spinner, then shows the
 * status section. The current section's tag lives in RaspManager.extras; showSection and
 * onBackPressed read and update it, and it decides which fragment gets hidden on the next switch.
 * Choosing or editing a connection goes through loadConnection, which fills the shared session's
 * credentials and starts the connect. The connection editor reports back through onActivityResult
 * with request code 10 or 20.
 */
package com.pelnenia.raspmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.db2.ConnectionsDbAdapter;
import app.explorer.ExplorerEntry;
import app.explorer.ExplorerFragment;
import app.ssh.SessionHolder;
import app.status.StatusFragment;
import app.terminal.TerminalFragment;
import app.ui.ActionClickListener;
import app.ui.ButtonClickListener;
import app.ui.ConnectionCallbacks;
import app.ui.ConnectionSpinnerListener;
import app.ui.ConnectionsCursorAdapter;
import app.ui.DeleteConnectionListener;
import app.ui.DrawerAdapter;
import app.ui.DrawerItem;
import app.ui.FileUtils;
import app.ui.NavigationClickListener;
import app.ui.NoOpEventListener;
import app.ui.PreferenceMatcher;
import app.ui2.CameraPreferencesFragment;
import app.ui2.DismissDialogListener;
import com.pelnenia.raspmanager.connections.NewConnectionActivity;
import com.pelnenia.raspmanager.preferences.PreferencesActivity;
import com.google.android.gms.ads.MobileAds;

import gpio.GpioAdapter;
import gpio.GpioListFragment;

import java.io.File;
import java.util.Vector;

import premium.PremiumBilling;
import premium.PremiumFragment;

public class MainActivity extends AppCompatActivity {

	/**
	 * Drawer position opened at start-up. showSection maps position 0 to the status section.
	 */
	public static final int DEFAULT_SECTION = 0;

	public androidx.appcompat.widget.Toolbar toolbar;
	public ActionBarDrawerToggle drawerToggle;
	public ListView drawerList;
	public DrawerLayout drawerLayout;
	public Fragment statusFragment;
	public Fragment explorerFragment;
	public Fragment terminalFragment;
	public Fragment cameraFragment;
	public Fragment gpioFragment;
	public Fragment premiumFragment;
	public ConnectionsDbAdapter connectionsDb;
	public MenuItem editMenuItem;
	public MenuItem deleteMenuItem;
	public ConnectionsCursorAdapter connectionAdapter;
	public Cursor connectionsCursor;
	public Spinner connectionSpinner;
	/**
	 * Number of rows the connection adapter held in onCreate; onResume compares the database count
	 * against it.
	 */
	public int connectionCount;
	/**
	 * Id of the connection loaded last. onCreate sets it to -1 before any connection is chosen,
	 * and the edit path of openConnectionEditor passes it on as CONNECTION_ID.
	 */
	public long connectionId;
	public String connectionName;

	/**
	 * The application-wide session holder taken from RaspManager; onCreate sets its activity
	 * back-reference to this instance.
	 */
	public SessionHolder sshConnection;

	/**
	 * Passes the tapped drawer row's position straight to showSection, so the row order built in
	 * onCreate must match the switch cases there.
	 */
	public class DrawerItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			showSection(position);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// drawerToggle is only created in onPostCreate when a DrawerLayout exists, so the same
		// null check guards the call below.
		super.onConfigurationChanged(newConfig);
		if(drawerLayout != null){
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every view lookup below depends on this layout, so it must be set before any
		// findViewById call.
		setContentView(R.layout.main);

		//Initialize ads
		MobileAds.initialize(this, NoOpEventListener.INSTANCE);

		//Check storage folder exists
		File storageDir = new File(Environment.getExternalStorageDirectory().
				getAbsolutePath() + "/RaspManager");
		// Creates the RaspManager folder on external storage only when no file or directory
		// already has that path. mkdir's result is not checked.
		if(!storageDir.isFile() && !storageDir.isDirectory()){
			storageDir.mkdir();
		}

		//Fields initialization
		connectionId = -1;
		connectionName = "";
		connectionCount = 0;
		// The activity reaches the SSH session and the database through the application object, so
		// they are shared with other components rather than owned here.
		this.sshConnection = ((RaspManager)getApplicationContext()).sshSession;
		this.sshConnection.activity = this;
		connectionsDb = ((RaspManager)getApplicationContext()).database;
		// Opens the adapter only when needed, so a database the application already opened is
		// reused as is.
		if(!connectionsDb.isOpen()) connectionsDb.open();
		connectionsCursor = connectionsDb.getConnectionNames();

		//Launch widget intent
		Intent widgetIntent = new Intent();
		// Sends a WIDGET_SET_INIT broadcast aimed by explicit class name at the home-screen widget
		// receiver in this package.
		widgetIntent.setClassName("com.pelnenia.raspmanager", "com.pelnenia.raspmanager.widget.RaspManagerWidget");
		widgetIntent.setAction("WIDGET_SET_INIT");
		getApplicationContext().sendBroadcast(widgetIntent);

		//Check for storage data
		RaspManager.hasStoragePermission(MainActivity.this);
		//Prepare Premium API
		new PremiumBilling(this, null);
		FileUtils.xorBytes(FileUtils.byteTable, "YOUR_SECRET_KEY");

		//Manage drawer menu
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// A layout without a drawer_layout gives null here. Later code checks drawerLayout for
		// null before touching the toggle or the home button.
		drawerList = (ListView) findViewById(R.id.left_drawer);
		//Create elements
		DrawerItem statusItem = new DrawerItem(R.drawable.drawer_status_new, getResources().getString(R.string.dr_status));
		DrawerItem explorerItem = new DrawerItem(R.drawable.drawer_explorer_new, getResources().getString(R.string.dr_explorer));
		DrawerItem terminalItem = new DrawerItem(R.drawable.drawer_terminal, getResources().getString(R.string.dr_terminal));
		DrawerItem cameraItem = new DrawerItem(R.drawable.drawer_camera, getResources().getString(R.string.dr_photo_camera));
		DrawerItem gpioItem = new DrawerItem(R.drawable.drawer_gpio, getResources().getString(R.string.dr_gpio));
		DrawerItem premiumItem = new DrawerItem(R.drawable.drawer_premium, getResources().getString(R.string.dr_premium));
		// Insertion order is the drawer order and must stay in step with showSection: status 0,
		// explorer 1, terminal 2, camera 3, GPIO 4, premium 5.
		Vector<DrawerItem> itemList = new Vector<DrawerItem>();
		//Add elements to collection
		itemList.add(statusItem);
		itemList.add(explorerItem);
		itemList.add(terminalItem);
		itemList.add(cameraItem);
		itemList.add(gpioItem);
		itemList.add(premiumItem);
		//Create adapter
		DrawerAdapter drawerAdapter = new DrawerAdapter(this, itemList);
		drawerList.setAdapter(drawerAdapter);
		toolbar = (androidx.appcompat.widget.Toolbar) findViewById(R.id.rasptoolbar);

		// The toolbar becomes the support action bar. The title is blanked because the connection
		// spinner added below takes the title area.
		if(toolbar != null){

			setSupportActionBar(toolbar);

			if(getSupportActionBar() != null){

				getSupportActionBar().setTitle("");
				getSupportActionBar().setIcon(R.drawable.ic_launcher);

				if(drawerLayout != null){

					// The up/home arrow is enabled only when a drawer exists, since the drawer
					// toggle draws and handles it.
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					getSupportActionBar().setHomeButtonEnabled(true);
				}
			}
		}

		//Section fragments
		statusFragment = new StatusFragment();
		explorerFragment = new ExplorerFragment();
		terminalFragment = new TerminalFragment();
		cameraFragment = new CameraPreferencesFragment();
		gpioFragment = new GpioListFragment();
		premiumFragment = new PremiumFragment();
		// Must run after the fragments above exist, because applyConnectionArgs casts and writes
		// to them. At this point it passes id -1 and an empty name.
		applyConnectionArgs();

		//Connections adapter to spinner in toolbar
		View vSpinner = LayoutInflater.from(this).inflate(R.layout.toolbar_spinner_item, toolbar, false);

		// MATCH_PARENT in both directions lets the inflated spinner fill the free space of the
		// toolbar.
		ActionBar.LayoutParams layoutParams =
				new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

		//Add spinner view to toolbar and get adapter
		toolbar.addView(vSpinner, layoutParams);
		// The adapter wraps the same cursor that getConnectionNames returned above;
		// refreshConnections later requeries it in place.
		connectionAdapter = new ConnectionsCursorAdapter(this, connectionsCursor);
		// This count is the baseline that onResume compares against the database to decide whether
		// to reload.
		connectionCount = connectionAdapter.getCount();
		if(getSupportActionBar() != null){

			// The spinner is bound only when an action bar exists, so connectionSpinner can stay
			// null. The listener reacts to selections, including the one set from preferences just
			// below.
			connectionSpinner = (Spinner)findViewById(R.id.toolbar_spinner);
			connectionSpinner.setAdapter(connectionAdapter);

			//Set selected connection
			connectionSpinner.setOnItemSelectedListener(new ConnectionSpinnerListener(this));
		}

		//Launch first fragment
		showSection(DEFAULT_SECTION);

		//Get value of last viewed connection
		int defaultConn = 0;
		// LAST_CONNECTION is a spinner position, not a database id. It defaults to 0, and negative
		// values are skipped.
		int lastConnection = RaspManager.preferences.getInt("LAST_CONNECTION", defaultConn);
		if(connectionSpinner != null && lastConnection >= 0)
			connectionSpinner.setSelection(lastConnection);

		//Check if first execution, show connection adder if true
		if(connectionsCursor.getCount() == 0){

			//Show dialog with two options
			final Dialog prefsDialog = new Dialog(MainActivity.this);
			// Runs only when the cursor has no rows. The dialog offers two buttons, adding a
			// connection or importing data, and hands each the dialog so it can be closed.
			prefsDialog.setContentView(R.layout.first_execution_dialog);
			prefsDialog.setTitle(getString(R.string.first_time_title));

			//Buttons from layout
			Button addConnButton = (Button) prefsDialog.findViewById(R.id.btnAddConnection);
			Button importConn = (Button) prefsDialog.findViewById(R.id.btnImportData);

			addConnButton.setOnClickListener(new ActionClickListener(MainActivity.this,
					prefsDialog));
			importConn.setOnClickListener(new NavigationClickListener(MainActivity.this,
					prefsDialog));

			//Open button
			prefsDialog.show();
		}

		// The changelog dialog shows once per app update. For example, a stored
		// PREF_PREVIOUS_CHANGELOG of 0 or 60 is below 61, so the dialog opens and 61 is saved. On
		// the next launch 61 < 61 is false, so it stays hidden.
		int version = 61;
		int defValue = 0;
		int prevVersion = RaspManager.preferences.getInt("PREF_PREVIOUS_CHANGELOG", defValue);

		if(prevVersion < version){
			//Changelog has been modified
			final Dialog changelogDialog = new Dialog(MainActivity.this);
			changelogDialog.setContentView(R.layout.changelog_dialog);
			String version_code = "v3.6.1";
			String titleChangelog = getString(R.string.app_name) + " - " + version_code;
			changelogDialog.setTitle(getString(R.string.app_name));

			//Fill data
			TextView changelogTitle = (TextView) changelogDialog.
					findViewById(R.id.txtChangelogTitle);
			TextView changelogData = (TextView) changelogDialog.
					findViewById(R.id.txtChangelogData);
			Button okBtn = (Button) changelogDialog.
					findViewById(R.id.btnConfirm);

			//Set values
			changelogTitle.setText(titleChangelog);
			changelogData.setText(R.string.changelog);
			okBtn.setOnClickListener(new ButtonClickListener(changelogDialog));

			changelogDialog.show();

			//At the end set new version to preferences
			SharedPreferences.Editor prefsEditor = RaspManager.preferences.edit();
			// apply() writes asynchronously. The stored value is updated as soon as the dialog is
			// shown, not when OK is pressed.
			prefsEditor.putInt("PREF_PREVIOUS_CHANGELOG", version);
			prefsEditor.apply();
		}
	}

	/**
	 * Ends the SSH session and closes the database when the activity goes away.
	 */
	@Override
	public void onDestroy() {
		Log.i("RASPMANAGER", "onDestroy()...");
		super.onDestroy();

		//Disconnect SSH session
		try{
			// Any exception from disconnect, for example when no session was opened, is caught and
			// logged so onDestroy still reaches the database close.
			sshConnection.ssh.disconnect();
		}catch (Exception e){
			Log.e("RASPMANAGER", "AndroidSSH Disconnect - Error disconnect: " + e.getMessage());
		}
		connectionsDb.database.close();
	}

	/**
	 * The drawer toggle gets first claim on the item so the home button opens and closes the
	 * drawer. The other ids are handled here, and every path, handled or not, still ends in the
	 * superclass call.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(drawerToggle != null){

			//Home button toggles the drawer
			if(drawerToggle.onOptionsItemSelected(item)){
				return true;
			}
		}

		// action_new and action_edit share openConnectionEditor. The flag chooses request code 10
		// or 20, which onActivityResult uses to tell creation from editing.
		int id = item.getItemId();

		if (id == R.id.action_new) {

			openConnectionEditor(true);
		}else if(id == R.id.action_edit){

			openConnectionEditor(false);
		}else if(id == R.id.action_delete){

			//Delete action
			String dialogTitle = getString(R.string.deleteDialogTitle, connectionName);
			// The title names the connection currently loaded. Confirming goes to
			// DeleteConnectionListener, while No only dismisses the dialog.
			String dialogMessage = getString(R.string.txtDeleteQuestion);
			String positiveButtonTxt = getString(R.string.btnYes);
			String negativeButtonTxt = getString(R.string.btnNo);

			//Dialog initialization
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
					.setTitle(dialogTitle)
					.setMessage(dialogMessage)
					.setIcon(R.drawable.ic_action_delete)
					.setPositiveButton(positiveButtonTxt, new DeleteConnectionListener(this))
					.setNegativeButton(negativeButtonTxt, DismissDialogListener.instance);

			AlertDialog deletionDialog = dialogBuilder.create();
			deletionDialog.show();
		}else if(id == R.id.action_preferences){

			//New intent to open preferences activity
			Intent openPreferencesIntent = new Intent(this, PreferencesActivity.class);
			startActivity(openPreferencesIntent);
		}else if(id == R.id.action_about){

			// The about dialog is inflated against a throwaway LinearLayout so layout params
			// resolve without attaching the view to any parent.
			View popupLayout = getLayoutInflater().inflate(R.layout.about_dialog,
					new LinearLayout(getApplicationContext()), false);

			//Get fields
			TextView authorTextView = (TextView) popupLayout.findViewById(R.id.edAuthor);
			TextView versionTextView = (TextView) popupLayout.findViewById(R.id.edVersion);
			TextView jschLinkTextView = (TextView) popupLayout.findViewById(R.id.edJschLink);
			TextView licenseLinkTextView = (TextView) popupLayout.findViewById(R.id.edLicenseLink);

			String jschWeb = getString(R.string.txtJschWebLink);
			String license = getString(R.string.txtJschLicenseLink);
			//Set values
			authorTextView.setText("Alex Sample");
			versionTextView.setText("v3.6.0 - " + "Ene. 2022");

			jschLinkTextView.setClickable(true);
			jschLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
			String jschHtml = "<a href='" + jschWeb + "'> " + jschWeb + " </a>";
			// Html.fromHtml with a mode flag exists only from API 24. Older devices fall back to
			// the single-argument form. LinkMovementMethod makes the anchor tappable.
			jschLinkTextView.setText(Build.VERSION.SDK_INT >= 24 ?
					Html.fromHtml(jschHtml, Html.FROM_HTML_MODE_LEGACY) :
					Html.fromHtml(jschHtml));

			licenseLinkTextView.setClickable(true);
			licenseLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
			String licenseHtml = "<a href='" + license + "'> " + license + " </a>";
			licenseLinkTextView.setText(Build.VERSION.SDK_INT >= 24 ?
					Html.fromHtml(licenseHtml, Html.FROM_HTML_MODE_LEGACY) :
					Html.fromHtml(licenseHtml));

			//Show popup
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setView(popupLayout);
			dialog.create();
			dialog.show();
		}

		// Handled items still fall through to the superclass, so this method returns the
		// superclass result rather than true.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs after onCreate. This is where the drawer click listener and the toggle are set up, so
	 * drawerToggle stays null until then.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Sincroniza el estado del togle (hamburguesa <-> flecha cuando se abra
		// el drawer.
		drawerList.setOnItemClickListener(new DrawerItemClickListener());

		if(drawerLayout != null){

			// The toggle is built with the toolbar so it supplies the hamburger and arrow icon.
			// Registering it as a drawer listener lets it animate with the drawer.
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,R.string.drawer_open,R.string.drawer_close);

			//Register toggle as drawer listener
			drawerLayout.addDrawerListener(drawerToggle);
		}

		if(drawerLayout != null){

			// syncState aligns the icon with the drawer's restored open or closed state; it needs
			// the toggle registered just above.
			drawerToggle.syncState();
		}
	}

	/**
	 * Pushes the current connection id and name into the status, terminal and GPIO fragments by
	 * writing their public fields directly. The values pass through a local Bundle, so a missing
	 * key falls back to -1 for ids.
	 */
	public final void applyConnectionArgs(){

		//Get default args
		Bundle args = new Bundle();
		// connectionId -1 and connectionName "" are what onCreate sets before any connection is
		// chosen, so fragments then receive -1 as serverId and deviceId.
		args.putLong("CONNECTION_ID", connectionId);
		args.putString("CONNECTION_NAME", connectionName);

		//Set on fragments
		((StatusFragment)statusFragment).serverId = args.getLong("CONNECTION_ID", -1);
		TerminalFragment terminal = (TerminalFragment)terminalFragment;
		terminal.host = args.getString("CONNECTION_NAME");
		// CUSTOM_COMMAND is never put into args, so Bundle.getString returns null here and
		// lastCommand is set to null.
		terminal.lastCommand = args.getString("CUSTOM_COMMAND");
		((GpioListFragment)gpioFragment).deviceId = args.getLong("CONNECTION_ID", -1);
		// Each row's pin editor is built on bind from the adapter's copy: rebind the rows for this connection
		GpioAdapter gpioAdapter = (GpioAdapter)((GpioListFragment)gpioFragment).adapter;
		if (gpioAdapter != null) {
			gpioAdapter.deviceId = args.getLong("CONNECTION_ID", -1);
			gpioAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Switches the content frame to one section inside a single transaction. Fragments already
	 * added are shown again rather than recreated, so each keeps its state. The previous fragment
	 * is found by the tag saved in RaspManager.extras, and that tag is updated before commit. The
	 * transaction is pushed on the back stack under the section tag, which onBackPressed later
	 * reads. The status section starts its auto-refresh when shown.
	 */
	public void showSection(int position){
		try{
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			// Holds the tag saved by the previous call. On the first call it may be absent, in
			// which case findFragmentByTag finds nothing and nothing is hidden.
			String currentFragment = RaspManager.extras.getString("CURRENT_FRAGMENT_TAG");
			String addFragmentTag = "STATUS_SECTION";
			Fragment addFragment = statusFragment;

			int correctSelection = 0;

			// Any position outside 1 to 5, negative ones included, falls to the status case
			// through the default label.
			switch (position) {
				case 0:
				default:
					addFragment = statusFragment;
					addFragmentTag = "STATUS_SECTION";
					correctSelection = 0;

					//Remove prev fragment
					Fragment prevFragment = getSupportFragmentManager().findFragmentByTag(currentFragment);

					//Save as current fragment
					RaspManager.extras.putString("CURRENT_FRAGMENT_TAG", addFragmentTag);

					// The previous fragment is hidden only when it belongs to a different class.
					// Choosing the section already on screen shows it again and hides nothing.
					if(prevFragment != null && prevFragment.getClass() != StatusFragment.class)
						ft.hide(prevFragment);

					//Add and commit
					Fragment dashboardStatus = getSupportFragmentManager().findFragmentByTag(addFragmentTag);

					// The first visit adds the shared fragment instance under its tag. Later
					// visits find it by tag and only show it.
					if(dashboardStatus == null){

						//Add and commit fragment
						ft.add(R.id.content_frame, addFragment, addFragmentTag);
					}else ft.show(dashboardStatus);
					break;

				case 1:
					addFragment = explorerFragment;
					addFragmentTag = "EXPLORER_SECTION";
					correctSelection = 1;

					//Remove prev fragment
					prevFragment = getSupportFragmentManager().findFragmentByTag(currentFragment);

					//Save as current fragment
					RaspManager.extras.putString("CURRENT_FRAGMENT_TAG", addFragmentTag);

					// Leaving for any section other than status stops the status auto-refresh, so
					// it does not keep polling while hidden.
					if(prevFragment != null && prevFragment.getClass() != ExplorerFragment.class){

						ft.hide(prevFragment);
						((StatusFragment)statusFragment).stopAutoRefresh();
					}

					//Add and commit
					Fragment dashboardExplorer = getSupportFragmentManager().findFragmentByTag(addFragmentTag);

					if(dashboardExplorer == null){

						//Add and commit fragment
						ft.add(R.id.content_frame, addFragment, addFragmentTag);
					}else{

						ft.show(dashboardExplorer);

						//Get if there is some saved data
						Bundle queueDataExplorer = dashboardExplorer.getArguments();
						// Another component can leave a GO_TO_DIRECTORY path in the explorer's
						// arguments. A non-empty path switches to tab 1 and opens that directory
						// on the remote browser.
						if(queueDataExplorer != null){

							String folderPath = queueDataExplorer.getString(
									"GO_TO_DIRECTORY", "");

							// Arguments are cleared after use so the same directory jump does not
							// repeat the next time the explorer is shown.
							if(!folderPath.equals("")){

								//Set active view
								((ExplorerFragment)dashboardExplorer).tabHost.setCurrentTab(1);
								((ExplorerFragment)dashboardExplorer).remotePath = folderPath;
								((ExplorerFragment)dashboardExplorer).remoteBrowser.changeDirectory(folderPath,
										((ExplorerFragment)dashboardExplorer).showHidden);
								((ExplorerFragment)dashboardExplorer).setArguments(null);
							}
						}
					}
					break;

				case 2:
					addFragment = terminalFragment;
					addFragmentTag = "TERMINAL_SECTION";
					correctSelection = 2;

					//Remove prev fragment
					prevFragment = getSupportFragmentManager().findFragmentByTag(currentFragment);

					//Save as current fragment
					RaspManager.extras.putString("CURRENT_FRAGMENT_TAG", addFragmentTag);

					if(prevFragment != null && prevFragment.getClass() != TerminalFragment.class){

						ft.hide(prevFragment);
						((StatusFragment)statusFragment).stopAutoRefresh();
					}

					Fragment dashboardTerminal = getSupportFragmentManager().findFragmentByTag(addFragmentTag);

					if(dashboardTerminal==null){

						ft.add(R.id.content_frame, addFragment, addFragmentTag);
					}else{

						ft.show(dashboardTerminal);
					}
					break;

				case 3:
					addFragment = cameraFragment;
					addFragmentTag = "CAMERA_SECTION";
					correctSelection = 3;

					//Remove prev fragment
					prevFragment = getSupportFragmentManager().findFragmentByTag(currentFragment);

					//Save as current fragment
					RaspManager.extras.putString("CURRENT_FRAGMENT_TAG", addFragmentTag);

					if(prevFragment != null && prevFragment.getClass() != CameraPreferencesFragment.class){

						ft.hide(prevFragment);
						((StatusFragment)statusFragment).stopAutoRefresh();
					}

					//Add and commit
					Fragment cameraFragmentRsp = getSupportFragmentManager().findFragmentByTag(addFragmentTag);

					if(cameraFragmentRsp == null){

						//Add and commit fragment
						ft.add(R.id.content_frame, addFragment, addFragmentTag);
					}else{
						ft.show(cameraFragmentRsp);
					}
					break;

				case 4:
					addFragment = gpioFragment;
					addFragmentTag = "GPIO_SECTION";
					correctSelection = 4;

					//Remove prev fragment
					prevFragment = getSupportFragmentManager().findFragmentByTag(currentFragment);

					//Save as current fragment
					RaspManager.extras.putString("CURRENT_FRAGMENT_TAG", addFragmentTag);

					if(prevFragment != null && prevFragment.getClass() != GpioListFragment.class){

						ft.hide(prevFragment);
						((StatusFragment)statusFragment).stopAutoRefresh();
					}

					//Add and commit
					Fragment dashboardGpio = getSupportFragmentManager().findFragmentByTag(addFragmentTag);

					if(dashboardGpio == null){

						//Add and commit fragment
						ft.add(R.id.content_frame, addFragment, addFragmentTag);
					}else{

						ft.show(dashboardGpio);
					}

					break;

				case 5:
					addFragment = premiumFragment;
					addFragmentTag = "PREMIUM_SECTION";
					correctSelection = 5;

					//Remove prev fragment
					prevFragment = getSupportFragmentManager().findFragmentByTag(currentFragment);

					//Save as current fragment
					RaspManager.extras.putString("CURRENT_FRAGMENT_TAG", addFragmentTag);

					if(prevFragment != null && prevFragment.getClass() != PremiumFragment.class){

						ft.hide(prevFragment);
						((StatusFragment)statusFragment).stopAutoRefresh();
					}

					//Add and commit
					Fragment premiumOptionsRsp = getSupportFragmentManager().findFragmentByTag(addFragmentTag);

					if(premiumOptionsRsp == null){

						//Add and commit fragment
						ft.add(R.id.content_frame, addFragment, addFragmentTag);
					}else
						ft.show(premiumOptionsRsp);
					break;
			}

			//Add to backstack
			ft.addToBackStack(addFragmentTag);

			// commit() runs asynchronously, so findFragmentByTag done right after this call may
			// not yet see a fragment that was just added.
			ft.commit();

			//Save on drawer and 0 by default
			if(drawerList != null){

				// Checks and scrolls to the drawer row of the section actually shown. An
				// out-of-range position thus highlights row 0, the status row it fell back to.
				drawerList.setItemChecked(correctSelection, true);
				drawerList.setSelection(correctSelection);

				drawerLayout.closeDrawer(drawerList, true);
			}

			//Resume actions if needed
			if(addFragment.equals(statusFragment)){

				//Add title, change resume status actions
				((StatusFragment)addFragment).startAutoRefresh();
			}
		}catch (Exception e){

			// Any exception, including a failed cast or a null field, is printed and swallowed,
			// leaving the screen as it was.
			e.printStackTrace();
		}
	}

	//BACK BUTTON
	@Override
	public void onBackPressed(){

		// While the explorer is visible, Back first leaves multi-select mode, then moves up one
		// folder by opening the entry whose name matches the go-up preference. If neither applies,
		// the process is ended. Outside the explorer the normal back-stack pop runs, and the
		// back-button setting decides what follows.
		boolean manageResult = false;

		//Pass params
		ExplorerFragment explorerMainFrag = (ExplorerFragment) getSupportFragmentManager().findFragmentByTag("EXPLORER_SECTION");

		// isVisible is false for a hidden section, so the explorer handling applies only while it
		// is the section on screen.
		if(explorerMainFrag != null && explorerMainFrag.isVisible()){

			// Tab 0 is the local file list and any other tab is the remote list; the two differ
			// only in their lists and the root-path check.
			int selectedTab = explorerMainFrag.tabHost.getCurrentTab();

			//Check selected fragment
			if(selectedTab == 0){

				//Local
				if(explorerMainFrag.localList.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE){

					// Stops at the first entry whose name matches explorer_goUp and opens it. If
					// the list has no such entry, manageResult stays false.
					int currentEntry = 0;

					while(currentEntry < explorerMainFrag.localEntries.size() && !manageResult){

						if(PreferenceMatcher.matchesPreference(explorerMainFrag, R.string.explorer_goUp,
								explorerMainFrag.localEntries.get(currentEntry).name)){

							manageResult = true;
							explorerMainFrag.openEntry(currentEntry);
						}

						currentEntry++;
					}
				}else{

					// Leaving multi-select restores single choice, hides the selection buttons and
					// clears the entries' selection flags.
					explorerMainFrag.localList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					explorerMainFrag.localButtons.setVisibility(View.GONE);
					FileUtils.clearFlags(explorerMainFrag.localEntries);

					manageResult = true;
				}
			}else{

				//Setup method
				if(explorerMainFrag.remoteList.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE){

					//Navigate
					Vector<ExplorerEntry> remoteEntries = explorerMainFrag.remoteBrowser.entries;

					// entries can be null before the remote browser has listed anything, in which
					// case nothing is handled.
					if(remoteEntries != null){

						int currentEntry = 0;

						while(currentEntry < remoteEntries.size() && !manageResult){

							//Check go up, not rootPath
							if(PreferenceMatcher.matchesPreference(explorerMainFrag, R.string.explorer_goUp,
									remoteEntries.get(currentEntry).name)){

								// The go-up entry is followed only when the current path is not
								// the root path, so at the root Back is not handled here.
								if(!PreferenceMatcher.matchesPreference(explorerMainFrag, R.string.explorer_rootPath,
										explorerMainFrag.remoteBrowser.currentPath)){

									//Not root, go up
									manageResult = true;
									explorerMainFrag.remoteBrowser.onEntryClick(currentEntry);
								}
							}

							currentEntry++;
						}
					}
				}else{

					//Cancel selection action
					explorerMainFrag.remoteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					explorerMainFrag.remoteButtons.setVisibility(View.GONE);
					explorerMainFrag.remoteBrowser.releaseEntries();

					manageResult = true;
				}
			}

			//Finish execution
			if(!manageResult) android.os.Process.killProcess(android.os.Process.myPid());
		}else{

			// Pops the back stack first, so the entry read below is the one now on top.
			super.onBackPressed();

			// The preference is stored as a string and must parse as an integer. "1", also the
			// default, ends the process after the pop.
			String backKeySetting = RaspManager.preferences.getString("pref_key_back_button_pressed",
					"1");

			// For other values, the tag of the top remaining entry becomes the current fragment
			// tag. With 3 entries left, index 2 is read. With none left, index -1 ends the
			// process.
			if(Integer.parseInt(backKeySetting) != 1){

				//Get the last fragment in the back stack
				int indexPosition = getSupportFragmentManager().getBackStackEntryCount() - 1;

				if(indexPosition >= 0){

					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentManager.BackStackEntry lastEntry = fragmentManager.getBackStackEntryAt(indexPosition);

					String fragTag = lastEntry.getName();

					//Save as current fragment
					RaspManager.extras.putString("CURRENT_FRAGMENT_TAG", fragTag);
				}else android.os.Process.killProcess(android.os.Process.myPid());
			}else android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Back is acted on only on ACTION_UP, and its ACTION_DOWN goes to the superclass. The volume
	 * keys are always consumed, so they never change the volume while this activity is in front.
	 * They step through terminal history only when the terminal is visible, and only on
	 * ACTION_DOWN so one press moves one step.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {

		int action = e.getAction();
		int keyCode = e.getKeyCode();
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				if(action == KeyEvent.ACTION_UP){

					onBackPressed();
					return true;
				}else return super.dispatchKeyEvent(e);
			// Volume down calls navigateHistory(false); volume up further down calls
			// navigateHistory(true).
			case KeyEvent.KEYCODE_VOLUME_DOWN:

				TerminalFragment terminalFrag = ((TerminalFragment)getSupportFragmentManager().findFragmentByTag("TERMINAL_SECTION"));
				if(terminalFrag != null && terminalFrag.isVisible()){

					if(action == KeyEvent.ACTION_DOWN)
						terminalFrag.navigateHistory(false);
				}
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:

				TerminalFragment terminalFrag1 = ((TerminalFragment)getSupportFragmentManager().findFragmentByTag("TERMINAL_SECTION"));
				if(terminalFrag1 != null && terminalFrag1.isVisible()){

					if(action == KeyEvent.ACTION_DOWN)
						terminalFrag1.navigateHistory(true);
				}
				return true;
			default:
				return super.dispatchKeyEvent(e);
		}
	}

	/**
	 * Request codes 10 and 20 come from openConnectionEditor. Any other code goes to the
	 * superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent dataResult) {

		//10: new connection, 20: edit connection
		if(requestCode == 10 || requestCode == 20){

			// On RESULT_OK the adapter's cursor is requeried before the selection changes, so the
			// spinner sees the new or edited row.
			if(resultCode == Activity.RESULT_OK){

				refreshConnections();

				//Set selected as last item when create, if edit load actual item
				ActionBar actionBar =
						getSupportActionBar();

				// A new connection selects the last spinner item, and that selection is handled by
				// the spinner listener. For an edit, or for a new connection when there is no
				// action bar, the current connectionId is loaded again.
				if(requestCode == 10 && actionBar != null){

					int lastElement = connectionAdapter.getCount() - 1;
					if(lastElement >= 0)
						connectionSpinner.setSelection(lastElement);
				}else{

					//Load edited connection
					loadConnection(connectionId);
				}
			}
		}else super.onActivityResult(requestCode, resultCode, dataResult);
	}

	/**
	 * Keeps references to the edit and delete items so onPrepareOptionsMenu can toggle them. That
	 * method assumes this one has already run.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_actionbar, menu);

		//Children menus
		editMenuItem = menu.findItem(R.id.action_edit);
		deleteMenuItem = menu.findItem(R.id.action_delete);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Edit and delete are hidden while the adapter's cursor has no rows, since there is no
	 * connection to act on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){

		if(connectionAdapter.getCursor().getCount() == 0){

			editMenuItem.setVisible(false);
			deleteMenuItem.setVisible(false);
		}else{

			editMenuItem.setVisible(true);
			deleteMenuItem.setVisible(true);
		}

		return true;
	}

	/**
	 * Runs when the activity returns, for example after the preferences screen or the connection
	 * editor closes.
	 */
	@Override
	public void onResume(){
		super.onResume();

		// Invalidating the menu makes onPrepareOptionsMenu run again, so edit and delete match the
		// current number of connections.
		supportInvalidateOptionsMenu();

		//Check connection data changes
		// Connections are reloaded only when the row count differs from connectionCount.
		if(connectionsDb.countConnections() != connectionCount)
			refreshConnections();
	}

	//New connections loader
	public final void loadConnection(long connectionId){

		//Get the data from the connections list
		Cursor connectionsCursor = connectionsDb.getConnection(connectionId);

		//Next to get data from selected connection
		if(connectionsCursor != null && connectionsCursor.moveToFirst()){

			// Looks up one row by id. The local cursor shadows the connectionsCursor field, so the
			// adapter's cursor is left alone. When no row matches, nothing connects and
			// connectionId and connectionName keep their old values.
			String user = connectionsCursor.getString(connectionsCursor.getColumnIndexOrThrow
					("user"));

			String password = connectionsCursor.getString(connectionsCursor.getColumnIndexOrThrow
					("password"));

			String hostname = connectionsCursor.getString(connectionsCursor.getColumnIndexOrThrow
					("hostname"));

			int port = connectionsCursor.getInt(connectionsCursor.getColumnIndexOrThrow
					("port"));

			//Check password method
			boolean passwordMethod = connectionsCursor.getInt(connectionsCursor.getColumnIndexOrThrow(
					"password_type")) != 0 ? true : false;

			// A non-zero password_type selects certificate login with certfile and certpassword.
			// Zero selects plain password login, and the certificate columns are then read but
			// unused.
			String certPath = connectionsCursor.getString(connectionsCursor.getColumnIndexOrThrow
					("certfile"));

			String certPassword = connectionsCursor.getString(connectionsCursor.getColumnIndexOrThrow
					("certpassword"));

			//Build new session
			if(passwordMethod)
				sshConnection.setCertificateCredentials(user, certPath, certPassword, hostname, port);
			else sshConnection.setPasswordCredentials(user, password, hostname, port);

			//Connect and set listener
			ConnectionCallbacks connCb = new ConnectionCallbacks(MainActivity.this);
			// connect is handed a fresh callback bound to this activity. The id and name below are
			// saved right after starting the connect, not after it succeeds.
			sshConnection.connect(connCb);

			//Save id and name
			this.connectionId = connectionId;
			connectionName = connectionsCursor.getString(connectionsCursor.getColumnIndexOrThrow
					("name"));
		}
		// The cursor is closed whether or not it had a row, so each call releases its own query.
		if(connectionsCursor != null)
			connectionsCursor.close();
	}

	/**
	 * Opens the connection editor for result. NEW_EDIT_OP tells the editor which mode to use.
	 */
	public final void openConnectionEditor(boolean newConnection){

		Intent newEdit = new Intent(MainActivity.this, NewConnectionActivity.class);
		newEdit.putExtra("NEW_EDIT_OP", newConnection);

		// 10 marks creation and 20 marks editing. Only editing passes CONNECTION_ID, taken from
		// the currently loaded connection.
		int editRequestCode = 10;
		if(!newConnection){

			newEdit.putExtra("CONNECTION_ID", connectionId);
			editRequestCode = 20;
		}

		startActivityForResult(newEdit, editRequestCode);
	}

	/**
	 * Reloads the spinner's rows from the database and tells the adapter its data changed.
	 */
	public final void refreshConnections(){

		// The adapter's cursor is requeried in place, and its count is then checked.
		connectionsCursor = connectionAdapter.getCursor();
		connectionsCursor.requery();
		connectionAdapter.notifyDataSetChanged();

		//Check if first execution, show connection adder if true
		if(connectionsCursor.getCount() == 0){

			// When the table is empty after the reload, the editor opens straight away for a new
			// connection, with request code 10.
			openConnectionEditor(true);
		}
	}

}
