/*
 * Shows the webtretho home feed as a scrolling grid under a tappable feature header, with a banner
 * ad below. onCreate builds the views and asks WTTHomeParser for the first of nine feed URLs. The
 * parser's background tasks write results straight into this activity's public views and fields.
 * Scrolling to the bottom while idle asks for the next URL in order. The floating button asks for
 * a refresh of the first feed, and loadAds runs after each page load.
 */
package com.belrilix.docbaotonghop.site.webtretho;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.model.News;
import com.belrilix.docbaotonghop.news.WTTViewActivity;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityWTTHome extends Activity {
    Calendar now;
    DateFormat dateFormat;
    WTTHomeParser wttHomeParser;
    private AdView fbAd;

    /**
     * These are public because WTTHomeParser's tasks set them directly in onPostExecute on the UI
     * thread.
     */
    public GridViewWithHeaderAndFooter gridView;
    public ProgressBar progressBar, progressBarGridView;
    /**
     * position is one past the last visible adapter index and limit is the total count, both
     * refreshed by onScroll; the parser also passes position to setSelection to keep the scroll
     * place after it swaps in a new adapter.
     */
    public int limit, position;
    public TextView featureTitle;
    public ImageView imageFeature;
    public News featureNewsHomeObj;

    private int currentVisibleItemCount, currentScrollState;
    /**
     * currentPage is the index into wttPage of the most recently requested URL; it starts at 0
     * because onCreate requests wttPage[0] itself.
     */
    int currentPage = 0;
    boolean loadingMore = true;

    /**
     * Three feed kinds for each page index 0, 1 and 2, requested one by one in array order as the
     * user reaches the bottom.
     */
    private String[] wttPage = {
            "http://www.webtretho.com/homepage/api/feed/selected/0", "http://www.webtretho.com/homepage/api/feed/favourite/0",
            "http://www.webtretho.com/homepage/api/feed/hot/0",
            "http://www.webtretho.com/homepage/api/feed/selected/1", "http://www.webtretho.com/homepage/api/feed/favourite/1",
            "http://www.webtretho.com/homepage/api/feed/hot/1",
            "http://www.webtretho.com/homepage/api/feed/selected/2", "http://www.webtretho.com/homepage/api/feed/favourite/2",
            "http://www.webtretho.com/homepage/api/feed/hot/2"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.site_tuoitre_trang_chu);
        progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        progressBarGridView = (ProgressBar) findViewById(R.id.loadingProgressGrid);
        progressBarGridView.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridNews);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // The header is inflated without a parent and then added to the grid, so it scrolls with
        // the items instead of staying fixed.
        View header = inflater.inflate(R.layout.header_grid_view_no_ad, null);
        gridView.addHeaderView(header);

        imageFeature = (ImageView) header.findViewById(R.id.feature_image);
        featureTitle = (TextView) header.findViewById(R.id.feature_title);
        imageFeature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parser sets featureNewsHomeObj only after a feed parses, so taps before that
                // do nothing.
                if (featureNewsHomeObj != null) {
                    Intent intent = new Intent(ActivityWTTHome.this, WTTViewActivity.class);
                    intent.putExtra("link", featureNewsHomeObj.getLink());
                    intent.putExtra("title", featureNewsHomeObj.getTitle());
                    intent.putExtra("duration", featureNewsHomeObj.getTimeAgo());
                    ActivityWTTHome.this.startActivity(intent);
                }
            }
        });

        wttHomeParser = new WTTHomeParser(this);
        dateFormat = new SimpleDateFormat("d-M-yyyy");
        now = Calendar.getInstance();

        // The parser still has firstLoad set at this point, so item 0 of this feed becomes the
        // header feature instead of a grid item.
        wttHomeParser.getNews(wttPage[0]);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ActivityWTTHome.this.currentScrollState = scrollState;
                isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                ActivityWTTHome.this.currentVisibleItemCount = visibleItemCount;
                // Example: with items 10 to 15 visible (first 10, count 6) position is 16; if 16
                // items exist, limit is also 16 and the end is reached.
                ActivityWTTHome.this.position = (firstVisibleItem + visibleItemCount);
                ActivityWTTHome.this.limit = totalItemCount;
            }

            private void isScrollCompleted() {
                // Paging needs every condition at once: items are visible, the last one is on
                // screen, scrolling has stopped, and loadingMore is set.
                if (ActivityWTTHome.this.currentVisibleItemCount > 0 && ActivityWTTHome.this.position == ActivityWTTHome.this.limit
                        && ActivityWTTHome.this.currentScrollState == SCROLL_STATE_IDLE && ActivityWTTHome.this.loadingMore) {
                    // The index stops at 8, the last of the nine URLs, so no request runs once the
                    // list is exhausted.
                    if (currentPage < wttPage.length - 1) {
                        // The index advances before the fetch finishes, so a failed fetch is not
                        // repeated by the next scroll; the next URL is requested instead.
                        currentPage++;
                        wttHomeParser.getNews(wttPage[currentPage]);
                    }
                }
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refetches page 0 and puts unseen items at the top.
                wttHomeParser.updateNews();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Called after every page load. The Google banner stays hidden until it loads, and on failure
     * a Facebook banner takes ad_layout instead.
     */
    public void loadAds() {
        final com.google.android.gms.ads.AdView mAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The listener is attached after loadAd starts, and it decides whether the Google banner
        // or a Facebook banner ends up visible.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // fb ads, in place of the banner an earlier load left
                LinearLayout adContainer = (LinearLayout) findViewById(R.id.ad_layout);
                if (fbAd != null) { adContainer.removeView(fbAd); fbAd.destroy(); }
                // Each failure builds a fresh banner view because the earlier one was removed and
                // destroyed just above.
                fbAd = new AdView(ActivityWTTHome.this, getString(R.string.placement_id), AdSize.BANNER_HEIGHT_50);
                adContainer.addView(fbAd);
                // Initiate a request to load an ad.
                fbAd.loadAd();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // fbAd exists only if a Google banner failed at least once, hence the null check.
        if (fbAd != null) {
            fbAd.destroy();
        }
        super.onDestroy();
    }
}
