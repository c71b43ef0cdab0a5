/*
 * Shows one article from a site with several sub-sites, each with its own page layout. onCreate
 * reads the link extra and starts GetData. GetData fetches the page with jsoup, picks title, time
 * and summary selectors according to which sub-site host appears in the link, and removes summary,
 * source and related-story nodes before serializing the body. It parses the time with a format
 * that also depends on the sub-site, turns it into a relative phrase, and appends everything to
 * detail. onPostExecute loads detail into the WebView when the code is 0, or opens videoPath as a
 * video when it is 1.
 */
package com.belrilix.docbaotonghop.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
import java.util.Locale;

import org.jsoup.Connection;
import org.jsoup.Connection.Response;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class ThanhNienViewActivity extends Activity {

	WebView webview;
	String detail = "";
	String mainContent = "Đang tải hình ảnh, vui lòng đợi trong giây lát...";
	String videoPath = "";
	String link;
	/**
	 * Created only when the banner fails to load; onDestroy releases it when set.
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
		        
		        adViewFb = new AdView(ThanhNienViewActivity.this, getString(R.string.placement_id), AdSize.RECTANGLE_HEIGHT_250);
				LinearLayout adContainer = (LinearLayout) findViewById(R.id.news);
				adContainer.addView(adViewFb);
				adViewFb.loadAd();
		    }
		});
		webview = (WebView) findViewById(R.id.desc);

		Bundle bundle = getIntent().getExtras();
		// The activity needs extras carrying "link"; the title is read from the page, not from the
		// Intent.
		link = bundle.getString("link");
		WebSettings ws = webview.getSettings();
		ws.setSupportZoom(true);
		ws.setJavaScriptEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		
		new GetData().execute();
	}

	@Override
    protected void onDestroy() {
        if (adViewFb != null) {
            adViewFb.destroy();
        }
        super.onDestroy();
    }

	private static String cleanContent(String html, String baseUri) {
		Whitelist whitelist = Whitelist.relaxed()
				.addTags("iframe")
				.addAttributes("iframe", "src", "width", "height", "frameborder", "allowfullscreen")
				.addProtocols("iframe", "src", "http", "https");
		return Jsoup.clean(html, baseUri, whitelist);
	}
	
	public class GetData extends AsyncTask<Void, Void, Integer> {

		@Override
		@JavascriptInterface
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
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

				// Selectors for the main site's layout; the checks below replace them for sub-site
				// pages.
				Elements titleRaw = doc.select(".main-title");
				Element timeRaw = doc.select("time").first();
				Elements descRaw = doc.select(".sapo");
				
				// sub-sites use a different page layout
				if(link.indexOf("ihay.thanhnien.vn")>0){
					titleRaw = doc.select(".mainTitle");
					timeRaw = doc.select(".date-line").first();
					descRaw = doc.select(".article-content h2");
					// Detached from the document so the summary is not repeated in the body;
					// descRaw still holds the nodes, so its text is printed below.
					descRaw.remove();
				}
				else if(link.indexOf("thegioixe.thanhnien.vn")>0){
					titleRaw = doc.select(".mainTitle");
					timeRaw = doc.select(".date-line").first();
					descRaw = doc.select(".article-content span");
					Element sourceRaw = doc.select(".article-content div").first();
					
					// Not every article has such a div.
					if(sourceRaw != null){
						sourceRaw.remove();
					}
					descRaw.remove();
				}
				
				// Related-story blocks are removed before the body is serialized, so they do not
				// appear in it.
				Elements relatedNewsRaw = doc.select(".story");
				relatedNewsRaw.remove();

				Elements contentRaw = doc.select("#abody");
				// The game sub-site keeps its article body in .editor instead of #abody.
				if(link.indexOf("game.thanhnien.vn")>0){
					contentRaw = doc.select(".editor");
				}

				String content = contentRaw.toString();
				// strip all links from the article body
				String contentNoLinks = content.replaceAll("</?a[^>]*>", "");

				// Headline text is escaped; if .main-title matches nothing, an empty heading is
				// written.
				detail += "<h2 style = \" color: red;text-align:center \">"
						+ TextUtils.htmlEncode(titleRaw.text()) + "</h2>";
				
				// A page without a matching time element shows no time.
				String time = timeRaw != null ? timeRaw.text() : "";
				// Cuts the trailing site name, so "hh:mm AM - dd/MM/yyyy Thanh Niên Online" leaves
				// "hh:mm AM - dd/MM/yyyy" to parse; index 0 is not cut.
				if(time.indexOf("Thanh Niên Online")>0){
					time = time.substring(0, time.indexOf("Thanh Niên Online")).trim();
				}
				CharSequence timeAgo = "";
				if(!time.equals("")){
	            	try {
			            // Locale.US makes AM/PM parse in English whatever the device locale is.
			            DateFormat dateFormat = new SimpleDateFormat("hh:mm a - dd/MM/yyyy", Locale.US);
			            if(link.indexOf("thegioixe.thanhnien.vn")>0 || link.indexOf("ihay.thanhnien.vn")>0){
			            	// Sub-sites print the date first, in 24-hour time, e.g. "05/03/2016 19:15".
			            	dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			            }
					    Date d1 = dateFormat.parse(time);
					    long timeOfEvent = d1.getTime();
					    // Gives a phrase such as "2 hours ago" relative to now.
					    timeAgo = DateUtils.getRelativeTimeSpanString(
		                        timeOfEvent,
		                        System.currentTimeMillis(),
		                        DateUtils.SECOND_IN_MILLIS);
					} catch (Exception e) {
					    e.printStackTrace();
					}
	            	// Runs even if parsing failed, leaving only the separator after the source
	            	// name.
	            	timeAgo = " - "+timeAgo;
				}
				
				detail += "<p style = \" color: #005500;font-size:12pt;text-align:center \"><em>thanhnien.vn"+timeAgo+"</em></p>";
				detail += ("<p style = \" color: #005500;font-size:14pt;text-align:center \"><em><a href=\""
						+ TextUtils.htmlEncode(link) + "\" target=\"_blank\">Đến trang gốc</a></em></p>");
				detail += "<p style = \" color: #999999;text-align:justify \"><b><font size=\" 4em \" >"+TextUtils.htmlEncode(descRaw.text())+"</font></b></p>";
				// The body is cleaned with the page URL as base so images keep absolute sources,
				// which the WebView needs because its base URL is empty.
				detail += ("<style>.imagefull {width:100%!important} img{max-width:100%!important} h2{font-size:15pt}</style><font size=\" 4em \">" + cleanContent(contentNoLinks, url)
						+ "</font>");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 0 selects HTML rendering, including after a caught fetch or parse error.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer type) {
			super.onPostExecute(type);
			// The Integer is unboxed here, so doInBackground must not return null.
			if (type == 0) {
				webview.loadDataWithBaseURL("", "<style>img{display: inline;height: auto;max-width: 100%;};"
				        + "\nul, li {\n    list-style-type: none;\n}\n p {font-family:\"Tangerine\", \"Sans-serif\",  \"Serif\" font-size: 48px} </style>" + detail,
						"text/html", "UTF-8", "");
			} else if (type == 1) {
				// Uses videoPath as the video URI; it starts as the empty string.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(videoPath));
				intent.setDataAndType(Uri.parse(videoPath), "video/mp4");
				startActivity(intent);
			}
		}
	}
}
