// Stand-in for the companion desktop server, which is not rebuilt here: a small WebSocket server on
// port 31987 (or the port given) that speaks the app's protocol. Every message, both ways, is JSON
// in the AES-256 RNCryptor format with the app's key, carried as Base64 without line wraps.
package companion;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public class CompanionServer extends WebSocketServer {

    private static final char[] KEY = "YOUR_ENCRYPTION_KEY".toCharArray();

    /** The ids of the devices that have authenticated. */
    private final Set<String> devices = ConcurrentHashMap.newKeySet();

    public CompanionServer(int port) {
        super(new InetSocketAddress(port));
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 31987;
        new CompanionServer(port).start();
        System.out.println("Listening on port " + port);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            byte[] plaintext = new AES256JNCryptor().decryptData(Base64.getDecoder().decode(message), KEY);
            JSONObject request = new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
            String method = request.getString("method");
            String did = request.optString("did");
            JSONObject answer = new JSONObject().put("method", method);
            if (method.equals("auth")) {
                devices.add(did);
                System.out.println("Authenticated " + request.optString("name") + " (" + did + ")");
                answer.put("success", true);
            } else if (devices.contains(did)) {
                System.out.println(request.getString("data"));
                answer.put("success", true);
            } else {
                answer.put("success", false).put("code", 401);
            }
            byte[] ciphertext = new AES256JNCryptor().encryptData(answer.toString().getBytes(StandardCharsets.UTF_8), KEY);
            conn.send(Base64.getEncoder().encodeToString(ciphertext));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("Connected " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("Closed " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        e.printStackTrace();
    }
}
