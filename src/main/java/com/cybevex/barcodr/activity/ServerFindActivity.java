/*
 * Browses the network for the companion server and lets the user pick it. onCreate starts DNS-SD
 * discovery for "_http._tcp.". Found services are filtered by type and name, then resolved. Each
 * resolved service is added to the adapter's list on the UI thread, where the list click also
 * reads that list. A click stores the chosen host and port in Preferences and ends the activity.
 * onDestroy stops discovery only if it started.
 */
package com.cybevex.barcodr.activity;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cybevex.barcodr.R;
import com.cybevex.barcodr.adapter.ServerListAdapter;
import com.cybevex.barcodr.util.Preferences;

import java.util.ArrayList;

/**
 * Lists the companion servers that service discovery resolves. A pick saves its host and port and
 * returns RESULT_OK.
 */
public class ServerFindActivity extends AppCompatActivity {

    public static final String TAG = "ServerFindActivity";

    private NsdManager mNsdManager;
    /**
     * Set to null when discovery fails to start, which tells onDestroy there is nothing to stop.
     */
    private NsdManager.DiscoveryListener mDiscoveryListener;
    /**
     * Starts empty. It is filled only from the resolve callback and read by the click listener,
     * both on the UI thread.
     */
    private ServerListAdapter listViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_find);

        ListView serverListView = (ListView) findViewById(R.id.lv_servers);
        // The searching text stays visible until the first resolved service is added to the list.
        serverListView.setEmptyView(findViewById(R.id.tv_searching));
        listViewAdapter = new ServerListAdapter(new ArrayList<NsdServiceInfo>(), this);
        serverListView.setAdapter(listViewAdapter);
        serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                NsdServiceInfo service = listViewAdapter.getItem(position);
                Preferences prefs = new Preferences(ServerFindActivity.this);
                prefs.setHost(service.getHost().getHostAddress());
                prefs.setPort(Integer.toString(service.getPort()));
                // The result is set before finish() so the caller receives RESULT_OK. Leaving with
                // Back gives the default cancelled result and saves nothing.
                setResult(RESULT_OK);
                finish();
            }
        });

        mNsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        mDiscoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d(TAG, "Service discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // The same type and name that MainActivity accepts.
                if (service.getServiceType().equals("_http._tcp.") &&
                        service.getServiceName().equals("RPNetworkBarcodeScannerServer")) {
                    // A discovered service has no host or port yet, so each match is resolved
                    // first, and only resolved services are listed.
                    mNsdManager.resolveService(service, new NsdManager.ResolveListener() {
                        @Override
                        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                            // A failed resolve is only logged, so that service never appears in
                            // the list.
                            Log.e(TAG, "Resolve failed" + errorCode);
                        }

                        @Override
                        public void onServiceResolved(final NsdServiceInfo serviceInfo) {
                            // Looks the host name up here, off the UI thread, where the list reads
                            // it.
                            serviceInfo.getHost().getHostName();
                            // Discovery callbacks run off the UI thread, so the list and the
                            // adapter are only changed inside this posted runnable.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The contains check keeps a service that is resolved again
                                    // from being listed twice.
                                    if (!listViewAdapter.getLista().contains(serviceInfo)) {
                                        listViewAdapter.getLista().add(serviceInfo);
                                        // The notify call redraws the list, which also hides the
                                        // searching view once there is a row.
                                        listViewAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                // A lost service is only logged; its row stays in the list.
                Log.e(TAG, "service lost" + service);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "Discovery stopped: " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                // Nulling the listener keeps onDestroy from stopping a discovery that never
                // started.
                mDiscoveryListener = null;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
            }
        };
        // Discovery starts as soon as the screen is created and runs until onDestroy.
        mNsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check relies on onStartDiscoveryFailed having nulled the listener when the start
        // failed.
        if (mDiscoveryListener != null) {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
        }
    }
}
