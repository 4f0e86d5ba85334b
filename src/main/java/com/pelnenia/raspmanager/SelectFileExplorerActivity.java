/*
 * Lets the user browse external storage and pick a file or a directory, starting at the external
 * storage root. The caller passes a request code that selects the title and whether the path
 * button shows, plus an optional suffix filter for listed files. listDirectory builds the entries
 * for one directory, sorts them, puts them in the list view and shows the path. The item click and
 * button listeners receive this activity, so they can reach the current directory, selected file
 * and list view kept in its public fields.
 */
package com.pelnenia.raspmanager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import base.BaseActivity;

import app.explorer.ExplorerAdapter;
import app.explorer.ExplorerEntry;
import app.explorer.ExplorerItemClickListener;

import app.ui.AcceptAllFilter;
import app.ui.ButtonClickListener;
import app.ui.ButtonListener;
import app.ui.DirectoryFirstComparator;
import app.ui.LastModifiedComparator;
import app.ui.NameComparator;
import app.ui.SizeComparator;
import app.ui.SuffixFilter;

import app.sort.SortUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

public class SelectFileExplorerActivity extends BaseActivity
{
	/**
	 * Set to the external storage root in onCreate, before the first listing.
	 */
	public File currentDirectory;
	public File selectedFile;
	
	public Intent intent;
	
	public TextView pathText;
	public Button selectFileButton;
	public Button selectPathButton;
	public ListView fileList;
	
	public final static int defaultMode = 0;
	
	public Vector<ExplorerEntry> fileEntries = new Vector<>();

	/**
	 * Chosen once in onCreate from the EXPLORER_FILTER extra and applied to every listing.
	 */
	public FilenameFilter fileFilter;
			
	/**
	 * Passed to SortUtils.getSortKey each time a directory is listed.
	 */
	public int sortMode;
	public final char fileSeparator = File.separatorChar;	
	public int requestCode;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_file_explorer_activity);
        
        intent = getIntent();
        
        Toolbar toolbar = (Toolbar)findViewById(R.id.rasptoolbar);
        
        if(toolbar != null)
        {
        	getDelegate().setSupportActionBar(toolbar);
        	
        	if(getSupportActionBar() != null)
        	{
        		getSupportActionBar().setIcon(R.drawable.ic_launcher);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setDisplayShowHomeEnabled(true);
        	}	      
        }    
        
   		TextView textTitle = (TextView) findViewById(R.id.edTitle);
   		
   		fileList = (ListView) findViewById(R.id.listFiles);  
   		pathText = (TextView) findViewById(R.id.txtPath);
   		selectFileButton = (Button) findViewById(R.id.btnSelectFile);
   		selectPathButton = (Button) findViewById(R.id.btnSelectPath);
   		
   		// -1 when the extra is absent; that matches no case below, so the title and buttons keep
   		// their layout defaults.
   		requestCode = intent.getIntExtra("EXPLORER_REQUEST_CODE", -1);
   		
   		String filter = intent.getStringExtra("EXPLORER_FILTER");
   		   		
   		// A null or empty filter accepts every file; any other text becomes a suffix filter.
   		if(filter == null || filter.length() == 0)
   		{
   			fileFilter = AcceptAllFilter.INSTANCE;
   		}
   		else
   		{
   			fileFilter = new SuffixFilter(filter);
   		}
   		
   		// The "path" modes (6, 7, 8, 5) show the path button. The "file" modes (1, 2, 3, 4, 0) hide
   		// both buttons.
   		switch (requestCode) 
  	    { 
	  	    case 1:
	  	    	
	  	    	textTitle.setText(getString(R.string.title_select_all_file));
	  	    	selectFileButton.setVisibility(View.GONE);
	  	    	selectPathButton.setVisibility(View.GONE);
	    	    
	    	    break; 
	    	    
	  	    case 2:
	  	    	
	  	    	textTitle.setText(getString(R.string.title_select_connections_file));	  	    	
	  	    	selectFileButton.setVisibility(View.GONE);
	  	    	selectPathButton.setVisibility(View.GONE);
	    	    
	    	    break; 
	    	    
	  	    case 6:
	  	    	
	  	    	textTitle.setText(getString(R.string.title_select_connections_path));
	  	    	selectFileButton.setVisibility(View.GONE);
	  	    	selectPathButton.setVisibility(View.VISIBLE);
    		    
	    	    break;
	    	    
	  	    case 3:
	  	    	
	  	    	textTitle.setText(getString(R.string.title_select_custom_commands_file));	  	    	
	  	    	selectFileButton.setVisibility(View.GONE);
	  	    	selectPathButton.setVisibility(View.GONE);
	    	    
	    	    break; 
	    	    
	  	    case 7:
	  	    	
	  	    	textTitle.setText(getString(R.string.title_select_custom_commands_path));
	  	    	selectFileButton.setVisibility(View.GONE);
	  	    	selectPathButton.setVisibility(View.VISIBLE);
    		    
	    	    break;
	    	    
	  	    case 4:
	  	    	
	  	    	textTitle.setText(getString(R.string.title_select_settings_command_history_file));	  	    	
	  	    	selectFileButton.setVisibility(View.GONE);
	  	    	selectPathButton.setVisibility(View.GONE);
	    	    
	    	    break; 
    	    
			case 8:
	  	    	
				textTitle.setText(getString(R.string.title_select_settings_command_history_path));
				selectFileButton.setVisibility(View.GONE);
				selectPathButton.setVisibility(View.VISIBLE);
    		    
	    	    break;
    	    
			case 5:
				
				textTitle.setText(getString(R.string.title_select_all_path));
				selectFileButton.setVisibility(View.GONE); 
				selectPathButton.setVisibility(View.VISIBLE);
				
				break;
				
			case 0:
		    	
		  	    textTitle.setText(getString(R.string.title_select_cert_file));	  	    	
		  	    selectFileButton.setVisibility(View.GONE);
		  	    selectPathButton.setVisibility(View.GONE);
		    	    
		  	    break;
	    }
        
   		// Starting sort mode; listDirectory maps it through SortUtils.getSortKey on each listing.
   		sortMode = 4;
   		currentDirectory = Environment.getExternalStorageDirectory();
   		// Must come after the views are found, because listDirectory writes the adapter and path
   		// text into them.
   		fileEntries = listDirectory(currentDirectory, fileFilter);
   		            
        fileList.setOnItemClickListener(new ExplorerItemClickListener(this));	
        selectFileButton.setOnClickListener(new ButtonListener(this));
        selectPathButton.setOnClickListener(new ButtonClickListener(this));
    }  
        
    /**
     * Builds the entry list for one directory and, as a side effect, installs it in the list view
     * and shows the directory's path. A null directory returns an empty vector and leaves the
     * screen as it was.
     */
    public final Vector<ExplorerEntry> listDirectory(final File directory, final FilenameFilter filter)
	{
		Vector<ExplorerEntry> entries = new Vector<ExplorerEntry>();
		
		if(directory != null)
		{
			// listFiles returns null when the directory can't be read; then only the navigation
			// entries are shown.
			final File[] files = directory.listFiles(filter);
		
			// Every directory except the configured root path gets two navigation entries first:
			// go to root and go up. Both carry the current directory's path, size 0 and the
			// directory flag.
			if(!directory.getAbsolutePath().equals(getResources().getString(R.string.explorer_rootPath)))
	        {
				//go to rootDirectory
				entries.add(new ExplorerEntry(
						directory.getAbsolutePath(), 
						getResources().getString(R.string.explorer_goRoot), 
						0,
						true,
						false));
				
				//go upper
				entries.add(new ExplorerEntry(
					directory.getAbsolutePath(), 
					getResources().getString(R.string.explorer_goUp), 
					0,
					true,
					false));
	        }
			
			if(files != null)
			{
				Comparator<File> sortComparator = null;
				
				// Keys 0, 1 and 2 sort by name, size and modification time; any other key puts
				// directories first.
				switch (SortUtils.getSortKey(sortMode)) 
				{
					case 0: 
					{
						sortComparator = NameComparator.INSTANCE;
					} break;
					case 1:
					{
						sortComparator = SizeComparator.INSTANCE;
					} break;
					case 2:
					{
						sortComparator = LastModifiedComparator.INSTANCE;
					} break;
					default:
					{
						sortComparator = DirectoryFirstComparator.INSTANCE;
					} break;
				}
				
				// Sorts only the real files, so the navigation entries stay on top.
				Arrays.sort(files, sortComparator);
				
				for(File file : files)
				{
					ExplorerEntry entry = new ExplorerEntry(
							file.getAbsolutePath(), 
							file.getName(), 
							file.length(),
							file.isDirectory(),
							false);
					
					entries.add(entry);
				}
			}
			
			// A new adapter replaces the old one on every listing, so the list always shows the
			// latest directory.
			ExplorerAdapter adapter = new ExplorerAdapter(this,entries);
			fileList.setAdapter(adapter);
			pathText.setText(directory.getAbsolutePath());
		}
	
    	// Returned so callers can keep the entries, as onCreate does in fileEntries.
    	return entries;
	}
}
