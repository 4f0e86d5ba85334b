/*
 * Opens the connections database when the process starts and keeps app-wide state that other
 * components reach by casting getApplicationContext() to this class. That state is the database
 * adapter, an SSH session holder, the default shared preferences and a spare extras bundle. Two
 * static helpers need only an Activity or Context: one checks and requests storage permissions,
 * the other shows a full-screen help image.
 */
package com.pelnenia.raspmanager;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import app.db2.ConnectionsDbAdapter;
import app.ssh.SessionHolder;

import app.ui.DialogDismissListener;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class RaspManager extends Application
{	
	/**
	 * Static, so it is null until onCreate runs and is shared by every caller in the process.
	 */
	public static Bundle extras = null;
		
	public ConnectionsDbAdapter database;
	public SessionHolder sshSession;
	public static SharedPreferences preferences = null;

	@Override
	public void onCreate()
	{
    	super.onCreate();  		
    	
   		// Opened once here and kept open, so callers such as the widget receiver can query it
   		// without opening it themselves.
   		database = new ConnectionsDbAdapter(this);
   		database.open();
     	
   		extras = new Bundle();
   		sshSession = new SessionHolder(getApplicationContext());
    	
   		// Static copy of the default preferences, null until onCreate has run.
   		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());   
   		
    }

	/**
	 * Returns true only when write is granted and read is not found missing. A missing read
	 * permission forces false even after write was granted. Each missing permission triggers its
	 * own request with request code 1, and the request returns at once, so the result reflects the
	 * state before the user answers.
	 */
	public static boolean hasStoragePermission(Activity pActivity) 
	{
		boolean permission = false;
	    if (Build.VERSION.SDK_INT >= 23) 
	    {
	        if (ContextCompat.checkSelfPermission(pActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) 
	        {
	        	Log.v("RASPMANAGER","WRITE_EXTERNAL_STORAGE Permission is granted");
	            permission = true;
	            
	        } 
	        else 
	        {
	        	Log.v("RASPMANAGER","WRITE_EXTERNAL_STORAGE Permission is revoked");
	        	ActivityCompat.requestPermissions(pActivity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);    
	        }
	        
	        if (ContextCompat.checkSelfPermission(pActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) 
	        {
	        	Log.v("RASPMANAGER","READ_EXTERNAL_STORAGE Permission is granted");
	            
	        } 
	        else 
	        {
	        	Log.v("RASPMANAGER","READ_EXTERNAL_STORAGE Permission is revoked");
	        	ActivityCompat.requestPermissions(pActivity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);    
	        	permission = false;
	        }
	    } 
	    else //permission is automatically granted on sdk<23 upon installation
	    { 
	    	Log.v("RASPMANAGER","Permission is granted");
	        permission = true;
	    }
	    
	    return permission;
	}	
		
	public static void showHelpDialog(Context pContext, int pResourceId)
	{				
		// The translucent, title-less theme lets the help layout cover the whole screen.
		Dialog dialog = new Dialog(pContext, android.R.style.Theme_Translucent_NoTitleBar);			
		dialog.setContentView(R.layout.help);
		
		LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.ly_help);			
		ImageView imgHelp = (ImageView) dialog.findViewById(R.id.imgHelp);
		
		imgHelp.setImageResource(pResourceId);
		
		// A tap anywhere on the outer layout closes the dialog, because the listener is handed
		// this dialog.
		linearLayout.setOnClickListener(new DialogDismissListener(dialog));
				
		dialog.show();
	}	
}
