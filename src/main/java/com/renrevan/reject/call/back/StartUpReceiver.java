/*
 * On boot completion, starts IncomingCallBroadCast and RunService by class through startService.
 * Other broadcast actions are only logged.
 */
package com.renrevan.reject.call.back;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("StartUpReceiver", "StartUpReceiver onReceive() was called");


        // Putting the constant first means a null action returns false instead of throwing.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            Intent mServiceIntent = new Intent(context, IncomingCallBroadCast.class);

            context.startService(mServiceIntent);



            Intent runServiceIntent = new Intent(context, RunService.class);
            context.startService(runServiceIntent);

        }


    }
}
