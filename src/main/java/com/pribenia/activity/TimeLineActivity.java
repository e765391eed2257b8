/*
 * Hosts the app's main screen: a navigation drawer that swaps four fragments in one container, a
 * banner that shows Bluetooth connection state, and the start of LocalService. onCreate builds the
 * state in a fixed order: views, fragment manager and Bluetooth adapter, restored fragments,
 * shared preferences, the broadcast receiver, the home screen, the drawer and the service. Drawer
 * choices and the back key go through the load methods, which show one fragment and hide the
 * others. onResume asks the user to turn Bluetooth on. A device picked in DeviceListAct is handed
 * to LocalService.mSerialService, and broadcasts from elsewhere update the banner through
 * BluetoothReciever.
 */
package com.pribenia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pribenia.R;
import com.pribenia.fragment.BuyFragment;
import com.pribenia.fragment.HomeFragment;
import com.pribenia.fragment.MobileInfoFragment;
import com.pribenia.fragment.WebServerFragment;
import com.pribenia.service.LocalService;
import com.pribenia.utils.ServiceTools;
import com.pribenia.utils.SharedPref;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Acts as the drawer's item listener itself, so every menu tap arrives in
 * onNavigationItemSelected.
 */
public class TimeLineActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {
    /**
     * Request codes that let onActivityResult tell the device picker's result from the Bluetooth
     * enable request's result.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private FloatingActionButton fab;
    private TextView bluetoothConnectedTv;
    /**
     * Set in onCreate to the application context, which outlives this activity, and read by
     * loadService.
     */
    public static Context context;
    private Intent intent;
    /**
     * Holds what ServiceTools reported on the last loadService call; it is read only inside that
     * call.
     */
    private boolean isServiceRunning;
    /**
     * Registered in initiliazeReciever during onCreate and unregistered in onDestroy, so the two
     * calls always come in pairs.
     */
    private BluetoothReciever bluetoothReciever;
    private FragmentManager manager;
    /**
     * Replaced with a fresh instance whenever back removes it, so the next loadMobileFragment sees
     * it as not added and adds it again.
     */
    private MobileInfoFragment mobileInfoFragment = new MobileInfoFragment();
    /**
     * Starts true and is then overwritten by the "value" extra of each btcharger_val broadcast.
     */
    private boolean isBatteryStatus = true;
    private InterstitialAd mInterstitialAd;
    private boolean isBatteryStat;
    private EditText addMinEt, addMaxEt;
    private Button addblt_bt, use_btn;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True, if a request to start Bluetooth is issued.
     */
    private boolean mEnablingBT;
    /**
     * Stays null until onCreate restores it or loadHomeFragmnet creates it; the other load methods
     * dereference it, relying on onCreate having called loadHomeFragmnet first.
     */
    private HomeFragment mHomeFragment;
    private WebServerFragment webServerFragment = new WebServerFragment();
    private BuyFragment mBuyFragment = new BuyFragment();
    /**
     * Holds the device text from the last btcharger_Three broadcast.
     */
    private String connectedBt;
    private String addMin;
    private String addmax;
    private TextView min_tv;
    private TextView max_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_line);
        context = getApplicationContext();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Views are looked up before the receiver is registered, because the receiver writes to
        // bluetoothConnectedTv as soon as a broadcast arrives.
        findViews();
        // The fragment manager must exist before the restore loop below and before any load method
        // runs.
        InitiliazeObjs();
        if (savedInstanceState != null) {
            // A recreated activity finds its screens restored in the manager: use them, so that
            // no second home is added and the visibility checks look at the shown fragments.
            for (Fragment fragment : manager.getFragments()) {
                if (fragment instanceof HomeFragment) {
                    mHomeFragment = (HomeFragment) fragment;
                } else if (fragment instanceof MobileInfoFragment) {
                    mobileInfoFragment = (MobileInfoFragment) fragment;
                } else if (fragment instanceof WebServerFragment) {
                    webServerFragment = (WebServerFragment) fragment;
                } else if (fragment instanceof BuyFragment) {
                    mBuyFragment = (BuyFragment) fragment;
                }
            }
        }
        // Preferences are set up before addServerCredentials reads and writes them.
        SharedPref.init(context);
        initiliazeReciever();
        addServerCredentials();
        // Shows home on every creation; after a restore the restored home is reused, so it is
        // shown rather than added again.
        loadHomeFragmnet();
        setNavigationDrawer(toolbar);
        // Uses the static context set at the top of this method, so it must run after that
        // assignment.
        loadService();
    }

    /**
     * Seeds a default username and password only when both keys are missing; if either one is
     * stored, nothing is written, so later changes survive restarts.
     */
    private void addServerCredentials() {
        String un = SharedPref.read("username",null);
        String pw = SharedPref.read("password",null);
        if(un == null && pw == null){
            SharedPref.write("username","user@example.com");
            SharedPref.write("password","123");
        }
    }

    /**
     * The toggle ties the toolbar's menu icon to the drawer; syncState sets the icon to match the
     * drawer's current open or closed state.
     */
    private void setNavigationDrawer(Toolbar toolbar) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle( this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        if (drawer != null) {
            drawer.addDrawerListener(toggle);
        }
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }
    }

    /**
     * getDefaultAdapter returns null on a device without Bluetooth, and onResume checks for that
     * before using the adapter.
     */
    private void InitiliazeObjs() {
        manager = getSupportFragmentManager();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * The "yes" button runs the same handling as the back key. If a secondary screen is showing,
     * it returns to home; if home is showing, it falls through to the default back action, which
     * finishes the activity.
     */
    public void showLogoutDialog(Context context,
                                 String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                onBackPressed();
                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }


    /**
     * Handles back in steps: close an open drawer first; otherwise, if a secondary fragment is
     * visible, show home and remove that fragment; only when none is visible does the default back
     * run. If the drawer view is not found, nothing happens.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else if (mobileInfoFragment.isVisible()) {
                // Home is shown in its own transaction before the removal is committed, so the
                // container is never left with only hidden fragments.
                loadHomeFragmnet();
                manager.beginTransaction().remove(mobileInfoFragment).commit();
                // A new instance replaces the removed one so its added and visible checks start
                // fresh for the next navigation.
                mobileInfoFragment = new MobileInfoFragment();
            } else if (webServerFragment.isVisible()) {
                loadHomeFragmnet();
                manager.beginTransaction().remove(webServerFragment).commit();
                webServerFragment = new WebServerFragment();
            } else if (mBuyFragment.isVisible()) {
                loadHomeFragmnet();
                manager.beginTransaction().remove(mBuyFragment).commit();
                mBuyFragment = new BuyFragment();
            }
            else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Home, add-device and web-server taps request an interstitial ad first; mobile info, buy, the
     * external page and logout do not. The drawer is closed after every choice, and returning true
     * marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_home) {
            showAds();
            loadHomeFragmnet();
        } else if (id == R.id.nav_add_bt) {
            showAds();
            Intent serverIntent = new Intent(this, DeviceListAct.class);
            // The picker's answer comes back in onActivityResult under REQUEST_CONNECT_DEVICE.
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        } else if (id == R.id.nav_mobile_info) {
            loadMobileFragment();
        } else if (id == R.id.nav_we_server) {
            showAds();
            loadWebServerIp();
        } else if (id == R.id.nav_buy) {
            loadBuyFragment();
        } else if (id == R.id.nav_works) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/wireless-charger/"));
            startActivity(intent);
        } else if (id == R.id.nav_logiut) {
            showLogoutDialog(TimeLineActivity.this, "Are you sure want to logout");
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    /**
     * A fragment that is not added is never visible, so the first branch runs exactly when this
     * fragment has not been added yet. Later calls take the second branch, which only shows it and
     * hides whichever other fragments are added. loadHomeFragmnet, loadWebServerIp and
     * loadBuyFragment follow the same pattern for their own fragments.
     */
    private void loadMobileFragment() {
        FragmentTransaction fragmentTransaction = manager
                .beginTransaction();
        if (!mobileInfoFragment.isAdded() && !mobileInfoFragment.isVisible()) {
            fragmentTransaction.add(R.id.contentContainer, mobileInfoFragment, "0");
            fragmentTransaction.commitAllowingStateLoss();
            if (mHomeFragment.isAdded()) {
                fragmentTransaction.hide(mHomeFragment);
            }
            if (webServerFragment.isAdded()) {
                fragmentTransaction.hide(webServerFragment);
            }
            if (mBuyFragment.isAdded()) {
                fragmentTransaction.hide(mBuyFragment);
            }
        } else {
            fragmentTransaction.show(mobileInfoFragment);
            if (webServerFragment.isAdded()) {
                fragmentTransaction.hide(webServerFragment);
            }
            if (mHomeFragment.isAdded()) {
                fragmentTransaction.hide(mHomeFragment);
            }
            if (mBuyFragment.isAdded()) {
                fragmentTransaction.hide(mBuyFragment);
            }
            fragmentTransaction.commit();

        }
    }

    /**
     * Creates the home fragment lazily on the first call. For example, on a fresh start
     * mHomeFragment is null, so it is created and added with the others not added; a later drawer
     * tap on home finds it added and takes the show-and-hide branch.
     */
    private void loadHomeFragmnet() {
        FragmentTransaction fragmentTransaction = manager
                .beginTransaction();
        if (mHomeFragment == null) {
            mHomeFragment = new HomeFragment();
        }
        if (!mHomeFragment.isAdded() && !mHomeFragment.isVisible()) {
            fragmentTransaction.add(R.id.contentContainer, mHomeFragment, "0");
            fragmentTransaction.commitAllowingStateLoss();
            if (mobileInfoFragment.isAdded()) {
                fragmentTransaction.hide(mobileInfoFragment);
            }
            if (webServerFragment.isAdded()) {
                fragmentTransaction.hide(webServerFragment);
            }
            if (mBuyFragment.isAdded()) {
                fragmentTransaction.hide(mBuyFragment);
            }
        } else {
            fragmentTransaction.show(mHomeFragment);
            if (mobileInfoFragment.isAdded()) {
                fragmentTransaction.hide(mobileInfoFragment);
            }
            if (webServerFragment.isAdded()) {
                fragmentTransaction.hide(webServerFragment);
            }
            if (mBuyFragment.isAdded()) {
                fragmentTransaction.hide(mBuyFragment);
            }
            fragmentTransaction.commit();
        }
    }

    /**
     * Same add-or-show pattern as loadHomeFragmnet, with the web server fragment as the one shown.
     */
    private void loadWebServerIp() {
        FragmentTransaction fragmentTransaction = manager
                .beginTransaction();
        if (!webServerFragment.isAdded() && !webServerFragment.isVisible()) {
            fragmentTransaction.add(R.id.contentContainer, webServerFragment, "0");
            fragmentTransaction.commitAllowingStateLoss();
            if (mobileInfoFragment.isAdded()) {
                fragmentTransaction.hide(mobileInfoFragment);
            }
            if (mHomeFragment.isAdded()) {
                fragmentTransaction.hide(mHomeFragment);
            }
            if (mBuyFragment.isAdded()) {
                fragmentTransaction.hide(mBuyFragment);
            }
        } else {
            fragmentTransaction.show(webServerFragment);
            if (mobileInfoFragment.isAdded()) {
                fragmentTransaction.hide(mobileInfoFragment);
            }
            if (mHomeFragment.isAdded()) {
                fragmentTransaction.hide(mHomeFragment);
            }
            if (mBuyFragment.isAdded()) {
                fragmentTransaction.hide(mBuyFragment);
            }
            fragmentTransaction.commit();

        }
    }

    /**
     * Same add-or-show pattern as loadHomeFragmnet, with the buy fragment as the one shown.
     */
    private void loadBuyFragment() {
        FragmentTransaction fragmentTransaction = manager
                .beginTransaction();
        if (!mBuyFragment.isAdded() && !mBuyFragment.isVisible()) {
            fragmentTransaction.add(R.id.contentContainer, mBuyFragment, "0");
            fragmentTransaction.commitAllowingStateLoss();
            if (mobileInfoFragment.isAdded()) {
                fragmentTransaction.hide(mobileInfoFragment);
            }
            if (mHomeFragment.isAdded()) {
                fragmentTransaction.hide(mHomeFragment);
            }
            if (webServerFragment.isAdded()) {
                fragmentTransaction.hide(webServerFragment);
            }
        } else {
            fragmentTransaction.show(mBuyFragment);
            if (mobileInfoFragment.isAdded()) {
                fragmentTransaction.hide(mobileInfoFragment);
            }
            if (mHomeFragment.isAdded()) {
                fragmentTransaction.hide(mHomeFragment);
            }
            if (webServerFragment.isAdded()) {
                fragmentTransaction.hide(webServerFragment);
            }
            fragmentTransaction.commit();

        }
    }


    /**
     * Each call builds its own interstitial with the unit id from resources and shows it from
     * onAdLoaded, once the request has filled. If the load fails, nothing is shown and navigation
     * goes ahead regardless.
     */
    private void showAds() {
        final InterstitialAd mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ads_app_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The isLoaded check guards show, which is only valid once the ad has loaded.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        mEnablingBT = false;
    }

    @Override
    protected void onResume() {
        // A device without an adapter is never prompted. A cancelled "no" leads to
        // finishDialogNoBluetooth, and the dialog cannot be dismissed by tapping outside it.
        super.onResume();
        //whenever we come to this activity, check the bluetooth
        //has been stopped and ask to turn it on
        if(!mEnablingBT && mBluetoothAdapter != null ) { // If we were previously in the middle of a BT enabling request, don't spawn
            //dialog and do not do call to Enable Bt
            if (!mBluetoothAdapter.isEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.alert_dialog_turn_on_bt)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.alert_dialog_warning_title)
                        .setCancelable( false )
                        .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The flag is set before the system request starts, so the
                                // onResume that follows our return does not stack a second prompt.
                                mEnablingBT = true;
                                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult( enableIntent, REQUEST_ENABLE_BT );
                            }
                        }).setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        finishDialogNoBluetooth();
                    }
                } );

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }  // end onResume()

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListAct returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras().getString(DeviceListAct.EXTRA_DEVICE_ADDRESS);
                    // The adapter is fetched again here instead of relying on the field read in
                    // onCreate.
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Attempt to connect to the device
                    BluetoothDevice con_dev = mBluetoothAdapter.getRemoteDevice( address); // then, connect

                    // When the service has not created its serial connection yet, no connect call
                    // is made here; only the service start below happens.
                    if (LocalService.mSerialService != null)
                    {
                        LocalService.mSerialService.stop();
                        LocalService.mSerialService.connect(con_dev);
                    }
                    loadService(); //this will start the service
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    break;
                }
                else {
                    //User did not enable Bluetooth. Staying in the app
                    //is not possible like in other apps, so lets just finish it off.
                    finishDialogNoBluetooth();
                }
        }
    }

    /**
     * Starts LocalService with the application context unless ServiceTools.isServiceRunning
     * reports it as already running, so repeated calls from onCreate and the device picker do not
     * start it twice.
     */
    private void loadService() {
        intent = new Intent(context, LocalService.class);
        isServiceRunning = ServiceTools.isServiceRunning(context,
                LocalService.class);
        if (!isServiceRunning) {
            startService(intent);
        }
    }

    /**
     * Each lookup returns null if the layout lacks that id, and later uses of these fields do not
     * check for null.
     */
    private void findViews() {
        fab = findViewById(R.id.fab);
        max_tv = findViewById(R.id.max_et);
        min_tv = findViewById(R.id.min_et);
        bluetoothConnectedTv = findViewById(R.id.bluetoothConnectedTv);
    }

    /**
     * The dialog cannot be cancelled, and its only button finishes the activity, so reaching this
     * method always ends the screen once the user taps OK.
     */
    public void finishDialogNoBluetooth() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_dialog_no_bt)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.app_name)
                .setCancelable( false )
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                } );
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Matches the registerReceiver call in onCreate; without it the receiver would stay
        // registered to a destroyed activity.
        unregisterReceiver(bluetoothReciever);
        System.gc();
    }

    //Bluetooth connection reciever
    private void initiliazeReciever() {
        // Only the five action strings below are delivered, and onReceive compares against the
        // same strings, ignoring case.
        bluetoothReciever = new BluetoothReciever();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("btcharger_One");
        intentFilter.addAction("btcharger_Two");
        intentFilter.addAction("btcharger_Three");
        intentFilter.addAction("btcharger_my_stat");
        intentFilter.addAction("btcharger_val");
        registerReceiver(bluetoothReciever, intentFilter);
    }


    /**
     * Runs on the main thread, because it is registered without a handler, so it can update
     * bluetoothConnectedTv directly. The first three actions set the banner: red with message1 or
     * message2, or green with "Connected to " plus message3. The last two only store flags.
     */
    private class BluetoothReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null
                    && intent.getAction().equalsIgnoreCase(
                    "btcharger_One")) {
                bluetoothConnectedTv.setBackgroundResource(R.color.Red);
                bluetoothConnectedTv.setText(intent.getStringExtra("message1"));

            } else if (intent.getAction() != null
                    && intent.getAction().equalsIgnoreCase(
                    "btcharger_Two")) {
                bluetoothConnectedTv.setBackgroundResource(R.color.Red);
                bluetoothConnectedTv.setText(intent.getStringExtra("message2"));


            } else if (intent.getAction() != null
                    && intent.getAction().equalsIgnoreCase(
                    "btcharger_Three")) {
                // If message3 is missing, getStringExtra gives null and the banner reads
                // "Connected to null".
                connectedBt = intent.getStringExtra("message3");
                bluetoothConnectedTv.setBackgroundResource(R.color.Green);
                bluetoothConnectedTv.setText("Connected to "+connectedBt);
            } else if (intent.getAction() != null
                    && intent.getAction().equalsIgnoreCase(
                    "btcharger_my_stat")) {
                // Passing the current value as the default keeps the old flag when the broadcast
                // has no "battery" extra.
                isBatteryStat = intent.getBooleanExtra("battery",
                        isBatteryStat);
            }
            else if (intent.getAction() != null
                    && intent.getAction().equalsIgnoreCase(
                    "btcharger_val")) {
                // Same rule as above: a missing "value" extra leaves isBatteryStatus unchanged, so
                // it stays true until a broadcast sets it false.
                isBatteryStatus = intent.getBooleanExtra("value",
                        isBatteryStatus);
                if (isBatteryStatus) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }
    }
}
