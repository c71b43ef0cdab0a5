/*
 * Scrapes a news home page with Jsoup in two chained AsyncTasks. GetData fetches the document into
 * doc and reads the feature article plus the .feature and .list-article items into listNews, which
 * backs the activity's grid adapter. Its onPostExecute always starts GetDataBody. GetDataBody
 * reuses doc, fetching again only if it is still null, and walks the .zone blocks to fill numbered
 * footer slots through the activity's update callbacks, then calls loadAds. The link, doc,
 * featureNewsObj, listNews and the update and firstLoad flags are shared by both tasks.
 */
package com.belrilix.docbaotonghop.site.thanhnien;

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

public class ThanhNienHomeParser {

	String link = "http://thanhnien.vn";
	String linkUpdate = "http://thanhnien.vn";
	/**
	 * Cleared when a body pass finishes; from then on GetData shows the small grid spinner instead
	 * of relying on the full-screen one.
	 */
	boolean firstLoad = true;
	/**
	 * Stays at its last successful fetch if a later fetch throws, so GetDataBody then works on the
	 * older page.
	 */
	Document doc;

	ImageLoader imageLoader;
	ArrayList<News> listNews;
	ArrayList<News> listBlockTopNews;
	ActivityThanhNienHome activity;
	News featureNewsObj;
	boolean update;

	public ThanhNienHomeParser(ActivityThanhNienHome activity) {

		doc = null;
		update = false;
		this.activity = activity;
		listNews = new ArrayList<News>();
		listBlockTopNews = new ArrayList<News>();
		imageLoader = ImageLoader.getInstance();
	}

	/**
	 * Stores the link that both tasks fetch; updateNews fetches it again without changing it.
	 */
	public void getNews(String link) {
		this.link = link;
		GetData getData = new GetData();
		// The thread-pool executor lets the fetch run in parallel with other AsyncTasks.
		// GetDataBody uses execute(), which runs on the serial executor.
		getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void updateNews() {
		update = true;
		GetData getData = new GetData();
		getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public class GetData extends AsyncTask<Void, Void, Integer> {
		/**
		 * New items wait in this list for each run, so listNews, which the adapter reads, is
		 * changed only on the UI thread.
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
			int result;
			try {
				// A 12000 ms timeout; any network or parse exception makes the result 0.
				doc = Jsoup.connect(link).followRedirects(true)
						.ignoreContentType(true)
						.timeout(12000)
						.header("Accept-Language", "pt-BR,pt;q=0.8")
						.header("Accept-Encoding", "gzip,deflate,sdch")
						.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
						.referrer("http://www.google.com").execute().parse();


				// If there is no article.focus, first() returns null and the exception that
				// follows is caught. The result is 0 and the grid items are not read.
				Elements blockFeature = doc.select("article.focus");
				Element featureNews = blockFeature.first();
				String titleHome = featureNews.select("h2").text();
				String linkHome = featureNews.select("a").first().attr("abs:href");
				String imageUrlHome = featureNews.select("img").first().absUrl("src");
				featureNewsObj = new News(titleHome, imageUrlHome, linkHome, null, Const.S_THANHNIEN);
				activity.featureNewsHomeObj = featureNewsObj;

				Elements blockNews = doc.select(".feature");
				for (int i = 0; i < blockNews.size(); i++) {
					Element news = blockNews.get(i);
					Element elementImage = news.select("img").first();
					// Items without an img are skipped; the title is passed through
					// Util.shortTitle before the empty checks.
					if (elementImage != null) {
						String title = news.select("h2").text();
						title = Util.shortTitle(title);
						String link = news.select("a").first().attr("abs:href");
						String imageUrl = elementImage.absUrl("src");
						News newsObj = new News(title, imageUrl, link, null, Const.S_THANHNIEN);
						if (!title.equals("") && !link.equals("") && !imageUrl.equals("")) {
							// listNews is never cleared, so a reload only appends items that are
							// not already present by News equality. They wait in listTmp until
							// onPostExecute adds them on the UI thread.
							if (!listNews.contains(newsObj)) {
								listTmp.add(newsObj);
							}
						}
					}
				}

				// Same filtering as the .feature pass; items from both passes go to the same
				// listTmp.
				Elements blockNewsGridBottom = doc.select(".list-article");
				Log.d("noi dung html", blockNewsGridBottom.toString() + "@");
				for (Element news : blockNewsGridBottom) {
					Element elementImage = news.select("img").first();
					if (elementImage != null) {
						String title = news.select("h2").text();
						title = Util.shortTitle(title);
						String link = news.select("a").first().attr("abs:href");
						String imageUrl = elementImage.absUrl("src");
						News newsObj = new News(title, imageUrl, link, null, Const.S_THANHNIEN);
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
			// The contains check is repeated here because listTmp was compared only against
			// listNews. An item found in both passes, or added by an overlapping run, is kept
			// once.
			for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);

			// After a failed fetch this can still hold the previous run's feature article.
			if (featureNewsObj != null) {
				activity.featureTitle.setText(featureNewsObj.getTitle());
				imageLoader.displayImage(featureNewsObj.getIntroImage(), activity.imageFeature);
			}

			// A new adapter is built over the same growing listNews on every run.
			NewsAdapter newsAdapter = new NewsAdapter(activity, R.layout.item_grid_view, listNews);
			activity.gridView.setAdapter(newsAdapter);
			newsAdapter.notifyDataSetChanged();

			// The full-screen spinner stays until a load succeeds, also after a failed first load.
			if (result == 1) {
				activity.progressBar.setVisibility(View.GONE);
			}

			// The body pass starts whether or not this fetch succeeded.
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
				// doc is null only when no fetch has ever succeeded.
				if (doc == null) {
					Log.d("load lai tin", "khong xay ra");
					doc = Jsoup.connect(link).followRedirects(true)
							.ignoreContentType(true)
							.timeout(12000)
							.header("Accept-Language", "pt-BR,pt;q=0.8")
							.header("Accept-Encoding", "gzip,deflate,sdch")
							.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
							.referrer("http://www.google.com").execute().parse();
				}
				// index numbers blocks that have .zone-tech children and bottomIndex numbers
				// blocks with only .zone-child children. For zones [tech, child, tech], this gives
				// block_header_1, bottom_block_header_1, then block_header_2.
				int index = 0;
				int bottomIndex = 0;
				Elements blockTopNews = doc.select(".zone");
				for (int i = 0; i < blockTopNews.size(); i++) {
					Log.d("tin thu", i + "");
					Element news = blockTopNews.get(i);

					// A zone without h3, or without a figure link or image, throws and ends the
					// loop. Updates already posted for earlier zones stay on screen.
					Element titleBlock = news.select("h3").first();
					String title = news.select("figure h2").text();
					String link = news.select("figure a").first().attr("abs:href");
					String imageUrl = news.select("figure img").first().absUrl("src");
					Elements smallNewsList = news.select(".zone-tech");
					Elements imageNewsList = news.select(".zone-child");
					Log.d("small news list", smallNewsList.size() + "#" + imageNewsList.size());

					if (smallNewsList.size() > 0) {
						index++;

						activity.updateTextView("block_header_" + index, titleBlock.text(), null);


						activity.updateTextView("tv_tittle_feature_block_" + index, title, link);
						activity.updateImageView("image_feature_block_" + index, imageUrl, link);


						for (int k = 0; k < smallNewsList.size(); k++) {
							Element smallNews = smallNewsList.get(k);
							title = smallNews.select("h2").text();
							// Elements.attr reads the href of the first matching element that has
							// one.
							link = smallNews.select("a").attr("abs:href");
							int indexSub = k + 1;
							activity.updateTextView("tv_news_" + index + "_" + indexSub, title, link);
						}

					} else if (imageNewsList.size() > 0 && bottomIndex != 4) {
						bottomIndex++;

						activity.updateTextView("bottom_block_header_" + bottomIndex, titleBlock.text(), null);

						activity.updateTextView("bottom_tv_tittle_feature_block_" + bottomIndex, title, link);
						activity.updateImageView("bottom_image_feature_block_" + bottomIndex, imageUrl, link);

						for (int k = 0; k < imageNewsList.size(); k++) {
							Element smallNews = imageNewsList.get(k);
							title = smallNews.select("h2").text();
							link = smallNews.select("a").attr("abs:href");
							imageUrl = smallNews.select("img").first().absUrl("src");
							Log.d("image url", imageUrl);
							int indexSub = k + 1;
							activity.updateTextView("bottom_tv_news_" + bottomIndex + "_" + indexSub, title, link);
							activity.updateImageView("bottom_image_small_" + bottomIndex + "_" + indexSub, imageUrl, link);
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
			// Runs whether or not parsing succeeded. It hides the grid spinner, starts the ads and
			// ends first-load mode.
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
