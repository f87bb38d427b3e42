/*
 * Lets the user set a date and a time on screen and sends them to a connected Bluetooth device,
 * logging each send in MainActivity's shared conversation list. The values live in the static
 * eight-slot time array, indexed by the SECOND to YEAR constants. onCreateView fills it with the
 * current date and time through initDate, and the calendar listener then rewrites the date slots.
 * The get-time button resets every slot to now, and the static setTimeFromChooser rewrites the
 * time-of-day slots. The send button encodes the array in the format named by the
 * pref_key_mode_sentTime preference. onCreateView must run before setTimeFromChooser, since it
 * creates the array and the label that method writes to.
 */
package at.rtcmanager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class RtcFragment extends Fragment {
    /**
     * Static, so it is shared by every instance and replaced on each onCreateView; the send
     * handler takes its Context from it.
     */
    private static View rtcview;
    private Button button_getTime;
    private Button button_sendTime;
    private TrialInfoFragment trialDialog;
    private TimeChooserFragment timechooser;

    public static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Static so the static setTimeFromChooser can update the shown time without an instance.
     */
    private static TextView textview_settime;
    /**
     * Slot indices into time, and the order in which values are sent: the first six (0 to 5) go
     * out as one byte each, and DAYOFYEAR and YEAR, the last two, take two bytes each.
     */
    public static final int SECOND = 0;
    public static final int MINUTE  = 1;
    public static final int HOUR = 2;
    public static final int DAYOFMONTH = 3;
    public static final int DAYOFWEEK = 4;
    public static final int MONTH = 5;
    public static final int DAYOFYEAR = 6;
    public static final int YEAR = 7;
    public static CalendarView calendarView;

    /**
     * Boxed Integers, so a slot can be null, meaning unset; a null slot blocks sending, and a
     * fresh array replaces this one on every onCreateView.
     */
    static Integer[] time;


    private AdView adView;
    private TextView textViewAds;
    private boolean firstAdReceived = false;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rtcview = inflater.inflate(R.layout.activity_rtc, container, false);

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Roboto-Light.ttf");

        time = new Integer[8];
        textview_settime = (TextView) rtcview.findViewById(R.id.textViewTime);
        textview_settime.setTypeface(tf);

        // Must come after textview_settime is assigned, because initDate writes the formatted time
        // into that label.
        initDate();

        calendarView = (CalendarView) rtcview.findViewById(R.id.calendarViewRtc);
        // Monday first, matching the Monday-based weekday stored in time.
        calendarView.setFirstDayOfWeek(Calendar.MONDAY);
        
        // Rewrites only the date slots and leaves hour, minute and second as they were.
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month,
                                            int dayOfMonth) {
                time[DAYOFMONTH] = dayOfMonth;
                // CalendarView reports months from 0, so March arrives as 2 and is stored as 3.
                time[MONTH] = month + 1;
                time[YEAR] = year;
                // The constructor also takes a 0-based month, so the raw month is passed here, not
                // time[MONTH].
                GregorianCalendar calendar = new GregorianCalendar(year,month,dayOfMonth);
                // Runs from 1 to 366; for example, February 1 gives 32.
                time[DAYOFYEAR]  = calendar.get(Calendar.DAY_OF_YEAR);
                // Calendar numbers Sunday 1 through Saturday 7, so subtracting 2 gives Monday 0 up
                // to Saturday 5; Wednesday, 4, becomes 2.
                time[DAYOFWEEK] = calendar.get(Calendar.DAY_OF_WEEK) - 2;
                // Sunday would come out as -1 after the subtraction, so it is mapped to 6, which
                // closes the Monday-based week.
                if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){ //SONNTAG
                    time[DAYOFWEEK] = 6;
                }
            }
        });

        button_sendTime = (Button) rtcview.findViewById(R.id.buttonSendTime);
        button_sendTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Context context = rtcview.getContext();
                // The trial check applies only when isProAppInstalled returns false. Once the
                // current epoch milliseconds pass mFirstTimeStarted plus trialtime, the trial
                // dialog is shown and nothing is sent.
                if(MainActivity.isProAppInstalled(getActivity()) == false){
                    if((new Date()).getTime() > (MainActivity.mFirstTimeStarted + MainActivity.trialtime)){
                        trialDialog = new TrialInfoFragment();
                        trialDialog.show(getActivity().getSupportFragmentManager(), null);
                        return;
                    }
                }
                // Any null slot stops the send with a toast before a byte goes out.
                for (int i = 0; i <= time.length -1; i++){
                    if(time[i] == null){
                        Toast.makeText(context, "No Date Choosen", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Any state other than STATE_CONNECTED skips all encoding and shows the
                // not_connected toast.
                if(MainActivity.btservice.getState() == BluetoothService.STATE_CONNECTED) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                    byte[] sentBytes;
                    List<Byte> sentList = new ArrayList<Byte>();
                    String sentstring = "";
                    String timestamp;
                    // When the preference was never set, the default is "10Byte". A value matching
                    // none of the three names below falls through to the plain-text path at the
                    // end.
                    String sentMode = prefs.getString("pref_key_mode_sentTime", "10Byte");

                    //GET TIME AND SEND IT
                    if(sentMode.equals("10Bytesplit")){
                        // With eight slots, time.length - 3 is 5, so this covers SECOND through
                        // MONTH. Each slot gets its own write and its own log entry with a fresh
                        // timestamp.
                        for (int i = 0; i <= time.length - 3; i++) {
                            if(time[i] == null){
                                continue;
                            }
                            // Each value is cut to its low 8 bits; seconds, minutes, hours, day,
                            // weekday and month all fit.
                            sentBytes = intToOneByteArray(time[i]);
                            timestamp = MessageFragment.setMessageTimestamp(prefs);
                            MainActivity.btservice.write(sentBytes);
                            // Logging pattern repeated in every mode. In EditMode the text goes
                            // into messageList. Otherwise, with no filter, a new ListArrayAdapter
                            // over messageList is attached to the conversation view. With a
                            // filter, the text goes into messageList. In all cases the text is
                            // then added to the current adapter and the filter is applied again.
                            if(MainActivity.Mode == MainActivity.EditMode)
                                MainActivity.messageList.add(BluetoothAdapter.getDefaultAdapter().getName() + " " + timestamp + ":  " + time[i]);
                            else{
                                if(MainActivity.filter.equals("")) {//no filter
                                    MainActivity.mConversationArrayAdapter = new ListArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, MainActivity.messageList);
                                    MainActivity.mConversationView.setAdapter(MainActivity.mConversationArrayAdapter);
                                }
                                else//filter writen
                                    MainActivity.messageList.add(BluetoothAdapter.getDefaultAdapter().getName() + " " + timestamp + ":  " + time[i]);

                            }
                            MainActivity.mConversationArrayAdapter.add(BluetoothAdapter.getDefaultAdapter().getName() + " " + timestamp + ":  " + time[i]);
                            MainActivity.mConversationArrayAdapter.getFilter().filter(MainActivity.filter);
                        }
                        // DAYOFYEAR and YEAR hold values that can exceed 255, so they get two bytes.
                        for (int i = DAYOFYEAR; i <= time.length - 1; i++) {
                            if(time[i] == null){
                                continue;
                            }
                            // Little-endian: a year of 2024 (0x07E8) is sent as 0xE8 then 0x07.
                            sentBytes = intToTwoByteArray(time[i]);
                            timestamp = MessageFragment.setMessageTimestamp(prefs);
                            MainActivity.btservice.write(sentBytes);
                            if(MainActivity.Mode == MainActivity.EditMode)
                                MainActivity.messageList.add(BluetoothAdapter.getDefaultAdapter().getName() + " " + timestamp + ":  " + time[i]);
                            else{
                                if(MainActivity.filter.equals("")) {//no filter
                                    MainActivity.mConversationArrayAdapter = new ListArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, MainActivity.messageList);
                                    MainActivity.mConversationView.setAdapter(MainActivity.mConversationArrayAdapter);
                                }
                                else//filter writen
                                    MainActivity.messageList.add(BluetoothAdapter.getDefaultAdapter().getName() + " " + timestamp + ":  " + time[i]);

                            }
                            MainActivity.mConversationArrayAdapter.add(BluetoothAdapter.getDefaultAdapter().getName() + " " + timestamp + ":  " + time[i]);
                            MainActivity.mConversationArrayAdapter.getFilter().filter(MainActivity.filter);
                        }
                        // Returning here keeps the later modes from sending the same time again.
                        return;
                    }

                    // The same ten bytes as the split mode, gathered into sentList and sent in a
                    // single write.
                    if (sentMode.equals("10Byte")){
                        for (int i = 0; i <= time.length - 3; i++) {
                            if(time[i] == null){
                                continue;
                            }
                            sentBytes = intToOneByteArray(time[i]);
                            for (byte b : sentBytes)
                                sentList.add(b);
                            // sentstring is used only for the log entry; what goes over Bluetooth
                            // is sentList.
                            sentstring += time[i] + MessageFragment.addNewLine(prefs);
                        }
                        for (int i = DAYOFYEAR; i <= time.length - 1; i++) {
                            if(time[i] == null){
                                continue;
                            }
                            sentBytes = intToTwoByteArray(time[i]);
                            for (byte b : sentBytes)
                                sentList.add(b);
                            sentstring += time[i] + MessageFragment.addNewLine(prefs);
                        }

                        // One timestamp covers the whole batch, unlike the split modes, which
                        // stamp each value.
                        timestamp = MessageFragment.setMessageTimestamp(prefs);

                        if(MainActivity.Mode == MainActivity.EditMode)
                            MainActivity.messageList.add(BluetoothAdapter.getDefaultAdapter().getName() + " " + timestamp + ":  " + sentstring);
                        else{
                            if(MainActivity.filter.equals("")) {//no filter
                                MainActivity.mConversationArrayAdapter = new ListArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, MainActivity.messageList);
                                MainActivity.mConversationView.setAdapter(MainActivity.mConversationArrayAdapter);
                            }
                            else//filter writen
                                MainActivity.messageList.add(BluetoothAdapter.getDefaultAdapter().getName() + " " + timestamp + ":  " + sentstring);

                        }
                        MainActivity.mConversationArrayAdapter.add(BluetoothAdapter.getDefaultAdapter().getName() + " " + timestamp + ":  " + sentstring);
                        MainActivity.mConversationArrayAdapter.getFilter().filter(MainActivity.filter);

                        // In this mode the log entry is made before the write, while the
                        // plain-text path at the end writes first.
                        MainActivity.btservice.write(listToByteArray(sentList));
                        return;
                    }
                    // Sends each value as decimal text followed by whatever addNewLine(prefs)
                    // appends, one write per slot.
                    if(sentMode.equals("Bytewisesplit")){
                        for(int i = 0; i <= time.length -1; i++){
                            if(time[i] == null){
                                continue;
                            }
                            // getBytes uses the platform default charset; for digits the bytes are
                            // the ASCII codes, so 7 becomes the single character "7" before the
                            // suffix.
                            sentBytes = (time[i] + MessageFragment.addNewLine(prefs)).getBytes();

                            timestamp = MessageFragment.setMessageTimestamp(prefs);
                            MainActivity.btservice.write(sentBytes);
                            if(MainActivity.Mode == MainActivity.EditMode)
                                MainActivity.messageList.add(BluetoothAdapter.getDefaultAdapter().getName() + " " + timestamp + ":  " + time[i]);
                            else{
                                if(MainActivity.filter.equals("")) {//no filter
                                    MainActivity.mConversationArrayAdapter = new ListArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, MainActivity.messageList);
                                    MainActivity.mConversationView.setAdapter(MainActivity.mConversationArrayAdapter);
                                }
                                else//filter writen
                                    MainActivity.messageList.add(BluetoothAdapter.getDefaultAdapter().getName() + " " + timestamp + ":  " + time[i]);

                            }
                            MainActivity.mConversationArrayAdapter.add(BluetoothAdapter.getDefaultAdapter().getName() + " " + timestamp + ":  " + time[i]);
                            MainActivity.mConversationArrayAdapter.getFilter().filter(MainActivity.filter);
                        }
                        return;
                    }
                    // Fallback for any other mode value: all eight values as text, each followed
                    // by the addNewLine suffix, joined and sent in one write.
                    for(int i = 0; i <= time.length -1; i++){
                        if(time[i] == null){
                            continue;
                        }
                        sentstring += time[i] + MessageFragment.addNewLine(prefs);
                    }
                    timestamp = MessageFragment.setMessageTimestamp(prefs);

                    MainActivity.btservice.write(sentstring.getBytes());

                    if(MainActivity.Mode == MainActivity.EditMode)
                        MainActivity.messageList.add(BluetoothAdapter.getDefaultAdapter().getName() + " " + timestamp + ":  " + sentstring);
                    else{
                        if(MainActivity.filter.equals("")) {//no filter
                            MainActivity.mConversationArrayAdapter = new ListArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, MainActivity.messageList);
                            MainActivity.mConversationView.setAdapter(MainActivity.mConversationArrayAdapter);
                        }
                        else//filter writen
                            MainActivity.messageList.add(BluetoothAdapter.getDefaultAdapter().getName() + " " + timestamp + ":  " + sentstring);

                    }
                    MainActivity.mConversationArrayAdapter.add(BluetoothAdapter.getDefaultAdapter().getName() + " " + timestamp + ":  " + sentstring);
                    MainActivity.mConversationArrayAdapter.getFilter().filter(MainActivity.filter);


                }else{
                    Toast.makeText(context, RtcFragment.this.getResources().getString(R.string.not_connected), Toast.LENGTH_SHORT).show();
                }

            }

        });

        button_getTime = (Button) rtcview.findViewById(R.id.buttonGetTime);
        button_getTime.setOnClickListener(new View.OnClickListener() {
            // Resets every slot to now, so a date picked on the calendar is discarded.
            public void onClick(View v) {
                // initDate sets today's date, as the calendar below shows it, in place of a
                // day picked before.
                initDate();
                Calendar calendar = Calendar.getInstance();
                time[SECOND] = calendar.get(Calendar.SECOND);
                time[MINUTE] = calendar.get(Calendar.MINUTE);
                // HOUR_OF_DAY runs from 0 to 23, so the label is always in 24-hour form.
                time[HOUR] = calendar.get(Calendar.HOUR_OF_DAY);

                // Moves the calendar view to today so that it matches the date slots initDate just
                // set.
                calendarView.setDate(System.currentTimeMillis(),true,true);

                // Order is hour, minute, second, zero-padded: 9, 5, 3 gives "09:05:03".
                textview_settime.setText(String.format("%02d",time[HOUR]) + ":" + String.format("%02d",time[MINUTE]) + ":" + String.format("%02d",time[SECOND]));
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                // With pref_key_autosend_time on (off by default), a simulated click runs the full
                // send handler, including the trial and connection checks.
                if(prefs.getBoolean("pref_key_autosend_time", false)){
                    //send time to device
                    button_sendTime.performClick();
                }
            }

        });
        // Tapping the time label opens a TimeChooserFragment dialog; nothing in this handler
        // writes to time.
        textview_settime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                timechooser = new TimeChooserFragment();
                timechooser.show(getActivity().getSupportFragmentManager(), null);
            }

        });

        return rtcview;
    }

    /**
     * Fills all eight slots with the current local date and time and refreshes the label, using
     * the same month and weekday mapping as the calendar listener. It is called when the view is
     * created and by the get-time button.
     */
    private void initDate(){
        //SET ACTUAL DATE (NO TIME)
        time[DAYOFMONTH] = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        time[MONTH] = Calendar.getInstance().get(Calendar.MONTH) + 1;
        time[YEAR] = Calendar.getInstance().get(Calendar.YEAR);
        GregorianCalendar calendar = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        time[DAYOFYEAR] = calendar.get(Calendar.DAY_OF_YEAR);
        // Same Monday-0 mapping as in the calendar listener; only Sunday needs the fix below.
        time[DAYOFWEEK] = calendar.get(Calendar.DAY_OF_WEEK) - 2;
        if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){ //SONNTAG
            time[DAYOFWEEK] = 6;
        }

        //GET ACTUAL TIME
        Time now = new Time();
        now.setToNow();
        // android.text.format.Time gives hour from 0 to 23 and second from 0 to 59, so each value
        // fits the single byte used when sending.
        time[SECOND] = now.second;
        time[MINUTE] = now.minute;
        time[HOUR] = now.hour;
        textview_settime.setText(String.format("%02d",time[HOUR]) + ":" + String.format("%02d", time[MINUTE]) + ":" + String.format("%02d",time[SECOND]));
    }



    /**
     * Keeps only the low 8 bits, so 300 would be sent as 44; the cast makes values from 128 to 255
     * negative as a Java byte but leaves their bit pattern unchanged.
     */
    private byte[] intToOneByteArray(int i){
        byte[] ret = new byte[1];
        ret[0] = (byte) (i & 0xFF);
        return ret;
    }

    /**
     * Low byte first, high byte second; bits above 16 are dropped. Day of year 300 (0x012C) gives
     * 0x2C then 0x01.
     */
    private byte[] intToTwoByteArray(int i){
        byte[] ret = new byte[2];
        ret[1] = (byte) ((i & 0xFF00 ) >> 8);
        ret[0] = (byte) (i & 0xFF );
        return ret;
    }

    /**
     * Unboxes each Byte in list order; an empty list gives a zero-length array.
     */
    public static byte[] listToByteArray(List<Byte> list){
        int listsize = list.size();
        byte[] ret = new byte[listsize];
        for(int i = 0; i < listsize; i++)
            ret[i] = list.get(i);
        return ret;
    }

    /**
     * Static so a caller without a RtcFragment instance can set the time of day; time and
     * textview_settime are null until onCreateView has run. The date slots are left unchanged.
     */
    public static  void setTimeFromChooser(int hour, int minute, int second){
        time[SECOND] = second;
        time[MINUTE] = minute;
        time[HOUR] = hour;
        textview_settime.setText(String.format("%02d",time[HOUR]) + ":" + String.format("%02d",time[MINUTE]) + ":" + String.format("%02d",time[SECOND]));
    }

    /**
     * These lifecycle overrides only call the superclass. The static array and views outlive the
     * fragment, so values stay until the next onCreateView replaces them.
     */
    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
}
