/*
 * Provides a form to create a custom command or edit an existing one. onCreate reads NEW_EDIT_OP
 * and CUSTOM_COMMAND_ID from the intent, and in edit mode it fills the fields from that row
 * through the content resolver. onSaveClick checks that name and command are not empty, then
 * inserts or updates through CommandsProvider. On success it shows a toast, sets RESULT_OK and
 * finishes, which makes CommandsActivity reload its list.
 */
package com.pelnenia.raspmanager.command.customcmds;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.ui.ButtonListener;
import app.ui.FileUtils;

import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;
import com.google.android.gms.ads.AdView;

import androidx.appcompat.app.AppCompatActivity;

public class NewCommandActivity extends AppCompatActivity {
	
	public EditText nameEdit, commandEdit, infoEdit;
	/**
	 * These hold the loaded row's values in edit mode and are overwritten with the field text on
	 * each save.
	 */
	public String name, command, info;
	/**
	 * Starts at 0, or at the stored value when editing, and is saved as it stands.
	 */
	public int numParams;
	/**
	 * The launching intent is kept so it can be returned with RESULT_OK.
	 */
	public Intent intent;
	public boolean newOp;
	public long commandId;
	public ContentResolver resolver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_command);
		Toolbar toolbar = findViewById(R.id.rasptoolbar);
		if (toolbar !=null) {
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null){
				getSupportActionBar().setIcon(R.drawable.ic_launcher);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
			}
		}
		
		/* Ad View*/
		boolean hideAds = RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false);
		AdView adView = findViewById(R.id.adView);
		if (!hideAds) {
			adView.loadAd(FileUtils.buildRequestConfiguration());
		} else {
			adView.setVisibility(View.GONE);
		}
		
		resolver = getContentResolver();
	    intent = getIntent();
	    // Without extras the screen creates a new command, and commandId stays -1.
	    newOp = intent.getBooleanExtra("NEW_EDIT_OP",true);
	    commandId = intent.getLongExtra("CUSTOM_COMMAND_ID", -1);
	    numParams = 0;
	    
	    nameEdit = findViewById(R.id.edCmdName);
	    commandEdit = findViewById(R.id.edCommand);
	    infoEdit = findViewById(R.id.edCmdInfo);
	    Button btnAdd = findViewById(R.id.btnCmdAddParam);
	    
	    if (!newOp) {
	    	String[] fields = new String[]{"name", "command", "num_params", "info"};
			Uri cmdUri = Uri.parse(CommandsProvider.CONTENT_URI+"/"+String.valueOf(commandId));
			Cursor cmdCursor = resolver.query(cmdUri, fields, null, null, null);
			// If no row is found, the fields stay empty while newOp is still false. A later save
			// then updates 0 rows and is treated as a failure.
			if (cmdCursor != null && cmdCursor.moveToFirst()) {
				this.name = cmdCursor.getString(cmdCursor.getColumnIndexOrThrow("name"));
				this.command = cmdCursor.getString(cmdCursor.getColumnIndexOrThrow("command"));
				this.numParams = cmdCursor.getInt(cmdCursor.getColumnIndexOrThrow("num_params"));
				this.info = cmdCursor.getString(cmdCursor.getColumnIndexOrThrow("info"));
				nameEdit.setText(name);
		    	commandEdit.setText(command);
		    	infoEdit.setText(info);
				cmdCursor.close();
			} else if (cmdCursor != null) {
				cmdCursor.close();
			}
	    }
	    btnAdd.setOnClickListener(new ButtonListener(this));
	    
	    /* Muestra mensaje con informaci√≥n de la app si es la primera vez */
		SharedPreferences preferences = RaspManager.preferences;
		// The help is shown while FIRST_CONNECTION is unset or true, and the flag is then stored
		// as false.
		boolean firstCommand = preferences.getBoolean("FIRST_CONNECTION", true);
		if (firstCommand) {
			RaspManager.showHelpDialog(this, R.drawable.help_custom_command_editor);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("FIRST_CONNECTION", false);
			editor.apply();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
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
			RaspManager.showHelpDialog(this, R.drawable.help_custom_command_editor);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	//onClick del boton guardar
    public void onSaveClick(View view) {
    	boolean success = true;
    	this.name = nameEdit.getText().toString();
    	this.command = commandEdit.getText().toString();
    	this.info = infoEdit.getText().toString();
    	// The name is checked before the command, so only one message shows per attempt. info may
    	// be empty.
    	if (name.isEmpty()) {
    		success = false;
    		Toast.makeText(this, getResources().getString(R.string.msgNoCmdName), Toast.LENGTH_SHORT).show();
    	}
    	else if (command.isEmpty()) {
    		success = false;
    		Toast.makeText(this, getResources().getString(R.string.msgNoCommand), Toast.LENGTH_SHORT).show();
    	}
    	else {
	    	ContentValues commandData = new ContentValues();
			commandData.put("name", name);
			commandData.put("command", command);
			commandData.put("num_params", numParams);
			commandData.put("info", info);
			if (newOp) { //Nuevo
				Uri cmdUri = resolver.insert(CommandsProvider.CONTENT_URI, commandData);
				// For a returned URI .../commands/12 the id is 12. A null URI, or one ending in -1
				// after a failed insert, counts as failure.
				long idCommand = cmdUri==null ? -1 : Long.parseLong(cmdUri.getLastPathSegment());
				if (idCommand == -1) {
					success = false;
				}
			}
			else { //Editar
				Uri cmdUri = Uri.parse(CommandsProvider.CONTENT_URI+"/"+commandId);
				int updated = resolver.update(cmdUri, commandData, null, null);
				// When 0 rows change, the save fails and the screen stays open without a message.
				if (updated == 0) success = false;
			}
    	}
    	//Si result == true:
		if (success) {
			Toast.makeText(this, getString(R.string.msgSaveCommandData, name), Toast.LENGTH_SHORT).show();
			
			// CommandsActivity restarts its loader only on RESULT_OK for request code 40 or 50.
			setResult(RESULT_OK, intent);
			finish();
		}
    }
}
