package com.renrevan.reject.call.back.adv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renrevan.reject.call.back.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Picks the ad type: the app's own ad from the feed at adv_url, or the Mobile Ads banner when the
 * feed can't be read or promotes the app whose ad was already clicked.
 */
public class AdvTypeChanger {

    public static final String EXTRA_CLICKED_PACKAGE = "adv.clicked.package";

    Context context;
    SharedPreferences preferences;
    AdvListener listener;
    String packageName;

    public AdvTypeChanger(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Keeps the listener and loads the own ad on a background thread; the listener is called there.
     */
    public void setOnADVListener(AdvListener advListener) {
        listener = advListener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadAdv();
            }
        }).start();
    }

    /**
     * Stores the current ad's package, so the feed's next ad for it gives way to the banner.
     */
    public void setAdvClicked() {
        preferences.edit().putString(EXTRA_CLICKED_PACKAGE, packageName).commit();
    }

    void loadAdv() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.adv_url)).openConnection();
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
                JSONObject adv = new JSONObject(out.toString("UTF-8"));
                packageName = adv.getString("packageName");
                if (packageName.equals(preferences.getString(EXTRA_CLICKED_PACKAGE, null))) {
                    listener.onAdvFailed();
                    return;
                }
                listener.onAdvLoaded(adv.getString("title"), adv.getString("url"), packageName);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            listener.onAdvFailed();
        }
    }
}
