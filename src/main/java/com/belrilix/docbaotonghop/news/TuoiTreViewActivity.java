/*
 * Fetches one tuoitre.vn article on a background task, picks its title, date, lead paragraph and
 * body out of the page with Jsoup selectors, and builds an HTML string that is shown in the
 * WebView when the task ends. onCreate reads the "link" extra into a field, sets up the WebView
 * and then starts GetData. doInBackground appends every part to the detail field, and
 * onPostExecute hands detail to the WebView behind a shared style block. An AdMob banner is
 * requested at the same time; if it fails, a Facebook banner of height 250 is added to the news
 * layout and destroyed in onDestroy.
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

/**
 * Shows a tuoitre.vn article from the "link" extra (a relative link gets "http://tuoitre.vn" in
 * front). Title: .title-2 h1; date: the first span.date, text after its first ',' parsed with
 * "dd/MM/yyyy HH:mm"; sapo: .txt-head; body: div.fck (anchors kept).
 */
public class TuoiTreViewActivity extends Activity {
	WebView webview;
	/**
	 * detail is built on the worker thread and read only in onPostExecute, after doInBackground
	 * returns. It starts empty, so a fetch that fails before anything is appended shows just the
	 * style block. doInBackground may rewrite link to an absolute URL.
	 */
	String detail = "", link;

    /**
     * Stays null unless AdMob reports a failure, which is why onDestroy checks for null.
     */
    private AdView adViewFb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_layout);

        final com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView)this.findViewById(R.id.adView);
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
                // The Facebook banner is created only here, on the AdMob failure callback, and it
                // is added below the existing views of R.id.news.
                adViewFb = new com.facebook.ads.AdView(TuoiTreViewActivity.this,
                        getString(R.string.placement_id),
                        com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
                LinearLayout adLayout = (LinearLayout) findViewById(R.id.news);
                adLayout.addView(adViewFb);
                adViewFb.loadAd();
            }
        });

		webview = (WebView) findViewById(R.id.desc);

		Bundle bundle = getIntent().getExtras();
		// The task reads link from this field, so it must be set before GetData starts.
		link = bundle.getString("link");

		WebSettings webSettings = webview.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		GetData get = new GetData();
		// Started last because onPostExecute uses the webview field assigned above.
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
				// The home page sends raw hrefs, so a link without "http" is made absolute.
				if (link.indexOf("http") < 0)
					link = "http://tuoitre.vn" + link;
				// Redirects are followed and the content type is not checked, so any response body
				// is parsed. The timeout is 12 seconds. Any network or parse failure goes to the
				// outer catch and keeps whatever detail holds so far.
				Document doc = Jsoup.connect(link).followRedirects(true)
						.ignoreContentType(true).timeout(12000)
						.header("Accept-Language", "pt-BR,pt;q=0.8")
						.header("Accept-Encoding", "gzip,deflate,sdch")
						.userAgent(
								"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
						.referrer("http://www.google.com").execute().parse();
				Elements title, main, description;
				Element date;
				// select returns an empty Elements when nothing matches, so text() gives "" and
				// the heading is empty rather than failing. first() below can return null, which
				// is handled further down.
				title = doc.select(".title-2 h1");
				date = doc.select("span.date").first();
				description = doc.select(".txt-head");
				main = doc.select("div.fck");
				// The title is HTML-escaped because it is placed inside markup.
				detail += "<h2 style = \" color: red;text-align:center \">"
						+ TextUtils.htmlEncode(title.text()) + "</h2>";
				// A page without span.date shows no time.
				String strDate = date != null ? date.text() : "";
				// Only the text after the first comma is parsed, e.g. "Thứ Bảy, 05/03/2016 14:30"
				// keeps "05/03/2016 14:30".
				if (strDate.indexOf(",") > 0)
					strDate = strDate.substring(strDate.indexOf(",") + 1,
							strDate.length()).trim();
				// result stays "" when the page has no date, so the source line reads only
				// "tuoitre.vn".
				CharSequence result = "";
				if (!strDate.equals("")) {
					try {
						SimpleDateFormat format = new SimpleDateFormat(
								"dd/MM/yyyy HH:mm");
						// The date is parsed in the device's default time zone. For example,
						// "05/03/2016 14:30" read at 17:30 the same day gives "3 hours ago".
						Date dateTime = format.parse(strDate);
						result = DateUtils.getRelativeTimeSpanString(
								dateTime.getTime(), System.currentTimeMillis(),
								DateUtils.SECOND_IN_MILLIS);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The separator is added even when parsing threw, which gives "tuoitre.vn - ".
					result = " - " + result;
				}
				detail += "<p style = \" color: #005500;font-size:12pt;text-align:center \"><em>"
						+ ("tuoitre.vn" + result) + "</em></p>";
				detail += "<p style = \" color: #005500;font-size:14pt;text-align:center \"><em><a href=\""
						+ TextUtils.htmlEncode(link)
						+ "\" target=\"_blank\">Đến trang gốc</a></em></p>";
				detail += "<p style = \" color: #999999;text-align:justify \"><b><font size=\" 4em \" >"
						+ TextUtils.htmlEncode(description.text()) + "</font></b></p>";
				// Jsoup.clean resolves relative src and href against link, so images still load
				// under the empty base URL below.
				detail += "<font size=\" 4em \" style=\"text-align:justify\">"
						+ Jsoup.clean(main.toString(), link, Whitelist.relaxed()
								.addAttributes(":all", "class", "id"))
						+ "</font>";
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The task returns no value; all of its output goes through the detail field.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The base URL is empty, so only absolute URLs in the cleaned body can load. The style
			// block limits image width to the screen.
			webview.loadDataWithBaseURL(
					"",
					"<style>img{display: inline;height: auto;max-width: 100%;};\nul, li {\n    list-style-type: none;\n}\n p {font-family:\"Tangerine\", \"Sans-serif\",  \"Serif\" font-size: 48px} </style>"
							+ detail, "text/html", "UTF-8", "");
		}

	}

}
