/*
 * Downloads the CafeF home page with Jsoup and feeds it to ActivityCafeFHome in two chained
 * AsyncTasks. GetData parses the featured story and two story lists, merges new stories into
 * listNews and rebuilds the grid adapter. Its completion starts GetDataBody, which walks each
 * .chuyenmuc topic block, pushes titles, links and images into the activity's footer views by
 * resource name, and then triggers loadAds. The parsed Document is shared in doc, and firstLoad
 * and update change spinner and toast behaviour on later runs.
 */
package com.belrilix.docbaotonghop.site.cafef;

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

public class CafeFHomeParser {
    ActivityCafeFHome activity;
    /**
     * listNews keeps every story shown so far across refreshes; contains, and so News.equals,
     * keeps duplicates out.
     */
    ArrayList<News> listNews, listBlockTopNews;
    String link = "http://cafef.vn";
    String linkUpdate = "http://cafef.vn";
    ImageLoader imageLoader;
    /**
     * Stays true until the first GetDataBody finishes. While it is true the grid spinner stays
     * hidden, because the full-screen spinner covers the first load.
     */
    boolean firstLoad = true;
    /**
     * Shared by both tasks. GetData overwrites it on each successful fetch, and GetDataBody
     * fetches only while it is still null. If a fetch throws, the page read earlier stays in
     * place.
     */
    Document doc = null;
    News featureNewsObj;
    /**
     * Set by updateNews and never cleared, so once a manual refresh has run, every later body load
     * shows the toast.
     */
    boolean update = false;

    public CafeFHomeParser(ActivityCafeFHome activity) {
        this.activity = activity;
        listNews = new ArrayList<>();
        listBlockTopNews = new ArrayList<>();
        imageLoader = ImageLoader.getInstance();
    }

    public void getNews(String link) {
        this.link = link;
        GetData getData = new GetData();
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks, while
        // GetDataBody later uses plain execute and so the default serial executor.
        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void updateNews() {
        update = true;
        GetData getData = new GetData();
        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class GetData extends AsyncTask<Void, Void, Integer> {
        /**
         * Holds the stories from this pass only. They are merged into listNews on the UI thread in
         * onPostExecute, so the adapter's list is never changed from the background thread.
         */
        ArrayList<News> listTmp = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!firstLoad) {
                activity.progressBarGridView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result;

            try {
                // Any failure here or in the selectors below, such as a missing block making
                // first() return null, lands in the catch and gives 0. Stories already added to
                // listTmp are still merged.
                doc = Jsoup.connect(link).followRedirects(true).ignoreContentType(true).timeout(12000).header("Accept-Language", "pt-BR,pt;q=0.8").header("Accept-Encoding", "gzip,deflate,sdch").userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36").referrer("http://www.google.com").execute().parse();

                Element element;
                Elements blockFeature = doc.select("div.tinnoibat").select(".left");

                ///////ParserFeatureNews
                element = blockFeature.first();
                String titleHome = element.select("h2").text();
                String linkHome = element.select("a").first().attr("abs:href");
                String imageUrlHome = element.select("img").first().absUrl("src");
                featureNewsObj = new News(titleHome, imageUrlHome, linkHome, null, Const.S_CAFEF);
                // The story is also written straight into the activity, so the header click can
                // open it before onPostExecute runs.
                activity.featureNewsHomeObj = featureNewsObj;


                Element news, elementImage;
                /////////Parser news của noibat2
                Elements blockNews = doc.select(".noibat2 li");
                // The bound size() - 1 leaves out the last li of .noibat2.
                for (int i = 0; i < blockNews.size() - 1; i++) {
                    news = blockNews.get(i);
                    elementImage = news.select("img").first();
                    // Items without an image are skipped, as are items whose title, link or image
                    // URL comes out empty; abs:href and absUrl resolve relative URLs against the
                    // page URL.
                    if (elementImage != null) {
                        String title = news.select("h2").text();
                        title = Util.shortTitle(title);
                        String link = news.select("a").first().attr("abs:href");
                        String imageUrl = elementImage.absUrl("src");
                        News newsObj = new News(title, imageUrl, link, null, Const.S_CAFEF);
                        if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                            if (!listNews.contains(newsObj)) {
                                listTmp.add(newsObj);
                            }
                        }
                    }
                }

                /////////Parser news của tinhot
                Elements blockNewsGridBottom = doc.select(".tinhot").select(".box-left li");
                Log.d("noi dung html", blockNewsGridBottom.toString() + "@");
                for (Element item : blockNewsGridBottom) {
                    news = item;
                    elementImage = news.select("img").first();
                    if (elementImage != null) {
                        String title = news.select("h3").text();
                        title = Util.shortTitle(title);
                        String link = news.select("a").first().attr("abs:href");
                        String imageUrl = elementImage.absUrl("src");
                        News newsObj = new News(title, imageUrl, link, null, Const.S_CAFEF);
                        if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                            if (!listNews.contains(newsObj)) {
                                listTmp.add(newsObj);
                            }
                        }
                    }
                }
                result = 1;
            } catch (Exception e) {
                e.printStackTrace();
                result = 0;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // listTmp was checked only against listNews, so the same story found in both .noibat2
            // and .tinhot is added just once by this second check.
            for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);
            if (featureNewsObj != null) {
                activity.featureTitle.setText(featureNewsObj.getTitle());
                imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
            }

            // A new adapter over the same listNews replaces the old one each pass, so earlier and
            // new stories show together.
            NewsAdapter newsAdapter = new NewsAdapter(activity, R.layout.item_grid_view, listNews);
            activity.gridView.setAdapter(newsAdapter);
            newsAdapter.notifyDataSetChanged();
            // If the first load fails, the full-screen spinner stays visible until a load succeeds.
            if (result == 1) {
                activity.progressBar.setVisibility(View.GONE);
            }
            // The footer load always follows, even after a failed fetch, and works from whatever
            // doc holds.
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
            int result;

            try {
                // doc is null only when no fetch has succeeded yet, and only then is the page
                // fetched here.
                if (doc == null) {
                    Log.d("load lai tin", "khong xay ra");
                    doc = Jsoup.connect(link).followRedirects(true).ignoreContentType(true).timeout(12000).header("Accept-Language", "pt-BR,pt;q=0.8").header("Accept-Encoding", "gzip,deflate,sdch").userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36").referrer("http://www.google.com").execute().parse();
                }
                String title;
                String link;
                String imageUrl;
                ///////Load từng block news
                Elements blockTopNews = doc.select(".chuyenmuc");
                // position is the 1-based block number used in every view name. The third block (i
                // = 2) writes block_header_3, tv_tittle_feature_block_3, image_feature_block_3 and
                // tv_news_3_1.
                int position = 0;
                for (int i = 0; i < blockTopNews.size(); i++) {
                    Log.d("tin thu", i + "");
                    Element tinMoiNhat = blockTopNews.get(i);
                    Element titleBlock = tinMoiNhat.select(".title a").first();

                    title = tinMoiNhat.select(".tnb1 h3").text();
                    link = tinMoiNhat.select(".tnb1 a").first().attr("abs:href");
                    imageUrl = tinMoiNhat.select(".tnb1 img").first().absUrl("src");
                    position++;
                    String titleBlockTxt = titleBlock.attr("title");
                    activity.updateTextView("block_header_" + position, titleBlockTxt, null);

                    activity.updateTextView("tv_tittle_feature_block_" + position, title, link);
                    activity.updateImageView("image_feature_block_" + position, imageUrl, link);
                    Element featureBoxBottom = tinMoiNhat.select(".tnb2").first();
                    activity.updateTextView("tv_news_" + (position) + "_1", featureBoxBottom.select("h4").text(), featureBoxBottom.select("a").attr("abs:href"));


                    // The eighth block (i = 7, position 8) has no list. Its .tnb2 items fill
                    // tv_news_8_1, tv_news_8_2 and so on, with image_small_block_8_1 and so on.
                    // The first .tnb2 is the one read as featureBoxBottom, so tv_news_8_1 is
                    // written twice with the same data.
                    if ((i != 7)) {
                        Elements smallNewsList = tinMoiNhat.select("ul li");

                        // List items start at slot 2 because slot 1 holds the .tnb2 story; the
                        // first li of block 1 goes to tv_news_1_2. Items beyond the slots in the
                        // layout are dropped by updateTextView.
                        for (int indexSub = 1; indexSub <= smallNewsList.size(); indexSub++) {
                            int indexInBlock = indexSub + 1;
                            Element smallNews = smallNewsList.get(indexSub - 1);
                            title = smallNews.select("a").text();
                            link = smallNews.select("a").attr("abs:href");
                            activity.updateTextView("tv_news_" + position + "_" + indexInBlock, title, link);
                        }
                    } else {
                        Elements smallNewsList = tinMoiNhat.select(".tnb2");

                        for (int indexSub = 0; indexSub < smallNewsList.size(); indexSub++) {
                            int indexInBlock = indexSub + 1;
                            Element smallNews = smallNewsList.get(indexSub);
                            title = smallNews.select("h4").text();
                            link = smallNews.select("a").attr("abs:href");
                            imageUrl = smallNews.select("img").first().absUrl("src");
                            activity.updateTextView("tv_news_" + position + "_" + indexInBlock, title, link);
                            activity.updateImageView("image_small_block_8_" + (indexInBlock), imageUrl, link);
                        }
                    }


                }


                result = 1;
            } catch (Exception e) {
                e.printStackTrace();
                result = 0;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The grid spinner is hidden whatever the result. firstLoad is cleared only here,
            // after both tasks, so a refresh pressed during the first load still shows no grid
            // spinner.
            activity.progressBarGridView.setVisibility(View.GONE);
            if (update)
                Toast.makeText(activity, "Đã cập nhật tin tức mới nhất", Toast.LENGTH_LONG).show();
            // Ads are requested again after every body pass, including refreshes and failed loads.
            activity.loadAds();
            firstLoad = false;
        }
    }
}
