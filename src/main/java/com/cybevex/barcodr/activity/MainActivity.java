/*
 * Runs the main screen of a barcode app: it scans codes, keeps a local scan history in Realm and
 * forwards scanned text over a WebSocket to a server that is found on the local network or typed
 * in as an IPv4 address. The target lives in serverHost and serverPort. connectWebSocket opens the
 * socket and onOpen sends an auth message. Here, only an auth reply with success writes the
 * address to Preferences and shows the online status. Scans return through onActivityResult, which
 * updates or creates the matching Barcode row, refreshes the list and passes the text to
 * sendBarcodeContent, which may offer a line from BoletoUtils before serverSendData posts it.
 * Socket and discovery callbacks run off the UI thread, so their status changes are posted with
 * runOnUiThread to setStatus, which drives the LED icon, the text, the spinner and the refresh
 * button.
 */
package com.cybevex.barcodr.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.DialogOnAnyDeniedMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.cybevex.barcodr.BuildConfig;
import com.cybevex.barcodr.R;
import com.cybevex.barcodr.adapter.BarcodeListAdapter;
import com.cybevex.barcodr.entity.Barcode;
import com.cybevex.barcodr.service.BarcodeServerService;
import com.cybevex.barcodr.util.BoletoUtils;
import com.cybevex.barcodr.util.Device;
import com.cybevex.barcodr.util.IsValid;
import com.cybevex.barcodr.util.Preferences;
import com.cybevex.barcodr.util.RPCrypt;
import com.cybevex.barcodr.util.ServerCheck;
import com.cybevex.barcodr.util.SimpleAlert;
import com.software.shell.fab.ActionButton;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.exceptions.RealmMigrationNeededException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;

import net.frederico.showtipsview.ShowTipsBuilder;
import net.frederico.showtipsview.ShowTipsView;
import net.frederico.showtipsview.ShowTipsViewInterface;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * The activity holds one Realm instance from onCreate until onDestroy. It also holds a single
 * current WebSocketClient, which each connectWebSocket call reassigns.
 */
public class MainActivity extends ActionBarActivity {

    public static final String TAG = "MainActivity";

    /**
     * These are request codes for startActivityForResult. onActivityResult branches on them, so
     * the three values must stay distinct.
     */
    public static final int SERVICE_DISCOVER_REQUEST = 9991;
    public static final int CODE_READER_REQUEST = 9990;
    public static final int TUTORIAL_REQUEST = 9992;

    /**
     * Opened in onCreate before any query. Every history read and write transaction in this class
     * goes through this instance.
     */
    private Realm realm;

    /**
     * A query over every Barcode, sorted by updatedAt with the newest first. The adapter and the
     * row click handler both index it by list position, so it is queried again after each change
     * to the rows.
     */
    private RealmResults<Barcode> historyList;
    private BarcodeListAdapter listViewAdapter;
    private ListView mHistoryListView;

    private NsdManager mNsdManager;
    /**
     * Built by initializeNsdManagerListeners and reset to null when starting discovery fails or
     * when the saved host is resolved. onDestroy stops discovery only while this field is
     * non-null.
     */
    private NsdManager.DiscoveryListener mDiscoveryListener;
    private Menu mMenu;
    private Preferences prefs;
    private Button mButtonClearHistory;
    private TextView mTvNoHistory;

    private WebSocketClient mWebSocketClient;
    /**
     * Kept as text because connectWebSocket joins them into the socket URI. They reach Preferences
     * only after the server accepts auth, so they can differ from the saved pair while a
     * connection is being tried.
     */
    private String serverHost;
    private String serverPort;

    /**
     * Holds the services resolved during the current browse, in the order they arrived. The
     * chooser labels are built from it by index, so choosing item i connects to
     * serviceList.get(i).
     */
    private List<NsdServiceInfo> serviceList;
    private AlertDialog.Builder searchingDialogBuilder;
    /**
     * Stays null until the chooser opens within a browse. startServiceDiscovery resets it to null
     * so the first service resolved in the next browse opens a new chooser.
     */
    private AlertDialog searchingDialog;
    private ImageButton mButtonRefreshServer;
    /**
     * The floating scan button. Its click handler checks the connection and asks for camera and
     * storage permissions before opening the reader.
     */
    private ActionButton mActionButton;

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause, so the app events logger sees each period the
        // screen is in the foreground.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the socket, then the discovery browse, then the Realm. Discovery is stopped
        // only when a listener exists, because NsdManager.stopServiceDiscovery needs the listener
        // that was registered.
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
        if (mDiscoveryListener != null) {
            stopServiceDiscovery();
        }
        realm.close();
    }

    //UI
    private TextView mStatusTextView;
    /**
     * The image and the progress bar take turns in the same place: setStatus shows the spinner
     * only for the searching and connecting codes.
     */
    private ImageView mStatusImage;
    private ProgressBar mStatusProgressBar;

    //Status codes
    public static final int STATUS_NO_NETWORK = 1;
    /**
     * Each code maps in setStatus to one LED drawable and one message string. None of the codes
     * carries extra data.
     */
    public static final int STATUS_OFFLINE = 2;
    public static final int STATUS_SEARCHING = 3;
    public static final int STATUS_ONLINE = 4;
    public static final int STATUS_SERVER_NOT_FOUND = 5;
    public static final int STATUS_CONNECTING = 6;
    public static final int STATUS_NO_SERVER_DEFINED = 7;
    /**
     * This is the only code that shows the refresh button. When the alert flag is set, it also
     * raises the service unavailable dialog.
     */
    public static final int STATUS_DEFAULT_SERVER_OFFLINE = 8;

    /**
     * A one-shot flag. The refresh button sets it, and setStatus clears it when the saved server
     * is reported offline. This way only a reconnect the user asked for, and that then fails,
     * raises the dialog.
     */
    private boolean showServiceUnavailableAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crashlytics is set up first, so the Crashlytics.logException calls made later from the
        // scan and send paths have a running kit.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        showServiceUnavailableAlert = false;
        serviceList = new ArrayList<>();

        serverClient = new BarcodeServerService(this);

        // Uses schema version 2 with deleteRealmIfMigrationNeeded: when the stored schema differs,
        // Realm drops the file and the history starts empty instead of being migrated.
        RealmConfiguration config = new RealmConfiguration.Builder(this).schemaVersion(2)
                .deleteRealmIfMigrationNeeded().build();

        try {
            realm = Realm.getInstance(config);
        } catch (RealmMigrationNeededException ex) {
        }

        prefs = new Preferences(this);
        // The status views and the refresh button are found before the network check below,
        // because setStatus writes to all of them.
        mStatusTextView = (TextView) findViewById( R.id.tv_status );
        mStatusImage = (ImageView) findViewById( R.id.iv_status );
        mStatusProgressBar = (ProgressBar) findViewById( R.id.pb_status );

        mHistoryListView = (ListView) findViewById(R.id.lv_history);

        mButtonClearHistory = (Button) findViewById(R.id.btn_clear_history);
        mTvNoHistory = (TextView) findViewById( R.id.tv_no_results );

        mButtonRefreshServer = (ImageButton) findViewById( R.id.btn_refresh_server );

        getSupportActionBar().setLogo(R.drawable.ic_barcode_bar);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mNsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);

        // With a network and no saved host, the status reads no server defined. With a saved host,
        // the saved host and port are loaded and connected at once. Without a network, only the
        // status is set and no connection is tried.
        if( isNetworkAvailable() ) {
            if( ! prefs.hasHost() ) {
                setStatus(STATUS_NO_SERVER_DEFINED);
            } else {
                serverHost = prefs.getHost();
                serverPort = prefs.getPort();
                connectWebSocket();
            }
        }
        else setStatus( STATUS_NO_NETWORK );

        mActionButton = (ActionButton) findViewById(R.id.btn_show_scanner);
        mActionButton.setShadowRadius(3f);
        mActionButton.setShadowXOffset(3f);
        mActionButton.setShadowYOffset(3f);
        mActionButton.setType( ActionButton.Type.DEFAULT );
        mActionButton.setButtonColor(Color.parseColor("#e6452e"));
        mActionButton.setButtonColorPressed(Color.parseColor("#bb311d"));
        mActionButton.setImageResource(R.drawable.ic_action_barcode);
        mActionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Scanning is offered only while the socket is open to the saved host. Otherwise
                // the user gets the not-connected alert and no permission prompt appears.
                if(  isConnectedAndAuthorized() ) {
                    MultiplePermissionsListener dialogMultiplePermissionsListener =
                            DialogOnAnyDeniedMultiplePermissionsListener.Builder
                                    .withContext(MainActivity.this)
                                    .withTitle(R.string.permissions_needed)
                                    .withMessage(R.string.camera_permissions_message)
                                    .withButtonText(android.R.string.ok)
                                    .withIcon(R.mipmap.ic_launcher)
                                    .build();

                    // Camera and both storage permissions are asked for together. Every callback
                    // is also forwarded to the denial dialog listener, and the reader opens only
                    // when all three permissions are granted.
                    Dexter.withActivity(MainActivity.this)
                            .withPermissions( Manifest.permission.CAMERA,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener( new MultiplePermissionsListener() {
                                @Override
                                public void onPermissionsChecked(MultiplePermissionsReport report) {
                                    dialogMultiplePermissionsListener.onPermissionsChecked(report);
                                    if ( report.areAllPermissionsGranted()) {
                                        Intent intent = new Intent(MainActivity.this, BarcodeReaderActivity.class);
                                        // The scan result comes back to onActivityResult under
                                        // CODE_READER_REQUEST, which stores it and then sends it.
                                        startActivityForResult( intent, CODE_READER_REQUEST );
                                    }
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                    dialogMultiplePermissionsListener.onPermissionRationaleShouldBeShown(permissions, token);
                                }
                            }).check();
                } else {
                    showUnauthorizedAlert();
                }

            }
        });

        // This must run after the Realm is open. refreshHistoryListView repeats the same query and
        // sort, so keep the two in step or the row order will change after a refresh.
        historyList = realm.where(Barcode.class)
                .findAll()
                .sort("updatedAt", Sort.DESCENDING);

        listViewAdapter = new BarcodeListAdapter( historyList, this);
        mHistoryListView.setAdapter( listViewAdapter );

        // Sets the empty-state views for the initial list before the user can touch anything.
        checkNoResultsViewsVisibility();

        mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    final int position, long l) {
                // The chosen item is matched by comparing label text rather than by index, so the
                // resend and delete strings must differ from each other.
                final CharSequence[] options = {
                        MainActivity.this.getResources().getString(R.string.resend),
                        MainActivity.this.getResources().getString(R.string.delete)
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(MainActivity.this.getResources().getString(R.string.message_choose_an_option));
                builder.setNegativeButton(MainActivity.this.getResources().getString(R.string.cancel), null);
                builder.setItems(options, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (options[which].equals(MainActivity.this.getResources().getString( R.string.resend ) )) {
                            // position is the tapped row. The adapter was built on this same list,
                            // so the row and the entry agree until the list is queried again.
                            Barcode barcode = historyList.get(position);
                            sendBarcodeContent(barcode.getContents(), barcode.getFormat());
                        } else if (options[which].equals(MainActivity.this.getResources().getString(R.string.delete))) {
                            // The removal has to sit inside a Realm write transaction. Afterwards
                            // the list is queried again, so the adapter and the empty-state views
                            // match the stored rows.
                            realm.beginTransaction();
                            historyList.remove(position);
                            realm.commitTransaction();
                            refreshHistoryListView();
                        }
                    }
                });

                builder.show();
            }
        });

        mButtonClearHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleAlert.showConfirmAlertYesOrNo(MainActivity.this,
                        MainActivity.this.getResources().getString(R.string.are_you_sure),
                        MainActivity.this.getResources().getString(R.string.message_confirm_clear),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The query result covers every Barcode, so this removes the whole
                                // history inside one transaction.
                                realm.beginTransaction();
                                historyList.deleteAllFromRealm();
                                realm.commitTransaction();
                                refreshHistoryListView();
                            }
                        });
            }
        });

        // Hidden until setStatus reports the saved server offline. A click retries
        // connectWebSocket with the current serverHost and sets the one-shot flag, so a second
        // failure shows the service unavailable dialog.
        mButtonRefreshServer.setVisibility(View.GONE);
        mButtonRefreshServer.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( prefs.hasHost() ) {
                    showServiceUnavailableAlert = true;
                    connectWebSocket();
                }
            }
        });

        // Runs only on the first launch. The flag is set right after the tutorial starts so it is
        // not shown again, and the tip over the scan button is built on this screen at the same
        // time.
        if( !prefs.getShowTutorialV1() ) {
            Intent intent = new Intent(this, TutorialActivity.class);
            startActivityForResult( intent, TUTORIAL_REQUEST );
            prefs.setShowTutorialV1(true);
            createShowcaseTour();
        }

        createRateDialog();

        // Network, Wi-Fi, multicast and phone state permissions are asked for on each launch. A
        // denial only shows the explaining dialog, and nothing in this method waits for the
        // answer.
        MultiplePermissionsListener dialogMultiplePermissionsListener =
                DialogOnAnyDeniedMultiplePermissionsListener.Builder
                        .withContext(this)
                        .withTitle(R.string.permissions_needed)
                        .withMessage(R.string.network_permissions_message)
                        .withButtonText(android.R.string.ok)
                        .withIcon(R.mipmap.ic_launcher)
                        .build();

        Dexter.withActivity(this)
                .withPermissions( Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                        Manifest.permission.READ_PHONE_STATE
                )
                .withListener(dialogMultiplePermissionsListener)
                .check();

    }

    /**
     * Builds a chooser whose labels take the form "host name (address)", one for each entry in
     * serviceList. With an empty list no dialog is shown and searchingDialog keeps its value.
     */
    public void showSearchingDialog(){
        if( serviceList.size() > 0 ) {

            CharSequence[] options = new CharSequence[serviceList.size() ];
            for ( int i = 0; i < serviceList.size(); i++) {
                options[i] = serviceList.get( i ).getHost().getHostName() + " (" +
                        serviceList.get( i ).getHost().getHostAddress() + ")";
            }

            searchingDialogBuilder = new AlertDialog.Builder(this);
            searchingDialogBuilder.setTitle( getResources().getString( R.string.message_available_servers) );
            searchingDialogBuilder.setNegativeButton( getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancelling only sets the no-server status. The chosen target and the saved
                    // preferences are left as they were.
                    setStatus(STATUS_NO_SERVER_DEFINED);
                }
            });

            searchingDialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    // The choice sets only the in-memory target. Preferences change later, when
                    // the server answers the auth message with success.
                    setStatus(STATUS_CONNECTING);
                    NsdServiceInfo selectedService = serviceList.get( i );
                    serverHost = selectedService.getHost().getHostAddress();
                    serverPort = Integer.toString( selectedService.getPort() );
                    connectWebSocket();
                    dialog.dismiss();
                }
            } );

            searchingDialog = searchingDialogBuilder.show();
            // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the activity window
            // behind it instead of being held by the dialog.
            searchingDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
    }

    public void startServiceDiscovery() {
        // Discovery starts only while no discovery listener exists; the field is cleared when a
        // browse ends. The listener is created just before browsing for the http TCP service type,
        // and each browse lists and offers only the servers that it finds.
        if (mDiscoveryListener == null) {
            serviceList.clear();
            searchingDialog = null;
            try {
                // The status change is posted because this method is also called from the
                // WebSocket message thread after a 401 reply to a send.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setStatus(STATUS_SEARCHING);
                    }
                });
                initializeNsdManagerListeners();
                mNsdManager.discoverServices(
                        "_http._tcp.", NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Needs the listener that NsdManager currently has registered. onDestroy checks
     * mDiscoveryListener for null before calling this.
     */
    public void stopServiceDiscovery() {
        mNsdManager.stopServiceDiscovery(mDiscoveryListener);
    }

    public void checkNoResultsViewsVisibility() {
        // An empty history shows the no-results text and hides the clear button. One or more rows
        // reverse both.
        if(historyList.size() <= 0) {
            mTvNoHistory.setVisibility(View.VISIBLE);
            mButtonClearHistory.setVisibility(View.GONE);
        } else {
            mTvNoHistory.setVisibility(View.GONE);
            mButtonClearHistory.setVisibility(View.VISIBLE);
        }
    }

    public void refreshHistoryListView() {
        // Queries again instead of keeping the old result, so the adapter gets rows that reflect
        // the last transaction. setLista swaps the adapter's data before notifyDataSetChanged
        // redraws the list.
        historyList = realm.where(Barcode.class)
                .findAll()
                .sort("updatedAt", Sort.DESCENDING);

        listViewAdapter.setLista( historyList );
        listViewAdapter.notifyDataSetChanged();

        checkNoResultsViewsVisibility();
    }

    /**
     * Works out the subnet broadcast address of the current Wi-Fi link from the DHCP lease. The
     * result is built from the IP address and netmask alone.
     */
    public InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Keeps the inflated menu so other code in the activity can reach its items later.
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false only when refresh is picked without a network. Settings and any other ids
        // return what the superclass returns after the dialog is built.
        boolean ret = true;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if( id == R.id.action_refresh ) {
            if( ! isNetworkAvailable() ) {
                showNoNetworkAlert();
                ret = false;
            } else {
                showServerFindActivity();
            }
        } else if(id == R.id.action_about) {
            showAboutActivity();
        }
        else {
            if (id == R.id.action_settings ) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                alert.setTitle( getResources().getString( R.string.configuration ) );
                alert.setMessage( getResources().getString( R.string.message_configuration ) );

                final EditText inputTxt = new EditText( alert.getContext() );

                //Numbers with decimal separator, inputs doesn't accept a space
                inputTxt.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
                // Restricts input to digits and dots, so IsValid.ipv4 below only ever sees that
                // character set.
                inputTxt.setKeyListener( DigitsKeyListener.getInstance("0123456789.") );
                inputTxt.setHint( "Example: 192.168.0.42" );

                alert.setView(inputTxt);

                // The positive button gets no listener here. It is replaced in the show listener
                // below, so the dialog does not close by itself on an invalid entry.
                alert.setPositiveButton(android.R.string.ok, null);

                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

                final AlertDialog d = alert.create();
                d.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        // The button exists only once the dialog is shown, so its click listener
                        // is swapped inside onShow. This replaces the automatic dismiss, and a
                        // rejected address keeps the dialog open with an error on the field.
                        Button button = d.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final String value = inputTxt.getText().toString();
                                // The dialog closes and the field error clears only when
                                // IsValid.ipv4 accepts the text. Otherwise the error is set and
                                // nothing else happens.
                                if ( IsValid.ipv4( value) ) {
                                    d.dismiss();
                                    inputTxt.setError( null );

                                    // The port probe runs in doInBackground so the UI thread never
                                    // blocks on the network. A progress dialog the user cannot
                                    // cancel covers the wait and closes in onPostExecute.
                                    AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {

                                        private ProgressDialog pgDialog;

                                        @Override
                                        protected void onPreExecute() {
                                            pgDialog = ProgressDialog.show(MainActivity.this,
                                                    null,
                                                    MainActivity.this.getResources().getString(R.string.checking));

                                            pgDialog.setCancelable(false);
                                            pgDialog.setCanceledOnTouchOutside(false);
                                            pgDialog.show();
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            pgDialog.dismiss();
                                        }

                                        @Override
                                        protected Void doInBackground(Void... voids) {
                                            // Typed addresses always use port 31987. The host and
                                            // port are kept only in the fields here, and they
                                            // reach Preferences through a successful auth reply.
                                            if( ServerCheck.isPortOpen(value, 31987) ) {
                                                serverHost = value;
                                                serverPort = "31987";
                                                connectWebSocket();
                                            } else {

                                                // doInBackground runs on a worker thread, so the
                                                // error alert is posted to the UI thread.
                                                MainActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        SimpleAlert.showErrorAlert(MainActivity.this, MainActivity.this.getString(R.string.message_server_not_running_for_ip)  );

                                                    }
                                                });

                                            }
                                            return null;
                                        }
                                    };

                                    myTask.execute();

                                } else {
                                    inputTxt.setError( MainActivity.this.getString( R.string.message_invalid_ip) );
                                }
                            }
                        });
                    }
                });
                d.show();
            }

            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // In the lite build, the upgrade prompt follows the tutorial whatever result it returned.
        // The yes button opens the store listing.
        if( requestCode == TUTORIAL_REQUEST && BuildConfig.IS_LITE ) {
            SimpleAlert.showConfirmAlertYesOrNo(this, "Barcodr Lite", getString(R.string.message_barcodr_lite), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showBarcodrFullVersion();
                }
            } );

        }

        // A finished tutorial reconnects only if a host was saved by the time it returned.
        if( requestCode == TUTORIAL_REQUEST && resultCode == RESULT_OK ) {

            if( prefs.hasHost() ) {
                serverHost = prefs.getHost();
                serverPort = prefs.getPort();
                connectWebSocket();
            }

        } else if( requestCode == SERVICE_DISCOVER_REQUEST && resultCode == RESULT_OK ) {


            // The address is read back from Preferences, so the server finding activity is
            // expected to have stored a host and port before it returns RESULT_OK.
            serverHost = prefs.getHost();
            serverPort = prefs.getPort();
            connectWebSocket();

        }
        else if( requestCode == CODE_READER_REQUEST && resultCode == RESULT_OK ) {
            if( data != null ) {
                String barcodeContent;
                String barcodeFormat;

                try {
                    // Format and contents are read from these two fixed extra keys, which the
                    // reader activity has to use when it sets its result.
                    barcodeFormat = data.getStringExtra( "com.cybevex.networkbarcodescanner.activity.CodebarReaderActivity.RESULT_CODE_FORMAT" );
                    barcodeContent = data.getStringExtra( "com.cybevex.networkbarcodescanner.activity.CodebarReaderActivity.RESULT" );
                } catch ( Exception ex ) {
                    Toast.makeText(MainActivity.this, this.getResources().getString( R.string.message_barcode_read_error ), Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    // The lite build accepts only QR codes. Any other format shows the upgrade
                    // prompt and returns without saving or sending.
                    if(BuildConfig.IS_LITE && !barcodeFormat.equals(BarcodeFormat.QRCODE.getName()) ) {
                        SimpleAlert.showConfirmAlertYesOrNo(this, getString(R.string.message_barcode_format_not_available_title),
                                getString( R.string.message_barcode_format_not_available), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showBarcodrFullVersion();
                                    }
                                } );
                        return;
                    }

                    // Contents plus format identify a history entry. Scanning a stored code whose
                    // read count is 3 makes it 4 and, through updatedAt, moves it to the top. A
                    // new pair is created with a read count of 1.
                    Barcode bc = realm.where(Barcode.class)
                            .beginGroup()
                            .equalTo("contents", barcodeContent)
                            .equalTo("format", barcodeFormat)
                            .endGroup().findFirst();
                    if( bc != null ) {

                        realm.beginTransaction();
                        bc.setReadTimes(bc.getReadTimes() + 1);
                        bc.setUpdatedAt( new Date() );
                        realm.commitTransaction();


                    } else {
                        realm.beginTransaction();

                        Barcode entity = realm.createObject( Barcode.class );
                        entity.setContents( barcodeContent );
                        entity.setFormat( barcodeFormat );
                        entity.setCreatedAt( new Date());
                        entity.setUpdatedAt( new Date() );
                        entity.setReadTimes(1);

                        realm.commitTransaction();
                    }

                    // Runs after either transaction so the list order and the empty-state views
                    // reflect the new updatedAt.
                    refreshHistoryListView();

                } catch ( Exception ex ) {
                    // A failure while saving to history is logged and the code is still sent
                    // below. Only when logging itself throws does the user see the read error, and
                    // then nothing is sent.
                    try {
                        Crashlytics.logException(ex);
                    } catch ( Exception logEx ) {
                        Toast.makeText(MainActivity.this, this.getResources().getString( R.string.message_barcode_read_error ), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                try {

                    // A normal send returns here. The toast below is reached only when
                    // sendBarcodeContent throws.
                    sendBarcodeContent( barcodeContent, barcodeFormat );
                    return;

                } catch ( Exception ex) {

                }

                Toast.makeText(MainActivity.this, this.getResources().getString( R.string.message_barcode_read_error ), Toast.LENGTH_LONG).show();


            }
        }
    }

    /**
     * The labels are built lazily on the first I25 send and kept for the activity's lifetime.
     * Their order must match the index check in the option click.
     */
    String[] optionsDialog;
    /**
     * For I25 codes, BoletoUtils.calculaLinha derives a second form of the text. When it returns
     * non-null the user picks index 0 for the scanned text or index 1 for the derived line.
     * Otherwise the scanned text is sent as it is, and every other format is sent unchanged.
     */
    protected void sendBarcodeContent( final String barcodeContent, String barcodeFormat ) {
        if( barcodeFormat.equals(BarcodeFormat.I25.getName()) ) {

            final String boletoLine = BoletoUtils.calculaLinha( barcodeContent );

            if( boletoLine!= null) {
                if( optionsDialog == null ) {
                    optionsDialog = new String[] { getResources().getString(R.string.plain), getResources().getString(R.string.boleto_format) };
                }

                SimpleAlert.showOptionsDialog(this, getResources().getString(R.string.select_format_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if( i == 0 ) {
                            sendBarcodeContent( barcodeContent );
                        } else {
                            sendBarcodeContent( boletoLine );
                        }
                    }
                }, optionsDialog);
            } else {
                sendBarcodeContent( barcodeContent );
            }

        } else {
            sendBarcodeContent( barcodeContent );
        }
    }


    /**
     * Applies the same connection check as the scan button before passing the text to
     * serverSendData. Any exception is logged to Crashlytics and its message shown in a toast
     * instead of being thrown on.
     */
    protected void sendBarcodeContent( String string ) {
        try {

            if( isConnectedAndAuthorized() ) {
                serverSendData( string );
            } else {
                showUnauthorizedAlert();
            }
        } catch ( Exception ex ) {
            Crashlytics.logException(ex);
            Toast.makeText(MainActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Builds a new discovery listener on each call and stores it in mDiscoveryListener, replacing
     * any earlier one. startServiceDiscovery calls this right before discoverServices.
     */
    public void initializeNsdManagerListeners() {

        mDiscoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d( TAG, "Service discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // Only services of the http TCP type with this exact service name are resolved.
                // All other services found are only ignored.
                if( service.getServiceType().equals( "_http._tcp." ) &&
                        service.getServiceName().equals( "RPNetworkBarcodeScannerServer" ) ) {
                    Log.d( TAG, "Service discovery success: " + service);
                    Log.d( TAG, "Service name: " + service.getServiceName() );
                    Log.d( TAG, "Service type: " +  service.getServiceType() );

                    // Each matching service gets its own resolve call, so one browse can add
                    // several servers to the chooser.
                    mNsdManager.resolveService(service, new NsdManager.ResolveListener() {
                        @Override
                        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                            // Called when the resolve fails. Use the error code to debug.
                            Log.e(TAG, "Resolve failed" + errorCode);
                        }

                        @Override
                        public void onServiceResolved(NsdServiceInfo serviceInfo) {

                            Log.e(TAG, "Resolve Succeeded. " + serviceInfo);
                            // Looks the host name up here, off the UI thread, where the chooser
                            // reads it.
                            serviceInfo.getHost().getHostName();

                            // A resolved service whose address equals the saved host is
                            // reconnected straight away, and browsing stops. Any other host is
                            // collected for the chooser. The chooser is opened only the first
                            // time in a browse, while searchingDialog is still null, and the UI
                            // work is posted with runOnUiThread.
                            if (serviceInfo.getHost().getHostAddress().equals(prefs.getHost())) {
                                connectWebSocket();
                                mNsdManager.stopServiceDiscovery( mDiscoveryListener );
                                mDiscoveryListener = null;

                            } else if( ! serviceList.contains(serviceInfo) ){
                                serviceList.add( serviceInfo );
                                if( searchingDialog == null ) {
                                    runOnUiThread( new Runnable() {
                                        @Override
                                        public void run() {
                                            showSearchingDialog();
                                        }
                                    });
                                }
                            }

                            Log.d("Hostname: ", serviceInfo.getHost().getHostName());
                            Log.d("Canonical hostname: ", serviceInfo.getHost().getCanonicalHostName());

                        }
                    });

                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Log.e(TAG, "service lost" + service);

            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "Discovery stopped: " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e( TAG, "Discovery failed: Error code:" + errorCode);
                // Cleared so that a later startServiceDiscovery call passes its null check and can
                // try again.
                mDiscoveryListener = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted because NsdManager reports discovery failures outside the UI
                        // thread.
                        setStatus(STATUS_SERVER_NOT_FOUND);
                    }
                });
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e( TAG, "Discovery failed: Error code:" + errorCode);
                // Retries stopping with this same listener, which is the one NsdManager
                // registered.
                mNsdManager.stopServiceDiscovery(this);
            }
        };
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when there is an active network and it reports itself connected. No active
        // network counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void setStatusUnavailableAndShowAlert() {
        // Choosing yes opens the server finding activity, whose result reconnects through
        // onActivityResult. The status is set to the offline code while the dialog is showing.
        SimpleAlert.showConfirmAlertYesOrNo(MainActivity.this, getResources().getString(R.string.service_unavailable), getResources().getString(R.string.message_service_unavailable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MainActivity.this.showServerFindActivity();
            }
        } );
        setStatus( STATUS_DEFAULT_SERVER_OFFLINE );
    }

    public void setStatus( int status ) {
        // Must run on the UI thread, which is why callers on socket and discovery threads post it.
        // Example: setStatus(STATUS_CONNECTING) hides the LED and shows the spinner with the
        // connecting text, while any other code shows the LED and hides the spinner.
        if( status == STATUS_SEARCHING || status == STATUS_CONNECTING ) {
            mStatusImage.setVisibility( View.GONE );
            mStatusProgressBar.setVisibility( View.VISIBLE );
        } else {
            mStatusImage.setVisibility( View.VISIBLE );
            mStatusProgressBar.setVisibility( View.GONE );
        }

        // The refresh button appears only for the saved-server-offline code, and any other code
        // hides it again.
        if( status == STATUS_DEFAULT_SERVER_OFFLINE ) {
            mButtonRefreshServer.setVisibility( View.VISIBLE );
        } else {
            mButtonRefreshServer.setVisibility(View.GONE);
        }

        if( status == STATUS_NO_NETWORK ) {
            mStatusImage.setImageResource( R.drawable.ic_led_gray );
            mStatusTextView.setText( getResources().getString( R.string.message_no_network ) );
        } else if( status == STATUS_SEARCHING ) {
            mStatusImage.setImageResource( R.drawable.ic_led_gray );
            mStatusTextView.setText( getResources().getString( R.string.message_searching ) );
        } else if( status == STATUS_OFFLINE ) {
            mStatusImage.setImageResource( R.drawable.ic_led_red );
            mStatusTextView.setText( getResources().getString( R.string.message_offline ) );
        } else if( status == STATUS_ONLINE ) {
            mStatusImage.setImageResource( R.drawable.ic_led_green );
            mStatusTextView.setText( getResources().getString( R.string.message_online ) );
        } else if( status == STATUS_SERVER_NOT_FOUND ) {
            mStatusImage.setImageResource( R.drawable.ic_led_gray );
            mStatusTextView.setText( getResources().getString( R.string.message_service_not_found ) );
        } else if( status == STATUS_CONNECTING ) {
            mStatusImage.setImageResource( R.drawable.ic_led_gray );
            mStatusTextView.setText( getResources().getString( R.string.message_connecting ) );
        } else if( status == STATUS_NO_SERVER_DEFINED ) {
            mStatusImage.setImageResource( R.drawable.ic_led_gray );
            mStatusTextView.setText( getResources().getString( R.string.message_no_server_defined ) );
        } else if( status == STATUS_DEFAULT_SERVER_OFFLINE ) {
            mStatusImage.setImageResource( R.drawable.ic_led_gray );
            String msg = getResources().getString( R.string.message_server_is_offline );
            // Formats the message with the saved host, or with an empty string when none is saved.
            String formattedMsg = String.format(msg, prefs.getHost() != null ? prefs.getHost() : "" );
            mStatusTextView.setText( formattedMsg );

            if( showServiceUnavailableAlert ) {
                // The flag is cleared before the nested call because
                // setStatusUnavailableAndShowAlert calls setStatus(STATUS_DEFAULT_SERVER_OFFLINE)
                // again. With the flag now false, that second pass stops here, so the dialog
                // appears once.
                showServiceUnavailableAlert = false;
                setStatusUnavailableAndShowAlert();
            }
        }
    }

    /**
     * Serverside authenticate method
     */

    private void serverAuthenticate() {
        // Called from onOpen on the socket's thread, so the status change is posted.
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                setStatus(STATUS_CONNECTING);
            }
        });

        JSONObject json;
        try
        {
            //Create JSON
            json = new JSONObject();
            // The reply arrives in onMessage under method "auth". Its success field decides
            // between the online status and saving the address, or the no-server status. An
            // exception here is only printed, and the status stays at connecting.
            json.put("method", "auth");
            json.put("name", Device.getName());
            json.put("os", "android");
            json.put("model", Build.MODEL);
            json.put("did", Device.getUniqueID( MainActivity.this ));

            //Send encrypted stringified json
            mWebSocketClient.send( RPCrypt.jsonEncode( json.toString() ) );
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void serverSendData( String data ) {
        // Sends on a worker thread behind a progress dialog that cannot be cancelled. The server's
        // reply is handled separately in onMessage under method "send".
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {

            private ProgressDialog pgDialog;

            @Override
            protected void onPreExecute() {
                pgDialog = ProgressDialog.show(MainActivity.this, null, MainActivity.this.getResources().getString(R.string.sending));
                pgDialog.setCancelable(false);
                pgDialog.setCanceledOnTouchOutside(false);

            }

            @Override
            protected Boolean doInBackground(String... data) {
                // Becomes true once send returns without throwing. A JSON or socket exception is
                // printed and the result stays false.
                Boolean b = false;
                JSONObject json;
                try
                {
                    //Create JSON
                    json = new JSONObject();
                    // Carries the barcode text and the device id. A rejected send comes back with
                    // success false and code 401, which onMessage handles by dropping the saved
                    // server.
                    json.put("method", "send");
                    json.put("data", data[0]);
                    json.put("did" , Device.getUniqueID( MainActivity.this ));

                    //Send encrypted stringified json
                    mWebSocketClient.send(RPCrypt.jsonEncode(json.toString()));
                    b = true;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                return b;
            }


            @Override
            protected void onPostExecute(Boolean b) {
                pgDialog.dismiss();
            }
        };

        task.execute( data );

    }

    private BarcodeServerService serverClient;

    /**
     * Builds a new client for the current serverHost and serverPort and starts it. All further
     * progress comes through the callbacks below, on the client's own thread.
     */
    private void connectWebSocket() {
        URI uri;
        try {
            uri = new URI("ws://" + serverHost + ":" + serverPort);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        // Draft_17 selects the RFC 6455 handshake in the Java-WebSocket library.
        mWebSocketClient = new WebSocketClient(uri, new Draft_17()) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("Websocket", "Opened");
                serverAuthenticate();
            }

            @Override
            public void onMessage(String s) {
                JSONObject obj = null;
                try {
                    // Every incoming frame is decoded with RPCrypt.jsonDecode before parsing. A
                    // frame that fails to decode, or that lacks method or success, throws and is
                    // printed, and the status stays unchanged.
                    obj = new JSONObject( RPCrypt.jsonDecode( s ) );
                    if( obj.getString("method").equals("auth" ) ) {
                        if( obj.getBoolean( "success" )  ) {

                            // The only place in this class that saves a non-null address, so the
                            // saved host always names a server that once accepted auth.
                            prefs.setHost( serverHost );
                            prefs.setPort( serverPort );
                            runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    setStatus(STATUS_ONLINE);
                                }
                            });

                        } else {
                            runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    // A rejected auth shows the no-server status. Preferences keep
                                    // whatever they held before.
                                    setStatus( STATUS_NO_SERVER_DEFINED );
                                }
                            });
                        }
                    } else if( obj.getString("method").equals("send" ) ) {
                        // Only a failed send with code 401 is acted on. Other send replies are
                        // just logged below.
                        if( ! obj.getBoolean("success") && obj.getInt("code") == 401 ) {

                            runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, getResources().getString(R.string.message_device_unauthorized), Toast.LENGTH_LONG).show();
                                }
                            });

                            // The socket is closed and Preferences are cleared, so
                            // isConnectedAndAuthorized turns false. Discovery then looks for a
                            // server again and opens the chooser.
                            mWebSocketClient.close();
                            prefs.setHost( null );
                            prefs.setPort( null );
                            startServiceDiscovery();

                        }
                    }
                    Log.d( "MESSAGE_DECODED", RPCrypt.jsonDecode( s) );
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                Log.i("Websocket", "Closed " + s );
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        if( serverHost.equals( prefs.getHost() ) ) {
                            setStatus(STATUS_DEFAULT_SERVER_OFFLINE);
                        }
                        else {
                            setStatus(STATUS_OFFLINE);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Log.i("Websocket", "Error " + e.getMessage());
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        // Errors are reported the same way as closes, so a failed first connect to
                        // the saved host also shows the refresh button.
                        if( serverHost.equals( prefs.getHost() ) ) {
                            setStatus(STATUS_DEFAULT_SERVER_OFFLINE);
                        }
                        else {
                            setStatus(STATUS_OFFLINE);
                        }

                    }
                });

            }
        };

        // connect() starts the client's own thread and returns at once. onOpen or onError reports
        // the outcome later.
        mWebSocketClient.connect();
    }

    /**
     * Offers a reconnect to the saved host when its socket has no connection or a closed one, and
     * always offers to find a new server. Without a network only an error alert is shown.
     */
    public void showRefreshOptions() {
        if( ! isNetworkAvailable() ) {
            SimpleAlert.showErrorAlert(this, getResources().getString( R.string.message_no_network ) );
        }
        else {
            try {
                int index = 0;
                CharSequence[] defaultOptions = new CharSequence[1];
                // Example: with a saved host and a closed socket the array holds two items,
                // reconnect at index 0 and find new server at index 1. Otherwise it holds one
                // item, find new server at index 0.
                if( prefs.hasHost() &&
                        (  mWebSocketClient.getConnection() == null ||
                                ( mWebSocketClient.getConnection() != null && mWebSocketClient.getConnection().isClosed() ) ) ){
                    defaultOptions = new CharSequence[2];

                    String op = MainActivity.this.getResources().getString(R.string.try_to_reconnect );
                    String opStr = String.format( op, prefs.getHost() );
                    defaultOptions[index] = opStr;
                    index++;
                }

                defaultOptions[index] = this.getResources().getString(R.string.find_new_server);

                final CharSequence[] options = defaultOptions;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(this.getResources().getString(R.string.message_choose_an_option));
                builder.setNegativeButton(this.getResources().getString(R.string.cancel), null);
                builder.setItems(options, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is matched by label text. Finding a new server closes the
                        // socket, clears the saved address and starts discovery, but only while a
                        // client exists.
                        if( options[which].equals( MainActivity.this.getResources().getString( R.string.find_new_server ) ) ) {
                            if( mWebSocketClient != null ) {
                                mWebSocketClient.close();
                                prefs.setHost(null);
                                prefs.setPort(null);
                                startServiceDiscovery();
                            }
                        } else {
                            // Reconnects with the current serverHost and serverPort, not with the
                            // values read from Preferences.
                            connectWebSocket();
                        }
                    }
                });

                builder.show();
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }

        }
    }


    public boolean isConnectedAndAuthorized(){
        // True only when a client exists with an open connection and the saved host equals
        // serverHost. The saved host is written only after a successful auth, so this ties the
        // open socket to a host that has passed auth.
        return  mWebSocketClient != null &&
                mWebSocketClient.getConnection().isOpen() &&
                prefs.getHost() != null &&
                prefs.getHost().equals( serverHost );
    }

    public void showUnauthorizedAlert() {
        SimpleAlert.showErrorAlert(this, getResources().getString( R.string.message_server_not_connected_or_unauthorized ) );
    }

    public void showNoNetworkAlert() {
        SimpleAlert.showErrorAlert(this, getResources().getString( R.string.message_no_network_alert ) );
    }

    public void showServerFindActivity() {
        Intent intent = new Intent(this, ServerFindActivity.class);
        // The result arrives in onActivityResult under SERVICE_DISCOVER_REQUEST, which reconnects
        // to the address saved in Preferences.
        startActivityForResult( intent, SERVICE_DISCOVER_REQUEST );
    }

    public void showAboutActivity() {
        Intent intent = new Intent( this, AboutActivity.class );
        startActivity( intent );
    }

    public void createShowcaseTour() {
        // Builds a tip over the scan button that appears after a 400 ms delay, at 70% opacity,
        // with a dismiss button.
        final ShowTipsView showtipActionButton = new ShowTipsBuilder(this)
                .setTarget(mActionButton)
                .setTitle( getString( R.string.showcase_action_button_title ) )
                .setDescription( getString( R.string.showcase_action_button_description ))
                .setDelay( 400 )
                .setTitleColor(Color.RED)
                .setBackgroundColor(Color.BLACK)
                .setCircleColor(Color.GRAY)
                .setButtonText( getString(R.string.got_it ) )
                .build();

        showtipActionButton.setClickable( true );
        showtipActionButton.setAlpha( 0.7f );
        showtipActionButton.setCallback( new ShowTipsViewInterface() {

                    @Override
                    public void gotItClicked() {

                        // The tip fades from full to zero opacity over 400 ms with an accelerating
                        // curve.
                        Animation fadeOut = new AlphaAnimation(1, 0);
                        fadeOut.setInterpolator(new AccelerateInterpolator());
                        fadeOut.setDuration(400);

                        showtipActionButton.setAnimation( fadeOut );
                        fadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The tip is hidden only when the fade ends, so it never vanishes
                                // before the animation finishes.
                                showtipActionButton.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    } } );
        showtipActionButton.show(this);
    }

    public void showBarcodrFullVersion() {
        try {
            // Tries the store app's market scheme first. If no activity handles it, the same
            // listing opens as a web page.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.cybevex.barcodr")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.cybevex.barcodr")));
        }
    }

    public void createRateDialog() {
    }

}
