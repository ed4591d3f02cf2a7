/*
 * Shows a draggable floating button over the screen while a call rings. Tapping it ends the call
 * by reflection, and when the phone leaves the ringing state the caller is dialed back. onCreate
 * registers a phone-state receiver and goes foreground with an ongoing notification. It then
 * builds overlay window params, restoring any saved position, and adds the button. onStartCommand
 * records the caller number from each start intent. The callBack flag, set by rejectCall and read
 * by the receiver, decides whether to dial. Every non-ringing state removes the overlay and stops
 * the service. A long press followed by a drag moves the button, and the new position is saved
 * when the finger lifts.
 */
package com.renrevan.reject.call.back;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.reflect.Method;

public class HolderService extends Service {
    /**
     * Number dialed back. It is set only by onStartCommand and stays null until an intent carries
     * a number other than the text "null".
     */
    String callerNumber;

    public static final String EXTRA_REJECT_CALL_BACK_BUTTON_PARAMS_X = "extra.params.x";
    public static final String EXTRA_REJECT_CALL_BACK_BUTTON_PARAMS_Y = "extra.params.y";
    LinearLayout mainLayout = null;
    WindowManager wm;
    WindowManager.LayoutParams params;
    Button btnReject;
    /**
     * Last raw touch position seen during a drag. The value -1.111f means no position has been
     * recorded yet, and nothing resets it after the first one.
     */
    float externalX0 = -1.111f;
    float externalY0 = -1.111f;
    /**
     * Set by the long-click listener and cleared on ACTION_UP. While it is true, the touch
     * listener consumes events to move the window instead of letting them count as a tap.
     */
    boolean isLongPressed = false;
    boolean callBack = false;
    /**
     * Default preferences shared with MainActivity: the chosen button image index and the saved
     * button position.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;


    /**
     * Registered in onCreate for PHONE_STATE broadcasts. It acts only once the state is no longer
     * ringing, that is idle or off-hook.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (tmgr.getCallState() != TelephonyManager.CALL_STATE_RINGING) {
                stopScreen();
                // callBack is set only by a tap on the button that ends the call. A call answered
                // or ended another way just stops the service without dialing.
                if (callBack) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callerNumber));
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Service
                    // context.
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // ACTION_CALL needs the CALL_PHONE permission, so without it the service stops
                    // without dialing.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        stopSelf();

                    } else {
                        startActivity(callIntent);
                        stopSelf();
                    }

                } else
                    stopSelf();
            }
        }
    };

    /**
     * Removes the overlay and prints any exception, such as when the view is already removed. This
     * lets onDestroy attempt the same removal again without crashing.
     */
    public void stopScreen() {
        try {
            wm.removeView(mainLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound, so binding returns no interface.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the service.
        unregisterReceiver(receiver);
        try {
            // Covers stops that did not pass through the receiver. A failed removal of an already
            // removed view is ignored.
            wm.removeView(mainLayout);
        } catch (Exception e) {
        }

    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Later call-state changes drive teardown and the optional call-back.
        registerReceiver(receiver, new IntentFilter("android.intent.action.PHONE_STATE"));


        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = preferences.edit();


        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Tapping the notification opens MainActivity. SINGLE_TOP reuses the activity if it is
        // already on top.
        Intent nintent = new Intent(getApplicationContext(), MainActivity.class);
        nintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setOngoing(true);

        PendingIntent pintent = PendingIntent.getActivity(this, 0, nintent, 0);
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setContentText("Click to change options");
        builder.setContentIntent(pintent);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));

        Notification notif = builder.build();
        // Running in the foreground with notification id 845 keeps the service alive while the
        // call rings. setOngoing stops the notification from being swiped away.
        startForeground(845, notif);


        // A 200x200 pixel system-alert window. NOT_FOCUSABLE and NOT_TOUCH_MODAL send key input
        // and touches outside the button to the screen beneath, such as the incoming-call screen.
        params = new WindowManager.LayoutParams(200, 200
                , WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                , WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                , PixelFormat.TRANSLUCENT);
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;




        // -555 stands for "no saved position". Only when an X was saved are both coordinates
        // restored; otherwise both offsets stay 0.
        if(preferences.getInt(EXTRA_REJECT_CALL_BACK_BUTTON_PARAMS_X,-555)!=-555)
        {
            params.x=preferences.getInt(EXTRA_REJECT_CALL_BACK_BUTTON_PARAMS_X,0);
            params.y=preferences.getInt(EXTRA_REJECT_CALL_BACK_BUTTON_PARAMS_Y,0);
        }
        // With BOTTOM gravity, params.y is measured upward from the bottom edge, which is why
        // dragging subtracts the vertical delta.
        params.gravity = Gravity.BOTTOM;


        // Must run after wm, params and preferences are set, because initializeLayout uses all
        // three.
        initializeLayout();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent arrives when the system restarts the service, and the number is then left
        // unchanged.
        if (intent != null) {
            // The literal text "null" is skipped so it never replaces a number already stored.
            if (!intent.getStringExtra(Constants.EXTRA_PHONE_NUMBER).equals("null"))
                callerNumber = intent.getStringExtra(Constants.EXTRA_PHONE_NUMBER);
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Inflates the button, styles it with the image chosen in MainActivity, wires long-press
     * dragging and tap-to-reject, then adds it as the overlay window.
     */
    void initializeLayout() {

        Log.i("HolderService", "initializeLayout");
        LayoutInflater mInflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mainLayout = (LinearLayout) mInflater.inflate(R.layout.button_layout, null);
        // The stored value is an index into MainActivity.imgIds, from 0 to 13. The default 7
        // selects R.drawable.type8.
        int checkedButtonId = preferences.getInt(MainActivity.EXTRA_CHECKED_ID, MainActivity.DEFAULT_BUTTON_ID);
        btnReject = (Button) mainLayout.findViewById(R.id.rejectButton);
        btnReject.setBackgroundResource(MainActivity.imgIds[checkedButtonId]);
        // A long press only arms dragging; the movement itself is handled by the touch listener on
        // the following events.
        btnReject.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                isLongPressed = true;
                return true;
            }
        });
        btnReject.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Before a long press the listener returns false, so the button's normal click and
                // long-click handling still runs.
                if (isLongPressed) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Log.i("external", "Action down");
                        externalX0 = event.getRawX();
                        externalY0 = event.getRawY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // The ACTION_DOWN of this press came before dragging was armed. On the
                        // first drag this branch therefore just records a reference point and
                        // moves nothing.
                        if (externalX0 == -1.111f) {
                            externalX0 = event.getRawX();
                            externalY0 = event.getRawY();

                            return true;
                        }
                        Log.i("external", "Action move");
                        // Example: rawX going from 100 to 130 adds 30 to x. rawY going from 500 to
                        // 470 (finger up 30) adds 30 to y, lifting the button 30 px from the
                        // bottom.
                        params.x = params.x + (int) (event.getRawX() - externalX0);
                        params.y = params.y - (int) (event.getRawY() - externalY0);
                        externalX0 = event.getRawX();
                        externalY0 = event.getRawY();
                        wm.updateViewLayout(mainLayout, params);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // commit writes the position synchronously so the next onCreate restores
                        // it. Clearing isLongPressed returns the button to tap mode.
                        editor.putInt(EXTRA_REJECT_CALL_BACK_BUTTON_PARAMS_X,params.x);
                        editor.putInt(EXTRA_REJECT_CALL_BACK_BUTTON_PARAMS_Y,params.y);
                        editor.commit();
                        isLongPressed = false;
                        Log.i("external", "Action up");
                    }
                    // Consuming every event while armed keeps the release of a drag from also
                    // firing onClick.
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Only a plain tap ends the call, since drags are consumed above.
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectCall();
            }
        });

        // Adding a TYPE_SYSTEM_ALERT window requires the app to hold the system-alert-window
        // permission.
        wm.addView(mainLayout, params);
    }

    /**
     * Ends the ringing call through the hidden getITelephony().endCall() via reflection. On any
     * failure the call keeps ringing and callBack is cleared, so the caller is not dialed back.
     */
    private void rejectCall() {


        try {

            callBack = true;
            // Get the boring old TelephonyManager
            TelephonyManager telephonyManager =
                    (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            // Get the getITelephony() method
            Class classTelephony = Class.forName(telephonyManager.getClass().getName());
            // getDeclaredMethod looks only at methods declared on TelephonyManager's runtime class
            // itself, not inherited ones.
            Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

            // Ignore that the method is supposed to be private
            methodGetITelephony.setAccessible(true);

            // Invoke getITelephony() to get the ITelephony interface
            Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);

            // Get the endCall method from ITelephony
            Class telephonyInterfaceClass =
                    Class.forName(telephonyInterface.getClass().getName());
            // Looks up endCall on the concrete class of the object returned by getITelephony.
            Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");

            // Invoke endCall()
            methodEndCall.invoke(telephonyInterface);

            callBack = true;
        } catch (Exception ex) { // Many things can go wrong with reflection calls
            callBack = false;
        }
    }

}
