package app.terminal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.shell.ShellReaderRunnable;
import app.ssh.SessionHolder;
import app.status.ActionClickListener;
import app.ui.ButtonListener;
import app.ui.FileUtils;

import com.pelnenia.raspmanager.R;
import com.pelnenia.raspmanager.RaspManager;
import com.google.android.gms.ads.AdView;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class TerminalFragment extends Fragment {

    public SessionHolder connection;

    public String lastCommand;
    
    public ShellSession shell;
    public Thread readerThread;

    public String host;
    
    public View rootView;

    public Vector<String> history;
    public int historyIndex;
	
    public OutputHandler outputHandler;
    public ByteArrayOutputStream outputBuffer;
    public BufferedReader reader;

    public TextView terminalText;
    public EditText inputText;

    public static LinkedHashMap<String, byte[]> shortcutBytes;


    /**
     * Here, all UI elements are initialized and preferences are loaded.
     * @param inflater - Inflater is a layout parser; it converts an XML file describing the interface into a hierarchy
                         of actual View objects that appear on screen.
     * @return rootView - user interface
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.terminal_fragment, container, false);
        setHasOptionsMenu(true);

        /* ****************
         * LOAD PREFERENCE
         * **************** */
        boolean defaultPrefs = RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false);

        AdView aview = (AdView) rootView.findViewById(R.id.adView);
        if (!defaultPrefs) {
            aview.loadAd(FileUtils.buildRequestConfiguration());
        } else {
            aview.setVisibility(View.GONE);
        }

         /* **************************
         * Load SSH Connection
         * **************************/
         if (getActivity() != null) {
		     connection = ((RaspManager)getActivity().getApplicationContext()).sshSession;
		 }
		
		// Terminal - TextView - for Results
        terminalText = (TextView) rootView.findViewById(R.id.txtTerminal);
        terminalText.setOnKeyListener(new InputKeyListener());
		// Terminal - EditText - for user input
        inputText = (EditText) rootView.findViewById(R.id.edTerminal);
        inputText.setOnKeyListener(new InputKeyListener());
        final ImageButton sendBtn = (ImageButton) rootView.findViewById(R.id.btnSend);
        final ImageButton customCmdBtn = (ImageButton) rootView.findViewById(R.id.btnCustomCmds);
        final ImageButton refreshBtn = (ImageButton) rootView.findViewById(R.id.btnRefresh);
        final ImageButton fullscreenBtn = (ImageButton) rootView.findViewById(R.id.btnFullScreen);
        final LinearLayout header = (LinearLayout) rootView.findViewById(R.id.lyTerminalHeader);

        final Button sendTabBtn = (Button) rootView.findViewById(R.id.btnSendTab);
        sendTabBtn.setOnClickListener(new ButtonClickListener(this, 0));

        final LinearLayout shortcutLayout = (LinearLayout) rootView.findViewById(R.id.lyTerminalKeyShortcuts);
        final Button moreCommandsBtn = (Button) rootView.findViewById(R.id.btnMore);
        shortcutLayout.setVisibility(View.GONE);
        
        if (rootView != null) {
        	outputHandler = new OutputHandler(rootView);
        }

        moreCommandsBtn.setOnClickListener(new ActionClickListener(this, shortcutLayout, moreCommandsBtn));

        LinkedHashMap<String, byte[]> shortcuts = new LinkedHashMap<>();
        shortcuts.put("ESC", new byte[]{27});
        shortcuts.put("ENTER", new byte[]{13});
        shortcuts.put("TAB", new byte[]{9});
    
        shortcuts.put("Ctrl-A", new byte[]{1});
        shortcuts.put("Ctrl-B", new byte[]{2});
        shortcuts.put("Ctrl-C", new byte[]{3});
        shortcuts.put("Ctrl-D", new byte[]{4});
        shortcuts.put("Ctrl-E", new byte[]{5});
        shortcuts.put("Ctrl-F", new byte[]{6});
        shortcuts.put("Ctrl-G", new byte[]{7});
        shortcuts.put("Ctrl-H", new byte[]{8});
        shortcuts.put("Ctrl-I", new byte[]{9});
        shortcuts.put("Ctrl-J", new byte[]{10});
        shortcuts.put("Ctrl-K", new byte[]{11});
        shortcuts.put("Ctrl-L", new byte[]{12});
        shortcuts.put("Ctrl-M", new byte[]{13});
        shortcuts.put("Ctrl-N", new byte[]{14});
        shortcuts.put("Ctrl-O", new byte[]{15});
        shortcuts.put("Ctrl-P", new byte[]{16});
        shortcuts.put("Ctrl-Q", new byte[]{17});
        shortcuts.put("Ctrl-R", new byte[]{18});
        shortcuts.put("Ctrl-S", new byte[]{19});
        shortcuts.put("Ctrl-T", new byte[]{20});
        shortcuts.put("Ctrl-U", new byte[]{21});
        shortcuts.put("Ctrl-V", new byte[]{22});
        shortcuts.put("Ctrl-W", new byte[]{23});
        shortcuts.put("Ctrl-X", new byte[]{24});
        shortcuts.put("Ctrl-Y", new byte[]{25});
        shortcuts.put("Ctrl-Z", new byte[]{26});
                
        shortcuts.put("~", new byte[]{126});
		shortcuts.put("DEL", new byte[]{127});
		
        shortcuts.put("F1", new byte[]{112});
        shortcuts.put("F2", new byte[]{113});
        shortcuts.put("F3", new byte[]{114});
        shortcuts.put("F4", new byte[]{115});
        shortcuts.put("F5", new byte[]{116});
        shortcuts.put("F6", new byte[]{117});
        shortcuts.put("F7", new byte[]{118});
        shortcuts.put("F8", new byte[]{119});
        shortcuts.put("F9", new byte[]{120});
        shortcuts.put("F10", new byte[]{121});
        shortcuts.put("F11", new byte[]{122});
        shortcuts.put("F12", new byte[]{123});
		
		shortcutBytes = shortcuts;
        List<String> list = new ArrayList<>();

        // Spinner to send key shortcuts
        Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner_key_shortcuts);
        for (Map.Entry<String, byte[]> pair: shortcutBytes.entrySet()) {
            list.add(pair.getKey());
        }
		
		if (getContext() != null){
	        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(),
	                android.R.layout.simple_spinner_item, list);
	        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
	        spinner.setAdapter(dataAdapter);
	        // Takes the first item as already selected, so the first layout sends no ESC
	        spinner.setSelection(0, false);
	        spinner.setOnItemSelectedListener(
	    			new AdapterView.OnItemSelectedListener() {
	    				@Override            
	    				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {            
	                   		if (parent.getId() == R.id.spinner_key_shortcuts) {
	                        	String item = parent.getItemAtPosition(position).toString();
	                           	// Send the bytes of the selected shortcut
	                           	byte[] shortcut = shortcutBytes.get(item);
	                           	sendBytes(shortcut);
	                    	}   
	    				} 
	    			
	                   @Override           
	                   public void onNothingSelected(AdapterView<?> parent) {
	                       
	                   }
	    			});
	        spinner.setOnLongClickListener(new SpinnerLongClickListener(this, spinner));		
		}
		
		shell = new ShellSession();
		
       /* **************************
       * FORMS EVENT LISTENERS
        * **************************/
        sendBtn.setOnClickListener(new CommandLaunchListener(this, 0));
        inputText.setOnEditorActionListener(new EditorActionListener(this));

        customCmdBtn.setOnClickListener(new CommandLaunchListener(this, 1));
        refreshBtn.setOnClickListener(new ButtonClickListener(this, 1));
        fullscreenBtn.setOnClickListener(new ButtonListener(header));

        setRetainInstance(true);
          /* ****************
       		* HELP DIALOG
       		* **************** */		
        if (RaspManager.preferences.getBoolean("FIRST_TERMINAL", true)) {
			RaspManager.showHelpDialog(rootView.getContext(),R.drawable.help_terminal_section);
	        // update preference
            SharedPreferences.Editor editor = RaspManager.preferences.edit();
            editor.putBoolean("FIRST_TERMINAL", false);
            editor.apply();
            
		}
        return rootView;
    }

    /**
     * Called when an item in the options menu is selected.
     * @param 	item - The menu item that was selected.
     * @return 	Return false to allow normal menu processing to proceed,
     * 			true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
		if (itemId == R.id.action_help) {
            RaspManager.showHelpDialog(rootView.getContext(), R.drawable.help_terminal_section);
		} else if (itemId == R.id.action_clear_history) {
			history.clear();
			String msgclearhist = getString(R.string.msgClearHistory);
			Toast.makeText(rootView.getContext(),msgclearhist,Toast.LENGTH_SHORT).show();
		}
		return false;
	}
	
	/**
     * Stops the shell reader thread.
     */
    @Override
    public void onPause() {
        super.onPause();
        readerThread.interrupt();
    }


    /**
     * Updates the ad visibility, loads the command history
     * and starts the shell reader thread.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean defaultPrefs = RaspManager.preferences.getBoolean("DEFAULT_PREFERENCE", false);
        AdView aview = (AdView) rootView.findViewById(R.id.adView);

        if (!defaultPrefs && aview.getVisibility() != View.VISIBLE)
            aview.setVisibility(View.VISIBLE);
        else if (defaultPrefs && aview.getVisibility() != View.GONE)
            aview.setVisibility(View.GONE);

        history = new Vector<>();
		historyIndex = 0;
        
        try {
            JSONArray storedHistory = new JSONArray(RaspManager.preferences.getString("HISTORY", "[]"));
            for (int i = 0; i < storedHistory.length(); i++){
                history.add(storedHistory.getString(i));
				Log.v("RASPMANAGER", "History= "+ storedHistory.getString(i));
	        }
		} catch (JSONException e) {
		    Log.e("RASPMANAGER", "Error loading History: " + e.getMessage());
		}

		readerThread = new Thread(readerTask);
		readerThread.start();
    }
	
	/**
     * Saves the command history and the terminal output.
	 */
    @Override
    public void onStop() {
		// Save command history
        JSONArray storedHistory = new JSONArray();
		for (String aHistory : history) {
			if (aHistory.length()>0) {
				storedHistory.put(aHistory);
			}
		}
		
		// update history preference
		SharedPreferences.Editor editor = RaspManager.preferences.edit();
        editor.putString("HISTORY", storedHistory.toString());
        editor.apply();
        
        String taskOutput = terminalText.getText().toString();
        RaspManager.extras.putString("TERMINAL_OUTPUT", taskOutput);
        
        super.onStop();
    }


	/**
	 * Sends the input line on Enter, or the input line followed by a tab on Tab.
	 */
    public class InputKeyListener implements View.OnKeyListener {
        @Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = false;
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				//Send case on enter key press
				if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Perform action on key press
					String msgLine = inputText.getText().toString();
                    sendCommand(msgLine,true);
					inputText.setText("");
					handled = true;
				} else if (keyCode == KeyEvent.KEYCODE_TAB) {
					String msgLine = inputText.getText().toString();
					sendCommand(msgLine+'\t',false);
					handled = true;
				} 
			}
			return handled;
		}    
    }
    
    
	/**
    * Update text UI in terminal
    * and scrolls output to bottom for larger outputs
	*/
	public static class OutputHandler extends Handler {
		public final TextView output;
		public final EditText input;
		public final View root;
		public OutputHandler(View v) {
             if (v != null) {
             	root = v;
		    	output = v.findViewById(R.id.txtTerminal);
		    	input = v.findViewById(R.id.edTerminal);
			} else {
				output = null;
				input = null;
				root = null;
			}
		}
		
		@Override
		public void handleMessage(Message msg) {
			String msgLine = (String) msg.obj;
			if (msgLine != null) {
				// Remove escape sequences
		    	msgLine = msgLine.replaceAll("\u001B\\[..;..[A-Z]", "");
		    	msgLine = msgLine.replaceAll("\u001B\\[..;..[a-z]", "");
		    	msgLine = msgLine.replaceAll("\\x1b\\[.m", ""); //Remove Color Sequences
		    	msgLine = msgLine.replaceAll("\\x1b\\[m", ""); //Remove Color Sequences
		    	msgLine = msgLine.replaceAll("\u001B\\[K", "");
		    	msgLine = msgLine.replaceAll("\u001B\\[H", "");
		    	msgLine = msgLine.replaceAll("\u001B\\[J", "");
		    	msgLine = msgLine.replaceAll("\u001B", "");
		    	msgLine = msgLine.replaceAll("\u000F", ""); // Shift In character
		    	msgLine = msgLine + '\n';
		    	output.append(msgLine);
				final ScrollView scroll = root.findViewById(R.id.scrollTerminal);
				scroll.post(new ScrollRunnable(this,scroll));
			}
		}
	}
	
	public class ShellSession implements ShellHost {
        public ChannelShell channel;
        private final TerminalFragment fragment;
        
        public ShellSession() {
            fragment = TerminalFragment.this;
            // Closes the shell this one replaces, which also ends its output for the reader thread
            if (shell != null && shell.channel != null) {
                shell.channel.disconnect();
            }
            try {
                if (connection.session != null && connection.session.isConnected()) {
                    channel = (ChannelShell) connection.session.openChannel("shell");
                    outputBuffer = new ByteArrayOutputStream();
                    channel.setPty(true);
                    channel.setOutputStream(outputBuffer);
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    	reader = new BufferedReader( new InputStreamReader(channel.getInputStream(), StandardCharsets.UTF_8));
                	} else {
                		reader = new BufferedReader( new InputStreamReader(channel.getInputStream(), "UTF-8"));
                	}
                	
                	channel.setPtyType("dumb");// Request a "dumb" terminal type
                	sendLine("");
                 
                }
            } catch (JSchException e) {
                Log.e("RASPMANAGER","ShellCommands ERROR - ERROR CONSTRUCTOR: " + e.getMessage());
            } catch (NullPointerException e) {
        		String error = getString(R.string.msgNoConnection, host);
		        terminalText.setText(error);
		        Toast.makeText(rootView.getContext(), error, Toast.LENGTH_SHORT).show();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
     		
		public void sendLine(String msgLine) {
			lastCommand = msgLine;
			CommandTask task = new CommandTask(this, channel, fragment.outputBuffer, lastCommand);
		    task.execute();
		}
		 
    }

	
    public final void sendCommand(String command, boolean clearInput) {
        try {
            if (command != null && connection.session != null && connection.session.isConnected()) {
            	shell.sendLine(command);
                if (command.length() > 0) {
                    history.add(command);
                    if (history.size() > 100) {
                        history.remove(0);
                    }
                    historyIndex = history.size() - 1;
                    if (clearInput) {
                        inputText.setText("");
                    }
                }
            } else {
                String error = getString(R.string.msgNoConnection, host);
		        terminalText.setText(error);
		        Toast.makeText(rootView.getContext(), error, Toast.LENGTH_SHORT).show();
            }
        } catch (NullPointerException e) {
        	String error = getString(R.string.msgNoConnection, host);
            terminalText.setText(error);
		    Toast.makeText(rootView.getContext(), error, Toast.LENGTH_SHORT).show();  
        }
    }
	  

	// Owner of a CommandTask
    public interface ShellHost {
    }
    
    public final void sendBytes(byte[] data) {
        try {
            if (connection.session != null && connection.session.isConnected()) {
            	new CommandTask(shell, shell.channel, outputBuffer, data).execute();
            } else {
            	String error = getString(R.string.msgNoConnection, host);
                terminalText.setText(error);
		        Toast.makeText(rootView.getContext(), error, Toast.LENGTH_SHORT).show();
            }
        } catch (NullPointerException e) {
        	String error = getString(R.string.msgNoConnection, host);
            terminalText.setText(error);
		    Toast.makeText(rootView.getContext(), error, Toast.LENGTH_SHORT).show();
        }
    }
	
	public static class CommandTask extends AsyncTask<Void, Void, Void>{
		// Variable inputs
		public String command;
		public byte[] rawBytes;
		public final boolean binary;
		public ShellHost shell;

		public final ChannelShell channel;
		public final ByteArrayOutputStream output;

		public CommandTask(ShellHost sh, ChannelShell ch, ByteArrayOutputStream out, String cmd) {
			shell = sh;
			channel = ch;
			output = out;
			command = cmd;
			binary = false;
		}

		public CommandTask(ShellHost sh, ChannelShell ch, ByteArrayOutputStream out, byte[] bytes) {
			shell = sh;
			channel = ch;
			output = out;
			rawBytes = bytes;
			binary = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (channel != null && !channel.isConnected()) {
				try {
					channel.connect(0);
				} catch (JSchException e) {
					Log.e("RASPMANAGER", "ShellCommands. doInBackground() ERROR: " + e.getMessage());
				}
			}

			try {
				if (binary) {
					if (rawBytes != null) {
						runRawCommand();
					}
				} else if(command!= null && command.length() > 0){
					runTextCommand();
				}
			} catch (Exception e) {
				if(e.getMessage()!= null) {
					Log.e("RASPMANAGER", e.getMessage());
				}
				Log.e("RASPMANAGER", e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if ("clear".equals(command)){
					output.reset();
					((ShellSession) shell).fragment.sendCommand(" ", true);
				}
			} catch (Throwable e) {
				Log.e("RASPMANAGER", "onPostExecute sResult =  - Error finalizing thread: " + e.getMessage());
			}
		}

		public final void runTextCommand() {
			try {
				PrintStream shellStream = new PrintStream(channel.getOutputStream());
				shellStream.write((command+"\r\n").getBytes());
				shellStream.flush();

				//Send Sleep until input has been completed...
				int lastLength = -1;
				while(output!= null && output.toString().length() != lastLength){
					lastLength = output.toString().length();
					Thread.sleep(500);
				}
			} catch (IOException e) {
				Log.e("RASPMANAGER", "doInBackground sCommand = " + command + " - Error IOException: " + e.getMessage());
			} catch (InterruptedException e) {
				Log.e("RASPMANAGER", "doInBackground sCommand = " + command + " - Error InterruptedException: " + e.getMessage());
			} catch(Exception e) {
				Log.e("RASPMANAGER", "doInBackground sCommand = " + command + " - Error General: " + e.getMessage());
			}
		}

		public final void runRawCommand() {
			try {
				OutputStream out = channel.getOutputStream();
				out.write(rawBytes);
				out.flush();

				//Send Sleep until input has been completed...
				int lastLength = -1;
				while(output!= null && output.toString().length() != lastLength){
					lastLength = output.toString().length();
					Thread.sleep(500);
				}
			} catch (IOException e) {
				Log.e("RASPMANAGER", "doInBackground sCommand = " + command + " - Error IOException: " + e.getMessage());
			} catch (InterruptedException e) {
				Log.e("RASPMANAGER", "doInBackground sCommand = " + command + " - Error InterruptedException: " + e.getMessage());
			} catch(Exception e) {
				Log.e("RASPMANAGER", "doInBackground sCommand = " + command + " - Error General: " + e.getMessage());
			}
		}
	}	
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		switch(requestCode) { 
    		case 30:
    			if (resultCode == Activity.RESULT_OK) {   
    				lastCommand = data.getStringExtra("CUSTOM_COMMAND");
    				inputText.setText(lastCommand);
    				inputText.setSelection(inputText.length());
    			}
    		break;
		}
	}
	
	public void navigateHistory(boolean previous){
		String historyCommand = null;
        int size = history.size();
        if (previous){
        	if (historyIndex < size-1){
	        	historyIndex++;
	        }
        }else if (historyIndex > 0){
        	historyIndex--;
        }
        if ((historyIndex >= 0) && (historyIndex < size)){
        	
        	// Hide inputText keyboard
            Context context = rootView.getContext();
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				inputManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
			}
			
            historyCommand = history.get(historyIndex);
            inputText.setText(historyCommand);
        }
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Setup Menu items
		MenuItem action_clear_history;
		action_clear_history = menu.add(0, R.id.action_clear_history, 0, getString(R.string.action_clear_history));
		action_clear_history.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		action_clear_history.setIcon(R.drawable.ic_action_time);
	}
   /***************************
    * RUNNABLE FOR THE SHELL READER THREAD
    **************************/
	public final Runnable readerTask = new ShellReaderRunnable(TerminalFragment.this);
}
