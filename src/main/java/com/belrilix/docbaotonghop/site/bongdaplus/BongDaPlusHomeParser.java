/*
 * Scrapes the site's news pages with Jsoup on background threads and feeds the results into
 * ActivityBongDaPlusHome's grid and feature header. getNews stores the page link and day, then
 * runs GetHomeFeatured. When that task finishes it starts GetData for the stored link unless an
 * update is running, and on the first run it triggers the ads. updateNews runs GetHomeFeatured and
 * UpdateData side by side, and UpdateData puts new items at the top. The tasks share listNews,
 * firstLoad and update, and listNews changes only in onPostExecute, on the main thread.
 */
package com.belrilix.docbaotonghop.site.bongdaplus;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belrilix.docbaotonghop.Const;
import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.Util;
import com.belrilix.docbaotonghop.model.News;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BongDaPlusHomeParser {
    ActivityBongDaPlusHome activity;
    /**
     * Every item shown in the grid, in display order. Each new adapter is built over this same
     * list.
     */
    ArrayList<News> listNews;
    ArrayList<News> listBlockTopNews;
    News featureNewsObj;
    ImageLoader imageLoader;
    /**
     * The page that GetData fetches. getNews sets it before each run.
     */
    String link = "http://www.bongda.com.vn/tin-moi-nhat";
    String linkUpdate = "http://www.bongda.com.vn/tin-moi-nhat";
    /**
     * True until the first GetData or UpdateData finishes. It keeps the grid spinner hidden on the
     * first load, and GetHomeFeatured calls loadAds only while it is still true.
     */
    boolean firstLoad = true;
    Document doc = null;
    /**
     * Set while UpdateData runs. If GetHomeFeatured finishes during that time it starts no
     * GetData, so a refresh does not also reload the stored day.
     */
    boolean update = false;
    /**
     * Day in yyyy/MM/dd form that GetData puts before each item's time.
     */
    String currentDate;

    public BongDaPlusHomeParser(ActivityBongDaPlusHome activity) {
        this.activity = activity;
        listNews = new ArrayList<>();
        listBlockTopNews = new ArrayList<>();
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * GetData reads both fields only after the feature task ends. A second call made before then
     * replaces them, so both resulting GetData runs use the newer values.
     */
    public void getNews(String link, String currentDate) {
        this.link = link;
        this.currentDate = currentDate;
        GetHomeFeatured getHomeFeatured = new GetHomeFeatured();
        // THREAD_POOL_EXECUTOR lets this task run alongside the others instead of queuing behind
        // them on the serial executor.
        getHomeFeatured.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void updateFeatureNews() {
        GetHomeFeatured getHomeFeatured = new GetHomeFeatured();
        getHomeFeatured.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void updateNews(String linkUpdate) {
        // update is set before either task starts. If the feature task finishes while UpdateData
        // is still running, it then starts no GetData.
        update = true;
        this.linkUpdate = linkUpdate;
        updateFeatureNews();
        UpdateData updateData = new UpdateData();
        updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class GetData extends AsyncTask<Void, Void, Void> {
        ArrayList<News> listTmp = new ArrayList<News>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The grid spinner is shown only for loads after the first.
            if (!firstLoad) {
                activity.progressBarGridView.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Retrieve the text with block "news"
            try {
                Log.d("link lay tin", link);
                Connection connection = Jsoup.connect(link)
                        .followRedirects(true).ignoreContentType(true).timeout(12000).header("Accept-Language", "pt-BR,pt;q=0.8").header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36").referrer("http://www.google.com");
                // Each li under .lst is one news entry. Entries without an img are skipped
                // entirely.
                Elements blockNews = connection.execute().parse().select(".lst li");
                // Looping using object News for each news in block news
                for (Element news : blockNews) {


                    // Get image from block news
                    Element elementImage = news.select("img").first();
                    if (elementImage != null) {

                        String title = news.select("a").first().text();
                        title = Util.shortTitle(title);
                        String link = news.select("a").first().attr("abs:href");
                        String imageUrl = elementImage.absUrl("src");
                        String date = news.select(".period").text();
                        // When a bar appears after the first character, only the text starting
                        // four characters after the bar is kept. That text must be an HH:mm time;
                        // otherwise parse throws, and the catch ends the whole page, keeping only
                        // what listTmp already holds.
                        if (date.indexOf("|") > 0)
                            date = date.substring(date.indexOf("|") + 4, date.length());
                        // Example: the day in yyyy/MM/dd, a space, then 09:15 together match the
                        // yyyy/MM/dd HH:mm pattern below.
                        date = currentDate + " " + date;
                        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                        News newsObj = new News(title, imageUrl, link, dateFormat.parse(date), Const.S_BONGDAPLUS);

                        // Entries with an empty field, or already in listNews by contains, are
                        // dropped, so reloading a page adds nothing twice. The rest join listNews
                        // only in onPostExecute.
                        if (!title.equals("") && !link.equals("") && !imageUrl.equals("") && !listNews.contains(newsObj)) {
                            listTmp.add(newsObj);
                        }

                    }

                }


            } catch (Exception e) {
                // Network and parse failures are only printed. onPostExecute still runs with
                // whatever was collected, which may be nothing.
                e.printStackTrace();

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // contains is checked again here because another load may have added the same item
            // after this task's background check.
            for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);
            // A new adapter over the shared list replaces the old one and sends the grid back to
            // the top. setSelection then brings activity.position, the item just past what was
            // visible when the bottom was reached, back into view.
            BongDaPlusAdapter newsAdapter = new BongDaPlusAdapter(activity, R.layout.item_grid_view_no_icon, listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();
            activity.gridView.setSelection(activity.position);
            if (!firstLoad) {
                activity.progressBarGridView.setVisibility(View.GONE);
            }
            firstLoad = false;
            // This day is in, so reaching the bottom may ask for the day before.
            activity.loadingMore = true;

        }
    }

    public class UpdateData extends AsyncTask<Void, Void, Void> {

        Stack<News> stackTmp = new Stack<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike GetData, this task shows the grid spinner even on the first load.
            activity.progressBarGridView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Retrieve the text with block "news"
            try {
                Connection connection = Jsoup.connect(linkUpdate)
                        .followRedirects(true).ignoreContentType(true).timeout(12000).header("Accept-Language", "pt-BR,pt;q=0.8").header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36").referrer("http://www.google.com");
                Elements blockNews = connection.execute().parse().select(".lst li");
                // Looping using object News for each news in block news
                for (Element news : blockNews) {
                    // Get image from block news
                    Element elementImage = news.select("img").first();
                    if (elementImage != null) {
                        String title = news.select("a").first().text();
                        title = Util.shortTitle(title);
                        String link = news.select("a").first().attr("abs:href");
                        String imageUrl = elementImage.absUrl("src");
                        String date = news.select(".period").text();
                        if (date.indexOf("|") > 0)
                            date = date.substring(date.indexOf("|") + 4, date.length());
                        // The latest news are today's, whichever day the list was scrolled back to.
                        date = new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + " " + date;
                        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                        News newsObj = new News(title, imageUrl, link, dateFormat.parse(date), Const.S_BONGDAPLUS);
                        // Same filters as GetData: entries with an empty field, and items already
                        // in listNews, are dropped.
                        if (!title.equals("") && !link.equals("") && !imageUrl.equals("") && !listNews.contains(newsObj)) {
                            stackTmp.add(newsObj);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The Stack serves only as a list here. It keeps page order, so addAll at index 0 puts
            // the new items at the top in the order the page lists them.
            listNews.addAll(0, stackTmp);
            BongDaPlusAdapter newsAdapter = new BongDaPlusAdapter(activity, R.layout.item_grid_view_no_icon, listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();
            // Scrolls to the top, where the new items were inserted.
            activity.gridView.smoothScrollToPosition(0);
            activity.progressBarGridView.setVisibility(View.GONE);
            // Cleared here too, so a refresh that finishes before any GetData counts as the first
            // load: later loads show the grid spinner, and loadAds is no longer called.
            firstLoad = false;
            // The toast shows even when nothing new was found or the fetch failed.
            Toast.makeText(activity, "Đã cập nhật tin tức mới nhất", Toast.LENGTH_SHORT).show();
            update = false;
            // A day's load whose feature result came while update was set started no GetData.
            activity.loadingMore = true;
        }
    }

    public class GetHomeFeatured extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Retrieve the featured news block of the home page
            try {
                // The feature always comes from the home page, whatever day the grid is on. The
                // first div.sldhome supplies its h3 title, first link and first image.
                Connection connection = Jsoup.connect("http://bongdaplus.vn/")
                        .followRedirects(true).ignoreContentType(true).timeout(12000).header("Accept-Language", "pt-BR,pt;q=0.8").header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36").referrer("http://www.google.com");
                Elements blockFeature = connection.execute().parse().select("div.sldhome");
                Element featureNews = blockFeature.first();
                String title = featureNews.select("h3").text();
                String link = featureNews.select("a").first().attr("abs:href");
                String imageUrl = featureNews.select("img").first().absUrl("src");
                featureNewsObj = new News(title, imageUrl, link, null, Const.S_BONGDAPLUS);
                // Set on the background thread. A missing block throws before this point, leaving
                // featureNewsObj and the activity's copy at their previous values, which are null
                // before any success.
                activity.featureNewsHomeObj = featureNewsObj;

            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The full-screen spinner is hidden even when the fetch failed.
            activity.progressBar.setVisibility(View.GONE);
            if (featureNewsObj != null) {
                activity.featureTitle.setText(featureNewsObj.getTitle());
                imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
            }

            if (!update) {
                GetData getData = new GetData();
                getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Ads are requested only from a feature result that arrives before any grid load or
            // refresh has finished.
            if (firstLoad) activity.loadAds();
        }
    }
}
