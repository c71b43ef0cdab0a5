/*
 * Shows the ICTnews technology section as a scrolling grid of articles below a large feature
 * story, with banner ads. onCreate wires the views and hands all loading to ICTNewsHomeParser. The
 * parser fills the grid and the header asynchronously, reading back this activity's public views
 * and its position field. Scrolling to the end of the grid requests the next numbered page, and
 * the floating button fetches the first page again to pick up new items. loadAds is called by the
 * parser after each GetData load, not from here.
 */
package com.belrilix.docbaotonghop.site.ictnews;

import android.app.Activity;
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
import com.belrilix.docbaotonghop.news.ICTNewsViewActivity;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityICTnewsHome extends Activity {

	public TextView featureTitle;
	public ImageView imageFeature;
	/**
	 * Set by ICTNewsHomeParser from its background task once a page is parsed, and null until
	 * then, which the feature click handler checks.
	 */
	public News featureNewsHomeObj;

	public ImageView testImage;
	public GridViewWithHeaderAndFooter gridView;
	public ProgressBar progressBar;
	public ProgressBar progressBarGridView;

	/**
	 * Page 1 is the unsuffixed section URL fetched in onCreate, and later pages are requested as
	 * /cntt/2, /cntt/3 and so on.
	 */
	int currentPage = 1;
	private int currentScrollState;
	private int currentVisibleItemCount;
	/**
	 * Index just past the last visible row, updated on every scroll; the parser reads it to
	 * restore the scroll place after it swaps adapters.
	 */
	public int position;
	public int limit;
	boolean loadingMore = true;

	private AdView fbAd;

	// parser
	// -------------------------------------------------------
	ICTNewsHomeParser ictNewsHomeParser;
	DateFormat dateFormat;
	Calendar now;

	// -------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_tuoitre_trang_chu);

		// loading
		progressBar = (ProgressBar) this.findViewById(R.id.loadingProgress);
		progressBar.getIndeterminateDrawable().setColorFilter(
				Color.RED, PorterDuff.Mode.MULTIPLY);

		// loading more
		progressBarGridView = (ProgressBar) this
				.findViewById(R.id.loadingProgressGrid);
		progressBarGridView.getIndeterminateDrawable().setColorFilter(
				Color.RED, PorterDuff.Mode.MULTIPLY);

		// grid view
		gridView = (GridViewWithHeaderAndFooter) this
				.findViewById(R.id.gridNews);

		// header grid view
		// ----------------------------------------------------
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(this.LAYOUT_INFLATER_SERVICE);

		View headerView = inflater.inflate(R.layout.header_grid_view_no_ad, null);

		gridView.addHeaderView(headerView);

		imageFeature = (ImageView) headerView.findViewById(R.id.feature_image);
		// The parser fills this image and title after each load.
		featureTitle = (TextView) headerView.findViewById(R.id.feature_title);
		imageFeature.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click that comes before the first parse finishes does nothing, because the
				// feature is still null.
				if (featureNewsHomeObj != null) {
					Intent intentView = new Intent(ActivityICTnewsHome.this,
							ICTNewsViewActivity.class);

					intentView.putExtra("link", featureNewsHomeObj.getLink());
					intentView.putExtra("title",
							featureNewsHomeObj.getTitle());
					// Only this path passes the duration extra, while grid items open the viewer
					// with title and link alone.
					intentView.putExtra("duration", featureNewsHomeObj.getTimeAgo());
					startActivity(intentView);
				}
			}
		});
		// ----------------------------------------------------------------------
		// parser

		ictNewsHomeParser = new ICTNewsHomeParser(this);
		dateFormat = new SimpleDateFormat("d-M-yyyy");
		// get date
		now = Calendar.getInstance();
		// Loads page 1 in the background, and the parser hides the full-screen spinner when it
		// finishes.
		ictNewsHomeParser.getNews("http://ictnews.vn/cntt");

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				currentScrollState = scrollState;
				// The load check runs only when the scroll state changes, using the values the
				// last onScroll call stored.
				this.isScrollCompleted();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				currentVisibleItemCount = visibleItemCount;
				// Example: first visible 6 with 4 visible and 10 in total gives position 10, equal
				// to limit, so the last item is on screen.
				position = firstVisibleItem + visibleItemCount;
				limit = totalItemCount;
			}

			// load the next page once scrolling stops at the end of the list
			private void isScrollCompleted() {
				if (currentVisibleItemCount > 0
						&& position == limit
						&& currentScrollState == SCROLL_STATE_IDLE
						&& loadingMore) {

					// Incremented before the request, so page 2 is the first page that scrolling
					// fetches.
					currentPage++;
					Log.d("current page", "" + currentPage);

					ictNewsHomeParser.getNews("http://ictnews.vn/cntt/" + currentPage);

				}
			}

		});

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Fetches the first page again and prepends any items not already in the list.
				ictNewsHomeParser.updateNews();
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	// Load ads AdMob banner, falling back to a Facebook banner
	// --------------------------------------------------------------

	public void loadAds() {

		// The AdMob view is shown only once onAdLoaded makes it visible.
		final com.google.android.gms.ads.AdView mAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		mAdView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {

				mAdView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {

				super.onAdFailedToLoad(errorCode);
				// Kept in a field so onDestroy can release it, and so the next failure can
				// replace it.
				LinearLayout layout = (LinearLayout) findViewById(R.id.ad_layout);
				// Removing and destroying the previous Facebook view keeps at most one of them in
				// the layout across repeated failures.
				if (fbAd != null) { layout.removeView(fbAd); fbAd.destroy(); }
				fbAd = new AdView(ActivityICTnewsHome.this,
						getString(R.string.placement_id),
						AdSize.BANNER_HEIGHT_50);
				layout.addView(fbAd);

				fbAd.loadAd();

			}

		});
	}

	@Override
	protected void onDestroy() {

		// release the Facebook ad view

		if (fbAd != null)
			fbAd.destroy();

		super.onDestroy();
	}

}
