/*
 * Models one video with an id, a title, two image URLs, a date in milliseconds, a paid flag and a
 * list of VideoFile entries that pair a quality number with a URL. fromJson creates a video from a
 * server object. updateFromJson later replaces the files and paid flag of an existing instance.
 * Both use parseUrls to read the per-quality URL map.
 */
package cz.dornetix.synotliga.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cz.dornetix.videoplayer.VideoFile;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class Video implements Parcelable {

	public static final int[] QUALITIES = {0, 360, 480, 720, 1080};

	private final int id;
	private final String title;
	private final String smallImageUrl;
	private final String largeImageUrl;
	private final long date;

	private boolean paid;
	private ArrayList<VideoFile> files;

	public Video(int id, String smallImageUrl, String largeImageUrl, String title, long date,
			boolean paid, ArrayList<VideoFile> files) {
		this.id = id;
		this.smallImageUrl = smallImageUrl;
		this.largeImageUrl = largeImageUrl;
		this.title = title;
		this.date = date;
		this.paid = paid;
		this.files = files;
	}

	protected Video(Parcel source) {
		this.id = source.readInt();
		this.title = source.readString();
		this.smallImageUrl = source.readString();
		this.largeImageUrl = source.readString();
		this.date = source.readLong();
		this.paid = source.readByte() != 0;

		// Files arrive as a count followed by that many quality and URL pairs, the layout
		// writeToParcel produces.
		int filesCount = source.readInt();
		this.files = new ArrayList<VideoFile>();
		for (int i = 0; i < filesCount; i++) {
			int quality = source.readInt();
			String url = source.readString();
			this.files.add(new VideoFile(quality, url));
		}
	}

	public static Video fromJson(JSONObject obj) {
		try {
			int id = obj.getInt("id");
			String title = obj.optString("title");
			// The server value is in seconds; multiplying by 1000 gives milliseconds, and a
			// missing date becomes 0.
			long date = obj.optLong("date") * 1000;
			boolean paid = obj.optBoolean("premium");

			JSONObject imgs = obj.getJSONObject("img");
			String smallImageUrl = imgs.optString("small");
			String largeImageUrl = imgs.optString("large");

			ArrayList<VideoFile> files = null;
			String url = obj.optString("url");
			// A single url is stored as one file with quality 1.
			if (!TextUtils.isEmpty(url)) {
				files = new ArrayList<VideoFile>();
				files.add(new VideoFile(1, url));
			}

			ArrayList<VideoFile> urlFiles = parseUrls(obj);
			// When a urls object is present it replaces the single url entirely, even if none of
			// its keys parse and the list ends up empty.
			if (urlFiles != null) {
				files = urlFiles;
			}

			// A paid video without files is kept with an empty list, while a free one without
			// files is rejected with null.
			if (files == null || files.isEmpty()) {
				if (paid) {
					files = new ArrayList<VideoFile>();
				} else {
					return null;
				}
			}

			return new Video(id, smallImageUrl, largeImageUrl, title, date, paid, files);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns null when there is no urls object, and otherwise a list that may be empty. An entry
	 * whose trimmed key Integer.decode cannot parse is skipped on its own without stopping the
	 * remaining keys.
	 */
	private static ArrayList<VideoFile> parseUrls(JSONObject jobj) {
		ArrayList<VideoFile> files = null;
		JSONObject obj = jobj.optJSONObject("urls");
		if (obj != null) {
			files = new ArrayList<VideoFile>();
			for (Iterator iter = obj.keys(); iter.hasNext(); ) {
				try {
					String quality = (String) iter.next();
					String url = obj.getString(quality);
					// keys look like "720p"; strip the suffix to get the number
					if (quality.endsWith("p")) {
						quality = quality.substring(0, quality.length() - 1);
					}
					files.add(new VideoFile(Integer.decode(quality), url));
				} catch (Exception e) {}
			}
		}
		return files;
	}

	private void setFiles(ArrayList<VideoFile> files) {
		this.files = files;
	}

	private void setPaid(boolean paid) {
		this.paid = paid;
	}

	public static void updateFromJson(Video item, JSONObject obj) {
		ArrayList<VideoFile> files = null;

		ArrayList<VideoFile> urlFiles = parseUrls(obj);
		if (urlFiles != null) {
			files = urlFiles;
		}
		if (files == null) {
			files = new ArrayList<VideoFile>();
		}

		item.setFiles(files);
		// Reads the key paid, not premium as fromJson does, and optBoolean gives false when the
		// key is absent.
		item.setPaid(obj.optBoolean("paid"));
	}

	public long getDate() {
		return date;
	}

	public ArrayList<VideoFile> getFiles() {
		return files;
	}

	public int getId() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getIdString() {
		return Integer.toString(id);
	}

	public String getLargeImageUrl() {
		return largeImageUrl;
	}

	public String getSmallImageUrl() {
		return smallImageUrl;
	}

	public String getTitle() {
		return title;
	}

	public boolean isPaid() {
		return paid;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(smallImageUrl);
		dest.writeString(largeImageUrl);
		dest.writeLong(date);
		dest.writeByte((byte) (paid ? 1 : 0));
		// files must not be null here. fromJson and updateFromJson always leave a list, possibly
		// empty.
		dest.writeInt(files.size());
		for (VideoFile file : files) {
			dest.writeInt(file.getQuality());
			dest.writeString(file.getUrl());
		}
	}

	public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
		public Video createFromParcel(Parcel source) {
			return new Video(source);
		}

		public Video[] newArray(int size) {
			return new Video[size];
		}
	};

}
