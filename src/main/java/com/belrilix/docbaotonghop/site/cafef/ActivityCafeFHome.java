/*
 * Shows the CafeF home page as a grid. The header holds one featured story and a banner ad, the
 * grid holds stories, and the footer holds topic blocks whose text views, images and ads are found
 * by resource name. CafeFHomeParser drives the screen: it is created in onCreate with this
 * activity, fills featureNewsHomeObj and the grid, calls updateTextView and updateImageView from a
 * background thread for each footer slot, and calls loadAds when the footer load ends. The
 * floating button asks the parser for a fresh load. Fallback ad views are kept in fbAd and
 * destroyed in onDestroy.
 */
package com.belrilix.docbaotonghop.site.cafef;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.model.News;
import com.belrilix.docbaotonghop.news.CafeFViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityCafeFHome extends Activity {
    public GridViewWithHeaderAndFooter gridView;
    public TextView featureTitle;
    public ImageView imageFeature;
    /**
     * Set from the parser's background task and null until the first parse reaches the featured
     * block, so a click on the header image does nothing before then.
     */
    public News featureNewsHomeObj;
    public ProgressBar progressBar, progressBarGridView;
    int currentPage = 0;
    CafeFHomeParser cafeFHomeParser;
    View headerView, footerView;
    boolean loadingMore = true;
    /**
     * Updated on every scroll event. position is the index just past the last visible item (first
     * visible 4 plus 6 visible gives 10), and limit is the total item count the grid reports.
     */
    public int position, limit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_trang_chu);

        progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        // The MULTIPLY filter tints both spinners red. loadingProgress covers the first load, and
        // loadingProgressGrid is shown by the parser on later reloads.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED,
                android.graphics.PorterDuff.Mode.MULTIPLY);
        progressBarGridView = (ProgressBar) findViewById(R.id.loadingProgressGrid);
        progressBarGridView.getIndeterminateDrawable().setColorFilter(Color.RED,
                android.graphics.PorterDuff.Mode.MULTIPLY);

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridNews);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Header and footer are inflated without a parent and kept in fields, because the parser's
        // callbacks and loadAds later look up views inside them by id.
        headerView = inflater.inflate(R.layout.header_grid_view, null);
        gridView.addHeaderView(headerView);

        footerView = inflater.inflate(R.layout.site_cafef_inc_blocks_news_home, null);
        gridView.addFooterView(footerView);

        imageFeature = (ImageView) headerView.findViewById(R.id.feature_image);
        featureTitle = (TextView) headerView.findViewById(R.id.feature_title);
        imageFeature.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a click that comes before the parser has set the featured story.
                if (featureNewsHomeObj != null) {
                    Intent i = new Intent(ActivityCafeFHome.this, CafeFViewActivity.class);
                    i.putExtra("link", featureNewsHomeObj.getLink());
                    startActivity(i);
                }
            }
        });

        cafeFHomeParser = new CafeFHomeParser(this);
        dateFormat = new SimpleDateFormat("d-M-yyyy");
        now = Calendar.getInstance();

        // Starts the first fetch at once. Results arrive later through the parser's two chained
        // tasks, which write back into this activity's fields and views.
        cafeFHomeParser.getNews("http://cafef.vn");
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scroll state and visible count are only recorded here, and the listener starts
                // no loading of its own.
                currentScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                currentVisibleItemCount = visibleItemCount;
                position = firstVisibleItem + visibleItemCount;
                limit = totalItemCount;
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the whole fetch again with the parser's update flag set, so the grid
                // spinner and a toast appear around the reload.
                cafeFHomeParser.updateNews();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Six fallback banner slots: index 0 for the header banner and indexes 1 to 5 for footer
     * banners adView2 to adView6.
     */
    private com.facebook.ads.AdView[] fbAd;

    /**
     * Called at the end of every footer load, so each refresh requests every banner again; fbAd is
     * allocated only on the first call and its slots are reused.
     */
    public void loadAds() {
        if (fbAd == null) fbAd = new com.facebook.ads.AdView[6];
        final com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView) headerView.findViewById(R.id.adView_1);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Redraws the grid 3 seconds later whatever the ad outcome, so the grid picks up whatever
        // the header holds by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gridView.invalidateViews();
            }
        }, 3000);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                gridView.invalidateViews();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // On failure the Google banner is hidden and a Facebook banner takes its place in
                // ad_layout_1. A fallback left in slot 0 by an earlier call is removed and
                // destroyed first, so only one stays attached.
                adView.setVisibility(View.GONE);
                LinearLayout layout = (LinearLayout) headerView.findViewById(R.id.ad_layout_1);
                if (fbAd[0] != null) { layout.removeView(fbAd[0]); fbAd[0].destroy(); }
                fbAd[0] = new com.facebook.ads.AdView(ActivityCafeFHome.this, getString(R.string.placement_id), com.facebook.ads.AdSize.BANNER_HEIGHT_90);
                layout.addView(fbAd[0]);
                fbAd[0].loadAd();
                fbAd[0].setAdListener(new com.facebook.ads.AdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {

                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        gridView.invalidateViews();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }
                });
            }
        });

        // Footer banners are found by name. For i = 2 the code uses adView2, and on failure
        // ad_layout_2 and fbAd[1]; i = 6 maps to fbAd[5], the last slot.
        for (int i = 2; i <= 6; i++) {
            Log.d("id ad", i + "##");
            // A final copy of the loop counter is needed so the anonymous listener can read it
            // when the callback fires later.
            final int temp = i;
            int id = getResources().getIdentifier("adView" + i, "id", getPackageName());
            final com.google.android.gms.ads.AdView adViewFooter = (com.google.android.gms.ads.AdView) footerView.findViewById(id);

            AdRequest adRequestFooter = new AdRequest.Builder().build();
            adViewFooter.loadAd(adRequestFooter);

            adViewFooter.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adViewFooter.setVisibility(View.VISIBLE);

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);


                    int idLayoutFb = getResources().getIdentifier("ad_layout_" + temp, "id", getPackageName());
                    int indexAdFb = temp - 1;
                    LinearLayout layout = (LinearLayout) footerView.findViewById(idLayoutFb);
                    if (fbAd[indexAdFb] != null) { layout.removeView(fbAd[indexAdFb]); fbAd[indexAdFb].destroy(); }
                    fbAd[indexAdFb] = new com.facebook.ads.AdView(ActivityCafeFHome.this, getString(R.string.placement_id), com.facebook.ads.AdSize.BANNER_HEIGHT_90);
                    layout.addView(fbAd[indexAdFb]);
                    fbAd[indexAdFb].loadAd();
                }
            });

        }
    }


    DateFormat dateFormat;
    Calendar now;

    @Override
    public void onDestroy() {
        // Destroys every fallback banner made so far; slots that were never filled stay null and
        // are skipped.
        if (fbAd != null) {
            for (int i = 0; i < fbAd.length; i++) {
                if (fbAd[i] != null) {
                    fbAd[i].destroy();
                }
            }
        }
        super.onDestroy();
    }

    private int currentVisibleItemCount;
    private int currentScrollState;


    /**
     * Called from the parser's background thread, so only setText is posted to the UI thread. When
     * the footer has no view with that name, tv is null and nothing happens. A null link, as used
     * for block headers, leaves the view without a click handler.
     */
    public void updateTextView(String name, String text, String link) {
        Log.d("update text view", name + "##" + text);
        int id = getResources().getIdentifier(name, "id", getPackageName());
        final TextView tv = (TextView) footerView.findViewById(id);
        if (tv != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv.setText(text);
                }
            });
            if (link != null) {
                tv.setOnClickListener(new OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              Intent i = new Intent(ActivityCafeFHome.this, CafeFViewActivity.class);
                                              i.putExtra("link", link);
                                              startActivity(i);
                                          }
                                      }
                );
            }
        }
    }


    /**
     * Downloads the image synchronously with loadImageSync, so the calling thread, here the
     * parser's task, waits for it. Only setting the drawable and starting the animation are posted
     * to the UI thread.
     */
    public void updateImageView(String name, String urlImage, final String link) {
        Log.d("name resource", name);
        int id = getResources().getIdentifier(name, "id", getPackageName());
        final ImageView img = (ImageView) footerView.findViewById(id);
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.news_animate);
        ImageLoader imageLoader = ImageLoader.getInstance();
        final Drawable bitmapDrawable = new BitmapDrawable(getResources(), imageLoader.loadImageSync(urlImage));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                img.setImageDrawable(bitmapDrawable);
                img.startAnimation(animation);
            }
        });

        // A tap on the image opens the same article as its title, through CafeFViewActivity with
        // the link extra.
        img.setOnClickListener(new OnClickListener() {
                                   @Override
                                   public void onClick(View v) {
                                       Intent i = new Intent(ActivityCafeFHome.this, CafeFViewActivity.class);
                                       i.putExtra("link", link);
                                       startActivity(i);
                                   }
                               }
        );
    }
}
