/*
 * Builds the home screen of a news reader by scraping several news sites with jsoup and pushing
 * the results into a FragmentHome. getNews and updateNews start a chain of three AsyncTasks:
 * GetData picks one featured story, its onPostExecute starts GetDataDaemon, which gathers grid
 * items, and that task's onPostExecute starts GetDataBody, which fills eight titled blocks and
 * then applies sources, hides short blocks and loads ads. The tasks share the update and firstLoad
 * flags, stackTmp, mapSourceNews and the hide flags on this object, plus the parsed pages and
 * lists kept in Const. Each task reads what the one before it stored, so the chain only works in
 * this order, and every cast of the fragment assumes a FragmentHome.
 */
package com.belrilix.docbaotonghop.parser;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belrilix.docbaotonghop.Const;
import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.Util;
import com.belrilix.docbaotonghop.adapter.NewsAdapter;
import com.belrilix.docbaotonghop.model.News;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds the per-screen state that the three inner tasks read and write; one instance serves one
 * fragment, and its flags carry over from one run of the chain to the next.
 */
public class HomeParser {
    /**
     * True until the first full chain finishes in GetDataBody.onPostExecute. While it is true,
     * GetData.onPreExecute leaves progressBarGridView alone unless an update was asked for, and
     * GetData.onPostExecute hides the fragment's main progressBar.
     */
    boolean firstLoad = true;
    Document largeNews = null;
    /**
     * Featured story found by the last GetData run. It is only overwritten when a candidate is
     * found, so if a later run finds none or throws first, the earlier story stays and is shown
     * again.
     */
    News featureNewsObj;
    /**
     * Set by updateNews and read by all three tasks: GetData re-downloads its two pages,
     * GetDataDaemon routes new grid items to stackTmp instead of listTmp, and GetDataBody inserts
     * them and shows a toast. Only GetDataBody.onPostExecute sets it back to false, and only after
     * its isAdded check passes.
     */
    boolean update = false;
    /**
     * Maps keys of the form image_block_N_M_source to a News source. It is filled in
     * GetDataBody.doInBackground and replayed into the fragment on the UI thread. It is never
     * cleared, so a key written on an earlier run stays when a later run fills fewer items in that
     * block.
     */
    Map<String, String> mapSourceNews = new HashMap<String, String>();
    /**
     * Set when block 2 ends up with a count other than five. Nothing sets it back to
     * false, so once a short load happens the block stays hidden on later runs.
     */
    boolean hide_block_news_3_5 = false;
    /**
     * Counterpart of hide_block_news_3_5 for the list stored under key 5, set when that list does
     * not end with exactly five items.
     */
    boolean hide_block_news_6_5 = false;

    Activity activity;
    Fragment fragment;
    /**
     * listNews and listBlockTopNews are created here but never filled. The grid
     * reads Const.getListFeatureNews() instead.
     */
    ArrayList<News> listNews, listBlockTopNews;
    ImageLoader imageLoader;
    /**
     * Written from GetDataDaemon's worker thread and read only in GetDataBody.onPostExecute, which
     * copies its items into the grid list and then clears it, so each update starts with an empty
     * stack.
     */
    Stack<News> stackTmp;

    /**
     * Captures the fragment's activity at construction, so the fragment should already be attached
     * by then; the lists, image loader and stack are created once and reused by every task run
     * from this instance.
     */
    public HomeParser(Fragment fr) {
        fragment = fr;
        activity = fragment.getActivity();
        listNews = new ArrayList<News>();
        listBlockTopNews = new ArrayList<News>();
        imageLoader = ImageLoader.getInstance();
        stackTmp = new Stack<>();
    }

    /**
     * Starts the chain with update left as it is. GetData runs on the thread-pool executor, while
     * the two later tasks are started with plain execute().
     */
    public void getNews() {
        GetData getData = new GetData();
        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same as getNews, but it sets update first, so GetData refetches its two pages and the grid
     * items found later are queued in stackTmp.
     */
    public void updateNews() {
        update = true;
        GetData getData = new GetData();
        getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * First task of the chain: it chooses one featured story in the background and, on the UI
     * thread, shows it, binds the grid adapter and starts GetDataDaemon.
     */
    public class GetData extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On the very first getNews call both tests fail and nothing is shown here; on any
            // later run or on an update progressBarGridView is made visible and stays so until
            // GetDataBody.onPostExecute hides it.
            if (firstLoad == false || update == true) {
                ((FragmentHome) fragment).progressBarGridView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            try {
                // Only an update refetches this page. Otherwise Const.vnexpress must already hold
                // a parsed page; if it is null the select below throws, the catch logs it and the
                // task still returns 1.
                if (update == true) {
                    Const.vnexpress = Util.connectToSite("http://vnexpress.net");
                }
                // Only the first div.box_hot_news is used. If none exists, VneFeature is null, the
                // three marker lookups are skipped and control falls to the Const.thanhnien
                // branch.
                Elements blockFeature = Const.vnexpress.select("div.box_hot_news");
                Element VneFeature = blockFeature.first();
                Element VneRemoveSlide = null, VneRemoveVideo = null, VneRemoveSlideVideo = null;
                if (VneFeature != null) {
                    VneRemoveSlide = VneFeature.select(".icon_title_4").first();
                    VneRemoveVideo = VneFeature.select(".icon_title_2").first();
                    VneRemoveSlideVideo = VneFeature.select(".icon_title_6").first();
                }
                // The page's story is taken only when the box exists and holds none of the marker
                // classes icon_title_4, icon_title_2 or icon_title_6; finding any one of them
                // sends control to the fallback branch.
                if (VneRemoveSlide == null && VneRemoveVideo == null && VneRemoveSlideVideo == null && VneFeature != null) {
                    String titleHome = VneFeature.select(".title_news a").text();
                    // The href is read as written, not through abs:href, so a relative link stays
                    // relative. A box with no anchor or no img makes first() return null, and the
                    // call throws into the catch.
                    String linkHome = VneFeature.select("a").first().attr("href");
                    String imageUrlHome = VneFeature.select("img").first().absUrl("src");
                    featureNewsObj = new News(titleHome, imageUrlHome, linkHome, null, Const.S_VNEXPRESS);
                } else {
                    // Fallback source for the featured story, refetched only on an update like the
                    // first page. If article.focus is missing, featureNewsObj keeps whatever it
                    // held before, which on the first run is null.
                    if (update == true) {
                        Const.thanhnien = Util.connectToSite("http://thanhnien.vn");
                    }
                    Element thanhNienFeature = Const.thanhnien.select("article.focus").first();
                    if (thanhNienFeature != null) {
                        String titleHome = thanhNienFeature.select("h2").text();
                        // abs:href resolves the link against the page's base URL, unlike the raw
                        // href read in the branch above.
                        String linkHome = thanhNienFeature.select("a").first().attr("abs:href");
                        String imageUrlHome = thanhNienFeature.select("img").first().absUrl("src");
                        featureNewsObj = new News(titleHome, imageUrlHome, linkHome, null, Const.S_THANHNIEN);
                    }
                }
                ((FragmentHome) fragment).featureNewsHomeObj = featureNewsObj;
                // Both paths return 1, so the result test in onPostExecute is decided by firstLoad
                // alone. The fragment's featureNewsHomeObj is only updated when no exception was
                // thrown before that assignment.
                return 1;
            } catch (Exception e) {
                // Any parsing failure, such as a missing element whose first() returned null, ends
                // up here; the featured story stays as it was and the chain still goes on in
                // onPostExecute.
                e.printStackTrace();
                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The user may have left the screen while this task ran; the chain then stops here.
            if (!fragment.isAdded()) return;
            // Null only while no run has found a featured story; in that case the title and image
            // views keep their current content.
            if (featureNewsObj != null) {
                ((FragmentHome) fragment).featureTitle.setText(featureNewsObj.getTitle());
                imageLoader.displayImage(featureNewsObj.getIntroImage(), ((FragmentHome) fragment).imageFeature);
            }

            // set list featured news
            NewsAdapter newsAdapter = new NewsAdapter(fragment.getActivity(), R.layout.item_grid_view, Const.getListFeatureNews());
            ((FragmentHome) fragment).gridView.setAdapter(newsAdapter);
            // The adapter is rebuilt over Const.getListFeatureNews() every time this task
            // finishes, before GetDataDaemon has added anything on this run, so on the first run
            // the list may still be empty here. The later tasks add to that same list and
            // GetDataBody then calls invalidateViews on the grid.
            newsAdapter.notifyDataSetChanged();

            // Because doInBackground returns 1 on every path, this hides the main progress bar on
            // every run that starts while firstLoad is still true.
            if (firstLoad == true && result == 1) {
                ((FragmentHome) fragment).progressBar.setVisibility(View.GONE);
            }

            // Started from onPostExecute so that the grid scrape begins only after the featured
            // story has been put on screen.
            GetDataDaemon getDataDaemon = new GetDataDaemon();
            getDataDaemon.execute();
        }
    }

    /**
     * Second task: it downloads eight sites into Const in one go, collects grid items from two of
     * them in the background, and merges them into the shared grid list on the UI thread before
     * starting GetDataBody.
     */
    public class GetDataDaemon extends AsyncTask<Void, Void, Integer> {
        /**
         * New for each task instance, so items from a previous run are not carried over; it is
         * read only in onPostExecute, after doInBackground has finished.
         */
        ArrayList<News> listTmp = new ArrayList<News>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The pages are fetched one after another on this worker thread and stored in Const,
            // where GetDataBody reads them. There is no try block in this method, so an unchecked
            // exception here or in the selects below ends the task without onPostExecute, and
            // GetDataBody is then never started.
            Const.cafef = Util.connectToSite("http://cafef.vn/");
            Const.vietnamnet = Util.connectToSite("http://vietnamnet.vn/");
            Const.tuoitre = Util.connectToSite("http://tuoitre.vn/");
            Const.tinhte = Util.connectToSite("https://tinhte.vn/");
            Const.techrum = Util.connectToSite("http://www.techrum.vn/");
            Const.ictnews = Util.connectToSite("http://ictnews.vn/cntt");
            Const.bongda = Util.connectToSite("http://www.bongda.com.vn/tin-moi-nhat/");
            Const.bongdaplus = Util.connectToSite("http://bongdaplus.vn/");

            // CafeF.vn
            Elements gridNewsCafeF = Const.cafef.select(".noibat2 li");
            // Stops one short of the end, so the last .noibat2 li is never read; with an empty
            // selection the bound is -1 and the loop does not run. Items without an img are
            // skipped before any other lookup.
            for (int i = 0; i < gridNewsCafeF.size() - 1; i++) {
                Element element = gridNewsCafeF.get(i);
                Element elementImage = element.select("img").first();
                if (elementImage == null) {
                    continue;
                }
                String title = element.select("h2").text();
                String link = element.select("a").first().attr("abs:href");
                String imageUrl = elementImage.absUrl("src");
                News newsObj = new News(title, imageUrl, link, null, Const.S_CAFEF);
                // A News is built before this test but dropped when the title, link or image URL
                // is empty, so only complete items can reach the grid.
                if (title.equals("") || link.equals("") || imageUrl.equals("")) continue;
                // Duplicate detection depends on how News defines equality. It checks only the
                // grid list, not listTmp or stackTmp.
                if (!Const.getListFeatureNews().contains(newsObj)) {
                    // On a normal load items wait in listTmp, which onPostExecute appends to the
                    // grid list on the UI thread. During an update they wait in stackTmp, which
                    // GetDataBody.onPostExecute adds to the front.
                    if (update == false) {
                        listTmp.add(newsObj);
                    } else {
                        stackTmp.add(newsObj);
                    }
                }
            }
            // Second section of Const.cafef, the li elements inside .box-left under .tinhot, read
            // the same way as above but with the title taken from h3 instead of h2, and with every
            // element visited.
            Elements gridNewCafeFBottom = Const.cafef.select(".tinhot").select(".box-left li");
            for (Element element : gridNewCafeFBottom) {
                Element elementImage = element.select("img").first();
                if (elementImage == null) {
                    continue;
                }
                String title = element.select("h3").text();
                String link = element.select("a").first().attr("abs:href");
                String imageUrl = elementImage.absUrl("src");
                News newsObj = new News(title, imageUrl, link, null, Const.S_CAFEF);
                if (title.equals("") || link.equals("") || imageUrl.equals("")) continue;
                if (!Const.getListFeatureNews().contains(newsObj)) {
                    if (update == false) {
                        listTmp.add(newsObj);
                    } else {
                        stackTmp.add(newsObj);
                    }
                }
            }

            // VietnamNet.vn
            Elements blockNews = Const.vietnamnet.select(".HomeTop").select(".item");
            // Items under .HomeTop on Const.vietnamnet; every element is visited, unlike the first
            // loop of this method, which leaves out the last one.
            for (int i = 0; i < blockNews.size(); i++) {
                Element element = blockNews.get(i);
                Element elementImage = element.select("img").first();
                if (elementImage == null) continue;
                String title = element.select("h2 a").text();
                // The title is passed through Util.shortTitle before the empty test, so an item is
                // dropped when the resulting title is empty.
                title = Util.shortTitle(title);
                String link = element.select("a").first().attr("abs:href");
                String imageUrl = elementImage.absUrl("src");
                News newsObj = new News(title, imageUrl, link, null, Const.S_VIETNAMNET);
                if (title.equals("") || link.equals("") || imageUrl.equals("")) continue;
                if (!Const.getListFeatureNews().contains(newsObj)) {
                    if (update == false) {
                        listTmp.add(newsObj);
                    } else {
                        stackTmp.add(newsObj);
                    }
                }
            }
            // Same handling for .item elements under .ListThree. They are appended after the
            // .HomeTop items, so on a normal load the grid order is the two Const.cafef sections
            // and then the two Const.vietnamnet sections.
            Elements blockNewsGridBottom = Const.vietnamnet.select(".ListThree").select(".item");
            for (Element element : blockNewsGridBottom) {
                Element elementImage = element.select("img").first();
                if (elementImage == null) {
                    continue;
                }
                String title = element.select("h2 a").text();
                title = Util.shortTitle(title);
                String link = element.select("a").first().attr("abs:href");
                String imageUrl = elementImage.absUrl("src");
                News newsObj = new News(title, imageUrl, link, null, Const.S_VIETNAMNET);
                if (title.equals("") || link.equals("") || imageUrl.equals("")) continue;
                if (!Const.getListFeatureNews().contains(newsObj)) {
                    if (update == false) {
                        listTmp.add(newsObj);
                    } else {
                        stackTmp.add(newsObj);
                    }
                }
            }
            // onPostExecute does not read this value; the results travel in listTmp or stackTmp.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread, so the grid list grows here rather than from the worker. Each
            // item is checked against the list as it grows, so equal items found in two sections
            // are added only once.
            for (News news : listTmp) if (!Const.getListFeatureNews().contains(news)) Const.getListFeatureNews().add(news);
            // Keeps the grid count even by dropping the last item: 11 items become 10, and an
            // empty list stays empty. During an update listTmp is empty, and the stackTmp items
            // that GetDataBody inserts later are not trimmed this way.
            if (Const.getListFeatureNews().size() % 2 != 0) {
                Const.getListFeatureNews().remove(Const.getListFeatureNews().size() - 1);
            }
            // Started only after the merge, so GetDataBody can read every page this task stored in
            // Const.
            GetDataBody getDataBody = new GetDataBody();
            getDataBody.execute();
        }

    }

    /**
     * Third task: it reads the pages in Const into eight lists stored under keys 0 to 7 of
     * Const.getMapBlockNews(), writes each item into fragment views named by generated ids, then
     * on the UI thread finishes an update, applies sources, hides short blocks, loads ads and
     * clears firstLoad.
     */
    public class GetDataBody extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            // Footer progress is shown before the long parse starts; footerView must be a
            // ViewGroup for the cast below, or this throws on the UI thread.
            super.onPreExecute();

            // Hiển thị progress bar của footer
            ((FragmentHome) fragment).footerView.setVisibility(View.VISIBLE);

            // ẩn các view hiển thị nội dung
            ((FragmentHome) fragment).hideAllViewContent((ViewGroup) ((FragmentHome) fragment).footerView);
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            // One try covers all eight blocks and the display loop. If any lookup throws, for
            // example when first() returns null and is then used, the keys already stored in this
            // run stay in the map, later keys keep whatever an earlier run stored, and nothing is
            // written to the views; the task still returns 1.
            try {

                // get news for block 0
                List<News> listThoiSu = new ArrayList<News>();
                // Vnexpress
                Element thoiSuVne = Const.vnexpress.select("#thoisu").first();
                Element thoiSuVneRemoveSlide = null, thoiSuVneRemoveVideo = null, thoiSuVneRemoveSlideVideo = null;
                if (thoiSuVne != null) {
                    thoiSuVneRemoveSlide = thoiSuVne.select(".home_bleft_640 .icon_title_4").first();
                    thoiSuVneRemoveVideo = thoiSuVne.select(".home_bleft_640 .icon_title_2").first();
                    // icon_title_6 is searched in the whole section, while the other two markers
                    // count only under .home_bleft_640.
                    thoiSuVneRemoveSlideVideo = thoiSuVne.select(".icon_title_6").first();
                }
                // Every block follows this pattern: one candidate per source location, each kept
                // only when title, link and image URL are all non-empty. A section holding any
                // marker found above is skipped for that block.
                if (thoiSuVneRemoveSlide == null && thoiSuVneRemoveVideo == null && thoiSuVneRemoveSlideVideo == null && thoiSuVne != null) {
                    String title = thoiSuVne.select(".title_news a").text();
                    // The link is the raw href, as in GetData; the image is the first img under
                    // .thumb resolved to an absolute URL.
                    String link = thoiSuVne.select(".thumb a").first().attr("href");
                    String imageUrl = thoiSuVne.select(".thumb img").first().absUrl("src");
                    News thoiSuVneNews = new News(title, imageUrl, link, null, Const.S_VNEXPRESS);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listThoiSu.add(thoiSuVneNews);
                    }
                }

                // Thanhnien.vn
                Element thoiSuThanhNien = Const.thanhnien.select(".zone").first();
                // The first .zone on Const.thanhnien feeds this block; later blocks use other
                // indexes of the same selection: 1 for block 1, 4 for block 3, 7 for block 4 and 2
                // for the block 6 fallback.
                if (thoiSuThanhNien != null) {
                    String title = thoiSuThanhNien.select("figure h2").text();
                    String link = thoiSuThanhNien.select("figure a").first().attr("abs:href");
                    String imageUrl = thoiSuThanhNien.select("figure img").first().absUrl("src");
                    News thoiSuThanhNienNews = new News(title, imageUrl, link, null, Const.S_THANHNIEN);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listThoiSu.add(thoiSuThanhNienNews);
                    }
                }

                // Tuoitre.vn
                Element thoiSuTuoiTre = Const.tuoitre.select(".highlight").first().select(".block-left").first();
                // The line above calls first() on .highlight and then selects on it, so a page
                // with no .highlight throws there. Blocks 1 to 5 select with eq(n) instead, which
                // gives an empty selection and a null element when the index is missing.
                if (thoiSuTuoiTre != null) {
                    String title = thoiSuTuoiTre.select("h3").text();
                    String link = thoiSuTuoiTre.select("a").first().attr("abs:href");
                    String imageUrl = thoiSuTuoiTre.select("img").first().absUrl("src");
                    News thoiSuTuoiTreNews = new News(title, imageUrl, link, null, Const.S_TUOITRE);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listThoiSu.add(thoiSuTuoiTreNews);
                    }
                }

                // Vietnamnet.vn
                Element thoiSuVNN = Const.vietnamnet.select(".BlokCate").first();
                if (thoiSuVNN != null) {
                    String title = thoiSuVNN.select("h3 a").text();
                    // Link and image come from .HomeTopCate, while the title comes from the first
                    // h3 a anywhere in this .BlokCate.
                    String link = thoiSuVNN.select(".HomeTopCate a").first().attr("abs:href");
                    String imageUrl = thoiSuVNN.select(".HomeTopCate img").first().absUrl("src");
                    News thoiSuVNNNews = new News(title, imageUrl, link, null, Const.S_VIETNAMNET);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listThoiSu.add(thoiSuVNNNews);
                    }
                }
                // The second candidate is the first li of .HomeListCate in the same first
                // .BlokCate. That first() is used directly, so a page without any .BlokCate throws
                // into the catch.
                Element thoiSuVNN2 = Const.vietnamnet.select(".BlokCate").first().select(".HomeListCate li").first();
                if (thoiSuVNN2 != null) {
                    String title = thoiSuVNN2.select("h4 a").text();
                    String link = thoiSuVNN2.select("a").first().attr("abs:href");
                    String imageUrl = thoiSuVNN2.select("img").first().absUrl("src");
                    News thoiSuVNNNews2 = new News(title, imageUrl, link, null, Const.S_VIETNAMNET);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listThoiSu.add(thoiSuVNNNews2);
                    }
                }

                // The regular sources give at most five items, so this adds the .block-right story
                // only when at least one was dropped: a skipped section leaves four and the
                // fallback makes five again. If the fallback is also incomplete the block stays at
                // four.
                if (listThoiSu.size() != 5) {
                    Element thoiSuTuoiTre2 = Const.tuoitre.select(".highlight").first().select(".block-right").first();
                    if (thoiSuTuoiTre2 != null) {
                        // The title comes from the second anchor in the element and the link from
                        // the first.
                        String title = thoiSuTuoiTre2.select("a").eq(1).first().text();
                        String link = thoiSuTuoiTre2.select("a").first().attr("abs:href");
                        String imageUrl = thoiSuTuoiTre2.select("img").first().absUrl("src");
                        News thoiSuTuoiTre2News = new News(title, imageUrl, link, null, Const.S_TUOITRE);
                        if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                            listThoiSu.add(thoiSuTuoiTre2News);
                        }
                    }
                }
                // Stored under key 0; the display loop reads keys 0 to 7 in order, so every key
                // must be filled before that loop runs.
                Const.getMapBlockNews().put(0, listThoiSu);

                // get news for block 1
                List<News> listTheGioi = new ArrayList<>();

                // Vnexpress.net
                Element theGioiVne = Const.vnexpress.select("#thegioi").first();
                Element theGioiVneRemoveSlide = null, theGioiVneRemoveVideo = null, theGioiVneRemoveSlideVideo = null;
                if (theGioiVne != null) {
                    theGioiVneRemoveSlide = theGioiVne.select(".home_bleft_640 .icon_title_4").first();
                    theGioiVneRemoveVideo = theGioiVne.select(".home_bleft_640 .icon_title_2").first();
                    theGioiVneRemoveSlideVideo = theGioiVne.select(".icon_title_6").first();
                }
                if (theGioiVneRemoveSlide == null && theGioiVneRemoveVideo == null && theGioiVneRemoveSlideVideo == null && theGioiVne != null) {
                    String title = theGioiVne.select(".title_news a").text();
                    String link = theGioiVne.select(".thumb a").first().attr("href");
                    String imageUrl = theGioiVne.select(".thumb img").first().absUrl("src");
                    News theGioiVneNews = new News(title, imageUrl, link, null, Const.S_VNEXPRESS);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listTheGioi.add(theGioiVneNews);
                    }
                }

                // Thanhnien.vn
                Element theGioiThanhNien = Const.thanhnien.select(".zone").eq(1).first();
                // Second .zone (index 1) of Const.thanhnien; eq returns an empty selection when
                // the index is missing, so first() gives null and this source is skipped.
                if (theGioiThanhNien != null) {
                    String title = theGioiThanhNien.select("figure h2").text();
                    String link = theGioiThanhNien.select("figure a").first().attr("abs:href");
                    String imageUrl = theGioiThanhNien.select("figure img").first().absUrl("src");
                    News theGioiThanhNienNews = new News(title, imageUrl, link, null, Const.S_THANHNIEN);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listTheGioi.add(theGioiThanhNienNews);
                    }
                }
                // Tuoitre.vn
                Element theGioiTuoiTre = Const.tuoitre.select(".highlight").eq(1).select(".block-left").first();
                // Taken from .block-left in the second .highlight; block 1 mirrors block 0 with
                // index 1 on Const.tuoitre and Const.thanhnien and index 4 on .BlokCate.
                if (theGioiTuoiTre != null) {
                    String title = theGioiTuoiTre.select("h3 a").text();
                    String link = theGioiTuoiTre.select("a").first().attr("abs:href");
                    String imageUrl = theGioiTuoiTre.select("img").first().absUrl("src");
                    News theGioiTuoiTreNews = new News(title, imageUrl, link, null, Const.S_TUOITRE);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listTheGioi.add(theGioiTuoiTreNews);
                    }
                }

                // Vietnamnet.vn
                Element theGioiVNN = Const.vietnamnet.select(".BlokCate").eq(4).first();
                if (theGioiVNN != null) {
                    String title = theGioiVNN.select("h3 a").text();
                    String link = theGioiVNN.select(".HomeTopCate a").first().attr("abs:href");
                    String imageUrl = theGioiVNN.select(".HomeTopCate img").first().absUrl("src");
                    News theGioiVNNNews = new News(title, imageUrl, link, null, Const.S_VIETNAMNET);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listTheGioi.add(theGioiVNNNews);
                    }
                }
                // Here eq(4).first() is used directly, so fewer than five .BlokCate elements makes
                // this line throw; the null check before it guards only the top story.
                Element theGioiVNN2 = Const.vietnamnet.select(".BlokCate").eq(4).first().select(".HomeListCate li").first();
                if (theGioiVNN2 != null) {
                    String title = theGioiVNN2.select("h4 a").text();
                    String link = theGioiVNN2.select("a").first().attr("abs:href");
                    String imageUrl = theGioiVNN2.select("img").first().absUrl("src");
                    News theGioiVNN2News = new News(title, imageUrl, link, null, Const.S_VIETNAMNET);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listTheGioi.add(theGioiVNN2News);
                    }
                }

                // Debug log of the size before the fallback; block 1 has the same five-item
                // ceiling as block 0.
                Log.d("sizethegioi", listTheGioi.size() + "");
                // Adds the .block-right story from the second .highlight when fewer than five
                // items were kept.
                if (listTheGioi.size() != 5) {
                    Element theGioiTuoiTre2 = Const.tuoitre.select(".highlight").eq(1).select(".block-right").first();
                    if (theGioiTuoiTre2 != null) {
                        String title = theGioiTuoiTre2.select("a").eq(1).first().text();
                        String link = theGioiTuoiTre2.select("a").first().attr("abs:href");
                        String imageUrl = theGioiTuoiTre2.select("img").first().absUrl("src");
                        News theGioiTuoiTre2News = new News(title, imageUrl, link, null, Const.S_TUOITRE);
                        if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                            listTheGioi.add(theGioiTuoiTre2News);
                        }
                    }
                }
                // Stored under key 1, which the display loop shows under block_header_2 and ids
                // ending in _2_M.
                Const.getMapBlockNews().put(1, listTheGioi);

                // get news for block 2
                List<News> listPhapLuat = new ArrayList<>();

                // Vnexpress
                Element phapLuatVne = Const.vnexpress.select("#phapluat").first();
                Element phapLuatVneRemoveSlide = null, phapLuatVneRemoveVideo = null, phapLuatVneRemoveSlideVideo = null;
                if (phapLuatVne != null) {
                    phapLuatVneRemoveSlide = phapLuatVne.select(".home_bleft_640 .icon_title_4").first();
                    phapLuatVneRemoveVideo = phapLuatVne.select(".home_bleft_640 .icon_title_2").first();
                    phapLuatVneRemoveSlideVideo = phapLuatVne.select(".icon_title_6").first();
                }
                // Block 2 has no Const.thanhnien source: one section from Const.vnexpress, two
                // stories from the third .highlight and two from the second .BlokCate, again at
                // most five.
                if (phapLuatVne != null && phapLuatVneRemoveSlide == null && phapLuatVneRemoveVideo == null && phapLuatVneRemoveSlideVideo == null) {
                    String title = phapLuatVne.select(".title_news a").text();
                    String link = phapLuatVne.select(".thumb a").first().attr("href");
                    String imageUrl = phapLuatVne.select(".thumb img").first().absUrl("src");
                    News phapLuatVneNews = new News(title, imageUrl, link, null, Const.S_VNEXPRESS);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listPhapLuat.add(phapLuatVneNews);
                    }
                }

                // Logs only the count after the first source, not the block's final size.
                Log.d("sizephapluat", listPhapLuat.size() + "");

                // Tuoitre.vn
                Element phapLuatTuoiTre = Const.tuoitre.select(".highlight").eq(2).select(".block-left").first();
                if (phapLuatTuoiTre != null) {
                    String title = phapLuatTuoiTre.select("h3 a").text();
                    String link = phapLuatTuoiTre.select("a").first().attr("abs:href");
                    String imageUrl = phapLuatTuoiTre.select("img").first().absUrl("src");
                    News phapLuatTuoiTreNews = new News(title, imageUrl, link, null, Const.S_TUOITRE);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listPhapLuat.add(phapLuatTuoiTreNews);
                    }
                }
                // Here the .block-right story is one of the five regular candidates and is always
                // tried; no fallback follows them.
                Element phapLuatTuoiTre2 = Const.tuoitre.select(".highlight").eq(2).select(".block-right").first();
                if (phapLuatTuoiTre2 != null) {
                    String title = phapLuatTuoiTre2.select("a").eq(1).first().text();
                    String link = phapLuatTuoiTre2.select("a").first().attr("abs:href");
                    String imageUrl = phapLuatTuoiTre2.select("img").first().absUrl("src");
                    News phapLuatTuoiTreNews2 = new News(title, imageUrl, link, null, Const.S_TUOITRE);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listPhapLuat.add(phapLuatTuoiTreNews2);
                    }
                }

                // Vietnamnet.vn
                Element phapLuatVNN = Const.vietnamnet.select(".BlokCate").eq(1).first();
                if (phapLuatVNN != null) {
                    String title = phapLuatVNN.select("h3 a").text();
                    String link = phapLuatVNN.select(".HomeTopCate a").first().attr("abs:href");
                    String imageUrl = phapLuatVNN.select(".HomeTopCate img").first().absUrl("src");
                    News phapLuatVNNNews = new News(title, imageUrl, link, null, Const.S_VIETNAMNET);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listPhapLuat.add(phapLuatVNNNews);
                    }
                }
                // .BlokCate index 1 is used directly, so at least two such elements are needed or
                // this throws into the catch.
                Element phapLuatVNN2 = Const.vietnamnet.select(".BlokCate").eq(1).first().select(".HomeListCate li").first();
                if (phapLuatVNN2 != null) {
                    String title = phapLuatVNN2.select("h4 a").text();
                    String link = phapLuatVNN2.select("a").first().attr("abs:href");
                    String imageUrl = phapLuatVNN2.select("img").first().absUrl("src");
                    News phapLuatVNN2News = new News(title, imageUrl, link, null, Const.S_VIETNAMNET);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listPhapLuat.add(phapLuatVNN2News);
                    }
                }

                // Hide block 3.5 from start if data is not enough
                if (listPhapLuat.size() != 5) {
                    // A short block 2 is not topped up; it sets the flag instead. For example, a
                    // skipped section gives four items and the flag is set.
                    hide_block_news_3_5 = true;
                }

                // Stored even when short, so the display loop still writes its items; the flag is
                // only acted on later in onPostExecute.
                Const.getMapBlockNews().put(2, listPhapLuat);

                // get news for block 3
                List<News> listKinhDoanh = new ArrayList<>();

                // Vnexpress
                Element kinhDoanhVne = Const.vnexpress.select("#kinhdoanh").first();
                Element kinhDoanhVneRemoveSlide = null, kinhDoanhVneRemoveVideo = null, kinhDoanhVneRemoveSlideVideo = null;
                if (kinhDoanhVne != null) {
                    kinhDoanhVneRemoveSlide = kinhDoanhVne.select(".home_bleft_640 .icon_title_4").first();
                    kinhDoanhVneRemoveVideo = kinhDoanhVne.select(".home_bleft_640 .icon_title_2").first();
                    kinhDoanhVneRemoveSlideVideo = kinhDoanhVne.select(".icon_title_6").first();
                }
                // Block 3 repeats block 0's layout with section #kinhdoanh, the fifth .zone and
                // fifth .highlight (index 4) and the third .BlokCate (index 2).
                if (kinhDoanhVne != null && kinhDoanhVneRemoveSlide == null && kinhDoanhVneRemoveVideo == null && kinhDoanhVneRemoveSlideVideo == null) {
                    String title = kinhDoanhVne.select(".title_news a").text();
                    String link = kinhDoanhVne.select(".thumb a").first().attr("href");
                    String imageUrl = kinhDoanhVne.select(".thumb img").first().absUrl("src");
                    News kinhDoanhVneNews = new News(title, imageUrl, link, null, Const.S_VNEXPRESS);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listKinhDoanh.add(kinhDoanhVneNews);
                    }
                }
                // Thanhnien.vn
                Element kinhDoanhThanhNien = Const.thanhnien.select(".zone").eq(4).first();
                if (kinhDoanhThanhNien != null) {
                    String title = kinhDoanhThanhNien.select("figure h2").text();
                    String link = kinhDoanhThanhNien.select("figure a").first().attr("abs:href");
                    String imageUrl = kinhDoanhThanhNien.select("figure img").first().absUrl("src");
                    News kinhDoanhThanhNienNews = new News(title, imageUrl, link, null, Const.S_THANHNIEN);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listKinhDoanh.add(kinhDoanhThanhNienNews);
                    }
                }
                // Tuoitre.vn
                Element kinhDoanhTuoiTre = Const.tuoitre.select(".highlight").eq(4).select(".block-left").first();
                if (kinhDoanhTuoiTre != null) {
                    String title = kinhDoanhTuoiTre.select("h3 a").text();
                    String link = kinhDoanhTuoiTre.select("a").first().attr("abs:href");
                    String imageUrl = kinhDoanhTuoiTre.select("img").first().absUrl("src");
                    News kinhDoanhTuoiTreNews = new News(title, imageUrl, link, null, Const.S_TUOITRE);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listKinhDoanh.add(kinhDoanhTuoiTreNews);
                    }
                }
                // Vietnamnet.vn
                Element kinhDoanhVNN = Const.vietnamnet.select(".BlokCate").eq(2).first();
                if (kinhDoanhVNN != null) {
                    String title = kinhDoanhVNN.select("h3 a").text();
                    String link = kinhDoanhVNN.select(".HomeTopCate a").first().attr("abs:href");
                    String imageUrl = kinhDoanhVNN.select(".HomeTopCate img").first().absUrl("src");
                    News kinhDoanhVNNNews = new News(title, imageUrl, link, null, Const.S_VIETNAMNET);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listKinhDoanh.add(kinhDoanhVNNNews);
                    }
                }
                // .BlokCate index 2 is used directly, so fewer than three such elements throws
                // into the catch.
                Element kinhDoanhVNN2 = Const.vietnamnet.select(".BlokCate").eq(2).first().select(".HomeListCate li").first();
                if (kinhDoanhVNN2 != null) {
                    String title = kinhDoanhVNN2.select("h4 a").text();
                    String link = kinhDoanhVNN2.select("a").first().attr("abs:href");
                    String imageUrl = kinhDoanhVNN2.select("img").first().absUrl("src");
                    News kinhDoanhVNN2News = new News(title, imageUrl, link, null, Const.S_VIETNAMNET);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listKinhDoanh.add(kinhDoanhVNN2News);
                    }
                }

                // fill with Tuoi Tre news when data is not enough
                if (listKinhDoanh.size() != 5) {
                    // Fallback from the same fifth .highlight when fewer than five items were
                    // kept.
                    Element kinhDoanhTuoiTre2 = Const.tuoitre.select(".highlight").eq(4).select(".block-right").first();
                    if (kinhDoanhTuoiTre2 != null) {
                        String title = kinhDoanhTuoiTre2.select("a").eq(1).first().text();
                        String link = kinhDoanhTuoiTre2.select("a").first().attr("abs:href");
                        String imageUrl = kinhDoanhTuoiTre2.select("img").first().absUrl("src");
                        News kinhDoanhTuoiTreNews2 = new News(title, imageUrl, link, null, Const.S_TUOITRE);
                        if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                            listKinhDoanh.add(kinhDoanhTuoiTreNews2);
                        }
                    }
                }
                Const.getMapBlockNews().put(3, listKinhDoanh);

                // get news for block 4
                List<News> listGiaoDuc = new ArrayList<>();

                // Vnexpress
                Element giaoDucVne = Const.vnexpress.select("#giaoduc").first();
                Element giaoDucVneRemoveSlide = null, giaoDucVneRemoveVideo = null, giaoDucVneRemoveSlideVideo = null;
                if (giaoDucVne != null) {
                    giaoDucVneRemoveSlide = giaoDucVne.select(".home_bleft_640 .icon_title_4").first();
                    giaoDucVneRemoveVideo = giaoDucVne.select(".home_bleft_640 .icon_title_2").first();
                    giaoDucVneRemoveSlideVideo = giaoDucVne.select(".icon_title_6").first();
                }
                // Block 4 uses section #giaoduc, the eighth .zone (index 7), the sixth .highlight
                // (index 5) and the sixth .BlokCate (index 5), with the same five-item fallback.
                if (giaoDucVne != null && giaoDucVneRemoveSlide == null && giaoDucVneRemoveVideo == null && giaoDucVneRemoveSlideVideo == null) {
                    String title = giaoDucVne.select(".title_news a").text();
                    String link = giaoDucVne.select(".thumb a").first().attr("href");
                    String imageUrl = giaoDucVne.select(".thumb img").first().absUrl("src");
                    News giaoDucVneNews = new News(title, imageUrl, link, null, Const.S_VNEXPRESS);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listGiaoDuc.add(giaoDucVneNews);
                    }
                }
                // Thanhnien.vn
                Element giaoDucThanhNien = Const.thanhnien.select(".zone").eq(7).first();
                if (giaoDucThanhNien != null) {
                    String title = giaoDucThanhNien.select("figure h2").text();
                    String link = giaoDucThanhNien.select("figure a").first().attr("abs:href");
                    String imageUrl = giaoDucThanhNien.select("figure img").first().absUrl("src");
                    News giaoDucThanhNienNews = new News(title, imageUrl, link, null, Const.S_THANHNIEN);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listGiaoDuc.add(giaoDucThanhNienNews);
                    }
                }
                // Tuoitre.vn
                Element giaoDucTuoiTre = Const.tuoitre.select(".highlight").eq(5).select(".block-left").first();
                if (giaoDucTuoiTre != null) {
                    String title = giaoDucTuoiTre.select("h3 a").text();
                    String link = giaoDucTuoiTre.select("a").first().attr("abs:href");
                    String imageUrl = giaoDucTuoiTre.select("img").first().absUrl("src");
                    News giaoDucTuoiTreNews = new News(title, imageUrl, link, null, Const.S_TUOITRE);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listGiaoDuc.add(giaoDucTuoiTreNews);
                    }
                }
                // Vietnamnet.vn
                Element giaoDucVNN = Const.vietnamnet.select(".BlokCate").eq(5).first();
                if (giaoDucVNN != null) {
                    String title = giaoDucVNN.select("h3 a").text();
                    String link = giaoDucVNN.select(".HomeTopCate a").first().attr("abs:href");
                    String imageUrl = giaoDucVNN.select(".HomeTopCate img").first().absUrl("src");
                    News giaoDucVNNNews = new News(title, imageUrl, link, null, Const.S_VIETNAMNET);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listGiaoDuc.add(giaoDucVNNNews);
                    }
                }
                // .BlokCate index 5 is used directly, so at least six are needed here.
                Element giaoDucVNN2 = Const.vietnamnet.select(".BlokCate").eq(5).first().select(".HomeListCate li").first();
                if (giaoDucVNN2 != null) {
                    String title = giaoDucVNN2.select("h4 a").text();
                    String link = giaoDucVNN2.select("a").first().attr("abs:href");
                    String imageUrl = giaoDucVNN2.select("img").first().absUrl("src");
                    News giaoDucVNN2News = new News(title, imageUrl, link, null, Const.S_VIETNAMNET);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listGiaoDuc.add(giaoDucVNN2News);
                    }
                }
                // fill with Tuoi Tre news when data is not enough
                if (listGiaoDuc.size() != 5) {
                    Element giaoDucTuoiTre2 = Const.tuoitre.select(".highlight").eq(5).select(".block-right").first();
                    if (giaoDucTuoiTre2 != null) {
                        String title = giaoDucTuoiTre2.select("a").eq(1).first().text();
                        String link = giaoDucTuoiTre2.select("a").first().attr("abs:href");
                        String imageUrl = giaoDucTuoiTre2.select("img").first().absUrl("src");
                        News giaoDucTuoiTreNews2 = new News(title, imageUrl, link, null, Const.S_TUOITRE);
                        if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                            listGiaoDuc.add(giaoDucTuoiTreNews2);
                        }
                    }
                }
                Const.getMapBlockNews().put(4, listGiaoDuc);

                // get news for block 5
                List<News> listSucKhoe = new ArrayList<>();

                // Vnexpress.net
                Element sucKhoeVne = Const.vnexpress.select(".block_col_top_right #thegioi").first();
                // Block 5 reads its section with .block_col_top_right #thegioi, a different
                // selector from the #thegioi of block 1, then two stories from the tenth
                // .highlight (index 9) and two from the ninth .BlokCate (index 8).
                Element sucKhoeVneRemoveSlide = null, sucKhoeVneRemoveVideo = null, sucKhoeVneRemoveSlideVideo = null;
                if (sucKhoeVne != null) {
                    sucKhoeVneRemoveSlide = sucKhoeVne.select(".home_bleft_640 .icon_title_4").first();
                    sucKhoeVneRemoveVideo = sucKhoeVne.select(".home_bleft_640 .icon_title_2").first();
                    sucKhoeVneRemoveSlideVideo = sucKhoeVne.select(".icon_title_6").first();
                }
                if (sucKhoeVne != null && sucKhoeVneRemoveSlide == null && sucKhoeVneRemoveVideo == null && sucKhoeVneRemoveSlideVideo == null) {
                    String title = sucKhoeVne.select(".title_news a").text();
                    String link = sucKhoeVne.select(".thumb a").first().attr("href");
                    String imageUrl = sucKhoeVne.select(".thumb img").first().absUrl("src");
                    News sucKhoeVneNews = new News(title, imageUrl, link, null, Const.S_VNEXPRESS);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listSucKhoe.add(sucKhoeVneNews);
                    }
                }
                // Tuoitre.vn
                Element sucKhoeTuoiTre = Const.tuoitre.select(".highlight").eq(9).select(".block-left").first();
                if (sucKhoeTuoiTre != null) {
                    String title = sucKhoeTuoiTre.select("h3 a").text();
                    String link = sucKhoeTuoiTre.select("a").first().attr("abs:href");
                    String imageUrl = sucKhoeTuoiTre.select("img").first().absUrl("src");
                    News sucKhoeTuoiTreNews = new News(title, imageUrl, link, null, Const.S_TUOITRE);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listSucKhoe.add(sucKhoeTuoiTreNews);
                    }
                }
                // As in block 2, the .block-right story is a regular candidate, so the block tops
                // out at five with no fallback.
                Element sucKhoeTuoiTre2 = Const.tuoitre.select(".highlight").eq(9).select(".block-right").first();
                if (sucKhoeTuoiTre2 != null) {
                    String title = sucKhoeTuoiTre2.select("a").eq(1).first().text();
                    String link = sucKhoeTuoiTre2.select("a").first().attr("abs:href");
                    String imageUrl = sucKhoeTuoiTre2.select("img").first().absUrl("src");
                    News sucKhoeTuoiTreNews2 = new News(title, imageUrl, link, null, Const.S_TUOITRE);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listSucKhoe.add(sucKhoeTuoiTreNews2);
                    }
                }
                // Vietnamnet.vn
                Element sucKhoeVNN = Const.vietnamnet.select(".BlokCate").eq(8).first();
                if (sucKhoeVNN != null) {
                    String title = sucKhoeVNN.select("h3 a").text();
                    String link = sucKhoeVNN.select(".HomeTopCate a").first().attr("abs:href");
                    String imageUrl = sucKhoeVNN.select(".HomeTopCate img").first().absUrl("src");
                    News sucKhoeVNNNews = new News(title, imageUrl, link, null, Const.S_VIETNAMNET);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listSucKhoe.add(sucKhoeVNNNews);
                    }
                }
                // .BlokCate index 8 is used directly, so nine such elements are needed.
                Element sucKhoeVNN2 = Const.vietnamnet.select(".BlokCate").eq(8).first().select(".HomeListCate li").first();
                if (sucKhoeVNN2 != null) {
                    String title = sucKhoeVNN2.select("h4 a").text();
                    String link = sucKhoeVNN2.select("a").first().attr("abs:href");
                    String imageUrl = sucKhoeVNN2.select("img").first().absUrl("src");
                    News sucKhoeVNN2News = new News(title, imageUrl, link, null, Const.S_VIETNAMNET);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listSucKhoe.add(sucKhoeVNN2News);
                    }
                }

                // Hide block 6.5 from start if data is not enough
                if (listSucKhoe.size() != 5) {
                    // A short block 5 sets hide_block_news_6_5 for onPostExecute rather than being
                    // topped up.
                    hide_block_news_6_5 = true;
                }

                Const.getMapBlockNews().put(5, listSucKhoe);

                // get news for block 6
                List<News> listTheThao = new ArrayList<>();

                // Bongda.com.vn
                Elements blockFeature = Const.bongda.select(".thumb630x330");
                // Block 6 combines sources with a ceiling of seven: one feature and up to two list
                // items from Const.bongda, the same from Const.bongdaplus, and one section from
                // Const.vnexpress.
                Element bongDa1 = blockFeature.first();
                if (bongDa1 != null) {
                    String title = bongDa1.select("h1").text();
                    String link = bongDa1.select("a").first().attr("abs:href");
                    // This image URL is the data-src attribute read as written, not resolved with
                    // absUrl, so a relative value stays relative.
                    String imageUrl = bongDa1.select("img").first().attr("data-src");
                    News bongDaNews1 = new News(title, imageUrl, link, null, Const.S_BONGDA);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listTheThao.add(bongDaNews1);
                    }
                }

                Elements bongDaListNews = Const.bongda.select(".list_top_news li");
                if (bongDaListNews.size() > 0) {
                    // Reads the first two li entries; an entry without an img or with an empty
                    // field is skipped, so this adds zero to two items.
                    for (int j = 0; j < 2; j++) {
                        Element bongDa = bongDaListNews.get(j);
                        Element elementImage = bongDa.select("img").first();
                        if (elementImage == null) continue;
                        String title = bongDa.select("h2").text();
                        String link = bongDa.select("a").first().attr("abs:href");
                        String imageUrl = elementImage.absUrl("src");
                        Log.d("inloop", j + title + "#" + link + "#" + imageUrl);
                        News bongDaNews = new News(title, imageUrl, link, null, Const.S_BONGDA);
                        if (title.equals("") || link.equals("") || imageUrl.equals("")) continue;
                        listTheThao.add(bongDaNews);
                        Log.d("add", bongDaNews.getTitle());
                    }
                }

                Log.d("sizebongda", listTheThao.size() + "");
                // Bongdaplus.vn
                Element bongDaPlusFeature = Const.bongdaplus.select("div.sldhome").first();
                if (bongDaPlusFeature != null) {
                    String title = bongDaPlusFeature.select("h3").text();
                    String link = bongDaPlusFeature.select("a").first().attr("abs:href");
                    String imageUrl = bongDaPlusFeature.select("img").first().absUrl("src");
                    News bongDaPlusFeatureNews = new News(title, imageUrl, link, null, Const.S_BONGDAPLUS);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listTheThao.add(bongDaPlusFeatureNews);
                    }
                }
                Elements blockNews = Const.bongdaplus.select(".gr8");
                if (blockNews.size() > 0) {
                    // First two .gr8 elements; title and link both come from the first anchor, and
                    // the image from the first img.
                    for (int i = 0; i < 2; i++) {
                        Element news = blockNews.get(i);
                        Element elementImage = news.select("img").first();
                        if (elementImage == null) {
                            continue;
                        }
                        String title = news.select("a").first().text();
                        String link = news.select("a").first().attr("abs:href");
                        String imageUrl = elementImage.absUrl("src");
                        News newsObj = new News(title, imageUrl, link, null, Const.S_BONGDAPLUS);
                        if (title.equals("") || link.equals("") || imageUrl.equals("")) continue;
                        listTheThao.add(newsObj);
                    }
                }

                // Vnexpress.net
                Element theThaoVne = Const.vnexpress.select("#thethao").first();
                Element theThaoVneRemoveSlide = null, theThaoVneRemoveVideo = null, theThaoVneRemoveSlideVideo = null;
                if (theThaoVne != null) {
                    theThaoVneRemoveSlide = theThaoVne.select(".home_bleft_640 .icon_title_4").first();
                    theThaoVneRemoveVideo = theThaoVne.select(".home_bleft_640 .icon_title_2").first();
                    theThaoVneRemoveSlideVideo = theThaoVne.select(".icon_title_6").first();
                }
                // Same section test as the other blocks, using #thethao.
                if (theThaoVne != null && theThaoVneRemoveSlide == null && theThaoVneRemoveVideo == null && theThaoVneRemoveSlideVideo == null) {
                    String title = theThaoVne.select(".title_news a").text();
                    String link = theThaoVne.select(".thumb a").first().attr("href");
                    String imageUrl = theThaoVne.select(".thumb img").first().absUrl("src");
                    News theThaoVneNews = new News(title, imageUrl, link, null, Const.S_VNEXPRESS);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listTheThao.add(theThaoVneNews);
                    }
                }

                // Thanhnien.vn
                // Fill with thanh nien news when data is not enough
                if (listTheThao.size() != 7) {
                    // Seven is the most the sources above can give, so the third .zone story
                    // (index 2) is appended only when something was dropped: a missing
                    // Const.bongdaplus feature gives six and this makes seven.
                    Element theThaoThanhNien = Const.thanhnien.select(".zone").eq(2).first();
                    if (theThaoThanhNien != null) {
                        String title = theThaoThanhNien.select("figure h2").text();
                        String link = theThaoThanhNien.select("figure a").first().attr("abs:href");
                        String imageUrl = theThaoThanhNien.select("figure img").first().absUrl("src");
                        News theThaoThanhNienNews = new News(title, imageUrl, link, null, Const.S_THANHNIEN);
                        if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                            listTheThao.add(theThaoThanhNienNews);
                        }
                    }
                }
                Const.getMapBlockNews().put(6, listTheThao);

                // get news for block 7
                List<News> listCongNghe = new ArrayList<>();

                // Ictnews.vn
                Elements blockICTFeature = Const.ictnews.select(".news-big");
                // Block 7 has no fallback: one .news-big feature and up to two .news-list items
                // from Const.ictnews, up to three .articleItem entries from Const.techrum and up
                // to two .thread entries from Const.tinhte, eight items at most.
                Element ICTFeature = blockICTFeature.first();
                if (ICTFeature != null) {
                    String title = ICTFeature.select(".g-title").text();
                    String link = ICTFeature.select("a").first().attr("abs:href");
                    String imageUrl = ICTFeature.select("img").first().absUrl("src");
                    News ICTFeatureNews = new News(title, imageUrl, link, null, Const.S_ICTNEWS);
                    if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
                        listCongNghe.add(ICTFeatureNews);
                    }
                }

                Elements ICTListNews = Const.ictnews.select(".news-list li");
                if (ICTListNews.size() > 0) {
                    // First two .news-list li entries; each needs a non-empty .g-title, link and
                    // image URL to be kept.
                    for (int j = 0; j < 2; j++) {
                        Element ICTNews = ICTListNews.get(j);
                        String title = ICTNews.select(".g-title").text();
                        String link = ICTNews.select("a").first().attr("abs:href");
                        // An entry without .img img makes first() return null here, and the call
                        // throws into the catch.
                        String imageUrl = ICTNews.select(".img img").first().absUrl("src");
                        News congNgheNews = new News(title, imageUrl, link, null, Const.S_ICTNEWS);
                        if (title.equals("") || link.equals("") || imageUrl.equals("")) continue;
                        listCongNghe.add(congNgheNews);
                    }
                }
                Log.d("sizecongNghe", listCongNghe.size() + "");

                // Techrum
                Elements techrumElements = Const.techrum.select(".articleItem");
                if (techrumElements.size() > 0) {
                    // Reads the first three .articleItem entries and skips any without
                    // .xStyle_main_block_div, whose style attribute holds the image URL.
                    for (int i = 0; i < 3; i++) {
                        Element news = techrumElements.get(i);
                        Element elementImage = news.select(".xStyle_main_block_div").first();
                        if (elementImage == null) {
                            continue;
                        }
                        String title = news.select(".xStyle_article_title_div").first().text();
                        String link = news.select("a").first().attr("abs:href");
                        String imageUrl = elementImage.attr("style");
                        // Keeps the style text from two characters after the first "(" up to three
                        // characters before its end; a style without "(" gives indexOf -1 and so a
                        // start index of 1.
                        imageUrl = imageUrl.substring(imageUrl.indexOf("(") + 2, imageUrl.length() - 3);
                        News newsObj = new News(title, imageUrl, link, null, Const.S_TECHRUM);
                        if (title.equals("") || link.equals("") || imageUrl.equals("")) continue;
                        listCongNghe.add(newsObj);
                    }
                }

                // Tinhte
                Elements tinhTeElements = Const.tinhte.select(".thread");
                // Runs only when more than two .thread elements exist, then reads the first two.
                if (tinhTeElements != null && tinhTeElements.size() > 2) {
                    for (int i = 0; i < 2; i++) {
                        Element news = tinhTeElements.get(i);
                        Element elementImage = news.select(".thread-image img").first();
                        if (elementImage == null) {
                            continue;
                        }
                        String title = news.select(".thread-title").text();
                        String link = news.select("a").first().attr("abs:href");
                        String imageUrl = elementImage.attr("style");
                        // Cuts the style text from offset 16 up to its last ")"; a style with no
                        // ")" makes lastIndexOf return -1 and substring throws into the catch.
                        imageUrl = imageUrl.substring(16, imageUrl.lastIndexOf(")"));
                        News newsObj = new News(title, imageUrl, link, null, Const.S_TINHTE);
                        if (title.equals("") || link.equals("") || imageUrl.equals("")) continue;
                        listCongNghe.add(newsObj);
                    }
                }
                // Key 7 is the last block; whenever this line is reached, all of keys 0 to 7 have
                // been stored in this run.
                Const.getMapBlockNews().put(7, listCongNghe);

                // display news over view for each block
                final String[] blockHeader = new String[]{"Thời sự", "Thế giới", "Pháp luật",
                        "Kinh doanh", "Giáo dục", "Sức khỏe", "Bóng đá", "Công nghệ"};
                // The headers follow key order, so key 0 gets the first header and key 7 the last.
                int i = 0;

                // View ids are built from numbers: key indexBlock becomes blockNumber indexBlock +
                // 1, and i counts items from 1. For key 2 with four items this writes
                // tv_tittle_block_3_1 to tv_tittle_block_3_4 and image_block_3_1 to
                // image_block_3_4, and no fifth item.
                for (int indexBlock = 0; indexBlock < blockHeader.length; indexBlock++) {
                    i = 0;
                    int blockNumber = indexBlock + 1;
                    List<News> listNews = Const.getMapBlockNews().get(indexBlock);
                    // The header is written again for every item, and never for a block whose list
                    // is empty.
                    for (int indexNews = 0; indexNews < listNews.size(); indexNews++) {
                        i++;
                        int newsNumber = i;
                        Log.d("newsNumber", newsNumber + "");
                        News news = listNews.get(indexNews);
                        ((FragmentHome) fragment).updateTextView("block_header_" + blockNumber, blockHeader[indexBlock], null, null, null);
                        ((FragmentHome) fragment).updateTextView("tv_tittle_block_" + blockNumber + "_" + newsNumber, news.getTitle(), news.getLink(), news.getTitle(), news.getSource());
                        ((FragmentHome) fragment).updateImageView("image_block_" + blockNumber + "_" + newsNumber, news.getIntroImage(), news.getLink(), news.getTitle(), news.getSource());
                        // Kept so the UI thread can apply sources later; for the seventh item of
                        // key 6 the key is image_block_7_7_source.
                        mapSourceNews.put("image_block_" + blockNumber + "_" + newsNumber + "_source", news.getSource());
                    }

                }
            } catch (Exception e) {
                // Logged only; doInBackground still returns 1 and onPostExecute runs with whatever
                // views and map entries were written before the failure.
                e.printStackTrace();
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // If the fragment is gone, update stays true, stackTmp keeps its items and firstLoad
            // keeps its value, so the next run still behaves as an update or a first load.
            if (!fragment.isAdded()) return;

            // ẩn progress bar 2 đi
            ((FragmentHome) fragment).progressBarGridView.setVisibility(View.GONE);
            // Update items go in at index 0 in the order the stack holds them, which is the order
            // they were found: items A then B found during an update end up as A, B, then the
            // older grid.
            if (update == true) {
                Const.getListFeatureNews().addAll(0, stackTmp);
                stackTmp.clear();
                Toast.makeText(fragment.getActivity(), "Đã cập nhật tin tức mới nhất", Toast.LENGTH_LONG).show();
                ((FragmentHome) fragment).progressBarGridView.setVisibility(View.GONE);
            }
            // update list view
            ((FragmentHome) fragment).gridView.invalidateViews();
            // Reset only after the update work above, so all three tasks of this run saw the same
            // value.
            update = false;

            // set source cho các tin tức
            for (String key : mapSourceNews.keySet()) {
                ((FragmentHome) fragment).setSourceNews(key, mapSourceNews.get(key));
            }

            // Applied after the sources are set; for example, a list under key 2 with four items
            // leads to hide_block_news_3_5 being called on the fragment.
            if (hide_block_news_3_5 == true) {
                // hide khối tin 3.5 đi
                ((FragmentHome) fragment).hide_block_news_3_5();
            }
            // Ads and the firstLoad reset come last, so the next GetData run shows
            // progressBarGridView in onPreExecute.
            if (hide_block_news_6_5 == true) {
                // hide khối tin 6.5 đi
                ((FragmentHome) fragment).hide_block_news_6_5();
            }

            // load Ads
            ((FragmentHome) fragment).loadAds();

            // Bỏ cờ
            firstLoad = false;
        }
    }

}
