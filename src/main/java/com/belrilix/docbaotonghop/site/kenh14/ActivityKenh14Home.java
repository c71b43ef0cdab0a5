/*
 * Builds the Kenh14 home screen: a grid of news items with a feature story in its header and
 * fourteen category blocks plus ad slots in its footer. onCreate inflates the header and footer,
 * wires click and scroll listeners, and starts Kenh14HomeParser, which later fills the grid
 * adapter and calls back into updateTextView, updateImageView and loadAds. Those callbacks look up
 * footer views by resource name at runtime, so the footer layout's ids must match the names the
 * parser builds. Fallback banners made in loadAds are kept in fbAd and destroyed in onDestroy.
 */
package com.belrilix.docbaotonghop.site.kenh14;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.model.News;
import com.belrilix.docbaotonghop.news.Kenh14ViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityKenh14Home extends Activity {
    DateFormat dateFormat;
    Calendar now;
    /**
     * progressBar covers the first load and is hidden once a list load succeeds;
     * progressBarGridView is shown only while a load after the first is running.
     */
    public ProgressBar progressBar, progressBarGridView;
    /**
     * Written by the parser's background task once the feature block is parsed, so it stays null
     * until then or if that parse fails.
     */
    public News featureNewsHomeObj;
    public ImageView imageFeature;
    public TextView featureTitle;
    public GridViewWithHeaderAndFooter gridView;
    View headerView, footerView;
    private int currentScrollState, currentVisibleItemCount;
    /**
     * Written on every scroll; position is one past the last visible item, limit is the grid's
     * total item count.
     */
    public int position, limit;
    Kenh14HomeParser kenh14HomeParser;
    int currentPage = 0;
    boolean loadingMore = true;
    /**
     * Fallback banners indexed by ad slot, created lazily in loadAds and released in onDestroy.
     */
    private AdView[] fbAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_trang_chu);

        progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        // MULTIPLY with red tints the spinner's drawable red instead of its theme colour.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        progressBarGridView = (ProgressBar) findViewById(R.id.loadingProgressGrid);
        progressBarGridView.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridNews);

        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Header and footer are attached here, before the parser sets any adapter on the grid.
        headerView = vi.inflate(R.layout.header_grid_view, null);
        gridView.addHeaderView(headerView);

        // Holds the category blocks and footer ad slots whose views are later found by building id
        // names such as "block_header_3".
        footerView = vi.inflate(R.layout.site_kenh14_inc_blocks_news_home, null);
        gridView.addFooterView(footerView);

        imageFeature = (ImageView) headerView.findViewById(R.id.feature_image);
        featureTitle = (TextView) headerView.findViewById(R.id.feature_title);
        imageFeature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the first feature parse finishes do nothing.
                if(featureNewsHomeObj != null){
                    Intent kenh14 = new Intent(ActivityKenh14Home.this, Kenh14ViewActivity.class);
                    kenh14.putExtra("link", featureNewsHomeObj.getLink());
                    startActivity(kenh14);
                }
            }
        });

        kenh14HomeParser = new Kenh14HomeParser(this);
        dateFormat = new SimpleDateFormat("d-M-yyyy");
        now = Calendar.getInstance();
        // Returns at once; the fetch and parse run on AsyncTask's thread pool and finish by
        // setting the grid adapter.
        kenh14HomeParser.getNews("http://kenh14.vn");

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
                isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                currentVisibleItemCount = visibleItemCount;
                // For example firstVisibleItem 4 and visibleItemCount 6 give position 10.
                position = firstVisibleItem + visibleItemCount;
                limit = totalItemCount;
            }

            private void isScrollCompleted() {

            }
        });
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refreshes from the same link and marks the parser as updating, so a toast
                // follows when the body load ends.
                kenh14HomeParser.updateNews();

            }
        });
    }

    /**
     * Runs at the end of every GetDataBody. The array is made once, and a slot's earlier banner is
     * removed and destroyed before its next one is added. Slot 0 is the header ad and slots 1 to 8
     * are footer ads 2 to 9.
     */
    public void loadAds() {
        if (fbAd == null) {
            fbAd = new AdView[9];
        }
        // The header slot tries an AdMob banner first; the view is shown only on load, and on
        // failure it is hidden and a fallback banner goes into ad_layout_1.
        final com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView) headerView.findViewById(R.id.adView_1);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                // Redraws the grid's child views so the header picks up the newly visible banner.
                gridView.invalidateViews();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
                LinearLayout adContainer = (LinearLayout) headerView.findViewById(R.id.ad_layout_1);
                if (fbAd[0] != null) {
                    adContainer.removeView(fbAd[0]);
                    fbAd[0].destroy();
                }
                fbAd[0] = new AdView(ActivityKenh14Home.this, getString(R.string.placement_id), AdSize.BANNER_HEIGHT_90);
                adContainer.addView(fbAd[0]);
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
        // Footer slots are numbered 2 to 9; for i = 5 the AdMob view is adView5, its fallback
        // container is ad_layout_5 and its fallback banner sits in fbAd[4].
        for (int i = 2; i <= 9; i++) {
            Log.d("id ad", i + "##");
            // Ids are resolved by name at runtime, so each adViewN must exist in the footer layout
            // or findViewById finds nothing for it.
            final int id = getResources().getIdentifier("adView" + i, "id", getPackageName());
            final com.google.android.gms.ads.AdView adViewFooter = (com.google.android.gms.ads.AdView) footerView.findViewById(id);
            AdRequest adRequestFooter = new AdRequest.Builder()
                    .build();
            adViewFooter.loadAd(adRequestFooter);
            // The loop variable changes, so a final copy is taken for the listener to capture.
            final int temp = i;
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
                    Log.d("index adfb", indexAdFb + "");
                    LinearLayout adContainer = (LinearLayout) footerView.findViewById(idLayoutFb);
                    if (fbAd[indexAdFb] != null) {
                        adContainer.removeView(fbAd[indexAdFb]);
                        fbAd[indexAdFb].destroy();
                    }
                    fbAd[indexAdFb] = new AdView(ActivityKenh14Home.this, getString(R.string.placement_id), AdSize.BANNER_HEIGHT_90);
                    adContainer.addView(fbAd[indexAdFb]);
                    fbAd[indexAdFb].loadAd();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        if (fbAd != null) {
            // Releases each fallback banner created so far; unused slots are still null.
            for (int i = 0; i < fbAd.length; i++) {
                if (fbAd[i] != null) {
                    fbAd[i].destroy();
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Resolves name to an id and looks it up only inside the footer, e.g. "tv_news_3_2" for block
     * 3, small item 2. The text is posted to the UI thread; a click handler is added only when
     * link is non-null, so block headers, which get null, stay unclickable.
     */
    public void updateTextView(String name, final String text, final String link) {
        int id = getResources().getIdentifier(name, "id", getPackageName());
        final TextView tv = (TextView) footerView.findViewById(id);
        // A name with no matching footer view is ignored.
        if (tv != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv.setText(text);
                }
            });
            if (link != null) {
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent kenh14 = new Intent(ActivityKenh14Home.this, Kenh14ViewActivity.class);
                        kenh14.putExtra("link", link);
                        startActivity(kenh14);
                    }
                });
            }
        }
    }

    /**
     * loadImageSync blocks until the image is downloaded and decoded, so this runs on the parser's
     * background thread and only the drawable swap and animation are posted to the UI thread.
     */
    public void updateImageView(String name, String urlImage, final String link) {
        Log.d("name resource", name);
        int id = getResources().getIdentifier(name, "id", getPackageName());
        final ImageView img = (ImageView) footerView.findViewById(id);
        final Animation animation = AnimationUtils.loadAnimation(ActivityKenh14Home.this, R.anim.news_animate);
        ImageLoader imageLoader = ImageLoader.getInstance();
        final BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), imageLoader.loadImageSync(urlImage));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                img.setImageDrawable(bitmapDrawable);
                img.startAnimation(animation);
            }
        });
        // Tapping the block image opens the same article as its title.
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent kenh14 = new Intent(ActivityKenh14Home.this, Kenh14ViewActivity.class);
                kenh14.putExtra("link", link);
                startActivity(kenh14);
            }
        });
    }
}
