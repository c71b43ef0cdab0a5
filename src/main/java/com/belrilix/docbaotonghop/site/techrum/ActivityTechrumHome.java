/*
 * Shows a grid of scraped techrum.vn articles under a feature header, and pages through the site
 * as the user scrolls. onCreate builds the header, hands itself to a TechrumHomeParser and starts
 * the first fetch. The parser later writes back into the public fields here (progress bars, grid,
 * feature views, featureNewsHomeObj) and calls loadAds after each page. The scroll listener
 * records the last visible position and the item count; when the grid comes to rest on its last
 * item, it asks the parser for the next page number. The floating button asks the parser for a
 * refresh instead.
 */
package com.belrilix.docbaotonghop.site.techrum;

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
import com.belrilix.docbaotonghop.news.TechrumViewActivity;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityTechrumHome extends Activity {

    public GridViewWithHeaderAndFooter gridView;
    public ImageView imageFeature;
    DateFormat dateFormat;
    TechrumHomeParser techrumHomeParser;
    /**
     * Number of the last page requested. It starts at 1 because the home page is fetched first, so
     * the first scroll to the end asks for ?page=2.
     */
    int currentPage = 1;
    Calendar now;
    boolean loadingMore = true;
    public TextView featureTitle;
    public ProgressBar progressBar, progressBarGridView;
    /**
     * Written by the scroll listener: position is one past the last visible item and limit is the
     * item count, so they are equal exactly when the last item is on screen. The parser also
     * reuses position to restore the scroll after it swaps adapters.
     */
    public int position, limit;
    public ImageView testImage;
    /**
     * Set by the parser from the most recently fetched page. It stays null until a fetch parses a
     * feature article, so header clicks before then do nothing.
     */
    public News featureNewsHomeObj;
    /**
     * Fallback banner, created only when the AdMob banner fails to load. It is kept so it can be
     * removed and destroyed on the next failure and in onDestroy.
     */
    private AdView fbAd;
    private int currentVisibleItemCount;
    private int currentScrollState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_trang_chu_listview);

        progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        // Multiplying the spinner drawable by red tints it red; the grid spinner below gets the
        // same tint.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        progressBarGridView = (ProgressBar) findViewById(R.id.loadingProgressGrid);
        progressBarGridView.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridNews);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.header_grid_view_no_ad, null);
        // The header holds the feature image and title that the parser fills in after each fetch.
        gridView.addHeaderView(header);

        imageFeature = (ImageView) header.findViewById(R.id.feature_image);
        featureTitle = (TextView) header.findViewById(R.id.feature_title);

        imageFeature.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (featureNewsHomeObj != null) {
                    Intent intent = new Intent(ActivityTechrumHome.this, TechrumViewActivity.class);
                    intent.putExtra("link", featureNewsHomeObj.getLink());
                    intent.putExtra("title", featureNewsHomeObj.getTitle());
                    intent.putExtra("duration", featureNewsHomeObj.getTimeAgo());
                    startActivity(intent);
                }
            }
        });

        techrumHomeParser = new TechrumHomeParser(ActivityTechrumHome.this);
        dateFormat = new SimpleDateFormat("d-M-yyyy");
        now = Calendar.getInstance();
        // The first fetch reads the home page, and the grid and header stay empty until the
        // parser's task finishes.
        techrumHomeParser.getNews("http://www.techrum.vn");

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ActivityTechrumHome.this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                ActivityTechrumHome.this.currentVisibleItemCount = visibleItemCount;
                position = firstVisibleItem + visibleItemCount;
                limit = totalItemCount;
            }

            // loads the next page once the list has come to rest at its end
            private void isScrollCompleted() {

                // Example: first visible 16, 4 visible and 20 items gives position 20 == limit, so
                // the next page is requested once scrolling stops. The visible-count check skips
                // the initial empty layout, where 0 == 0.
                if (ActivityTechrumHome.this.currentVisibleItemCount > 0 && position == limit && ActivityTechrumHome.this.currentScrollState == SCROLL_STATE_IDLE) {
                    if (loadingMore) {

                        // The counter advances before the request is made and is not changed back
                        // if the fetch fails.
                        currentPage++;
                        Log.d("current page", "" + currentPage);
                        techrumHomeParser.getNews("http://www.techrum.vn/?page=" + currentPage);

                    }
                }
            }


        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This fetches the home page and puts unseen articles at the top of the list.
                techrumHomeParser.updateNews();
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Called by the parser after every page fetch, so each page issues a fresh AdMob request. The
     * banner is made visible only once an ad actually loads.
     */
    public void loadAds() {
        final com.google.android.gms.ads.AdView mAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Each failed AdMob load replaces the banner an earlier failure added.
                LinearLayout adContainer = (LinearLayout) findViewById(R.id.ad_layout);
                if (fbAd != null) { adContainer.removeView(fbAd); fbAd.destroy(); }
                fbAd = new AdView(ActivityTechrumHome.this, getString(R.string.placement_id), AdSize.BANNER_HEIGHT_90);
                adContainer.addView(fbAd);
                fbAd.loadAd();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Only the fallback banner needs destroying here; it is null if AdMob never failed.
        if (fbAd != null) {
            fbAd.destroy();
        }
        super.onDestroy();
    }
}
