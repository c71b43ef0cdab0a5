/*
 * Scrapes the news site into News objects for ActivityTuoiTreHome using three AsyncTask types on
 * the shared thread pool. Each task fetches and parses HTML with Jsoup in doInBackground and
 * collects items in its own fields. Then, on the UI thread, it merges them into the shared
 * listNews, installs a fresh NewsAdapter and toggles the activity's progress bars. GetData appends
 * a dated search page (first load and older days), UpdateData prepends a page (refresh), and
 * GetHomeFeatured fills the header story. Construction starts the featured fetch immediately.
 * firstLoad keeps the grid spinner hidden during the first list load.
 */
package com.belrilix.docbaotonghop.site.tuoitre;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belrilix.docbaotonghop.Const;
import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.Util;
import com.belrilix.docbaotonghop.adapter.NewsAdapter;
import com.belrilix.docbaotonghop.model.News;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Stack;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TuoiTreHomeParser {
    ActivityTuoiTreHome activity;
    News featureNewsObj;
    /**
     * Items are added to this list only in onPostExecute, on the UI thread; background tasks only
     * read it for duplicate checks.
     */
    ArrayList<News>listNews;
    /**
     * Both are overwritten by getNews and updateNews before the tasks they start read them.
     */
    String link = "http://tuoitre.vn/tim-kiem/tat-ca/?q=&to=9-5-2016";
    String linkUpdate = "http://tuoitre.vn/tim-kiem/tat-ca/?q=&to=9-5-2016";
    /**
     * Stays true until the first GetData or UpdateData finishes; while true, GetData neither shows
     * nor hides the grid spinner.
     */
    boolean firstLoad = true;
    public TuoiTreHomeParser(ActivityTuoiTreHome activity) {
        this.activity = activity;
        listNews = new ArrayList<>();
        GetHomeFeatured getHomeFeatured = new GetHomeFeatured();
        // The thread pool lets this run at the same time as list loads, so their results may
        // arrive in any order.
        getHomeFeatured.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void getNews(String link) {
        // Each task copies this field when it is made, so queued tasks keep their own day.
        this.link = link;
        GetData getData = new GetData();
        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void updateFeatureNews(){
        GetHomeFeatured getHomeFeatured = new GetHomeFeatured();
        getHomeFeatured.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void updateNews(String linkUpdate) {
        this.linkUpdate = linkUpdate;
        UpdateData updateData = new UpdateData();
        updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public class UpdateData extends AsyncTask<Void, Void, Void>{
        /**
         * Stack iterates in insertion order, so addAll(0, ...) later keeps the page's order at the
         * head of the list.
         */
        Stack<News> stackTmp = new Stack<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.progressBarGridView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                Document document = Jsoup.connect(linkUpdate).followRedirects(true).ignoreContentType(true).timeout(12 * 1000).header("Accept-Language", "pt-BR,pt;q=0.8").header("Accept-Encoding", "gzip,deflate,sdch").userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36").referrer("http://www.google.com").execute().parse();
                Elements blockNews = document.select("div.block-left ");
                for(Element news : blockNews){
                    Element elementImage = news.select("img").first();
                    // Blocks with no image are skipped entirely.
                    if(elementImage != null){
                        String title = news.select("h3 a").text();
                        title = Util.shortTitle(title);
                        String link = news.select("a").first().attr("href");
                        // absUrl resolves a relative src against the page address; an unresolvable
                        // one yields "", which the check below rejects.
                        String imageUrl = elementImage.absUrl("src");

                        String date = news.select(".date-1").text();
                        // Example: "09/05/2016 10:30 - text" is cut just before the space ahead of
                        // the dash, leaving "09/05/2016 10:30"; text with no dash, or a dash at
                        // index 0, is left as is.
                        if(date.indexOf("-")>0){
                            date = date.substring(0, date.indexOf("-")-1);
                        }
                        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

                        // A date that does not match the pattern throws, which ends the whole loop
                        // in the catch; items already collected are still merged.
                        News newsObj = new News(title, imageUrl, link, dateFormat.parse(date),Const.S_TUOITRE);
                        // Duplicates are detected by News equality against items already shown.
                        if (!title.equals("") && !link.equals("") && !imageUrl.equals("") && !listNews.contains(newsObj)) {
                            stackTmp.add(newsObj);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // New items go before the existing ones, then the grid scrolls to the top so they are
            // seen.
            listNews.addAll(0, stackTmp);
            NewsAdapter newsAdapter = new NewsAdapter(activity, R.layout.item_grid_view, listNews);
            activity.gridView.setAdapter(newsAdapter);

            newsAdapter.notifyDataSetChanged();
            activity.gridView.smoothScrollToPosition(0);
            activity.progressBarGridView.setVisibility(View.GONE);
            firstLoad = false;
            Toast.makeText(activity, "Đã cập nhật tin tức mới nhất", Toast.LENGTH_SHORT).show();
        }
    }
    public class GetData extends AsyncTask<Void, Void, Void>{
        /**
         * Copied when the task is constructed, right after getNews sets the outer field, so each
         * queued load fetches its own day.
         */
        String link = TuoiTreHomeParser.this.link;
        ArrayList<News> listTmp = new ArrayList<News>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(!firstLoad){
                activity.progressBarGridView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.d("link lay tin",link);
                Document document = Jsoup.connect(link).followRedirects(true).ignoreContentType(true).timeout(12 * 1000).header("Accept-Language", "pt-BR,pt;q=0.8").header("Accept-Encoding", "gzip,deflate,sdch").userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36").referrer("http://www.google.com").execute().parse();
                Elements blockNews = document.select("div.block-left ");
                for(Element news : blockNews){
                    Element elementImage = news.select("img").first();
                    if(elementImage != null){
                        String title = news.select("h3 a").text();
                        title = Util.shortTitle(title);
                        // This local link is the item's address and shadows the task's page link
                        // within the loop.
                        String link = news.select("a").first().attr("href");
                        String imageUrl = elementImage.absUrl("src");

                        String date = news.select(".date-1").text();
                        if(date.indexOf("-")>0){
                            date = date.substring(0, date.indexOf("-")-1);
                        }
                        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

                        News newsObj = new News(title, imageUrl, link, dateFormat.parse(date),Const.S_TUOITRE);
                        // Collected here and added to listNews on the UI thread in onPostExecute.
                        if (!title.equals("") && !link.equals("") && !imageUrl.equals("") && !listNews.contains(newsObj)) {
                            listTmp.add(newsObj);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Checked again here because another load may have added the same item after the
            // background check.
            for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);
            NewsAdapter newsAdapter = new NewsAdapter(activity, R.layout.item_grid_view, listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();
            // Replacing the adapter resets the grid, so this jumps back to the position recorded
            // by the scroll listener.
            activity.gridView.setSelection(activity.position);
            // Mirrors onPreExecute: the spinner was shown only if this was not the first load.
            if(!firstLoad){
                activity.progressBarGridView.setVisibility(View.GONE);
            }
            firstLoad = false;
            // The next stop at the bottom may load another day.
            activity.loadingMore = true;
        }
    }
    public class GetHomeFeatured extends AsyncTask<Void, Void, Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Document document = Jsoup.connect("http://tuoitre.vn/").followRedirects(true).ignoreContentType(true).timeout(12 * 1000).header("Accept-Language", "pt-BR,pt;q=0.8").header("Accept-Encoding", "gzip,deflate,sdch").userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36").referrer("http://www.google.com").execute().parse();
                Elements blockFeature = document.select("div.block-feature");
                // With no feature block, first() gives null and the lookups below throw into the
                // catch, leaving featureNewsObj unchanged.
                Element featureNews = blockFeature.first();

                String title = featureNews.select("h1 a").text();
                String link = featureNews.select("a").first().attr("href");
                String imageUrl = featureNews.select("img").first().absUrl("src");
                // The featured story carries no date.
                featureNewsObj = new News(title, imageUrl, link, null, Const.S_TUOITRE);
                // Assigned from the background thread; the activity's click handler reads it on
                // the UI thread.
                activity.featureNewsHomeObj = featureNewsObj;
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Hidden whether or not the fetch succeeded, so a failed fetch leaves the header empty
            // rather than loading.
            activity.progressBar.setVisibility(View.GONE);
            if(featureNewsObj != null){
                Log.d("debug obj",  featureNewsObj.getLink()+"==="+featureNewsObj.getTitle());
                activity.featureTitle.setText(featureNewsObj.getTitle());
                ImageLoader imageLoader = ImageLoader.getInstance();
                // The image is loaded and set by the library's shared ImageLoader instance.
                imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
            }
        }
    }
}
