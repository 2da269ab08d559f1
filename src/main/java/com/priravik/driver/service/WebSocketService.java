/*
 * Bound service that keeps one OkHttp WebSocket to the URL held in TrackingStore, sending the
 * token in the query string and headers. The client calls connect and disconnect through
 * LocalBinder. Each text message is rebroadcast as a package-local intent. A failure clears the
 * socket and reconnects, limited by reconnectAttempts, and a successful open resets that count.
 */
package com.priravik.driver.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.data.DriverHelper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import ru.priravik.ipc.Logger;

public class WebSocketService extends Service implements AppConstants {

    public class LocalBinder extends Binder {
        public WebSocketService getService() {
            return WebSocketService.this;
        }
    }

    private WebSocket socket;

    private class ServiceSocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            Logger.debug(null, "ws is open");
            // A successful open restores the full retry budget.
            reconnectAttempts = 0;
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {

            super.onMessage(webSocket, bytes);
            Logger.debug(null, "ws received data: " + bytes);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            Logger.debug(null, "ws received message: " + text);
            // A server-sent close command; the text is still broadcast after disconnecting.
            if ("&CLOSE_SOCKET".equals(text)) {
                disconnect();
            }

            sendBroadcastMessage(text);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            // Clearing the socket lets connect build a new one, unless the attempt limit has been
            // reached.
            socket = null;
            connect();
            sendBroadcastMessage("update");
            Logger.debug(null, "ws failure. Exception message: " + t.getMessage());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            disconnect();
            sendBroadcastMessage("websocket_closes");
            Logger.debug(null, "ws closing");
        }
    }

    private void sendBroadcastMessage(String text) {
        final Intent intent = new Intent(getPackageName() + ".action_websocket");
        intent.setPackage(getPackageName());
        intent.putExtra("websocket_message", text);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    private int reconnectAttempts = 0;

    public void connect() {
        // Permits at most three connects between resets: attempts go 0→1, 1→2 and 2→3, and at 3
        // the call is refused.
        if ((socket == null) && !TextUtils.isEmpty(TrackingStore.webSocketUrl) && (reconnectAttempts <= 2)) {
            Logger.debug(null, "ws create connection");

            final String url = TrackingStore.webSocketUrl + "?t=" + DriverHelper.getToken();
            // readTimeout 0 disables the read timeout so an idle socket stays open, and the ping
            // interval from TrackingStore keeps checking the link.
            final OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .pingInterval(TrackingStore.getPingInterval(), TimeUnit.MILLISECONDS)
                    .build();
            final Request request = new Request.Builder()
                    .url(url)
                    .addHeader("driver", TrackingStore.driverId == null ? "" : TrackingStore.driverId)
                    .addHeader("token", DriverHelper.getToken() == null ? "" : DriverHelper.getToken())
                    .build();
            socket = client.newWebSocket(request, new ServiceSocketListener());
            reconnectAttempts++;

            //  shutting down an executor
            client.dispatcher().executorService().shutdown();

        }
    }

    public void disconnect() {
        if (socket != null) {
            // 1000 is the normal-closure status code.
            socket.close(1000, "disconnect");
            socket = null;
            // Resetting gives the next connect a full retry budget.
            reconnectAttempts = 0;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service stops itself at once unless DriverApplication.isAppClosing is set.
        if (!DriverApplication.isAppClosing){
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug(null, "ws service destroy");
        super.onDestroy();
        // Closes any open socket when the service is destroyed.
        disconnect();
    }
}
