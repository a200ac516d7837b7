/*
 * Robolectric tests that drive MainActivity and the screens it starts, end to end. A real
 * companion WebSocket server runs on a local port and is saved as the app's host. Each test clicks
 * through the UI and idles the main looper until the expected status or dialog appears. Before
 * each test the Realm history is emptied and the device id is fixed, and System.out is captured so
 * the server's printed lines count as received codes. Afterwards Dexter's static state is cleared
 * and every served server is shut down.
 */
package com.cybevex.barcodr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cybevex.barcodr.R;
import com.cybevex.barcodr.entity.Barcode;
import com.cybevex.barcodr.util.Preferences;
import com.cybevex.barcodr.util.RPCrypt;
import com.cybevex.barcodr.util.ServerCheck;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;

import companion.CompanionServer;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;

import net.frederico.showtipsview.ShowTipsView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.Selector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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

    /**
     * The application context is shared by prefs, the Realm configuration and the secure settings,
     * so values written here are what the activities read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Tests write the host and port here before launch and read back what the activity saved.
     */
    private final Preferences prefs = new Preferences(context);
    private final List<CompanionServer> servers = new ArrayList<>();
    private Realm realm;
    /**
     * The real console, kept so it can be restored after each test.
     */
    private final PrintStream console = System.out;
    /**
     * Collects everything the companion server prints; received splits it into lines.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void emptyHistoryAndSetDeviceId() {
        // Every test starts as "device-1", the id under which launchOnline reaches the online
        // status; one test later switches to other ids.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        realm = Realm.getInstance(new RealmConfiguration.Builder(context).build());
        // Deleting every Barcode row inside a transaction gives each test an empty history,
        // whatever earlier tests stored.
        realm.beginTransaction();
        realm.where(Barcode.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        // Autoflush makes each printed line visible to received as soon as the server writes it.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void resetDexterAndStopServers() throws Exception {
        // Dexter keeps its pending request in a static field.
        Field instance = Dexter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The static field takes a null receiver and is reset to null, so the next test's
        // permission request starts fresh.
        instance.set(null, null);
        for (CompanionServer server : servers) {
            shutDown(server);
        }
        System.setOut(console);
    }

    /**
     * Java-WebSocket 1.3.0's stop() can deadlock with a connection that is closing at the same
     * time, so the connections are closed first; and it leaves the port listening until the
     * server's selector is closed.
     */
    private static void shutDown(CompanionServer server) throws Exception {
        List<WebSocket> open;
        synchronized (server.connections()) {
            // The snapshot is taken under the collection's lock so that closing connections, which
            // removes them from it, does not change the list being looped over.
            open = new ArrayList<>(server.connections());
        }
        for (WebSocket connection : open) {
            connection.close();
        }
        // Waits until every close handshake has finished before stop() is called.
        waitFor(() -> server.connections().isEmpty());
        server.stop();
        Field selector = WebSocketServer.class.getDeclaredField("selector");
        selector.setAccessible(true);
        ((Selector) selector.get(server)).close();
    }

    private CompanionServer serve(CompanionServer server) throws Exception {
        // The server is recorded before start, so it is shut down even if start or the wait below
        // fails.
        servers.add(server);
        server.start();
        // start() returns before the socket listens, so this waits until a connection to the port
        // succeeds.
        waitFor(() -> ServerCheck.isPortOpen("127.0.0.1", server.getPort()));
        return server;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed on return, so the server
        // can bind to the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls every 20 ms for up to 10 s. Each pass idles the main looper, so work posted from
     * server and discovery threads runs. The loop always idles at least once, even if the
     * condition already holds, and fails with "timed out" once the deadline passes.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!condition.getAsBoolean());
    }

    private static void waitForStatus(MainActivity activity, String status) throws Exception {
        // Compares the status text exactly, so a formatted message must be built with the same
        // arguments, such as the host.
        waitFor(() -> status.equals(((TextView) activity.findViewById(R.id.tv_status)).getText().toString()));
    }

    private MainActivity launchWithSavedServer(int port) {
        // The server is saved before launch, so MainActivity finds it on create and connects
        // without any dialog.
        prefs.setHost("127.0.0.1");
        prefs.setPort(String.valueOf(port));
        return launch();
    }

    /** Serves the companion server, saves it as the app's server and starts the app, waiting until it is online. */
    private MainActivity launchOnline(CompanionServer server) throws Exception {
        serve(server);
        MainActivity activity = launchWithSavedServer(server.getPort());
        waitForStatus(activity, activity.getString(R.string.message_online));
        return activity;
    }

    /**
     * Counts every AlertDialog shown so far with this title, including dismissed ones, so a
     * repeated alert raises the count.
     */
    private static long alertsTitled(String title) {
        return ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof AlertDialog
                        && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
                .count();
    }

    private static AlertDialog openSettings(MainActivity activity) {
        // The settings item opens the IP prompt, and idling lets the dialog show before it is
        // fetched as the latest one.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText submitIp(AlertDialog dialog, String ip) {
        // The prompt's only view is the IP field.
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(ip);
        // Clicks the positive button directly, which runs the validation listener rather than the
        // dialog's default close.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return field;
    }

    private MainActivity launch() {
        // Starts with the package's launcher intent, as the home screen would.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume, so the connection and the
        // tutorial check have begun before it returns.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The next intent that the activity started for this class name or this data, skipping the others. */
    private static Intent nextStarted(Activity activity, String target) {
        // Reading the queue consumes it: intents skipped here are gone for later calls.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Explicit intents match on the class name; implicit ones, such as the market link,
            // match on their data string.
            if (target.equals(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString())) {
                return intent;
            }
        }
        return null;
    }

    private static NsdServiceInfo service(String name) {
        // Only name and type are set, as discovery reports them; host and port come with the
        // resolve.
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType("_http._tcp.");
        return service;
    }

    /**
     * Plays the network: discovery finds another service and the companion server, and the
     * companion server, the only one to be resolved, is on this machine at the port.
     */
    private static void announce(Context activity, int port) throws Exception {
        ShadowNsdManager nsd = Shadow.extract(activity.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo other = service("OtherServer");
        NsdServiceInfo companion = service("RPNetworkBarcodeScannerServer");
        // Every listener browsing the type receives both services, so whichever screen is browsing
        // sees them.
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners("_http._tcp.")) {
            listener.onServiceFound(other);
            listener.onServiceFound(companion);
        }
        // The other service was never resolved, which proves the name filter.
        assertNull(nsd.getResolveListeners(other));
        List<NsdManager.ResolveListener> resolving = nsd.getResolveListeners(companion);
        companion.setHost(InetAddress.getByAddress("companion", new byte[] {127, 0, 0, 1}));
        companion.setPort(port);
        // Earlier announces leave older resolve listeners registered, so the latest one, from this
        // round, is answered.
        resolving.get(resolving.size() - 1).onServiceResolved(companion);
        // Idling runs the UI-thread work that the resolve callback posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the companion server in the ServerFindActivity that the activity started and hands it the result. */
    private static void findServer(Activity activity, int port) throws Exception {
        Intent find = nextStarted(activity, ServerFindActivity.class.getName());
        ServerFindActivity finder = Robolectric.buildActivity(ServerFindActivity.class, find).setup().get();
        announce(finder, port);
        ListView servers = (ListView) finder.findViewById(R.id.lv_servers);
        // Exactly one row: the other service was filtered out and the companion was added once.
        assertEquals(1, servers.getChildCount());
        assertEquals("companion", ((TextView) servers.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) servers.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        shadowOf(servers).performItemClick(0);
        assertTrue(finder.isFinishing());
        // The finder returns RESULT_OK with no data; the host and port are already in prefs.
        shadowOf(activity).receiveResult(find, shadowOf(finder).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TutorialActivity openTutorialOnLastPage(MainActivity activity) {
        Intent intent = nextStarted(activity, TutorialActivity.class.getName());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        TextView title = (TextView) tutorial.findViewById(R.id.viewflowindic);
        View pages = tutorial.findViewById(R.id.viewflow);
        // The indicator's title is checked on each page before swiping. The third swipe has no
        // next page, so the title stays "3 de 3".
        for (String page : new String[] {"1 de 3", "2 de 3", "3 de 3"}) {
            assertEquals(page, title.getText().toString());
            long now = SystemClock.uptimeMillis();
            // Each swipe presses at x 250, moves to 150 and lifts at 50, all at y 100: a 200-pixel
            // drag to the left, which turns one page.
            for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 250}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_UP, 50}}) {
                pages.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], step[1], 100, 0));
            }
        }
        assertEquals("3 de 3", title.getText().toString());
        return tutorial;
    }

    private void store(String contents, String format, long updatedAt) {
        realm.beginTransaction();
        Barcode barcode = realm.createObject(Barcode.class);
        barcode.setContents(contents);
        barcode.setFormat(format);
        // Every stored code counts as read once. The updatedAt time in milliseconds decides its
        // place in the history.
        barcode.setReadTimes(1);
        barcode.setUpdatedAt(new Date(updatedAt));
        realm.commitTransaction();
    }

    /** How many times the companion server printed this data as received. */
    private long received(String data) {
        // Only whole lines equal to the data count, so a code sent twice gives 2 and a longer line
        // holding it gives 0.
        return Arrays.stream(printed.toString().split("\n")).filter(data::equals).count();
    }

    /** Plays the camera: the reader that the activity opened reads this code and hands it back. */
    private static void read(MainActivity activity, String contents, BarcodeFormat format) {
        Intent open = nextStarted(activity, BarcodeReaderActivity.class.getName());
        // Built without setup, so onCreate never runs and no camera opens; handleResult does not
        // need the scanner view.
        BarcodeReaderActivity reader = Robolectric.buildActivity(BarcodeReaderActivity.class, open).get();
        Result result = new Result();
        result.setContents(contents);
        result.setBarcodeFormat(format);
        reader.handleResult(result);
        // Hands the reader's result code and extras back to the activity, as if it had returned.
        shadowOf(activity).receiveResult(open, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenShowsStatusAndHistoryThatClearEmptiesOnYes() {
        MainActivity activity = launch();
        // With nothing saved, the status shows that no server is defined, the empty-history text
        // shows and the clear button is hidden.
        assertEquals(activity.getString(R.string.message_no_server_defined),
                ((TextView) activity.findViewById(R.id.tv_status)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_results).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_clear_history).getVisibility());

        store("older", "QRCODE", 1000);
        store("newer", "QRCODE", 2000);
        // A relaunch loads the two stored codes into the history.
        activity = launch();
        ListView history = (ListView) activity.findViewById(R.id.lv_history);
        assertEquals(2, history.getChildCount());
        // Newest first: the row stored at 2000 comes before the one at 1000.
        assertEquals("newer", text(history.getChildAt(0), R.id.title));
        View clear = activity.findViewById(R.id.btn_clear_history);
        assertEquals(View.VISIBLE, clear.getVisibility());

        clear.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_confirm_clear), String.valueOf(shadowOf(ask).getMessage()));
        // Confirming the dialog empties both Realm and the adapter and brings back the
        // empty-history text.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, realm.where(Barcode.class).findAll().size());
        assertEquals(0, history.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_results).getVisibility());
    }

    @Test
    public void scanWithoutAuthorizedConnectionShowsAlert() {
        MainActivity activity = launch();
        // Scanning with no authorized connection shows an alert instead of opening the reader.
        activity.findViewById(R.id.btn_show_scanner).performClick();
        assertEquals(activity.getString(R.string.message_server_not_connected_or_unauthorized),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void scanAsksForTheCameraThenStoresAndSendsQrCodesOnly() throws Exception {
        // The start's network request is granted at once, so the scan's camera request is the one that asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = launchOnline(new CompanionServer(freePort()));
        View scan = activity.findViewById(R.id.btn_show_scanner);
        scan.performClick();
        // Dexter asks for the camera through its own activity. The permissions are granted first,
        // so building that activity completes the request and the reader opens.
        Intent ask = nextStarted(activity, DexterActivity.class.getName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(DexterActivity.class, ask).setup();
        read(activity, "https://cybevex.com", BarcodeFormat.QRCODE);
        waitFor(() -> received("https://cybevex.com") == 1);
        scan.performClick();
        read(activity, "second", BarcodeFormat.QRCODE);

        scan.performClick();
        // In the lite build a format other than QR is refused with an alert whose positive button
        // opens the market page. The code is neither sent nor stored.
        read(activity, "4006381333931", BarcodeFormat.EAN13);
        AlertDialog lite = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_barcode_format_not_available), String.valueOf(shadowOf(lite).getMessage()));
        lite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(nextStarted(activity, "market://details?id=com.cybevex.barcodr"));

        scan.performClick();
        // Reading the same code again sends it again and raises its count to 2. It is listed once,
        // at the top.
        read(activity, "https://cybevex.com", BarcodeFormat.QRCODE);
        waitFor(() -> received("https://cybevex.com") == 2);
        assertEquals(1, received("second"));
        assertEquals(0, received("4006381333931"));
        ListView history = (ListView) activity.findViewById(R.id.lv_history);
        // Two rows: the two QR codes. The EAN13 code was never stored.
        assertEquals(2, history.getChildCount());
        assertEquals("https://cybevex.com", text(history.getChildAt(0), R.id.title));
        assertEquals("Scanned 2x - QRCODE", text(history.getChildAt(0), R.id.subtitle));
        assertEquals("Scanned 1x - QRCODE", text(history.getChildAt(1), R.id.subtitle));
    }

    @Test
    public void historyRowResendsAndDeletesUntilTheListIsEmpty() throws Exception {
        store("https://cybevex.com/a-long-address-to-cut", "QRCODE", 1000);
        store("4006381333931", "EAN13", 2000);
        MainActivity activity = launchOnline(new CompanionServer(freePort()));
        ListView history = (ListView) activity.findViewById(R.id.lv_history);
        View row = history.getChildAt(1);
        // Long contents are cut to 30 characters followed by "...".
        assertEquals("https://cybevex.com/a-long-add...", text(row, R.id.title));
        assertEquals("Scanned 1x - QRCODE", text(row, R.id.subtitle));
        // The row icon follows the stored format: a QR icon for QRCODE and a barcode icon for
        // EAN13.
        assertEquals(R.drawable.ic_list_qrcode_black, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_list_barcode_black, shadowOf(((ImageView) history.getChildAt(0).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        shadowOf(history).performItemClick(1);
        // In the row's options, the first item resends the code.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> received("https://cybevex.com/a-long-address-to-cut") == 1);

        for (int left = 1; left >= 0; left--) {
            shadowOf(history).performItemClick(0);
            // The second item deletes the code. Row 0 is deleted twice, leaving 1 row and then 0,
            // in Realm and in the list.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(left, realm.where(Barcode.class).findAll().size());
            assertEquals(left, history.getChildCount());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_results).getVisibility());
    }

    @Test
    public void connectsToSavedServerAndRecoversWhenItIsLost() throws Exception {
        CompanionServer server = new CompanionServer(freePort());
        MainActivity activity = launchOnline(server);
        int port = server.getPort();
        assertTrue(activity.isConnectedAndAuthorized());

        shutDown(server);
        // Once the server is down, the status names the lost host and the refresh button appears.
        waitForStatus(activity, activity.getString(R.string.message_server_is_offline, "127.0.0.1"));
        View refresh = activity.findViewById(R.id.btn_refresh_server);
        assertEquals(View.VISIBLE, refresh.getVisibility());

        refresh.performClick();
        String unavailable = activity.getString(R.string.service_unavailable);
        // A refresh while nothing listens shows one service-unavailable alert.
        waitFor(() -> alertsTitled(unavailable) == 1);

        serve(new CompanionServer(port));
        refresh.performClick();
        waitForStatus(activity, activity.getString(R.string.message_online));
        // With the server back on the same port, the refresh connects and no further alert is
        // shown, so the count stays 1.
        assertEquals(1, alertsTitled(unavailable));
    }

    @Test
    public void refusedAuthLeavesNoServerDefined() throws Exception {
        int port = freePort();
        serve(new CompanionServer(port) {
            @Override
            public void onMessage(WebSocket conn, String message) {
                try {
                    // Every message, including the auth request, gets a failed auth reply in the
                    // encoding the app reads.
                    conn.send(RPCrypt.jsonEncode("{\"method\":\"auth\",\"success\":false}"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        MainActivity activity = launchWithSavedServer(port);
        // After the refused auth the status goes back to no server defined.
        waitForStatus(activity, activity.getString(R.string.message_no_server_defined));
    }

    @Test
    public void sendFromUnknownDeviceForgetsServerAndDiscoveryFindsItAgain() throws Exception {
        CompanionServer server = new CompanionServer(freePort());
        MainActivity activity = launchOnline(server);
        int port = server.getPort();
        ShadowNsdManager nsd = Shadow.extract(activity.getSystemService(Context.NSD_SERVICE));
        String unauthorized = activity.getString(R.string.message_device_unauthorized);

        // A second unknown device after the first round browses again and offers the server once.
        for (int round = 1; round <= 2; round++) {
            // Switches to an id the server does not know: "device-2", then "device-3".
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + (round + 1));
            activity.sendBarcodeContent("4006381333931");
            // The refused send forgets the host, shows the unauthorized toast and starts browsing;
            // the test waits for all three.
            waitFor(() -> nsd.getDiscoveryListeners("_http._tcp.") != null
                    && unauthorized.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(prefs.hasHost());

            announce(activity, port);
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(chooser.isShowing());
            assertEquals(activity.getString(R.string.message_available_servers), String.valueOf(shadowOf(chooser).getTitle()));
            // The chooser lists only the companion server, as its name and address.
            assertEquals(Arrays.asList("companion (127.0.0.1)"), Arrays.asList(shadowOf(chooser).getItems()));
            shadowOf(chooser).clickOnItem(0);
            waitForStatus(activity, activity.getString(R.string.message_online));
            assertEquals("127.0.0.1", prefs.getHost());

            // Found again, the server is now the saved host: it is reconnected and discovery stops.
            announce(activity, port);
            // Each round leaves one more open connection: 2 after round 1 and 3 after round 2.
            int connections = round + 1;
            waitFor(() -> server.connections().size() == connections);
            assertNull(nsd.getDiscoveryListeners("_http._tcp."));
        }
    }

    @Test
    public void typedIpConnectsToServerOnDefaultPort() throws Exception {
        // The server runs on 31987, the port that a typed IP is saved with.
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

        // A valid IP closes the dialog. Since no server is started, the not-running alert follows
        // and the host is not saved.
        submitIp(dialog, "127.0.0.1");
        assertFalse(dialog.isShowing());
        String notRunning = activity.getString(R.string.message_server_not_running_for_ip);
        waitFor(() -> notRunning.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(prefs.hasHost());
    }

    @Test
    public void menuRefreshFindsTheCompanionServerAndConnects() throws Exception {
        int port = freePort();
        serve(new CompanionServer(port));
        MainActivity activity = launch();
        // The refresh item opens ServerFindActivity, where the companion server is picked and the
        // app then connects.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        findServer(activity, port);
        assertEquals("127.0.0.1", prefs.getHost());
        waitForStatus(activity, activity.getString(R.string.message_online));
    }

    @Test
    public void menuRefreshWithoutNetworkShowsAlert() {
        MainActivity activity = launch();
        // With no active network, refresh shows an alert and ServerFindActivity is not started.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(activity.getString(R.string.message_no_network_alert),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertNull(nextStarted(activity, ServerFindActivity.class.getName()));
    }

    @Test
    public void firstStartOpensTutorialOnceWithTipOverScanButton() {
        MainActivity activity = launch();
        assertNotNull(nextStarted(activity, TutorialActivity.class.getName()));
        // The tip appears after a delay, which this idle covers. It is the last view added to the
        // decor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        ShowTipsView tip = (ShowTipsView) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(activity.getString(R.string.showcase_action_button_title), ((TextView) tip.getChildAt(0)).getText().toString());
        assertEquals(activity.getString(R.string.showcase_action_button_description), ((TextView) tip.getChildAt(1)).getText().toString());
        assertEquals(activity.getString(R.string.got_it), ((TextView) tip.getChildAt(2)).getText().toString());

        // The third child is the "got it" button. Pressing it hides the tip, and a second launch
        // no longer opens the tutorial.
        tip.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, tip.getVisibility());

        assertNull(nextStarted(launch(), TutorialActivity.class.getName()));
    }

    @Test
    public void tutorialEndsWithTypedIpThenConnectsAndOffersFullVersion() throws Exception {
        serve(new CompanionServer(31987));
        MainActivity activity = launch();
        TutorialActivity tutorial = openTutorialOnLastPage(activity);
        // The second button opens the IP prompt.
        tutorial.findViewById(R.id.btn_second).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        EditText field = (EditText) ((ViewGroup) prompt.findViewById(R.id.custom)).getChildAt(0);
        View ok = prompt.findViewById(android.R.id.button1);
        field.setText("10.0.0.300");
        ok.performClick();
        assertEquals(activity.getString(R.string.message_invalid_ip), String.valueOf(field.getError()));
        assertFalse(tutorial.isFinishing());

        field.setText("127.0.0.1");
        ok.performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        shadowOf(activity).receiveResult(tutorial.getIntent(), Activity.RESULT_OK, null);
        // The lite alert is captured before waiting, because later dialogs could become the latest
        // one.
        AlertDialog lite = ShadowAlertDialog.getLatestAlertDialog();
        waitForStatus(activity, activity.getString(R.string.message_online));
        // A typed IP is always saved with the fixed port "31987".
        assertEquals("31987", prefs.getPort());

        assertEquals(activity.getString(R.string.message_barcodr_lite), String.valueOf(shadowOf(lite).getMessage()));
        lite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(nextStarted(activity, "market://details?id=com.cybevex.barcodr"));
    }

    @Test
    public void tutorialEndsWhenAServerIsFound() throws Exception {
        TutorialActivity tutorial = openTutorialOnLastPage(launch());
        tutorial.findViewById(R.id.btn_first).performClick();
        // Discovery reports port 31987 here, but nothing needs to listen: picking the server is
        // enough to finish the tutorial with RESULT_OK.
        findServer(tutorial, 31987);
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
    }

    @Test
    public void aboutShowsNameAndWebsite() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent about = nextStarted(activity, AboutActivity.class.getName());
        View screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get().findViewById(android.R.id.content);
        // Each text must appear exactly once on the about screen.
        for (String text : new String[] {"Barcodr", "www.cybevex.com"}) {
            ArrayList<View> found = new ArrayList<>();
            screen.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(text, 1, found.size());
        }
    }
}
