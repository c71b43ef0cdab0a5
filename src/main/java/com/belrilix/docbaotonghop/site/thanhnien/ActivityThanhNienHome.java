/*
 * Shows a news home screen: a grid of articles under a tappable feature header, with a footer of
 * titled blocks, text links, images and ad slots. onCreate inflates the header and footer, then
 * hands itself to ThanhNienHomeParser, which loads the page in the background. The parser writes
 * straight into the public fields (gridView, both progress bars, imageFeature, featureTitle,
 * featureNewsHomeObj). It fills footer slots through updateTextView and updateImageView, which
 * look views up by resource name. It calls loadAds once each body pass ends, so the header and
 * footer must exist before getNews starts.
 */
package com.belrilix.docbaotonghop.site.thanhnien;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import com.belrilix.docbaotonghop.news.ThanhNienViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityThanhNienHome extends Activity {

    public GridViewWithHeaderAndFooter gridView;
    public ProgressBar progressBar;
    public ProgressBar progressBarGridView;
    public ImageView testImage;
    /**
     * Total item count from the last onScroll call, including header and footer rows.
     */
    public int limit;
    /**
     * Index just past the last visible item, from the last onScroll call; first visible 10 with 6
     * visible gives 16.
     */
    public int position;
    View headerView, footerView;
    ThanhNienHomeParser thanhNienHomeParser;
    boolean loadingMore = true;
    public ImageView imageFeature;
    public TextView featureTitle;
    public News featureNewsHomeObj;
    int currentPage = 0;
    Calendar now;
    DateFormat dateFormat;
    /**
     * Seven Facebook banner slots: index 0 is the header fallback and indexes 1 to 6 are the
     * footer fallbacks for Google slots 2 to 7. A slot stays null unless its Google banner failed.
     */
    private AdView[] fbAd;
    private int currentScrollState;
    private int currentVisibleItemCount;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_thanhnien_trang_chu);

        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        // MULTIPLY with red tints the spinner's indeterminate drawable red.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        progressBarGridView = (ProgressBar) findViewById(R.id.loadingProgressGrid);
        progressBarGridView.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridNews);
        // Header and footer are attached here, before the parser sets an adapter in its
        // post-execute step.
        headerView = inflater.inflate(R.layout.header_grid_view, null);
        gridView.addHeaderView(headerView);

        footerView = inflater.inflate(R.layout.site_thanhnien_inc_blocks_news_home, null);
        gridView.addFooterView(footerView);

        imageFeature = (ImageView) headerView.findViewById(R.id.feature_image);
        featureTitle = (TextView) headerView.findViewById(R.id.feature_title);

        imageFeature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // featureNewsHomeObj is set only once the parser has read the feature article, so
                // taps before then do nothing.
                if (featureNewsHomeObj != null) {
                    Intent intent = new Intent(ActivityThanhNienHome.this,
                            ThanhNienViewActivity.class);
                    intent.putExtra("link", featureNewsHomeObj.getLink());
                    startActivity(intent);
                }
            }
        });
        thanhNienHomeParser = new ThanhNienHomeParser(this);

        // d and M give day and month without zero padding.
        dateFormat = new SimpleDateFormat("d-M-yyyy");
        now = Calendar.getInstance();

        // Returns at once; the fetch and parse run on an AsyncTask thread pool, and the views fill
        // in from the parser's callbacks.
        thanhNienHomeParser.getNews("http://thanhnien.vn");

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
                isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                                 final int totalItemCount) {
                currentVisibleItemCount = visibleItemCount;
                // Index just past the last visible item, kept alongside the total item count.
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
                // Fetches the same link again and sets the parser's update flag, so a toast
                // follows when the body pass ends.
                thanhNienHomeParser.updateNews();
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Runs on the UI thread after each body pass and replaces fbAd with a fresh array. It requests
     * the header Google banner and the footer banners adView2 to adView7. Each failed request
     * falls back to a Facebook banner in the matching ad_layout_N container.
     */
    public void loadAds() {
        fbAd = new AdView[7];
        final com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView) headerView.findViewById(R.id.adView_1);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);

        final Handler handler = new Handler();
        // Redraws the grid's cells once, 3000 ms later, whatever the ad outcome; the Handler is
        // bound to the UI thread's looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gridView.invalidateViews();
            }
        }, 3000);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // A banner appearing changes the header's height, so the grid is redrawn.
                adView.setVisibility(View.VISIBLE);
                gridView.invalidateViews();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                adView.setVisibility(View.GONE);
                // The header fallback always goes into fbAd[0] and is added inside ad_layout_1,
                // taking the place of the Google banner that was set to GONE.
                fbAd[0] = new AdView(ActivityThanhNienHome.this, ActivityThanhNienHome.this.getString(R.string.placement_id), AdSize.BANNER_HEIGHT_90);
                LinearLayout layout = (LinearLayout) headerView.findViewById(R.id.ad_layout_1);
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

        // i runs from 2 to 7, one pass for each footer slot, and builds the names adView2 to
        // adView7 for lookup by resource name.
        for (int i = 2; i <= 7; i++) {
            Log.d("id ad", i + "##");
            int id = getResources().getIdentifier("adView" + i, "id", getPackageName());
            final com.google.android.gms.ads.AdView adViewFooter = (com.google.android.gms.ads.AdView) footerView.findViewById(id);
            AdRequest adRequest = new AdRequest.Builder().build();
            adViewFooter.loadAd(adRequest);
            // A copy of i is captured because the anonymous listener can only read an effectively
            // final local.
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
                    // Slot i goes to fbAd[i - 1], so i = 2 gives fbAd[1] and i = 7 gives fbAd[6].
                    // This stays inside the length of 7 and leaves index 0 for the header.
                    int indexAdFb = temp - 1;
                    Log.d("index adfb", "" + indexAdFb);
                    fbAd[indexAdFb] = new AdView(ActivityThanhNienHome.this, ActivityThanhNienHome.this.getString(R.string.placement_id), AdSize.BANNER_HEIGHT_90);
                    LinearLayout layout = (LinearLayout) footerView.findViewById(idLayoutFb);
                    layout.addView(fbAd[indexAdFb]);
                    fbAd[indexAdFb].loadAd();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // fbAd is null when loadAds never ran, for example if the screen closes before the first
        // body pass ends.
        if (fbAd != null) {
            for (int i = 0; i < fbAd.length; i++) {
                if (fbAd[i] != null) {
                    fbAd[i].destroy();
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Called from the parser's background thread with a footer resource name such as
     * "tv_news_2_3". If no footer view matches, nothing happens. The text is set through
     * runOnUiThread. A click handler is added only when a link is given; block headers pass null.
     */
    public void updateTextView(String name, final String text, final String link) {
        Log.d("update text view", name + "##" + text);
        int id = getResources().getIdentifier(name, "id", ActivityThanhNienHome.this.getPackageName());
        final TextView tv = (TextView) footerView.findViewById(id);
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
                        Intent intent = new Intent(ActivityThanhNienHome.this,
                                ThanhNienViewActivity.class);
                        intent.putExtra("link", link);
                        ActivityThanhNienHome.this.startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Called from the parser's background thread. loadImageSync downloads and decodes the bitmap
     * there and blocks until it finishes. Only setting the drawable and starting the animation are
     * posted to the UI thread. Tapping the image opens the link in ThanhNienViewActivity.
     */
    public void updateImageView(String name, final String urlImage, final String link) {
        Log.d("name resource", name + "-" + urlImage);
        int id = getResources().getIdentifier(name, "id", this.getPackageName());
        final ImageView img = (ImageView) footerView.findViewById(id);
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.news_animate);

        ImageLoader imageLoader = ImageLoader.getInstance();

        final Drawable drawable = new BitmapDrawable(getResources(), imageLoader.loadImageSync(urlImage));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                img.setImageDrawable(drawable);
                img.startAnimation(animation);
            }
        });
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityThanhNienHome.this, ThanhNienViewActivity.class);
                intent.putExtra("link", link);
                ActivityThanhNienHome.this.startActivity(intent);
            }
        });
    }
}
