/*
 * Runs the home screen. A grid carries a header, with a featured story and a banner, and a footer,
 * with news blocks and more ad slots. HomeParser is built with this fragment, and the fragment's
 * public methods fill footer views that they look up by id name. Text and image updates are posted
 * with runOnUiThread. Tapping a story starts the activity that getViewNewsActivity picks for its
 * source, with "link" and "title" extras. Each AdMob banner that fails to load is replaced by a
 * Facebook banner, and those banners are kept in fbAd so onDestroy can destroy them.
 */
package com.belrilix.docbaotonghop.parser;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.belrilix.docbaotonghop.Const;
import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.model.News;
import com.belrilix.docbaotonghop.news.BongDaPlusViewActivity;
import com.belrilix.docbaotonghop.news.BongDaViewActivity;
import com.belrilix.docbaotonghop.news.CafeFViewActivity;
import com.belrilix.docbaotonghop.news.DaiKyNguyenViewActivity;
import com.belrilix.docbaotonghop.news.DanTriViewActivity;
import com.belrilix.docbaotonghop.news.GenkViewActivity;
import com.belrilix.docbaotonghop.news.ICTNewsViewActivity;
import com.belrilix.docbaotonghop.news.Kenh14ViewActivity;
import com.belrilix.docbaotonghop.news.NLDViewActivity;
import com.belrilix.docbaotonghop.news.SohaViewActivity;
import com.belrilix.docbaotonghop.news.TechrumViewActivity;
import com.belrilix.docbaotonghop.news.ThanhNienViewActivity;
import com.belrilix.docbaotonghop.news.TinhTeViewActivity;
import com.belrilix.docbaotonghop.news.TuoiTreViewActivity;
import com.belrilix.docbaotonghop.news.VietnamNetViewActivity;
import com.belrilix.docbaotonghop.news.VneViewActivity;
import com.belrilix.docbaotonghop.news.WTTViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressWarnings("deprecation")
public class FragmentHome extends Fragment {

    public TextView featureTitle;
    public ImageView imageFeature, testImage;
    View mainView;
    HomeParser homeParser;
    public GridViewWithHeaderAndFooter gridView;
    View headerView;
    /**
     * Clicks on the feature image do nothing while this is null.
     */
    public News featureNewsHomeObj;
    DateFormat dateFormat;
    Calendar now;


    public ProgressBar progressBar;
    public ProgressBar progressBarGridView;

    int currentPage = 0;
    boolean loadingMore = true;

    /**
     * onScroll keeps these up to date. For example, with first visible item 4, 6 visible items and
     * 20 in total, position is 10 and limit is 20.
     */
    private int currentScrollState;
    private int currentVisibleItemCount;
    public int position;
    public int limit;
    View footerView;

    /**
     * Facebook fallback banners, kept so onDestroy can release them. The header fallback writes
     * index 0, and loadAds maps adView_2..adView_6 to indexes 1..5.
     */
    private AdView[] fbAd = new AdView[6];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // inflate the layout for fragment
        mainView =  inflater.inflate(R.layout.fragment_trang_chu, container, false);

        progressBar = (ProgressBar) mainView.findViewById(R.id.loadingProgress);
        // MULTIPLY with red tints the spinner's indeterminate drawable red.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.MULTIPLY);

        progressBarGridView = (ProgressBar) mainView.findViewById(R.id.loadingProgressGrid);
        progressBarGridView.getIndeterminateDrawable().setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.MULTIPLY);

        gridView = (GridViewWithHeaderAndFooter) mainView.findViewById(R.id.gridNews);

        // Inflated with no parent because the grid attaches it as a header. As a result, layout_
        // attributes on the root of the XML are not applied.
        headerView = inflater.inflate(R.layout.header_grid_view, null);
        gridView.addHeaderView(headerView);

        footerView = inflater.inflate(R.layout.blocks_news_home, null);
        gridView.addFooterView(footerView);

        // The footer starts hidden.
        footerView.setVisibility(View.GONE);

        // This must come after the header is inflated, since loadAdsHeader looks up adView_1 and
        // ad_layout_1 inside headerView.
        loadAdsHeader();

        imageFeature = (ImageView) headerView.findViewById(R.id.feature_image);
        featureTitle = (TextView) headerView.findViewById(R.id.feature_title);

        imageFeature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (featureNewsHomeObj != null) {
                    Class view = getViewNewsActivity(featureNewsHomeObj.getSource());

                    Intent intent = new Intent(getActivity(), view);
                    intent.putExtra("link", featureNewsHomeObj.getLink());
                    intent.putExtra("title", featureNewsHomeObj.getTitle());
                    getActivity().startActivity(intent);
                }
            }
        });

        // The parser receives this fragment so it can reach the views and update methods.
        homeParser = new HomeParser(this);

        // The d and M patterns do not pad with zeros, so a single-digit day or month prints as one
        // digit.
        dateFormat = new SimpleDateFormat("d-M-yyyy");
        now = Calendar.getInstance();

        // The fetch starts only after the header, footer and feature click handler are in place.
        homeParser.getNews();

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                currentScrollState = scrollState;
                isScrollCompleted();
                Log.d("visible item count", currentVisibleItemCount + "#" + position + "#" + limit);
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


        FloatingActionButton fab = (FloatingActionButton) mainView.findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The floating button asks the parser for a fresh set of news.
                homeParser.updateNews();
            }
        });

        return mainView;
    }

    @Override
    public void onStart() {
        super.onStart();

    }


    public void loadAdsHeader() {
        // The type is written in full because the imported AdView name refers to the Facebook
        // class.
        final com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView) headerView.findViewById(R.id.adView_1);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                // The grid is redrawn so the header's change in height shows.
                gridView.invalidateViews();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // The user may have left the screen before the request failed.
                if (!isAdded()) return;

                adView.setVisibility(View.GONE);

                // fall back to a Facebook banner in the header
                fbAd[0] = new AdView(getActivity(), getString(R.string.placement_id), AdSize.BANNER_HEIGHT_90);
                LinearLayout layout = (LinearLayout) headerView.findViewById(R.id.ad_layout_1);
                layout.addView(fbAd[0]);
                fbAd[0].loadAd();
                fbAd[0].setAdListener(new com.facebook.ads.AdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {

                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // The grid is redrawn once the fallback banner has content.
                        gridView.invalidateViews();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }
                });
            }
        });
    }

    /**
     * Requests an AdMob banner for each footer slot, 2 through 6, found by the id names adView_2
     * to adView_6. The footer must contain all five of these ids, because an id name that resolves
     * to nothing gives a null view and loadAd then fails.
     */
    public void loadAds() {
        for(int i = 2; i <= 6; i++) {
            int admobId = getResources().getIdentifier("adView_" + i, "id", getActivity().getPackageName());

            final com.google.android.gms.ads.AdView adViewBlock = (com.google.android.gms.ads.AdView) footerView.findViewById(admobId);

            AdRequest adRequest2 = new AdRequest.Builder().build();
            adViewBlock.loadAd(adRequest2);

            // The loop variable changes on every pass, so it cannot be captured by the listener.
            // This copy fixes the slot number for each listener.
            final int adSlot = i;

            adViewBlock.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adViewBlock.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (!isAdded()) return;

                    adViewBlock.setVisibility(View.GONE);

                    // The fallback container follows the same numbering, so slot 3 uses
                    // ad_layout_3.
                    int idLayoutFb = getResources().getIdentifier("ad_layout_" + adSlot, "id", getActivity().getPackageName());
                    // For example, adView_2 uses fbAd[1] and adView_6 uses fbAd[5].
                    final int indexAdFb = adSlot - 1;

                    LinearLayout layout = (LinearLayout) footerView.findViewById(idLayoutFb);
                    // loadAds runs after every load: the banner of the previous one gives way.
                    if (fbAd[indexAdFb] != null) { layout.removeView(fbAd[indexAdFb]); fbAd[indexAdFb].destroy(); }
                    fbAd[indexAdFb] = new AdView(getActivity(), getString(R.string.placement_id), AdSize.BANNER_HEIGHT_90);
                    layout.addView(fbAd[indexAdFb]);
                    fbAd[indexAdFb].loadAd();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Only banners that were actually created are destroyed. Entries that were never filled
        // stay null and are skipped.
        if (fbAd != null) {
            for(int i = 0; i < fbAd.length; i++) {
                if (fbAd[i] != null) {
                    fbAd[i].destroy();
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Sets the text of the footer TextView whose id name is name, and shows it. If link is not
     * null, the view also opens the story in the activity chosen for sourceNews. When no view has
     * that id name, the call does nothing. With a null link, any click listener set by an earlier
     * call stays in place.
     */
    public void updateTextView(String name, final String text, final String link, final String title, String sourceNews) {

        final Class view = getViewNewsActivity(sourceNews);

        // getIdentifier returns 0 when no id has this name, and tv is then null.
        int id = getResources().getIdentifier(name, "id", getActivity().getPackageName());
        final TextView tv = (TextView) footerView.findViewById(id);

        if (tv != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    tv.setText(text);
                    tv.setVisibility(View.VISIBLE);
                }
            });
            if (link != null) {
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), view);
                        intent.putExtra("link", link);
                        intent.putExtra("title", title);
                        getActivity().startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Shows the footer ImageView named by name and sets the logo drawable that matches the source
     * constant. For a source with no matching branch, the image is made visible but keeps its
     * current drawable. sourceNews must not be null, because equals is called on it.
     */
    public void setSourceNews(String name, String sourceNews) {
        int idSourceNews = getResources().getIdentifier(name, "id", getActivity().getPackageName());
        // Unlike updateTextView, there is no null check here, so name must be a view's id in the
        // footer.
        ImageView imgSourceNews = (ImageView) footerView.findViewById(idSourceNews);

        imgSourceNews.setVisibility(View.VISIBLE);

        if (sourceNews.equals(Const.S_KENH14)) {
            imgSourceNews.setImageResource(R.drawable.kenh14);
        } else if (sourceNews.equals(Const.S_VNEXPRESS)) {
            imgSourceNews.setImageResource(R.drawable.vnexpress);
        } else if (sourceNews.equals(Const.S_DANTRI)) {
            imgSourceNews.setImageResource(R.drawable.dantri);
        } else if (sourceNews.equals(Const.S_THANHNIEN)) {
            imgSourceNews.setImageResource(R.drawable.thanh_nien);
        } else if (sourceNews.equals(Const.S_TUOITRE)) {
            imgSourceNews.setImageResource(R.drawable.tuoi_tre);
        } else if (sourceNews.equals(Const.S_VIETNAMNET)) {
            imgSourceNews.setImageResource(R.drawable.vietnamnet);
        } else if (sourceNews.equals(Const.S_CAFEF)) {
            imgSourceNews.setImageResource(R.drawable.cafef);
        } else if (sourceNews.equals(Const.S_GENK)) {
            imgSourceNews.setImageResource(R.drawable.genk);
        } else if (sourceNews.equals(Const.S_TINHTE)) {
            imgSourceNews.setImageResource(R.drawable.tinhte);
        } else if (sourceNews.equals(Const.S_TECHRUM)) {
            imgSourceNews.setImageResource(R.drawable.techrum);
        } else if (sourceNews.equals(Const.S_ICTNEWS)) {
            imgSourceNews.setImageResource(R.drawable.ict);
        } else if (sourceNews.equals(Const.S_BONGDA)) {
            imgSourceNews.setImageResource(R.drawable.bongda);
        } else if (sourceNews.equals(Const.S_BONGDAPLUS)) {
            imgSourceNews.setImageResource(R.drawable.bongdaplus);
        } else if (sourceNews.equals(Const.S_GENK)) {
            imgSourceNews.setImageResource(R.drawable.genk);
        }
    }

    /**
     * Hides the whole block_news_3_5 section of the footer.
     */
    public void hide_block_news_3_5() {
        LinearLayout block_news_3_5 = (LinearLayout) footerView.findViewById(R.id.block_news_3_5);
        block_news_3_5.setVisibility(View.GONE);
    }

    /**
     * Hides the whole block_news_6_5 section of the footer.
     */
    public void hide_block_news_6_5() {
        LinearLayout block_news_6_5 = (LinearLayout) footerView.findViewById(R.id.block_news_6_5);
        block_news_6_5.setVisibility(View.GONE);
    }

    /**
     * Loads urlImage through ImageLoader's synchronous call, which blocks the calling thread until
     * it returns, and only then posts the drawable and the fade animation to the UI thread. When
     * name matches no footer view, img is null: nothing is shown and no click listener is set.
     */
    public void updateImageView(String name, final String urlImage, final String link, final String title, String sourceNews) {
        int id = getResources().getIdentifier(name, "id", getActivity().getPackageName());
        final Class view = getViewNewsActivity(sourceNews);

        final ImageView img = (ImageView) footerView.findViewById(id);
        final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.news_animate);

        ImageLoader imageLoader = ImageLoader.getInstance();
        final Drawable d = new BitmapDrawable(getResources(), imageLoader.loadImageSync(urlImage));

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (img != null) {
                    img.setImageDrawable(d);
                    img.setVisibility(View.VISIBLE);
                    img.startAnimation(animation);
                }
            }
        });

        if (img != null) {
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), view);
                    intent.putExtra("link", link);
                    intent.putExtra("title", title);
                    getActivity().startActivity(intent);
                }
            });
        }
    }

    /**
     * Walks the tree depth first and hides every TextView and ImageView leaf, which includes
     * subclasses such as Button. The containers themselves stay visible. For example, a
     * LinearLayout holding a TextView and a nested layout with an ImageView ends with both leaves
     * gone and both layouts still shown.
     */
    public void hideAllViewContent(ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup)
                hideAllViewContent((ViewGroup) view);
            else if (view instanceof TextView || view instanceof ImageView) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a source constant to its article activity by checking constants in order, and the first
     * match wins. It returns null for a null source or one with no branch. It is static, so it can
     * be called without a fragment instance.
     */
    public static Class getViewNewsActivity(String sourceNews) {
        Class view = null;
        if (sourceNews != null) {
            if (sourceNews.equals(Const.S_VNEXPRESS))
                view = VneViewActivity.class;
            else if (sourceNews.equals(Const.S_DANTRI))
                view = DanTriViewActivity.class;
            else if (sourceNews.equals(Const.S_THANHNIEN))
                view = ThanhNienViewActivity.class;
            else if (sourceNews.equals(Const.S_TUOITRE))
                view = TuoiTreViewActivity.class;
            else if (sourceNews.equals(Const.S_VIETNAMNET))
                view = VietnamNetViewActivity.class;
            else if (sourceNews.equals(Const.S_CAFEF))
                view = CafeFViewActivity.class;
            else if (sourceNews.equals(Const.S_TINHTE))
                view = TinhTeViewActivity.class;
            else if (sourceNews.equals(Const.S_TECHRUM))
                view = TechrumViewActivity.class;
            else if (sourceNews.equals(Const.S_ICTNEWS))
                view = ICTNewsViewActivity.class;
            else if (sourceNews.equals(Const.S_BONGDA))
                view = BongDaViewActivity.class;
            else if(sourceNews.equals(Const.S_BONGDAPLUS))
                view = BongDaPlusViewActivity.class;
            else if (sourceNews.equals(Const.S_KENH14))
                view = Kenh14ViewActivity.class;
            else if (sourceNews.equals(Const.S_DANTRI))
                view = DanTriViewActivity.class;
            else if (sourceNews.equals(Const.S_DAIKYNGUYEN))
                view = DaiKyNguyenViewActivity.class;
            else if (sourceNews.equals(Const.S_SOHA))
                view = SohaViewActivity.class;
            else if (sourceNews.equals(Const.S_NLD))
                view = NLDViewActivity.class;
            else if (sourceNews.equals(Const.S_WTT))
                view = WTTViewActivity.class;
            else if (sourceNews.equals(Const.S_GENK))
                view = GenkViewActivity.class;
        }
        return view;
    }
}
