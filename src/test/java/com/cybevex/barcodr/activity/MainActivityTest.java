package com.cybevex.barcodr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cybevex.barcodr.R;
import com.cybevex.barcodr.entity.Barcode;
import com.cybevex.barcodr.util.Preferences;
import com.cybevex.barcodr.util.RPCrypt;
import com.cybevex.barcodr.util.ServerCheck;
import com.karumi.dexter.Dexter;

import companion.CompanionServer;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Preferences prefs = new Preferences(context);
    private final List<CompanionServer> servers = new ArrayList<>();
    private Realm realm;

    @Before
    public void emptyHistoryAndSetDeviceId() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        realm = Realm.getInstance(new RealmConfiguration.Builder(context).build());
        realm.beginTransaction();
        realm.where(Barcode.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    @After
    public void resetDexterAndStopServers() throws Exception {
        // Dexter keeps its pending request in a static field.
        Field instance = Dexter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (CompanionServer server : servers) {
            shutDown(server);
        }
    }

    /** Java-WebSocket 1.3.0's stop() leaves the port listening until the server's selector is closed. */
    private static void shutDown(CompanionServer server) throws Exception {
        server.stop();
        Field selector = WebSocketServer.class.getDeclaredField("selector");
        selector.setAccessible(true);
        ((Selector) selector.get(server)).close();
    }

    private CompanionServer serve(CompanionServer server) throws Exception {
        servers.add(server);
        server.start();
        waitFor(() -> ServerCheck.isPortOpen("127.0.0.1", server.getPort()));
        return server;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!condition.getAsBoolean());
    }

    private static void waitForStatus(MainActivity activity, String status) throws Exception {
        waitFor(() -> status.equals(((TextView) activity.findViewById(R.id.tv_status)).getText().toString()));
    }

    private MainActivity launchWithSavedServer(int port) {
        prefs.setHost("127.0.0.1");
        prefs.setPort(String.valueOf(port));
        return launch();
    }

    private static long alertsTitled(String title) {
        return ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof AlertDialog
                        && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
                .count();
    }

    private static AlertDialog openSettings(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText submitIp(AlertDialog dialog, String ip) {
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(ip);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return field;
    }

    private MainActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void store(String contents, String format, long updatedAt) {
        realm.beginTransaction();
        Barcode barcode = realm.createObject(Barcode.class);
        barcode.setContents(contents);
        barcode.setFormat(format);
        barcode.setReadTimes(1);
        barcode.setUpdatedAt(new Date(updatedAt));
        realm.commitTransaction();
    }

    @Test
    public void mainScreenShowsStatusAndHistory() {
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.message_no_server_defined),
                ((TextView) activity.findViewById(R.id.tv_status)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_results).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_clear_history).getVisibility());

        store("older", "QRCODE", 1000);
        store("newer", "QRCODE", 2000);
        activity = launch();
        ListView history = (ListView) activity.findViewById(R.id.lv_history);
        assertEquals(2, history.getChildCount());
        assertEquals("newer", ((TextView) history.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_clear_history).getVisibility());
    }

    @Test
    public void connectsToSavedServerAndRecoversWhenItIsLost() throws Exception {
        int port = freePort();
        CompanionServer server = serve(new CompanionServer(port));
        MainActivity activity = launchWithSavedServer(port);
        waitForStatus(activity, activity.getString(R.string.message_online));
        assertTrue(activity.isConnectedAndAuthorized());

        shutDown(server);
        waitForStatus(activity, activity.getString(R.string.message_server_is_offline, "127.0.0.1"));
        View refresh = activity.findViewById(R.id.btn_refresh_server);
        assertEquals(View.VISIBLE, refresh.getVisibility());

        refresh.performClick();
        String unavailable = activity.getString(R.string.service_unavailable);
        waitFor(() -> alertsTitled(unavailable) == 1);

        serve(new CompanionServer(port));
        refresh.performClick();
        waitForStatus(activity, activity.getString(R.string.message_online));
        assertEquals(1, alertsTitled(unavailable));
    }

    @Test
    public void refusedAuthLeavesNoServerDefined() throws Exception {
        int port = freePort();
        serve(new CompanionServer(port) {
            @Override
            public void onMessage(WebSocket conn, String message) {
                try {
                    conn.send(RPCrypt.jsonEncode("{\"method\":\"auth\",\"success\":false}"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        MainActivity activity = launchWithSavedServer(port);
        waitForStatus(activity, activity.getString(R.string.message_no_server_defined));
    }

    @Test
    public void sendFromUnknownDeviceForgetsServerAndStartsDiscovery() throws Exception {
        int port = freePort();
        serve(new CompanionServer(port));
        MainActivity activity = launchWithSavedServer(port);
        waitForStatus(activity, activity.getString(R.string.message_online));

        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
        activity.sendBarcodeContent("4006381333931");
        ShadowNsdManager nsd = Shadow.extract(activity.getSystemService(Context.NSD_SERVICE));
        String unauthorized = activity.getString(R.string.message_device_unauthorized);
        waitFor(() -> nsd.getDiscoveryListeners("_http._tcp.") != null
                && unauthorized.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.hasHost());
    }

    @Test
    public void typedIpConnectsToServerOnDefaultPort() throws Exception {
        serve(new CompanionServer(31987));
        MainActivity activity = launch();
        submitIp(openSettings(activity), "127.0.0.1");
        waitForStatus(activity, activity.getString(R.string.message_online));
        assertEquals("127.0.0.1", prefs.getHost());
        assertEquals("31987", prefs.getPort());
    }

    @Test
    public void typedIpIsRefusedWhenInvalidOrWhenNothingListens() throws Exception {
        MainActivity activity = launch();
        AlertDialog dialog = openSettings(activity);
        EditText field = submitIp(dialog, "192.168.0.256");
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.message_invalid_ip), String.valueOf(field.getError()));

        submitIp(dialog, "127.0.0.1");
        assertFalse(dialog.isShowing());
        String notRunning = activity.getString(R.string.message_server_not_running_for_ip);
        waitFor(() -> notRunning.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(prefs.hasHost());
    }
}
