/*
 * Fetches Soha timeline pages with Jsoup on the thread pool, turns their slider and news blocks
 * into News items, and shows them in the activity's grid. getNews runs a GetData task, which adds
 * new stories to the end of the list. updateNews runs an UpdateData task, which puts new page-1
 * stories at the front. Both tasks share this parser's doc, listNews, featureNewsObj and
 * firstLoad. The background step collects stories into a per-task buffer, and onPostExecute, on
 * the UI thread, merges them into listNews and rebuilds the grid adapter. Until some fetch has
 * read a feature story, each fetch also parses the slider.
 */
package com.belrilix.docbaotonghop.site.soha;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.belrilix.docbaotonghop.Const;
import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.Util;
import com.belrilix.docbaotonghop.adapter.NewsAdapter;
import com.belrilix.docbaotonghop.model.News;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Stack;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SohaHomeParser {
    ActivitySohaHome activity;
    Document doc = null;
    /**
     * Holds every story shown so far, across all pages and refreshes, in display order. Its
     * contains checks are what keep a story from being added twice.
     */
    ArrayList<News> listNews;
    ArrayList<News> listBlockTopNews;
    News featureNewsObj;
    boolean update = false;
    /**
     * Only fetches made while this is set parse the feature slider. onPostExecute clears it once
     * a feature story has been read.
     */
    boolean firstLoad = true;
    /**
     * Last URL given to getNews. UpdateData reads linkUpdate, so a refresh reloads page 1.
     */
    String link;
    /**
     * Fixed to page 1, so a refresh always compares against the newest stories whatever page
     * scrolling has reached.
     */
    String linkUpdate = "http://soha.vn/timeline/trang-1.htm";
    ImageLoader imageLoader;

    public SohaHomeParser(ActivitySohaHome activity) {
        this.activity = activity;
        listNews = new ArrayList<News>();
        listBlockTopNews = new ArrayList<News>();
        imageLoader = ImageLoader.getInstance();
    }

    public void getNews(String link) {
        // GetData reads this field from its background thread instead of taking a parameter, so
        // the field has to be set before the task is started.
        this.link = link;
        GetData getData = new GetData();
        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void updateNews() {
        update = true;
        UpdateData updateData = new UpdateData();
        updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class GetData extends AsyncTask<Void, Void, Integer> {
        /**
         * This buffer is filled off the UI thread and merged into listNews only in onPostExecute.
         */
        ArrayList<News> listTmp = new ArrayList<News>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The first load relies on the full-screen progressBar. Only later page loads show the
            // small bar over the grid.
            if (!firstLoad)
                activity.progressBarGridView.setVisibility(View.VISIBLE);
            activity.loadingMore = false;
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            try {
                // Waits up to 12000 ms. Any exception is caught below and gives result 0. That
                // includes a timeout, a network error, or a selector whose first() is null because
                // a slide or item has no anchor. onPostExecute still merges whatever listTmp
                // gathered before the failure.
                doc = Jsoup.connect(link).followRedirects(true).ignoreContentType(true).timeout(12000)
                        .header("Accept-Language", "pt-BR,pt;q=0.8")
                        .header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                        .referrer("http://www.google.com").execute().parse();

                // A page without slides gives no feature story; its news section is still read.
                if (firstLoad && !doc.select(".swiper-slide").isEmpty()) {
                    //parse featurenews section
                    Elements blockFeature = doc.select(".swiper-slide");
                    // The first slide becomes the feature story.
                    Element featureNews = blockFeature.first();

                    String titleHome = featureNews.select("h3").text();
                    String linkHome = featureNews.select("a").first().attr("abs:href");
                    String imageUrlHome = featureNews.select("figure img").first().absUrl("src");
                    featureNewsObj = new News(titleHome, imageUrlHome, linkHome, null, Const.S_SOHA);
                    activity.featureNewsHomeObj = featureNewsObj;

                    // Starts at index 1 because slide 0 became the feature story above.
                    for (int i = 1; i < blockFeature.size(); i++) {
                        Element news = blockFeature.get(i);

                        Element elementImage = news.select("figure img").first();
                        if (elementImage != null) {
                            String title = news.select("h3").text();
                            title = Util.shortTitle(title);
                            String link = news.select("a").first().attr("abs:href");
                            String imageUrl = elementImage.absUrl("src");
                            News newsObj = new News(title, imageUrl, link, null, Const.S_SOHA);

                            // A story is kept only if its title, link and image URL are all
                            // non-empty and it is not already in listNews. A repeat within the
                            // same page can still reach listTmp; the merge in onPostExecute drops
                            // it.
                            if (title.equals("") == false && link.equals("") == false && imageUrl.equals("") == false
                                    && listNews.contains(newsObj) == false) {
                                listTmp.add(newsObj);
                            }
                        }
                    }
                }

                //parse news section
                Elements blockOutSide = doc.select(".item-news-cate");
                for (int i = 0; i < blockOutSide.size(); i++) {
                    Element news = blockOutSide.get(i);

                    Element elementImage = news.select("figure img").first();

                    if (elementImage != null) {
                        String title = news.select("h3").text();
                        title = Util.shortTitle(title);
                        String link = news.select("a").first().attr("abs:href");

                        String imageUrl = elementImage.absUrl("src");
                        News newsObj = new News(title, imageUrl, link, null, Const.S_SOHA);

                        if (title.equals("") == false && link.equals("") == false && imageUrl.equals("") == false
                                && listNews.contains(newsObj) == false) {
                            listTmp.add(newsObj);
                        }
                    }
                }
                return 1;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Appends in parse order and skips anything already present. A page that overlaps
            // earlier pages therefore adds only its new stories.
            for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);

            if (featureNewsObj != null) {
                activity.featureTitle.setText(featureNewsObj.getTitle());
                imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
            }
            // Replacing the adapter resets the scroll, so setSelection jumps back to the row index
            // the scroll listener last stored as one past the bottom visible row.
            NewsAdapter newsAdapter = new NewsAdapter(activity, R.layout.item_grid_view, listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();
            activity.gridView.setSelection(activity.position);

            // Only the first load shows the full-screen bar, so only then does it need hiding.
            if (firstLoad == true) {
                activity.progressBar.setVisibility(View.GONE);
            }
            activity.progressBarGridView.setVisibility(View.GONE);
            activity.loadAds();
            // Cleared only when a feature story was read. If a page had no slider, the next fetch
            // tries the slider again.
            if (featureNewsObj != null) firstLoad = false;
            activity.loadingMore = true;
        }
    }

    /**
     * Re-fetches linkUpdate and prepends stories not yet in listNews.
     */
    public class UpdateData extends AsyncTask<Void, Void, Integer> {
        /**
         * Stack extends Vector, so addAll(0, stackTmp) inserts its items in the order they were
         * added. For example, if A then B were parsed, listNews becomes A, B, followed by the
         * older stories.
         */
        Stack<News> stackTmp;

        public UpdateData() {
            stackTmp = new Stack<News>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A refresh always uses the grid's small bar, never the full-screen one.
            activity.progressBarGridView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            try {
                // Same request settings as GetData, but always for linkUpdate, never the last
                // paged link.
                doc = Jsoup.connect(linkUpdate).followRedirects(true).ignoreContentType(true).timeout(12000)
                        .header("Accept-Language", "pt-BR,pt;q=0.8")
                        .header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                        .referrer("http://www.google.com").execute().parse();

                // The slider is parsed here only while no fetch has read a feature story yet.
                if (firstLoad && !doc.select(".swiper-slide").isEmpty()) {
                    //parse featurenews section
                    Elements blockFeature = doc.select(".swiper-slide");
                    Element featureNews = blockFeature.first();

                    String titleHome = featureNews.select("h3").text();
                    String linkHome = featureNews.select("a").first().attr("abs:href");
                    String imageUrlHome = featureNews.select("figure img").first().absUrl("src");
                    featureNewsObj = new News(titleHome, imageUrlHome, linkHome, null, Const.S_SOHA);
                    activity.featureNewsHomeObj = featureNewsObj;

                    for (int i = 1; i < blockFeature.size(); i++) {
                        Element news = blockFeature.get(i);

                        Element elementImage = news.select("figure img").first();
                        if (elementImage != null) {
                            String title = news.select("h3").text();
                            title = Util.shortTitle(title);
                            String link = news.select("a").first().attr("abs:href");
                            String imageUrl = elementImage.absUrl("src");
                            News newsObj = new News(title, imageUrl, link, null, Const.S_SOHA);

                            if (title.equals("") == false && link.equals("") == false && imageUrl.equals("") == false
                                    && listNews.contains(newsObj) == false) {
                                stackTmp.add(newsObj);
                            }
                        }
                    }
                }

                //parse news section
                Elements blockOutSide = doc.select(".item-news-cate");
                for (int i = 0; i < blockOutSide.size(); i++) {
                    Element news = blockOutSide.get(i);

                    Element elementImage = news.select("figure img").first();

                    if (elementImage != null) {
                        String title = news.select("h3").text();
                        title = Util.shortTitle(title);
                        String link = news.select("a").first().attr("abs:href");

                        String imageUrl = elementImage.absUrl("src");
                        News newsObj = new News(title, imageUrl, link, null, Const.S_SOHA);

                        if (title.equals("") == false && link.equals("") == false && imageUrl.equals("") == false
                                && listNews.contains(newsObj) == false) {
                            stackTmp.add(newsObj);
                        }
                    }
                }
                return 1;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (featureNewsObj != null) {
                activity.featureTitle.setText(featureNewsObj.getTitle());
                imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
            }
            // Only stories not already in listNews reached stackTmp, so the refresh puts just the
            // new ones at the front.
            listNews.addAll(0, stackTmp);

            NewsAdapter newsAdapter = new NewsAdapter(activity, R.layout.item_grid_view, listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();
            // Scrolls to the top, where the new stories were inserted.
            activity.gridView.smoothScrollToPosition(0);
            activity.progressBarGridView.setVisibility(View.GONE);

            if (featureNewsObj != null) firstLoad = false;
            // The toast is shown whatever result doInBackground returned.
            Toast.makeText(activity, "Đã cập nhật tin tức mới nhất", Toast.LENGTH_SHORT).show();
        }
    }
}
