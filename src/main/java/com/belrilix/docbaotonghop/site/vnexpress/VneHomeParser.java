/*
 * Scrapes the site's home page with Jsoup in two chained AsyncTasks. GetData fetches the page,
 * reads the feature story and the #news_home list into listNews, and sets the grid adapter. Its
 * onPostExecute starts GetDataBody, which reuses the same parsed doc to fill footer blocks through
 * the activity's update methods, then calls loadAds and clears firstLoad. The tasks share doc,
 * listNews, firstLoad and update.
 */
package com.belrilix.docbaotonghop.site.vnexpress;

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

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class VneHomeParser {

    ActivityVneHome activity;
    /**
     * Grows across loads and is never cleared; duplicates are filtered with contains, which relies
     * on News.equals.
     */
    ArrayList<News> listNews;
    ArrayList<News> listBlockTopNews;
    News featureNewsObj;
    ImageLoader imageLoader;
    String link = "http://vnexpress.net";
    String linkUpdate = "http://vnexpress.net";
    /**
     * Stays true until the first GetDataBody finishes; while it is true the grid spinner is not
     * used.
     */
    boolean firstLoad = true;
    /**
     * Set by GetData and read by GetDataBody. On a refresh GetData replaces it before GetDataBody
     * starts, so both tasks read the same page.
     */
    Document doc = null;
    /**
     * Set only by updateNews and never reset, so after one refresh every later load ends with the
     * toast.
     */
    boolean update = false;

    public VneHomeParser( ActivityVneHome activity){
        this.activity = activity;
        listNews = new ArrayList<News>();
        listBlockTopNews = new ArrayList<News>();
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Tasks run on the thread pool, so repeated calls can have several fetches running at once.
     */
    public void getNews(String link){
        this.link = link;
        GetData getData = new GetData();
        getData. executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void updateNews(){

        update = true;
        GetData getData = new GetData();
        getData. executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class GetData extends AsyncTask<Void, Void, Integer>{
        /**
         * Each task collects its items here off the UI thread; they are merged into listNews only
         * in onPostExecute.
         */
        ArrayList<News> listTmp = new ArrayList<News>();

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            if(!firstLoad)
                activity.progressBarGridView.setVisibility(View.VISIBLE);

        }
        @Override
        protected Integer doInBackground(Void... params) {
            int status = 0;
            try {
                // Follows redirects, accepts any content type, and waits up to 12 seconds before
                // throwing, which the catch turns into status 0.
                Connection connection =
                        Jsoup.connect(link).
                                followRedirects(true).
                                ignoreContentType(true).
                                timeout(12*1000).
                                header("Accept-Language", "pt-BR,pt;q=0.8").
                                header("Accept-Encoding", "gzip,deflate,sdch").
                                userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36").
                                referrer("http://www.google.com");

                // - Link feature news
                doc = connection.execute().parse();
                // If the page has no div.box_hot_news, first() returns null and the next select
                // throws. The task ends with status 0 and an empty listTmp.
                Elements blockFeature = doc.select("div.box_hot_news");
                Element featureNews = blockFeature.first();


                    String titleHome = featureNews.select(".title_news a").text();
                    String linkHome = featureNews.select("a").first().attr("href");
                String imageUrlHome = featureNews.select("img").first().absUrl("src");
                    featureNewsObj = new News(titleHome, imageUrlHome, linkHome, null, Const.S_VNEXPRESS);
                // Assigned from the background thread; the activity's click handler reads it on
                // the UI thread.
                activity.featureNewsHomeObj = featureNewsObj;

                Elements blockNews = doc.select("#news_home li");
                for(Element news :blockNews)
                {
                    // List items without a thumbnail image are skipped entirely.
                    Element elementImage = news.select(".thumb img").first();
                    if (elementImage!=null) {
                        String title = news.select(".title_news a").text();
                        title = Util.shortTitle(title);
                        String link = news.select("a").first().attr("href");
                        String imageUrl = elementImage.absUrl("src");
                        News newsObj = new News(title, imageUrl, link, null, Const.S_VNEXPRESS);

                        // absUrl returns an empty string when it cannot resolve a URL, so such
                        // items are dropped here as well. The rest wait in listTmp until
                        // onPostExecute adds them on the UI thread.
                        if(!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                            if(!listNews.contains(newsObj))
                                listTmp.add(newsObj);
                        }
                    }
                }
               // Reached only if fetching and every parsing step above completed without an
               // exception.
               status = 1; //  - Status successful
            }catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer result){
            super.onPostExecute(result);
            // Checked again here because another task on the pool may have added the same item
            // after this task's background check.
            for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);
            // Not reset per load, so after a failure this shows the feature from an earlier
            // successful load.
            if(featureNewsObj != null){
                activity.featureTitle.setText(featureNewsObj.getTitle());
                imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
            }
            // A new adapter over the whole listNews is built on every completion, including failed
            // ones.
            NewsAdapter newsAdapter = new NewsAdapter(activity, R.layout.item_grid_view, listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();

            // The full-screen spinner stays visible until a load succeeds, also after a failed
            // first load.
            if( result == 1)
                activity.progressBar.setVisibility(View.GONE);
            // The body task starts even after a failure; execute uses the default executor, unlike
            // the thread-pool call above.
            new GetDataBody().execute();
        }
    }
    public class GetDataBody extends AsyncTask<Void, Void, Integer>{
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }
        @Override
        protected Integer doInBackground(Void... params) {
            int status = 0;
            try {

                Log.d("go to link", link);
                // doc is still null only if no GetData has parsed a page yet; then the page is
                // fetched again here.
                if(doc == null) {
                    Connection connection =
                            Jsoup.connect(link).
                                    followRedirects(true).
                                    ignoreContentType(true).
                                    timeout(12 * 1000).
                                    header("Accept-Language", "pt-BR,pt;q=0.8").
                                    header("Accept-Encoding", "gzip,deflate,sdch").
                                    userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36").
                                    referrer("http://www.google.com");

                    doc = connection.execute().parse();
                }
                // Exactly four blocks are read, with views numbered i + 1. For i = 0 the names are
                // block_header_1, tv_tittle_feature_block_1, image_feature_block_1, then
                // tv_news_1_1 and tv_news_1_2. Fewer than four blocks, or fewer than two small
                // items, throws and skips the rest, including the bottom blocks.
                Elements blockTopNews = doc.select(".photo_blnhieu .box_category");
                for(int i = 0; i < 4; i++){
                    Element news = blockTopNews.get(i);
                    Element titleBlock = news.select(".txt_main_category").first();
                    String title = news.select(".title_news a").text();
                    String link = news.select(".thumb a").first().attr("href");
                    String imageUrl = news.select(".thumb img").first().absUrl("src");
                    activity.updateTextView("block_header_"  + (i + 1), titleBlock.text(), null);
                    activity.updateTextView("tv_tittle_feature_block_"  + (i + 1), title, link);
                    activity.updateImageView("image_feature_block_" + (i +1), imageUrl, link);

                    Elements smallNewsList = news.select(".list_news_dot_3x3_300 li");
                    for (int j = 0; j < 2; j++){
                        Element smallNews = smallNewsList.get(j);
                        title = smallNews.select("a").text();
                        link = smallNews.select("a").attr("href");
                        activity.updateTextView("tv_news_"  + (i+1) + "_" + (j +1), title, link );
                    }
                }
                Elements blockBottomNews = doc.select(".block_col_top_right .box_category");
                // index counts only accepted blocks: it rises every pass and drops back when a
                // block is skipped, so the views are filled without gaps. For blocks A, an
                // excluded heading, then B, index goes 1, 2 then back to 1, then 2, so B fills
                // bottom_*_2.
                for(int i = 0, index = 0; i < blockBottomNews.size(); i++){
                    index++;
                    Element news = blockBottomNews.get(i);
                    Element titleBlock = news.select(".txt_main_category").first();
                    if(titleBlock != null){
                        String txtTitleBlock = titleBlock.text();
                        // Skips blocks with an empty heading or one of three fixed headings; the
                        // first is matched exactly and the other two ignore case.
                        if(!txtTitleBlock.equals("") && !txtTitleBlock.equals("Xem nhiều nhất") && !txtTitleBlock.equalsIgnoreCase("Thăm dò") && !txtTitleBlock.equalsIgnoreCase("Khuyến mãi")){
                            if(titleBlock != null){
                                String title = news.select(".title_news a").text();
                                String link = news.select(".title_news a").first().attr("href");
                                String imageUrl = news.select(".thumb img").first().absUrl("src");
                                activity.updateTextView("bottom_block_header_"  + index, titleBlock.text(), null);
                                activity.updateTextView("bottom_tv_tittle_feature_block_"  + index, title, link);
                                activity.updateImageView("bottom_image_feature_block_" + index, imageUrl, link);
                                Elements smallNewsList = news.select(".list_news_dot_3x3_300 li");
                                for (int j = 0; j < 2; j++){
                                    Element smallNews = smallNewsList.get(j);
                                    title = smallNews.select("a").text();
                                    link = smallNews.select("a").attr("href");
                                    activity.updateTextView("bottom_tv_news_"+index + "_" + (j +1), title, link );
                                }
                            }
                        }else {
                                index--;
                        }
                    }else {
                        index--;
                    }

                }
                status = 1;
            }catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer result){
            super.onPostExecute(result);
            // Hides the grid spinner on later loads, whether or not they succeeded.
            if(firstLoad != true)
                activity.progressBarGridView.setVisibility(View.GONE);
            if(update) Toast.makeText(activity, "Đã cập nhật tin tức mới nhất", Toast.LENGTH_LONG).show();
            // Ads are requested after every body load, successful or not.
            activity.loadAds();
            // Cleared only here, so a second GetData that starts before this point still counts as
            // a first load.
            firstLoad = false;

        }
    }
}
