/*
 * A dialog fragment collects a server name, port, user name and password, and offers a collapsible
 * list of servers to choose from. Choosing a server loads that server's stored port and
 * credentials from a SharedPreferences file named after it and fills the fields. OK, or Enter in
 * the password field, copies the field text into the string fields and calls the host's onOkClick;
 * the host can then read the values through getLoginValues. Cancel calls onCancelClick instead.
 * Across recreation, the four values are packed into one '*'-separated string and saved with the
 * server list in the instance-state bundle.
 */
package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class SelectServerDialog extends DialogFragment {
	/**
	 * Set in onAttach from the host activity; both buttons report through it.
	 */
	SelectServerDialogListener mListener;
	/**
	 * The values start as the " " placeholder. showLogOnInfo turns a " " port, user name or
	 * password into an empty field, but shows a " " server name as a single space.
	 */
	String serverName = " ";
	String port = " ";
	String userName = " ";
	String password = " ";
	ArrayList<String> serverList = new ArrayList<String>();
	EditText etServer;
	EditText etPort;
	EditText etUserName;
	EditText etPassword;
	/**
	 * Kept so that applySelection and onDestroy can dismiss the dialog later.
	 */
	AlertDialog dialog;
	/**
	 * Inflated root of the dialog; its window token is used to hide the soft keyboard.
	 */
	View myView;
	
	/* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
	public interface SelectServerDialogListener {
		public void onOkClick(DialogFragment dialog);
		public void onCancelClick(DialogFragment dialog);
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SelectServerDialogListener so we can send events to the host
            mListener = (SelectServerDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString());
        }
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The theme is set on the host activity before the builder takes it as context, so the
		// dialog is built with Holo Light.
		getActivity().setTheme(android.R.style.Theme_Holo_Light);
		// Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(R.string.select_server);
	    // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate the layout and set it as the dialog view
        myView = inflater.inflate(R.layout.select_server, null);
        
        // Restored before the adapter and fields are set up, so showLogOnInfo further down
        // displays the saved values rather than the defaults.
        if (savedInstanceState != null) {
        	setLoginValues(savedInstanceState.getString("loginValues"));
        	//set up server list
        	serverList = savedInstanceState.getStringArrayList("serverList");
        	
        }
        
        // The adapter wraps serverList itself, and the click handler indexes the same list with
        // the row position.
        ArrayAdapter<String> adapter = 
	            new ArrayAdapter<String>(getActivity(), R.layout.simple_string, serverList);
		ListView lv = (ListView)myView.findViewById(R.id.lv_servers);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Tapping a row sets serverName first, because loadLogOnInfo and showLogOnInfo use
				// it, then collapses the list.
				serverName = serverList.get(position);
				loadLogOnInfo(serverName);
				showServerSelection(false);
				
			}
		});
        
        ImageView ivServer = (ImageView)myView.findViewById(R.id.iv_select_server);
        ivServer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showServerSelection(true);
			}
		});
        
        //collapse the select green arrow
        ImageView ivCollapse = (ImageView)myView.findViewById(R.id.iv_collapse);
        ivCollapse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showServerSelection(false);
			}
        });
        // These must be assigned before showLogOnInfo runs and before any key listener fires.
        etServer = (EditText)myView.findViewById(R.id.et_server_name);
        etPort = (EditText)myView.findViewById(R.id.et_port);
        etPassword = (EditText)myView.findViewById(R.id.et_password);
        etUserName = (EditText)myView.findViewById(R.id.et_username);

        // Tapping any of the four text fields collapses the server list.
        etServer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showServerSelection(false);
			}
        	
        });
        // Enter on key-down moves focus from server to port to user name to password. Only that
        // key is consumed; other keys and Enter's key-up return false and are handled as usual.
        etServer.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean processed = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN 
				    && keyCode == KeyEvent.KEYCODE_ENTER) {
					etServer.clearFocus();
					etPort.requestFocus();
					processed = true;
				}
				return processed;
			}
		});
        etPort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showServerSelection(false);
			}
        	
        });
        etPort.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean processed = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN 
				    && keyCode == KeyEvent.KEYCODE_ENTER) {
					etPort.clearFocus();
					etUserName.requestFocus();
					processed = true;
				}
				return processed;
			}
		});
        etUserName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showServerSelection(false);
			}
        });
        etUserName.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean processed = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN 
				    && keyCode == KeyEvent.KEYCODE_ENTER) {
					etUserName.clearFocus();
					etPassword.requestFocus();
					processed = true;
				}
				return processed;
			}
		});
        etPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showServerSelection(false);
			}
        });
        etPassword.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean processed = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN 
				    && keyCode == KeyEvent.KEYCODE_ENTER) {
					// Enter in the password field submits the dialog the same way as the OK
					// button.
					applySelection();
					processed = true;
				}
				return processed;
			}
		});
        showLogOnInfo();

        // Set the layout for the dialog
	    builder.setView(myView)
	    // Add action buttons
	    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		applySelection();
	        }
	    })
	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		InputMethodManager imm =
	    		        (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    		    imm.hideSoftInputFromWindow(myView.getWindowToken(), 0);
	    		    
	    		dialog.dismiss();
	    		// Here, dialog is the DialogInterface parameter, not the field; the host is told
	    		// only after the keyboard is hidden and the dialog is dismissed.
	    		mListener.onCancelClick(SelectServerDialog.this);
	    	}
	    });
	    dialog = builder.create();
	    return dialog;
	}
	
	/**
	 * Hides the keyboard, dismisses the dialog, and copies the field text into the string fields.
	 * The host is called last, so onOkClick already sees the new values.
	 */
	private void applySelection() {
		InputMethodManager imm =
				(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(myView.getWindowToken(), 0);
	    dialog.dismiss();
	    serverName = etServer.getText().toString();
		port = etPort.getText().toString();
		// An empty port falls back to the hint, which showLogOnInfo set to the last displayed
		// port. For example, if 6789 was loaded and the user clears the field, port becomes
		// "6789".
		if (port.equals("")) {
			port = etPort.getHint().toString();
		}
		userName = etUserName.getText().toString();
		password = etPassword.getText().toString();
		//pass the selection to the host
		mListener.onOkClick(SelectServerDialog.this);
	}
	
	/**
	 * Passing true toggles the list and swaps the expand and collapse arrows. Passing false always
	 * collapses it; for example, if the list is visible, true hides it, and a second true shows it
	 * again.
	 */
	private void showServerSelection(boolean flag){
		ImageView ivCollapse = (ImageView)myView.findViewById(R.id.iv_collapse);
        ImageView ivExpand = (ImageView)myView.findViewById(R.id.iv_select_server);
        LinearLayout ll = (LinearLayout)myView.findViewById(R.id.ll_server_spinner);
        if (flag) {  //toggle the server list
        	if (ll.getVisibility() == View.VISIBLE) {
        		ll.setVisibility(View.GONE);
        		ivCollapse.setVisibility(View.GONE);
        		ivExpand.setVisibility(View.VISIBLE);
        	}
        	else {
        		ll.setVisibility(View.VISIBLE);
        		ivCollapse.setVisibility(View.VISIBLE);
        		ivExpand.setVisibility(View.GONE);
        	}
        }
        else {
        	ivCollapse.setVisibility(View.GONE);
    		ll.setVisibility(View.GONE);
    		ivExpand.setVisibility(View.VISIBLE);
        }
	}
	
	private void loadLogOnInfo(String sn) {
		// Each server has its own preferences file, keyed by the name passed in. The port is
		// stored as an int, with a default of 6789, and is converted to text for the field.
		SharedPreferences sharedPrefs = getActivity().getSharedPreferences(sn, Activity.MODE_PRIVATE);
		port = Integer.toString(sharedPrefs.getInt("portNumber", 6789));
		userName = sharedPrefs.getString("userName", "");
		password = sharedPrefs.getString("password", "");
		showLogOnInfo();
	}
	
	/**
	 * Each hint mirrors its value, so a cleared field still shows the previous entry. A port, user
	 * name or password of " " is the blank placeholder from getLoginValues and is shown as empty.
	 */
	private void showLogOnInfo(){
		if (" ".equals(port)) {port = "";}
		if (" ".equals(userName)) {userName = "";}
		etServer.setText(serverName);
		etServer.setHint(serverName);
		etPort.setText(port);
		etPort.setHint(port);
		etUserName.setText(userName);
		etUserName.setHint(userName);
		if (" ".equals(password)) {password = "";}
		etPassword.setText(password);
	}
	
	/**
	 * Splits on a literal '*' (the character class keeps it from acting as a regex operator). For
	 * example, "srv* *admin* " gives "srv", " ", "admin", " ". The string must yield at least four
	 * parts, so none of the values may contain '*'.
	 */
	public void setLoginValues(String vals) {
		String[] temp = vals.split("[*]");
		serverName = temp[0];
		port = temp[1];
		userName = temp[2];
		password = temp[3];
		
	}
	
	public String getLoginValues() {
		// empty values are stored as a blank so that split() keeps all four parts
		if ("".equals(serverName)) {serverName = " ";}
		if ("".equals(port)) {port = " ";}
		if ("".equals(userName)) {userName = " ";}
		if ("".equals(password)) {password = " ";}
		return serverName+"*"+port+"*"+userName+"*"+password;
	}
	
	/**
	 * Writes the two keys that onCreateDialog reads back when savedInstanceState is not null.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("loginValues", getLoginValues());
		savedInstanceState.putStringArrayList("serverList", serverList);
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Any exception thrown by dismissing is ignored, so the fragment's destruction always
	    // completes.
	    try {
	        if (dialog != null) {
	            dialog.dismiss();
	        }
	    } catch (Exception e) {
	    }
	}
}
