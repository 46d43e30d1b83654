/*
 * Tracks which matches the user follows for push notifications, as a Vector of topic strings
 * shared by all methods and saved through SettingsManager. Subscribing and unsubscribing go
 * through CNCData, and the local set changes only when that call returns 0. cleanupNotifications
 * works on a background thread: it refreshes the topics from the server, then unsubscribes each
 * topic whose match is no longer listed or has finished.
 */
package cz.dornetix.synotliga.tools;

import android.content.Context;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.model.Match;

import java.util.ArrayList;
import java.util.Vector;

public class NotificationManager {

    private final Context context;
    /**
     * Loaded from settings in the constructor; loadNotifications may swap in a different Vector.
     */
    private Vector topics = new Vector();

    public NotificationManager(Context context) {
        this.context = context.getApplicationContext();
        loadNotifications(false);
    }

    /**
     * Synchronized so that concurrent calls do not interleave changes to topics. The set is saved
     * even when the server call fails, and an exception returns -2.
     */
    private synchronized int updateNotification(String topic, boolean register) {
        try {
            int res;
            if (register) {
                res = CNCData.subscribeTopic(topic, context);
                if (res == 0) {
                    topics.add(topic);
                }
            } else {
                res = CNCData.unsubscribeTopic(topic, context);
                if (res == 0) {
                    topics.remove(topic);
                }
            }
            SettingsManager.saveNotificationTopics(topics, context);
            return res;
        } catch (Exception ignore) {
            return -2;
        }
    }

    public boolean isNotified(Match match) {
        return topics.contains(match.getNotificationTopic());
    }

    public int setNotified(Match match, boolean register) {
        return updateNotification(match.getNotificationTopic(), register);
    }

    public void cleanupNotifications() {
        new Thread() {
            @Override
            public void run() {
                loadNotifications(true);
                ArrayList matches = App.getDataManager().loadMatches(true);
                if (matches != null) {
                    // Walks a copy because updateNotification, here and on other threads, changes
                    // topics during the loop.
                    Object[] ids = topics.toArray();
                    // Walks from the last topic to the first, and for each one a linear search
                    // finds the match with the same topic.
                    for (int i = ids.length - 1; i >= 0; i--) {
                        String topic = (String) ids[i];
                        Match match = null;
                        for (Object element : matches) {
                            Match m = (Match) element;
                            if (topic.equals(m.getNotificationTopic())) {
                                match = m;
                                break;
                            }
                        }
                        if (match == null || match.getStatus() == Match.STATUS_FINISHED) {
                            // Match was not found or has status 1
                            updateNotification(topic, false);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * In server mode, topics is replaced and saved only when CNCData returns a list, so a failed
     * fetch keeps the current set. Otherwise the stored list is read, which is an empty Vector
     * when nothing was saved.
     */
    public synchronized void loadNotifications(boolean updateFromServer) {
        if (updateFromServer) {
            Vector newIds = CNCData.getTopics(context);
            if (newIds != null) {
                SettingsManager.saveNotificationTopics(newIds, context);
                topics = newIds;
            }
        } else {
            topics = SettingsManager.getNotificationTopics(context);
        }
    }
}
