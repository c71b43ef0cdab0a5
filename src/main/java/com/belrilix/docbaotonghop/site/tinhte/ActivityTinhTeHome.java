/*
 * Hosts the tinhte.vn news grid. onCreate sets up a header for the featured thread, a scroll
 * listener and a refresh button, then asks TinhTeHomeParser for the home page. The parser fills
 * the grid and writes back into this activity's public fields and calls loadAds, so those views
 * must exist before the first fetch finishes. Stopping at the bottom of the grid requests the next
 * numbered page. The button runs a refresh that puts new threads at the top.
 */
package com.belrilix.docbaotonghop.site.tinhte;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.belrilix.docbaotonghop.news.TinhTeViewActivity;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityTinhTeHome extends Activity {
    public GridViewWithHeaderAndFooter gridView;
    public TextView featureTitle;
    /**
     * Set by TinhTeHomeParser.UpdateData, so until a refresh has parsed the feature, a tap on the
     * header image does nothing.
     */
    public News featureNewsHomeObj;
    public ImageView imageFeature, testImage;
    public ProgressBar progressBar, progressBarGridView;
    DateFormat dateFormat;
    Calendar now;
    TinhTeHomeParser tinhTeHomeParser;
    /**
     * Number of the last requested listing page. The first fetch loads the home page, which counts
     * as page 1, so the first scroll-triggered request is page-2.
     */
    int currentPage = 1;
    /**
     * Gate for paging. It starts true and nothing in this class clears it, so every idle stop at
     * the bottom requests another page.
     */
    boolean loadingMore = true;
    private AdView fbAd;
    /**
     * Latest values from the scroll listener, which isScrollCompleted combines to detect an idle
     * stop at the end of the grid.
     */
    private int currentVisibleItemCount;
    private int currentScrollState;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_trang_chu_listview);

        progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        // Tints the spinner red. This full-screen bar stays up until the first page arrives, and
        // the grid bar below is used for later loads.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        progressBarGridView = (ProgressBar) findViewById(R.id.loadingProgressGrid);
        progressBarGridView.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        /**
         * init grid view
         */
        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridNews);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.header_grid_view_no_ad, null);
        gridView.addHeaderView(header);
        imageFeature = (ImageView) header.findViewById(R.id.feature_image);
        featureTitle = (TextView) header.findViewById(R.id.feature_title);
        imageFeature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard matters because the feature is only known after a refresh. The extras
                // are the same three that grid items send.
                if (featureNewsHomeObj != null) {
                    Intent intent = new Intent(ActivityTinhTeHome.this, TinhTeViewActivity.class);
                    intent.putExtra("link", featureNewsHomeObj.getLink());
                    intent.putExtra("title", featureNewsHomeObj.getTitle());
                    intent.putExtra("duration",featureNewsHomeObj.getTimeAgo());
                    startActivity(intent);
                }
            }
        });
        tinhTeHomeParser = new TinhTeHomeParser(this);
        dateFormat = new SimpleDateFormat("d-M-yyyy");
        now = Calendar.getInstance();
        // Starts the first asynchronous load. Because the parser's firstLoad is still true, the
        // page's first thread is left out of the grid.
        tinhTeHomeParser.getNews("https://tinhte.vn");

        //update news when scroll to end
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The end check runs only on a change of scroll state, so a fling past the bottom
                // triggers loading once it settles to idle.
                currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                currentVisibleItemCount = visibleItemCount;
                // position is one past the last visible row. For example, a first item of 10 with
                // 6 visible gives 16, and when the total is also 16 the last item is on screen.
                position = firstVisibleItem + visibleItemCount;
                limit = totalItemCount;
            }

            private void isScrollCompleted() {
                // All three must hold: something is visible, the last item is visible, and
                // scrolling has stopped.
                if (currentVisibleItemCount > 0 && position == limit && currentScrollState == SCROLL_STATE_IDLE) {
                    if (loadingMore) {
                        // The page number is incremented before the request, and the parser
                        // ignores the result code, so a failed fetch still moves on to the next
                        // page.
                        currentPage++;
                        Log.d("current page", currentPage + "");
                        tinhTeHomeParser.getNews("https://tinhte.vn/page-" + currentPage);
                    }
                }
            }
        });

        /*
        Init fab
         */
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh fetches the home page and puts the threads not yet shown on top.
                tinhTeHomeParser.updateNews();
            }
        });
    }
    /**
     * Also read by the parser, which reselects this index after it rebuilds the adapter so the
     * grid does not jump back to the top.
     */
    public int position;
    public int limit;

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * func load ad
     */
    public void loadAds() {
        // Called by the parser after every page load, so each load issues a fresh AdMob request.
        // The banner is made visible only once an ad arrives.
        final com.google.android.gms.ads.AdView mAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // When AdMob fails, a Facebook banner is added to ad_layout instead, in place of
                // the one an earlier failure added.
                LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);
                if (fbAd != null) { layout.removeView(fbAd); fbAd.destroy(); }
                fbAd = new AdView(ActivityTinhTeHome.this, ActivityTinhTeHome.this.getString(R.string.placement_id), AdSize.BANNER_HEIGHT_50);
                layout.addView(fbAd);
                fbAd.loadAd();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the Facebook banner if an AdMob failure created one. The AdMob view itself is
        // not touched here.
        if(fbAd != null) {
            fbAd.destroy();
        }
        super.onDestroy();
    }
}
