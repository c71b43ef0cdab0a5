/*
 * Shows one article from the page at the given link inside a WebView. onCreate requests a Google
 * banner that falls back to a Facebook rectangle ad, reads link, title and duration from the
 * extras, enables zoom and JavaScript, and starts GetData. GetData fetches the page with Jsoup in
 * the background, drops the related-news block, uses the video player as the body when the page
 * has one and the article block otherwise, and builds detail from an escaped header plus the
 * cleaned body. onPostExecute loads detail into the WebView on the main thread.
 */
package com.belrilix.docbaotonghop.news;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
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
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class BongDaViewActivity extends Activity {
    WebView webview;

    String link;
    String title;
    String duration;
    /**
     * Built by doInBackground and read by onPostExecute; a failure partway leaves only the parts
     * appended before it.
     */
    String detail = "";
    /**
     * Exists only after the Google banner fails, so onDestroy checks it for null before destroying
     * it.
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
                // The failed Google view is collapsed, and a Facebook ad is appended to the end of
                // the news layout instead.
                adView.setVisibility(View.GONE);
                adViewFb = new AdView(BongDaViewActivity.this, getString(R.string.placement_id), AdSize.RECTANGLE_HEIGHT_250);
                LinearLayout adContainer = (LinearLayout) findViewById(R.id.news);
                adContainer.addView(adViewFb);
                adViewFb.loadAd();
            }
        });
        webview = (WebView) findViewById(R.id.desc);

        // getExtras is used without a null check, so the starting intent must carry extras
        // including link.
        Bundle bundle = this.getIntent().getExtras();
        link = bundle.getString("link");
        title = bundle.getString("title");
        duration = bundle.getString("duration");

        WebSettings webSettings = webview.getSettings();
        webSettings.setSupportZoom(true);
        // JavaScript runs in the loaded page, including any iframe players the whitelist keeps.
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
                // Redirects are followed, any content type is accepted, and the 12000 timeout is
                // in milliseconds.
                Document document = Jsoup.connect(link).followRedirects(true).ignoreContentType(true)
                        .timeout(12000)
                        .header("Accept-Language", "pt-BR,pt;q=0.8")
                        .header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                        .referrer("http://www.google.com")
                        .execute().parse();

                // Removed before the body is selected so the related-news block is not copied into
                // it.
                Elements linkRelated = document.select(".new_relation_top");
                linkRelated.remove();

                Element main = document.select("#content_detail").first();

                // The time is shown as the page's own text, with no parsing into relative time. It
                // is optional: a page without it, such as a video page, shows no time.
                Element duration = document.select(".time_comment span").first();

                Element description = document.select(".sapo_detail").first();

                // When a .player element exists it replaces #content_detail, so a video page shows
                // the player instead of the article text.
                Element video = document.select(".player").first();
                if (video != null) {
                    main = video;
                }

                // A page with neither block keeps the title, time and summary with an empty body.
                String mainHTML = main == null ? "" : main.toString();
                // Opening and closing anchor tags are removed while their text stays, leaving the
                // source link below as the only link.
                mainHTML = mainHTML.replaceAll("</?a[^>]*>", "");
                // Relative src values are resolved against link while cleaning, needed because the
                // WebView gets an empty base URL.
                mainHTML = Jsoup.clean(mainHTML, link, contentWhitelist());
                // Values from the page and extras are escaped before concatenation; only the
                // cleaned mainHTML is inserted as markup.
                detail += "<h2 style = \" color: red;text-align:center \">" + Entities.escape(String.valueOf(title)) + "</h2>";
                detail += "<p style = \" color: #005500;font-size:12pt;text-align:center \"><em>bongda.com.vn - " + (duration == null ? "" : Entities.escape(duration.text())) + "</em></p>";
                detail += "<p style = \" color: #005500;font-size:14pt;text-align:center \"><em><a href=\"" + Entities.escape(link) + "\" target=\"_blank\">Đến trang gốc</a></em></p>";
                // Without a summary element this line is skipped, so the body still follows the
                // header.
                if (description != null) {
                    detail += "<p style = \" color: #999999;text-align:justify \"><b><font size=\" 4em \" >" + Entities.escape(description.text()) + "</font></b></p>";
                }

                detail += "<style>.exp_content figure{margin:0!important;width:100%!important} img{width:100%!important} blockquote{margin:0;padding:0} iframe{width:100%;height:auto} h2{font-size:13pt!important} figcaption{font-size:13pt}</style>" +
                        "<font size=\" 4em \">" + mainHTML + "</font>";

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returns 0 even after an exception, so onPostExecute always loads the current
            // contents of detail.
            return 0;
        }

        /**
         * Extends Jsoup's relaxed whitelist with iframe, figure, figcaption and font; an iframe
         * src that is not http or https is dropped.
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
                // The prepended style block caps image width at the view width before the built
                // detail is rendered.
                webview.loadDataWithBaseURL("", "<style>img{display: inline;height: auto;max-width: 100%;};\n" +
                        "ul, li {\n" +
                        "    list-style-type: none;\n" +
                        "}\n" +
                        " p {font-family:\"Tangerine\", \"Sans-serif\",  \"Serif\" font-size: 48px} </style>" + detail, "text/html", "UTF-8", "");
            }
        }
    }
}
