/*
 * Each fetch runs on AsyncTask's thread pool. doInBackground downloads and parses the page with
 * jsoup and collects candidate articles into a per-task buffer. onPostExecute, on the UI thread,
 * merges that buffer into listNews, refreshes the feature header, installs a new TechrumAdapter
 * over listNews and hides the spinners. firstLoad decides whether article 0 is skipped as the
 * feature item and which spinner is shown, and both tasks clear it when they finish. Because the
 * tasks run in parallel, a refresh and a page load can finish in either order.
 */
package com.belrilix.docbaotonghop.site.techrum;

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
 * Scrapes the techrum.vn article list with jsoup. GetData appends a fetched page and UpdateData
 * puts new articles from the home page in front. Both share listNews, featureNewsObj and
 * firstLoad, and listNews is the list the adapter shows; each parses its own document.
 */
public class TechrumHomeParser {
    ActivityTechrumHome activity;
    /**
     * listNews is handed to every adapter built here, so it is the one list both tasks grow.
     */
    ArrayList<News> listNews, listBlockTopNews;
    ImageLoader imageLoader;
    /**
     * firstLoad stays true until the first task finishes. While it is set, the parse skips article
     * 0 and GetData leaves the grid spinner hidden.
     */
    boolean firstLoad = true, update = false;
    News featureNewsObj;
    String link = "http://www.techrum.vn";
    String linkUpdate = "http://www.techrum.vn";

    public TechrumHomeParser(ActivityTechrumHome activity) {


        this.activity = activity;
        listNews = new ArrayList<News>();
        listBlockTopNews = new ArrayList<News>();
        imageLoader = ImageLoader.getInstance();

    }

    /**
     * Each call starts a new GetData, which reads the shared link field when its background work
     * runs.
     */
    public void getNews(String link) {
        // UpdateData fetches linkUpdate instead, so a refresh always reads the home page.
        this.link = link;

        GetData getData = new GetData();
        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    public void updateNews(){
        update = true;
        // The refresh runs on the thread pool too, so it can overlap a page load started by
        // scrolling.
        UpdateData updateData = new UpdateData();
        updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class UpdateData extends AsyncTask<Void, Void, Integer> {
        /**
         * Stack is a Vector, so iteration follows insertion order. addAll(0, stackTmp) therefore
         * places new articles A, B, in page order, ahead of the old ones: [A, B, old...].
         */
        Stack<News> stackTmp = new Stack<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The grid spinner is shown on every refresh, whereas GetData shows it only after the
            // first load.
            activity.progressBarGridView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result = 1;
            try {
                // Sends a desktop browser user agent, a referrer and fixed headers, follows
                // redirects and waits up to 12 seconds. Any network or parse error lands in the
                // catch below.
                Document doc = Jsoup
                        .connect(linkUpdate)
                        .followRedirects(true)
                        .ignoreContentType(true)
                        .timeout(12000)
                        .header("Accept-Language", "pt-BR,pt;q=0.8")
                        .header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent(
                                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                        .referrer("http://www.google.com").execute().parse();

                Elements blockFeature = doc.select(".articleItem");
                // If the page has no .articleItem, first() returns null and the next line throws;
                // the catch sets the result to 0 and nothing is collected.
                Element featureNews = blockFeature.first();
                String titleHome = featureNews.select(".xStyle_article_title_div").text();
                String linkHome = featureNews.select("a").first().attr("abs:href");
                String imageUrlHome = featureNews.select(".xStyle_main_block_div").first().attr("style");
                // cut the image url out of the inline style's url(...) value
                imageUrlHome = imageUrlHome.substring(imageUrlHome.indexOf("(")+2, imageUrlHome.length()-3);
                featureNewsObj = new News(titleHome, imageUrlHome, linkHome, null, Const.S_TECHRUM);
                activity.featureNewsHomeObj = featureNewsObj;

                Elements blockNews = doc.select(".articleItem");
                for(int i = 0; i<blockNews.size(); i++){
                    // on the first load the first article is shown as the feature item
                    if(i == 0 && firstLoad) continue;
                    Element news = blockNews.get(i);

                    Element elementImage = news.select(".xStyle_main_block_div").first();
                    if(elementImage != null){
                        String title = news.select(".xStyle_article_title_div").text();
                        String link = news.select("a").first().attr("abs:href");
                        String imageUrl = elementImage.attr("style");
                        // Same cut as for the feature image. With the style background-image:
                        // url('a.jpg'); the start skips "(" and the quote and the end drops "');",
                        // leaving a.jpg. A style too short for the cut throws and stops the loop,
                        // but articles collected before it are still kept.
                        imageUrl = imageUrl.substring(imageUrl.indexOf("(")+2, imageUrl.length()-3);
                        String time = news.select(".xStyle_article_time_div").text();

                        // Keeps only the text after the last dash, so "a - b" becomes " b" with
                        // its leading space. A dash at index 0, or no dash, leaves the text
                        // unchanged.
                        if(time.indexOf("-") > 0){
                            time = time.substring(time.lastIndexOf("-")+1, time.length());
                        }

                        News newsObj = new News(title, imageUrl, link, null, Const.S_TECHRUM);
                        newsObj.setTimeAgo(time);

                        // Items with an empty title, link or image are dropped. contains relies on
                        // News.equals to skip articles already in listNews, and this check reads
                        // listNews from the background thread.
                        if(!title.equals("") && !link.equals("") && !imageUrl.equals("") && !listNews.contains(newsObj)){
                            stackTmp.add(newsObj);
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                result = 0;
            }

            if (result == 0) {
                return 0;

            } else {
                return 1;
            }
        }

        /**
         * The same steps run whether doInBackground returned 1 or 0, so a failed refresh still
         * rebuilds the adapter, scrolls to the top and shows the toast.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (featureNewsObj != null) {
                activity.featureTitle.setText(featureNewsObj.getTitle());
                imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
            }
            listNews.addAll(0, stackTmp);
            // A new adapter is built over the same listNews each time rather than notifying the
            // current one.
            TechrumAdapter newsAdapter = new TechrumAdapter(
                    activity,
                    R.layout.item_list_view_full_image,
                    listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();
            activity.gridView.smoothScrollToPosition(0);
            activity.progressBarGridView.setVisibility(View.GONE);
            firstLoad = false;

            Toast.makeText(activity, "Đã cập nhật tin tức mới nhất", Toast.LENGTH_SHORT).show();
        }


    }

    public class GetData extends AsyncTask<Void, Void, Integer> {
        ArrayList<News> listTmp = new ArrayList<News>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only later page loads show the grid spinner; when the first load finishes it hides
            // progressBar instead.
            if (!firstLoad) {
                activity.progressBarGridView.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result = 1;
            try {
                Document doc = Jsoup
                        .connect(link)
                        .followRedirects(true)
                        .ignoreContentType(true)
                        .timeout(12000)
                        .header("Accept-Language", "pt-BR,pt;q=0.8")
                        .header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent(
                                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                        .referrer("http://www.google.com").execute().parse();

                Elements blockFeature = doc.select(".articleItem");
                Element featureNews = blockFeature.first();
                String titleHome = featureNews.select(".xStyle_article_title_div").text();
                String linkHome = featureNews.select("a").first().attr("abs:href");
                String imageUrlHome = featureNews.select(".xStyle_main_block_div").first().attr("style");
                // cut the image url out of the inline style's url(...) value
                imageUrlHome = imageUrlHome.substring(imageUrlHome.indexOf("(")+2, imageUrlHome.length()-3);
                featureNewsObj = new News(titleHome, imageUrlHome, linkHome, null, Const.S_TECHRUM);
                activity.featureNewsHomeObj = featureNewsObj;

                Elements blockNews = doc.select(".articleItem");
                for(int i = 0; i<blockNews.size(); i++){
                    // on the first load the first article is shown as the feature item
                    if(i == 0 && firstLoad) continue;
                    Element news = blockNews.get(i);

                    Element elementImage = news.select(".xStyle_main_block_div").first();
                    if(elementImage != null){
                        String title = news.select(".xStyle_article_title_div").text();
                        String link = news.select("a").first().attr("abs:href");
                        String imageUrl = elementImage.attr("style");
                        imageUrl = imageUrl.substring(imageUrl.indexOf("(")+2, imageUrl.length()-3);
                        String time = news.select(".xStyle_article_time_div").text();

                        if(time.indexOf("-") > 0){
                            time = time.substring(time.lastIndexOf("-")+1, time.length());
                        }

                        News newsObj = new News(title, imageUrl, link, null, Const.S_TECHRUM);
                        newsObj.setTimeAgo(time);

                        // Added to listNews on the UI thread, in onPostExecute.
                        if(!title.equals("") && !link.equals("") && !imageUrl.equals("") && !listNews.contains(newsObj)){
                            listTmp.add(newsObj);
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                result = 0;
            }

            if (result == 0) {
                return 0;

            } else {
                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Checked again on the UI thread, because a refresh that finished in the meantime may
            // already have added the same article; the copy already in listNews keeps its place.
            for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);



            // featureNewsObj is set by every successful fetch, including later pages and
            // refreshes, so the header follows the most recently fetched page.
            if (featureNewsObj != null) {
                activity.featureTitle.setText(featureNewsObj.getTitle());
                imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);

            }

            TechrumAdapter newsAdapter = new TechrumAdapter(
                    activity,
                    R.layout.item_list_view_full_image,
                    listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();
            // Moves the grid back to the position the scroll listener last recorded, after the
            // adapter swap.
            activity.gridView.setSelection(activity.position);
            if (firstLoad) {
                activity.progressBar.setVisibility(View.GONE);
            }
            activity.progressBarGridView.setVisibility(View.GONE);
            // Runs after every GetData finishes, failed or not, so each page load triggers a new
            // ad request.
            activity.loadAds();

            firstLoad = false;
        }


    }
}
