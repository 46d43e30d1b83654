/*
 * Describes a player parsed from JSON, with the photo path turned into a full URL and a display
 * name that fits two short lines or falls back to the surname.
 */
package cz.dornetix.synotliga.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class Player {

    private final int id;
    private final String firstName;
    private final String lastName;
    private final String photoUrl;

    private int number;

    private Player(int id, String firstName, String lastName, String photo, int number) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.photoUrl = photo;
        this.number = number;
    }

    /**
     * Returns null when id_source, first_name or last_name is missing; photo and number default to
     * an empty string and 0.
     */
    public static Player parse(JSONObject json) {
        try {
            int id = json.getInt("id_source");
            String firstName = json.getString("first_name");
            String lastName = json.getString("last_name");
            String photoUrl = json.optString("photo");
            int number = json.optInt("number");

            // Relative paths, and an empty photo value too, get a fixed image host prefixed.
            if (!photoUrl.startsWith("http:") && !photoUrl.startsWith("https:")) {
                photoUrl = "https://img.example" + photoUrl;
            }

            return new Player(id, firstName, lastName, photoUrl, number);
        } catch (Exception ignore) {
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFullName() {
        return firstName + " " + lastName;
    }

    /**
     * The two-line form is kept only up to 20 characters including the newline; a 12-letter first
     * name and a 9-letter surname make 22, so only the surname is shown.
     */
    public String getDisplayName() {
        if (TextUtils.isEmpty(firstName)) {
            return lastName;
        }

        String withEndl = firstName + "\n" + lastName;

        if (withEndl.length() > 20) {
            return lastName;
        }

        return withEndl;
    }

    public int getNumber() {
        return number;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
