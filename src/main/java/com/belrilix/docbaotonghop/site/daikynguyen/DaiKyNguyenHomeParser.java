/*
 * Downloads the site's home page with jsoup in two background passes and pushes what it finds into
 * ActivityDaiKyNguyenHome. GetData parses the feature story and grid items, merges new items into
 * listNews, rebinds the grid adapter, and then starts GetDataBody. GetDataBody reuses the parsed
 * document to fill the footer's story blocks by view name, then hides the spinner and triggers ad
 * loading. Both tasks share doc, link, firstLoad and update on this object. firstLoad turns false
 * only when a body pass ends.
 */
package com.belrilix.docbaotonghop.site.daikynguyen;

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

public class DaiKyNguyenHomeParser {
	/**
	 * True until the first GetDataBody finishes. It decides which spinner each fetch uses.
	 */
	boolean firstLoad;
	ImageLoader imageLoader;
	String link;
	String linkUpdate;
	News featureNewsObj;


	/**
	 * Grows across fetches and is never cleared, so a refresh only appends items not already
	 * present by News.equals.
	 */
	ArrayList<News> listNews;
	ArrayList<News> listBlockTopNews;
	ActivityDaiKyNguyenHome activity;
	/**
	 * Set by updateNews and never reset, so every body pass after the first refresh shows the
	 * toast.
	 */
	boolean update;
	
	public DaiKyNguyenHomeParser(ActivityDaiKyNguyenHome activity) {
		link = "http://www.daikynguyenvn.com/";
		linkUpdate = "http://www.daikynguyenvn.com/";
		update = false;
		firstLoad = true;
		
		listNews = new ArrayList<News>();
		listBlockTopNews = new ArrayList<News>();
		
		this.activity = activity;
		this.imageLoader = ImageLoader.getInstance();
		
	}

	/**
	 * Last parsed page, written by GetData on a worker thread and read by GetDataBody. GetDataBody
	 * downloads again only while this is still null, e.g. when the first GetData failed to
	 * connect.
	 */
	Document doc = null;
	
	public void getNews(String link) {
		this.link= link;
		GetData getData = new GetData();
		// The thread pool executor lets this run alongside other AsyncTasks instead of waiting on
		// the serial executor.
		getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	public void updateNews() {
		update = true;
		GetData getData = new GetData();
		getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public	class GetData extends AsyncTask<Void, Void, Integer> {
		/**
		 * Collects this run's items off the UI thread. They reach listNews only in onPostExecute,
		 * so the adapter's list is changed on the UI thread alone.
		 */
		ArrayList<News> listTmp = new ArrayList<News>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The first load relies on the full-screen spinner, and later loads show the smaller
			// grid spinner.
			if (!firstLoad) {
				activity.progressBarGridView.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected Integer doInBackground(Void... param) {
			try {
				doc = Jsoup.connect(link).followRedirects(true)
						.ignoreContentType(true).timeout(12000)
						.header("Accept-Language", "pt-BR,pt;q=0.8")
						.header("Accept-Encoding", "gzip,deflate,sdch")
						.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
						.referrer("http://www.google.com").execute().parse();

				/* parse feature top news */
				Elements blockFeature = doc.select("#home-focus-news .left-column");
				
				// If the selector matches nothing, first() gives null and the next line throws.
				// The catch below then returns 0 with nothing added.
				Element featureNews = blockFeature.first();
				String titleHome = featureNews.select("h3").text();
				String linkHome = featureNews.select("a").first().attr("abs:href");
				String imageUrlHome = featureNews.select("img").first().absUrl("src");
				
				featureNewsObj = new News(titleHome, imageUrlHome, linkHome, null, Const.S_DAIKYNGUYEN);
				
				activity.featureNewsHomeObj = featureNewsObj;
				
				
				/* parse for gridview adapter */
				Elements blockNews = doc.select(".headline-posts li");
				for(int i=0;i<blockNews.size();i++) {
					Element news = blockNews.get(i);
					Element elementImage = news.select("img").first();
					if (elementImage != null) {
						String title = news.select("h3").text();
						title = Util.shortTitle(title);
						String link = news.select("a").first().attr("abs:href");
						String imageUrl = elementImage.absUrl("src");
						News newsObj = new News(title, imageUrl, link, null, Const.S_DAIKYNGUYEN);
						// Items with an empty title, link or image URL are dropped. Items already
						// in listNews are skipped, though listTmp can still hold repeats from the
						// same page.
						if(!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
							if (!listNews.contains(newsObj)) {
								listTmp.add(newsObj);
							}
						}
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
			// The second contains check removes repeats within listTmp itself, e.g. one story
			// listed twice on the page.
			for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);
			if (featureNewsObj != null) {
				activity.featureTitle.setText(featureNewsObj.getTitle());
				imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
			}
			
			NewsAdapter	adapter = new NewsAdapter(activity, R.layout.item_grid_view, listNews);
			activity.gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
			// The full-screen spinner hides only if the first fetch succeeded. After a failure it
			// stays until a later first-load success.
			if (firstLoad) {
				if (result == 1) {
					activity.progressBar.setVisibility(View.GONE);
				}
			}
			
			// The body pass starts whatever the result was. With doc still null, it downloads the
			// page itself.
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
		protected Integer doInBackground(Void... param) {
			try {
				if (doc == null) {
					Log.d("load lai tin","khong xay ra");
					doc = Jsoup.connect(link).followRedirects(true)
							.ignoreContentType(true).timeout(12000)
							.header("Accept-Language", "pt-BR,pt;q=0.8")
							.header("Accept-Encoding", "gzip,deflate,sdch")
							.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
							.referrer("http://www.google.com").execute().parse();
				}
				
				String title, link,imageUrl;
				// Numbers only the blocks that have side stories, so view names have no gaps.
				// Example: if match 1 lacks a .first-news link and match 2 has three .other-news,
				// match 2 fills block_header_1 and tv_news_1_1 through tv_news_1_3.
				int index=0;
				/* parse feature news and small news in body */
				Elements blockTopNews = doc.select(".left-column");
				// Starts at 1, skipping the first .left-column match in the page.
				for (int i = 1; i < blockTopNews.size(); i++) {
					Log.d("tin thu", i+"");
					
					Element news = blockTopNews.get(i);
					Element titleBlock = news.select("h2").first();
					
					//se bat dau phan tich tin chinh 
					title = news.select(".first-news h3").text();
					Element linkElement = news.select(".first-news a").first();
					if (linkElement != null) 
					{
						link = linkElement.attr("abs:href");
						Element img = news.select(".first-news img").first();
						imageUrl = img.absUrl("src");
						
						Elements smallNewsList = news.select(".other-news");
						Log.d("small news list", ""+smallNewsList.size());
						
						if (smallNewsList.size() >0) {
							index ++;
							activity.updateTextView("block_header_"+index, titleBlock.text(), null);
							activity.updateTextView("tv_tittle_feature_block_"+index, title, link);
							activity.updateImageView("image_feature_block_"+index, imageUrl, link);
							for(int k=0;k<smallNewsList.size();k++) {
								Element smallNews = smallNewsList.get(k);
								
								title = smallNews.select("h3").text();
								link = smallNews.select("a").attr("abs:href");
								// A side story without an image makes first() return null, which
								// aborts the rest of the pass. Blocks already filled keep their
								// content.
								imageUrl = smallNews.select(".other-news img").first().absUrl("src");
								
								activity.updateTextView("tv_news_"+index+"_"+(k+1), title, link);
								activity.updateImageView("image_small_"+index+"_"+(k+1), imageUrl, link);
								
							}
						}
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
			// Runs on every result, so the grid spinner hides and loadAds runs after a failed pass
			// too. firstLoad turns false only here.
			activity.progressBarGridView.setVisibility(View.GONE);
			if (update) {
				Toast.makeText(activity, "Đã cập nhật tin tức mới nhất", Toast.LENGTH_LONG).show();
			}
			activity.loadAds();
			activity.gridView.invalidateViews();
			firstLoad = false;
		}
	}
	
}
