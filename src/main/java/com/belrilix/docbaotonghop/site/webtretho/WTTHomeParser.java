/*
 * Downloads webtretho JSON feeds and merges them into one news list shown by ActivityWTTHome.
 * getNews starts a GetData task that appends unseen items, and updateNews starts an UpdateData
 * task that refetches the first feed and prepends unseen items. Both tasks fetch and parse on a
 * pool thread, then on the UI thread they rebuild the grid adapter over the shared listNews and
 * fill the feature header. firstLoad is true until a task finishes, and while it holds GetData
 * takes item 0 as the feature and hides the full-screen spinner.
 */
package com.belrilix.docbaotonghop.site.webtretho;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belrilix.docbaotonghop.Const;
import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.Util;
import com.belrilix.docbaotonghop.adapter.NewsAdapter;
import com.belrilix.docbaotonghop.model.News;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.jsoup.Jsoup;

public class WTTHomeParser {
    ActivityWTTHome activity;
    /**
     * listNews backs every NewsAdapter built here, so the order items are added to it is the order
     * the grid shows.
     */
    ArrayList<News> listNews, listBlockTopNews;
    ImageLoader imageLoader;
    /**
     * featureNewsObj stays null until a feed parses with at least one item; both onPostExecute
     * methods skip the header while it is null.
     */
    News featureNewsObj;
    /**
     * GetData reads this field when it runs, not when it was started, so a second getNews before
     * that point makes both tasks fetch the newer URL.
     */
    String link;
    /**
     * This is the same URL as the activity's first page, so a refresh re-reads the feed whose item
     * 0 is the feature.
     */
    String linkUpdate = "http://www.webtretho.com/homepage/api/feed/selected/0";
    boolean firstLoad = true;
    boolean update = false;

    public WTTHomeParser(ActivityWTTHome activity) {
        this.activity = activity;
        listNews = new ArrayList<News>();
        listBlockTopNews = new ArrayList<News>();
        imageLoader = ImageLoader.getInstance();
    }

    public void getNews(String link) {
        // The field is set before the task starts, because doInBackground has no parameter for the
        // URL.
        this.link = link;
        GetData getData = new GetData();
        // The thread pool executor lets a page load and a refresh run at the same time instead of
        // queuing one behind the other.
        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Re-reads the first feed, whose top item is the feature.
     */
    public void updateNews() {
        update = true;
        UpdateData updateData = new UpdateData();
        updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class UpdateData extends AsyncTask<Void, Void, Integer> {
        /**
         * The stack is only iterated, never popped, so items come out in the order pushed, which
         * is feed order.
         */
        Stack<News> stackTmp = new Stack<News>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The grid spinner is shown even on a refresh, because only GetData hides the
            // full-screen one.
            activity.progressBarGridView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // The body text of the response is taken as the JSON array, and any network or
                // parse error falls to the catch below.
                String json = Jsoup.connect(linkUpdate) // following redirects
                        .followRedirects(true)
                        // Ignore Content-Type
                        .ignoreContentType(true)
                        // Time out set to 12 sec
                        .timeout(12 * 1000)
                        // accepted language
                        .header("Accept-Language", "pt-BR,pt;q=0.8")
                        .header("Accept-Encoding", "gzip,deflate,sdch")
                        // desktop user-agent
                        .userAgent(
                                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                        // referrer
                        .referrer("http://www.google.com")
                        // get body text
                        .get().body().text();

                Gson gson = new Gson();
                List<News> listNewsParse = gson.fromJson(json, new TypeToken<List<News>>() {
                }.getType());
                // featureNewsObj
                featureNewsObj = listNewsParse.get(0);
                featureNewsObj.setSource(Const.S_WTT);
                activity.featureNewsHomeObj = featureNewsObj;
                // add news vào list
                for (int i = 1; i < listNewsParse.size(); i++) {
                    News news = listNewsParse.get(i);
                    //set source
                    news.setSource(Const.S_WTT);
                    //short title
                    news.setTitle(Util.shortTitle(news.getTitle()));
                    // Nếu như không chứa chuỗi listNews thì mới thêm vào
                    if (!listNews.contains(news)) {
                        stackTmp.add(news);
                    }
                }
                return 1;
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (featureNewsObj != null) {
                activity.featureTitle.setText(featureNewsObj.getTitle());
                imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
            }

            // Example: listNews [A, B] and a feed [F, C, A, D] give stackTmp [C, D], so the list
            // becomes [C, D, A, B].
            listNews.addAll(0, stackTmp);
            final NewsAdapter newsAdapter = new NewsAdapter(activity, R.layout.item_grid_view, listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();
            // The view scrolls to the top because the new items were inserted there.
            activity.gridView.smoothScrollToPosition(0);
            activity.progressBarGridView.setVisibility(View.GONE);
            firstLoad = false;

            // The toast appears even when the fetch failed and nothing changed.
            Toast.makeText(activity, "Đã cập nhật tin tức mới nhất", Toast.LENGTH_SHORT).show();
        }
    }

    public class GetData extends AsyncTask<Void, Void, Integer> {
        /**
         * listTmp collects candidates off the UI thread; they are merged into listNews only in
         * onPostExecute.
         */
        ArrayList<News> listTmp = new ArrayList<News>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On the first load the full-screen spinner is already showing, so the grid spinner
            // appears only for later pages.
            if (!firstLoad) {
                activity.progressBarGridView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                String json = Jsoup.connect(link) // following redirects
                        .followRedirects(true)
                        // Ignore Content-Type
                        .ignoreContentType(true)
                        // Time out set to 12 sec
                        .timeout(12 * 1000)
                        // accepted language
                        .header("Accept-Language", "pt-BR,pt;q=0.8")
                        .header("Accept-Encoding", "gzip,deflate,sdch")
                        // desktop user-agent
                        .userAgent(
                                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                        // referrer
                        .referrer("http://www.google.com")
                        // get body text
                        .get().body().text();

                Gson gson = new Gson();
                List<News> listNewsParse = gson.fromJson(json, new TypeToken<List<News>>() {
                }.getType());
                // Later pages keep the current feature and still drop their own item 0 in the loop
                // below.
                if (firstLoad) {
                    // featureNewsObj
                    featureNewsObj = listNewsParse.get(0);
                    featureNewsObj.setSource(Const.S_WTT);
                    activity.featureNewsHomeObj = featureNewsObj;
                }
                // add news vào list
                for (int i = 1; i < listNewsParse.size(); i++) {
                    News news = listNewsParse.get(i);
                    //set source
                    news.setSource(Const.S_WTT);
                    //short title
                    news.setTitle(Util.shortTitle(news.getTitle()));
                    // Nếu như không chứa chuỗi listNews thì mới thêm vào
                    if (!listNews.contains(news)) {
                        listTmp.add(news);
                    }
                }

                return 1;
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The check is repeated because a refresh may have added the same items since the
            // background filter ran.
            for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);
            if (featureNewsObj != null) {
                activity.featureTitle.setText(featureNewsObj.getTitle());
                imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
            }

            // A new adapter is built over the same list each time, and setSelection then puts the
            // user back near the item they had reached.
            NewsAdapter newsAdapter = new NewsAdapter(activity, R.layout.item_grid_view, listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();
            activity.gridView.setSelection(activity.position);

            if (firstLoad) {
                // Only the first completed load hides the full-screen spinner, even when that load
                // failed.
                activity.progressBar.setVisibility(View.GONE);
            }
            activity.progressBarGridView.setVisibility(View.GONE);
            // Ads are requested after every page load, whatever its result.
            activity.loadAds();
            firstLoad = false;
        }
    }
}
