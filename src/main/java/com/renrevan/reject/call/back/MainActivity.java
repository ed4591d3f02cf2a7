/*
 * A settings screen where the user picks which of the images styles the floating call button. The
 * chosen index is saved in default preferences under EXTRA_CHECKED_ID, where HolderService reads
 * it. onCreate loads an interstitial ad and requests a house ad through AdvTypeChanger, falling
 * back to a banner on failure. It also starts IncomingCallBroadCast and RunService, then builds
 * one radio item per image across two columns. onCheckedChanged keeps one radio button checked,
 * saves the choice and may show the interstitial. The menu links to the store listing.
 */
package com.renrevan.reject.call.back;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.renrevan.reject.call.back.adv.AdvListener;
import com.renrevan.reject.call.back.adv.AdvTypeChanger;
import com.squareup.picasso.Picasso;

public class MainActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {



    public static final String EXTRA_CHECKED_ID = "checked.id";
    /**
     * Index into imgIds used when nothing has been saved yet; 7 selects R.drawable.type8.
     */
    public static final int DEFAULT_BUTTON_ID=7;

    /**
     * Positions here are the radio-button ids and the saved values, so reordering the array
     * changes which image an already saved choice shows.
     */
    public static final int[] imgIds = new int[]{R.drawable.type1, R.drawable.type2, R.drawable.type3, R.drawable.type4,
            R.drawable.type5, R.drawable.type6, R.drawable.type7, R.drawable.type8, R.drawable.type9,
            R.drawable.type10,  R.drawable.type11, R.drawable.type12, R.drawable.type13, R.drawable.type14
    };
    LinearLayout imgsLayout1, imgsLayout2;
    SharedPreferences preferences;
    /**
     * Counts handled selections, including the programmatic check at the end of onCreate.
     */
    int clickCount=0;
    RadioButton radioButtons[] = new RadioButton[imgIds.length];
    /**
     * Re-entry guard: unchecking the other buttons inside onCheckedChanged fires the same listener
     * again.
     */
    boolean isOnCheckedChangeRunning=false;
    private InterstitialAd interstitial;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest in_adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(in_adRequest);

        final AdvTypeChanger adv = new AdvTypeChanger(getApplicationContext());

        // Both callbacks post their view work to the UI thread through runOnUiThread.
        adv.setOnADVListener(new AdvListener() {
            @Override
            public void onAdvLoaded(final String title, final String url, final String packageName) {




                // Wires the house-ad image to open the advertised package's store page, then loads
                // the image from url. Any exception leaves the ad view untouched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            ImageView v=(ImageView)findViewById(R.id.myOwnAd);



                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    adv.setAdvClicked();
                                    Uri uri = Uri.parse("market://details?id=" + packageName);
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    try {
                                        startActivity(goToMarket);
                                    } catch (ActivityNotFoundException e) {
                                        // When no app handles market: links, the store web page
                                        // opens instead.
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                                    }
                                }
                            });

                            Picasso.with(MainActivity.this).load(url).into(v);
                        }catch (Exception e)
                        {

                        }
                    }
                });

            }
            @Override
            public void onAdvFailed() {
                // When the house ad fails, the banner AdView loads a regular ad instead.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AdView adView=(AdView)findViewById(R.id.adView);
                        AdRequest adRequest=new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                    }
                });
            }

        });


        startService(new Intent(this, IncomingCallBroadCast.class));
        startService(new Intent(this, RunService.class));


        imgsLayout1 = (LinearLayout) findViewById(R.id.imgsLayout1);
        imgsLayout2 = (LinearLayout) findViewById(R.id.imgsLayout2);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int checkedId = preferences.getInt(EXTRA_CHECKED_ID, DEFAULT_BUTTON_ID);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);


        // Each radio button's id is set to its loop index, so getId in onCheckedChanged gives the
        // imgIds index. Even indexes go to the first column and odd ones to the second; for
        // example, i = 7 lands in imgsLayout2.
        for (int i = 0; i < imgIds.length; i++) {
            View v = inflater.inflate(R.layout.button_item, null, false);
            ImageButton buttonImg = (ImageButton) v.findViewById(R.id.buttonImg);
            radioButtons[i] = (RadioButton) v.findViewById(R.id.imgChoosenRadioBtn);
            radioButtons[i].setId(i);
            radioButtons[i].setOnCheckedChangeListener(this);
            buttonImg.setBackgroundResource(imgIds[i]);
            if (i % 2 == 0)
                imgsLayout1.addView(v);
            else
                imgsLayout2.addView(v);


        }
        // The saved index must lie within 0..13. Checking it fires onCheckedChanged, which saves
        // it again and brings clickCount to 1.
        radioButtons[checkedId].setChecked(true);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }



    /**
     * Asks PackageManager whether this package holds perm. Any exception is treated as not
     * granted.
     */
    public boolean hasPermission(String perm) {

        try {
            PackageManager packageManager = getPackageManager();
            if (packageManager.checkPermission(perm, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens this app's store listing. The catch falls back to the web page when no app handles
        // market: links.
        if (id == R.id.rate) {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    public void openPrivacy(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://policy.example/privacy")));
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Without this guard, each setChecked(false) below would re-enter this method.
        if(!isOnCheckedChangeRunning) {
            isOnCheckedChangeRunning = true;

            // Each radio button sits in its own inflated item, so nothing keeps them exclusive.
            // All are cleared and the tapped one is checked again.
            for (int i = 0; i < imgIds.length; i++) {
                radioButtons[i].setChecked(false);
            }
            buttonView.setChecked(true);

            isOnCheckedChangeRunning = false;
            // Example: the check in onCreate makes this 1, so the user's first pick makes it 2 and
            // shows the interstitial if it has loaded. No later pick shows it.
            clickCount++;
            if(clickCount==2)
            {
                if(interstitial.isLoaded())
                {
                    interstitial.show();
                }
            }

            SharedPreferences.Editor editor = preferences.edit();
            // The saved id is the imgIds index that HolderService applies the next time it builds
            // the button. commit writes it synchronously.
            editor.putInt(EXTRA_CHECKED_ID, buttonView.getId());
            editor.commit();
        }
    }


}
