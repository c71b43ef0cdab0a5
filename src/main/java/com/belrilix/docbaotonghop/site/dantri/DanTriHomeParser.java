/*
 * Scrapes a news home page with Jsoup in two chained AsyncTasks and pushes the results into an
 * ActivityDanTriHome. GetData downloads the page into the shared doc and builds the featured story
 * and a deduplicated story list. On the main thread it fills the activity's grid and then starts
 * GetDataBody. GetDataBody reads the topic blocks from the same doc and sends each text, image and
 * link to the activity by view id name. When it ends, it hides the refresh spinner and calls
 * loadAds. The shared flags firstLoad and update decide whether the refresh spinner and the update
 * toast are shown.
 */
package com.belrilix.docbaotonghop.site.dantri;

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

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DanTriHomeParser {
    /**
     * Replaced by getNews; updateNews fetches whatever is stored here.
     */
    String link = "http://dantri.com.vn";
    News featureNewsObj;
    ArrayList<News> listNews;
    ArrayList<News> listBlockTopNews;
    /**
     * Cleared at the end of the first GetDataBody. Until then, GetData does not show the grid
     * spinner.
     */
    boolean firstLoad = true;
    /**
     * Written by GetData and read by GetDataBody, so the body stage parses the same page without a
     * second download.
     */
    Document doc = null;
    ImageLoader imageLoader;
    ActivityDanTriHome activity;
    /**
     * Set by updateNews. While it is true, each GetDataBody completion shows a toast.
     */
    boolean update = false;

    public DanTriHomeParser(ActivityDanTriHome activity) {
        this.activity = activity;
        listNews = new ArrayList<>();
        listBlockTopNews = new ArrayList<>();
        imageLoader = ImageLoader.getInstance();
    }

    public void getNews(String link) {
        this.link = link;
        GetData getData = new GetData();
        // Runs on the shared pool executor rather than AsyncTask's serial default.
        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void updateNews() {
        update = true;
        GetData getData = new GetData();
        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class GetDataBody extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Downloads only if doc is still null, which happens when GetData failed before
                // its download completed. Otherwise it reuses the page GetData just fetched.
                if (doc == null) {
                    Log.d("load lai tin", "khong xay ra");
                    doc = Jsoup.connect(link)
                            .followRedirects(true)
                            .ignoreContentType(true)
                            .timeout(12000)
                            .header("Accept-Language", "pt-BR,pt;q=0.8")
                            .header("Accept-Encoding", "gzip,deflate,sdch")
                            .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                            .referrer("http://www.google.com")
                            .execute().parse();
                }

                // index counts only blocks that have a list of small stories, so view names stay
                // consecutive. If blocks 1 and 3 have lists and block 2 has none, they fill the
                // views ending in _1 and _2.
                int index = 0;
                Elements blockTopNews = doc.select(".newzonehome");
                for (int i = 0; i < blockTopNews.size(); i++) {
                    Element news = blockTopNews.get(i);
                    Element titleBlock = news.select("h2").first();
                    String title = news.select("h3").text();
                    // A block without a link or image makes first() return null and the call
                    // throw. The exception ends the loop, so later blocks keep their earlier
                    // contents, and the task returns 0.
                    String link = news.select("a").first().attr("abs:href");
                    String imageUrl = news.select("img").first().absUrl("src");

                    Elements smallNewsList = news.select("ul li");
                    if (smallNewsList.size() > 0) {
                        index++;
                        // A block header gets a null link, so it is not made clickable.
                        activity.updateTextView("block_header_" + index, titleBlock.text(), null);
                        activity.updateTextView("tv_tittle_feature_block_" + index, title, link);
                        activity.updateImageView("image_feature_block_" + index, imageUrl, link);
                        for (int k = 0; k < smallNewsList.size(); k++) {
                            Element smallNews = smallNewsList.get(k);
                            title = smallNews.select("a").text();
                            link = smallNews.select("a").attr("abs:href");
                            // Small stories are numbered from 1, so the third item of the second
                            // kept block goes to tv_news_2_3. Items beyond the layout's views are
                            // ignored by updateTextView.
                            activity.updateTextView("tv_news_" + index + "_" + (k + 1), title, link);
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
            // Runs whether the body stage succeeded or not.
            activity.progressBarGridView.setVisibility(View.GONE);
            if (update)
                Toast.makeText(activity, "Đã cập nhật tin tức mới nhất", Toast.LENGTH_LONG).show();
            // Ads are requested again after every fetch, including refreshes.
            activity.loadAds();
            activity.gridView.invalidateViews();
            firstLoad = false;
        }
    }

    /**
     * First stage: a fresh download on every run, then parsing into listTmp in the background.
     * listNews itself is changed only in onPostExecute on the main thread.
     */
    public class GetData extends AsyncTask<Void, Void, Integer> {
        ArrayList<News> listTmp = new ArrayList<News>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!firstLoad)
                activity.progressBarGridView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                Log.d("link site", link);
                // The page is always downloaded again here, with a 12-second timeout, and replaces
                // doc.
                doc = Jsoup.connect(link)
                        .followRedirects(true)
                        .ignoreContentType(true)
                        .timeout(12000)
                        .header("Accept-Language", "pt-BR,pt;q=0.8")
                        .header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                        .referrer("http://www.google.com")
                        .execute().parse();

                Elements blockFeature = doc.select(".top1");
                // The featured story is the first .top1 element. If there is none, featureNews is
                // null and the NullPointerException ends the task with 0, so no stories are
                // collected.
                Element featureNews = blockFeature.first();
                Log.d("tin dau tien", featureNews.toString());
                String titleHome = featureNews.select("h2").text();
                String linkHome = featureNews.select("a").first().attr("abs:href");
                String imageUrlHome = featureNews.select("img").first().absUrl("src");
                featureNewsObj = new News(titleHome, imageUrlHome, linkHome, null, Const.S_DANTRI);
                activity.featureNewsHomeObj = featureNewsObj;
                Elements blockNews = doc.select(".top2 li");
                for (int i = 0; i < blockNews.size(); i++) {
                    Element news = blockNews.get(i);
                    Element elementImage = news.select("img").first();
                    if (elementImage != null) {
                        String title = news.select("h2").text();
                        title = Util.shortTitle(title);
                        String link = news.select("a").first().attr("abs:href");
                        String imageUrl = elementImage.absUrl("src");
                        News newsObj = new News(title, imageUrl, link, null, Const.S_DANTRI);
                        // Items with an empty title, link or image are skipped, and duplicates are
                        // dropped as judged by News.equals. They are collected in listTmp and added
                        // to listNews on the UI thread. listNews is never cleared, so a refresh
                        // keeps old items and appends only new ones.
                        if (!title.equals("") && !link.equals("") && !imageUrl.equals(""))
                            if (!listNews.contains(newsObj))
                                listTmp.add(newsObj);
                    }
                }

                // Also checks the rows .sttrow1 to .sttrow9. Each selector may match several
                // elements, and only the first image among them decides whether the row is used.
                for (int i = 1; i < 10; i++) {
                    Elements news = doc.select(".sttrow" + i);
                    Element elementImage = news.select("img").first();
                    if (elementImage != null) {
                        String title = news.select("h3").text();
                        title = Util.shortTitle(title);
                        String link = news.select("a").first().attr("abs:href");
                        String imageUrl = elementImage.absUrl("src");
                        News newsObj = new News(title, imageUrl, link, null, Const.S_DANTRI);
                        if (!title.equals("") && !link.equals("") && !imageUrl.equals(""))
                            if (!listNews.contains(newsObj))
                                listTmp.add(newsObj);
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
            // contains is checked again because listTmp was compared only with listNews. A story
            // appearing twice on one page lands twice in listTmp, and this check keeps one copy.
            for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);
            if (featureNewsObj != null) {
                activity.featureTitle.setText(featureNewsObj.getTitle());
                imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
            }

            // A new adapter is built over the shared listNews on each run.
            NewsAdapter newsAdapter = new NewsAdapter(activity, R.layout.item_grid_view, listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();
            // The full-screen bar is hidden by the first GetData that succeeds.
            if (result == 1)
                activity.progressBar.setVisibility(View.GONE);

            // Started even when this fetch failed; the body stage then fetches the page itself if
            // doc was never set. execute() runs it on the serial executor.
            GetDataBody getDataBody = new GetDataBody();
            getDataBody.execute();
        }
    }
}
