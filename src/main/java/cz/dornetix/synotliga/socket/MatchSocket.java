/*
 * Keeps one Socket.IO websocket that follows a single match. The constructor connects at once, and
 * onMessage then does three things: it answers pings, it answers the server's "select room" event
 * with a command for the match_basic feed (mode 0) or the match_short_events feed (mode 1), and it
 * hands each "new data" payload to the listener. onFailure retries the connection and onOpen
 * resets the retry count. close drops the socket and, when permanent, the listener.
 */
package cz.dornetix.synotliga.socket;

import cz.dornetix.data.DataManager;
import cz.dornetix.synotliga.model.Match;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public class MatchSocket extends WebSocketListener {
    /**
     * Set to null by a permanent close; a null listener stops pongs, data delivery and reconnects.
     */
    private SocketManager.MatchSocketListener listener;
    private final Match match;
    /**
     * Null until connect runs and again after a failure or close; isConnected and onMessage test
     * it.
     */
    private WebSocket webSocket;
    private final int mode;
    /**
     * Zero means no activity limit; any earlier nonzero time makes the socket close for good after
     * its next handled message.
     */
    private long lastActivity;
    private int retryCount = 0;
    
    MatchSocket(Match match, int mode, SocketManager.MatchSocketListener listener) {
        this.match = match;
        this.mode = mode;
        this.listener = listener;
        connect();
    }
    
    private void connect() {
        // EIO=3 selects Engine.IO protocol version 3 over the websocket transport, and this
        // listener receives every callback of the new socket.
        Request request = new Request.Builder().url("wss://ws1.sockets.example/socket.io/?EIO=3&transport=websocket").build();
        webSocket = DataManager.getClient().newWebSocket(request, this);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        this.webSocket = null;
        // Reconnect up to three times, waiting 10 seconds before each attempt
        if (this.retryCount < 3) {
            // onFailure runs again for each failed attempt, so at most three reconnects follow one
            // drop until onOpen resets the count.
            this.retryCount++;
            try {
                Thread.sleep(10000);
            } catch (Exception ignore) {}
            // A socket closed permanently or dropped during the wait has no listener and stays
            // closed.
            if (this.listener != null) {
                this.connect();
            }
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        try {
            SocketMessage message = new SocketMessage(text);
            // Messages that arrive after close or a failure cleared the socket are ignored.
            if (this.webSocket != null) {
                // Socket.IO ping (2) is answered with a pong (3)
                if (message.getCode() == 2) {
                    if (this.listener != null) {
                        this.webSocket.send(Integer.toString(3));
                    }
                    
                } else if (message.getCode() == 42 && message.getEvent() != null) {
                    if (message.getEvent().equals("select room")) {
                        if (this.mode == 0) {
                            // Sends an event packet, code 42, with the event name and the match id
                            // as its argument, e.g. 42["set match_basic id","123"] for match 123.
                            String cmd = "42[\"set match_basic id\",\"" + this.match.getId() + "\"]";
                            this.webSocket.send(cmd);
                        } else if (this.mode == 1) {
                            String cmd = "42[\"set match_short_events id\",\"" + this.match.getId() + "\"]";
                            this.webSocket.send(cmd);
                        }
                        
                    } else if (message.getEvent().equals("new data")) {
                        String payload = message.getPayload();
                        if (payload != null) {
                            // Parse errors here, as anywhere in this method, are swallowed and the
                            // message is dropped.
                            JSONObject object = new JSONObject(payload);
                            if (this.listener != null) {
                                this.listener.onNewData(this.match, object);
                            }
                        }
                    }
                }
                // Checked after every handled message, so SocketManager.updateLastActivity makes
                // each subscribed socket close on its next message unless subscribe resets the
                // time to zero.
                if (this.lastActivity != 0 && System.currentTimeMillis() - this.lastActivity > 0) {
                    this.close(true);
                }
            }
        } catch (Exception ignore) {}
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        super.onMessage(webSocket, bytes);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        // A successful open gives the next failure three fresh reconnect attempts.
        this.retryCount = 0;
    }
    
    /**
     * With permanently false the listener is kept, so setListener() is not needed before reusing
     * the object; permanently also stops a reconnect that a failure has scheduled.
     */
    void close(boolean permanently) {
        if (this.webSocket != null) {
            this.webSocket.close(1000, "Bye");
            this.webSocket = null;
        }
        if (permanently) {
            this.listener = null;
        }
    }
    
    public Match getMatch() {
        return match;
    }
    
    boolean isConnected() {
        return this.webSocket != null;
    }

    void setLastActivity(long value) {
        this.lastActivity = value;
    }
    
    public void setListener(SocketManager.MatchSocketListener listener) {
        this.listener = listener;
    }
}
