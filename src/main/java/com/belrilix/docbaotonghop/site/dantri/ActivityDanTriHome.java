/*
 * Shows a news home screen: a grid of stories, a featured story in a header, and topic blocks plus
 * ad slots in a footer. onCreate builds the views and hands itself to a DanTriHomeParser, which
 * fetches the page in background tasks and calls back into the public fields and methods here. The
 * parser sets featureNewsHomeObj, fills the grid, fills footer views by resource name through
 * updateTextView and updateImageView, and finally calls loadAds. Header and footer story views
 * open DanTriViewActivity with the story's link in the "link" extra. The floating button asks the
 * parser to fetch again, which reruns the same chain.
 */
package com.belrilix.docbaotonghop.site.dantri;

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
import com.belrilix.docbaotonghop.news.DanTriViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityDanTriHome extends Activity {
    /**
     * Written by the parser from its background task once the featured story is parsed. It stays
     * null until then, so an early tap on the feature image does nothing.
     */
    public News featureNewsHomeObj;
    public ImageView imageFeature;
    public TextView featureTitle;
    /**
     * Facebook fallback banners, created lazily by loadAds and kept so each one can be removed and
     * destroyed when replaced and in onDestroy.
     */
    private AdView fbAd[];
    DanTriHomeParser danTriHomeParser;
    public GridViewWithHeaderAndFooter gridView;
    /**
     * progressBar covers the first load and is hidden by the parser's first successful fetch.
     * progressBarGridView marks later refreshes and is hidden when the parser's second stage ends.
     */
    public ProgressBar progressBar, progressBarGridView;
    View headerView, footerView;
    DateFormat dateFormat;
    int currentPage = 0;
    boolean loadingMore = true;
    Calendar now;


    private int currentVisibleItemCount;
    private int currentScrollState;
    /**
     * Updated on every scroll event. position is one past the last visible row and limit is the
     * total row count, so a first visible row of 4 with 6 rows visible gives position 10.
     */
    public int position, limit;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_thanhnien_trang_chu);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        this.progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        this.progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        this.progressBarGridView = (ProgressBar) findViewById(R.id.loadingProgressGrid);
        this.progressBarGridView.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridNews);
        // Header and footer are inflated here and attached to the grid. All later lookups for the
        // feature views, ad slots and footer blocks go through these two references.
        headerView = inflater.inflate(R.layout.header_grid_view, null);
        gridView.addHeaderView(headerView);
        footerView = inflater.inflate(R.layout.site_dantri_blocks_news_home, null);
        gridView.addFooterView(footerView);
        //headerView
        imageFeature = (ImageView) headerView.findViewById(R.id.feature_image);
        featureTitle = (TextView) headerView.findViewById(R.id.feature_title);

        imageFeature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (featureNewsHomeObj != null) {
                    Intent intent = new Intent(ActivityDanTriHome.this, DanTriViewActivity.class);
                    intent.putExtra("link", featureNewsHomeObj.getLink());
                    startActivity(intent);
                }
            }
        });

        // The parser keeps this activity and starts its first fetch at once. Its results arrive
        // after onCreate returns, so the views above must already exist.
        danTriHomeParser = new DanTriHomeParser(this);
        dateFormat = new SimpleDateFormat("d-M-yyyy");
        now = Calendar.getInstance();
        String url = "http://dantri.com.vn/";
        danTriHomeParser.getNews(url);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                currentScrollState = scrollState;
                isScrollCompleted();
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                currentVisibleItemCount = visibleItemCount;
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
                // Re-fetches the stored page and sets the parser's update flag so a toast confirms
                // the result. The grid spinner appears only once the first load has finished.
                danTriHomeParser.updateNews();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * fbAd slot 0 belongs to the header ad. Footer ad i (2..7) uses slot i - 1, for example
     * adView5 maps to fbAd[4] and ad_layout_5, so the array needs 7 slots. This is called after
     * every parser run, including refreshes. The array is made once, and a slot's earlier banner
     * is removed and destroyed before its next fallback banner is added.
     */
    public void loadAds() {
        // The array outlives repeated calls, so banners from an earlier run can still be found and
        // replaced.
        if (fbAd == null)
            fbAd = new AdView[7];
        // The header's Google banner is requested afresh on each call, and Facebook is used only
        // when that request fails.
        final com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView) headerView.findViewById(R.id.adView_1);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        // The Handler is made on the thread calling loadAds, which is the main thread because the
        // parser calls it from onPostExecute. It redraws the grid 3000 ms later whether or not an
        // ad has arrived.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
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
                adView.setVisibility(View.GONE);
                // Nếu không tải được quảng cáo của google, sẽ tải QC từ Facebook
                LinearLayout adContainer = (LinearLayout) headerView.findViewById(R.id.ad_layout_1);
                if (fbAd[0] != null) {
                    adContainer.removeView(fbAd[0]);
                    fbAd[0].destroy();
                }
                // Every Facebook slot uses the same placement id and the 90 dp banner height.
                fbAd[0] = new AdView(ActivityDanTriHome.this, getString(R.string.placement_id), AdSize.BANNER_HEIGHT_90);
                adContainer.addView(fbAd[0]);
                fbAd[0].loadAd();
                // The listener is attached after loadAd is called, and only a successful load
                // triggers a redraw.
                fbAd[0].setAdListener(new com.facebook.ads.AdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // sau khi tải QC xong
                        gridView.invalidateViews();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                    }
                });
            }
        });

        /// - Tải các quảng cáo nằm trong block phần bị động (footer)
        for (int i = 2; i <= 7; i++) {
            Log.d("id ad", i + "##");
            // Looks up the ids adView2 to adView7 by name, so the footer layout must declare all
            // six; otherwise adViewFooter is null here.
            int id = getResources().getIdentifier("adView" + i, "id", getPackageName());
            final com.google.android.gms.ads.AdView adViewFooter = (com.google.android.gms.ads.AdView) footerView.findViewById(id);
            AdRequest adRequest2 = new AdRequest.Builder().build();
            adViewFooter.loadAd(adRequest2);

            final int temp = i;
            adViewFooter.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // A footer banner is made visible when it loads, with no grid redraw, unlike
                    // the header.
                    adViewFooter.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // Nếu google không có QC sẽ tải QC Facebook cho vùng bị động
                    int idLayoutFb = getResources().getIdentifier("ad_layout_" + temp, "id", getPackageName());
                    int indexAdFb = temp - 1;
                    Log.d("index adfb", "" + indexAdFb);
                    LinearLayout adContainer = (LinearLayout) footerView.findViewById(idLayoutFb);
                    if (fbAd[indexAdFb] != null) {
                        adContainer.removeView(fbAd[indexAdFb]);
                        fbAd[indexAdFb].destroy();
                    }
                    fbAd[indexAdFb] = new AdView(ActivityDanTriHome.this, getString(R.string.placement_id), AdSize.BANNER_HEIGHT_90);
                    adContainer.addView(fbAd[indexAdFb]);
                    // Footer fallback banners get no listener, so their loading does not redraw
                    // the grid.
                    fbAd[indexAdFb].loadAd();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Destroys each Facebook banner created by loadAds. The array is still null if the
        // activity closes before the parser's second stage finishes.
        if (fbAd != null) {
            for (int i = 0; i < fbAd.length; i++)
                if (fbAd[i] != null)
                    fbAd[i].destroy();
        }
        super.onDestroy();
    }

    /**
     * Called by the parser from its background task with a view id name such as tv_news_2_3. The
     * name is resolved in the footer; when no such view exists, tv is null and the call does
     * nothing. Text is set on the main thread. A non-null link makes the view open that story,
     * while a null link, as for block headers, leaves any earlier click handler in place.
     */
    public void updateTextView(final String name, final String text, final String link) {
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
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ActivityDanTriHome.this, DanTriViewActivity.class);
                        intent.putExtra("link", link);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    public void updateImageView(final String name, final String urlImage, final String link) {
        Log.d("name resource", name + "-" + urlImage);
        // Loads the image synchronously through the shared ImageLoader, which blocks the calling
        // thread, so the parser calls this from its background task. Only setting the drawable and
        // starting the animation run on the main thread. The name must match a footer view,
        // because img is used without a check.
        int id = getResources().getIdentifier(name, "id", getPackageName());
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

        // Each call replaces the click handler, so the image opens the link from the latest parse.
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityDanTriHome.this, DanTriViewActivity.class);
                intent.putExtra("link", link);
                startActivity(intent);
            }
        });
    }
}
