/*
 * Shows one cafef.vn article in a WebView. onCreate reads the link and optional title from the
 * launching Intent, starts a banner ad, and runs GetData. GetData's doInBackground downloads the
 * page with Jsoup on a background thread and builds an HTML string in detail. onPostExecute then
 * loads that string on the UI thread, so detail, title and isMagazine are written in
 * doInBackground and read only after it. If the AdMob banner fails, a Facebook rectangle ad goes
 * into the news container instead and is destroyed in onDestroy.
 */
package com.belrilix.docbaotonghop.news;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class CafeFViewActivity extends Activity {
	WebView webview;
	/**
	 * Grows by += in doInBackground. It stays empty if the download throws before the first
	 * append, and then the WebView gets only the stylesheet.
	 */
	String detail = "";
	String title;
	String link;
	String mainContent = "Đang tải hình ảnh, vui lòng đợi trong giây lát...";
	/**
	 * Set when the page has no .newsbody element. The passed title is then kept even if truncated,
	 * and the sapo paragraph is left out.
	 */
	private boolean isMagazine = false;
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
	        	adViewFb = new AdView(CafeFViewActivity.this, getString(R.string.placement_id), AdSize.RECTANGLE_HEIGHT_250);
	        	LinearLayout adContainer = (LinearLayout) findViewById(R.id.news);
	            adContainer.addView(adViewFb);
	            adViewFb.loadAd();
	        }
	    });

	    webview = (WebView) findViewById(R.id.desc);

		// Get the link from Intent
		Bundle extras = getIntent().getExtras();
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
	
	public class GetData extends AsyncTask<Void, Void, Void> {
		@JavascriptInterface
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			try {
				// Connect to the web site
				Log.d("link",link);
				Document document = Jsoup.connect(link)
						.followRedirects(true).ignoreContentType(true)
						.timeout(12000)
						.header("Accept-Language","pt-BR,pt;q=0.8")
						.header("Accept-Encoding", "gzip,deflate,sdch")
						.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
						.referrer("http://www.google.com")
						.execute().parse();
				// Get date and description
				Element iDate = document.select(".date").first();
				Elements iSapo = document.select(".sapo");
				
				Elements mainElements = document.select(".newsbody");
				// Falls back to .sp-detail-content, then #content. Whichever fallback is used
				// counts as the magazine layout.
				if (mainElements.first() == null) {
					mainElements = document.select(".sp-detail-content");
					if (mainElements.first() == null) {
						mainElements = document.select("#content");
					}
					isMagazine = true;
				}
				
				Log.d("mainoutside", mainElements.toString());

								
				// A title cut with an ellipsis, such as "Giá vàng tăng..." (index 13 > 0), is
				// replaced by the page's h1 text, and so is a missing one. Magazine pages keep the
				// truncated title.
				if (title == null || (title.indexOf("...") > 0 && !isMagazine)) {
					title = document.select("h1").text();
				}
								
				String mainStr = mainElements.toString();
				// Strips opening and closing anchor tags but keeps their text, so <a
				// href="x">giá</a> becomes giá and the body carries no links.
				mainStr = mainStr.replaceAll("</?a[^>]*>", "");
				// Cleans with the article link as base URI, keeping only markup the relaxed
				// whitelist allows.
				mainStr = Jsoup.clean(mainStr, link, Whitelist.relaxed());
				
				detail += "<h2 style = \" color: red;text-align:center \">"
						+ TextUtils.htmlEncode(title) + "</h2>";
				
				Date postDate;
				CharSequence timeAgo = "";
				
				if (iDate != null && !iDate.equals("")) {
					String postDateStr = iDate.text();
					// Only the text after the first comma is parsed, so "Thứ hai, 12/03/2018,
					// 08:30" becomes " 12/03/2018, 08:30".
					if (postDateStr.indexOf(",") > 0) {
						postDateStr = postDateStr.substring(postDateStr.indexOf(",") + 1,
								postDateStr.length());
					}
					if (!postDateStr.equals("")) {
						try {
							DateFormat dateFormat = new SimpleDateFormat(
									"dd/MM/yyyy, HH:mm");
							postDate = dateFormat.parse(postDateStr);
							timeAgo = DateUtils.getRelativeTimeSpanString(
									postDate.getTime(),
									System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs even when parsing threw, and the line then reads "cafef.vn - " with
						// no relative time.
						timeAgo = " - " + timeAgo;
					}
				}
				detail += "<p style = \" color: #005500;font-size:12pt;text-align:center \"><em>cafef.vn"
						+ timeAgo + "</em></p>";
				
				detail += "<p style = \" color: #005500;font-size:14pt;text-align:center \"><em><a href=\""
						+ TextUtils.htmlEncode(link) + "\" target=\"_blank\">Đến trang gốc</a></em></p>";
				
				if (!isMagazine) {
					detail += "<p style = \" color: #999999;text-align:justify \"><b><font size=\" 4em \" >"
							+ TextUtils.htmlEncode(iSapo.text()) + "</font></b></p>";
				}
				
				detail += "<font size=\" 4em \">" + mainStr + "</font>";

			} catch (Exception e) {

				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread after doInBackground returns, so it sees the finished detail
			// string, with the style block prepended.
			webview.loadDataWithBaseURL("",
					"<style>img{display: inline;height: auto;max-width: 100%;};\nul, li {\n"
							+ "    list-style-type: none;\n" + "}\n"
							+ " p {font-family:\"Tangerine\", \"Sans-serif\", "
							+ " \"Serif\" font-size: 48px} </style>" + detail, "text/html",
					"UTF-8", "");
		}
	}
}
