/*
 * Shows one VnExpress article in a WebView, with a Google banner that gives way to a Facebook
 * banner if it fails to load. onCreate reads the "link" extra and starts GetData. GetData's
 * doInBackground fetches and parses the page with Jsoup, then builds an HTML fragment in the
 * shared detail field. It also sets the video, slideShowNews and error flags. onPostExecute runs
 * on the UI thread after that and reads those fields: it shows either the built fragment or the
 * original URL.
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

import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.belrilix.docbaotonghop.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class VneViewActivity extends Activity {
	WebView webview, webViewTmp;
	String detail = "", link, title, description, date;
	String mainContent = "Đang tải hình ảnh, vui lòng đợi trong giây lát...";
	String header = "";
	/**
	 * Written on the background thread and read in onPostExecute, which AsyncTask runs only after
	 * doInBackground returns; onPostExecute resets all three to false.
	 */
	boolean slideShowNews = false, isLoadedSlideShow = false,
			video = false, error = false;

    private AdView adViewFb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_layout);

        com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView)this.findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // fall back to a Facebook banner
                adView.setVisibility(View.GONE);
                // The fallback banner is added to the R.id.news layout and kept in a field so
                // onDestroy can release it.
                adViewFb = new com.facebook.ads.AdView(VneViewActivity.this,
                        getString(R.string.placement_id),
                        com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
                LinearLayout adLayout = (LinearLayout) findViewById(R.id.news);
                adLayout.addView(adViewFb);
                adViewFb.loadAd();
            }
        });

		webview = (WebView) findViewById(R.id.desc);
		webViewTmp = new WebView(this);

		Bundle bundle = getIntent().getExtras();
		// link must be present in the extras, since doInBackground calls indexOf on it before its
		// try block.
		link = bundle.getString("link");

		WebSettings webSettings = webview.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		GetData get = new GetData();
		get.execute();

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
		protected Void doInBackground(Void... params) {
			try {
				if (link.indexOf("http") < 0)
					link = "http://vnexpress.net" + link;
				Document doc = Jsoup.connect(link).followRedirects(true)
						.ignoreContentType(true).timeout(12000)
						.header("Accept-Language", "pt-BR,pt;q=0.8")
						.header("Accept-Encoding", "gzip,deflate,sdch")
						.userAgent(
								"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
						.referrer("http://www.google.com").execute().parse();
				Elements title, main, description;
				Element date;
				title = doc.select(".title_news h1");
				date = doc.select("div.block_timer").first();
				description = doc.select(".short_intro");
				// The body selector falls through from div.fck_detail to #article_content to the
				// live-coverage container; the later selector is tried only when the earlier one
				// yields no text.
				main = doc.select("div.fck_detail");
				if (main.text().equals(""))
					main = doc.select("#article_content");
				// check live
				if (main.text().equals("")) {
					main = doc.select("#container_tab_live");
					Elements livebar = doc.select(".content_inner");
					Elements livenews = doc.select("#live-updates-wrapper");
					livebar.remove();
					livenews.remove();
				}
				String mainHTML = main.toString();
				String docString = doc.toString();
				// The video test runs first, so a page matching both markers counts only as video;
				// a match at index 0 is not counted.
				if (docString.indexOf("main_player") > 0
						|| docString.indexOf("video-") > 0) {
					video = true;
					Log.d("video", video + "");
				} else if (doc.toString().indexOf("item_slide_show") > 0)
					slideShowNews = true;
				if (!video && !slideShowNews) {
					detail += "<h2 style = \" color: red;text-align:center \">"
							+ TextUtils.htmlEncode(title.text()) + "</h2>";
					// date is null when the page has no div.block_timer; the resulting exception
					// is caught below and the original URL is shown instead.
					String strDate = date.text();
					// Only the text after the first comma is parsed, so "Weekday, dd/MM/yyyy |
					// HH:mm" keeps " dd/MM/yyyy | HH:mm"; a ParseException also ends in the catch.
					if (strDate.indexOf(",") > 0)
						strDate = strDate.substring(strDate.indexOf(",") + 1,
								strDate.length());
					CharSequence result = "";
					if (!strDate.equals("")) {
						SimpleDateFormat format = new SimpleDateFormat(
								"dd/MM/yyyy | HH:mm");
						Date dateTime = format.parse(strDate);
						// Produces a phrase relative to now, such as "5 minutes ago", appended
						// after the site name.
						result = DateUtils.getRelativeTimeSpanString(
								dateTime.getTime(), System.currentTimeMillis(),
								DateUtils.SECOND_IN_MILLIS);
						result = " - " + result;
					}
					detail += "<p style = \" color: #005500;font-size:12pt;text-align:center \"><em>"
							+ ("Vnexpress.net" + result) + "</em></p>";
					detail += "<p style = \" color: #005500;font-size:14pt;text-align:center \"><em><a href=\""
							+ TextUtils.htmlEncode(link)
							+ "\" target=\"_blank\">Đến trang gốc</a></em></p>";
					Log.d("debug detail", detail);
					detail += "<p style = \" color: #999999;text-align:justify \"><b><font size=\" 4em \" >"
							+ TextUtils.htmlEncode(description.text()) + "</font></b></p>";
					// The body is added only when its text exceeds 100 characters or its HTML
					// contains "img" past index 0; otherwise only the heading, date, link and
					// intro are shown.
					if (main.text().length() > 100
							|| mainHTML.indexOf("img") > 0)
						detail += "<font size=\" 4em \" style=\"text-align:justify\">"
								+ Jsoup.clean(mainHTML, link, Whitelist.relaxed()
										.addAttributes(":all", "class", "id"))
								+ "</font>";
				}
			} catch (Exception e) {
				// Any failure, whether network, missing element or date parse, leaves error set
				// and the other flags cleared. onPostExecute then loads the live page, and
				// whatever detail already holds is not shown.
				e.printStackTrace();
				video = false;
				slideShowNews = false;
				error = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// video, slideshow and failed pages are shown as the original page
			if (video || slideShowNews || error) {
				webview.loadUrl(link);
				video = slideShowNews = error = false;
			} else
				webview.loadDataWithBaseURL(
						"",
						"<style>img{display: inline;height: auto;max-width: 100%;};\nul, li {\n    list-style-type: none;\n}\n#container_tab_live ul li {\n    float: left;\n    width: 98%;\n    margin-bottom: 10px;\n    padding: 10px 2% 0 0;\n    position: relative;\n    border-bottom: 1px dotted #ccc;\n} p {font-family:\"Tangerine\", \"Sans-serif\",  \"Serif\" font-size: 48px} </style>"
								+ detail, "text/html", "UTF-8", "");
		}

	}

}
