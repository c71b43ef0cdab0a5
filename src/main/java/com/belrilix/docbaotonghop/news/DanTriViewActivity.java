/*
 * Shows one dantri.com.vn article in a WebView. onCreate reads only the link from the Intent,
 * starts a banner ad that gives way to a Facebook ad if it fails, and runs GetData. doInBackground
 * downloads the page with Jsoup and picks title, date and body selectors by whether the link is on
 * the dulich subdomain. It builds detail from the title, relative post time, source link, sapo and
 * cleaned body. onPostExecute then loads detail on the UI thread.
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

public class DanTriViewActivity extends Activity {
	WebView webview;
	/**
	 * Filled only by doInBackground. If the download fails before the first append, it stays
	 * empty.
	 */
	String detail = "";
 	String link;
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
	        	adViewFb = new AdView(DanTriViewActivity.this, getString(R.string.placement_id), AdSize.RECTANGLE_HEIGHT_250);
	        	LinearLayout adContainer = (LinearLayout) findViewById(R.id.news);
	            adContainer.addView(adViewFb);
	            adViewFb.loadAd();
	        }
	    });

	    webview = (WebView) findViewById(R.id.desc);

		// Get the link from Intent
		Bundle extras = getIntent().getExtras();
		link = extras.getString("link");
		WebSettings webSettings = webview.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		new GetData().execute();

	}
	@Override
	protected void onDestroy() {
		// adViewFb exists only after an AdMob failure, hence the null check.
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
				Document document = Jsoup.connect(link)
						.followRedirects(true).ignoreContentType(true)
						.timeout(12000)
						.header("Accept-Language","pt-BR,pt;q=0.8")
						.header("Accept-Encoding", "gzip,deflate,sdch")
						.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
						.referrer("http://www.google.com")
						.execute().parse();
				Log.d("link",link);
				// Defaults for the main site. The dulich branch below reassigns all three, while
				// the sapo selector is shared.
				Elements iTitle = document.select(".mgb15");
				Element iDate = document.select("span.tt-capitalize").first();
				// Get Description
				Elements iSapo = document.select(".sapo");
				Elements mainElements = document.select("#divNewsContent");
				String mainStr = "";

				if (link.indexOf("dulich.dantri.com.vn") > 0) {
					iTitle = document.select(".leftcontent1 h1");
					iDate = document.select(".dateright").first();
					mainElements = document.select(".detail-content");
					mainStr = mainElements.toString();

				} else {
					// On other pages a .news-tag-list element, where there is one, is removed
					// before toString() so the tags stay out of the body.
					Element element = document.select(".news-tag-list").first();
					if (element != null)
						element.remove();
					mainStr = mainElements.toString();

				}
				// Anchor tags are not stripped beforehand here, so links the relaxed whitelist
				// allows remain in the body.
				mainStr = Jsoup.clean(mainStr, link, Whitelist.relaxed());
				detail += "<h2 style = \" color: red;text-align:center \">"
						+ TextUtils.htmlEncode(iTitle.text()) + "</h2>";

				// A page without the date element shows no time.
				String ngayPhuongTam = iDate != null ? iDate.text() : "";
				// Keeps only the text after the first comma, so "Thứ Hai, 12/03/2018 - 08:30"
				// gives " 12/03/2018 - 08:30", which is then parsed.
				if (ngayPhuongTam.indexOf(",") > 0) {
					ngayPhuongTam = ngayPhuongTam.substring(ngayPhuongTam.indexOf(",") + 1,
							ngayPhuongTam.length());
				}
				Date postDate;
				CharSequence timeAgo = "";

				// An empty date skips the time part entirely, and the line shows just
				// dantri.com.vn.
				if (!ngayPhuongTam.equals("")) {
					try {
						DateFormat formatter = new SimpleDateFormat(
								"dd/MM/yyyy - HH:mm");
						postDate = formatter.parse(ngayPhuongTam);
						// SECOND_IN_MILLIS is the smallest unit shown, so a post 30 seconds old
						// reads "30 seconds ago" and one 90 seconds old reads "1 minute ago".
						timeAgo = DateUtils.getRelativeTimeSpanString(
								postDate.getTime(),
								System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Applied even if parsing threw, so a bad date still yields "dantri.com.vn -
					// ".
					timeAgo = " - " + timeAgo;
				}
				detail += "<p style = \" color: #005500;font-size:12pt;text-align:center \"><em>dantri.com.vn"
						+ timeAgo + "</em></p>";

				detail += "<p style = \" color: #005500;font-size:14pt;text-align:center \"><em><a href=\""
						+ TextUtils.htmlEncode(link) + "\" target=\"_blank\">Đến trang gốc</a></em></p>";
				// The sapo is always added here, and empty sapo text gives an empty bold
				// paragraph.
				detail += "<p style = \" color: #999999;text-align:justify \"><b><font size=\" 4em \" >"
						+ TextUtils.htmlEncode(iSapo.text()) + "</font></b></p>";

				detail += "<font size=\" 4em \" style=\"text-align:justify\">" + mainStr + "</font>";

			} catch (Exception e) {

				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
				// Runs on the UI thread after doInBackground, so detail is complete or, on
				// failure, empty apart from the stylesheet prepended here.
				webview.loadDataWithBaseURL("",
					"<style>img{display: inline;height: auto;max-width: 100%;};\nul, li {\n"
							+ "    list-style-type: none;\n" + "}\n"
							+ " p {font-family:\"Tangerine\", \"Sans-serif\", "
							+ " \"Serif\" font-size: 48px} </style>" + detail, "text/html",
							"UTF-8", "");
		}
	}
}
