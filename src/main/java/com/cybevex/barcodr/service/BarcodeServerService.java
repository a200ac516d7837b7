/*
 * Sends scanned text to a server at an address and port held in this object. sendData encrypts the
 * text with AES256JNCryptor under a fixed password, Base64-encodes it and posts it as text/plain;
 * isAlive posts an empty request to the same URL so the handler can judge reachability. Both build
 * the URL from getServerHostAddress, so the server must be set before either is called. Replies
 * arrive asynchronously through the handler passed in.
 */
package com.cybevex.barcodr.service;

import android.content.Context;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public class BarcodeServerService {

    private Context ctx;
    private AsyncHttpClient httpClient;

    private String serverAddr;
    private int serverPort;

    public BarcodeServerService(Context ctx) {
        // Each address carries its port, so the client's default ports are never used.
        this.httpClient = new AsyncHttpClient();
        this.ctx = ctx;
    }

    public BarcodeServerService(Context ctx, String serverAddr, int serverPort) {
        setServer(serverAddr, serverPort);

        // same port for HTTP and HTTPS
        this.httpClient = new AsyncHttpClient(serverPort, serverPort);

        this.ctx = ctx;
    }

    /**
     * If encryption fails, the CryptorException is thrown before any request is made, so nothing
     * is posted.
     */
    public void sendData(String contents, ResponseHandlerInterface responseHandler) throws CryptorException {
        JNCryptor cryptor = new AES256JNCryptor();
        // The text is encoded with the platform default charset.
        byte[] plaintext = contents.getBytes();
        String password = "PASSWORD_PLACEHOLDER";

        // encrypted payload is sent as Base64 without line breaks
        byte[] ciphertext = Base64.encode(cryptor.encryptData(plaintext, password.toCharArray()), Base64.NO_WRAP);

        ByteArrayEntity entity = new ByteArrayEntity(ciphertext);

        httpClient.post(ctx, getServerHostAddress(), entity, "text/plain", responseHandler);
    }

    public void isAlive(ResponseHandlerInterface responseHandler) {

        httpClient.post(getServerHostAddress(), responseHandler);
    }

    public String getServerHostAddress() {
        return "http://" + getServerAddr() + ":" + getServerPort();
    }

    public void setServer(String addr, int port) {
        this.serverAddr = addr;
        this.serverPort = port;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public boolean hasServer() {
        // A server counts as set when an address exists and the port is not -1.
        return (getServerAddr() != null && getServerPort() != -1);
    }
}
