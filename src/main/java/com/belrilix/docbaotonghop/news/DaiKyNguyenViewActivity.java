/*
 * Shows one daikynguyenvn.com article in a WebView. onCreate takes the link and optional title
 * from the Intent, starts a banner ad with a Facebook fallback on failure, and runs GetData. Its
 * doInBackground downloads the page with Jsoup and trims ads and the trailing list from
 * #the-post-content. It then appends the title, date, source link and cleaned body to detail.
 * onPostExecute loads detail into the WebView once the background work ends.
 */
package com.belrilix.docbaotonghop.news;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.belrilix.docbaotonghop.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class DaiKyNguyenViewActivity extends Activity {
	WebView webview;
	String detail = "";
	String videoPath ="";
	String title;
	String link;
	/**
	 * Created only when the AdMob banner fails to load, and onDestroy releases it only when
	 * present.
	 */
	private AdView adViewFb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.new_layout);
		
		final com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    adView.setAdListener(new AdListener() {
	    	@Override
	        public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
	        }
	        @Override
	        public void onAdFailedToLoad(int errorCode) {
	        	super.onAdFailedToLoad(errorCode);
	        	adView.setVisibility(View.GONE);
	        	adViewFb = new AdView(DaiKyNguyenViewActivity.this, getString(R.string.placement_id), AdSize.RECTANGLE_HEIGHT_250);
	        	LinearLayout adContainer = (LinearLayout) findViewById(R.id.news);
	            adContainer.addView(adViewFb);
	            adViewFb.loadAd();
	        }
	    });

	    webview = (WebView) findViewById(R.id.desc);

		// Get the link from Intent
		Bundle extras = getIntent().getExtras();
		// getExtras() must be non-null, so the Intent has to carry extras with the link. The title
		// extra may be absent.
		link = extras.getString("link");
		title = extras.getString("title");

		WebSettings webSettings = webview.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		new GetData().execute();

	}
	@Override
	protected void onDestroy() {
		if (adViewFb != null) {
			adViewFb.destroy();
		}
		super.onDestroy();
	}

	public class GetData extends AsyncTask<Void, Void, Integer> {
		@JavascriptInterface
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... arg0) {

			try {
				// Connect to the web site
				Document document = Jsoup.connect(link)
						.followRedirects(true).ignoreContentType(true)
						.timeout(12000)
						.header("Accept-Language","pt-BR,pt;q=0.8")
						.header("Accept-Encoding", "gzip,deflate,sdch")
						.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
						.referrer("http://www.google.com")
						.execute().parse();

				Element iDate = document.select(".tie-date").first();
				
				// Picked before any removal: the last ul inside the post body, which is removed
				// only if it exists.
				Element relatedNews = document.select("#the-post-content ul").last();
				
				Elements elements = document.select(".insert-post-ads");
				// Both removals must happen before mainElements.toString() below, or the ad blocks
				// and that list would end up in the body.
				elements.remove();
				
				if (relatedNews != null) {
					relatedNews.remove();
				}
				
				// Only a missing title is replaced from .post-title. A truncated one from the
				// Intent is kept as is.
				if (title == null) {
					title = document.select(".post-title").text();
				}
				
				Elements mainElements = document.select("#the-post-content");
				String mainStr = mainElements.toString();
				// Anchor tags are stripped but their text stays, so the body shows no links before
				// cleaning with the relaxed whitelist.
				mainStr = mainStr.replaceAll("</?a[^>]*>", "");
				mainStr = Jsoup.clean(mainStr, link, Whitelist.relaxed());
				
				
				detail += "<h2 style = \" color: red;text-align:center \">"
						+ TextUtils.htmlEncode(title) + "</h2>";
				
				// A page without a .tie-date element shows no date line.
				if (iDate != null) {
					detail += "<p style = \" color: #005500;font-size:12pt;text-align:center \"><em>daikynguyenvn.com-"
							+ TextUtils.htmlEncode(iDate.text()) + "</em></p>";
				}
												

				detail += "<p style = \" color: #005500;font-size:14pt;text-align:center \"><em><a href=\""
						+ TextUtils.htmlEncode(link) + "\" target=\"_blank\">Đến trang gốc</a></em></p>";
								
				// This extra stylesheet caps figure and image widths at the screen width and sets
				// h2 headings inside the body to 15pt.
				detail += "<style>figure{max-width:100%!important;margin-left:0px} img{max-width:100%!important} h2{font-size:15pt}</style><font size=\" 4em \">" + mainStr + "</font>";
				
			} catch (Exception e) {

				e.printStackTrace();
			}

			// The result is 0 whether or not the download threw, so onPostExecute takes its first
			// branch and shows whatever detail holds.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 0) {
				// When detail is empty, for example after a network error, the WebView gets only
				// the prepended stylesheet.
				webview.loadDataWithBaseURL("",
						"<style>img{display: inline;height: auto;max-width: 100%;};\nul, li {\n"
								+ "    list-style-type: none;\n" + "}\n"
								+ " p {font-family:\"Tangerine\", \"Sans-serif\", "
								+ " \"Serif\" font-size: 48px} </style>" + detail, "text/html",
						"UTF-8", "");
			} else if (result == 1) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoPath));
				browserIntent.setDataAndType(Uri.parse(videoPath), "video/mp4");
				startActivity(browserIntent);
			}
		}
	}
}
