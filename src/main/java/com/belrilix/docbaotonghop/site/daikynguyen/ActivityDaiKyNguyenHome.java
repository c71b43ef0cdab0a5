/*
 * Shows a news home screen: a grid whose header holds one feature story and an ad slot, and whose
 * footer holds blocks of stories and six more ad slots. After building the views, onCreate hands
 * the activity to DaiKyNguyenHomeParser, which fetches the page in the background. The parser
 * writes the feature story and grid adapter straight into the public fields, fills footer views by
 * resource name through updateTextView and updateImageView, and then calls loadAds. The floating
 * button asks the parser to fetch again. Tapping a story opens DaiKyNguyenViewActivity with the
 * story's URL in the "link" extra.
 */
package com.belrilix.docbaotonghop.site.daikynguyen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.model.News;
import com.belrilix.docbaotonghop.news.DaiKyNguyenViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityDaiKyNguyenHome extends Activity {
	public GridViewWithHeaderAndFooter gridView;
	/**
	 * Fallback Facebook banners by slot: index 0 is the header slot and 1 to 6 are the footer
	 * slots, which is why loadAds sizes it 7.
	 */
	private AdView[] fbAd;
	View headerView, footerView;
	public TextView featureTitle;
	public ImageView imageFeature;
	/**
	 * Written by the parser from its worker thread and null until a fetch parses a feature story,
	 * so the click handler checks it before use.
	 */
	public News featureNewsHomeObj;
	public ProgressBar progressBar;
	public ProgressBar progressBarGridView;
	
	DaiKyNguyenHomeParser dknParser;
	
	
	/* variable for process sroll in ListView */
	public int position, limit;
	private int currentVisibleItemCount, currentScrollState;
	boolean loadingMore;
	
	DateFormat dateFormat;
	Calendar now;
	
	int currentPage = 0;
	
	
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_thanhnien_trang_chu);
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		progressBar = (ProgressBar) this.findViewById(R.id.loadingProgress);
		// Multiplying the spinner's drawable by opaque red tints it red. The same is done for the
		// grid spinner below.
		progressBar.getIndeterminateDrawable().setColorFilter(0xFFFF0000, android.graphics.PorterDuff.Mode.MULTIPLY);
		
		progressBarGridView = (ProgressBar) this.findViewById(R.id.loadingProgressGrid);
		progressBarGridView.getIndeterminateDrawable().setColorFilter(0xFFFF0000, android.graphics.PorterDuff.Mode.MULTIPLY);
		
		gridView =(GridViewWithHeaderAndFooter) findViewById(R.id.gridNews);
		
		loadingMore = true;
		
		/* dinh nghia header view */
		headerView = inflater.inflate(R.layout.header_grid_view, null);
		gridView.addHeaderView(headerView);
		
		
		/* dinh nghia footer view */
		footerView = inflater.inflate(R.layout.site_daikynguyen_blocks_news_home, null);
		gridView.addFooterView(footerView);
		
		imageFeature = (ImageView) headerView.findViewById(R.id.feature_image);
		featureTitle  = (TextView) headerView.findViewById(R.id.feature_title);
		imageFeature.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (featureNewsHomeObj != null) {
					Intent intent = new Intent(ActivityDaiKyNguyenHome.this,DaiKyNguyenViewActivity.class);
					intent.putExtra("link", featureNewsHomeObj.getLink());
					ActivityDaiKyNguyenHome.this.startActivity(intent);
				}
			}
		});
		
		// The parser keeps this activity and reads and writes its fields directly, so it is
		// created only after those views are bound.
		dknParser = new DaiKyNguyenHomeParser(this);
		this.dateFormat = new SimpleDateFormat("d-M-yyyy");
		this.now = Calendar.getInstance();
		// First fetch. The parser's firstLoad flag keeps the grid spinner hidden here, so only the
		// full-screen spinner shows.
		dknParser.getNews("http://www.daikynguyenvn.com/");
		
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				currentScrollState = scrollState;
				this.isScrollCompleted();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				currentVisibleItemCount = visibleItemCount;
				// Example: rows 10 to 14 on screen give firstVisibleItem 10, visibleItemCount 5,
				// and position 15.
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
                // Refetches the link given to getNews and sets the parser's update flag, so a
                // toast follows when the body pass ends.
                dknParser.updateNews();
            }
        });
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/***
	 * Hàm dùng để load quảng cáo cho trang tin tức
	 */
	public void loadAds() {
		// Called after every body pass; each slot's banner replaces the one an earlier load left.
		if (fbAd == null) fbAd = new AdView[7];
		// Header slot: the Google banner is tried first. If it fails, it is hidden and a Facebook
		// banner in ad_layout_1 takes its place as fbAd[0].
		final com.google.android.gms.ads.AdView adView ;
		adView = (com.google.android.gms.ads.AdView) headerView.findViewById(R.id.adView_1); 
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		adView.setAdListener(new com.google.android.gms.ads.AdListener() {
		
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
				// Redraws the grid rows so the header's new height and content show.
				gridView.invalidateViews();
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				
				adView.setVisibility(View.GONE);
				LinearLayout adContainer = (LinearLayout) headerView.findViewById(R.id.ad_layout_1);
				// Removing and destroying the earlier banner keeps a single banner per container
				// across repeated loadAds calls.
				if (fbAd[0] != null) { adContainer.removeView(fbAd[0]); fbAd[0].destroy(); }
				fbAd[0] = new AdView(ActivityDaiKyNguyenHome.this, getString(R.string.placement_id), AdSize.BANNER_HEIGHT_90);
				adContainer.addView(fbAd[0]);
				fbAd[0].loadAd();
				fbAd[0].setAdListener(new com.facebook.ads.AdListener() {
					
					@Override
					public void onError(com.facebook.ads.Ad ad, AdError adError) {
					}
					
					@Override
					public void onAdLoaded(com.facebook.ads.Ad ad) {
						gridView.invalidateViews();
					}
					
					@Override
					public void onAdClicked(com.facebook.ads.Ad ad) {
					}
				});
				
			}
		});
		
		// Footer slots use ids adView1 to adView6, resolved by name at run time, so each must
		// exist in the footer layout for loadAd to be reached.
		for(int i=1;i<=6;i++) {
			
			Log.d("id ad", i+"##");
			int id = getResources().getIdentifier("adView"+i, "id", this.getPackageName());
			
			final com.google.android.gms.ads.AdView adViewFooter;
			adViewFooter = (com.google.android.gms.ads.AdView) footerView.findViewById(id); 
			AdRequest adRequestFooter = new AdRequest.Builder().build();
			adViewFooter.loadAd(adRequestFooter);
			// Effectively-final copy of i for the listener. Example: i = 3 maps to container
			// ad_layout_3 and fbAd[3].
			final int temp = i;
			adViewFooter.setAdListener(new com.google.android.gms.ads.AdListener() {
			
				@Override
				public void onAdLoaded() {
					adViewFooter.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					int idLayoutFb = getResources().getIdentifier("ad_layout_"+temp, "id", getPackageName());
					
					final int indexAdFb = temp;
					Log.d("index adfb", indexAdFb+"");
						LinearLayout adContainer = (LinearLayout) footerView.findViewById(idLayoutFb);
						if (fbAd[indexAdFb] != null) { adContainer.removeView(fbAd[indexAdFb]); fbAd[indexAdFb].destroy(); }
						fbAd[indexAdFb] = new AdView(ActivityDaiKyNguyenHome.this, getString(R.string.placement_id), AdSize.BANNER_HEIGHT_90);
						adContainer.addView(fbAd[indexAdFb]);
						fbAd[indexAdFb].loadAd();			
				}
			});
		}
		
		
	}
	@Override
	public void onDestroy() {
		// fbAd stays null if the activity ends before any body pass reached loadAds.
		if (fbAd != null) {
			for(int i=0;i<fbAd.length;i++) {
				if(fbAd[i]!= null) {
					fbAd[i].destroy();
				}
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Called from the parser's worker thread. A name with no matching id yields 0, findViewById
	 * returns null, and the call does nothing. The text is posted to the UI thread, and a null
	 * link (as for block headers) leaves the view without a click handler.
	 */
	public void updateTextView(String name,final String text, final String link) {
		Log.d("update text view",name+"##"+text);
		int id = getResources().getIdentifier(name, "id", getPackageName());
		final TextView tv =(TextView) footerView.findViewById(id);
		if (tv != null) {
			this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					tv.setText(text);
				}
			});
			
			if (link != null) {
				tv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ActivityDaiKyNguyenHome.this,DaiKyNguyenViewActivity.class);
						intent.putExtra("link", link);
						ActivityDaiKyNguyenHome.this.startActivity(intent);
					}
				});
			}
		}
	}
	
	/**
	 * Runs on the parser's worker thread, so loadImageSync downloads the bitmap there without
	 * blocking the UI. Only setting the drawable and starting the animation are posted to the UI
	 * thread. The named view must exist in the footer, since img is used without a check.
	 */
	public void updateImageView(String name,String urlImage,final String link) {
		Log.d("name resource",name+"-"+urlImage);
		int id = getResources().getIdentifier(name, "id", getPackageName());
		final ImageView img = (ImageView) footerView.findViewById(id);
		final Animation animation;
		animation = AnimationUtils.loadAnimation(this, R.anim.news_animate);
		ImageLoader imageLoader = ImageLoader.getInstance();
		
		final Drawable drawable = new BitmapDrawable(getResources(), imageLoader.loadImageSync(urlImage));
		
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				img.setImageDrawable(drawable);
				img.startAnimation(animation);
			}
		});
		img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityDaiKyNguyenHome.this,DaiKyNguyenViewActivity.class);
				intent.putExtra("link", link);
				ActivityDaiKyNguyenHome.this.startActivity(intent);
			}
		});
		
	}	
}
