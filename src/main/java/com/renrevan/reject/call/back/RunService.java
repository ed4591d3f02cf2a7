package com.renrevan.reject.call.back;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps an IncomingCallBroadCast registered for phone-state broadcasts, so ringing calls get the
 * button without the app being opened. Started by MainActivity and, on boot, by StartUpReceiver.
 */
public class RunService extends Service {

    IncomingCallBroadCast incomingCallBroadCast = new IncomingCallBroadCast();

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(incomingCallBroadCast, new IntentFilter("android.intent.action.PHONE_STATE"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(incomingCallBroadCast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
