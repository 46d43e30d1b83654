/*
 * Turns one JSON event entry into an Event holding an id, a numeric type code, trimmed time and
 * text, and an optional attached Video. fromJson returns null if parsing throws.
 */
package cz.dornetix.synotliga.model;

import java.util.ArrayList;

import org.json.JSONObject;

public class Event {

    // Properties:
    private final int id;
    private final byte type;
    private final String time;
    private final String text;
    private final Video video;

    public Event(int id, byte type, String time, String text, Video video) {
        this.id = id;
        this.type = type;
        this.time = time;
        this.text = text;
        this.video = video;
    }

    public static Event fromJson(JSONObject json) {
        try {
            final int id = json.optInt("id");
            final String time = json.optString("time").trim();
            final String text = json.optString("text").trim();
            final String typ = json.optString("typ");
            byte type = 0;
            // An unknown or missing typ string leaves the type at 0; "video" maps to 100, while
            // the other strings map to small codes.
            switch (typ) {
                case "important":
                    type = 1;
                    break;
                case "goal":
                    type = 2;
                    break;
                case "time":
                    type = 4;
                    break;
                case "change":
                    type = 3;
                    break;
                case "yellowCard":
                    type = 5;
                    break;
                case "redCard":
                    type = 6;
                    break;
                case "redCardAfterYellow":
                    type = 7;
                    break;
                case "video":
                    type = 100;
                    break;
            }
            Video video = null;
            int videoId = json.optInt("article");
            // An image path that does not start with an http or https scheme gets a fixed host
            // prepended, making it an absolute URL.
            String image = json.optString("image", null);
            if (image != null && !image.startsWith("http:") && !image.startsWith("https:"))
                image = "https://img.publisher.example" + image;
            // A nonzero article id creates a Video from that id, the image and the event text, and
            // that id also becomes the event's id; otherwise the event keeps its own id and has no
            // video.
            if (videoId != 0)
                video = new Video(videoId, image, image, text, 0, true, new ArrayList<>());
            else videoId = id;
            return new Event(videoId, type, time, text, video);
        } catch (Exception e) {
            return null;
        }
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getTime() {
        return time;
    }

    public byte getType() {
        return type;
    }

    public Video getVideo() {
        return video;
    }
}
