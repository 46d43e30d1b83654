package cz.dornetix.videoplayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playable file of a video: its quality in pixel lines and its URL.
 */
public class VideoFile implements Parcelable {

    private final int quality;
    private final String url;

    public VideoFile(int quality, String url) {
        this.quality = quality;
        this.url = url;
    }

    public int getQuality() {
        return quality;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(quality);
        dest.writeString(url);
    }

    public static final Creator<VideoFile> CREATOR = new Creator<VideoFile>() {
        @Override
        public VideoFile createFromParcel(Parcel in) {
            return new VideoFile(in.readInt(), in.readString());
        }

        @Override
        public VideoFile[] newArray(int size) {
            return new VideoFile[size];
        }
    };
}
