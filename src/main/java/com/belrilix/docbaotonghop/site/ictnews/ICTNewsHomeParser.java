/*
 * Scrapes ICTnews section pages with Jsoup on the thread-pool executor and pushes the results into
 * ActivityICTnewsHome. GetData fetches whatever URL getNews last set and appends new items.
 * UpdateData always fetches the first section page and prepends new items. Both tasks share
 * listNews, which each finished task wraps in a fresh ICTNewsAdapter, and featureNewsObj, which
 * they write in the background and show in the header on the UI thread. firstLoad decides which
 * spinner is used and turns false after either task's onPostExecute.
 */
package com.belrilix.docbaotonghop.site.ictnews;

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

public class ICTNewsHomeParser {

	ActivityICTnewsHome activity;
	/**
	 * Shared with every adapter the tasks create; items are added in onPostExecute on the UI
	 * thread, while doInBackground only reads it for duplicate checks.
	 */
	ArrayList<News> listNews;
	ArrayList<News> listBlockTopNews;

	boolean firstLoad = true;
	ImageLoader imageLoader;
	// feature View-----------------------------------------------------------
	String link = "http://ictnews.vn";
	/**
	 * Fixed first-page URL used by UpdateData, while link is overwritten by each getNews call.
	 */
	String linkUpdate = "http://ictnews.vn/cntt";
	Document doc = null;
	News featureNewsObj;
	boolean update = false;

	// end-------------------------------------------------------------------

	public ICTNewsHomeParser(ActivityICTnewsHome activity) {
		this.activity = activity;
		listNews = new ArrayList<News>();
		listBlockTopNews = new ArrayList<News>();
		imageLoader = ImageLoader.getInstance();
	}

	// get news
	public void getNews(String link) {
		// updateNews fetches linkUpdate, the first page, instead.
		this.link = link;
		GetData getData = new GetData();
		// Needs a new task for each call, because an AsyncTask instance runs only once; the thread
		// pool lets loads run side by side rather than queueing.
		getData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	};

	public void updateNews() {
		update = true;
		UpdateData updateData = new UpdateData();
		updateData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// end get news
	// prepends news not yet in the list
	public class UpdateData extends AsyncTask<Void, Void, Integer> {
		/**
		 * addAll walks this Vector from index 0 upward, which is insertion order, so items keep
		 * their page order when inserted at the front.
		 */
		Stack<News> stackTmp = new Stack<News>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity.progressBarGridView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;

			try {

				// Times out after 12000 ms, and any failure here or during parsing lands in the
				// catch with result left at 0.
				doc = Jsoup.connect(linkUpdate).followRedirects(true)
						.ignoreContentType(true).timeout(12000)
						.header("Accept-Language", "pt-BR,pt;q=0.8")
						.header("Accept-Encoding", "gzip,deflate,sdch")
						.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
						.referrer("http://www.google.com").execute().parse();

				// top news
				Elements blockFeature = doc.select(".news-big");

				// first() returns null when the page has no .news-big block, so the next call
				// throws; because the feature is parsed first, that page yields no list items
				// either.
				Element featureNews = blockFeature.first();
				String titleHome = featureNews.select(".g-title").text();
				String linkHome = featureNews.select("a").first()
						.attr("abs:href");
				String imageUrlHome = featureNews.select("img").first()
						.absUrl("src");

				featureNewsObj = new News(titleHome, imageUrlHome, linkHome,
						null, Const.S_ICTNEWS);

				activity.featureNewsHomeObj = featureNewsObj;

				// news list
				Elements blockNews = doc.select(".news-list li");
				for (int i = 0; i < blockNews.size(); i++) {

					Element news = blockNews.get(i);

					// skip items without image
					Element elementImage = news.select(".img img").first();

					if (elementImage != null) {
						String title = news.select(".g-title").text();
						String link = news.select("a").first().attr("abs:href");
						String imageUrl = elementImage.absUrl("src");

						News newsObj = new News(title, imageUrl, link, null,
								Const.S_ICTNEWS);

						// A blank title, link or image URL drops the item.
						boolean missingField = (title.equals("")
								|| link.equals("") || imageUrl.equals(""));

						if (!missingField) {
							// check exist
							if (!listNews.contains(newsObj)) {
								stackTmp.add(newsObj);

							}
						}
					}

				}

				result = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Runs even when result is 0, in which case the header keeps any feature from an
			// earlier load.
			if (featureNewsObj != null) {
				activity.featureTitle.setText(featureNewsObj.getTitle());
				imageLoader.displayImage(featureNewsObj.getIntroImage(),
						activity.imageFeature);
			}
			// news list
			listNews.addAll(0, stackTmp);
			ICTNewsAdapter newsAdapter = new ICTNewsAdapter(activity,
					R.layout.item_grid_view, listNews);
			activity.gridView.setAdapter(newsAdapter);
			newsAdapter.notifyDataSetChanged();

			activity.gridView.smoothScrollToPosition(0);
			activity.progressBarGridView.setVisibility(View.GONE);
			firstLoad = false;

			Toast.makeText(activity, "Đã cập nhật tin tức mới nhất",
					Toast.LENGTH_SHORT).show();

		}
	}

	// gets the feature news and the news list
	public class GetData extends AsyncTask<Void, Void, Integer> {
		ArrayList<News> listTmp = new ArrayList<News>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only later pages show the grid spinner; the first load relies on the full-screen
			// spinner, which onPostExecute hides.
			if (!firstLoad)
				activity.progressBarGridView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			int result = 0;

			try {

				// Reads the link field that getNews set just before starting this task.
				doc = Jsoup.connect(link).followRedirects(true)
						.ignoreContentType(true).timeout(12000)
						.header("Accept-Language", "pt-BR,pt;q=0.8")
						.header("Accept-Encoding", "gzip,deflate,sdch")
						.userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
						.referrer("http://www.google.com").execute().parse();

				// top news
				Elements blockFeature = doc.select(".news-big");

				Element featureNews = blockFeature.first();
				String titleHome = featureNews.select(".g-title").text();
				String linkHome = featureNews.select("a").first()
						.attr("abs:href");
				String imageUrlHome = featureNews.select("img").first()
						.absUrl("src");

				featureNewsObj = new News(titleHome, imageUrlHome, linkHome,
						null, Const.S_ICTNEWS);

				activity.featureNewsHomeObj = featureNewsObj;
				// ---------------------------------------------------------------------
				// news list
				Elements blockNews = doc.select(".news-list li");
				for (int i = 0; i < blockNews.size(); i++) {

					Element news = blockNews.get(i);

					// skip items without image
					Element elementImage = news.select(".img img").first();

					if (elementImage != null) {
						String title = news.select(".g-title").text();
						// This local link shadows the field, so the page URL is left unchanged.
						String link = news.select("a").first().attr("abs:href");
						String imageUrl = elementImage.absUrl("src");

						News newsObj = new News(title, imageUrl, link, null,
								Const.S_ICTNEWS);

						boolean missingField = (title.equals("")
								|| link.equals("") || imageUrl.equals(""));

						if (!missingField) {
							// check exist
							if (!listNews.contains(newsObj)) {
								// Appended in onPostExecute, so each new page lands below the
								// previous ones in page order.
								listTmp.add(newsObj);
							}
						}
					}

				}
				result = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Checked again because listNews may have gained the same items after doInBackground
			// compared them, for example from an update that finished in between.
			for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);
			// top news

			if (featureNewsObj != null) {
				activity.featureTitle.setText(featureNewsObj.getTitle());
				imageLoader.displayImage(featureNewsObj.getIntroImage(),
						activity.imageFeature);
			}

			// news
			ICTNewsAdapter newsAdapter = new ICTNewsAdapter(activity,
					R.layout.item_grid_view, listNews);
			activity.gridView.setAdapter(newsAdapter);
			newsAdapter.notifyDataSetChanged();

			// Restores the grid near where the user had scrolled, since setting a new adapter
			// resets the scroll position.
			activity.gridView.setSelection(activity.position);
			if (firstLoad)
				activity.progressBar.setVisibility(View.GONE);
			activity.progressBarGridView.setVisibility(View.GONE);
			// Ads are requested after every page this task loads, not only the first.
			activity.loadAds();
			firstLoad = false;

		}
	}

}
