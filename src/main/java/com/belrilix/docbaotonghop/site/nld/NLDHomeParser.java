/*
 * Scrapes the site's home page with Jsoup in two chained AsyncTasks that share this object's
 * fields. GetData fetches and parses the page and extracts the feature story and grid items. On
 * the UI thread it binds them to the activity and starts GetDataBody. GetDataBody reuses the same
 * parsed doc to fill ten category blocks in the footer, then hides the refresh spinner and
 * triggers ad loading. getNews must run before updateNews, because updateNews reuses the link
 * stored by getNews.
 */
package com.belrilix.docbaotonghop.site.nld;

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

public class NLDHomeParser {

  News featureNewsObj;
  /**
   * Stays true until the first GetDataBody finishes, and decides which spinner a load uses.
   */
  boolean firstLoad = true;
  /**
   * Shared between the tasks. GetData stores the parsed page, and GetDataBody reads it, fetching
   * again only while it is still null.
   */
  Document doc = null;
  /**
   * Set by updateNews and checked after the body load to show the refresh toast.
   */
  boolean update = false;
  String link;
  String linkUpdate;
  ActivityNLDHome activity;
  /**
   * Accumulates across loads and is never cleared, so items from a refresh merge with those
   * already shown.
   */
  ArrayList<News> listNews;
  ArrayList<News> listBlockTopNews;
  ImageLoader imageLoader;

  public NLDHomeParser(ActivityNLDHome activity) {
    this.activity = activity;
    listNews = new ArrayList<News>();
    listBlockTopNews = new ArrayList<>();
    imageLoader = ImageLoader.getInstance();
  }

  public void getNews(String link) {
    this.link = link;
    GetData getData = new GetData();
    // Runs on the thread pool rather than the default serial executor.
    getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void updateNews() {
    update = true;
    GetData getData = new GetData();
    getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public class GetData extends AsyncTask<Void, Void, Integer> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // On later loads the smaller grid spinner is shown, and GetDataBody hides it again.
      if (!firstLoad) {
        activity.progressBarGridView.setVisibility(View.VISIBLE);
      }
    }

    @Override
    protected Integer doInBackground(Void... voids) {

      int isDone = 0;
      try {
        // The request has a 12000 ms timeout. Any network or parse error falls into the catch and
        // the task returns 0.
        doc = Jsoup.connect(link).followRedirects(true)
            .ignoreContentType(true).timeout(12000)
            .header("Accept-Language", "pt-BR,pt;q=0.8")
            .header("Accept-Encoding", "gzip,deflate,sdch")
            .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
            .referrer("http://www.google.com").execute().parse();

        Elements blockFeature = doc.select(".homehlr");
        // If the page has no .homehlr block, first() gives null and the next select throws.
        // featureNewsObj then keeps its value from an earlier load.
        Element featureNews = blockFeature.first();
        String titleHome = featureNews.select("h2 a").text();
        String linkHome = featureNews.select("a").first().attr("abs:href");
        String imageUrlHome = featureNews.select("img").first().absUrl("src");
        featureNewsObj = new News(titleHome, imageUrlHome, linkHome, null, Const.S_NLD);
        activity.featureNewsHomeObj = featureNewsObj;

        Elements blockNewsGridBottom = doc.select(".item-bt-homev4");
        for (Element news : blockNewsGridBottom) {
          Element elementImage = news.select("img").first();
          if (elementImage != null) {
            String title = news.select("h3").text();
            title = Util.shortTitle(title);
            String link = news.select("a").first().attr("abs:href");
            String imageUrl = elementImage.absUrl("src");
            News newsObj = new News(title, imageUrl, link, null, Const.S_NLD);
            // Skips items with an empty title, link or image, and items already in listNews as
            // judged by News.equals.
            if (!title.equals("") && !link.equals("") && !imageUrl.equals("") && !listNews.contains(newsObj)) {
              listNews.add(newsObj);
            }
          }
        }
        // Reached only when every step above succeeded.
        isDone = 1;
      } catch (Exception e) {
        e.printStackTrace();
      }
      return isDone;
    }

    @Override
    protected void onPostExecute(Integer result) {
      super.onPostExecute(result);

      if (featureNewsObj != null) {
        activity.featureTitle.setText(featureNewsObj.getTitle());
        imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
      }
      // The adapter is rebuilt from the accumulated list on every run, even when the result is 0.
      NewsAdapter newsAdapter = new NewsAdapter(activity, R.layout.item_grid_view, listNews);
      activity.gridView.setAdapter(newsAdapter);
      newsAdapter.notifyDataSetChanged();

      if (firstLoad && result == 1) {
        activity.progressBar.setVisibility(View.GONE);
      }
      GetDataBody getDataBody = new GetDataBody();
      // Started with execute() on the serial executor after this task has finished, so doc is
      // already set when the fetch succeeded.
      getDataBody.execute();

    }
  }



/******************************
/*
/* GetData Body
/*
/******************************/

  public class GetDataBody extends AsyncTask<Void, Void, Integer> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
      int isDone = 0;
      try {
        // doc is null only while no fetch has succeeded. Only this path strips the .CommentShow
        // elements.
        if (doc == null) {
          Log.d("load lai tin", "khong xay ra");
          doc = Jsoup.connect(link).followRedirects(true)
              .ignoreContentType(true).timeout(12000)
              .header("Accept-Language", "pt-BR,pt;q=0.8")
              .header("Accept-Encoding", "gzip,deflate,sdch")
              .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
              .referrer("http://www.google.com").execute().parse();
          Elements comment = doc.select(".CommentShow");
          comment.remove();
        }
        int index = 0;

        Elements totalBlock = doc.select(".total2box");

        // Expects at least ten .total2box blocks. A missing block or element throws, and the catch
        // ends the loop, leaving later slots unfilled and the result 0.
        for (int i = 0; i <= 9; i++) {

          Element news = totalBlock.get(i).select(".boxcatbig").first();
          Element titleBlock = news.select("h3").first();

          Log.d("tin thu", i + "-" + titleBlock);
          String title = news.select("h4").first().text();
          Element linkElement = news.select(".boxcatbigcttop a").first();
          // Blocks 5 and 8 use a different layout
          if (linkElement == null){
            Log.d("link null",i+"");
            if (i == 5) {
              Log.d("link null","so 5");
              linkElement = news.select(".boxcatbigct21 a").first();
            } else if(i == 8) {
              Log.d("link null","so 8");
              linkElement =  news.select(".boxcongnghebig .fl a").first();
            }
            // For any block other than 5 or 8 without this link, linkElement stays null, so this
            // line throws and the catch ends the loop.
            Log.d("go to null1",i+"block"+linkElement.toString());

          }
          String link = linkElement.attr("abs:href");
          Element imageElement = news.select(".boxcatbigcttop img").first();
          if(imageElement==null){
            if (i == 5) {
              imageElement = news.select(".boxcatbigct21 img").first();
            } else if(i == 8) {
              imageElement =  news.select(".boxcongnghebig .fl img").first();
            }
            Log.d("go to null2",i+"block"+imageElement.toString());
          }
          String imageUrl = imageElement.absUrl("src");
          Elements smallNewsList = news.select(".newsothershow li");
          if (smallNewsList.size() == 0) {
            if (i == 5) {
              smallNewsList = news.select(".boxcatbigct22 li");
            } else if(i == 8) {
              smallNewsList = news.select(".boxcongnghesmall li");
            }

          }

          Log.d("small list", smallNewsList.size() + "###" + i);
          if (smallNewsList.size() > 0) {
            // index counts only blocks that have small news items, so footer slots fill in order
            // without gaps. For example, if block 1 has no items, block 2 fills slot 2.
            index++;
            // A null link leaves the block header without a click handler.
            activity.updateTextView("block_header_" + index, titleBlock.text(), null);
            activity.updateTextView("tv_tittle_feature_block_" + index, title, link);
            activity.updateImageView("image_feature_block_" + index, imageUrl, link);
            for (int k = 0; k < smallNewsList.size(); k++) {
              Element smallNews = smallNewsList.get(k);
              title = smallNews.select("a").text();
              link = smallNews.select("a").attr("abs:href");
              // In blocks 5 and 8 the title comes from h4, while the link still comes from the
              // item's anchor.
              if(i==5||i==8) {
                title = smallNews.select("h4").text();
              }
              // For example, the third item of slot 2 goes to tv_news_2_3.
              activity.updateTextView("tv_news_" + index + "_" + (k + 1), title, link);
            }
          }
        }//end for( news)
        isDone = 1;
      } catch (Exception e) {
        e.printStackTrace();
      }

      return isDone;
    }

    @Override
    protected void onPostExecute(Integer integer) {
      super.onPostExecute(integer);
      // Runs after a failed body load too, so the spinner is hidden and ads load after every load.
      activity.progressBarGridView.setVisibility(View.GONE);
      if (update) {
        Toast.makeText(activity, "Đã cập nhật tin tức mới nhất", Toast.LENGTH_LONG).show();
      }
      activity.loadAds();
      activity.gridView.invalidateViews();
      // After the first body load, later GetData runs show the grid spinner instead of the
      // full-screen one.
      firstLoad = false;
    }
  }

}
