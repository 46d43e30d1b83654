/*
 * Holds one HTTP result as a status code, an optional message and a response body, and can be
 * passed between components as a Parcelable. HttpApi builds it with create after a call and reads
 * back only the status code and the body.
 */
package cz.dornetix.login;

import android.os.Parcel;
import android.os.Parcelable;

class ApiResponse implements Parcelable {
    private int statusCode;
    private String message;
    private String data;

    public final static Creator<ApiResponse> CREATOR = new Creator<ApiResponse>() {
        public ApiResponse createFromParcel(Parcel source) {
            return new ApiResponse(source);
        }

        public ApiResponse[] newArray(int size) {
            return new ApiResponse[size];
        }
    };

    public static ApiResponse create(int statusCode, String message, String data){
        return new ApiResponse(statusCode, message, data);
    }

    public ApiResponse(int statusCode, String message, String data){
        this.statusCode = statusCode;
        this.message = message;
        this.data = data;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: int, then message, then data.
     * Changing the order on one side alone shifts every later field.
     */
    private ApiResponse(Parcel in) {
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
     * For status 200 with no message this yields "DataResponse [200: null], data: " followed by
     * the body text.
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
