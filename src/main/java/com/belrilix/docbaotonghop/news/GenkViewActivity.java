/*
 * Shows one genk.vn article in a WebView. onCreate requests the AdMob banner, reads the extras,
 * configures the WebView and starts GetData. GetData downloads and scrapes the page into the
 * detail HTML string in the background, and onPostExecute hands that string to the WebView. If the
 * banner fails, a com.facebook.ads rectangle is added to the news container instead and released
 * in onDestroy. An exception while scraping leaves detail with only what was appended before it.
 */
package com.belrilix.docbaotonghop.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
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

/**
 * Shows a genk.vn article from the "link" extra; the title is always the page's h1. Reads the
 * time from .kbwcm-time text ("dd/MM/yyyy HH:mm"), the sapo from .knc-sapo and the body from
 * .knc-content, after removing .link-content-footer.
 */
public class GenkViewActivity extends Activity {

	WebView webview;
	/**
	 * Written only in GetData.doInBackground and read in onPostExecute; AsyncTask makes the
	 * background writes visible on the UI thread. It starts empty, so a fetch that fails at once
	 * shows a blank page.
	 */
	String detail = "";
	/**
	 * link is both the fetched page and the target of the source link; the title read from the
	 * extras is replaced by the page h1 in GetData.
	 */
	String link, title;
	/**
	 * Fallback banner; it stays null unless the AdMob request fails, which is why onDestroy checks
	 * it.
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
		        adViewFb = new AdView(GenkViewActivity.this, getString(R.string.placement_id), AdSize.RECTANGLE_HEIGHT_250);
				LinearLayout adContainer = (LinearLayout) findViewById(R.id.news);
				adContainer.addView(adViewFb);
				adViewFb.loadAd();
		    }
		});
		
		webview = (WebView) findViewById(R.id.desc);

		// getExtras() returns null when the activity is started without extras, so callers must
		// put at least "link" in the intent.
		Bundle bundle = getIntent().getExtras();
		link = bundle.getString("link");
		title = bundle.getString("title");
		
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
        // Only the fallback banner is destroyed here, and it is destroyed before super.onDestroy.
        if (adViewFb != null) {
            adViewFb.destroy();
        }
        super.onDestroy();
    }

	/**
	 * Sanitises the scraped body with jsoup's relaxed whitelist plus iframe tags, keeping only the
	 * listed iframe attributes and only http or https src values. Relative URLs in kept attributes
	 * are made absolute against baseUri, which matters because the WebView later loads the HTML
	 * with an empty base URL.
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
				
				// first() is null when the page has no .kbwcm-time, which the time block below
				// checks.
				Element timeRaw = doc.select(".kbwcm-time").first();
				
				// Every .knc-sapo match is kept; text() joins their text with spaces, and an empty
				// selection yields an empty sapo paragraph.
				Elements descRaw = doc.select(".knc-sapo");

				// The related-links footer is removed before the body is serialized.
				Elements relatedNewsRaw = doc.select(".link-content-footer");
				relatedNewsRaw.remove();

				// Selected after the footer removal, so the serialized body no longer contains it.
				// An empty selection serializes to "" rather than throwing.
				Elements contentRaw = doc.select(".knc-content");

				// Genk callers usually send no title, so the page's h1 is always used.
				title = doc.select("h1").text();
				
				// Elements.toString() joins the outer HTML of every match, so the .knc-content
				// wrappers themselves are kept.
				String content = contentRaw.toString();
				// strip all links from the article body
				String contentNoLinks = content.replaceAll("</?a[^>]*>", "");

				// htmlEncode makes characters such as < and & in the title show as text instead of
				// markup.
				detail += "<h2 style = \" color: red;text-align:center \">"
						+ TextUtils.htmlEncode(String.valueOf(title)) + "</h2>";
				
				// Stays empty when there is no time element or its text is empty, so the line
				// reads just "genk.vn".
				CharSequence timeAgo = "";
				if(timeRaw!=null){
					String time = timeRaw.text();
					if(!time.equals("")){
		            	try {
						    // Expects text such as "05/03/2016 14:30".
						    DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
						    Date d1 = format.parse(time);
						    // With SECOND_IN_MILLIS as the smallest unit, a post from 90 minutes
						    // before now gives an hour-level span such as "1 hour ago", in the
						    // device language.
						    timeAgo = DateUtils.getRelativeTimeSpanString(
			                        d1.getTime(),
			                        System.currentTimeMillis(),
			                        DateUtils.SECOND_IN_MILLIS);
						} catch (Exception e) {
						    e.printStackTrace();
						}
		            	// The separator is added even when parsing failed, giving "genk.vn - ".
		            	timeAgo = " - "+timeAgo;
					}
				}
				// For example "genk.vn - 2 hours ago", or "genk.vn" with no time.
				detail += "<p style = \" color: #005500;font-size:12pt;text-align:center \"><em>genk.vn"+timeAgo+"</em></p>";
				
				// The link is encoded so a quote in it cannot end the href attribute early.
				detail += "<p style = \" color: #005500;font-size:14pt;text-align:center \"><em><a href=\""
						+TextUtils.htmlEncode(link)+"\" target=\"_blank\">Đến trang gốc</a></em></p>";
				// Only the sapo's text is shown; any markup inside .knc-sapo is dropped by text()
				// and the result is encoded.
				detail += "<p style = \" color: #999999;text-align:justify \"><b><font size=\" 4em \" >"+TextUtils.htmlEncode(descRaw.text())+"</font></b></p>";
				// The page URL is passed as the base so cleanContent resolves relative image and
				// iframe sources.
				detail += ("<style>p{text-align:justify}</style><font size=\" 4em \">" + cleanContent(contentNoLinks, url)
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
			// cleanContent first.
			webview.loadDataWithBaseURL("", "<style>img{display: inline;height: auto;max-width: 100%;};"
			        + "\nul, li {\n    list-style-type: none;\n}\n p {font-family:\"Tangerine\", \"Sans-serif\",  \"Serif\" font-size: 48px} </style>" + detail,
					"text/html", "UTF-8", "");
		}
	}
}
