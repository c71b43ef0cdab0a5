/*
 * Shows the news of one category, which arrives in the launching Intent as a serialized Category,
 * in a grid whose header holds a feature story. A CategoryParser built from the category's site
 * links does all fetching. The scroll listener pages through those sites, calling the parser
 * whenever the grid comes to rest at its end while loadingMore is set. The floating button asks
 * the parser to refresh both the feature story and the list. The onScroll and onScrollStateChanged
 * callbacks share position, limit and currentVisibleItemCount through fields, and the end-of-list
 * check reads them.
 */
package com.belrilix.docbaotonghop.view;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import com.belrilix.docbaotonghop.model.Category;
import com.belrilix.docbaotonghop.model.News;
import com.belrilix.docbaotonghop.parser.CategoryParser;
import com.belrilix.docbaotonghop.parser.FragmentHome;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.DateFormat;
import java.util.Calendar;

public class NewsByCategoryActivity extends AppCompatActivity {


    private Category category;
    String link;
    String categoryName;
    public ProgressBar progressBar;
    public ProgressBar progressBarGridView;

    public GridViewWithHeaderAndFooter gridView;

    //Scroll state

    private int currentVisibleItemCount;
    private int currentScrollState;
    public int position;
    public int limit;

    /**
     * Index of the site to fetch next; the scroll listener raises it before each fetch and resets
     * it after a full pass over the sites.
     */
    int currentPage = 0;
    /**
     * Gates end-of-list loading; while false, reaching the bottom starts no fetch.
     */
    public boolean loadingMore = true;
    /**
     * The feature link up to its last dot, or empty when the link has no dot past the first
     * character.
     */
    String linkHomeCat="";

    /**
     * Story shown in the header; clicks on the feature image do nothing while it is null.
     */
    public News featureNewsHomeObj;
    public View headerView;
    public TextView featureTitle;
    public ImageView imageFeature;

    String[] linkCategoryHome;
    DateFormat dateFormat;
    Calendar now;
    CategoryParser categoryParser;

    //Facebook Ads
    private AdView fbAd;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_by_category);

        this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);


        // The Intent must carry a "category" extra; without it the next line throws a
        // NullPointerException.
        category = (Category)getIntent().getSerializableExtra("category");
        link = category.getLinkFeatureNews();
        categoryName = category.getCategoryName();

        linkCategoryHome = category.getLinkCategoryHome();
        Log.d("linkcategoryhome",""+linkCategoryHome.length);

        // Example: "site/home.rss" gives "site/home".
        if(link.lastIndexOf(".")>0)
            linkHomeCat = link.substring(0, link.lastIndexOf("."));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(categoryName);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        // MULTIPLY tints the spinner's drawable red.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        progressBarGridView = (ProgressBar) findViewById(R.id.loadingProgressGrid);
        progressBarGridView.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        this.gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridNews);

        //headerview

        LayoutInflater inflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(R.layout.header_grid_view_category, null);

        // The header scrolls with the grid, so the feature story sits above the first news cell.
        this.gridView.addHeaderView(headerView);

        loadAds();


        this.imageFeature = (ImageView) headerView.findViewById(R.id.feature_image);
        this.featureTitle = (TextView) headerView.findViewById(R.id.feature_title);


        this.imageFeature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (featureNewsHomeObj != null) {
                    Class<?> viewNewsActivity;
                    // The source of the story decides which reader activity opens it; link and
                    // title go along as extras.
                    viewNewsActivity = FragmentHome.getViewNewsActivity(featureNewsHomeObj.getSource());
                    Intent intent = new Intent(NewsByCategoryActivity.this, viewNewsActivity);
                    intent.putExtra("link", featureNewsHomeObj.getLink());
                    intent.putExtra("title", featureNewsHomeObj.getTitle());

                    startActivity(intent);
                }

            }
        });


        categoryParser = new CategoryParser(this,linkCategoryHome);




        //scroll
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Fixed when the listener is made, so later changes to the site array do not change
            // the pass length.
            int numberSite = linkCategoryHome.length;
            Calendar cal = Calendar.getInstance();
            // Page to request from each site; it rises by one after every full pass.
            int pageNumber=1;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                currentVisibleItemCount = visibleItemCount;
                // One past the last visible index; it equals totalItemCount only when the last
                // item is on screen, e.g. 10 + 6 = 16 of 16.
                position = firstVisibleItem + visibleItemCount;
                limit = totalItemCount;


            }

            // Loads the next site's news once the list has been scrolled to the end;
            // after cycling through all sites it moves on to the next page and an earlier day
            private void isScrollCompleted() {
                // All four conditions must hold: something is visible, the end is visible,
                // scrolling has stopped, and loading is allowed.
                if (currentVisibleItemCount > 0 && position == limit && currentScrollState == SCROLL_STATE_IDLE && loadingMore) {
                    currentPage++;
                    Log.d("current page",""+currentPage);
                    // Clearing the time fields makes the date passed to the parser the start of
                    // that day.
                    cal.set(Calendar.HOUR_OF_DAY, 00);
                    cal.set(Calendar.MINUTE, 00);
                    cal.set(Calendar.SECOND, 00);

                    // A load started by scrolling is no longer part of a reload.
                    categoryParser.update = false;
                    categoryParser.getNews(linkCategoryHome, currentPage,pageNumber,cal.getTime());

                    // Worked example with 3 sites: the first pass fetches indexes 1 and 2, then
                    // resets to -1 so the next pass starts at 0. Each reset moves cal back one
                    // day, so each pass asks for the day before the last pass's, and pageNumber
                    // rises by one.
                    if (currentPage == numberSite-1) {
                        currentPage = -1;
                        cal.add(Calendar.DATE, -1);
                        pageNumber++;
                    }



                }
            }
        });

        // Refresh reloads both the feature story and the category list from the same site links.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                categoryParser.updateFeatureNewsCategory();
                categoryParser.updateNewsCategory(linkCategoryHome);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after the back action so the screen slides out to the right, mirroring the left
        // slide on entry.
        this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's up arrow acts like the back key, with the same transition.
                super.onBackPressed();
                this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;


        }
        // Returning true marks every item as handled, including ones not matched by the switch.
        return true;
    }

    private void loadAds() {
        // The Google banner is tried first; the Facebook banner is only built if it fails.
        final com.google.android.gms.ads.AdView mAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                mAdView.setVisibility(View.VISIBLE);
                // Redraws the grid cells, since the banner now takes up layout space.
                gridView.invalidateViews();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Fallback banner, 50 dp high, using the placement id from the string resources.
                fbAd = new AdView(NewsByCategoryActivity.this, getString(R.string.placement_id), AdSize.BANNER_HEIGHT_50);
                // Find the Ad Container
                LinearLayout adContainer = (LinearLayout) findViewById(R.id.ad_layout);

                // Add the ad view to your activity layout
                adContainer.addView(fbAd);

                // Request an ad
                fbAd.loadAd();
                // Redraws the grid after the container changes.
                gridView.invalidateViews();
            }
        });
    }
}
