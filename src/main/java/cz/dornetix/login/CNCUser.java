package cz.dornetix.login;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Represents the currently logged-in DorneTix user.
 * <p>
 * Contains basic profile information from OpenID Connect user info.
 * This class implements Parcelable so it can be passed between Activities
 * and saved/restored during configuration changes.
 *
 * @see CNCLogin#getCurrentUser()
 */
public class CNCUser implements Parcelable {
    /**
     * Required by Parcelable; pairs with writeToParcel and the Parcel constructor.
     */
    public static final Parcelable.Creator<CNCUser> CREATOR = new Parcelable.Creator<CNCUser>() {
        @Override
        public CNCUser createFromParcel(Parcel in) {
            return new CNCUser(in);
        }

        @Override
        public CNCUser[] newArray(int size) {
            return new CNCUser[size];
        }
    };
    private final String id;
    private final String email;
    private CNCLogin.UserAction userAction = CNCLogin.UserAction.None;
    private String givenName;
    private String familyName;
    private String displayName;
    private String extraInfo;
    private String pictureUrl;

    /**
     * Constructs a user with the specified profile information.
     *
     * @param id          User ID ('sub' claim)
     * @param email       User email address
     * @param givenName   First/given name
     * @param familyName  Last/family name
     * @param extraInfo   Extra information
     * @param pictureUrl  Profile picture URL
     */
    private CNCUser(String id, String email, String givenName, String familyName, String extraInfo, String pictureUrl) {
        this.id = id;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
        this.extraInfo = extraInfo;
        this.pictureUrl = pictureUrl;
        updateDisplayName();
    }

    /**
     * Parcelable constructor.
     */
    protected CNCUser(Parcel in) {
        // id and email must be non-null in the parcel; a null throws NullPointerException. The
        // read order must match writeToParcel exactly.
        id = Objects.requireNonNull(in.readString());
        email = Objects.requireNonNull(in.readString());
        givenName = in.readString();
        familyName = in.readString();
        extraInfo = in.readString();
        // userAction is not parcelled, so it takes its default value after unparcelling;
        // displayName is rebuilt from the names.
        pictureUrl = in.readString();
        updateDisplayName();
    }

    /**
     * Inverse of serialize: XOR-decode with the config value, Base64-decode, gunzip, then read
     * fields in the listed order. Returns null for null input, on any failure, or when id or email
     * is empty.
     */
    protected static CNCUser fromSerialized(String data) {
        // Format:
        // 1 byte: format version (0)
        // UTF string: ID
        // UTF string: email
        // Optional string: given name
        // Optional string: family name
        // Optional string: extra information
        // Optional string: picture URL
        CNCUser cncUser = null;
        if (data != null) {
            try {
                byte[] serializedBytes = Base64.decode(CncUtils.decodeXor(data, ConfigConstants.getConfigValue()), Base64.DEFAULT);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(serializedBytes);
                DataInputStream in = new DataInputStream(new GZIPInputStream(byteStream));

                // format version
                in.readUnsignedByte();
                String id = in.readUTF();
                String email = in.readUTF();
                String givenName = CncUtils.readOptionalString(in);
                String familyName = CncUtils.readOptionalString(in);
                // The fifth field is passed as extraInfo.
                String extraInfo = CncUtils.readOptionalString(in);
                String pictureUrl = CncUtils.readOptionalString(in);

                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(email)) {
                    cncUser = new CNCUser(id, email, givenName, familyName, extraInfo, pictureUrl);
                }

                in.close();

            } catch (Exception ex) {
            }
        }
        return cncUser;
    }

    /**
     * sub and email are required, and a missing one returns null; the other claims are optional.
     */
    protected static CNCUser fromJson(JSONObject root) {
        try {
            String id = root.getString("sub");
            String email = root.getString("email");
            String givenName = CncUtils.optString(root, "given_name");
            String familyName = CncUtils.optString(root, "family_name");
            String pictureUrl = CncUtils.optString(root, "picture");

            return new CNCUser(id, email, givenName, familyName, null, pictureUrl);
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Joins given and family names with a space, for example "Jan" and "Novak" give "Jan Novak",
     * and a family name alone gives just that name. Becomes null when both are empty.
     */
    private void updateDisplayName() {
        String nameInfo = "";
        if (!TextUtils.isEmpty(givenName)) {
            nameInfo = givenName + " ";
        }
        if (!TextUtils.isEmpty(familyName)) {
            nameInfo += familyName;
        }
        displayName = !TextUtils.isEmpty(nameInfo) ? nameInfo.trim() : null;
    }

    protected void setUserAction(CNCLogin.UserAction action) {
        userAction = action;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable writer implementation.
     * Serializes the user object for transmission via Intents or Bundles.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(email);
        dest.writeString(givenName);
        dest.writeString(familyName);
        dest.writeString(extraInfo);
        dest.writeString(pictureUrl);
    }

    /**
     * Produces the string that fromSerialized reads. The field order and the version byte must
     * stay in step with it. Returns null on failure.
     */
    protected String serialize() {
        // Format:
        // 1 byte: format version (0)
        // UTF string: ID
        // UTF string: email
        // Optional string: given name
        // Optional string: family name
        // Optional string: extra information
        // Optional string: picture URL

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(new GZIPOutputStream(byteStream));
            out.writeByte(0);
            out.writeUTF(id);
            out.writeUTF(email);
            CncUtils.writeOptionalString(givenName, out);
            CncUtils.writeOptionalString(familyName, out);
            CncUtils.writeOptionalString(extraInfo, out);
            CncUtils.writeOptionalString(pictureUrl, out);
            out.flush();
            // The stream must be closed before toByteArray so the gzip trailer is written.
            out.close();

            return CncUtils.encodeXor(Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT), ConfigConstants.getConfigValue());

        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Refreshes only the profile fields; id and email stay fixed. extraInfo is always cleared.
     */
    protected void updateFromJson(JSONObject root) {
        try {
            givenName = CncUtils.optString(root, "given_name");
            familyName = CncUtils.optString(root, "family_name");
            pictureUrl = CncUtils.optString(root, "picture");
            extraInfo = null;
            updateDisplayName();
        } catch (Exception ignored) {
        }
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        // Returns Object's default form, so profile data does not appear in the string.
        return super.toString();
    }
}
