/*
 * Splits one Socket.IO text packet into its numeric code, optional event name and optional payload
 * for MatchSocket.onMessage.
 */
package cz.dornetix.synotliga.socket;

import org.json.JSONArray;
import org.json.JSONException;

public class SocketMessage {
    private String event;
    private final int code;
    private String payload;
    
    // Parses a Socket.IO packet: a numeric code optionally followed by a JSON object or an [event, payload] array
    SocketMessage(String text) throws JSONException {
        int jsonPos = text.indexOf("{");
        int arrayPos = text.indexOf("[");
        // The earlier of "{" and "[" decides the form: "0{...}" gives code 0 with the object as
        // payload, and "42["new data","x"]" gives code 42, event "new data" and payload "x".
        if (jsonPos < arrayPos && jsonPos >= 0 || jsonPos >= 0 && arrayPos < 0) {
            this.code = Integer.decode(text.substring(0, jsonPos));
            this.payload = text.substring(jsonPos);
            
        } else if (arrayPos < jsonPos && arrayPos >= 0 || arrayPos >= 0 && jsonPos < 0) {
            JSONArray array = new JSONArray(text.substring(arrayPos));
            this.code = Integer.decode(text.substring(0, arrayPos));
            this.event = array.getString(0);
            // The array needs at least two elements or getString throws JSONException.
            this.payload = array.getString(1);
            
        } else {
            // With no bracket the whole text is the code, as in "2"; non-numeric text throws
            // NumberFormatException.
            this.code = Integer.decode(text);
        }
    }
    
    String getEvent() {
        return this.event;
    }
    
    public String getPayload() {
        return this.payload;
    }
    
    int getCode() {
        return this.code;
    }
}
