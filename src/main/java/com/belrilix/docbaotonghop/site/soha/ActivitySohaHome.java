/*
 * Shows Soha stories in a grid whose header holds one feature story, and lets the user page
 * further or refresh. A SohaHomeParser does the fetching and parsing. It reads and writes this
 * activity's public fields: the progress bars, gridView, featureNewsHomeObj, position and
 * loadingMore. onCreate starts the page-1 fetch. Scrolling to the end while idle fetches the next
 * timeline page, and the floating button re-fetches page 1. After every fetch the parser calls
 * loadAds, which requests a Google banner and builds a Facebook banner only when that request
 * fails.
 */
package com.belrilix.docbaotonghop.site.soha;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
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
import com.belrilix.docbaotonghop.news.SohaViewActivity;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivitySohaHome extends Activity {
    public ImageView imageFeature;
    public News featureNewsHomeObj;
    public GridViewWithHeaderAndFooter gridView;
    public ProgressBar progressBar;
    public ProgressBar progressBarGridView;
    public TextView featureTitle;
    /**
     * The scroll listener sets position to one past the last visible row and limit to the total
     * row count. The parser also reads position to restore the scroll spot after it replaces the
     * adapter.
     */
    public int position, limit;
    /**
     * Starts at 1 because onCreate fetches page 1 itself; it is raised before the URL is built, so
     * the first scroll to the end fetches page 2.
     */
    int currentPage = 1;
    /**
     * The parser clears this when a page fetch starts and sets it again when that fetch finishes,
     * so scrolling cannot queue a second page while one is loading.
     */
    boolean loadingMore = true;
    private AdView fbAd;
    private int currentScrollState;
    private int currentVisibleItemCount;
    SohaHomeParser sohaHomeParser;
    DateFormat dateFormat;
    Calendar now;

    /**
     * Called when the activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_tuoitre_trang_chu);

        progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFFF0000, android.graphics.PorterDuff.Mode.MULTIPLY);

        progressBarGridView = (ProgressBar) findViewById(R.id.loadingProgressGrid);
        progressBarGridView.getIndeterminateDrawable().setColorFilter(0xFFFF0000, android.graphics.PorterDuff.Mode.MULTIPLY);

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridNews);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header is added once here, and the parser fills its image and title only after it
        // has read a feature story.
        View v = inflater.inflate(R.layout.header_grid_view_no_ad, null);
        gridView.addHeaderView(v);
        imageFeature = (ImageView) v.findViewById(R.id.feature_image);
        featureTitle = (TextView) v.findViewById(R.id.feature_title);

        imageFeature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // featureNewsHomeObj stays null until a fetch has parsed a slider slide, so taps
                // before that do nothing.
                if (featureNewsHomeObj != null) {
                    Intent intent = new Intent(ActivitySohaHome.this, SohaViewActivity.class);
                    intent.putExtra("link", featureNewsHomeObj.getLink());
                    intent.putExtra("title", featureNewsHomeObj.getTitle());
                    intent.putExtra("duration", featureNewsHomeObj.getTimeAgo());
                    startActivity(intent);
                }
            }
        });


        sohaHomeParser = new SohaHomeParser(this);
        dateFormat = new SimpleDateFormat("d-M-yyyy");
        now = Calendar.getInstance();
        // Page 1 is fetched here; later pages come only from the scroll listener below.
        sohaHomeParser.getNews("http://soha.vn/timeline/trang-1.htm"); // Default page

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
                isScrollCompleted();
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                currentVisibleItemCount = visibleItemCount;
                // For example, firstVisibleItem 10 with 6 visible rows out of 16 gives position
                // 16, equal to limit, which means the last row is on screen.
                position = firstVisibleItem + visibleItemCount;
                limit = totalItemCount;
            }

            private void isScrollCompleted() {
                // The check runs only on scroll-state changes, so a page loads when a scroll that
                // reached the end settles to idle. A zero visible count means nothing is laid out
                // yet, and in that case no page is requested.
                if (currentVisibleItemCount > 0 && position == limit && currentScrollState == SCROLL_STATE_IDLE && loadingMore == true) {
                    currentPage++;
                    Log.d("current page", "" + currentPage);
                    sohaHomeParser.getNews("http://soha.vn/timeline/trang-" + currentPage + ".htm");
                }
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-fetches page 1 and puts new stories at the top.
                sohaHomeParser.updateNews();
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Called by the parser after every fetch, so each page load or refresh sends a fresh ad
     * request.
     */
    public void loadAds() {
        final com.google.android.gms.ads.AdView mAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                // The Facebook banner is built only as a fallback when the Google ad fails. It
                // replaces the one an earlier load left.
                LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);
                if (fbAd != null) { layout.removeView(fbAd); fbAd.destroy(); }
                // Each failed Google request creates a new Facebook banner, so the old one has to
                // be removed and destroyed first.
                fbAd = new AdView(ActivitySohaHome.this, getString(R.string.placement_id), AdSize.BANNER_HEIGHT_50);
                layout.addView(fbAd);
                fbAd.loadAd();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Only the Facebook banner is created in code and held here, so it is the one destroyed
        // when the activity goes away.
        if (fbAd != null) {
            fbAd.destroy();
        }
        super.onDestroy();
    }
}
