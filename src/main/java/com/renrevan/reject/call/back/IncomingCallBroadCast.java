/*
 * Responds to phone-state broadcasts. While the phone rings with a known caller number, it starts
 * HolderService with that number as an extra; other states are ignored.
 */
package com.renrevan.reject.call.back;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class IncomingCallBroadCast extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tmgr.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
            String callerNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // A missing number or the text "null" leaves nothing to call back, so no overlay is
            // shown.
            if (callerNumber == null || callerNumber.equals("null")) {
                return;

            }
            Log.i("IncomingCallBroadCast", "Ringing call from " + callerNumber);
            Intent mServiceIntent = new Intent(context, HolderService.class);
            mServiceIntent.putExtra(Constants.EXTRA_PHONE_NUMBER, callerNumber);
            context.startService(mServiceIntent);
        }

    }
}
