/*
 * Shows one football news site as a grid with a featured story in its header, loading one day of
 * news at a time. onCreate hands today's date to BongDaPlusHomeParser, which fills the header and
 * the grid and writes back into the public fields here. Scrolling to the bottom asks the parser
 * for the day before, and the floating button asks it for the latest news. loadingMore is a gate
 * shared with the parser: it is cleared before each older-day request and set again by the parser
 * when a load finishes. The parser calls loadAds on its first feature result, and onDestroy
 * releases any fallback banner that loadAds made.
 */
package com.belrilix.docbaotonghop.site.bongdaplus;

import android.app.Activity;
import android.content.Context;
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
import com.belrilix.docbaotonghop.news.BongDaPlusViewActivity;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityBongDaPlusHome extends Activity {
    public GridViewWithHeaderAndFooter gridView;
    BongDaPlusHomeParser bongDaPlusHomeParser;
    DateFormat dateFormat;
    Calendar now;
    /**
     * Day offset from today of the last day asked for: 0 for today, -1 for yesterday, and so on.
     * It only ever decreases.
     */
    int currentPage = 0;
    public ImageView imageFeature;
    public TextView featureTitle;
    public News featureNewsHomeObj;
    public ProgressBar progressBar;
    public ProgressBar progressBarGridView;
    public ImageView testImage;
    private AdView fbAd;
    private int currentScrollState;
    private int currentVisibleItemCount;
    /**
     * Set by the scroll listener to the index just past the last visible item. The parser passes
     * it to setSelection after swapping adapters, so the grid stays where the user stopped.
     */
    public int position;
    /**
     * Total item count reported by the last scroll callback; it is compared with position to
     * detect the bottom.
     */
    public int limit;
    /**
     * Starts true so that the first time the bottom is reached it may load.
     */
    boolean loadingMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_bongda);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        // Both spinners are tinted red. The parser hides progressBar once the feature result
        // arrives, and shows progressBarGridView during later grid loads and refreshes.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        progressBarGridView = (ProgressBar) findViewById(R.id.loadingProgressGrid);
        progressBarGridView.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridNews);
        View headerView;
        headerView = inflater.inflate(R.layout.header_grid_view_no_ad, null);
        // The header holds the featured story. Its views are kept in public fields so the parser
        // can fill them.
        gridView.addHeaderView(headerView);
        imageFeature = (ImageView) headerView.findViewById(R.id.feature_image);
        featureTitle = (TextView) headerView.findViewById(R.id.feature_title);
        imageFeature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // featureNewsHomeObj stays null until the parser's feature fetch succeeds, so a
                // tap before then does nothing.
                if (featureNewsHomeObj != null) {
                    Intent intentFeature = new Intent(ActivityBongDaPlusHome.this, BongDaPlusViewActivity.class);
                    intentFeature.putExtra("link", featureNewsHomeObj.getLink());
                    intentFeature.putExtra("title", featureNewsHomeObj.getTitle());
                    intentFeature.putExtra("duration", featureNewsHomeObj.getTimeAgo());
                    startActivity(intentFeature);
                }
            }
        });
        bongDaPlusHomeParser = new BongDaPlusHomeParser(this);
        dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        now = Calendar.getInstance();
        // Today's list comes from the bare section URL, while older days append a date path. The
        // yyyy/MM/dd string is the day part that the parser puts before each item's time.
        bongDaPlusHomeParser.getNews("http://bongdaplus.vn/tin-tuc/", dateFormat.format(now.getTime()));
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
                isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                currentVisibleItemCount = visibleItemCount;
                // Example: first visible item 10 with 6 items visible gives position 16. That
                // equals limit when the grid holds 16 items, which marks the bottom.
                position = firstVisibleItem + visibleItemCount;
                limit = totalItemCount;
            }

            private void isScrollCompleted() {
                // This is checked only when scrolling changes state, so a stop at the bottom makes
                // one request rather than one per scroll frame.
                if (((currentVisibleItemCount > 0) && (position == limit) && (currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                        && loadingMore)) {
                    // Reached the bottom: load the news of the previous day
                    currentPage--;
                    Calendar cal = Calendar.getInstance();
                    // Example: after two bottom reaches currentPage is -2, so cal is two days
                    // back. The request URL is then the section URL followed by that day in
                    // yyyy/MM/dd form.
                    cal.add(Calendar.DATE, currentPage);
                    String newsDate = dateFormat.format(cal.getTime());
                    // No further day until this one is in, as the parser keeps one link and date.
                    loadingMore = false;
                    bongDaPlusHomeParser.getNews("http://bongdaplus.vn/tin-tuc/" + newsDate, newsDate);

                }
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A refresh goes to the bare URL. The parser inserts new items at the top and
                // scrolls there.
                bongDaPlusHomeParser.updateNews("http://bongdaplus.vn/tin-tuc/");
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void loadAds() {
        // Tries the Google banner first. Its visibility is left as the layout sets it until
        // onAdLoaded makes it visible.
        final com.google.android.gms.ads.AdView mAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int adError) {
                // On failure a Facebook banner is built and added to ad_layout instead. It is kept
                // in fbAd so that onDestroy can destroy it.
                super.onAdFailedToLoad(adError);
                // Create the adView
                fbAd = new AdView(ActivityBongDaPlusHome.this, getString(R.string.placement_id), AdSize.BANNER_HEIGHT_50);
                // Find the Ad Container
                LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);
                // Add the ad view to your activity layout
                layout.addView(fbAd);
                // Initiate a request to load an ad.
                fbAd.loadAd();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // fbAd is non-null only after the Google ad has failed to load.
        if (fbAd != null) {
            fbAd.destroy();
        }
        super.onDestroy();
    }


}
