/*
 * Drives the call-handling chain under Robolectric: setUp starts RunService so its receiver hears
 * PHONE_STATE broadcasts, ring() sends a ringing state and returns the HolderService start that it
 * causes, and startHolder() runs that intent so the button overlay is added to the window manager,
 * where overlays() reads it back. The tests then press or drag the button and send IDLE. They
 * check where the button sits, whether endCall was reached through a shadowed hidden telephony
 * interface, and whether an ACTION_CALL back to the number follows. Each broadcast is followed by
 * idling the main looper, so receivers have run before any assertion.
 */
package com.renrevan.reject.call.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.android.internal.telephony.ITelephony;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallHandlingTest {

    Application app;
    ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Granted before the service starts so that any READ_PHONE_STATE check made while handling
        // the broadcasts already sees it held.
        shadowApp.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Creating RunService registers its receiver. The service is never destroyed here, so the
        // receiver stays registered for the whole test.
        Robolectric.buildService(RunService.class).create().startCommand(0, 1);
    }

    /** Sends PHONE_STATE in the given state, as the phone does. */
    void phoneState(int state, String number) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Both the shadow's call state and the broadcast extra are set, so code that asks
        // TelephonyManager and code that reads the intent see the same state and number.
        shadowOf(telephony).setCallState(state, number);
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Broadcasts are delivered on the main looper, and idling it runs every receiver before
        // the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** With RunService running, rings with the number and returns the service start it makes. */
    Intent ring(String number) {
        // Clearing first means the returned intent can only come from this ring; null means the
        // ring started no service.
        shadowApp.clearStartedServices();
        phoneState(TelephonyManager.CALL_STATE_RINGING, number);
        return shadowApp.getNextStartedService();
    }

    ServiceController<HolderService> startHolder(Intent intent) {
        return Robolectric.buildService(HolderService.class, intent).create().startCommand(0, 1);
    }

    List<View> overlays() {
        // Lists the views added to the window. The tests read get(0), which relies on an earlier
        // overlay having been removed once IDLE arrived.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    @Test
    public void bootStartsRunServiceWhichStartsHolderServiceOnRingingWithNumber() {
        app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        shadowOf(Looper.getMainLooper()).idle();
        boolean runServiceStarted = false;
        // Drains every service started by the boot broadcast, because other components may start
        // too; it is enough that one of them is RunService.
        for (Intent started; (started = shadowApp.getNextStartedService()) != null; )
            runServiceStarted |= started.getComponent().equals(new ComponentName(app, RunService.class));
        assertTrue(runServiceStarted);

        // USER_PRESENT is sent explicitly to StartUpReceiver, and it must start nothing.
        app.sendBroadcast(new Intent("android.intent.action.USER_PRESENT").setClass(app, StartUpReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowApp.getNextStartedService());

        Intent holder = ring("5551234");
        assertEquals(new ComponentName(app, HolderService.class), holder.getComponent());
        assertEquals("5551234", holder.getStringExtra(Constants.EXTRA_PHONE_NUMBER));
        // The literal text "null" and a missing number are both treated as no number, so no
        // HolderService is started.
        assertNull(ring("null"));
        assertNull(ring(null));
    }

    @Test
    public void holderServiceShowsStoredSkinAtStoredPositionInForeground() {
        // Skin index 3 is expected to show drawable type4, and the stored 40/90 must come back as
        // the overlay's x and y.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(MainActivity.EXTRA_CHECKED_ID, 3)
                .putInt(HolderService.EXTRA_REJECT_CALL_BACK_BUTTON_PARAMS_X, 40)
                .putInt(HolderService.EXTRA_REJECT_CALL_BACK_BUTTON_PARAMS_Y, 90).commit();
        HolderService service = startHolder(ring("5551234")).get();

        // The service runs in the foreground, and tapping its notification opens MainActivity.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(new ComponentName(app, MainActivity.class),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());
        View overlay = overlays().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(40, params.x);
        assertEquals(90, params.y);
        assertEquals(R.drawable.type4,
                shadowOf(overlay.findViewById(R.id.rejectButton).getBackground()).getCreatedFromResId());
    }

    MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void dragAfterLongPressMovesAndStoresPosition() {
        startHolder(ring("5551234"));
        View button = overlays().get(0).findViewById(R.id.rejectButton);
        // Dragging follows a long press; performLongClick returns true only if a listener consumed
        // it.
        assertTrue(button.performLongClick());
        // Moving from (300, 500) to (320, 480) is 20 pixels right and 20 pixels up, which is
        // expected to land the button at x 20, y 20.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 500));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 320, 480));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 320, 480));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlays().get(0).getLayoutParams();
        assertEquals(20, params.x);
        assertEquals(20, params.y);

        // IDLE ends the first call. The next ring must place the new overlay at the stored (20,
        // 20), so the position outlives the service.
        phoneState(TelephonyManager.CALL_STATE_IDLE, null);
        startHolder(ring("5551234"));
        params = (WindowManager.LayoutParams) overlays().get(0).getLayoutParams();
        assertEquals(20, params.x);
        assertEquals(20, params.y);
    }

    /** A phone whose hidden telephony still has endCall(), as before Android 10. */
    @Implements(TelephonyManager.class)
    public static class ShadowEndCallTelephony extends ShadowTelephonyManager {
        /**
         * Counts calls to endCall. It is static, so the test that reads it resets it first.
         */
        static int endedCalls;

        @Implementation
        protected static ITelephony getITelephony() {
            // Only endCall is overridden; the other methods of ITelephony.Default are left as they
            // are.
            return new ITelephony.Default() {
                public void endCall() {
                    endedCalls++;
                }
            };
        }
    }

    @Test
    @Config(shadows = ShadowEndCallTelephony.class)
    public void tapThenEndOfRingingCallsBack() {
        ShadowEndCallTelephony.endedCalls = 0;
        // CALL_PHONE is needed before a call back can be placed.
        shadowApp.grantPermissions(Manifest.permission.CALL_PHONE);
        HolderService service = startHolder(ring("5551234")).get();
        // Tapping the button during ringing must end the call exactly once.
        assertTrue(overlays().get(0).findViewById(R.id.rejectButton).performClick());
        assertEquals(1, ShadowEndCallTelephony.endedCalls);

        // IDLE after a tap is expected to dial tel:5551234, remove the overlay and have the
        // service stop itself.
        phoneState(TelephonyManager.CALL_STATE_IDLE, null);
        Intent call = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:5551234"), call.getData());
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void noCallBackWhenEndCallFails() {
        shadowApp.grantPermissions(Manifest.permission.CALL_PHONE);
        HolderService service = startHolder(ring("5551234")).get();
        overlays().get(0).findViewById(R.id.rejectButton).performClick();
        phoneState(TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(shadowApp.getNextStartedActivity());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    @Config(shadows = ShadowEndCallTelephony.class)
    public void noCallBackWithoutTapOrWithoutPermission() {
        // The first case has no tap and the second no CALL_PHONE; neither places a call, and both
        // services still stop themselves on IDLE.
        HolderService untapped = startHolder(ring("5551234")).get();
        phoneState(TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(shadowApp.getNextStartedActivity());
        assertTrue(shadowOf(untapped).isStoppedBySelf());

        HolderService tapped = startHolder(ring("5551234")).get();
        overlays().get(0).findViewById(R.id.rejectButton).performClick();
        phoneState(TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(shadowApp.getNextStartedActivity());
        assertTrue(shadowOf(tapped).isStoppedBySelf());
    }
}
