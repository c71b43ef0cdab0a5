/*
 * Shows one article from the page at the given link inside a WebView. onCreate requests a Google
 * banner that, on failure, is hidden and replaced by a Facebook rectangle ad, reads link, title
 * and duration from the intent extras, turns on zoom and JavaScript, then starts GetData. GetData
 * downloads the page with Jsoup off the main thread, removes related-link and share blocks, and
 * builds detail from an escaped header (title, relative publish time, link back, summary) plus the
 * cleaned article body. onPostExecute then loads detail into the WebView on the main thread.
 */
package com.belrilix.docbaotonghop.news;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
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
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class BongDaPlusViewActivity extends Activity {
    WebView webview;

    String link;
    String title;
    String duration;
    /**
     * Written by doInBackground and read by onPostExecute; it starts empty, so a fetch that fails
     * partway leaves only the parts appended before the failure.
     */
    String detail = "";
    /**
     * Created only when the Google banner fails to load, so it may still be null when onDestroy
     * runs.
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
                adViewFb = new AdView(BongDaPlusViewActivity.this, getString(R.string.placement_id), AdSize.RECTANGLE_HEIGHT_250);
                LinearLayout adContainer = (LinearLayout) findViewById(R.id.news);
                adContainer.addView(adViewFb);
                adViewFb.loadAd();
            }
        });
        webview = (WebView) findViewById(R.id.desc);

        // getExtras is dereferenced directly, so this screen has to be started with extras; link
        // must be present for the download.
        Bundle bundle = this.getIntent().getExtras();
        link = bundle.getString("link");
        title = bundle.getString("title");
        duration = bundle.getString("duration");

        WebSettings webSettings = webview.getSettings();
        webSettings.setSupportZoom(true);
        // JavaScript runs in the loaded page, including any iframes the whitelist lets through.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        GetData getData = new GetData();
        getData.execute();
    }

    @Override
    protected void onDestroy() {
        if (adViewFb != null) {
            adViewFb.destroy();
        }
        super.onDestroy();
    }

    public class GetData extends AsyncTask<Void, Void, Integer> {

        @Override
        @JavascriptInterface
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                // Redirects are followed and ignoreContentType stops Jsoup from rejecting a
                // non-HTML response type; the 12000 timeout is in milliseconds.
                Document document = Jsoup.connect(link).followRedirects(true).ignoreContentType(true)
                        .timeout(12000)
                        .header("Accept-Language", "pt-BR,pt;q=0.8")
                        .header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                        .referrer("http://www.google.com")
                        .execute().parse();

                // These blocks are removed from the document before the body is selected, so they
                // do not appear inside main.
                Elements linkRelated = document.select(".nref");
                linkRelated.remove();
                Elements social = document.select(".fbshr");
                social.remove();

                // first() returns null when .content is missing; main.toString below then throws,
                // the outer catch handles it, and detail is still empty.
                Element main = document.select(".content").first();

                // Collapses " ngày " to one space so text shaped as "HH:mm ngày dd-MM-yyyy"
                // becomes "HH:mm dd-MM-yyyy", matching the parser pattern below.
                String duration = document.select(".period").first().text().replace(" ngày ", " ");

                // Stays empty if parsing fails, so the header then shows the site name with no
                // time.
                CharSequence timeAgo = "";

                try {
                    DateFormat simpleDateFormat = new SimpleDateFormat("HH:mm dd-MM-yyyy");
                    Date d = simpleDateFormat.parse(duration);


                    // Measured against the current time with second granularity, giving
                    // device-language text such as "5 minutes ago".
                    timeAgo = DateUtils.getRelativeTimeSpanString(d.getTime(),
                            System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);


                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If .summ is missing, description.text() throws only after the title, time and
                // link lines are appended, so the page shows just that header.
                Element description = document.select(".summ").first();
                String mainHTML = main.toString();
                // Opening and closing anchor tags are removed but their text kept, so the only
                // link left on the page is the one back to the source.
                mainHTML = mainHTML.replaceAll("</?a[^>]*>", "");
                // Relative src values are resolved against link during cleaning, which matters
                // because the WebView loads this HTML with an empty base URL.
                mainHTML = Jsoup.clean(mainHTML, link, contentWhitelist());
                // Every value taken from the page or the extras is escaped before concatenation;
                // only mainHTML, already cleaned, goes in as markup.
                detail += "<h2 style = \" color: red;text-align:center \">" + Entities.escape(String.valueOf(title)) + "</h2>";
                detail += "<p style = \" color: #005500;font-size:12pt;text-align:center \"><em>bongdaplus.vn - " + Entities.escape(timeAgo.toString()) + "</em></p>";
                detail += "<p style = \" color: #005500;font-size:14pt;text-align:center \"><em><a href=\"" + Entities.escape(link) + "\" target=\"_blank\">Đến trang gốc</a></em></p>";
                detail += "<p style = \" color: #999999;text-align:justify \"><b><font size=\" 4em \" >" + Entities.escape(description.text()) + "</font></b></p>";
                detail += "<style>.exp_content figure{margin:0!important;width:100%!important} img{width:100%!important} blockquote{margin:0;padding:0} iframe{width:100%;height:auto} h2{font-size:13pt!important} figcaption{font-size:13pt}</style>" +
                        "<font size=\" 4em \">" + mainHTML + "</font>";

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returns 0 even after an exception, so onPostExecute always loads whatever detail
            // holds at that point.
            return 0;
        }

        /**
         * Starts from Jsoup's relaxed whitelist and adds iframe, figure, figcaption and font; an
         * iframe src that is not http or https is dropped.
         */
        private Whitelist contentWhitelist() {
            return Whitelist.relaxed()
                    .addTags("iframe", "figure", "figcaption", "font")
                    .addAttributes("iframe", "src", "width", "height", "frameborder", "allowfullscreen")
                    .addProtocols("iframe", "src", "http", "https");
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 0) {
                // The leading style block caps image width at the view width and is placed ahead
                // of the built detail.
                webview.loadDataWithBaseURL("", "<style>img{display: inline;height: auto;max-width: 100%;};\n" +
                        "ul, li {\n" +
                        "    list-style-type: none;\n" +
                        "}\n" +
                        " p {font-family:\"Tangerine\", \"Sans-serif\",  \"Serif\" font-size: 48px} </style>" + detail, "text/html", "UTF-8", "");
            }
        }
    }
}
