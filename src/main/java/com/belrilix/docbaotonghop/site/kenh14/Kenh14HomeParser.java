/*
 * Downloads the Kenh14 home page with Jsoup and turns it into screen content in two chained
 * AsyncTasks. GetData parses the feature story and the news list, then on the UI thread merges new
 * items into listNews and sets the grid adapter; its onPostExecute always starts GetDataBody.
 * GetDataBody parses the fourteen category blocks from the same shared doc, pushes them into
 * footer views through the activity, then triggers loadAds and clears firstLoad. The tasks share
 * state through fields: doc, featureNewsObj, listNews, firstLoad and update.
 */
package com.belrilix.docbaotonghop.site.kenh14;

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

public class Kenh14HomeParser {
    /**
     * Replaced by whatever getNews is given; updateNews fetches this same link again.
     */
    String link = "http://kenh14.vn";
    /**
     * True until the first GetDataBody finishes, which keeps the grid progress bar hidden during
     * the initial load.
     */
    boolean firstLoad = true;
    ActivityKenh14Home activity;
    /**
     * Backing list of every adapter this class sets; it grows across refreshes.
     */
    ArrayList<News> listNews;
    ArrayList<News> listBlockTopNews;
    ImageLoader imageLoader;
    News featureNewsObj;
    /**
     * Written by GetData and read by GetDataBody, so the body parse normally uses the page GetData
     * just fetched.
     */
    Document doc = null;
    /**
     * Set by updateNews and not reset afterwards, so every later body load also shows the update
     * toast.
     */
    boolean update = false;

    public Kenh14HomeParser(ActivityKenh14Home activity) {
        this.activity = activity;
        listNews = new ArrayList<>();
        listBlockTopNews = new ArrayList<>();
        imageLoader = ImageLoader.getInstance();
    }

    public void getNews(String link) {
        this.link = link;
        GetData getData = new GetData();
        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each call starts an independent task, so repeated taps can run several fetches at once on
     * the thread pool.
     */
    public void updateNews() {
        update = true;
        GetData getData = new GetData();
        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public class GetData extends AsyncTask<Void, Void, Integer> {
        /**
         * Per-task buffer so the background thread never adds to listNews while the adapter may be
         * reading it.
         */
        ArrayList<News> listTmp = new ArrayList<News>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!firstLoad) {
                activity.progressBarGridView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // A 12000 ms timeout; a network or parse error lands in the catch and the task
                // returns 0.
                doc = Jsoup
                        .connect(link)
                        .followRedirects(true)
                        .ignoreContentType(true)
                        .timeout(12000)
                        .header("Accept-Language", "pt-BR,pt;q=0.8")
                        .header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent(
                                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                        .referrer("http://www.google.com").execute().parse();

                // If the page has no div.klwfn-left, first() yields null and the next line throws,
                // so the news list below is not parsed.
                Elements blockFeature = doc.select("div.klwfn-left");
                //PARSE FEATURE NEWS
                Element featureNews = blockFeature.first();
                String titleHome = featureNews.select(".klwfnl-title").text();
                String linkHome = featureNews.select("a").first().attr("href");
                String imageUrlHome = featureNews.select("img").first().absUrl("src");
                featureNewsObj = new News(titleHome, imageUrlHome, linkHome, null, Const.S_KENH14);
                //end parsed feature news
                activity.featureNewsHomeObj = featureNewsObj;

                Elements blockNews = doc.select(".need-get-value-facebook");
                Log.d("blocknews", blockNews.toString());
                //PARSE NEWS
                for (Element news : blockNews) {
                    // Items with no image are skipped before their title and link are read.
                    Element elementImage = news.select("img").first();
                    if (elementImage != null) {
                        String title = news.select("h3 a").text();
                        title = Util.shortTitle(title);
                        String link = news.select("a").first().attr("href");
                        String imageUrl = elementImage.absUrl("src");
                        News newsObj = new News(title, imageUrl, link, null, Const.S_KENH14);
                        // listNews is never cleared, so a refresh only appends. Entries with an
                        // empty field, or equal to one already held, are skipped. The rest wait in
                        // listTmp until onPostExecute adds them on the UI thread.
                        if (!title.equals("") && !link.equals("") && !imageUrl.equals("") && !listNews.contains(newsObj)) {
                            listTmp.add(newsObj);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Items collected before the failure are still added to listNews.
                return 0;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Checked again because listTmp can hold duplicates, e.g. the same article appearing
            // twice on the page, or items another overlapping task added first.
            for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);
            // After a failed reload this still shows the feature story from the previous
            // successful parse.
            if (featureNewsObj != null) {
                activity.featureTitle.setText(featureNewsObj.getTitle());
                imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
            }
            NewsAdapter newsAdapter = new NewsAdapter(activity, R.layout.item_grid_view, listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();

            // Any load that succeeds hides the full-screen bar, also after a failed first load.
            // GetDataBody hides only the grid bar.
            if (result == 1) {
                activity.progressBar.setVisibility(View.GONE);
            }
            //run getDataBody
            new GetDataBody().execute();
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
                Log.d("go to link", link);
                // doc stays null only when no GetData has yet assigned it, for example after a
                // first load that failed.
                if(doc == null) {
                    Log.d("load lai tin", "khong xay ra");
                    doc = Jsoup
                            .connect(link)
                            .followRedirects(true)
                            .ignoreContentType(true)
                            .timeout(12000)
                            .header("Accept-Language", "pt-BR,pt;q=0.8")
                            .header("Accept-Encoding", "gzip,deflate,sdch")
                            .userAgent(
                                    "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                            .referrer("http://www.google.com").execute().parse();
                }
                // Exactly 14 blocks with 2 small items each are read; a page with fewer throws at
                // get, the catch returns 0, and blocks filled before that stay on screen. For i =
                // 2 the views are block_header_3, tv_tittle_feature_block_3,
                // image_feature_block_3, tv_news_3_1 and tv_news_3_2.
                Elements blockTopNews = doc.select(".type1");
                //PARSE BLOCK NEWS
                for (int i = 0; i < 14; i++) {
                    Log.d("index i", i + "");
                    Element news = blockTopNews.get(i);
                    //title block news
                    Element titleBlock = news.select(".klwcngc-name").first();
                    //feature block news
                    Element featureBlockNews = news.select(".klwcng-left").first();
                    String title = featureBlockNews.select(".klwcngl-title").text();
                    String link = featureBlockNews.select("a").first().attr("href");
                    String imageUrl = featureBlockNews.select("img").first().absUrl("src");
                    int index = i + 1;
                    //title block
                    activity.updateTextView("block_header_" + index, titleBlock.text(), null);
                    //feature block
                    activity.updateTextView("tv_tittle_feature_block_" + index, title, link);
                    //image feature block
                    Log.d("image url", imageUrl);
                    activity.updateImageView("image_feature_block_" + index, imageUrl, link);
                    //get small news block
                    Elements smallNewsList = news.select(".list-klwcngrn li");
                    for (int k = 0; k < 2; k++) {
                        Element smallNews = smallNewsList.get(k);
                        title = smallNews.select(".klwcngrn-title").text();
                        // abs:href returns the link resolved against the page URL rather than the
                        // raw attribute.
                        link = smallNews.select("a").attr("abs:href");
                        int indexSub = k + 1;
                        activity.updateTextView("tv_news_" + index + "_" +indexSub, title, link);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // The grid bar is hidden whether or not the body parse succeeded.
            if (!firstLoad) {
                // Runs whatever the body result was, ending the spinner that GetData's
                // onPreExecute showed.
                activity.progressBarGridView.setVisibility(View.GONE);
            }
            if (update) {
                Toast.makeText(activity, "Đã cập nhật tin tức mới nhất", Toast.LENGTH_LONG).show();
            }
            // Ads are requested again after every body load, successful or not.
            activity.loadAds();
            // Cleared last, so from here on every load shows the grid progress bar.
            firstLoad = false;
        }
    }
}
