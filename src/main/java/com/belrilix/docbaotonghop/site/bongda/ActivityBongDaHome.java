/*
 * Shows a grid of football news fetched by BongDaHomeParser, with a header holding one featured
 * story, and loads further pages as the user scrolls to the bottom. onCreate wires the views and
 * starts the first fetch. The parser then writes back into this activity's public fields
 * (gridView, both progress bars, imageFeature, featureTitle, featureNewsHomeObj, position) and
 * calls loadAds after each page is shown. The scroll listener records where the list ends, and
 * when scrolling stops at the last row it requests page currentPage+1. The floating button asks
 * the parser for a refresh that puts newer items at the top.
 */
package com.belrilix.docbaotonghop.site.bongda;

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
import com.belrilix.docbaotonghop.news.BongDaViewActivity;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityBongDaHome extends Activity{

    DateFormat dateFormat;
    BongDaHomeParser bongDaHomeParser;
    public GridViewWithHeaderAndFooter gridView;
    public ProgressBar progressBar;
    public ProgressBar progressBarGridView;

    /**
     * Starts at 1 for the unnumbered first page; each load at the end of the list increments it
     * before building the URL, so the first scroll load asks for "p2".
     */
    int currentPage = 1;

    public ImageView imageFeature;
    public TextView featureTitle;
    public News featureNewsHomeObj;

    private AdView fbAd;

    Calendar now;
    /**
     * Nothing here changes this flag, so loading more stays enabled for the life of the activity.
     */
    boolean loadingMore = true;
    private int currentScrollState;
    private int currentVisibleItemCount;
    /**
     * Public because the parser reads position after each page to restore the scroll place with
     * setSelection; limit is the total item count from the last onScroll.
     */
    public int position;
    public int limit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_bongda);


        progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        // MULTIPLY with red tints the indeterminate spinner red; the grid spinner below gets the
        // same tint.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.MULTIPLY);

        progressBarGridView = (ProgressBar) findViewById(R.id.loadingProgressGrid);
        progressBarGridView.getIndeterminateDrawable().setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.MULTIPLY);

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridNews);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The featured image and title live in this header rather than the activity layout, so
        // they are looked up through header.findViewById.
        View header = inflater.inflate(R.layout.header_grid_view_no_ad, null);
        gridView.addHeaderView(header);

        imageFeature = (ImageView) header.findViewById(R.id.feature_image);
        featureTitle = (TextView) header.findViewById(R.id.feature_title);
        imageFeature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parser sets this only when a background fetch reaches the featured block, so
                // taps before the first successful fetch do nothing.
                if(featureNewsHomeObj!=null){
                    Intent i = new Intent(ActivityBongDaHome.this,BongDaViewActivity.class);
                    i.putExtra("link",featureNewsHomeObj.getLink());
                    i.putExtra("title",featureNewsHomeObj.getTitle());
                    i.putExtra("duration",featureNewsHomeObj.getTimeAgo());
                    startActivity(i);
                }
            }
        });
        bongDaHomeParser = new BongDaHomeParser(ActivityBongDaHome.this);
        dateFormat = new SimpleDateFormat("d-M-yyyy");
        now = Calendar.getInstance();
        // The first fetch uses the listing URL with no page suffix; later pages append "p" plus
        // the page number.
        bongDaHomeParser.getNews("http://www.bongda.com.vn/tin-moi-nhat/");
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
                isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                currentVisibleItemCount = visibleItemCount;
                // One past the last visible index, so it equals totalItemCount exactly when the
                // final row is on screen; for example, firstVisibleItem 10 and visibleItemCount 6
                // give 16, which matches a total of 16.
                position = (firstVisibleItem + visibleItemCount);
                limit = totalItemCount;

            }

            // Loads the next page once the list has come to rest at its end
            private void isScrollCompleted() {
                // onScroll only stores numbers, and the load is decided here when the scroll state
                // changes, so a load is asked for when scrolling comes to rest rather than on
                // every scroll callback; the visible-count test keeps an empty grid, where 0
                // equals 0, from firing it.
                if (currentVisibleItemCount > 0 && position == limit && currentScrollState == SCROLL_STATE_IDLE){
                    if(loadingMore){
                        currentPage++;
                        Log.d("current page", "" + currentPage);
                        bongDaHomeParser.getNews("http://www.bongda.com.vn/tin-moi-nhat/p"+currentPage);
                    }
                }

            }
        });


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh always fetches the unnumbered first page and prepends unseen items,
                // whatever page the user has reached.
                bongDaHomeParser.updateNews();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    /**
     * Called by the parser after every page. It requests a play-services banner and shows it once
     * loaded; on failure it falls back to a com.facebook.ads banner placed in ad_layout.
     */
    public void loadAds(){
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
                // Kept in a field so onDestroy can release it, and so the next failure can
                // replace it.
                LinearLayout adContainer = (LinearLayout) findViewById(R.id.ad_layout);
                // Removing and destroying the earlier fallback keeps at most one fallback banner
                // in the container after repeated failures.
                if (fbAd != null) { adContainer.removeView(fbAd); fbAd.destroy(); }
                // Placement id comes from string resources; the banner is 50dp high.
                fbAd = new AdView(ActivityBongDaHome.this, getString(R.string.placement_id), AdSize.BANNER_HEIGHT_50);
                adContainer.addView(fbAd);
                fbAd.loadAd();
            }
        });
    }
    @Override
    protected void onDestroy() {
        // Releases the fallback banner, if one was ever made, before the activity is torn down.
        if (fbAd != null)
            fbAd.destroy();
        super.onDestroy();
    }
}
