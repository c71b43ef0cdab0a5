/*
 * Downloads the site's home page with Jsoup and feeds ActivityVietnamNetHome through two chained
 * AsyncTasks. GetData parses the feature article and the grid items, merges new items into
 * listNews and sets a fresh adapter on the grid; its onPostExecute then starts GetDataBody.
 * GetDataBody reads up to ten category blocks from the same parsed document and pushes their
 * titles, links and images into footer views named by index. Its onPostExecute hides the grid
 * spinner, may show a toast and asks the activity to load ads. doc, link, featureNewsObj,
 * firstLoad and update are shared by both tasks and by repeated runs.
 */
package com.belrilix.docbaotonghop.site.vietnamnet;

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

public class VietnamNetHomeParser {

    ActivityVietnamNetHome activity;
    /**
     * listNews collects grid items across every load and is the list given to each new adapter.
     */
    ArrayList<News> listNews, listBlockTopNews;
    News featureNewsObj;
    ImageLoader imageLoader;

    String link = "http://vietnamnet.vn";
    String linkUpdate = "http://vietnamnet.vn";
    /**
     * Cleared after the first body load. Until then onPreExecute leaves the grid spinner hidden,
     * because the full-screen bar is showing.
     */
    boolean firstLoad = true;
    /**
     * Holds the last parsed page. GetDataBody downloads again only while this is still null, which
     * means the first GetData failed before parsing.
     */
    Document doc = null;
    /**
     * Nothing resets this flag, so once updateNews has run, every later body load shows the toast.
     */
    boolean update = false;

    public VietnamNetHomeParser(ActivityVietnamNetHome activity) {
        this.activity = activity;
        listNews = new ArrayList<News>();
        listBlockTopNews = new ArrayList<News>();
        imageLoader = ImageLoader.getInstance();
    }
    public void getNews(String link) {
        // Stored so that updateNews later fetches the same URL.
        this.link = link;
        GetData getData = new GetData();
        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void updateNews() {
        update = true;
        GetData getData = new GetData();
        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public class GetData extends AsyncTask<Void, Void, Integer> {
        /**
         * Items are collected here on the background thread and merged into listNews only in
         * onPostExecute, so the adapter's list changes only on the UI thread.
         */
        ArrayList<News> listTmp = new ArrayList<News>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(!firstLoad)
                activity.progressBarGridView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Uses a 12-second timeout. ignoreContentType lets parsing proceed whatever
                // Content-Type the server sends, and the headers present a desktop browser.
                doc = Jsoup.connect(link).followRedirects(true).ignoreContentType(true).timeout(12 * 1000)
                        .header("Accept-Language", "pt-BR,pt;q=0.8")
                        .header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                        .referrer("http://www.google.com")
                        .execute().parse();
                Elements comment = doc.select(".CommentShow");
                // doc is kept, so this removal also holds for the later GetDataBody pass over the
                // same tree.
                comment.remove();

                Elements blockFeature = doc.select(".TopArticle");
                if(blockFeature.first() != null) {
                    // If there is no .TopArticle, featureNewsObj keeps its earlier value and the
                    // grid is still read.
                    Element featureNews = blockFeature.first();
                    String titleHome = featureNews.select("h2 a").text();
                    // A .TopArticle with no a or img makes first() return null. That throws here
                    // and ends in return 0.
                    String linkHome = featureNews.select("a").first().attr("abs:href");
                    String imageUrlHome = featureNews.select("img").first().absUrl("src");
                    featureNewsObj = new News(titleHome, imageUrlHome, linkHome, null, Const.S_VIETNAMNET);
                    activity.featureNewsHomeObj = featureNewsObj;
                }
                Elements blockNews = doc.select(".HomeTop").select(".item");{
                    for(int i=0; i<blockNews.size(); i++) {
                        Element news = blockNews.get(i);
                        Element elementImage = news.select("img").first();
                        if( elementImage!= null) {
                            String title = news.select("h2 a").text();
                            // The title is shortened before the empty check below, so the check
                            // sees the shortened text.
                            title = Util.shortTitle(title);
                            String link = news.select("a").first().attr("abs:href");
                            String imageUrl = elementImage.absUrl("src");
                            News newsObj = new News(title, imageUrl, link, null, Const.S_VIETNAMNET);
                            // Items with an empty title, link or image are skipped. contains
                            // relies on News.equals. listNews is never cleared, so a refresh only
                            // appends, from listTmp on the UI thread.
                            if(!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                                if(!listNews.contains(newsObj))
                                    listTmp.add(newsObj);
                            }
                        }

                    }
                }
                Elements blockNewsGridBottom = doc.select(".HomeBlock").select(".item"); {
                    // The same filter as the top section applies here, except that titles come
                    // from h4 instead of h2 a.
                    Log.d("noi dung html", blockNewsGridBottom.toString() + "@");
                    for (Element news : blockNewsGridBottom) {
                        Element elementImage = news.select("img").first();
                        if (elementImage != null) {
                            String title = news.select("h4").text();
                            title = Util.shortTitle(title);
                            String link = news.select("a").first().attr("abs:href");
                            String imageUrl = elementImage.absUrl("src");
                            News newsObj = new News(title, imageUrl, link, null, Const.S_VIETNAMNET);
                            if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                                if (!listNews.contains(newsObj))
                                    listTmp.add(newsObj);
                            }
                        }
                    }
                }
                // 1 means success and 0 means any exception. Items collected before the exception
                // are still added to listNews.
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // listTmp is checked only against the old listNews, so an item found in both .HomeTop
            // and .HomeBlock enters listTmp twice. The contains check here keeps only the first
            // copy.
            for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);
            if(featureNewsObj != null) {
                activity.featureTitle.setText(featureNewsObj.getTitle());
                imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
            }
            // A new adapter is built on every load over the whole listNews, so items from earlier
            // loads stay in the grid.
            final NewsAdapter newsAdapter = new NewsAdapter(activity, R.layout.item_grid_view, listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();

            // The full-screen bar stays visible until a load succeeds, also after a failed first
            // load.
            if (result == 1) {
                activity.progressBar.setVisibility(View.GONE);
            }
            // Starts after failures too. When doc is still null, the body task retries the
            // download itself.
            GetDataBody getDataBody = new GetDataBody();
            getDataBody.execute();
        }
    }
    public class GetDataBody extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                if(doc == null){
                    Log.d("load lai tin", "khong xay ra");
                    doc = Jsoup.connect(link).followRedirects(true).ignoreContentType(true).timeout(12 * 1000)
                            .header("Accept-Language", "pt-BR,pt;q=0.8")
                            .header("Accept-Encoding", "gzip,deflate,sdch")
                            .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                            .referrer("http://www.google.com")
                            .execute().parse();
                    Elements comment = doc.select(".CommentShow");
                    comment.remove();
                }
                int index = 0;
                Elements blockTopNews = doc.select(".BlokCate");
                Log.d("size", blockTopNews.size() + "");
                // Blocks 0 to 9 are read by position. With fewer than ten .BlokCate elements, get
                // throws and the catch returns 0, but blocks already written stay on screen.
                for (int i = 0; i <= 9; i++) {
                    Log.d("tin thu", i + "");
                    Element news = blockTopNews.get(i);
                    Element titleBlock = news.select("h2").first();
                    String title = news.select("h3").text();
                    String link = news.select(".HomeTopCate a").first().attr("abs:href");
                    String imageUrl = news.select(".HomeTopCate img").first().absUrl("src");
                    //news small
                    Elements smallNewsList = news.select(".HomeListCate li");
                    // index counts only blocks that have a small-news list, so footer ids are
                    // numbered without gaps. Example: if block 1 has no list, block 2 fills
                    // block_header_2 only if block 0 had one.
                    if(smallNewsList.size() > 0) {
                        index += 1;
                        activity.updateTextView("block_header_" + index, titleBlock.text(), null);
                        activity.updateTextView("tv_tittle_feature_block_" + index, title, link);
                        activity.updateImageView("image_feature_block_" + index, imageUrl, link);
                        // k starts at 1, so the first li is skipped and view names run from
                        // tv_news_n_1 upward.
                        for (int k = 1; k < smallNewsList.size(); k++) {
                            Element smallNews = smallNewsList.get(k);
                            title = smallNews.select("h5").text();
                            link = smallNews.select("a").attr("abs:href");
                            activity.updateTextView("tv_news_" + index + "_" + k, title, link);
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
            // The grid spinner is hidden here rather than in GetData, so it stays up through both
            // passes.
            activity.progressBarGridView.setVisibility(View.GONE);

            if(update)
                Toast.makeText(activity, "Đã cập nhật tin tức mới nhất", Toast.LENGTH_LONG).show();
            // loadAds runs after every body load, including updates and failed passes.
            activity.loadAds();
            activity.gridView.invalidateViews();
            // Set last, so the next GetData's onPreExecute shows the grid spinner.
            firstLoad = false;
        }
    }
}
