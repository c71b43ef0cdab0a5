/*
 * Shows a news grid whose header holds one feature story and whose footer holds fixed category
 * blocks and ad slots. onCreate builds the views and starts VneHomeParser.getNews. The parser then
 * writes featureNewsHomeObj, sets the grid adapter, and calls updateTextView and updateImageView
 * from a background thread to fill footer views it names by resource name. After each body load it
 * calls loadAds, which reads headerView and footerView, so it needs onCreate to have run. loadAds
 * fills fbAd with fallback banners, and onDestroy releases them.
 */
package com.belrilix.docbaotonghop.site.vnexpress;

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
import com.belrilix.docbaotonghop.news.VneViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityVneHome extends Activity{

    /**
     * Written by the parser from a background thread; until it is set, taps on the feature image
     * do nothing.
     */
    public News featureNewsHomeObj;
    View footerView;
    View headerView;
    public TextView featureTitle;
    public ImageView imageFeature;
    public GridViewWithHeaderAndFooter gridView;
    public ProgressBar progressBar;
    public ProgressBar progressBarGridView;
    int currentPage = 0;
    boolean loadingMore = true;
    VneHomeParser vneHomeParser;
    /**
     * Ten Facebook banner slots: slot 0 backs the header AdMob banner, and slots 1 to 9 back
     * footer banners adView2 to adView10. A slot stays null when its AdMob banner loads.
     */
    private AdView[] fbAd;
    public ImageView testImage;
    /**
     * Updated by the scroll listener: position is first visible item plus visible count, e.g. 4 +
     * 6 = 10, and limit is the total item count.
     */
    private int currentVisibleItemCount;
    private int currentScrollState;
    DateFormat dateFormat;
    Calendar now;
    public int limit, position;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_trang_chu);

        progressBar = (ProgressBar)findViewById(R.id.loadingProgress);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        progressBarGridView = (ProgressBar)findViewById(R.id.loadingProgressGrid);
        progressBarGridView.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridNews);

        // Header and footer are attached here, before the parser sets the grid's adapter in its
        // onPostExecute.
        headerView = (( LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.header_grid_view, null);
        gridView.addHeaderView(headerView);

        // This footer layout holds the views the parser fills by name, such as block_header_1 or
        // bottom_tv_news_2_1.
        footerView = (( LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.site_vne_inc_blocks_news_home, null);
        gridView.addFooterView(footerView);
        imageFeature = (ImageView) headerView.findViewById(R.id.feature_image);
        featureTitle = (TextView) headerView.findViewById(R.id.feature_title);
        imageFeature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(featureNewsHomeObj != null) {
                    Intent i = new Intent(ActivityVneHome.this, VneViewActivity.class);
                    i.putExtra("link", featureNewsHomeObj.getLink());
                    startActivity(i);
                }
            }
        });

        vneHomeParser = new VneHomeParser(this);
        dateFormat = new SimpleDateFormat("d-M-yyyy");
        now = Calendar.getInstance();
        // Starts the asynchronous fetch; the grid has no adapter until that task's onPostExecute.
        vneHomeParser.getNews("http://vnexpress.net");
        // The listener only records scroll values into fields; it triggers no loading.
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                currentVisibleItemCount = visibleItemCount;
                position = firstVisibleItem + visibleItemCount;
                limit=totalItemCount;

            }
        });

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Runs the whole load again with the parser's update flag set, so a toast follows
                // when it finishes.
                vneHomeParser.updateNews();
            }
        });
    }



    /**
     * Maps the name to an id with getIdentifier, e.g. "block_header_1", and looks it up only in
     * footerView. An unknown name gives id 0 and, when that lookup finds no view, the call does
     * nothing. It is called from a background task, so only setText is posted to the UI thread;
     * the click listener is attached on the calling thread.
     */
    public void updateTextView (String nameResource, final String text, final String link)  {

        Log.d("update text view", nameResource + "##" + text);
        int id = getResources().getIdentifier(nameResource, "id", getPackageName());
        final TextView tv = (TextView) footerView.findViewById(id);
        if(tv != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv.setText(text);
                }
            });
            // Block headers pass a null link, so they get no click handler.
            if(link != null)
            {
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(ActivityVneHome.this, VneViewActivity.class);
                        i.putExtra("link", link);
                        startActivity(i);
                    }
                });
            }

        }
    }
    /**
     * Called from a background task: loadImageSync blocks that thread until the image is fetched,
     * and only the drawing and animation are posted to the UI thread. The name must match a view
     * in the footer layout, because img is used without a null check.
     */
    public void updateImageView (String nameResource, final String urlImage, final String link)  {
        Log.d("name resource", nameResource);
        int id = getResources().getIdentifier(nameResource, "id", getPackageName());
        final ImageView img = (ImageView) footerView.findViewById(id);
        final Animation animation = AnimationUtils.loadAnimation(ActivityVneHome.this, R.anim.news_animate);

        ImageLoader imageLoader = ImageLoader.getInstance();
        final Drawable bitmapDrawable =  new BitmapDrawable(getResources(), imageLoader.loadImageSync(urlImage));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                img.setImageDrawable(bitmapDrawable);
                img.startAnimation(animation);
            }
        });

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActivityVneHome.this, VneViewActivity.class);
                i.putExtra("link", link);
                startActivity(i);
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

    }
    @Override
    public void onResume() {
        super.onResume();

        Log.d("resume", "resume");
    }



    @Override
    public void onPause() {
        super.onPause();

        Log.d("on pause", "pause");
    }

    /**
     * Called after every body load, including refreshes. Each call allocates a new array, so
     * onDestroy sees only the array from the latest call.
     */
    public void loadAds() {
        fbAd = new AdView[10];
        final com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView)headerView.findViewById(R.id.adView_1);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        Handler handler = new Handler();
        // Redraws the grid's views 3000 ms after the request, whether or not the ad has loaded by
        // then.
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

                fbAd[0] = new AdView(ActivityVneHome.this, getString(R.string.placement_id), AdSize.BANNER_HEIGHT_90);
                LinearLayout layout = (LinearLayout)headerView.findViewById(R.id.ad_layout_1);
                layout.addView(fbAd[0]);
                fbAd[0].loadAd();
                fbAd[0].setAdListener(new com.facebook.ads.AdListener(){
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
        int id;
        // i runs from 2 to 10, giving nine footer banners, adView2 to adView10. Each id must exist
        // in the footer layout, or loadAd fails on a null view.
        for (int i = 2; i <= 10; i++) {
            Log.d("id ad", i + "##");
            id = getResources().getIdentifier("adView" + i, "id", getPackageName());

            final com.google.android.gms.ads.AdView adViewFooter = (com.google.android.gms.ads.AdView) footerView.findViewById(id);
            AdRequest adRequest2 = new AdRequest.Builder().build();
            adViewFooter.loadAd(adRequest2);
            // A final copy of i, so the failure callback can compute its layout name and slot.
            final int temp = i;
            adViewFooter.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adViewFooter.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    // - Load AD Facebook
                    int idLayoutFb = getResources().getIdentifier("ad_layout_" + temp, "id", getPackageName());
                    // Maps banner number to slot: adView2 gives slot 1 and adView10 gives slot 9,
                    // leaving slot 0 to the header.
                    int indexAdFb = temp - 1;
                    Log.d("index fb", "" + indexAdFb);
                    fbAd[indexAdFb] = new AdView(ActivityVneHome.this, getString(R.string.placement_id), AdSize.BANNER_HEIGHT_90);
                    LinearLayout layout = (LinearLayout) footerView.findViewById(idLayoutFb);
                    layout.addView(fbAd[indexAdFb]);
                    fbAd[indexAdFb].loadAd();

                }
            });
        }

    }

    @Override
    public void onDestroy(){
        // fbAd is null when loadAds never ran, for example if the activity closes before the first
        // body load finishes.
        if(fbAd != null)
            for (int i = 0; i< fbAd.length; i++)
                if(fbAd[i] != null)
                    fbAd[i].destroy();
        super.onDestroy();
    }
}
