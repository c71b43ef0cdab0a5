/*
 * Shows one tinhte.vn thread in a WebView. onCreate requests the AdMob banner, reads the link,
 * title and duration extras, configures the WebView and starts GetData. GetData fetches the page,
 * takes only the first post body from it, and builds the detail HTML, which onPostExecute loads.
 * If the banner fails, a com.facebook.ads rectangle is added to the news container and released in
 * onDestroy. A page without .messageText ends the scrape before anything is appended.
 */
package com.belrilix.docbaotonghop.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.belrilix.docbaotonghop.R;

import org.jsoup.Connection;
import org.jsoup.Connection.Response;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;

/**
 * Shows a tinhte.vn thread from the "link" extra. The title and the optional "duration" come from
 * the extras (no date is read from the page); the body is the first .messageText, which is
 * required.
 */
public class TinhTeViewActivity extends Activity {

	WebView webview;
	/**
	 * Written only in doInBackground and read in onPostExecute; AsyncTask makes the background
	 * writes visible on the UI thread.
	 */
	String detail = "";
	/**
	 * title and duration come straight from the extras and may be null; link is the fetched page
	 * and the target of the source link.
	 */
	String link, title, duration;
	/**
	 * Fallback banner; null unless the AdMob request fails, hence the null check in onDestroy.
	 */
	private AdView adViewFb;
	
	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_layout);
		/** Load banner Admob ads **/
		final com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView)findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// The listener is set after loadAd; its callbacks arrive on the UI thread, so they can
		// change views directly.
		adView.setAdListener(new AdListener(){
		    
		    @Override
		    public void onAdLoaded() {
		        adView.setVisibility(AdView.VISIBLE);
		    }

		    @Override
		    public void onAdFailedToLoad(int errorCode) {
		        super.onAdFailedToLoad(errorCode);
		        // If AdMob will be unable to load an ad disable the ad container 
		        adView.setVisibility(AdView.GONE);
		        
		        // Each failure callback creates a new 250-high rectangle and appends it to the
		        // news container.
		        adViewFb = new AdView(TinhTeViewActivity.this, getString(R.string.placement_id), AdSize.RECTANGLE_HEIGHT_250);
				LinearLayout adContainer = (LinearLayout) findViewById(R.id.news);
				adContainer.addView(adViewFb);
				adViewFb.loadAd();
		    }
		});
		webview = (WebView) findViewById(R.id.desc);

		// getExtras() returns null when the activity is started without extras, so callers must
		// supply at least "link".
		Bundle bundle = getIntent().getExtras();
		link = bundle.getString("link");
		title = bundle.getString("title");
		duration = bundle.getString("duration");
		
		WebSettings ws = webview.getSettings();
		ws.setSupportZoom(true);
		// JavaScript is enabled so scripts in the iframes that cleanContent keeps can run.
		ws.setJavaScriptEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		
		// Started last, after webview is assigned, because onPostExecute loads into it.
		new GetData().execute();
	}

	@Override
    protected void onDestroy() {
        // Only the fallback banner is destroyed here, before super.onDestroy.
        if (adViewFb != null) {
            adViewFb.destroy();
        }
        super.onDestroy();
    }

	/**
	 * Sanitises the post with jsoup's relaxed whitelist plus iframes, keeping the listed iframe
	 * attributes and only http or https src values. Relative URLs in kept attributes become
	 * absolute against baseUri, which is needed because the WebView loads the result with an empty
	 * base URL.
	 */
	private static String cleanContent(String html, String baseUri) {
		Whitelist whitelist = Whitelist.relaxed()
				.addTags("iframe")
				.addAttributes("iframe", "src", "width", "height", "frameborder", "allowfullscreen")
				.addProtocols("iframe", "src", "http", "https");
		return Jsoup.clean(html, baseUri, whitelist);
	}
	
	/**
	 * Fetches and scrapes off the main thread, then loads the result on it; onCreate executes one
	 * instance per activity.
	 */
	public class GetData extends AsyncTask<Void, Void, Void> {

		@Override
		@JavascriptInterface
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				String url = link;
				Connection connection = Jsoup.connect(url)
				                             .followRedirects(true)
				                             .ignoreContentType(true)
				                             .timeout(12000)
				                             .header("Accept-Language", "pt-BR,pt;q=0.8")
				                             .header("Accept-Encoding", "gzip,deflate,sdch")
				                             .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
				                             .referrer("http://www.google.com");
				
				// Blocks until the response arrives or the 12000 ms timeout ends; redirects are
				// followed and non-HTML content types are still parsed.
				Response resp = connection.execute();
				Document doc = resp.parse();

				// With no .messageText element, first() is null. The toString() below then
				// throws, the catch absorbs it, and detail stays empty.
				Element contentRaw = doc.select(".messageText").first();
				
				// toString() of a single Element is its outer HTML, so the .messageText wrapper
				// stays; later posts on the page are not read.
				String content = contentRaw.toString();
				// strip all links from the article body
				String contentNoLinks = content.replaceAll("</?a[^>]*>", "");

				// String.valueOf turns a missing title extra into the text "null"; htmlEncode
				// makes < and & show as text.
				detail += "<h2 style = \" color: red;text-align:center \">"
						+ TextUtils.htmlEncode(String.valueOf(title)) + "</h2>";
				// The "-" and duration are added only when the extra was supplied.
				detail += "<p style = \" color: #005500;font-size:12pt;text-align:center \"><em>tinhte.vn "+ (duration!=null?"-"+TextUtils.htmlEncode(duration):"")+"</em></p>";
				
				detail += ("<p style = \" color: #005500;font-size:14pt;text-align:center \"><em><a href=\""
						+ TextUtils.htmlEncode(link) + "\" target=\"_blank\">Đến trang gốc</a></em></p>");
				// These extra rules stretch images and iframes to the WebView width; the style
				// block precedes the body so it applies to it.
				detail += ("<style>.image {width:100%!important} img{max-width:100%!important} h2{font-size:15pt} "
						+ "blockquote{margin:0;padding:0} iframe{width:100%;height:auto}</style><font size=\" 4em \">" + cleanContent(contentNoLinks, url)
						+ "</font>");
			} catch (Exception e) {
				// The exception is swallowed, so onPostExecute still runs and shows whatever
				// detail holds.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The empty base URL means only absolute URLs load, which is why the body went through
			// cleanContent with the page URL.
			webview.loadDataWithBaseURL("", "<style>img{display: inline;height: auto;max-width: 100%;};"
			        + "\nul, li {\n    list-style-type: none;\n}\n p {font-family:\"Tangerine\", \"Sans-serif\",  \"Serif\" font-size: 48px} </style>" + detail,
					"text/html", "UTF-8", "");
		}
	}

}
