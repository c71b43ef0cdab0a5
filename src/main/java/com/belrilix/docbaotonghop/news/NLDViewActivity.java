/*
 * Shows one nld.com.vn article in a WebView. onCreate requests the AdMob banner, reads the link
 * extra, configures the WebView and starts GetData. GetData downloads the page, builds the detail
 * HTML from the h1, the publication date, the sapo and the cleaned body, and onPostExecute loads
 * that string. If the banner fails, a com.facebook.ads rectangle is added to the news container
 * and released in onDestroy. Any exception, such as a page without .ngayxuatban, leaves detail
 * with only what was appended before it.
 */
package com.belrilix.docbaotonghop.news;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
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

/**
 * Shows an nld.com.vn article from the "link" extra; the title is always the page's h1. Date: the
 * first .ngayxuatban (required), parsed with "dd/MM/yyyy HH:mm"; sapo: .sapo; body: .contentdetail
 * after removing .CommentShow (anchors kept).
 */
public class NLDViewActivity extends Activity {
	WebView webview;
	/**
	 * Written only in doInBackground and read in onPostExecute; AsyncTask makes the background
	 * writes visible on the UI thread.
	 */
	String detail = "";
 	/**
 	 * The fetched page, the base for cleaning, and the target of the source link.
 	 */
 	String link;
 	/**
 	 * Fallback banner; null unless the AdMob request fails, hence the null check in onDestroy.
 	 */
 	private AdView adViewFb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.new_layout);
		
		final com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    // The listener is set after loadAd; its callbacks arrive on the UI thread, so they can
	    // change views directly.
	    adView.setAdListener(new AdListener() {
	    	@Override
	        public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
	        }
	        @Override
	        public void onAdFailedToLoad(int errorCode) {
	        	super.onAdFailedToLoad(errorCode);
	        	adView.setVisibility(View.GONE);
	        	// Each failure callback creates a new 250-high rectangle and appends it to the
	        	// news container.
	        	adViewFb = new AdView(NLDViewActivity.this, getString(R.string.placement_id), AdSize.RECTANGLE_HEIGHT_250);
	        	LinearLayout adContainer = (LinearLayout) findViewById(R.id.news);
	            adContainer.addView(adViewFb);
	            adViewFb.loadAd();
	        }
	    });

	    webview = (WebView) findViewById(R.id.desc);

		// Get the link from Intent
		Bundle extras = getIntent().getExtras();
		// getExtras() returns null when the activity is started without extras, so callers must
		// supply "link".
		link = extras.getString("link");
		WebSettings webSettings = webview.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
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
	 * Fetches and scrapes off the main thread, then loads the result on it; onCreate executes one
	 * instance per activity.
	 */
	public class GetData extends AsyncTask<Void, Void, Void> {
		@JavascriptInterface
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// The request blocks until the response arrives or the 12000 ms timeout ends;
			// redirects are followed and non-HTML content types are still parsed.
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
				// text() joins every h1 match with spaces, so a page with two h1 elements shows
				// both in the heading.
				Elements iTitle = document.select("h1");
				Element iDate = document.select(".ngayxuatban").first();
				// Get Description
				Elements iSapo = document.select(".sapo");
				// The comment box is removed before the body is serialized.
				document.select(".CommentShow").remove();
				// Selected after the comment box is removed; toString() then joins the outer HTML
				// of every match.
				Elements mainElements = document.select(".contentdetail");
				// Anchors are kept here. clean() makes their href values absolute against link.
				String mainStr = Jsoup.clean(mainElements.toString(), link, Whitelist.relaxed());
				// Encoding makes characters such as < and & in the heading show as text.
				detail += "<h2 style = \" color: red;text-align:center \">"
						+ TextUtils.htmlEncode(iTitle.text()) + "</h2>";

				// iDate must be non-null here, or the rest of the article is skipped.
				String ngayDang = iDate.text();
				CharSequence timeAgo = "";

				// An empty date skips the separator, so the line reads just "nld.com.vn".
				if (!ngayDang.equals("")) {
					try {
						// For example "05/03/2016 14:30"; text after the minutes is ignored.
						DateFormat formatter = new SimpleDateFormat(
								"dd/MM/yyyy HH:mm");
						Date postDate = formatter.parse(ngayDang);
						// With SECOND_IN_MILLIS as the smallest unit, a post from 90 minutes
						// before now gives an hour-level span such as "1 hour ago", in the device
						// language.
						timeAgo = DateUtils.getRelativeTimeSpanString(
								postDate.getTime(),
								System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// If parsing failed, timeAgo is empty and only the separator is appended.
					timeAgo = " - " + timeAgo;
				}
				// For example "nld.com.vn - 2 hours ago", or "nld.com.vn - " when parsing failed.
				detail += "<p style = \" color: #005500;font-size:12pt;text-align:center \"><em>nld.com.vn"
						+ timeAgo + "</em></p>";

				// The link is encoded so a quote in it cannot end the href attribute early.
				detail += "<p style = \" color: #005500;font-size:14pt;text-align:center \"><em><a href=\""
						+ TextUtils.htmlEncode(link) + "\" target=\"_blank\">Đến trang gốc</a></em></p>";
				// Only the sapo's text is shown; its markup is dropped by text() and the result is
				// encoded.
				detail += "<p style = \" color: #999999;text-align:justify \"><b><font size=\" 4em \" >"
						+ TextUtils.htmlEncode(iSapo.text()) + "</font></b></p>";

				detail += "<font size=\" 4em \" style=\"text-align:justify\">" + mainStr + "</font>";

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
				// The empty base URL means only absolute URLs load, which is why the body was
				// cleaned against link first.
				webview.loadDataWithBaseURL("",
					"<style>img{display: inline;height: auto;max-width: 100%;};\nul, li {\n"
							+ "    list-style-type: none;\n" + "}\n"
							+ " p {font-family:\"Tangerine\", \"Sans-serif\", "
							+ " \"Serif\" font-size: 48px} </style>" + detail, "text/html",
							"UTF-8", "");
		}
	}
}
