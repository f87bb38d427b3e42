/*
 * Runs a chat-style message screen that sends text over the Bluetooth service held in MainActivity
 * and shows the conversation in a list. The screen shares static state with MainActivity:
 * messageList, mConversationArrayAdapter, mConversationView, Mode and filter. Typed text,
 * speech-recognition results and lines read from a picked file all go through
 * sendMessageUpdateGUI, which adds the configured line terminator, writes the bytes and adds a
 * timestamped list entry. A long click opens a contextual action mode with multiple choice for
 * copy, share and delete; onDestroyActionMode restores single choice and NormalMode. A file
 * transfer runs as a ReadFile AsyncTask that sends the file line by line, shows a progress layout
 * while it runs, and adds one summary entry at the end.
 */
package at.rtcmanager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Several view references below are static, so they point at the views of whichever instance last
 * ran onCreateView.
 */
public class MessageFragment extends Fragment{
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
  
	public static final String ARG_SECTION_NUMBER = "section_number";
    // Debugging
    private static final String TAG = "MessageFragment";
    private ListView listViewMessage;
    private static View messageview;
    private static Button button_sendmessage;
    private static Button button_clearhistory;
    private EditText editMessage;
    
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the three
     * values must stay distinct.
     */
    protected static final int RESULT_SPEECH = 1;
    protected static final int RESULT_FILE = 2;
    private static final int PICK_DAT_FILE = 3;
    private static ImageView voice_view;
    /**
     * Holds the most recently started file-reading task; the cancel icon and onDestroy cancel this
     * one, and starting a transfer replaces it.
     */
    public  static ReadFile readFiletask;
    /**
     * Texts of the checked rows, rebuilt on every item click and read by configureShare and copy.
     */
    private String[] outputStrArr;
    private TextView tvProgress;
    private ImageView imageViewCancelReadFileTask;
    private ImageView buttonSendTextFile;
    
	/**
	 * Set in onCreateActionMode; before that it is null and setShareIntent does nothing.
	 */
	private ShareActionProvider mShareActionProvider;
	/**
	 * Non-null while the contextual action bar is open; a second long click is ignored while it is
	 * set.
	 */
	private ActionMode mActionMode;
	
	// Google AdMob Advertisements
	private AdView adView;
	private TextView textViewAds;
	private boolean firstAdReceived = false;
	private TrialInfoFragment trialDialog;

	@Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            final Bundle savedInstanceState) {		
		// Stored in a static field that onActivityResult's speech branch and the voice error toast
		// rely on.
		messageview = inflater.inflate(R.layout.activity_message, container, false);
	
		Typeface font = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Roboto-Light.ttf");
	    tvProgress =  (TextView)messageview.findViewById(R.id.textViewFileTransmission);
	    tvProgress.setTypeface(font);
		
	    // Cancels the running read with interruption; the task then ends in onCancelled, which
	    // hides the progress layout without adding a chat entry.
	    imageViewCancelReadFileTask =  (ImageView)messageview.findViewById(R.id.imageViewFileTransmission);
		imageViewCancelReadFileTask.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				readFiletask.cancel(true);
			}
		});
		
		buttonSendTextFile = (ImageView) messageview.findViewById(R.id.imageViewFileTransfer);
		buttonSendTextFile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trial check compares the current time in milliseconds with mFirstTimeStarted
				// plus trialtime. Without the pro app, the picker opens only until that sum is
				// passed; after that the trial dialog is shown instead.
				if(!MainActivity.isProAppInstalled(getActivity()) && (new Date().getTime() > MainActivity.mFirstTimeStarted + MainActivity.trialtime))
				{
					FragmentManager fm = getActivity().getSupportFragmentManager();
					trialDialog = new TrialInfoFragment();
					trialDialog.show(fm, null);
				}
				else{
					// The write permission and writable external storage are both required before
					// either picker path can start.
					if (ContextCompat.checkSelfPermission(getActivity(),
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
							|| !MainActivity.isExternalStorageWritable()){
						Toast.makeText(getActivity(), getResources().getString(R.string.storage_unavailable),
								Toast.LENGTH_SHORT).show();
					}
					else
					{
						// Below Android 10 the app's own FileTransmissionActivity returns a path
						// in the "result" extra (RESULT_FILE). From Android 10 on, the system
						// document picker returns a content Uri (PICK_DAT_FILE). ReadFile repeats
						// this SDK check to cast its parameter as File or Uri.
						if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
							Intent i = new Intent(getActivity(), FileTransmissionActivity.class);
							startActivityForResult(i, RESULT_FILE);
						} else {
							Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType("application/octet-stream");
							startActivityForResult(intent, PICK_DAT_FILE);
						}

					}
				}
			}
		});
		
		listViewMessage = (ListView) messageview.findViewById(R.id.listViewMessage);
        // Single choice is the normal state: a tap checks one row, and the item listener copies
        // that row to the clipboard.
        listViewMessage.setChoiceMode(ListView.CHOICE_MODE_SINGLE);        

        // Publishes this list so sendMessageUpdateGUI and delete_selection can set new adapters on
        // it through MainActivity.
        MainActivity.mConversationView = listViewMessage;
       
        editMessage = (EditText) messageview.findViewById(R.id.editTextMessage);
        editMessage.setOnTouchListener(new OnTouchListener(){
        	public boolean onTouch(View v, MotionEvent event){
        		// Only a finger lift is handled; other actions return false so the EditText
        		// handles them normally.
        		if(event.getAction() == MotionEvent.ACTION_UP){
        			
        			MainActivity.keyboard = true;
        			final View activityRootView = getActivity().findViewById(android.R.id.content);
        			
        			// The first touch stores the gap between the root view height and the content
        			// height as a baseline. Later touches compare against it. For example, root
        			// 1920 and content 1800 give a baseline of 120; a later content height of 1000
        			// gives 920, which is above 120, so keyboard is set to false.
        			if(MainActivity.height == 0){
        				int screenHeight = activityRootView.getRootView().getHeight();
                		int heightDifference = screenHeight - activityRootView.getHeight();
                		MainActivity.height = heightDifference;
        			}
    				int screenHeight = activityRootView.getRootView().getHeight();
            		int heightDifference = screenHeight - activityRootView.getHeight();
            		if(heightDifference > MainActivity.height){
            			MainActivity.keyboard = false;
            		}
            		RtcFragment.calendarView.setVisibility(View.GONE);
            		// The event is forwarded to the EditText for cursor placement before the
            		// keyboard is requested. Returning true consumes the touch.
            		editMessage.onTouchEvent(event);
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editMessage, InputMethodManager.SHOW_IMPLICIT);
            		return true;
        		}
        		return false;
        		}
        });
        
        voice_view = (ImageView) messageview.findViewById(R.id.imageViewVoice);        
        voice_view.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        
            try {
                startActivityForResult(intent, RESULT_SPEECH);
                // The field is cleared once the recognizer has launched, so onActivityResult fills
                // it with the recognized text alone; without a speech activity, a toast is shown
                // instead.
                editMessage.setText("");
            } catch (ActivityNotFoundException a) {
                Toast.makeText(messageview.getContext(),
                        getResources().getString(R.string.speech_to_text),
                        Toast.LENGTH_SHORT).show();
            }
            }
        });       
        
        button_sendmessage = (Button) messageview.findViewById(R.id.buttonSendMsg);
        button_sendmessage.setOnClickListener(new OnClickListener(){
        	
        	public void onClick(View v){
        		
        		String message = editMessage.getText().toString();
        		// Sends the message and also shows it in the list.
        		sendMessageUpdateGUI(message, true, true);
        	}
        });
        
        button_clearhistory = (Button) messageview.findViewById(R.id.buttonClearMessage);
        button_clearhistory.setOnClickListener(new OnClickListener(){
        	
        	public void onClick(View v){
        	
        		// Builds a fresh adapter over messageList and then calls clear on it and reapplies
        		// the current filter. The list's checked state is dropped as well.
        		MainActivity.mConversationArrayAdapter = new ListArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, MainActivity.messageList);
                listViewMessage.setAdapter(MainActivity.mConversationArrayAdapter); 
        		MainActivity.mConversationArrayAdapter.clear();
        		MainActivity.mConversationArrayAdapter.getFilter().filter(MainActivity.filter);
        		listViewMessage.clearChoices();
        	}
        });       
        
        listViewMessage.setOnItemClickListener(new AdapterView.OnItemClickListener(){    	
    		
        	public void onItemClick(AdapterView<?> parent, View view,
        			int position, long id) {    
        		// In single-choice mode this holds at most one true entry. Keys are adapter
        		// positions, which getItem resolves to the row texts.
        		SparseBooleanArray checked = listViewMessage.getCheckedItemPositions();
        		
        		MainActivity.mConversationArrayAdapter.checkedItems(checked);
        
        		List<String> list = new ArrayList<String>();
        		for(int i =0; i < checked.size();i++){
        			int key = checked.keyAt(i);
        			if(checked.valueAt(i)){
        				list.add(MainActivity.mConversationArrayAdapter.getItem(key));
        			}
        		}
        		MainActivity.mConversationArrayAdapter.notifyDataSetChanged();
        		
        		outputStrArr= new String[list.size()];
        		for(int i = 0; i < list.size();i++){
        			outputStrArr[i] = list.get(i);
        		}
        		// Refreshes the share intent; it only takes effect while the action mode's
        		// provider exists.
        		configureShare();

        		// In multiple-choice mode taps only change the selection; copying then goes
        		// through the action bar's copy item.
        		if(listViewMessage.getChoiceMode() == ListView.CHOICE_MODE_SINGLE){
        			copy();
        			Toast.makeText(getActivity(),
                            getResources().getString(R.string.copy_clipboard),
                            Toast.LENGTH_SHORT).show();
	        
        		}
        	}
        });

        listViewMessage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){         
        	 public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        		 
        		    // Returning false leaves the long click unhandled while the action bar is
        		    // already open.
        		    if (mActionMode != null) {
        	            return false;
        	        }
        		  
        		    // Auto-scrolling is turned off so the list does not jump while rows are being
        		    // selected; onDestroyActionMode sets ALWAYS_SCROLL again.
        		    listViewMessage.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);        		    
        		    listViewMessage.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        		    listViewMessage.clearChoices();
        		    MainActivity.mConversationArrayAdapter.notifyDataSetChanged();

                    mActionMode = getActivity().startActionMode(mActionModeCallback);
        		    // EditMode makes sendMessageUpdateGUI leave the adapter alone while a selection
        		    // is in progress.
        		    MainActivity.Mode = MainActivity.EditMode;
                    // Attaches an adapter built directly over messageList, which
                    // sendMessageUpdateGUI leaves untouched while in EditMode.
                    MainActivity.mConversationArrayAdapter = new ListArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, MainActivity.messageList);
                    MainActivity.mConversationView.setAdapter(MainActivity.mConversationArrayAdapter); 
        		    view.setSelected(true);
        		    
        		    return true;
        	        
        		}
        });
	
        return messageview;
	}

	/**
	 * Joins the selected texts, each followed by a newline, into a plain-text share intent; for
	 * example, ["a","b"] gives "a\nb\n". Before the first item click outputStrArr is null and
	 * nothing is set.
	 */
	private void configureShare(){
		
		String info= "";
		if(this.outputStrArr != null){
			for(int i=0; i<= this.outputStrArr.length-1; i++)
				info += this.outputStrArr[i]+"\n";
		
		Intent intent =	new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, info);
		intent.setType("text/plain");
		this.setShareIntent(intent);
		}
	}
 	
    /**
     * Uses the same join as configureShare and places the result on the clipboard under the label
     * "device info".
     */
    private void copy(){
    	
    	String info= "";
		if(this.outputStrArr != null){
			for(int i=0; i<= this.outputStrArr.length-1; i++)
				info += this.outputStrArr[i]+"\n";
		
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		    ClipData clip = ClipData.newPlainText("device info", info);
		    clipboard.setPrimaryClip(clip);
		}	   
    }
    
    private void delete_selection(){
    	
		// A missing or unchecked key is skipped, because only true values lead to a removal.
		SparseBooleanArray checked =listViewMessage.getCheckedItemPositions().clone();
		
		// Walks the checked positions from the highest index down, so removing one entry does not
		// shift the indices of entries still to be removed. A copy, since setAdapter below clears
		// the list's own choices.
		for(int i = checked.size()-1; i >= 0; i--){
          	if(checked.valueAt(i)){
          	    // A new adapter is set before each removal, and the entry is removed from
          	    // messageList by its position key. The filter is then reapplied.
          	    MainActivity.mConversationArrayAdapter = new ListArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, MainActivity.messageList);
          	    MainActivity.mConversationView.setAdapter(MainActivity.mConversationArrayAdapter); 
          	    MainActivity.messageList.remove(checked.keyAt(i));
          	    MainActivity.mConversationArrayAdapter.notifyDataSetChanged();
          	    MainActivity.mConversationArrayAdapter.getFilter().filter(MainActivity.filter);
             }
        }
    }
    
    /**
     * Every result is dropped with a toast, including speech results, unless the Bluetooth service
     * reports STATE_CONNECTED.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
      
        if (MainActivity.btservice.getState()  != BluetoothService.STATE_CONNECTED){
    		Toast.makeText(getActivity(), getResources().getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
    		return;
    	}

      switch (requestCode) {
        
      	case RESULT_FILE: {
      		
      	
            if (resultCode == Activity.RESULT_OK ) {
            	
            	if(!MainActivity.isExternalStorageWritable()){
					Toast.makeText(getActivity(), getResources().getString(R.string.storage_unavailable), Toast.LENGTH_SHORT).show();
					return;
				} else{
					// The path comes from the "result" extra; its last "/" segment labels the
					// progress bar, so "/sdcard/a/log.txt" shows "log.txt".
					File file = new File(data.getStringExtra("result"));
					String filestring= data.getStringExtra("result");
					String[]pathsplit=filestring.split("/");
					
			    	RelativeLayout layout = (RelativeLayout) getActivity().findViewById(R.id.RelativeLayoutFileProgress);

			    	// A visible progress layout marks a transfer in progress, so a second file
			    	// here only produces a toast.
			    	if(layout.getVisibility() == View.GONE){
				    	readFiletask = new ReadFile();
				    	readFiletask.execute(file);       
				    	tvProgress.setText(pathsplit[pathsplit.length-1]);
				    	layout.setVisibility(View.VISIBLE);
			    	}
			    	else
		            	Toast.makeText(getActivity(), getResources().getString(R.string.transfer_progress), Toast.LENGTH_SHORT).show(); 
				}
			}
      		break;
      	}
      	
        case RESULT_SPEECH: {
          
          // Only the first recognizer candidate is used, and it replaces the field's text.
          if (resultCode == Activity.RESULT_OK && null != data) {
            
              ArrayList<String> text = data.getStringArrayListExtra(
                                  RecognizerIntent.EXTRA_RESULTS);
              
              editMessage.setText(text.get(0));
          }
          break;
        }
        
        case PICK_DAT_FILE:
			if(resultCode == Activity.RESULT_OK && data != null){
				Uri fileUri = data.getData();

				readFiletask = new ReadFile();
				readFiletask.execute(fileUri);
				// The label is the Uri's last path segment.
				tvProgress.setText(fileUri.getLastPathSegment());
				getActivity().findViewById(R.id.RelativeLayoutFileProgress).setVisibility(View.VISIBLE);
			}
			break;
      }
    }
    
    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
            }
    }
    
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
    	
        // Called when the action mode is created; startActionMode() was called
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);
            MenuItem item = menu.findItem(R.id.menu_item_share);
            // Stored so configureShare can update the share target on every item click while the
            // bar is open.
            mShareActionProvider = (ShareActionProvider) item.getActionProvider();
            return true;
        }

        // Called when user exits action mode
        public void onDestroyActionMode(ActionMode mode) {
            // Undoes everything onItemLongClick changed: single choice, auto-scroll, the filter
            // and NormalMode.
            mActionMode = null;
        	listViewMessage.clearChoices();
        	listViewMessage.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listViewMessage.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            
            MainActivity.mConversationArrayAdapter.notifyDataSetChanged();
            MainActivity.mConversationArrayAdapter.getFilter().filter(MainActivity.filter);
            MainActivity.Mode = MainActivity.NormalMode;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Copy and delete read the checked positions before mode.finish(), because
        // onDestroyActionMode clears the choices.
        switch (item.getItemId()) {

        	case R.id.copy:
        		copy();
                mode.finish(); // Action picked, so close the CAB
                return true;
                
            case R.id.delete:{
            	delete_selection();
                mode.finish(); // Action picked, so close the CAB
                return true;
           
            }
            default:
                return false;
        }
      }
    };
    
    /**
     * Sends and/or displays one message; both steps are skipped with a toast unless the service
     * reports STATE_CONNECTED.
     */
    private void sendMessageUpdateGUI(String message, boolean updateGUI, boolean send){
    	
    	if (MainActivity.btservice.getState()  != BluetoothService.STATE_CONNECTED){
    		// ReadFile calls this from its worker thread, so the toast and the field go through
    		// the UI thread (at once when already on it).
    		final Context context = getActivity().getApplicationContext();
    		getActivity().runOnUiThread(new Runnable() {
    			public void run() {
    				Toast.makeText(context, context.getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
    			}
    		});
    		return;
    	}
    	
    	// get preference
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    	
		
	    // The timestamp is taken once, so the entry shows when sending started rather than when it
	    // finished.
	    String timestamp = setMessageTimestamp(settings);
	    
		// With LF, one terminator is appended. With any other option, each embedded "\n" is
		// replaced and one terminator is appended: CRLF turns "a\nb" into "a\r\nb\r\n". If
		// pref_key_add_newline is off, the terminator is empty, so CR mode turns "a\nb" into "ab".
		if(settings.getString("pref_key_newline_option", "LF").equals("LF")){
	    	message += addNewLine(settings);
		}
		else
			message = message.replace("\n", addNewLine(settings)) + addNewLine(settings);
			
		// The check runs after the terminator is added, so an empty text is still sent as a bare
		// newline unless newlines are disabled.
		if (message.length() > 0) {
	            
            if(send){
            	// getBytes uses the platform default charset.
            	byte[] bytes = message.getBytes();
            	MainActivity.btservice.write(bytes);
            }
          
            if(updateGUI){
            	if(MainActivity.Mode == MainActivity.EditMode){
            		// While the action mode is open (EditMode), the entry is only added to
            		// messageList and the list's adapter is not rebuilt.
            		MainActivity.messageList.add(BluetoothAdapter.getDefaultAdapter().getName() + " " + timestamp + ":  " + message);
            	}
            	else{
		        	// Entries look like "<local Bluetooth name> <timestamp>:  <message>",
		        	// including the terminator. Without a filter, a fresh adapter over messageList
		        	// receives the entry. With a filter, the entry goes into messageList directly
		        	// and is also added through the existing adapter.
		        	if(MainActivity.filter.equals("")){
			        	MainActivity.mConversationArrayAdapter = new ListArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, MainActivity.messageList);
			            MainActivity.mConversationView.setAdapter(MainActivity.mConversationArrayAdapter); 
		        	}
		        	else{
		        		MainActivity.messageList.add(BluetoothAdapter.getDefaultAdapter().getName() + " " + timestamp + ":  " + message);
		        	}
			       
		        	MainActivity.mConversationArrayAdapter.add(BluetoothAdapter.getDefaultAdapter().getName() + " " + timestamp + ":  " + message);
		        	MainActivity.mConversationArrayAdapter.getFilter().filter(MainActivity.filter);
            	} 
            }
		}
        // Runs even when nothing was sent. It is posted to the UI thread because ReadFile calls
        // this method from its worker.
        if(settings.getBoolean("pref_key_clear_text", false))
        	getActivity().runOnUiThread(new Runnable() {
        		public void run() {
        			editMessage.setText("");
        		}
        	});

    }
    
    /**
     * The parameter is typed Object so it can carry either a File (below Android 10) or a content
     * Uri.
     */
    class ReadFile extends AsyncTask<Object,Void,String>{   
    	protected String doInBackground(Object... params) {
    		// Collects every line read, each with a trailing "\n"; this is the result returned
    		// from Android 10 on.
    		String content = "";
    		String line;
			FileInputStream fis = null;
			InputStream is = null;
			BufferedReader br = null;
    		try{

				if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
					fis = new FileInputStream((File)params[0]);
					br = new BufferedReader(new InputStreamReader(fis));
				} else{
					ContentResolver cr = getActivity().getApplicationContext().getContentResolver();
					is = cr.openInputStream((Uri)params[0]);
					br = new BufferedReader(new InputStreamReader(is));
				}

				while((line = br.readLine()) != null){
					// Cancellation is checked before each line, so a cancel stops the next send,
					// but lines already written stay sent.
					if(isCancelled())
	    				break;
					content+= line+"\n";
					// Each line is sent without a list entry; sendMessageUpdateGUI appends the
					// configured terminator to it.
					sendMessageUpdateGUI(line, false, true);
					 
				}
			}  
    		
    		catch (FileNotFoundException e) {
    			// File-open and read errors both end the task as cancelled, so onCancelled hides
    			// the progress layout.
    			if(MainActivity.LOG_ERROR)
    				Log.e(TAG, "File not found");
    			// Ends as cancelled, so no chat entry tells a file that wasn't read as sent.
    			cancel(false);
			} catch (IOException e) {
				if(MainActivity.LOG_ERROR)
					Log.e(TAG, "IO Exception");
				cancel(false);
			} finally {
				// Each reader and stream is closed if it was opened. Closing br also closes the
				// stream it wraps, so the later closes act on already closed streams.
				try {
					if(br != null)
						br.close();
					if(fis != null)
						fis.close();
					if(is != null)
						is.close();
				} catch (IOException e) {
					if(MainActivity.LOG_ERROR)
						Log.e(TAG, "IO Exception");
				}
			}
    		
    		// Below Android 10 the summary entry shows only the file name; from Android 10 on it
    		// shows the full text read.
    		if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q)
    			content = ((File)params[0]).getName();
    		
    		return content;
    	}
    	
    	protected void onPostExecute(String params){

			// The summary is shown but not sent (send is false), and it only appears if the
			// service is still connected.
			sendMessageUpdateGUI(params,true, false);
			
			RelativeLayout layout = (RelativeLayout) getActivity().findViewById(R.id.RelativeLayoutFileProgress);
			layout.setVisibility(View.GONE);
			
    	}
    	
    	protected void onCancelled(String params){
	    // Hides the progress layout and adds no chat entry, which also clears the busy marker
	    // checked in onActivityResult.
	    RelativeLayout layout = (RelativeLayout) getActivity().findViewById(R.id.RelativeLayoutFileProgress);
			layout.setVisibility(View.GONE);
		
    	}
	}
    
	public void onPause(){
		super.onPause();

	}
	
	public void onResume(){
		super.onResume();	
	}
	
	public void onDestroy() {
		
        // Stops a running transfer so it does not keep sending after the fragment is gone.
        if(readFiletask != null)
        	readFiletask.cancel(true);
			super.onDestroy();
	}
	
	/**
	 * Builds the prefix shown in chat entries from two preferences. "Time" gives "HH:mm", "Date"
	 * gives "dd.MM.year", and any other value gives both joined by a space. Time.month is
	 * zero-based, so index 2 prints as "03". The year prints in full because %02d only pads. If
	 * pref_key_add_timestamp is off, the result is "".
	 */
	public static String setMessageTimestamp(SharedPreferences settings){
		
		String time_format = settings.getString("pref_key_timestamp_option", "Time");
		
		Time now = new Time();
	    now.setToNow();

		boolean checkbox_state = settings.getBoolean("pref_key_add_timestamp", true);	    
	    String timestamp = "";
	    if(checkbox_state){   	
		    if(time_format.equals("Time")){		
		    	timestamp = String.format("%02d", now.hour) + ":"+ String.format("%02d",now.minute);
		    }
		    else if(time_format.equals("Date")){
		   		timestamp =  String.format("%02d", now.monthDay) +"."+ String.format("%02d", (now.month+1)) + "." + String.format("%02d",now.year);

		    }
		    else{		
		    	timestamp = String.format("%02d", now.hour) + ":"+ String.format("%02d",now.minute) + " " + String.format("%02d", now.monthDay) +"."+ String.format("%02d", (now.month+1)) + "." + String.format("%02d",now.year);
		    }	    	    
	    }	    
	    return timestamp;
	}
	/**
	 * Maps the newline option to a terminator: LF gives "\n", CR gives "\r", and any other value
	 * gives "\r\n". If pref_key_add_newline is off, it returns "".
	 */
	public static String addNewLine(SharedPreferences settings){
		
		String option = settings.getString("pref_key_newline_option", "LF");
		boolean checkbox = settings.getBoolean("pref_key_add_newline", true);
		String newline="";
	
		if(checkbox){
			if(option.equals("LF"))
				newline = "\n";
			else if(option.equals("CR"))
				newline = "\r";
			else
				newline = "\r\n";		
		}
		
		return newline;
	}
}
