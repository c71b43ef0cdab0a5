/*
 * Shows a news home screen with one featured story in a header above a grid of stories, all filled
 * by a GenkHomeParser that this activity creates and drives. onCreate starts the first homepage
 * fetch. A scroll listener asks for the next page once the grid is at its end and idle, and the
 * floating button asks the parser for a refresh. The parser writes featureNewsHomeObj, reads
 * position, sets the grid's adapter and toggles both progress bars. It calls loadAds when its
 * first fetch ends.
 */
package com.belrilix.docbaotonghop.site.genk;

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
import com.belrilix.docbaotonghop.news.GenkViewActivity;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityGenkHome extends Activity {

    View footerView;
    public GridViewWithHeaderAndFooter gridView;
    public ProgressBar progressBar, progressBarGridView;
    public ImageView testImage, imageFeature;
    /**
     * Set by the parser from its background thread once the feature block is parsed. It stays null
     * until then, so the feature image click does nothing before that.
     */
    public News featureNewsHomeObj;
    private AdView fbAd;

    public TextView featureTitle;
    GenkHomeParser genkHomeParser;

    private int currentVisibleItemCount;
    private int currentScrollState;
    /**
     * position is the index just past the last visible item (firstVisibleItem + visibleItemCount)
     * and limit is totalItemCount, so position == limit means the end of the grid is on screen.
     * GetData also reads position to restore the scroll spot after it swaps in a new adapter.
     */
    public int position, limit;
    /**
     * Page number of the last scroll request. It is incremented before use, so the first load-more
     * asks for page 3.
     */
    int currentPage = 2;
    boolean loadingMore = true;

    View view;

    DateFormat dateFormat;
    int dateSubtract = 1;
    Calendar now;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_trang_chu_listview);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        // MULTIPLY with red tints the spinner drawable. The grid spinner below gets the same tint.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        progressBarGridView = (ProgressBar) findViewById(R.id.loadingProgressGrid);
        progressBarGridView.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridNews);
        View headerView = inflater.inflate(R.layout.header_grid_view, null);
        gridView.addHeaderView(headerView);

        imageFeature = (ImageView) headerView.findViewById(R.id.feature_image);
        featureTitle = (TextView) headerView.findViewById(R.id.feature_title);
        imageFeature.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (featureNewsHomeObj != null) {
                    Intent intent = new Intent(ActivityGenkHome.this, GenkViewActivity.class);
                    // GenkViewActivity receives the article URL under the "link" extra, the same
                    // key the adapter uses.
                    intent.putExtra("link", featureNewsHomeObj.getLink());
                    startActivity(intent);
                }

            }
        });

        genkHomeParser = new GenkHomeParser(this);

        // yyyyMMdd is the date form used in the paged request URL built in isScrollCompleted.
        dateFormat = new SimpleDateFormat("yyyyMMdd");
        now = Calendar.getInstance();

        // First fetch: while firstLoad is still set, the parser also reads the feature story and
        // hides the full-screen progressBar when done.
        genkHomeParser.getNews("http://genk.vn");

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a change of scroll state runs the end-of-list check, since onScroll just
                // records counts. A fling that ends at the bottom therefore loads once it settles
                // to idle.
                currentScrollState = scrollState;
                isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                currentVisibleItemCount = visibleItemCount;
                position = firstVisibleItem + visibleItemCount;
                limit = totalItemCount;
            }

            /**
             * Loads the next page once the list has been scrolled to its end and is idle.
             */
            private void isScrollCompleted() {
                // currentVisibleItemCount > 0 keeps an empty or not yet laid out grid from
                // starting a load.
                if (currentVisibleItemCount > 0 && position == limit
                        && currentScrollState == SCROLL_STATE_IDLE && loadingMore) {
                    currentPage++;
                    Calendar cal = Calendar.getInstance();
                    // The URL date is today plus currentPage days. For example, currentPage 3
                    // gives the date three days ahead, formatted yyyyMMdd and repeated five times
                    // joined by underscores.
                    cal.add(Calendar.DATE, currentPage);
                    Log.d("current page", currentPage + "");
                    String currentDate = dateFormat.format(cal.getTime());
                    Log.d("pageajax", "http://genk.vn/ajax-home/page-" + currentPage + "/" + currentDate + "_" + currentDate + "_" + currentDate + "_" + currentDate + "_" + currentDate + ".chn");
                    // Each call starts a new GetData that appends the page's unseen items.
                    // loadingMore is not changed here, so every idle stop at the end sends a
                    // request for the next page number.
                    genkHomeParser.getNews("http://genk.vn/ajax-home/page-"+currentPage+"/" + currentDate + "_" + currentDate + "_" + currentDate + "_" + currentDate + "_" + currentDate + ".chn");


                }
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Refetches the homepage and puts its new stories at the top of the grid.
                genkHomeParser.updateNews();

            }
        });

    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Called once, by whichever of GetData and UpdateData ends first. If the AdMob banner fails, a
     * Facebook banner is added to ad_layout instead.
     */
    public void loadAds() {
        final com.google.android.gms.ads.AdView mAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Shows the AdMob banner only after an ad has arrived.
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

                // Each failure callback builds a new fallback banner and adds it to ad_layout. The
                // reference is kept in fbAd so onDestroy can release it.
                fbAd = new AdView(ActivityGenkHome.this, getString(R.string.placement_id), AdSize.BANNER_HEIGHT_90);
                LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);
                layout.addView(fbAd);
                fbAd.loadAd();
            }
        });


    }

    @Override
    protected void onDestroy() {
        // fbAd stays null unless the AdMob banner failed to load.
        if (fbAd != null) {
            fbAd.destroy();
        }
        super.onDestroy();
    }
}
