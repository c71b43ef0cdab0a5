/*
 * Fetches tinhte.vn listing pages and turns each .thread block into a News item for the activity's
 * grid. getNews runs GetData, which appends unseen threads from the page in link. updateNews runs
 * UpdateData, which re-reads the home page, records its first thread as the feature and puts
 * unseen threads at the top. Both tasks parse in the background, then on the UI thread merge into
 * listNews, rebuild the adapter and hide the spinners. firstLoad and featureNewsObj are shared by
 * the tasks and change what later runs do.
 */
package com.belrilix.docbaotonghop.site.tinhte;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.belrilix.docbaotonghop.Const;
import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.model.News;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Stack;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Scrapes .thread blocks from tinhte.vn with Jsoup off the UI thread and adds them to listNews,
 * which the grid adapter shares, on the UI thread. Results are pushed straight into the activity's
 * views.
 */
public class TinhTeHomeParser {
    ActivityTinhTeHome activity;
    News featureNewsObj;
    ArrayList<News> listNews, listBlockTopNews;
    String link = "https://tinhte.vn/";
    String linkUpdate = "https://tinhte.vn/";
    ImageLoader imageLoader;
    /**
     * True until the first task finishes. While it is true the first .thread is skipped, and the
     * full-screen spinner is hidden when the task completes.
     */
    boolean firstLoad = true;
    /**
     * Shared by both tasks, which may run at the same time on the thread pool; each one overwrites
     * it with its own page.
     */
    Document doc = null;
    boolean update = false;
    public TinhTeHomeParser(ActivityTinhTeHome activity) {
        this.activity = activity;
        listNews = new ArrayList<News>();
        listBlockTopNews = new ArrayList<News>();
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Overwrites the stored link. UpdateData fetches linkUpdate, the home page, instead.
     */
    public void getNews(String link) {
        this.link = link;
        GetData getData = new GetData();
        // The thread pool lets a page load and a refresh run in parallel instead of queuing one
        // behind the other.
        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void updateNews() {
        this.update = true;
        UpdateData updateData = new UpdateData();
        updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public class GetData extends AsyncTask<Void, Void, Integer> {
        /**
         * Threads parsed by this run. They are merged into listNews only on the UI thread.
         */
        ArrayList<News> listTmp = new ArrayList<News>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The first load already shows the full-screen spinner, so the grid spinner appears
            // only for later pages.
            if (!firstLoad)
                activity.progressBarGridView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                /*
                Parse home data
                 */
                doc = Jsoup.connect(link).followRedirects(true).ignoreContentType(true).timeout(12000)
                        .header("Accept-Language", "pt-BR,pt;q=0.8").header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                        .referrer("http://www.google.com").execute().parse();

                /**
                 * parser news element
                 */
                Elements blockNews = doc.select(".thread");
                int i = 0;
                // On the first load, the page's first thread is left out of the grid.
                if (firstLoad) i = 1;
                for (; i < blockNews.size(); i++) {
                    Element news = blockNews.get(i);
                    // Blocks without an image are skipped entirely.
                    Element elementImage = news.select(".thread-image img").first();
                    if (elementImage != null) {
                        String title = news.select(".thread-title").text();
                        // abs:href resolves the link against the page URL, so the stored link is
                        // absolute.
                        String link = news.select(".thread-image a").first().attr("abs:href");
                        String imageUrl = elementImage.attr("style");
                        // If the style text is longer than 16 characters, the URL is cut from
                        // index 16 up to the last ")". A style of 16 characters or fewer,
                        // including an empty one, falls back to the img src made absolute.
                        if (imageUrl != null && imageUrl.length() > 16)
                            imageUrl = imageUrl.substring(16, imageUrl.lastIndexOf(")"));
                        else
                            imageUrl = elementImage.absUrl("src");
                        String time = news.select(".process-time").text();
                        // Time text comes from .process-time and falls back to the abbr text.
                        // Jsoup's text() gives an empty string, not null, when nothing matches.
                        if (time == null || time.isEmpty())
                            time = news.select("abbr").text();
                        News newsObj = new News(title, imageUrl, link, null, Const.S_TINHTE);
                        newsObj.setTimeAgo(time);
                        // Entries with an empty title, link or image are dropped, and duplicates
                        // are rejected using News equality. Repeated pages therefore add only
                        // unseen threads, in onPostExecute.
                        if (!title.equals("") && !link.equals("") && !imageUrl.equals("") && !listNews.contains(newsObj)) {
                            listTmp.add(newsObj);
                        }

                    }
                }
                // Any exception, such as a timeout after 12 seconds or a block with an image but
                // no link anchor, is caught and the task returns 0.
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The result code is not checked. After a failure, listTmp holds whatever was parsed
            // before the exception, and the grid is still rebuilt. The second contains check drops
            // threads that another task added after this run's background check.
            for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);
            // featureNewsObj is assigned only by UpdateData, so the header is drawn here only
            // after a refresh has run.
            if (featureNewsObj != null) {
                activity.featureTitle.setText(featureNewsObj.getTitle());
                imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
            }
            // A new adapter over the same listNews replaces the old one. setSelection then returns
            // to the scroll spot the activity recorded.
            TinhTeAdapter newsAdapter = new TinhTeAdapter(activity, R.layout.item_list_view_full_image, listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();
            activity.gridView.setSelection(activity.position);
            if (firstLoad) {
                activity.progressBar.setVisibility(View.GONE);
            }
            activity.progressBarGridView.setVisibility(View.GONE);
            // Runs after every page load, so each load requests a new banner.
            activity.loadAds();
            // Cleared here, so later pages and refreshes start from the first thread.
            firstLoad = false;
        }
    }

    public class UpdateData extends AsyncTask<Void, Void, Integer> {
        /**
         * Collects unseen threads in page order. Stack.add appends, so iteration runs from the
         * first thread found to the last.
         */
        Stack<News> stackTmp = new Stack<News>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The grid spinner is always shown here, even for a refresh started before the first
            // load has finished.
            activity.progressBarGridView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                /*
                Parse home data
                 */
                doc = Jsoup.connect(linkUpdate).followRedirects(true).ignoreContentType(true).timeout(12000)
                        .header("Accept-Language", "pt-BR,pt;q=0.8").header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                        .referrer("http://www.google.com").execute().parse();
            /*
            Parse feature news element
             */
                Elements blockFeature = doc.select(".thread");
                // The first .thread is the feature. Its style is cut without a length check, so a
                // style with no ")" past index 16, or a missing image or link, throws and the task
                // ends with 0 before any list items are read.
                Element featureNews = blockFeature.first();
                String titleHome = featureNews.select(".thread-title").text();
                String linkHome = featureNews.select(".thread-image a").first().attr("abs:href");
                String imageUrlHome = featureNews.select(".thread-image img").first().attr("style");
                imageUrlHome = imageUrlHome.substring(16, imageUrlHome.lastIndexOf(")"));
                featureNewsObj = new News(titleHome, imageUrlHome, linkHome, null, Const.S_TINHTE);
                // Stores the feature and makes the header clickable. The header title and image
                // are drawn from featureNewsObj in onPostExecute.
                activity.featureNewsHomeObj = featureNewsObj;
                /**
                 * End parser feature
                 */

                /**
                 * parser news element
                 */
                Elements blockNews = doc.select(".thread");
                int i = 0;

                // Once the first load has finished, firstLoad is false, so a refresh adds the
                // first thread to the grid as well as to the header.
                if (firstLoad) i = 1;
                for (; i < blockNews.size(); i++) {
                    Element news = blockNews.get(i);
                    Element elementImage = news.select(".thread-image img").first();
                    if (elementImage != null) {
                        String title = news.select(".thread-title").text();
                        String link = news.select(".thread-image a").first().attr("abs:href");
                        String imageUrl = elementImage.attr("style");
                        if (imageUrl != null && imageUrl.length() > 16)
                            imageUrl = imageUrl.substring(16, imageUrl.lastIndexOf(")"));
                        else
                            imageUrl = elementImage.absUrl("src");
                        String time = news.select(".process-time").text();
                        if (time == null || time.isEmpty())
                            time = news.select("abbr").text();
                        News newsObj = new News(title, imageUrl, link, null, Const.S_TINHTE);
                        newsObj.setTimeAgo(time);
                        // New threads go to the top of the list in onPostExecute. Duplicates are
                        // rejected, so a refresh adds only threads not already shown.
                        if (!title.equals("") && !link.equals("") && !imageUrl.equals("") && !listNews.contains(newsObj)) {
                            stackTmp.add(newsObj);
                        }

                    }
                }
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // This runs even when the background step failed. featureNewsObj then holds whatever
            // was last assigned, if anything.
            if (featureNewsObj != null) {
                activity.featureTitle.setText(featureNewsObj.getTitle());
                imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
            }
            // Inserting at index 0 keeps page order at the top: page threads A and B ahead of
            // shown X and Y give A, B, X, Y.
            listNews.addAll(0,stackTmp);
            TinhTeAdapter newsAdapter = new TinhTeAdapter(activity, R.layout.item_list_view_full_image, listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();
            // Scrolls up so the inserted threads come into view.
            activity.gridView.smoothScrollToPosition(0);
            activity.progressBarGridView.setVisibility(View.GONE);
            firstLoad = false;
            // The toast is shown whatever the result code was.
            Toast.makeText(activity,"Đã cập nhật tin tức mới nhất",Toast.LENGTH_SHORT).show();
        }
    }
}
