/*
 * Tracks match sockets in two independent ways. The first is a lock-guarded list of subscribed
 * sockets in mode 0, holding at most one per match id. The second is a single opened socket in
 * mode 1, which openMatch replaces and which is handled without the lock. subscribe reuses a
 * connected socket or replaces a dead one, unsubscribe and closeAll close list entries
 * permanently, and updateLastActivity stamps every listed socket so each closes on its next
 * message.
 */
package cz.dornetix.synotliga.socket;

import cz.dornetix.synotliga.model.Match;

import java.util.ArrayList;

import org.json.JSONObject;

public class SocketManager {
    private final ArrayList sockets;
    private final Object lock;
    private MatchSocket socket;
    
    public interface MatchSocketListener {
        void onNewData(Match match, JSONObject data);
    }
    
    public SocketManager() {
        this.sockets = new ArrayList();
        this.lock = new Object();
    }
    
    public void openMatch(Match match, MatchSocketListener listener) {
        // The old socket is closed whichever match it was opened for.
        if (this.socket != null) {
            this.closeMatch(this.socket.getMatch());
        }
        this.socket = new MatchSocket(match, 1, listener);
    }
    
    public void subscribe(Match match, MatchSocketListener listener) {
        synchronized(this.lock) {
            int index = this.sockets.size();
            // Loops run from the end of the list so removing an entry never shifts one still to be
            // visited.
            while (--index >= 0) {
                MatchSocket socket = (MatchSocket) this.sockets.get(index);
                if (socket.getMatch().getId() == match.getId()) {
                    // Reuse a live socket for the same match, drop a dead one
                    if (socket.isConnected()) {
                        // Zero clears any activity stamp so the reused socket is no longer closed
                        // by the check in onMessage.
                        socket.setLastActivity(0);
                        socket.setListener(listener);
                        return;
                    }
                    // The dead socket's listener is detached so it does not reconnect.
                    socket.setListener(null);
                    this.sockets.remove(index);
                }
            }
            // Reached when no connected socket matched, e.g. the first subscribe for a match or
            // one whose socket failed.
            sockets.add(new MatchSocket(match, 0, listener));
        }
    }
    
    public void updateLastActivity(long value) {
        synchronized(this.lock) {
            for (int index = this.sockets.size(); --index >= 0;) {
                MatchSocket socket = (MatchSocket) this.sockets.get(index);
                socket.setLastActivity(value);
            }
        }
    }
    
    public void closeAll() {
        synchronized(this.lock) {
            for (int index = this.sockets.size(); --index >= 0;) {
                MatchSocket socket = (MatchSocket) this.sockets.get(index);
                socket.close(true);
                this.sockets.remove(index);
            }
        }
    }
    
    public void unsubscribe(Match match) {
        synchronized(this.lock) {
            for (int index = this.sockets.size(); --index >= 0;) {
                MatchSocket socket = (MatchSocket) this.sockets.get(index);
                if (socket.getMatch().getId() == match.getId()) {
                    // Permanent close also drops the listener, so a reconnect pending after a
                    // failure does nothing.
                    socket.close(true);
                    this.sockets.remove(index);
                }
            }
        }
    }
    
    public void closeMatch(Match match) {
        if (this.socket != null) {
            // A match other than the opened one leaves it untouched.
            if (this.socket.getMatch().getId() == match.getId()) {
                this.socket.close(true);
                this.socket = null;
            }
        }
    }
}
