/*
 * Scrapes the latest-news listing with Jsoup on background AsyncTasks and feeds the results into
 * ActivityBongDaHome. getNews stores a page URL and runs GetData, which parses the featured story
 * and listing items off the UI thread, then on the UI thread appends unseen items, rebuilds the
 * adapter, restores the scroll position and asks for ads. updateNews runs UpdateData against the
 * fixed first-page URL, inserts unseen items at the front and scrolls to the top. Both tasks share
 * listNews, featureNewsObj, doc and firstLoad through this object; firstLoad decides which spinner
 * GetData uses.
 */
package com.belrilix.docbaotonghop.site.bongda;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.belrilix.docbaotonghop.Const;
import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.Util;
import com.belrilix.docbaotonghop.model.News;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Stack;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BongDaHomeParser {

    /**
     * Every item shown in the grid across pages and refreshes; duplicates are filtered with
     * contains, so they depend on News.equals.
     */
    ArrayList<News> listNews;
    ArrayList<News> listBlockTopNews;
    String link = "http://www.bongda.com.vn/tin-moi-nhat";
    String linkUpdate = "http://www.bongda.com.vn/tin-moi-nhat";
    News featureNewsObj;

    ImageLoader imageLoader;
    /**
     * True until the first task's onPostExecute finishes.
     */
    boolean firstLoad = true;

    ActivityBongDaHome activity;
    Document doc = null;
    boolean update = false;

    public BongDaHomeParser(ActivityBongDaHome activity) {

        this.activity = activity;
        this.listNews = new ArrayList<>();
        this.listBlockTopNews = new ArrayList<>();
        imageLoader = ImageLoader.getInstance();
    }
    /**
     * The URL goes into a field that GetData's background step reads when it runs.
     */
    public void getNews(String link){
        this.link = link;
        GetData getData = new GetData();
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void updateNews(){
        update = true;
        UpdateData updateData = new UpdateData();
        updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Fetches the latest items and puts the new ones at the top of the list
    public class UpdateData extends AsyncTask<Void, Void, Integer>{
        /**
         * Collects unseen items in page order; addAll at index 0 keeps that order, so they appear
         * at the top exactly as on the page.
         */
        Stack<News> stackTmp = new Stack<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.progressBarGridView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Any network, parse or selector failure in this block is caught below and yields
                // 0.
                doc = Jsoup.connect(linkUpdate).followRedirects(true).ignoreContentType(true).timeout(12000)
                        .header("Accept-Language", "pt-BR,pt;q=0.8").header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent(
                                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                        .referrer("http://www.google.com").execute().parse();
                Elements blockFeature = doc.select(".thumb630x330");
                // If the page has no featured block, first() returns null and the next line
                // throws, ending the parse; featureNewsObj then keeps its earlier value.
                Element featureNews = blockFeature.first();
                String titleHome = featureNews.select("h1").text();
                String linkHome = featureNews.select("a").first().attr("abs:href");
                // This task takes the image from the data-src attribute, while GetData takes the
                // absolute src URL.
                String imageUrlHome = featureNews.select("img").first().attr("data-src");
                featureNewsObj = new News(titleHome, imageUrlHome, linkHome, null, Const.S_BONGDA);
                // Set from the background thread; the activity reads it only when the featured
                // image is tapped.
                activity.featureNewsHomeObj = featureNewsObj;
                Elements blockNews = doc.select(".list_top_news li");
                for (int i = 0;i<blockNews.size();i++){
                    Element news = blockNews.get(i);

                    Element elementImage = news.select("img").first();
                    // List entries without an image are skipped.
                    if(elementImage != null){
                        String title = news.select("h2").text();
                        title = Util.shortTitle(title);
                        String link = news.select("a").first().attr("abs:href");
                        String imageUrl = elementImage.attr("data-src");
                        // Throws if an entry has no time span, which ends the loop; items gathered
                        // before that stay in stackTmp and are still added, because onPostExecute
                        // does not check the result.
                        String time =  news.select(".time_comment span").get(0).text();
                        News newsObj = new News(title,imageUrl,link,null, Const.S_BONGDA);
                        newsObj.setTimeAgo(time);
                        // Entries with an empty title, link or image URL are dropped.
                        if(!title.equals("")&&!link.equals("")&&!imageUrl.equals("")){
                            if(!listNews.contains(newsObj)){
                                stackTmp.add(newsObj);
                            }
                        }
                    }
                }

                return 1;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Uses the parser field, so after a failed fetch the previous featured story is shown
            // again.
            if(featureNewsObj!=null){
                activity.featureTitle.setText(featureNewsObj.getTitle());
                imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
            }
            // For example, list [A, B] with new items [X, Y] becomes [X, Y, A, B].
            listNews.addAll(0, stackTmp);
            BongDaAdapter newsAdapter = new BongDaAdapter(activity, R.layout.item_grid_view_no_icon, listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();
            // New items are at the front, so the grid scrolls to the top to show them.
            activity.gridView.smoothScrollToPosition(0);
            activity.progressBarGridView.setVisibility(View.GONE);
            firstLoad = false;
            // Shown whatever result doInBackground returned.
            Toast.makeText(activity,"\u0110\u00e3 c\u1eadp nh\u1eadt tin t\u1ee9c m\u1edbi nh\u1ea5t",Toast.LENGTH_SHORT).show();
        }
    }
    public class GetData extends AsyncTask<Void, Void, Integer> {
        Stack<News> stackTmp = new Stack<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On the first load the grid spinner stays hidden; the full-screen progressBar is
            // hidden in onPostExecute.
            if (!firstLoad)
                activity.progressBarGridView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                doc = Jsoup.connect(link).followRedirects(true).ignoreContentType(true).timeout(12000)
                        .header("Accept-Language", "pt-BR,pt;q=0.8").header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent(
                                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                        .referrer("http://www.google.com").execute().parse();
                Elements blockFeature = doc.select(".thumb630x330");
                Element featureNews = blockFeature.first();
                String titleHome = featureNews.select("h1").text();
                String linkHome = featureNews.select("a").first().attr("abs:href");
                String imageUrlHome = featureNews.select("img").first().attr("data-src");
                featureNewsObj = new News(titleHome, imageUrlHome, linkHome, null, Const.S_BONGDA);
                activity.featureNewsHomeObj = featureNewsObj;
                Elements blockNews = doc.select(".list_top_news li");
                for (int i = 0;i<blockNews.size();i++){
                    Element news = blockNews.get(i);

                    Element elementImage = news.select("img").first();
                    if(elementImage != null){
                        String title = news.select("h2").text();
                        title = Util.shortTitle(title);
                        String link = news.select("a").first().attr("abs:href");
                        // This task uses the absolute src URL as the item image.
                        String imageUrl = elementImage.absUrl("src");
                        String time =  news.select(".time_comment span").get(0).text();
                        News newsObj = new News(title,imageUrl,link,null, Const.S_BONGDA);
                        newsObj.setTimeAgo(time);
                        if(!title.equals("")&&!link.equals("")&&!imageUrl.equals("")){
                            // Added to listNews on the UI thread, in onPostExecute.
                            if(!listNews.contains(newsObj)){
                                stackTmp.add(newsObj);
                            }
                        }
                    }
                }
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Checked again on the UI thread because another task may have added the same item
            // after this task's background check; new items go to the end in page order.
            for (News news : stackTmp) if (!listNews.contains(news)) listNews.add(news);

            if(featureNewsObj!=null){
                activity.featureTitle.setText(featureNewsObj.getTitle());
                imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
            }
            BongDaAdapter newsAdapter = new BongDaAdapter(activity, R.layout.item_grid_view_no_icon, listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();
            // Restores the position saved by the scroll listener (one past the last visible row)
            // after the adapter is replaced, so the grid stays near where the user was; on the
            // first load it is 0.
            activity.gridView.setSelection(activity.position);
            if (firstLoad)
                activity.progressBar.setVisibility(View.GONE);

            activity.progressBarGridView.setVisibility(View.GONE);
            // Runs after every page, so each page load issues a new ad request.
            activity.loadAds();
            firstLoad = false;
        }
    }

}
