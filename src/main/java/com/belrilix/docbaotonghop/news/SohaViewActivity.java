/*
 * Shows one news article in a WebView. onCreate reads the article link from the launching Intent's
 * extras, sets up the WebView and starts GetData. GetData downloads the page with jsoup on a
 * background thread and picks out the headline, publish time, summary and body by CSS selector. It
 * appends an HTML fragment to the shared detail field, which onPostExecute then loads into the
 * WebView on the UI thread. A banner ad is requested first; only if it fails is a replacement ad
 * view built, and onDestroy releases it.
 */
package com.belrilix.docbaotonghop.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.belrilix.docbaotonghop.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jsoup.Connection;
import org.jsoup.Connection.Response;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class SohaViewActivity extends Activity {

	WebView webview;
	/**
	 * Appended to in doInBackground and read in onPostExecute; AsyncTask runs these in order, so
	 * the read sees every append. If the fetch throws partway, it holds only what was appended
	 * before the failure.
	 */
	String detail = "";
	String mainContent = "Đang tải hình ảnh, vui lòng đợi trong giây lát...";
	String link, title;
	/**
	 * Stays null unless the banner fails to load, which is why onDestroy checks for null.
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
		        
		        // The fallback ad is built only on failure, with its placement id taken from a
		        // string resource, and is added to the news container.
		        adViewFb = new AdView(SohaViewActivity.this, getString(R.string.placement_id), AdSize.RECTANGLE_HEIGHT_250);
				LinearLayout adContainer = (LinearLayout) findViewById(R.id.news);
				adContainer.addView(adViewFb);
				adViewFb.loadAd();
		    }
		});
		
		webview = (WebView) findViewById(R.id.desc);

		Bundle bundle = getIntent().getExtras();
		// The activity must be started with extras holding "link"; without any extras, bundle is
		// null and this call throws.
		link = bundle.getString("link");
		title = bundle.getString("title");
		
		WebSettings ws = webview.getSettings();
		ws.setSupportZoom(true);
		ws.setJavaScriptEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		
		// webview must be assigned before this, because onPostExecute writes into it; the network
		// fetch cannot run on the main thread, so it goes through the AsyncTask.
		new GetData().execute();
	}

	@Override
    protected void onDestroy() {
        if (adViewFb != null) {
            adViewFb.destroy();
        }
        super.onDestroy();
    }

	/**
	 * Runs jsoup's relaxed whitelist plus iframes whose src is http or https, so embedded players
	 * stay while scripts and other tags are dropped. baseUri turns relative URLs into absolute
	 * ones.
	 */
	private static String cleanContent(String html, String baseUri) {
		Whitelist whitelist = Whitelist.relaxed()
				.addTags("iframe")
				.addAttributes("iframe", "src", "width", "height", "frameborder", "allowfullscreen")
				.addProtocols("iframe", "src", "http", "https");
		return Jsoup.clean(html, baseUri, whitelist);
	}
	
	public class GetData extends AsyncTask<Void, Void, Void> {

		@Override
		@JavascriptInterface
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("link", link);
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
				
				Response resp = connection.execute();
				Document doc = resp.parse();
				
				// May be null when the page has no such element; the time block below checks for
				// that.
				Element timeRaw = doc.select(".op-published").first();
				
				Elements descRaw = doc.select(".news-sapo");

				Elements relatedNewsRaw = doc.select(".link-content-footer");
				// Removes the related-news footer from the document before the body is serialized,
				// so it is left out of contentRaw.
				relatedNewsRaw.remove();

				Elements contentRaw = doc.select(".news-content");

				// The page headline replaces the title extra; with no h1 it becomes an empty
				// string.
				title = doc.select("h1").text();
				
				String content = contentRaw.toString();
				// strip all links from the article body
				String contentNoLinks = content.replaceAll("</?a[^>]*>", "");

				// The headline is HTML-escaped, so characters like < in it show as text.
				detail += "<h2 style = \" color: red;text-align:center \">"
						+ TextUtils.htmlEncode(String.valueOf(title)) + "</h2>";
				
				CharSequence timeAgo = "";
				if(timeRaw!=null && !timeRaw.equals("")){
					String time = timeRaw.text();
					if(!time.equals("")){
		            	try {
						    // The page's time is expected as day/month/year followed by 24-hour
						    // hours and minutes.
						    DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
						    Date d1 = format.parse(time);
						    long timeOfEvent = d1.getTime();
						    // Gives a phrase such as "5 minutes ago" measured from now, with
						    // seconds as the smallest unit.
						    timeAgo = DateUtils.getRelativeTimeSpanString(
			                        timeOfEvent,
			                        System.currentTimeMillis(),
			                        DateUtils.SECOND_IN_MILLIS);
						} catch (Exception e) {
						    e.printStackTrace();
						}
		            	// Reached even when parsing failed, in which case timeAgo is still empty
		            	// and only the separator is added.
		            	timeAgo = " - "+timeAgo;
					}
				}
				detail += "<p style = \" color: #005500;font-size:12pt;text-align:center \"><em>soha.vn"+timeAgo+"</em></p>";
				
				// The link is escaped so quotes in the URL cannot break out of the href attribute.
				detail += "<p style = \" color: #005500;font-size:14pt;text-align:center \"><em><a href=\""
						+TextUtils.htmlEncode(link)+"\" target=\"_blank\">Đến trang gốc</a></em></p>";
				detail += "<p style = \" color: #999999;text-align:justify \"><b><font size=\" 4em \" >"+TextUtils.htmlEncode(descRaw.text())+"</font></b></p>";
				// The body is cleaned with the page URL as its base, so relative image sources
				// become absolute. The WebView is later given an empty base URL and could not
				// resolve them.
				detail += ("<style>p{text-align:justify}</style><font size=\" 4em \">" + cleanContent(contentNoLinks, url)
						+ "</font>");
			} catch (Exception e) {
				// Network, timeout (12 s) or parse failures are only printed; whatever detail
				// already holds is still shown.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The leading CSS scales images down to the screen width and removes list bullets; an
			// empty base URL means all links must already be absolute.
			webview.loadDataWithBaseURL("", "<style>img{display: inline;height: auto;max-width: 100%;};"
			        + "\nul, li {\n    list-style-type: none;\n}\n p {font-family:\"Tangerine\", \"Sans-serif\",  \"Serif\" font-size: 48px} </style>" + detail,
					"text/html", "UTF-8", "");
		}
	}
}
