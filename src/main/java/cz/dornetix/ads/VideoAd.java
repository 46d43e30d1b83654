/*
 * Holds the data for one linear VAST video ad: a title, the video and click URLs, tracking URLs
 * for start, the three quartiles, complete, close, skip and click, a list of impression URLs, a
 * duration and a skip offset. Callers fill it through the setters and addImpressionUrl and read it
 * back through the matching getters. writeToParcel and the Parcel constructor carry every field
 * across a Parcel in one fixed order, and CREATOR is what Android calls to rebuild an instance
 * from that Parcel.
 */
package cz.dornetix.ads;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * VideoAd holds linear VAST video info.
 */
@SuppressWarnings("unused")
public class VideoAd implements Parcelable {

    private String title;
    private String videoUrl;
    private String clickUrl;
    private String eventStart;
    private String eventFirstQuartile;
    private String eventMidpoint;
    private String eventThirdQuartile;
    private String eventComplete;
    private String eventClose;
    private String eventSkip;
    private String eventClick;
    /**
     * Starts as an empty list in the public constructor; in the Parcel constructor it is whatever
     * createStringArrayList returns.
     */
    private ArrayList<String> impressions;

    private long duration;
    /**
     * Defaults to 7000 unless setSkipOffset or the Parcel constructor replaces it.
     */
    private long skipOffset = 7000;

    /**
     * createFromParcel hands the Parcel to the protected constructor; newArray returns an array
     * whose slots are all null.
     */
    public static final Creator<VideoAd> CREATOR = new Creator<VideoAd>() {
        @Override
        public VideoAd createFromParcel(Parcel source) {
            return new VideoAd(source);
        }

        @Override
        public VideoAd[] newArray(int size) {
            return new VideoAd[size];
        }
    };

    public VideoAd() {
        impressions = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes eleven strings, then duration and skipOffset as longs, then the impression list; the
     * Parcel constructor must read in exactly this order, or every later value lands in the wrong
     * field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(videoUrl);
        dest.writeString(clickUrl);
        dest.writeString(eventStart);
        dest.writeString(eventFirstQuartile);
        dest.writeString(eventMidpoint);
        dest.writeString(eventThirdQuartile);
        dest.writeString(eventComplete);
        dest.writeString(eventClose);
        dest.writeString(eventSkip);
        dest.writeString(eventClick);
        dest.writeLong(duration);
        dest.writeLong(skipOffset);
        dest.writeStringList(impressions);
    }

    /**
     * Reads back in writeToParcel's order, so the skipOffset read here replaces the 7000 default.
     */
    protected VideoAd(Parcel in) {
        this.title = in.readString();
        this.videoUrl = in.readString();
        this.clickUrl = in.readString();
        this.eventStart = in.readString();
        this.eventFirstQuartile = in.readString();
        this.eventMidpoint = in.readString();
        this.eventThirdQuartile = in.readString();
        this.eventComplete = in.readString();
        this.eventClose = in.readString();
        this.eventSkip = in.readString();
        this.eventClick = in.readString();
        this.duration = in.readLong();
        this.skipOffset = in.readLong();
        this.impressions = in.createStringArrayList();
    }

    /**
     * Appends without checking for duplicates, so the same URL added twice appears twice in
     * getImpressions.
     */
    public void addImpressionUrl(String url) {
        this.impressions.add(url);
    }

    public String getClickEvent() {
        return eventClick;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getCloseEvent() {
        return eventClose;
    }

    public String getCompleteEvent() {
        return eventComplete;
    }

    public long getDuration() {
        return duration;
    }

    public String getFirstQuartileEvent() {
        return eventFirstQuartile;
    }

    /**
     * Returns the list held by this object, so changes made by the caller show up here too.
     */
    public ArrayList<String> getImpressions() {
        return impressions;
    }

    public String getMidpointEvent() {
        return eventMidpoint;
    }

    public String getSkipEvent() {
        return eventSkip;
    }

    public long getSkipOffset() {
        return skipOffset;
    }

    public String getStartEvent() {
        return eventStart;
    }

    public String getThirdQuartileEvent() {
        return eventThirdQuartile;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setClickEvent(String url) {
        eventClick = url;
    }

    public void setClickUrl(String url) {
        this.clickUrl = url;
    }

    public void setCloseEvent(String url) {
        eventClose = url;
    }

    public void setCompleteEvent(String url) {
        eventComplete = url;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFirstQuartileEvent(String url) {
        eventFirstQuartile = url;
    }

    public void setMidpointEvent(String url) {
        eventMidpoint = url;
    }

    public void setSkipEvent(String url) {
        eventSkip = url;
    }

    public void setSkipOffset(long offset) {
        skipOffset = offset;
    }

    public void setStartEvent(String url) {
        eventStart = url;
    }

    public void setThirdQuartileEvent(String url) {
        eventThirdQuartile = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideoUrl(String url) {
        this.videoUrl = url;
    }

}
