/*
 * Lists the stored custom commands in a ListView and shows their count. A CursorLoader reads the
 * rows from CommandsProvider and hands them to a CommandCursorAdapter. A long press opens a
 * context menu: edit starts NewCommandActivity with request code 50, and delete asks for
 * confirmation first. A RESULT_OK return for request code 40 or 50 restarts the loader so the list
 * and count refresh. The ad view follows the DEFAULT_PREFERENCE flag, and a help dialog is shown
 * on the first visit.
 */
package com.pelnenia.raspmanager.command.customcmds;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.commands.CommandCursorAdapter;
import app.commands.DeleteCommandClickListener;
import app.commands.DismissClickListener;
import app.ui.ButtonClickListener;
import app.ui.FileUtils;

import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;
import com.google.android.gms.ads.AdView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class CommandsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * A single loader id is shared by every restartLoader call, so each restart replaces the
	 * previous load instead of adding another.
	 */
	public static final int LOADER_ID = 0;
	/**
	 * The adapter is created with no cursor; onLoadFinished swaps one in.
	 */
	public SimpleCursorAdapter adapter;
	/**
	 * Shows the number of rows in the current cursor.
	 */
	public TextView sizeText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commands_activity);
		Toolbar toolbar = findViewById(R.id.rasptoolbar);
		if (toolbar !=null) {
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null){
				getSupportActionBar().setIcon(R.drawable.ic_launcher);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
			}
		}		
		sizeText = findViewById(R.id.edCmdSize);
		ListView list = findViewById(R.id.listCommands);
		ImageButton newCommandBtn = findViewById(R.id.btnCmdNew);
		// Registering the list makes a long press call onCreateContextMenu and then
		// onContextItemSelected.
		registerForContextMenu(list);
		
		/* Ad View*/
		// Ads are requested only when "DEFAULT_PREFERENCE" is false or unset. Otherwise the ad
		// view is hidden.
		boolean hideAds = RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false);
		AdView adView = findViewById(R.id.adView);
		if (!hideAds) {
			adView.loadAd(FileUtils.buildRequestConfiguration());
		} else {
			adView.setVisibility(View.GONE);
		}
		
		// This load starts before the adapter exists; reloadCursor restarts it at the end of
		// setup, once the adapter is assigned.
		LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, this);
		String[] fromColumns = {"name","command"};
		int[] toFields = {R.id.txtCmdName,R.id.txtCmdCommand};
		// Maps the name column to txtCmdName and command to txtCmdCommand in each commands_item
		// row. The flag makes the adapter observe content changes on its cursor.
		adapter = new CommandCursorAdapter(this, R.layout.commands_item, null, fromColumns, toFields, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		list.setAdapter(adapter);
		
		newCommandBtn.setOnClickListener(new ButtonClickListener(this));
		
		reloadCursor();
		
		/* Muestra mensaje con informaci√≥n de la app si es la primera vez */
		SharedPreferences preferences = RaspManager.preferences;
		// The key defaults to true, so the help appears once; the flag is then stored as false
		// with apply, which writes asynchronously.
		boolean firstCmd = preferences.getBoolean("FIRST_COMMANDS", true);
		if (firstCmd) {
			RaspManager.showHelpDialog(this, R.drawable.help_custom_command);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("FIRST_COMMANDS", false);
			editor.apply();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The flag is checked again on resume, so a change made on another screen takes effect.
		// Only visibility is toggled here; loadAd is called only in onCreate.
		boolean hideAds = RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false);
		AdView adView = findViewById(R.id.adView);
		if (!hideAds && adView.getVisibility() != View.VISIBLE)
			adView.setVisibility(View.VISIBLE);
		else if (hideAds && adView.getVisibility() != View.GONE)
			adView.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		//Back button
		if ( id == android.R.id.home) {
			finish();
			return true;
		} //Help
		else if ( id == R.id.action_help ) {
			RaspManager.showHelpDialog(this, R.drawable.help_custom_command);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	//----------------------------------------------------------------------------------------------
	public final void reloadCursor() {
		LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The projection includes _id because a CursorAdapter needs that column. The provider
		// returns its own fixed columns for this URI anyway.
		return new CursorLoader(this, CommandsProvider.CONTENT_URI, new String[]{"_id", "name", "command"}, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor, because the loader owns it. A null cursor
		// shows a count of 0.
		adapter.swapCursor(data);
		sizeText.setText(String.valueOf(data != null ? data.getCount() : 0));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the edit request started below. A result other than RESULT_OK, such as leaving
        // with back, leaves the list unchanged.
        if (requestCode == 40 || requestCode == 50) {
            if (resultCode == RESULT_OK) reloadCursor();
        }
        else super.onActivityResult(requestCode, resultCode, data);
    }

	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem helpItem = menu.add(0,R.id.action_help,0,getString(R.string.action_help));
		helpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		helpItem.setIcon(R.drawable.ic_action_help);
		return super.onCreateOptionsMenu(menu);
	}

	//----------------------------------------------------------------------------------------------
	@Override
    public boolean onContextItemSelected(MenuItem item) {
    	// For a CursorAdapter, info.id is the _id of the long-pressed row, which is the key the
    	// provider and editor use.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	int id = item.getItemId();
    	if (id == R.id.contextEdit) {
    		Intent editIntent = new Intent(this,NewCommandActivity.class);
    		// false tells NewCommandActivity to load this row and update it rather than insert a
    		// new one.
    		editIntent.putExtra("NEW_EDIT_OP", false);
            editIntent.putExtra("CUSTOM_COMMAND_ID", info.id);
            startActivityForResult(editIntent, 50);
            return true;
        }
    	else if ( id == R.id.contextDelete ){
    		String dialogTitle = getString(R.string.msgDelCmdDialogTitle);
            String dialogMsg = getString(R.string.msgDelCmdDialogMsg);
            String dialogYes = getString(R.string.btnYes);
            String dialogNo = getString(R.string.btnNo);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(dialogTitle);
            dialog.setMessage(dialogMsg);
            dialog.setIcon(R.drawable.ic_action_delete);
            // The listener receives the row id and this activity; the row is only deleted if Yes
            // is pressed.
            dialog.setPositiveButton(dialogYes, new DeleteCommandClickListener(this, info.id, this));
            dialog.setNegativeButton(dialogNo, DismissClickListener.INSTANCE);
            dialog.create().show();
            return true;
        }
    	else return super.onContextItemSelected(item);
    }

	//----------------------------------------------------------------------------------------------
	@Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
    	int viewId = view.getId();
    	// Only the commands list gets this menu, titled with the pressed command's name.
    	if (viewId == R.id.listCommands) {
    		MenuInflater inflater = getMenuInflater();
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    		// The adapter returns its cursor moved to the pressed position, so the name is read
    		// from that row.
    		Cursor cursor = (Cursor) ((ListView)view).getAdapter().getItem(info.position);
    		menu.setHeaderTitle(cursor.getString(cursor.getColumnIndexOrThrow("name")));
    		inflater.inflate(R.menu.commands_context, menu);
    	}
    }
}
