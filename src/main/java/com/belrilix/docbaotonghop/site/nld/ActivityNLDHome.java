/*
 * Shows a news home screen as a grid of articles, with a feature story in the header, category
 * blocks in the footer, and banner ads. onCreate inflates the header and footer into the grid,
 * wires click handlers and starts NLDHomeParser. The parser fills the grid and feature story,
 * calls updateTextView and updateImageView from its background task to fill footer views looked up
 * by resource name, and calls loadAds after each body load. Tapping a story opens NLDViewActivity
 * with the article URL in the "link" extra.
 */
package com.belrilix.docbaotonghop.site.nld;

import android.app.Activity;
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
import com.belrilix.docbaotonghop.news.NLDViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityNLDHome extends Activity {

  /**
   * progressBar is the full-screen spinner, hidden after the first successful load;
   * progressBarGridView is shown only during later refreshes.
   */
  public ProgressBar progressBar;
  public ProgressBar progressBarGridView;

  int currentPage = 0;
  boolean loadingMore = true;
  private int currentScrollState;
  private int currentVisibleItemCount;
  public GridViewWithHeaderAndFooter gridView;
  View headerView;
  View footerView;
  public ImageView imageFeature;
  public TextView featureTitle;
  /**
   * Set by the parser when the page is parsed and null until then, which is why the header click
   * handler checks it.
   */
  public News featureNewsHomeObj;
  public int limit;
  public int position;
  DateFormat dateFormat;
  Calendar now;
  /**
   * Facebook banners used when an AdMob request fails. Slot 0 backs the header ad and slots 1 to 6
   * back footer ads adView2 to adView7. The array is created lazily in loadAds and every non-null
   * slot is destroyed in onDestroy.
   */
  private AdView[] fbAd;

  NLDHomeParser nldHomeParser;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_trang_chu);

    progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
    progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
    progressBarGridView = (ProgressBar) findViewById(R.id.loadingProgressGrid);
    progressBarGridView.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

    gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridNews);
    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    // The header holds the feature image, the feature title and the first ad. The footer holds the
    // category blocks, whose views are looked up by generated resource names.
    headerView = inflater.inflate(R.layout.header_grid_view, null);

    gridView.addHeaderView(headerView);

    footerView = inflater.inflate(R.layout.site_nld_blocks_news_home, null);

    gridView.addFooterView(footerView);

    imageFeature = (ImageView) headerView.findViewById(R.id.feature_image);
    featureTitle = (TextView) headerView.findViewById(R.id.feature_title);

    imageFeature.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (featureNewsHomeObj != null) {
          Intent intent = new Intent(ActivityNLDHome.this, NLDViewActivity.class);
          intent.putExtra("link", featureNewsHomeObj.getLink());
          startActivity(intent);
        }
      }
    });

    nldHomeParser = new NLDHomeParser(this);

    dateFormat = new SimpleDateFormat("d-M-yyyy");
    now = Calendar.getInstance();
    // Loading runs asynchronously, and the parser calls back into this activity to update the
    // grid, header and footer.
    nldHomeParser.getNews("http://nld.com.vn");

    gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        currentScrollState = scrollState;
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
      }
    });

    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A refresh fetches the link stored by getNews again and shows a toast when the body load
        // finishes.
        nldHomeParser.updateNews();
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();

  }

  /**
   * Called by the parser after every body load, so it runs again on each refresh. The fbAd array
   * is allocated only once, and each fallback slot destroys its previous banner before a new one
   * replaces it.
   */
  public void loadAds() {
    if (fbAd == null) fbAd = new AdView[7];
    final com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView) headerView
        .findViewById(R.id.adView_1);

    AdRequest request = new AdRequest.Builder().build();
    adView.loadAd(request);
    // Redraws the grid 6 seconds later whatever the ad outcome, so a change in header height is
    // picked up.
    final Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        gridView.invalidateViews();

      }
    }, 6000);

    adView.setAdListener(new AdListener() {
      @Override
      public void onAdLoaded() {
        // Code to be executed when an ad finishes loading.
        adView.setVisibility(View.VISIBLE);
        // A newly visible ad changes the header height, so the grid is redrawn to lay it out.
        gridView.invalidateViews();
      }

      @Override
      public void onAdFailedToLoad(int errorCode) {
        // Fall back to a Facebook banner when the AdMob request fails
        super.onAdFailedToLoad(errorCode);
        adView.setVisibility(View.GONE);
        LinearLayout layout = (LinearLayout) headerView.findViewById(R.id.ad_layout_1);
        // When a refresh fails again, the earlier fallback in this slot is removed from the layout
        // and destroyed so banners do not pile up.
        if (fbAd[0] != null) { layout.removeView(fbAd[0]); fbAd[0].destroy(); }
        fbAd[0] = new AdView(ActivityNLDHome.this, getString(R.string.placement_id),
            AdSize.BANNER_HEIGHT_90);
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

    // Ids adView2 to adView7 are resolved by name at runtime, so the footer layout is expected to
    // define all six.
    for (int i = 2; i <= 7; i++) {
      Log.d("id ad", i + "##");
      int id = getResources()
          .getIdentifier("adView" + i, "id", getPackageName());
      final com.google.android.gms.ads.AdView adViewFooter = (com.google.android.gms.ads.AdView) footerView
          .findViewById(id);
      AdRequest adRequest = new AdRequest.Builder().build();
      adViewFooter.loadAd(adRequest);
      // Copies the loop counter into a final local so the listener can capture it.
      final int temp = i;
      adViewFooter.setAdListener(new AdListener() {
        @Override
        public void onAdLoaded() {
          // Code to be executed when an ad finishes loading.
          adViewFooter.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
          super.onAdFailedToLoad(errorCode);
          int idLayoutFb = getResources()
              .getIdentifier("ad_layout_" + temp, "id", getPackageName());
          // Maps footer ad numbers onto fbAd. For example, temp=2 uses ad_layout_2 and fbAd[1],
          // while temp=7 uses ad_layout_7 and fbAd[6], the last slot of the 7-element array.
          int indexAdFb = temp - 1;
          LinearLayout layout = (LinearLayout) footerView.findViewById(idLayoutFb);
          if (fbAd[indexAdFb] != null) { layout.removeView(fbAd[indexAdFb]); fbAd[indexAdFb].destroy(); }
          fbAd[indexAdFb] = new AdView(ActivityNLDHome.this, getString(R.string.placement_id),
              AdSize.BANNER_HEIGHT_90);
          layout.addView(fbAd[indexAdFb]);
          fbAd[indexAdFb].loadAd();
        }
      });
    }
  }

  @Override
  public void onDestroy() {
    // fbAd stays null if loadAds never ran, for example when the activity closes before the first
    // body load.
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
   * Called from the parser's background task. The view id is resolved from name, so a name with no
   * matching view gives a null view and nothing happens. The text is posted to the UI thread. A
   * click listener is attached only when link is non-null, so block headers stay unclickable.
   */
  public void updateTextView(String name, final String text, final String link) {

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
          public void onClick(View v) {
            Intent intent = new Intent(ActivityNLDHome.this, NLDViewActivity.class);
            intent.putExtra("link", link);
            startActivity(intent);
          }
        });
      }
    }

  }

  /**
   * Called from the parser's background task. The bitmap is loaded synchronously on that thread,
   * then setting the image and starting the animation are posted to the UI thread. The name is
   * expected to match an ImageView in the footer.
   */
  public void updateImageView(String name, final String urlImage, final String link) {
    int id = getResources().getIdentifier(name, "id", getPackageName());
    final ImageView img = (ImageView) footerView.findViewById(id);
    final Animation animation = AnimationUtils.loadAnimation(this, R.anim.news_animate);

    final ImageLoader imageLoader = ImageLoader.getInstance();
    final Drawable d = new BitmapDrawable(getResources(), imageLoader.loadImageSync(urlImage));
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
        Intent intent = new Intent(ActivityNLDHome.this, NLDViewActivity.class);
        intent.putExtra("link", link);
        startActivity(intent);
      }
    });
  }
}
