/*
 * Keeps a rotating list of video ads parsed from an XML definition and sends HTTP tracking
 * requests for ad events. updateData or updateIfNeeded starts a background AdUpdateTask that may
 * refresh the cached definition file, parses it into VideoAd objects and swaps the whole list in
 * under the manager's lock. getNextAd hands ads out in order and raises updateNeeded when the list
 * wraps or is empty, so callers follow it with updateIfNeeded to fetch a fresh definition.
 * sendEvent picks the ad URL for an event constant and requests it on a thread-pool AdEventTask.
 */
package cz.dornetix.tools;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Jednoduchá třída pro správu AG videoreklam ve smyslu nastavení seznamu reklam, načtení videa, akce u přehrání atd.
 */
@Deprecated
public class VideoAdManager {

	public static final int AD_SKIP_DURATION = 7000;
	
	/**
	 * Event codes accepted by sendEvent; each selects one of the VideoAd impression or tracking
	 * URLs.
	 */
	public static final int EVENT_AD_START = 0;
	public static final int EVENT_AD_END = 1;
	public static final int EVENT_AD_SKIP = 2;
	public static final int EVENT_IMPRESSION = 3;
	public static final int EVENT_IMPRESSION_AG = 4;

	/**
	 * Název souboru ve vnitřní cache, kam se automaticky ukládá stažená definice reklam (tj. seznam videí a odkazů)
	 */
    private static final String FILE_AD_DEF = "video_ads";

    /**
     * URL souboru s definicí.
     */
    private static String URL_AD_DEF = null;

    /**
     * Odkazy jednotlivých reklam
     */
    private ArrayList<VideoAd> ads = new ArrayList<VideoAd>();
    
    /**
     * Aktuální index reklamy
     */
    private int adIndex = 0;
    
    /**
     * Set when the rotation wraps or no ad is available, cleared when an ad is returned mid-list
     * or a parse succeeds; read by updateIfNeeded.
     */
    private boolean updateNeeded = false;

    public VideoAdManager(String url) {
        // The definition URL is static, so all instances share it and the most recently
        // constructed manager decides where every instance downloads from.
        URL_AD_DEF = url;
    }
    
    /**
     * Returns ads round-robin, or null when the list is empty. With three ads and adIndex 2,
     * ads[2] is returned, adIndex becomes 3, wraps to 0 and updateNeeded turns true, so the last
     * ad of each cycle requests a refresh. An out-of-range index returns null and only sets the
     * flag without resetting the index.
     */
    public synchronized VideoAd getNextAd() {
    	VideoAd a = null;
    	if (ads.size() > 0) {
    		if (adIndex >= 0 && adIndex < ads.size()) {

    			a = ads.get(adIndex);
    			
    			adIndex++;
    			if (adIndex >= ads.size()) {
    				adIndex = 0;
    				updateNeeded = true;
    			} else {
    				updateNeeded = false;
    			}
    		} else {
    			updateNeeded = true;
    		}
    	} else {
    		updateNeeded = true;
    	}
    	return a;
    }
    
    /**
     * The request runs on the thread pool and its result is not reported back; ad must be
     * non-null. An event code outside the five constants leaves url null, and the task's catch
     * turns that into false.
     */
    public void sendEvent(VideoAd ad, int event) {
    	String url = null;
    	switch (event) {
    		case EVENT_AD_START: 
    			url = ad.getTrackingStart();
    			break;
    		case EVENT_AD_END: 
    			url = ad.getTrackingEnd();
    			break;
    		case EVENT_AD_SKIP: 
    			url = ad.getTrackingSkip();
    			break;
    		case EVENT_IMPRESSION: 
    			url = ad.getImpressionUrl();
    			break;
    		case EVENT_IMPRESSION_AG: 
    			url = ad.getImpressionAgUrl();
    			break;
    	}
        new AdEventTask(url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Aktualizuje seznam reklam z uložené definice, při dataUpdate ji nejprve stáhne ze serveru
     */
    public void updateData(boolean dataUpdate, Context context) {
    	// With dataUpdate false nothing is downloaded and the cached file is only reparsed.
    	AdUpdateTask upd = new AdUpdateTask(dataUpdate, context);
        upd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Synchronized so the flag is read consistently with getNextAd; while the flag stays set, each
     * call starts another update, as only a successful parse clears it.
     */
    public synchronized void updateIfNeeded(Context context) {
    	if (updateNeeded == true) {
    		updateData(true, context);
    	}
    }

    /**
     * Background task, který stáhne ze serveru definici reklam a zpracuje odkazy.
     */
    private class AdUpdateTask extends AsyncTask<Void, Integer, Integer> {

        private final boolean online;
        private final Context context;
                
        public AdUpdateTask(boolean connected, Context context) {
            super();
            this.online = connected;
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... params) {
        	// status keeps the download result, 0 when offline, unless parsing fails and sets it
        	// to -4.
        	int status = 0;
            long timeStart = System.currentTimeMillis();
            
            // vnitřní cache soubor
            File cacheFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + FILE_AD_DEF);
            // Zkusi aktualizovat z internetu, pokud online, zaroven ulozi soubor do cache
            if (online) {
            	// The returned status is kept, but parsing below runs whatever it is.
            	status = DataManager.downloadUrlToFile(URL_AD_DEF, cacheFile, context);
            }
            // Zpracuje soubor z cache (nove stazeny nebo posledni ulozeny)
            try {
            	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            	DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            	Document doc = dBuilder.parse(cacheFile);

            	// Each Ad element becomes one VideoAd in a fresh list, so the live list is
            	// untouched until the swap below.
            	NodeList n_reklamy = doc.getElementsByTagName("Ad");
            	ArrayList<VideoAd> a = new ArrayList<VideoAd>();
            	for (int i = 0; i < n_reklamy.getLength(); i++) {
            		Element n_reklama = (Element) n_reklamy.item(i);

            		// výstupní URL
            		String clickUrl = null;
            		// Only the first ClickThrough, Impression and ClickTrackingAg elements are
            		// read; if one is missing, the null element throws, status becomes -4 and the
            		// whole update is dropped.
            		NodeList n_adVideoClicks = n_reklama.getElementsByTagName("ClickThrough");
            		Element n_adVideo = (Element) n_adVideoClicks.item(0);
            		NodeList n_adVideoURLs = n_adVideo.getElementsByTagName("URL");
            		Element n_adVideoURL = (Element) n_adVideoURLs.item(0);
            		clickUrl = n_adVideoURL.getTextContent();

            		String impressionUrl = null;
            		NodeList n_impressions = n_reklama.getElementsByTagName("Impression");
            		Element n_impression = (Element) n_impressions.item(0);
            		NodeList n_impressionURLs = n_impression.getElementsByTagName("URL");
            		Element n_impressionURL = (Element) n_impressionURLs.item(0);
            		impressionUrl = n_impressionURL.getTextContent();
            		
            		String impressionAgUrl = null;
            		NodeList n_impressionsAg = n_reklama.getElementsByTagName("ClickTrackingAg");
            		Element n_impressionAg = (Element) n_impressionsAg.item(0);
            		impressionAgUrl = n_impressionAg.getTextContent();

            		String videoUrl = null;
            		NodeList n_mediafiles = n_reklama.getElementsByTagName("MediaFile");
            		// Only a MediaFile with id 2 supplies the video; the first such wins, and with
            		// none videoUrl stays null.
            		for (int j = 0; j < n_mediafiles.getLength(); j++) {
            			Element n_mediafile = (Element) n_mediafiles.item(j);
            			String id = n_mediafile.getAttribute("id");
            			if (id != null && id.equals("2")) {
            				NodeList n_mediafileURLs = n_mediafile.getElementsByTagName("URL");
            				Element n_mediafileURL = (Element) n_mediafileURLs.item(0);
            				videoUrl = n_mediafileURL.getTextContent();
            				break;
            			}
            		}            		
            		
            		String trackingStart = null;
            		String trackingEnd = null;
            		String trackingSkip = null;
            		NodeList n_trackings = n_reklama.getElementsByTagName("Tracking");
            		// Tracking events start, complete and close map to start, end and skip URLs;
            		// if an event repeats, the last one wins.
            		for (int j = 0; j < n_trackings.getLength(); j++) {
            			Element n_tracking = (Element) n_trackings.item(j);
            			String event = n_tracking.getAttribute("event");
            			if (event != null && event.equals("start")) {
            				Element n_trackingURL = (Element) n_tracking.getElementsByTagName("URL").item(0);
            				trackingStart = n_trackingURL.getTextContent();
            			}  
            			if (event != null && event.equals("complete")) {
            				Element n_trackingURL = (Element) n_tracking.getElementsByTagName("URL").item(0);
            				trackingEnd = n_trackingURL.getTextContent();
            			}  
            			if (event != null && event.equals("close")) {
            				Element n_trackingURL = (Element) n_tracking.getElementsByTagName("URL").item(0);
            				trackingSkip = n_trackingURL.getTextContent();
            			}              			            			
            		}

            		VideoAd vad = new VideoAd(videoUrl, clickUrl, impressionUrl, impressionAgUrl, trackingStart, trackingEnd, trackingSkip);
            		a.add(vad);
            	}
            	
            	// Swapping list, index and flag under the manager's monitor, which getNextAd also
            	// locks, keeps it from pairing a new list with a stale index.
            	synchronized (VideoAdManager.this) {
            		ads = a;
            		adIndex = 0;
            		updateNeeded = false;
            	}
            } catch (Exception e) {
            	// Any parse or structure error ends here, leaving the previous ads, index and flag
            	// unchanged.
            	status = -4;
            }
            return status;
        }
        
    }
    
    /**
     * Trida zastupujici jednu videoreklamu
     */
    @Deprecated
    public class VideoAd {

    	/**
    	 * Immutable holder; videoUrl and the three tracking URLs are null when the definition had
    	 * no matching MediaFile or Tracking element.
    	 */
    	private final String videoUrl;
    	private final String clickUrl;
    	private final String impressionUrl;
    	private final String impressionAgUrl;
    	private final String trackingStart;
    	private final String trackingEnd;
    	private final String trackingSkip;
    	
    	public VideoAd(String videoUrl, String clickUrl, String impressionUrl, String impressionAgUrl,
    			String trackingStart, String trackingEnd, String trackingSkip) {
    		this.videoUrl = videoUrl;
    		this.clickUrl = clickUrl;
    		this.impressionUrl = impressionUrl;
    		this.impressionAgUrl = impressionAgUrl;
    		this.trackingStart = trackingStart;
    		this.trackingEnd = trackingEnd;
    		this.trackingSkip = trackingSkip;
    	}
    	
		public String getClickUrl() {
			return clickUrl;
		}
		public String getImpressionAgUrl() {
			return impressionAgUrl;
		}		
		public String getImpressionUrl() {
			return impressionUrl;
		}
		public String getTrackingEnd() {
			return trackingEnd;
		}
		public String getTrackingSkip() {
			return trackingSkip;
		}
		public String getTrackingStart() {
			return trackingStart;
		}
		public String getVideoUrl() {
			return videoUrl;
		}
    	
    }
    
    /**
     * Asynchronní task na trackování eventů
     */
    private class AdEventTask extends AsyncTask<Void, Void, Boolean> {
    	
    	private final String url;
    	
		public AdEventTask(String url) {
			super();
			this.url = url;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				URL u = new URL(url);
				// The connection is wrapped by Firebase Performance monitoring; connect and
				// getResponseCode send the request.
				HttpURLConnection conn = (HttpURLConnection) (URLConnection) FirebasePerfUrlConnection.instrument(u.openConnection());
				conn.connect();
				int responseCode = conn.getResponseCode();
				conn.disconnect();
				// Only HTTP 200 counts as success; any other code or exception, including a null
				// or malformed url, yields false.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				 return false;
			} 
		}
    	
    }

}
