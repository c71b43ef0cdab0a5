/*
 * Shows the news site's home page as a grid, with a feature story in a header and category blocks
 * in a footer, all filled by the VietnamNetHomeParser created in onCreate. onCreate builds the
 * views, wires the listeners and starts the first fetch. The parser later sets featureNewsHomeObj
 * and the grid adapter, writes footer texts and images through updateTextView and updateImageView,
 * and then calls loadAds. Tapping the feature image, a footer title or a footer image opens
 * VietnamNetViewActivity with the article URL in the "link" extra. Each Google banner that fails
 * to load is replaced by an Audience Network banner, and onDestroy destroys those replacements.
 */
package com.belrilix.docbaotonghop.site.vietnamnet;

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
import com.belrilix.docbaotonghop.news.VietnamNetViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityVietnamNetHome extends Activity{

    public GridViewWithHeaderAndFooter gridView;
    /**
     * Stays null until the parser finds a .TopArticle block, which is why the header click handler
     * checks it before starting an intent.
     */
    public News featureNewsHomeObj;
    VietnamNetHomeParser vietnamNetHomeParser;
    View headerView, footerView;
    public ImageView imageFeature, testImage;
    public TextView featureTitle;
    public ProgressBar progressBar, progressBarGridView;
    Calendar now;
    DateFormat dateFormat;
    int currentPage = 0;

    /**
     * Written only by the scroll listener below. position is the index just past the last visible
     * item, and limit is the total item count.
     */
    private int currentVisibleItemCount, currentScrollState;
    public int position, limit;
    boolean loadingMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_trang_chu);

        progressBar = (ProgressBar)findViewById(R.id.loadingProgress);
        // MULTIPLY tints the indeterminate spinner drawable red. The grid spinner below gets the
        // same tint.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED,
                PorterDuff.Mode.MULTIPLY);
        progressBarGridView = (ProgressBar)findViewById(R.id.loadingProgressGrid);
        progressBarGridView.getIndeterminateDrawable().setColorFilter(Color.RED,
                PorterDuff.Mode.MULTIPLY);

        gridView = (GridViewWithHeaderAndFooter) this.findViewById(R.id.gridNews);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Header and footer are inflated with no parent and added to the grid, so they scroll with
        // the items instead of staying fixed.
        headerView = inflater.inflate(R.layout.header_grid_view, null);
        gridView.addHeaderView(headerView);
        // The footer holds the category block views and ad slots. Their ids are looked up by
        // resource name in updateTextView, updateImageView and loadAds.
        footerView = inflater.inflate(R.layout.site_vietnamnet_inc_blocks_news_home, null);
        gridView.addFooterView(footerView);

        imageFeature = (ImageView)headerView.findViewById(R.id.feature_image);
        featureTitle = (TextView)headerView.findViewById(R.id.feature_title);
        imageFeature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(featureNewsHomeObj != null) {
                    Intent intent = new Intent(ActivityVietnamNetHome.this, VietnamNetViewActivity.class);
                    intent.putExtra("link", featureNewsHomeObj.getLink());
                    startActivity(intent);
                }
            }
        });
        // The parser keeps this activity and writes to its public fields and views from its tasks'
        // callbacks.
        vietnamNetHomeParser = new VietnamNetHomeParser(this);
        dateFormat = new SimpleDateFormat("d-M-yyyy");
        now = Calendar.getInstance();
        String url = "http://vietnamnet.vn";
        // The fetch runs in the background, so the grid and header stay empty until the parser's
        // onPostExecute runs.
        vietnamNetHomeParser.getNews(url);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                currentVisibleItemCount = visibleItemCount;
                // Example: with first visible item 4 and 6 items visible, position becomes 10.
                position = firstVisibleItem + visibleItemCount;
                limit = totalItemCount;
            }
        });
        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // updateNews fetches the parser's stored link again and sets its update flag, so a
                // toast appears after the reload.
                vietnamNetHomeParser.updateNews();
            }
        });
    }
    @Override
    public void onStart()
    {
        super.onStart();
    }
    private AdView[] fbAd;
    public void loadAds() {
        // Index 0 is the header fallback. Footer ad i goes to index i-1, so ads 2 to 7 fill
        // indexes 1 to 6.
        fbAd = new AdView[7];
        //header
        final com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView)headerView.findViewById(R.id.adView_1);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // Forces a grid redraw 3 seconds after the request, whether or not the listener below has
        // fired.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                gridView.invalidateViews();
            }
        }, 3000);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                // Redraws the grid so it lays out the header with the banner now shown.
                gridView.invalidateViews();
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // The Google view is hidden, and a 90dp-high Audience Network banner with the
                // placement id from resources goes into ad_layout_1.
                adView.setVisibility(View.GONE);
                fbAd[0] = new AdView(ActivityVietnamNetHome.this, getString(R.string.placement_id), AdSize.BANNER_HEIGHT_90);
                LinearLayout layout = (LinearLayout)headerView.findViewById(R.id.ad_layout_1);
                layout.addView(fbAd[0]);
                fbAd[0].loadAd();
                // Of the three callbacks, only onAdLoaded acts: it redraws the grid like the
                // Google path does.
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
        //footer
        for (int i = 2; i <= 7; i++) {
            Log.d("id ad", i + "##");
            // Footer ad views are found by the names adView2 to adView7.
            int id = getResources().getIdentifier("adView" + i, "id", getPackageName());
            final com.google.android.gms.ads.AdView adViewFooter = (com.google.android.gms.ads.AdView)footerView.findViewById(id);
            AdRequest adRequest_f = new AdRequest.Builder().build();
            adViewFooter.loadAd(adRequest_f);
            // The listener captures this copy because an anonymous class can only use an
            // effectively final local, not the loop variable.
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
                    // Example: for footer ad 4, the fallback goes into ad_layout_4 and is stored
                    // in fbAd[3].
                    int indexAdFb = temp-1;
                    fbAd[indexAdFb] = new AdView(ActivityVietnamNetHome.this, getString(R.string.placement_id), AdSize.BANNER_HEIGHT_90);
                    LinearLayout layout = (LinearLayout)footerView.findViewById(idLayoutFb);
                    layout.addView(fbAd[indexAdFb]);
                    fbAd[indexAdFb].loadAd();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // fbAd stays null if loadAds never ran, for example when the activity closes before the
        // parser's body load completes.
        if (fbAd != null) {
            for (int i =0; i < fbAd.length; i++) {
                if (fbAd[i] != null) {
                    fbAd[i].destroy();
                }
            }
        }
        super.onDestroy();
    }
    /**
     * Called by the parser from a background thread. setText is posted to the UI thread, while the
     * click listener is set directly. A name without a matching view is ignored. A null link, used
     * for block headers, attaches no listener.
     */
    public void updateTextView(String name, final String text, final String link) {
        Log.d("update text view", name+"##"+text);
        int id = this.getResources().getIdentifier(name, "id", this.getPackageName());
        final TextView tv = (TextView)footerView.findViewById(id);
        if(tv != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv.setText(text);
                }
            });
            if(link != null) {
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ActivityVietnamNetHome.this, VietnamNetViewActivity.class);
                        intent.putExtra("link", link);
                        startActivity(intent);
                    }
                });
            }
        }
    }
    /**
     * Also called from a background thread. loadImageSync blocks that thread until the image is
     * downloaded and decoded. Only setting the drawable and starting the animation are posted to
     * the UI thread. Each call loads the news_animate animation anew.
     */
    public void updateImageView(String name, String urlImage, final String link) {
        int id = this.getResources().getIdentifier(name, "id", this.getPackageName());
        final ImageView img = (ImageView)footerView.findViewById(id);
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.news_animate);
        ImageLoader imageLoader = ImageLoader.getInstance();
        final Drawable d =  new BitmapDrawable(getResources(), imageLoader.loadImageSync(urlImage));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                img.setImageDrawable(d);
                img.startAnimation(animation);
            }
        });
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityVietnamNetHome.this, VietnamNetViewActivity.class);
                intent.putExtra("link", link);
                startActivity(intent);
            }
        });
    }
}
