/*
 * Runs the app's main screen for a Bluetooth serial link: it builds the paged settings, message
 * and RTC fragments, drives a BluetoothService, and shows ads and a trial notice unless a
 * companion package signed with the same certificate is installed. BluetoothService reports back
 * through mHandler; the handler appends received text to messageList and the conversation adapter,
 * and reads connect and disconnect toasts to update BluetoothAdapterState, rebuild the options
 * menu and restart the server or reconnect. mReceiver, registered in onCreate, feeds discovery
 * results into SettingsFragment's static lists and stops or restarts the service when the adapter
 * is switched off or on. Much state is static and shared with the fragments (mConversationView,
 * messageList, filter, keyboard, height, reconnectBluetoothDevice). onCreate must assign
 * sharedPref, btservice and messageList before the handler and receiver can work.
 */
package at.rtcmanager;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements the time chooser's listener so its positive click reaches onDialogPositiveClick,
 * which passes the chosen time to RtcFragment.
 */
public class MainActivity extends FragmentActivity implements TimeChooserFragment.NoticeDialogListener{

  
	// Debugging
	public static final String TAG = "MainActivity";
	public static final boolean DEBUG = false;
	public static final int LOGLEVEL = 0;
	/**
	 * These start false, and every Log call in this class is guarded by one of them, so nothing is
	 * logged unless they are set to true.
	 */
	public static boolean LOG_VERBOSE, LOG_DEBUG, LOG_INFO, LOG_WARN, LOG_ERROR;
	public static final boolean Beta = false;
	
	/**
	 * Values for msg.what sent to mHandler by BluetoothService; mHandler acts only on MESSAGE,
	 * MESSAGE_DEVICE_NAME and TOAST, and other codes pass through its switch unchanged.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE = 2;	
	public static final int TOAST = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int TIME = 5;
	
	// Intent request codes
	private static int REQUEST_ENABLE_BT = 1;
	
	/**
	 * Holds Disconnected or Connected; as a static int it starts at 0, which is Disconnected.
	 * onCreateOptionsMenu picks the status icon from it, and the menu's status item only opens the
	 * device info dialog while it is Connected.
	 */
	public static int BluetoothAdapterState;
	public static final int Disconnected = 0;
	public static final int Connected = 1;
	
	public static final int NormalMode = 0;
	public static final int EditMode = 1;
	/**
	 * In EditMode, received lines go only into messageList and the visible adapter is left alone;
	 * in NormalMode they are shown at once.
	 */
	public static int Mode = NormalMode;
	
	// Key names for handler data and intent extras
	public static final String DEVICE_NAME = "device_name";
	/**
	 * Intent extra read in onResume; when true the Bluetooth service is stopped and the extra
	 * removed so it acts only once.
	 */
	public static final String CLOSE_CONNECTION = "close_connection";
	
	// FILENAME
	public static final String RTCManagerHistoryPath = "BluetoothSPPManager/History";
	/**
	 * Relative to the external storage root, because getHistoryStorageDir prefixes that root; the
	 * encrypted first-start file lives in this folder.
	 */
	public static final String RTCManagerLicPath = ".RTCManager";
	/**
	 * Unlike the two paths above, this one is already absolute, since it is built from the
	 * external storage directory when the class loads.
	 */
	public static final String RTCManagerTransmitPath = Environment.getExternalStorageDirectory() + "/BluetoothSPPManager/Transmit";
	
	// Layout orientation: portrait on phones, configurable on tablets
	private static final int portrait = 0;
	private static final int landscape = 1;
	/**
	 * Static and set in onCreate before the pager adapter is created, because getItem, getCount
	 * and getPageTitle all branch on it.
	 */
	private static int screen_orientation = portrait;
	/**
	 * Only set on tablets and left null on phones; the ad condition in onCreate tests isTablet ==
	 * false first, so short-circuiting keeps this Boolean from being unboxed while null.
	 */
	private Boolean orientation_landscape;

	/**
	 * Request code for the combined permission request made in onCreate when any of the checked
	 * permissions is missing.
	 */
	public static final int PERMISSION_ALL_REQUEST_CODE = 99;
	
	// Share preference setting
	public static final String PREFS_NAME = "PrefsFile";
	
	public ListView listViewDevices;
	
	/**
	 * The handler and the search listener both replace this adapter with a new one over
	 * messageList and attach it to mConversationView, so all three must stay in step.
	 */
	public static ListArrayAdapter mConversationArrayAdapter;
	public static ListView mConversationView;
	/**
	 * Full received history, created fresh in each onCreate; the adapter and the history export
	 * read from it.
	 */
	public static List<String> messageList;
	
	/**
	 * These references are replaced each time the pager or the tablet layout creates a new
	 * fragment instance.
	 */
	private static MessageFragment messageFragment;
	private static RtcFragment rtcFragment;
	private static SettingsFragment settingsFragment;
	
	
	// Bluetooth Adapter
	static BluetoothAdapter mBluetoothAdapter;
	// Member object for the bluetooth services
	public static BluetoothService btservice;
	
	// File History filename
	private String filename = "history";
	
	
	// Filter searchview e.g.: RTC
	public static String filter = "";
	
	// is Keyboard activated?
	public static boolean keyboard = false;
	// Keyboard Hoehe
	public static int height = 0;
	
	/**
	 * Assigned in mReceiver when discovery finishes, where its label is reset to the search text.
	 */
	public static Button button_searchdevices;
	
	// First time app started
	public static Long mFirstTimeStarted;
	// 10 Tage Trialperiod fuer FULLVERSION!
	public static int trialtime = 864000000;
	public static final boolean Trial = false;
	private TrialInfoFragment trialDialog;
	
	/**
	 * Created in onCreate and reused by setFileName, so setFileName depends on onCreate having
	 * run.
	 */
	private Time time;
	
	private BluetoothDeviceInfoFragment InfoDialog;
	
	public static final boolean ForceNewFileChooser = false;
	public static final boolean ForceFullVersion = false;
	/**
	 * Name of the encrypted first-start file inside the RTCManagerLicPath folder.
	 */
	private String licname = ".lic.txt";
	// Encryption key
	private static final String seed = "SEED_PLACEHOLDER";
	
	/**
	 * Default preferences, assigned at the top of onCreate; the handler and the receiver read the
	 * server autostart and visibility keys from it.
	 */
	private SharedPreferences sharedPref;
	
	
	// The Connected device Name
	private String mConnectedDeviceName = null;
	/**
	 * Set in onDestroy so that disconnect toasts handled after that point restart no server and
	 * show no interstitial.
	 */
	private boolean exitBtServer = false;
	/**
	 * With both values at 1, each closed connection passes the count check: count 1 >= 1, an
	 * interstitial is shown, count is set to 0, then incremented back to 1.
	 */
	private int interstitialAdMaxNum = 1;
	private int interstitialAdCount = 1;
	
	// Looper Manager für Toast und Connection states
	private final Handler mHandler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
        	
        	switch (msg.what) {           	
            	case MESSAGE:
             	   // msg.obj is the read buffer and msg.arg1 the number of valid bytes in it; only
             	   // that prefix is turned into text, using the platform's default charset.
             	   byte[] readBuf = (byte[]) msg.obj;
             	   // construct a string from the valid bytes in the buffer
             	   String readMessage = new String(readBuf, 0, msg.arg1);
             	   
             	   // The timestamp format comes from the preferences, handled by MessageFragment.
             	   String timestamp = MessageFragment.setMessageTimestamp(sharedPref);
             	   // add the message to the List
             	   if(Mode == EditMode){
             		   // Adding History with Timestamp
             		   messageList.add(mConnectedDeviceName + " " + timestamp + ":  " + readMessage);
             	   }
             	   else
             	   {
            		  messageList.add(mConnectedDeviceName + " " + timestamp + ":  " + readMessage);
            		   mConversationArrayAdapter.add(mConnectedDeviceName + " " + timestamp + ":  " + readMessage);
            		   // Reapplies the current search text so a new line appears only if it
            		   // matches the active filter.
            		   mConversationArrayAdapter.getFilter().filter(filter);
             	   }
             	   break;       	
                // Stores the peer name used as the prefix of every later line, then rebuilds the
                // adapter over messageList so the history stays visible, and adds a connected
                // notice.
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    
                    // Adding History
                 	mConversationArrayAdapter = new ListArrayAdapter(MainActivity.this, android.R.layout.simple_list_item_1, messageList);
                 	mConversationView.setAdapter(mConversationArrayAdapter);
                    
                    mConversationArrayAdapter.add(mConnectedDeviceName + " connected!");
                    mConversationArrayAdapter.getFilter().filter(filter);

                    break;              
                // The toast text doubles as a state signal: it is compared with string resources
                // to tell established, failed and closed connections apart, so those resources and
                // BluetoothService's toasts must match.
                case TOAST:
                	
                	String toastText = msg.getData().getString("toast");
            		Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
            		
            		// CON established
                	   if(toastText.equals(getResources().getString(R.string.con_established))){
                		   if(LOG_INFO)
                       		{
                       			Log.i(TAG, "Recreate Option menu");
                       		}
                		   
                		   // adding Status
                		   BluetoothAdapterState = Connected;
                     	   // recreate Option Menu
                		   invalidateOptionsMenu();
                       }
                	   
                	   // Failed connection: marks Disconnected, then restarts listening and/or
                	   // discoverability as the preferences say, unless the activity is being
                	   // destroyed.
                	   if (toastText.equals(getResources().getString(R.string.unableconnect)))
                	   {
                		   if(LOG_INFO)
                       		{
                       			Log.i(TAG, "Recreate Option menu");
                       		}
                		   		// adding Status
                       		   BluetoothAdapterState = Disconnected;
                       		   // recreate Option Menu
                    		   invalidateOptionsMenu();
                		   
                			   // BluetoothServer starten
                		   boolean autostart_btserver = sharedPref.getBoolean("pref_key_autostart_btserver", false);  
            	        	boolean autovisible = sharedPref.getBoolean("pref_key_autovisible", false);
            	        	
            	        	if(exitBtServer == false)
            	        	{
            	        		 startBluetoothServer(autostart_btserver,autovisible);
            	        	}
                	   }

                	   // Closed connection: may show an interstitial, marks Disconnected, then
                	   // either reconnects to the stored device or falls back to restarting the
                	   // server.
                	   if(toastText.equals(getResources().getString(R.string.connection_closed)))
                	   {
                		   if(LOG_INFO)
                       		{
                       			Log.i(TAG, "Recreate Option menu");
                       		}
                		   // The interstitial is skipped while the activity is shutting down and
                		   // whenever the companion package is installed.
                		   if(exitBtServer == false && isProAppInstalled(getApplicationContext()) == false)
                		   {
		                		// Display Intersititial
		                	   if(interstitialAdCount >= interstitialAdMaxNum)
		                	   {
		                			displayInterstitial();
		                			interstitialAdCount = 0;
		                	   }  
		                	   interstitialAdCount++;
                		   }
                		   
                		   // adding Status
                		   BluetoothAdapterState = Disconnected;
                		   // recreate Option Menu
                		   invalidateOptionsMenu();
                		   
                		   // MAC from reconnect
                		   if(getReconnectBluetoothDevice() != null)
                		   {
                			   // Reconnect to reconnect device from Bluetoothservice dialog
                			   btservice.connect(reconnectBluetoothDevice, mBluetoothAdapter);
                			   
                			   // start Reconnect -> Toast message
                			   Toast.makeText(getApplicationContext(), getResources().getString(R.string.connecting), Toast.LENGTH_SHORT).show();
                			   
                			   setReconnectBluetoothDevice(null);
                		   }
                		   else
                		   {
                			   // BluetoothServer starten
                			   boolean autostart_btserver = sharedPref.getBoolean("pref_key_autostart_btserver", false);  
                	        	boolean autovisible = sharedPref.getBoolean("pref_key_autovisible", false);
                	        	
                	        	if(exitBtServer == false)
                	        	{
                	        		 startBluetoothServer(autostart_btserver,autovisible);
                	        	}
                		   }
                		   
                	   }
                    break;
        	}
        }
    };
	
    
    // SETTINGS STUFF
    
	/**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which will
     * keep every loaded fragment in memory.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    
    /**
     * -------------------------------------------------------------------------------------------------------
     * SECTION INCLUDING ADMOB!
     */
 
    public static final String AD_ID="ca-app-pub-0000000000000000/0000000000";
    /**
     * Promotional text shown in place of the banner until the first banner loads or whenever
     * loading fails before that.
     */
    private TextView textViewAds;
    private AdView adView;
    private AdRequest adRequest;
    private InterstitialAd interstitial;
    /**
     * Once any banner has loaded this stays true, so later load failures keep the banner and don't
     * bring the text back.
     */
    private boolean firstAdReceived=false;
    
    /**
     * Package whose signing certificate isProAppInstalled compares with this app's own.
     */
    private static String proPackage = "at.rtcmanager.unlocker";
    

    // ---------------------------------------------------------------------------------------------------------------------
	// END SECTION ADVIETORIAL
    // ---------------------------------------------------------------------------------------------------------------------
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // Must be assigned before any other step here, since the orientation choice, the handler
        // and the receiver all read it.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Tabet or Phone?
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);        
        // isTablet comes from a boolean resource, so its value depends on the device configuration
        // that is chosen.
        if (isTablet == false)
        {
            // phone specific tasks
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	screen_orientation = portrait;
        } 
        else 
        {
        	// Tablets default to landscape (preference default true); settings then sit in a side
        	// container and the pager holds only messages and RTC.
        	if (sharedPref.getBoolean("pref_key_switch_layout", true))
            {
        		orientation_landscape = true;
        		// Landscape mode
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        		screen_orientation = landscape;
        		
        		findViewById(R.id.firstDividerMain).setVisibility(View.VISIBLE);
        		
                    // Create a new Fragment to be placed in the activity layout
            	    settingsFragment = new SettingsFragment();

                    // In case this activity was started with special instructions from an
                    // Intent, pass the Intent's extras to the fragment as arguments
                    settingsFragment.setArguments(getIntent().getExtras());

                    // Add the fragment to the settings container, unless a restored one is there
                    if (getSupportFragmentManager().findFragmentById(R.id.linearLayoutMainSettings) == null)
                        getSupportFragmentManager().beginTransaction().add(R.id.linearLayoutMainSettings, settingsFragment).commit();
                               
            }
        	else 
            {
        		// A tablet with the preference turned off uses the same three-page portrait layout
        		// as a phone.
        		orientation_landscape = false;
        		// Portrait mode
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                screen_orientation = portrait;
            }
        	
        }
       
      //=============================
      // Request missing storage and location permissions
        List<String> permissions = new ArrayList<String>();

          // Background location exists as a separate permission only from Android Q on, so it is
          // checked only there.
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
              if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED){
                  permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
              }
          }

          if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
              permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
          }

          if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
              permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
          }

          // Requests only the permissions still missing; if all are granted no dialog appears.
          if(permissions.size() > 0){
              ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), PERMISSION_ALL_REQUEST_CODE);
          }
      
      //=============================
        
        
        // Create font from asset
    	//-----------------------------------
    	Typeface myTypefaceRobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
    	//-----------------------------------
    	
    	// START ADMOB
        //----------------------------------------------
        if((isProAppInstalled(this)== false) && (isTablet == false || (isTablet == true && orientation_landscape == false)))
        {
        			//---------------------------------------------
			        // Just Textview for PRO ADVERTISING
			        //---------------------------------------------
			         textViewAds = (TextView)findViewById(R.id.textViewAdMain);
			         // The fallback text uses the Roboto Light asset font and is visible from the
			         // start, before any banner has loaded.
			         textViewAds.setTypeface(myTypefaceRobotoLight);
			         textViewAds.setVisibility(View.VISIBLE);
			        
			        textViewAds.setOnClickListener(new View.OnClickListener() {				
						@Override
						public void onClick(View v) {
							 // market link
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// Opens the store entry for the companion package through a market:
							// URI.
							intent.setData(Uri.parse("market://details?id=at.rtcmanager.unlocker"));
							startActivity(intent);
						
						}
					});
			         
			         
			         // MAIN ADView
			         adView = new AdView(this);
			         adView.setAdUnitId(AD_ID);
			         adView.setAdSize(AdSize.BANNER);
			         adView.setVisibility(View.GONE);
			         // The banner needs this id so onAdLoaded can place the main view above it
			         // with an ABOVE rule.
			         adView.setId(R.id.main_admob_ad);

			         RelativeLayout layout = (RelativeLayout)findViewById(R.id.linearLayoutMain);
			         RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

			         // Pins the banner to the bottom of the root RelativeLayout.
			         params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			         layout.addView(adView, params);
			         
			         adView.setAdListener(new AdListener() {
			        	 
						// Goes back to the text only if no banner has ever loaded.
						@Override
						public void onAdFailedToLoad(int errorCode) {
							if(!firstAdReceived){
								textViewAds.setVisibility(View.VISIBLE);
								adView.setVisibility(View.GONE);
							}
						}
						
						@Override
						public void onAdLoaded() {
							// Gives the main content an ABOVE rule against the banner so the
							// banner doesn't cover the bottom of the content.
							RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)findViewById(R.id.linearLayoutMainView).getLayoutParams();
							
							// Place the main view above the banner
							layoutParams.addRule(RelativeLayout.ABOVE, R.id.main_admob_ad);
							
							firstAdReceived = true;
							textViewAds.setVisibility(View.GONE);
							adView.setVisibility(View.VISIBLE);
						}
					});
			         
			        // Load Ad
			        if(LOG_INFO)
			        {
			        	Log.i(TAG, "Load Ad");
			        }
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
			         
        }
        
		//=============================
        // Setting Title in ActionBar
        //=============================
		setTitle(getResources().getString(R.string.manager));

		// -----------------------------------------------
		
		mFirstTimeStarted = getSharedPreferences("PrefsFile", 0).getLong("firstTime", 0);
		
		
		// 0 is the default when the key is missing, which marks a first start; the current time is
		// used, and it is saved to preferences in onStop.
		if(mFirstTimeStarted == 0)
		{
		    //First time started
			mFirstTimeStarted = new Date().getTime(); 
		}
        
        //=============================
        // Trialperiod Stuff ---> DISPLAY WARNING DIALOG!
	    // ============================
        if(isProAppInstalled(this) == false)
        {
        	// SETUP AND LOAD INTERESTITIAL AD
        	// Create the interstitial.
            interstitial = new InterstitialAd(this);
            // The interstitial is set up only when the companion package is missing, which is also
            // the only case in which displayInterstitial is called.
            interstitial.setAdUnitId(AD_ID);

            // Load a new interstitial when the current one is closed
            interstitial.setAdListener(new AdListener() {
    			
    			// Loads the next interstitial as soon as one is closed, so one is usually ready
    			// for the next closed connection.
    			@Override
    			public void onAdClosed() {
    					requestNewInterstitial();
    			}
    		});
            
            // Request first time
			requestNewInterstitial();
        	
			if(LOG_INFO)
			{
				Log.i(TAG, "Trialperiod TRUE" + mFirstTimeStarted);
			}
			
			// Create Licence File
			if (isExternalStorageWritable() == false)
			{
				// Storage Not available
				if(LOG_WARN)
				{
					Log.w(TAG, "Storage NA");
				}
			}
			else
			{	
				// SD Card writable
				File folder = getHistoryStorageDir(RTCManagerLicPath);
				
				// When the file is missing, FileInputStream throws FileNotFoundException, s stays
				// null and the file gets written below.
				File LicFile = new File(folder, licname);
				// Decrypted file content
				byte[] s = null;
				
				try 
				{
					FileInputStream in;
					in =new FileInputStream(LicFile);
					// The buffer is sized from the file length; the bytes are passed to decrypt,
					// which returns null on any crypto failure, so null means no usable stored
					// time.
					byte[] input = new byte[(int)LicFile.length()];
					in.read(input);
					in.close();
					
					// Decrypte
					s = decrypt(input, seed);
					
				} 
				catch (FileNotFoundException e) 
				{
					if(LOG_ERROR)
					{
						Log.e(TAG, "File not found");
					}
				}
				catch (IOException e) 
				{
					if(LOG_ERROR)
					{
						Log.e(TAG, "IO Exception");
					}
				}

				
				// writen Timestamp
		        if(s==null)
		        {
			        // Schreibe Lic in Datei
					try 
					{
						// No readable stored time: the file is created holding the encrypted
						// current first-start time; otherwise the decrypted value replaces the
						// preference value, so the file wins when both exist.
						FileOutputStream out = new FileOutputStream(LicFile);
			               			                
			            // Encrypte Write
			                byte[] b;
		
							b = encrypt(LicFile, seed, mFirstTimeStarted.toString());
							out.write(b);
			                out.flush();
			                out.close();
			            	
						}
			       
			        catch (FileNotFoundException e) 
			        {
						if(LOG_ERROR)
						{
							Log.e(TAG, "File not found");
						}
					}		
			        
			        catch (IOException e) 
					{
						if(LOG_ERROR)
						{
							Log.e(TAG, "IO Exception");
						}
					}
		        }
		        else
		        {
		        	// Decrypte read
		        	mFirstTimeStarted = Long.parseLong(new String(s));
		        }
			}
        
			// Long plus int gives a long sum. For example, with a first start at T ms the trial
			// dialog appears on every launch once the current time passes T + 864000000, that is,
			// after ten days.
			if(new Date().getTime() > (mFirstTimeStarted + trialtime))
			{
				trialDialog = new TrialInfoFragment();
				trialDialog.show(getSupportFragmentManager(), null);
			}    
        	
        }
        //============================
        // END SECTION Trialperiod Stuff ---> DISPLAY WARNING DIALOG!
        //============================
		
     
        // Create the adapter that will return a fragment for each of the
        // primary sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // At most three pages exist, so an offscreen limit of 2 keeps every page's fragment alive
        // once the pager has laid out.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOffscreenPageLimit(2);
        
        
        // hide keyboard for EditText
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) 
		{
		    // Without a Bluetooth adapter the activity finishes and returns here, so the service,
		    // the receiver and messageList are never set up; onDestroy copes through its null
		    // checks and its try/catch.
		    Toast.makeText(getApplicationContext(), getResources().getString(R.string.BTNA), Toast.LENGTH_SHORT).show();
		    finish();
		    return;
		}
		
		if (!mBluetoothAdapter.isEnabled()) {
			// Display Dialog for Bluetooth activation					
			Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// If the user turns Bluetooth on, mReceiver's STATE_ON branch starts the server,
			// because the receiver is registered later in this method, before the user can answer.
			startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
		}
		
		// check if gps is enabled
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
			// From Android P on, a disabled GPS provider brings up a dialog that offers the
			// location settings.
			if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			    // location disabled
				buildAlertMessageNoLocation();
			}
		}
 
		
		// Initialize the BluetoothService to perform bluetooth connections
		btservice = new BluetoothService(this, mHandler);
		
		// btservice must exist before this point, since startBluetoothServer calls
		// btservice.start; if the adapter is off now, the receiver starts the server when it turns
		// on.
		if(mBluetoothAdapter.isEnabled())
		{
	        // Start Bluetoothserver
	        // gespeicherete Einstellungen des Bluetoothservers holen
	        boolean autostart_btserver = sharedPref.getBoolean("pref_key_autostart_btserver", false);  
	        boolean autovisible = sharedPref.getBoolean("pref_key_autovisible", false);     

			startBluetoothServer(autostart_btserver,autovisible);
		}
		
		// SETUP BROADCAST RECEIVER
		IntentFilter filter = new IntentFilter();
		
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
	
		// Registered once per onCreate and unregistered in onDestroy.
		registerReceiver(mReceiver, filter);
		
		
		// Both the handler and the search listener build adapters over this list, so it must exist
		// before any message arrives.
		messageList = new ArrayList<String>();
		
		mConversationArrayAdapter = new ListArrayAdapter(this, android.R.layout.simple_list_item_1, messageList);
		
    
        // Force the overflow menu by clearing sHasPermanentMenuKey
        try {
            // Uses reflection to clear a hidden ViewConfiguration flag so the overflow menu shows
            // even on devices with a hardware menu key; any failure is ignored and the default
            // behaviour stays.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
        
        // The Time object that setFileName relies on.
        time = new Time();
        
        // Sets the keyboardlistener
		final View activityRootView = findViewById(android.R.id.content);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(             
		        new ViewTreeObserver.OnGlobalLayoutListener() {
		            @Override
		            public void onGlobalLayout() {
		                // The height difference between the root view and the content view grows
		                // when the soft keyboard shrinks the content.
		                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
		                
		                // height is the difference recorded when the search view gains focus. For
		                // example, with height 100, the keyboard opens, the difference rises to
		                // 700 and keyboard becomes false; when it closes, the difference drops to
		                // 100 and the calendar is shown again.
		                if (heightDiff > height) {
		                	keyboard = false;
		                }
		                else if(keyboard == false)
		                {
		                	// Before any search focus height is 0, so any positive difference
		                	// takes the first branch and the calendar isn't touched.
		                	RtcFragment.calendarView.setVisibility(View.VISIBLE);
		                }
		            }
	        });

        
        // REQUEST PERMISSONS access external storage and location!
 	    ActivityCompat.requestPermissions(this,
 	            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION},
 	            1);
         
    }
    
    
    /**
     * Both options are independent: visibility asks the user for discoverability, and autostart
     * makes btservice listen; with both preferences at their default of false, nothing happens.
     */
    private void startBluetoothServer(boolean autostart_btserver, boolean autovisible)
    {
    	if(autovisible)
	        {
				 Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				// Requests 60 seconds of discoverability.
				discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
				startActivity(discoverableIntent);
	        }
    
    	if(autostart_btserver)
    	{
    		btservice.start(mBluetoothAdapter);
    	}
    }

    
    // SETUP AND LOAD INTERESTITIAL AD
    // Invoke displayInterstitial() when you are ready to display an interstitial.
    
    public void displayInterstitial() {
        // An interstitial that hasn't loaded yet is skipped and not queued for later.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
    
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // Each call builds a fresh AdRequest and starts a new load.
        interstitial.loadAd(adRequest);
    }
    
    
    
    /**
     * Runs again after each invalidateOptionsMenu call from the handler, so the status item and
     * the search listeners are rebuilt every time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
   	  // Inflate the menu items for use in the action bar
    	if(LOG_INFO)
   		{
   			Log.i(TAG, "Optionsmenu");
   		}
    	
    	// One Menu Item Stuff for Bluetoothstatus
    	switch(BluetoothAdapterState)
        {
        	case Disconnected:
        		// The status item gets id 0, which onOptionsItemSelected handles as case 0.
        		menu.add(0, 0, 0, "Bluetooth Disconnected").setIcon(R.drawable.device_access_bluetooth).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	break;
        	
        	case Connected:
        		menu.add(0, 0, 0, "Bluetooth Connected").setIcon(R.drawable.device_access_bluetooth_connected).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	break;
        	
    	}
    	
    	// The inflated items come after the status item that was added first.
    	getMenuInflater().inflate(R.menu.activity_main, menu);
                     
        // Adding Search Functionality
        MenuItem searchItem = menu.findItem(R.id.menu_search);
 
        // The field is reassigned on every rebuild, so it always refers to the search view of the
        // current menu.
        searchview = (SearchView) searchItem.getActionView();
        
        // Keyboard onFocus
        searchview.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
        {
        	@Override
        	public void onFocusChange(View v, boolean hasFocus) 
        	{
        		// On focus the calendar is hidden, the keyboard flag set, and the baseline height
        		// recorded once (only while it is 0) for the layout listener to compare against.
        		if(hasFocus)
        		{
        			keyboard = true;
        			
        			RtcFragment.calendarView.setVisibility(View.GONE);
        			
        			if(height==0)
        			{
        				final View activityRootView = findViewById(android.R.id.content);
		                height = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
        			} 

        	        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	        // Forces the soft keyboard to toggle, because the window was set to keep it
        	        // hidden.
        	        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
        	                InputMethodManager.HIDE_IMPLICIT_ONLY);
        		}
        	}
        });
 
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
			public boolean onQueryTextChange(String newText) {
            	
            	// Stored statically so the handler can apply the same filter to lines that arrive
            	// later.
            	filter = newText;
            	
            	// An empty query gets a new adapter over the full messageList to restore every
            	// line; the null check covers the message page not having created its view yet.
            	if(filter.equals("") && MainActivity.mConversationView != null)
            	{
    	        	// Adding History
    	           	mConversationArrayAdapter = new ListArrayAdapter(MainActivity.this, android.R.layout.simple_list_item_1, messageList);
    	           	MainActivity.mConversationView.setAdapter(MainActivity.mConversationArrayAdapter);
            	}

            	mConversationArrayAdapter.getFilter().filter(newText);

                return true;
            }
 
            @Override
			public boolean onQueryTextSubmit(String query) 
            {
                // Filtering already happens on each text change, so submit only drops focus to
                // hide the keyboard.
                searchview.clearFocus();
                return true;
            }
        };
        searchview.setOnQueryTextListener(queryTextListener);
        
        return true;
    }

    
    /**
     * Assigned in onCreateOptionsMenu and read by the submit listener.
     */
    private SearchView searchview;
    
    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        
                
        /**
         * Portrait maps 0 to settings, 1 to messages, 2 to RTC; landscape maps 0 to messages, 1 to
         * RTC, because settings are then in the side container. section_number is position + 1.
         */
        @Override
        public Fragment getItem(int position) 
        {
        	if(LOG_DEBUG)
        	{
        		Log.d(TAG, "FragmentPosition:" + position);
        	}       
        	
        	// The portrait case has no break, but every path in its inner switch returns, so
        	// control never falls into the landscape branch.
        	switch(screen_orientation)
        	{
        		case portrait:
        			switch (position)
		            {
		            	case 1:
		            		// Message fragment activity
		            		messageFragment = new MessageFragment();
		            		Bundle args2 = new Bundle();
		            		args2.putInt("section_number", position + 1);
		            		messageFragment.setArguments(args2);
		            		return messageFragment;
		            		
		            		
		            	case 2:
		            		// RTC fragment activity
		            		rtcFragment = new RtcFragment();
		            		Bundle args3 = new Bundle();
		            		args3.putInt("section_number", position + 1);
		            		rtcFragment.setArguments(args3);
		            		return rtcFragment;
		            		
		            
		            	// Position 0, and any other position not listed, gets the settings page.
		            	default:
		            		// Settings Fragment activity
		            		settingsFragment = new SettingsFragment();
		                
		            		Bundle args = new Bundle();
		            		args.putInt("section_number", position + 1);
		            		settingsFragment.setArguments(args);
		            		return settingsFragment;
		            }
        			
        			
        		default:
                
	                switch (position)
		            {
		            	case 1:
		            		// RTC fragment activity
		            		rtcFragment = new RtcFragment();
		            		Bundle args3 = new Bundle();
		            		args3.putInt("section_number", position + 1);
		            		rtcFragment.setArguments(args3);
		            		return rtcFragment;
		            
		            		
		            	// Position 0 in landscape gets the message page.
		            	default:
		            		// Message fragment activity
		            		messageFragment = new MessageFragment();
		            		Bundle args2 = new Bundle();
		            		args2.putInt("section_number", position + 1);
		            		messageFragment.setArguments(args2);
		            		return messageFragment;
		            }
		            
        	}
        }

        @Override
        public int getCount() 
        {
        	// Must agree with getItem's mapping: three pages in portrait, two in landscape.
        	switch(screen_orientation)
        	{
        		case portrait:
        			// Show 3 total pages.
        	        return 3;
        			
        		default:
        			return 2;
        	}
        }

        @Override
        public CharSequence getPageTitle(int position) 
        {
        	// Landscape moves the titles of sections 2 and 3 to positions 0 and 1; positions with
        	// no title return null.
        	switch(screen_orientation)
        	{
        		case portrait:
        			  Locale l = Locale.getDefault();
				        switch (position) {
				            case 0:
				                return getString(R.string.title_section1).toUpperCase(l);
				            case 1:
				                return getString(R.string.title_section2).toUpperCase(l);
				            case 2:
				            	return getString(R.string.title_section3).toUpperCase(l);
				        }
        			break;
        			
        		default:
        			  Locale l2 = Locale.getDefault();
				        switch (position) {
				            case 0:
				                return getString(R.string.title_section2).toUpperCase(l2);
				            case 1:
				            	return getString(R.string.title_section3).toUpperCase(l2);
				        }
        			break;
        			
          	}
			return null;
        }
    }
    
	    /**
	     * Sets exitBtServer before stopping the service so disconnect toasts handled afterwards
	     * neither restart the server nor show ads.
	     */
	    @Override
		protected void onDestroy()
		{
			super.onDestroy();
			
			if (adView!=null){
				adView.destroy();
			}
			
			exitBtServer = true;
			
			if(LOG_INFO)
			{
				Log.i(TAG, "OnDestroy");
			}
			
	        // Make sure we're not doing discovery anymore
	        if (mBluetoothAdapter != null) 
	        {
	        	// Stops any discovery still running, since its results would go to a receiver that
	        	// is about to be unregistered.
	        	mBluetoothAdapter.cancelDiscovery();
	        }
	        // Stop the Bluetooth SPP services
			if (btservice != null) 
			{
				btservice.stop();
			}
			
			// Unregister Broadcast listeners
			try
			{
				// Unregistering fails if onCreate returned before registering, which is the
				// no-adapter case, so the exception is caught and only logged.
				this.unregisterReceiver(mReceiver);
			} 
			catch (Exception e) 
			{
				if(LOG_ERROR)
				{
					Log.e(TAG, "Error while unregistering Broadcastreceiver!");
				}
			} 
		} 
	
		
	    
	    @Override
	    protected void onNewIntent(Intent intent)
	    {
	    	super.onNewIntent(intent);
	    	
	    	// Replaces the stored intent so onResume sees a CLOSE_CONNECTION extra that arrives
	    	// with a new intent.
	    	setIntent(intent);
	    }
	    	
	    	
		@Override
		protected void onResume()
		{
			super.onResume();
			
			// Resume the AdView.
			if (adView!=null){
				adView.resume();
			}
			
			// Close the connection if requested by the intent
			if(getIntent().getBooleanExtra(CLOSE_CONNECTION, false))
			{
				// Bluetooth beenden
				btservice.stop();
				// Removing the extra keeps later resumes from stopping the service again.
				getIntent().removeExtra(CLOSE_CONNECTION);
			}
		}
  
	    @Override
	    public void onPause() {
			// Pause the AdView.
			if (adView!=null){
				adView.pause();
			}

			super.onPause();

	    }

	    @Override
	    public void onDialogPositiveClick(DialogFragment dialog, int hour, int minute, int second) 
	    {
	    	// Passes the chosen hour, minute and second straight to RtcFragment's static setter.
	    	RtcFragment.setTimeFromChooser(hour, minute, second);
	    }
	    
	    // The BroadcastReceiver that listens for discovered devices and adapter state changes
	    // Receiver is registered in onCreate
	    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    // Handles four actions: connection state changes are only logged, adapter power changes
	    // stop or restart the service, and discovery results update SettingsFragment's lists.
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	if(LOG_INFO)
	    	{
	    		Log.i(TAG, "Found devices");
	    	}
	    	
	        String action = intent.getAction();
	        
	        if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action))
	        { 
	            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR))
				{
				case BluetoothAdapter.STATE_CONNECTED:
					if(LOG_INFO)
		        	{
		        		Log.i(TAG, "Connected");
		        	}
					break;
	
				case BluetoothAdapter.STATE_DISCONNECTED:
					if(LOG_INFO)
		        	{
		        		Log.i(TAG, "Disconnected");
		        	}
					break;
				}
			}
			else if(  BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
			{
				switch(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR))
				{
				case BluetoothAdapter.STATE_OFF:
					// Bluetooth switched off: stops the service; when it is switched on again the
					// server is restarted according to the preferences.
					btservice.stop();
										
					break;

				case BluetoothAdapter.STATE_ON:
					
					boolean autostart_btserver = sharedPref.getBoolean("pref_key_autostart_btserver", false);  
		        	boolean autovisible = sharedPref.getBoolean("pref_key_autovisible", false);
		        	
		        	startBluetoothServer(autostart_btserver,autovisible);
					
					break;
				}
			}
			else if (BluetoothDevice.ACTION_FOUND.equals(action)) 
			{
			    // Get the BluetoothDevice object from the Intent
			    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			    
			    int i = 0;
					String item;
					
					String amac;
					String bmac;
					boolean alreadyListed = false;
					
					// Check if Adress already in list
					
					for (i = 0; i<= SettingsFragment.arrayAdapter.getCount() - 1; i++)
					{
						// This is our item to process (String)
						item = SettingsFragment.arrayAdapter.getItem(i);
						
						// List entries end with "MAC: " followed by the 17-character address (for
						// example 00:11:22:33:44:55), so the last 17 characters give the address
						// to compare.
						amac = item.substring(item.length() - 17);
						bmac = device.getAddress();
						
						if(amac.equals(bmac))
						{
							// Replace List Element
							SettingsFragment.arrayAdapter.remove(item);
							// A device already listed is replaced in place at index i with the
							// paired-and-available text; the return ends onReceive for this
							// broadcast.
							SettingsFragment.arrayAdapter.insert(getResources().getString(R.string.device) + device.getName() + "\n" + getResources().getString(R.string.state_pairedavailable) + "\nMAC: " + device.getAddress(), i);

							alreadyListed = true;
							return;
						}
					}
					
					if(alreadyListed == false)
					{
						// A device not yet listed is added only if it isn't bonded; its text goes
						// into the display adapter and its object into SettingsFragment's device
						// list.
						if(device.getBondState() != BluetoothDevice.BOND_BONDED)
						{
							SettingsFragment.arrayAdapter.add(getResources().getString(R.string.device) + device.getName() + "\n" + getResources().getString(R.string.state_found) + "\nMAC: " +device.getAddress());
							SettingsFragment.arrayListBluetoothDevices.add(device);
						}
					}
			}
			else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) 
	        {
				// hide the progressbar
	    		ProgressBar progressbar = (ProgressBar) findViewById(R.id.progressBar1);
	    		// Discovery has ended: hides the progress bar and resets the search button's
	    		// label.
	    		progressbar.setVisibility(View.GONE);
	    		
			    if(LOG_INFO)
			    {
					Log.i(TAG, "The Discovery has finished");
			    }
			    // Set the button!
			    button_searchdevices = (Button) findViewById(R.id.button_search);
			    button_searchdevices.setText(R.string.search_devices);
	        }
	    }
	};
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle presses on the action bar items
        switch (item.getItemId())
        {
        	// Writes the current adapter lines to a text file under the history folder, then
        	// offers the file to other apps through an ACTION_SEND chooser.
        	case R.id.menu_shareHistory:
        		
        		// History share
        		
        		// Schreibe History in File
        		if(isExternalStorageWritable() == false)
        		{
        			Toast.makeText(this, getResources().getString(R.string.storage_unavailable), Toast.LENGTH_SHORT).show();
        			// Returns false when external storage isn't mounted writable, after telling
        			// the user by toast.
        			return false;
        		}
        		else
        		{
        			// Setup FileName
        			filename = setFileName();
        			
            		File folder = getHistoryStorageDir(RTCManagerHistoryPath);
            		
            		File file = new File(folder, filename);
            		      		
            		FileOutputStream out;
					try {
						out = new FileOutputStream(file);
	
	                 // Unencrypted Write
	                 PrintWriter output = new PrintWriter(out);
	                 
	                 // Writes one line per item the adapter currently reports.
	                 for (int i = 0; i<=  mConversationArrayAdapter.getCount() - 1; i++) {
	        		    output.println( mConversationArrayAdapter.getItem(i));
	                 }
	        		    
	        		    // close the file
	        		    output.flush();
	        		    output.close();
					
	        			// close the outputstream
					    out.close();
	        			
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// No chooser for a file that wasn't written
						Toast.makeText(this, getResources().getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
						// Any write failure shows a toast and returns before the chooser is built.
						return true;
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(this, getResources().getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
						return true;
					}
            		
            		
            		// Shares the file by a file URI with the text/plain type.
            		Uri uri = Uri.fromFile(file);
            		Intent intent = new Intent();
            		intent.setAction(Intent.ACTION_SEND);
            		intent.putExtra(Intent.EXTRA_STREAM, uri);
            		intent.setType("text/plain");
            		startActivity(Intent.createChooser(intent , getResources().getText(R.string.send_to)));
        		}

                 return true;
            
                 
            
            // Uses the same write path as sharing, but only confirms the saved file name by toast;
            // failures are only printed.
            case R.id.menu_saveExternal:
                
                // Schreibe History in File
        		if(isExternalStorageWritable() == false)
        		{
        			Toast.makeText(this, getResources().getString(R.string.storage_unavailable), Toast.LENGTH_SHORT).show();
        			return false;
        		}
        		else
        		{
        			// Setup FileName
        			filename = setFileName();
        			
            		File folder = getHistoryStorageDir(RTCManagerHistoryPath);
            		
            		File file = new File(folder, filename);
            	      		
            		FileOutputStream out;
					try {
						out = new FileOutputStream(file);
	
	                 // Unencrypted Write
	                 PrintWriter output = new PrintWriter(out);
	                 
	                 for (int i = 0; i<=  mConversationArrayAdapter.getCount() - 1; i++) {
	        		    output.println( mConversationArrayAdapter.getItem(i));
	                 }
	        		    
	        		    // close the file
	        		    output.flush();
	        		    output.close();
					
	        			// close the outputstream
					    out.close();
	        			
	        			Toast.makeText(this, filename  + " " + getResources().getString(R.string.saved_external), Toast.LENGTH_SHORT).show();
	        
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
        		}
			         
        		return true;
    
            
            // If Bluetooth is off, asks the user to enable it and checks GPS, returning false;
            // otherwise starts listening and discoverability regardless of the preferences.
            case R.id.menu_server:
            	// Bluetooth activated?
            	if (!mBluetoothAdapter.isEnabled())
    			{
            		Toast.makeText(this, getResources().getString(R.string.activate_bt), Toast.LENGTH_SHORT).show();
					Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        	startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);

		        	// check if gps is enabled
		        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		        	{
		        		final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		        		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
		        		    // location disabled
		        			buildAlertMessageNoLocation();
		        		}
		        	}
					return false;
    			}
    	        else 
    	        {
    	        	boolean autostart_btserver = true;
    	        	boolean autovisible = true;
    	        	
    	        	startBluetoothServer(autostart_btserver,autovisible);
    	        }
            	
            	return true;
            
            case R.id.menu_settings:
            	startActivity(new Intent(this, SettingsMenuActivity.class));
            	
            	return true;
            	
            case R.id.menu_help:
            	startActivity(new Intent(this, HelpActivity.class));
            	
            	return true;
            
            // The status item added in onCreateOptionsMenu: it shows device info only while
            // Connected, and otherwise a toast.
            case 0:
            	if(BluetoothAdapterState == Connected)
            	{
            		InfoDialog = new BluetoothDeviceInfoFragment();
        			InfoDialog.show(getSupportFragmentManager(), null);
            	}
            	else
            	{
            		Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_device_connected), Toast.LENGTH_SHORT).show();
            	}
            	
            	return true;
            	
            
        }
        
        return false;
    }
    
    /**
     * Static so any class can store a device for the handler to reconnect to once the current
     * connection closes.
     */
    public static BluetoothDevice getReconnectBluetoothDevice() {
		return reconnectBluetoothDevice;
	}

	// If connection lost, it will be reconnect
	public static BluetoothDevice reconnectBluetoothDevice = null;
	
    public static void setReconnectBluetoothDevice(
			BluetoothDevice reconnectBluetoothDevice) {
		// The handler clears this after using it, so each stored device is reconnected at most
		// once.
		MainActivity.reconnectBluetoothDevice = reconnectBluetoothDevice;
	}

    
	/* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() 
    {
        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state, so this returns
        // false for it.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) 
        {
            return true;
        }
        return false;
    }
    
   
    /**
     * Non-cancelable dialog: yes opens the system location settings and cancel just closes it.
     */
    private void buildAlertMessageNoLocation() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.location_unavailable))
               .setCancelable(false)
               .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(final DialogInterface dialog, final int id) {
                       startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                   }
               })
               .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                   }
               });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    
    public File getHistoryStorageDir(String filepath) 
    {
        // Directory below the external storage root
        File file = new File(Environment.getExternalStorageDirectory(), filepath);
        
        
        // mkdirs also returns false when the folder already exists, so the warning is logged on
        // every call after the first; the File is returned either way.
        if (!file.mkdirs())
        {
        	  if(LOG_WARN)
			  {
		    	  Log.w(TAG, "Directory not created!");
			  }
        }
        return file;
    }
  
    /**
     * Builds the name from preferences. For example, name history, day 5, month field 2, hour 14,
     * minute 7, second 9 gives history_5-3-<year>_14-7-9.txt; the numbers are not zero-padded. It
     * also sets the filename field.
     */
    private String setFileName()
    {
        // Settings Logs
 	   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
 	   String name = prefs.getString("pref_key_change_name", "history");
 	   
 	   boolean addDate = prefs.getBoolean("pref_key_add_date", true);
 	   boolean addTime = prefs.getBoolean("pref_key_add_time", true);
 	   // END SETTINGS LOGS
			
		// Setup DateTime Format
		time.setToNow();
	    
		if(addDate)
		{
			// Time.month is zero-based, hence the + 1.
			name = name+ "_" +time.monthDay+ "-" + (time.month + 1) + "-" + time.year;
		}
		
		
		if(addTime)
		{
			name = name + "_" + time.hour + "-" + time.minute + "-" + time.second;
		}
		
		filename = name + ".txt";
    	
    	return filename;
		
    }
    
    /**
     * Derives a 128-bit AES key from a SHA1PRNG seeded with the seed bytes; encrypt repeats the
     * same derivation, so the two must stay in step for a file written by one to be read by the
     * other.
     */
    private byte[] decrypt(byte[] raw, String seed) {
    	    try {
    	        KeyGenerator kgen = KeyGenerator.getInstance("AES");
    	        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
    	        sr.setSeed(seed.getBytes());
    	        kgen.init(128, sr);
    	    SecretKey skey = kgen.generateKey();
    	    byte[] keyBytes = skey.getEncoded();

    	    SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
    	    
    	    // "AES" alone leaves the mode and padding to the provider default, the same choice
    	    // encrypt makes.
    	    Cipher cipher = Cipher.getInstance("AES");
    	    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
    	    byte[] decrypted = cipher.doFinal(raw);
    	    return decrypted;
    	    } catch (NoSuchAlgorithmException e) {
    	    	if(LOG_ERROR)
				{
    	    		Log.e(TAG, "No such Algorithm");
				}
    		} catch (NoSuchPaddingException e) {
    			if(LOG_ERROR)
				{
    				Log.e(TAG, "No such Padding Exception");
				}
    		} catch (IllegalBlockSizeException e) {
    			if(LOG_ERROR)
				{
    				Log.e(TAG, "Illegal Block Size Exception");
				}
    		} catch (BadPaddingException e) {
    			if(LOG_ERROR)
				{
    				Log.e(TAG, "Bad Padding Exception");
				}
    		} catch (InvalidKeyException e) {
    			if(LOG_ERROR)
				{
    				Log.e(TAG, "Invalid Key Exception");
				}
    		}
    		// Every listed crypto exception ends here with null, which onCreate treats as having
    		// no stored first-start time.
    		return null;
    	}


    /**
     * Returns the encrypted bytes of cleartext, using the platform's default charset, or null if
     * any listed crypto exception occurs; the file argument isn't read.
     */
    private byte[] encrypt(File file, String seed, String cleartext) {
    	try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            sr.setSeed(seed.getBytes());
            kgen.init(128, sr);
            SecretKey skey = kgen.generateKey();
            byte[] keyBytes = skey.getEncoded();

            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
            
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            // The cleartext here is the decimal string of mFirstTimeStarted, which onCreate parses
            // back with Long.parseLong after decrypting.
            byte[] encrypted = cipher.doFinal(cleartext.getBytes());
            
            return encrypted;
        } catch (NoSuchAlgorithmException e) {
        	if(LOG_ERROR)
			{
				Log.e(TAG, "No such Algorithm");
			}
        } catch (NoSuchPaddingException e) {
        	if(LOG_ERROR)
			{
				Log.e(TAG, "No such Padding");
			}
		} catch (InvalidKeyException e) {
			if(LOG_ERROR)
			{
				Log.e(TAG, "Invalid Key Exception");
			}
		} catch (IllegalBlockSizeException e) {
			if(LOG_ERROR)
			{
				Log.e(TAG, "Illegal Block Size Exception");
			}
		} catch (BadPaddingException e) {
			if(LOG_ERROR)
			{
				Log.e(TAG, "Bad Padding Exception");
			}
		}
		return null;
	
	}
    

    /**
     * Saves the first-start time on every stop, so a first run's new timestamp survives; commit
     * writes synchronously.
     */
    @Override
    protected void onStop(){
       super.onStop();

      // Save the first start time
      SharedPreferences settings = getSharedPreferences("PrefsFile", 0);
      SharedPreferences.Editor editor = settings.edit();
      
      // PrefsFile is a separate store from the default preferences held in sharedPref.
      editor.putLong("firstTime", mFirstTimeStarted);

      // Commit the edits!
      editor.commit();

    }

    
    //============================
	//   ADVIETORIAL STUFF!
	//============================
    public static boolean isProAppInstalled(Context context) {
		PackageManager pm = context.getPackageManager();
		// checkSignatures returns SIGNATURE_MATCH only when both packages are installed and share
		// a signing certificate; a missing companion package gives another code, so the result is
		// false.
		int signatureMatch = pm.checkSignatures(context.getPackageName(), proPackage);
		if (signatureMatch==PackageManager.SIGNATURE_MATCH)
		{
			return true;
		}
		return false;
	}
	//============================
	//   END ADVIETORIAL STUFF!
	//============================
	    
}
