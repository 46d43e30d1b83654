package cz.dornetix.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import cz.dornetix.tools.Tools;

/**
 * AdView works as a WebView and holds a web ad or a custom url.
 */
@SuppressWarnings("unused")
public class AdView extends RelativeLayout {

    /**
     * Receives notifications when new WebView content was loaded.
     */
    public interface OnPreparedListener {

        /**
         * Called once the ad-content is loaded.
         */
        void onAdViewLoaded(AdView adView);

    }

    /**
     * Template filled in by reload(): each [name] placeholder is replaced by a plain string
     * substitution. The script tag is written in pieces ('<scr' + 'ipt') so the HTML parser does
     * not end the enclosing script block early. pageNum is reused if the page already defined it.
     */
    private static final String AD_DATA =
            "<html><head><style type='text/css'>* {-webkit-tap-highlight-color: rgba(0,0,0,0.3);}body {padding: [tm]px 0px [bm]px 0px;margin:0px;background-color:#[bg_color]}</style></head>" +
                    "<body><center><div id=\"ad_bg\" "
                    + "style=\"background-color:#[ad_color];display:inline-block;\">"
                    + "<script type=\"text/javascript\" language=\"JavaScript\">"
                    + "adserver = \"https://ads.example/zone1\";"
                    + "target = \"[ad_def]\";"
                    + "random = Math.round(Math.random() * 100000000);"
                    + "if (!pageNum) var pageNum = Math.round(Math.random() * 100000000);"
                    + "document.write('<scr');"
                    + "document.write('ipt src=\"' + adserver + '/jserver/random=' + random + target + \"/viewid=\"+ pageNum + '\">');"
                    + "document.write('</scr'); "
                    + "document.write('ipt>');"
                    + "</script>"
                    + "</div></center></body></html>";

    /**
     * Minimal blank page loaded to clear the WebView after an error or reset. It keeps the body
     * free of margin and padding so it takes up no height.
     */
    private static final String EMPTY_DATA = "<body style=\"margin: 0; padding: 0\">";

    /**
     * @deprecated
     */
    public static final int TYPE_UNKNOWN = 0;

    /**
     * @deprecated
     */
    public static final int TYPE_STRIP = 1;

    /**
     * @deprecated
     */
    public static final int TYPE_RECTANGLE = 2;

    private String adUrl;
    private String adDef;
    /**
     * These hold hex colour strings inserted after '#' in the template. The defaults have eight
     * digits, but the setters store only six digits with no alpha.
     */
    private String bgColor = "00000000";
    private String adBgColor = "00000000";

    private WebView webView;

    private OnPreparedListener listener;

    private View containerView;

    /**
     * Set by every reload() call and cleared only by reset() and init(). While it is set,
     * requestReload() does nothing.
     */
    private boolean reloadRequest = false;
    /**
     * This is true only after the last page returned more than 1000 characters of HTML.
     */
    private boolean contentLoaded = false;

    private int marginTop = 0;
    private int marginBottom = 0;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdView(Context ctx) {
        super(ctx);
    }

    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Force resets defined ad layout height to wrap content
            view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.requestLayout();

            // Obtain the page HTML to decide whether an ad was loaded
            view.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String html) {
                            onHtmlReceived(html);
                        }
                    });

        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Reset layout
            view.loadData(EMPTY_DATA, "text/html", "utf-8");
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation inside the ad is passed to Tools.openInBrowser. Returning true keeps the
            // ad page itself from navigating away.
            Tools.openInBrowser(url, getContext());
            return true;
        }

        @TargetApi(21)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @TargetApi(21)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {
            Tools.openUri(request.getUrl(), getContext());
            return true;
        }

        @TargetApi(21)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            super.onReceivedError(view, request, error);
            // The blank page load that follows this call is what resets the layout.
            view.loadUrl("about:blank");

            // Reset layout
            view.loadData(EMPTY_DATA, "text/html", "utf-8");
        }

    }

    /**
     * WebView callbacks may run outside the UI thread, so visibility changes are posted to the
     * main looper. The listener is called on both outcomes, so it must check isContentLoaded().
     */
    private void onHtmlReceived(final String html) {
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                // The length is used to tell whether an ad was served. An empty template or error
                // page comes back with 1000 characters or fewer, and the view is then hidden.
                if (html.length() > 1000) {
                    contentLoaded = true;
                    setVisibility(VISIBLE);
                } else {
                    contentLoaded = false;
                    setVisibility(GONE);
                }

                if (listener != null) {
                    listener.onAdViewLoaded(AdView.this);
                }

            }
        });
    }

    /**
     * adType is ignored. This method only stores the url and calls init().
     */
    @Deprecated
    public void init(@SuppressWarnings("UnusedParameters") int adType, String url) {
        this.adUrl = url;
        init();
    }

    public boolean isContentLoaded() {
        return contentLoaded;
    }

    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Does nothing to the WebView until init() has succeeded. A custom adUrl takes precedence over
     * adDef. If neither is set, nothing is loaded, but reloadRequest is still set.
     */
    public void reload() {
        if (Tools.isOnline(getContext())) {
            if (webView != null) {
                // Force resets defined ad layout height to avoid scrolling problems
                webView.getLayoutParams().height = webView.getMeasuredHeight();
                webView.requestLayout();

                if (!TextUtils.isEmpty(adUrl)) {
                    // Custom url
                    webView.stopLoading();
                    webView.loadUrl(adUrl);
                } else {
                    if (!TextUtils.isEmpty(adDef)) {
                        // Ad definition
                        String adData = AD_DATA.replace("[ad_def]", adDef)
                                .replace("[bg_color]", bgColor)
                                .replace("[ad_color]", adBgColor)
                                .replace("[tm]", Integer.toString(marginTop))
                                .replace("[bm]", Integer.toString(marginBottom));
                        webView.stopLoading();
                        webView.loadDataWithBaseURL("https://img.example/",
                                adData, "text/html", "utf-8", null);
                    }
                }

            }
        }
        else {
            // When offline, an ad that is already shown stays visible. Only a view with no loaded
            // content is hidden.
            if (!contentLoaded) {
                setVisibility(GONE);
            }
        }
        reloadRequest = true;
    }

    /**
     * Reloads only the first time after init() or reset().
     */
    public void requestReload() {
        if (!reloadRequest) {
            reload();
        }
    }

    public void reset() {
        reset(false);
    }

    public void setAdBackgroundColor(int color) {
        // The alpha byte is dropped. For example, 0xFF336699 becomes "336699".
        bgColor = String.format("%06x", color & 0xffffff);
        if (webView != null) {
            // Change rendering engine background immediately with JavaScript
            String jsString = "document.body.style.backgroundColor='#"
                    + bgColor + "'";
            webView.evaluateJavascript(jsString, null);
        }
    }

    /**
     * Targets the div with id ad_bg in the template, so it has no effect on a page loaded from
     * adUrl.
     */
    public void setIframeBackgroundColor(int color) {
        adBgColor = String.format("%06x", color & 0xffffff);
        if (webView != null) {
            // Change rendering engine ad iframe background immediately with JavaScript
            String jsString = "document.getElementById('ad_bg').style.backgroundColor='#"
                    + adBgColor + "';";
            webView.evaluateJavascript(jsString, null);
        }
    }

    /**
     * @param margin top and bottom margin pixel size in dp
     */
    public void setMargin(int margin) {
        marginTop = margin;
        marginBottom = margin;
    }

    /**
     * @param top    top margin pixel size in dp
     * @param bottom bottom margin pixel size in dp
     */
    public void setMargin(int top, int bottom) {
        marginTop = top;
        marginBottom = bottom;
    }

    /**
     * For example, scale 100 on a density 2.0 screen gives an initial scale of 200. This has no
     * effect before init().
     */
    public void setScale(int scale) {
        if (webView != null) {
            // Scale by display density
            int zoom = (int) (scale * getResources().getDisplayMetrics().density);
            webView.setInitialScale(zoom);
        }
    }

    /**
     * Enables or disables the visibility of the entire layout.
     * AdView is being GONE by default and set to VISIBLE if there is an ad from the server.
     * You may use it to force the ad-layout to be visible <em>(set by host parent layout)</em> in some custom cases.
     *
     * @param visibility VISIBLE or GONE
     */
    @Override
    public void setVisibility(int visibility) {
        // Forwarded to the WebView and the optional container, so the whole ad area hides
        // together.
        super.setVisibility(visibility);
        if (webView != null) {
            webView.setVisibility(visibility);
        }
        if (containerView != null) {
            containerView.setVisibility(visibility);
        }
    }

    public void setAdDef(String addef) {
        this.adDef = addef;
    }

    public void setAdUrl(String adurl) {
        this.adUrl = adurl;
    }

    public void setContainerView(View view) {
        this.containerView = view;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        this.listener = listener;
    }

    /**
     * @param overrideConnectionCheck forces all necessary actions; use it when the connection is checked elsewhere
     */
    public void reset(boolean overrideConnectionCheck) {
        // Clearing both flags lets the next requestReload() load again. When offline without an
        // override, nothing is changed and the current ad stays.
        if (overrideConnectionCheck || Tools.isOnline(getContext())) {
            // Reset content
            if (webView != null) {
                setVisibility(GONE);
                webView.stopLoading();
                webView.loadData(EMPTY_DATA, "text/html", "utf-8");
            }
            contentLoaded = false;
            reloadRequest = false;
        }
    }

    /**
     * Basic initialization with empty content.
     * It must be called to support JavaScript and other features.
     */
    public void init() {

        // Safely initialize
        try {
            setBackgroundColor(Color.TRANSPARENT);
            // This needs layout params, so the view must already be inflated or attached.
            // Otherwise the exception is caught, webView stays null, and every other method does
            // nothing.
            getLayoutParams().height = LayoutParams.WRAP_CONTENT;

            RelativeLayout.LayoutParams wlp = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            wlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            webView = new WebView(getContext());
            webView.setLayoutParams(wlp);

            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setJavaScriptEnabled(true);

            // Local DOM storage (HTML5) to save data across sessions
            webView.getSettings().setDomStorageEnabled(true);

            // WebView in application (instead of new browser)
            webView.setWebChromeClient(new WebChromeClient());

            // WebView client to handle URL loading and obtain HTML from DOM
            webView.setWebViewClient(new CustomWebViewClient());

            // Setup security
            webView.getSettings().setAllowFileAccessFromFileURLs(false);

            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

            // Mixed content handling (HTTPS ad content and suspicious HTTP resources)
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Hide scroll bars and disable interaction
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            // Taps still reach the page through the touch listener below. Focus and long press are
            // consumed so no selection or context menu appears.
            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);
            webView.setLongClickable(false);
            webView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            // Prevent page scroll
            webView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only MOVE events are consumed, so the page cannot scroll while taps still
                    // open links.
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });

            addView(webView);

            contentLoaded = false;
            reloadRequest = false;
            setVisibility(View.GONE);

        } catch (Exception e) {
            // A null webView is the marker for failed initialization and is checked by every
            // public method.
            webView = null;
        }

    }

    private class JavaScriptInterface {
        @JavascriptInterface
        public void showHTML(String html) {
            onHtmlReceived(html);
        }
    }

}
