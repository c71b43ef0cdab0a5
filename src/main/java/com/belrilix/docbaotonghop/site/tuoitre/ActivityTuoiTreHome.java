/*
 * Shows a scrolling grid of news items under a featured story, filled by a TuoiTreHomeParser that
 * writes back into this activity's public fields. onCreate builds the grid header, creates the
 * parser (which starts the featured-story fetch) and requests the search page dated today. A
 * scroll listener records the last visible position. When scrolling stops at the bottom, it
 * requests the page for one day further back. The floating button refreshes the featured story and
 * prepends the newest items. loadingMore is shared with the parser, so only one older-day load
 * runs at a time.
 */
package com.belrilix.docbaotonghop.site.tuoitre;

import android.app.Activity;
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
import com.belrilix.docbaotonghop.news.TuoiTreViewActivity;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityTuoiTreHome extends Activity {
    private AdView fbAd;

    /**
     * Written by the scroll listener; isScrollCompleted compares them.
     */
    private int currentScrollState;
    private int currentVisibleItemCount;
    /**
     * Index just past the last visible item; equal to limit when the last item is on screen, and
     * reused by the parser to restore the grid position after a load.
     */
    public int position;
    public int limit;
    public ProgressBar progressBar,progressBarGridView;
    public GridViewWithHeaderAndFooter gridView;
    public ImageView imageFeature;
    public TextView featureTitle;
    TuoiTreHomeParser tuoiTreParser;
    DateFormat dateFormat;
    Calendar now;
    /**
     * Day offset from today for the next older load: 0 at start, then -1, -2 and so on after each
     * stop at the bottom.
     */
    int currentPage = 0;
    boolean loadingMore = true;
    /**
     * Set from the parser's background task; until then a tap on the feature image does nothing.
     */
    public News featureNewsHomeObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_tuoitre_trang_chu);
        loadAds();//load admob ads, fall back to facebook ads if that fails
        progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        progressBarGridView = (ProgressBar) findViewById(R.id.loadingProgressGrid);
        progressBarGridView.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridNews);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the grid becomes its owner through addHeaderView.
        View viewHeader = inflater.inflate(R.layout.header_grid_view_no_ad, null);
        gridView.addHeaderView(viewHeader);
        // Looked up inside the header view, not the activity layout, since these views live in the
        // inflated header.
        imageFeature = (ImageView) viewHeader.findViewById(R.id.feature_image);
        featureTitle = (TextView) viewHeader.findViewById(R.id.feature_title);
        imageFeature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(featureNewsHomeObj != null){
                    Intent intent = new Intent(ActivityTuoiTreHome.this, TuoiTreViewActivity.class);
                    intent.putExtra("link", featureNewsHomeObj.getLink());
                    startActivity(intent);
                }
            }
        });
        tuoiTreParser = new TuoiTreHomeParser( this);
        // No zero padding, so 9 May 2016 formats as "9-5-2016".
        dateFormat = new SimpleDateFormat("d-M-yyyy");
        now = Calendar.getInstance();
        // The parser must exist first; its constructor has already started the featured fetch,
        // which runs alongside this list request.
        tuoiTreParser.getNews("http://tuoitre.vn/tim-kiem/tat-ca/?q=&to="+dateFormat.format(now.getTime()));

        gridView.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState){
                currentScrollState = scrollState;
                isScrollCompleted();
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount){
                currentVisibleItemCount = visibleItemCount;

                // Example: firstVisibleItem 10 and visibleItemCount 6 with totalItemCount 16 give
                // position 16 == limit, meaning the bottom is reached.
                position = firstVisibleItem + visibleItemCount;
                limit = totalItemCount;
            }
            private void isScrollCompleted(){
                // Checked only when the scroll state changes, so a fling to the end triggers once
                // it settles to idle; the count check keeps an empty, unlaid-out grid from
                // triggering.
                if(currentVisibleItemCount > 0 && position == limit && currentScrollState == SCROLL_STATE_IDLE){/*load more, one day further back*/
                    if(loadingMore){
                        // Set again when the load ends, so stops while it runs start no other load.
                        loadingMore = false;
                        currentPage -- ;
                        Calendar cal = Calendar.getInstance();
                        // A negative offset subtracts days, e.g. currentPage -3 on 12-5-2016
                        // yields the page dated 9-5-2016.
                        cal.add(Calendar.DATE, currentPage);
                        Log.d("current page", currentPage+"");
                        tuoiTreParser.getNews("http://tuoitre.vn/tim-kiem/tat-ca/?q=&to="+ dateFormat.format(cal.getTime()));
                    }
                }
            }
        });
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refreshes the header and the list together; the list update inserts new items at
                // the top rather than appending.
                tuoiTreParser.updateFeatureNews();
                dateFormat = new SimpleDateFormat("d-M-yyyy");
                now = Calendar.getInstance();
                tuoiTreParser.updateNews("http://tuoitre.vn/tim-kiem/tat-ca/?q=&to="+dateFormat.format(now.getTime()));
            }
        });
    }//end onCreate
    private void loadAds() {
        final com.google.android.gms.ads.AdView mAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // On success the AdMob banner is made visible; on failure a Facebook banner is built
        // instead.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                fbAd = new AdView(ActivityTuoiTreHome.this, getString(R.string.placement_id), AdSize.BANNER_HEIGHT_50);
                LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);
                layout.addView(fbAd);
                fbAd.loadAd();
            }
        });
    }
    @Override
    protected void onDestroy() {
        // fbAd exists only if the AdMob request failed, so it may still be null here.
        if (fbAd != null) {
            fbAd.destroy();
        }
        super.onDestroy();
    }
}//end class
