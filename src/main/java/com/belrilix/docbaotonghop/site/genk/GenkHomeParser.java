/*
 * Downloads a news site's HTML with Jsoup on background AsyncTasks and turns it into News items
 * for ActivityGenkHome. GetData fetches the homepage or a paged URL, reads the featured story only
 * on the first fetch, and appends unseen items. UpdateData always refetches the homepage, reads
 * the feature, and puts unseen items in front. Both tasks share listNews, which backs every
 * GenkAdapter they create, along with featureNewsObj and firstLoad. Parsing runs in
 * doInBackground, and listNews is only changed in onPostExecute on the main thread.
 */
package com.belrilix.docbaotonghop.site.genk;

import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belrilix.docbaotonghop.Const;
import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.model.News;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GenkHomeParser {


    ActivityGenkHome activity;
    /**
     * Stories shown in the grid, with refreshed items first and later pages last. The contains
     * checks keep out items equal by News.equals to one already present.
     */
    ArrayList<News> listNews;
    ArrayList<News> listBlockTopNews;
    News featureNewsObj;
    ImageLoader imageLoader;

    /**
     * Target of the next GetData. getNews writes it, and the task reads it when doInBackground
     * runs.
     */
    String link = "http://genk.vn";
    /**
     * UpdateData reads this, and nothing in this class changes it.
     */
    String linkUpdate = "http://genk.vn";
    /**
     * True until the first GetData or UpdateData finishes. It controls feature parsing, and the
     * task that ends first hides the main progress bar and makes the one call to loadAds.
     */
    boolean firstLoad = true;
    boolean update = false;

    public GenkHomeParser(ActivityGenkHome activity) {
        this.activity = activity;
        listNews = new ArrayList<>();
        listBlockTopNews = new ArrayList<>();
        imageLoader = ImageLoader.getInstance();
    }

    public void getNews(String link) {
        this.link = link;
        GetData getData = new GetData();
        // The thread-pool executor lets a page fetch and a refresh run at the same time. Both
        // write featureNewsObj; each parses its own document.
        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void updateNews() {
        update = true;
        // A fresh task each time, since an AsyncTask can be executed only once.
        UpdateData updateData = new UpdateData();
        updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public class UpdateData extends AsyncTask<Void, Void, Integer> {

        /**
         * Collects accepted items in page order. Stack iterates like its underlying Vector, from
         * first added to last, so addAll keeps that order.
         */
        Stack<News> stackTmp = new Stack<News>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            activity.progressBarGridView.setVisibility(View.VISIBLE);

        }

        @Override
        protected Integer doInBackground(Void... arg0) {

            Integer integer;


            try {

                // Redirects are followed, any content type is accepted, and the timeout is 12000
                // ms. A timeout or HTTP error status throws and lands in the catch below.
                Document doc = Jsoup.connect(linkUpdate)
                        .followRedirects(true)
                        .ignoreContentType(true)
                        .timeout(12000)
                        .header("Accept-Language", "pt-BR,pt;q=0.8")
                        .header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                        .referrer("http://www.google.com")
                        .execute()
                        .parse();

                Elements blockFeature = doc.select(".gfn-postion");

                // first() returns null when the page has no .gfn-postion block. The next line then
                // throws, which ends the parse with 0 before any item is collected.
                Element featureNews = blockFeature.first();

                String titleHome = featureNews.select(".gfnp-title").text();

                String linkHome = featureNews.select("a").first().attr("abs:href");

                String imageUrlHome = featureNews.select("img").first().absUrl("src");

                featureNewsObj = new News(titleHome, imageUrlHome, linkHome, null, Const.S_GENK);

                // The activity's click handler reads this on the main thread. The header views are
                // only refreshed by GetData.
                activity.featureNewsHomeObj = featureNewsObj;

                Elements blockNews = doc.select("li.knswli");

                for (int i = 0; i < blockNews.size(); i++) {

                    Element news = blockNews.get(i);

                    // Entries without an image are skipped entirely.
                    Element elementImage = news.select("img").first();

                    if (elementImage != null) {

                        String title = news.select("h4").text();

                        // abs:href resolves the link against the page URL. An entry with no anchor
                        // makes first() return null, and the exception stops the loop with only
                        // the items gathered before it.
                        String link = news.select("a").first().attr("abs:href");

                        String imageUrl = elementImage.absUrl("src");

                        Element timeElement = news.select(".knswli-time").first();

                        // Entries without a time element are dropped, so every kept item has an
                        // age text.
                        if (timeElement != null) {

                            // The title attribute holds a timestamp with a 'T' between date and
                            // time. Replacing it gives the space-separated form the yyyy-MM-dd
                            // HH:mm:ss pattern below expects. A value that doesn't fit makes parse
                            // throw and stops the loop.
                            String duration = timeElement.attr("title").trim().replace("T", " ");

                            Log.d("duration", duration);

                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date d1 = dateFormat.parse(duration);

                            // The age is formatted once, against the current time, so it stays
                            // relative to when the page was fetched.
                            CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(d1.getTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                            News newsObj = new News(title, imageUrl, link, null, Const.S_GENK);
                            newsObj.setTimeAgo(timeAgo.toString());


                            // Keeps an item only if its title, link and image are non-empty and
                            // listNews holds no equal item. UpdateData adds the result without
                            // checking again, unlike GetData.
                            if (!title.equals("") && !link.equals("") && !imageUrl.equals("") && !listNews.contains(newsObj))

                                stackTmp.add(newsObj);
                        }

                    }
                }


                // onPostExecute does not read this code, so it merges whatever stackTmp holds
                // either way.
                integer = 1;

            } catch (Exception e) {

                e.printStackTrace();

                integer = 0;
            }
            return integer;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);


            // Inserting at index 0 puts the refreshed items above the old ones in page order. For
            // example, old [A, B] and new [X, Y] give [X, Y, A, B].
            listNews.addAll(0, stackTmp);

            // A new adapter over the same listNews replaces the old one and resets the grid
            // position. Scrolling to 0 then shows the new items.
            GenkAdapter newsAdapter = new GenkAdapter(activity, R.layout.item_list_view_no_icon, listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();
            activity.gridView.smoothScrollToPosition(0);
            activity.progressBarGridView.setVisibility(View.GONE);
            if (firstLoad) {
                activity.progressBar.setVisibility(View.GONE);
                activity.loadAds();
            }
            firstLoad = false;

            Toast.makeText(activity, "Đã cập nhật tin tức mới nhất", Toast.LENGTH_SHORT).show();
        }
    }

    public class GetData extends AsyncTask<Void, Void, Integer> {

        Stack<News> stackTmp = new Stack<News>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On the first load the full-screen progressBar is already showing, so the grid
            // spinner is used only for later pages.
            if (!firstLoad)
                activity.progressBarGridView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... arg0) {

            Integer integer;

            try {

                Document doc = Jsoup.connect(link)
                        .followRedirects(true)
                        .ignoreContentType(true)
                        .timeout(12000)
                        .header("Accept-Language", "pt-BR,pt;q=0.8")
                        .header("Accept-Encoding", "gzip,deflate,sdch")
                        .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                        .referrer("http://www.google.com")
                        .execute()
                        .parse();

                // Only the first fetch, which onCreate points at the homepage, reads the feature
                // block. Later pages skip it, so a page without that block does not throw here.
                if (firstLoad) {

                    Elements blockFeature = doc.select(".gfn-postion");

                    Element featureNews = blockFeature.first();

                    String titleHome = featureNews.select(".gfnp-title").text();

                    String linkHome = featureNews.select("a").first().attr("abs:href");

                    String imageUrlHome = featureNews.select("img").first().absUrl("src");

                    featureNewsObj = new News(titleHome, imageUrlHome, linkHome, null, Const.S_GENK);

                    activity.featureNewsHomeObj = featureNewsObj;
                }


                Elements blockNews = doc.select("li.knswli");

                for (int i = 0; i < blockNews.size(); i++) {

                    Element news = blockNews.get(i);

                    Element elementImage = news.select("img").first();

                    if (elementImage != null) {

                        String title = news.select("h4").text();

                        String link = news.select("a").first().attr("abs:href");

                        String imageUrl = elementImage.absUrl("src");

                        Element timeElement = news.select(".knswli-time").first();

                        if (timeElement != null) {

                            String duration = timeElement.attr("title").trim().replace("T", " ");

                            Log.d("duration", duration);

                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date d1 = dateFormat.parse(duration);

                            CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(d1.getTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                            News newsObj = new News(title, imageUrl, link, null, Const.S_GENK);
                            newsObj.setTimeAgo(timeAgo.toString());


                            // Same filter as in UpdateData. onPostExecute checks listNews again on
                            // the main thread before adding.
                            if (!title.equals("") && !link.equals("") && !imageUrl.equals("") && !listNews.contains(newsObj))

                                stackTmp.add(newsObj);
                        }

                    }
                }


                integer = 1;

            } catch (Exception e) {

                e.printStackTrace();

                integer = 0;
            }
            return integer;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Appends in page order, skipping items that became present after doInBackground
            // checked. For example, listNews [A, B] and stackTmp [B, C] give [A, B, C].
            for (News news : stackTmp) if (!listNews.contains(news)) listNews.add(news);

            // featureNewsObj may come from this task or from an earlier refresh. It stays null
            // until one of them has parsed the feature.
            if (featureNewsObj != null) {
                activity.featureTitle.setText(featureNewsObj.getTitle());
                imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
            }

            GenkAdapter newsAdapter = new GenkAdapter(activity, R.layout.item_list_view_no_icon, listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();

            // The new adapter resets the scroll, so the grid jumps to position as last recorded by
            // onScroll. For example, firstVisibleItem 10 with 6 visible gives 16.
            activity.gridView.setSelection(activity.position);

            if (firstLoad)
                activity.progressBar.setVisibility(View.GONE);

            activity.progressBarGridView.setVisibility(View.GONE);

            // Ads load only once, after the first successful or failed homepage fetch, unless a
            // refresh ended first and loaded them.
            if (firstLoad)
                activity.loadAds();
            // Cleared whether the fetch succeeded or failed, so the feature block is never parsed
            // by GetData again.
            firstLoad = false;


        }
    }

}
