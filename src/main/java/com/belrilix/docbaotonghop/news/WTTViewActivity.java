/*
 * Shows one webtretho.com post in a WebView, with a Google banner that gives way to a Facebook
 * banner if it fails to load. onCreate reads the "link" and "title" extras and starts GetData.
 * GetData's doInBackground fetches the page with Jsoup and builds an HTML fragment in the shared
 * detail field: heading, optional date, link to the original and the cleaned post body.
 * onPostExecute then always loads that fragment, even when the fetch failed.
 */
package com.belrilix.docbaotonghop.news;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class WTTViewActivity extends Activity {
	WebView webview;
	String detail = "", link, title;
	String mainContent = "Đang tải hình ảnh, vui lòng đợi trong giây lát...";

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
                adViewFb = new com.facebook.ads.AdView(WTTViewActivity.this,
                        getString(R.string.placement_id),
                        com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
                LinearLayout adLayout = (LinearLayout) findViewById(R.id.news);
                adLayout.addView(adViewFb);
                adViewFb.loadAd();
            }
        });

		webview = (WebView) findViewById(R.id.desc);

		Bundle bundle = getIntent().getExtras();
		link = bundle.getString("link");
		// The title extra is overwritten in doInBackground by the page's h1 text before it is ever
		// shown.
		title = bundle.getString("title");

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
		protected Void doInBackground(Void... params) {
			Log.d("link",link);
			try {
				Document doc = Jsoup.connect(link).followRedirects(true)
						.ignoreContentType(true).timeout(12000)
						.header("Accept-Language", "pt-BR,pt;q=0.8")
						.header("Accept-Encoding", "gzip,deflate,sdch")
						.userAgent(
								"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
						.referrer("http://www.google.com").execute().parse();
				
				Elements  main;
				Element date;
				// first() gives null when nothing matches, which is why the date line below is
				// guarded.
				date = doc.select(".date").first();
				// With no .postcontent the body is left empty, and with no .date the date is left
				// out, so the heading and the link to the original are still shown.
				main = doc.select(".postcontent");
				// text() joins the text of every h1 on the page with spaces, so a page with
				// several h1 elements yields one combined heading.
				title =  doc.select("h1").text();
				// strip links from the article body
				String mainHTML = main.isEmpty() ? "" : Jsoup.clean(main.first().toString(), link,
						Whitelist.relaxed().addAttributes(":all", "class", "id"))
						.replaceAll("</?a[^>]*>", ""); 
				detail += "<h2 style = \" color: red;text-align:center \">"
						+ TextUtils.htmlEncode(title) + "</h2>";				
				if (date != null)
					detail += "<p style = \" color: #005500;font-size:12pt;text-align:center \"><em>"
							+ TextUtils.htmlEncode("www.webtretho.com - " + date.text()) + "</em></p>";
				detail += "<p style = \" color: #005500;font-size:14pt;text-align:center \"><em><a href=\""
						+ TextUtils.htmlEncode(link)
						+ "\" target=\"_blank\">Đến trang gốc</a></em></p>";
				// This style block sits inside the body fragment and justifies paragraphs and
				// flattens blockquote spacing for the post only.
				detail += "<style>p{text-align:justify} blockquote{padding:0;margin:0}</style><font size=\" 4em \">"
						+ mainHTML + "</font>";

			} catch (Exception e) {
				// The exception is only logged: detail keeps whatever was appended before the
				// failure, so a failed fetch leaves it empty.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// There is no fallback to the live URL, so on failure the WebView shows only the style
			// block and a blank page. The empty base URL means relative paths in detail do not
			// resolve against the post.
			webview.loadDataWithBaseURL(
					"",
					"<style>img{display: inline;height: auto;max-width: 100%;};\nul, li {\n    list-style-type: none;\n}\n p {font-family:\"Tangerine\", \"Sans-serif\",  \"Serif\" font-size: 48px} </style>"
							+ detail, "text/html", "UTF-8", "");

		}
	}

}
