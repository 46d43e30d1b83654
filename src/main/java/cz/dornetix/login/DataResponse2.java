package cz.dornetix.login;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable holder of status, message and body that can cross Parcel boundaries.
 */
class DataResponse2 implements Parcelable {
    private int statusCode;
    private String message;
    private String data;

    public final static Creator<DataResponse2> CREATOR = new Creator<DataResponse2>() {
        public DataResponse2 createFromParcel(Parcel source) {
            return new DataResponse2(source);
        }

        public DataResponse2[] newArray(int size) {
            return new DataResponse2[size];
        }
    };

    public static DataResponse2 create(int statusCode, String message, String data){
        return new DataResponse2(statusCode, message, data);
    }

    public DataResponse2(int statusCode, String message, String data){
        this.statusCode = statusCode;
        this.message = message;
        this.data = data;
    }

    /**
     * Fields must be read in the same order writeToParcel writes them: int, then message, then
     * data.
     */
    private DataResponse2(Parcel in) {
        statusCode = in.readInt();
        message = in.readString();
        data = in.readString();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getData() {
        return data;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The data is printed in full, so logging this exposes the whole response body.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataResponse");
        sb.append(" [");
        sb.append(this.statusCode);
        sb.append(": ");
        sb.append(this.message);
        sb.append("], data: ");
        sb.append(this.data);
        return sb.toString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        dest.writeString(this.message);
        dest.writeString(this.data);
    }
}
