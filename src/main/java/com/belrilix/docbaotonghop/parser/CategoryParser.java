/*
 * Scrapes article listings for one category from several news sites with jsoup and shows them in
 * the grid of NewsByCategoryActivity. The constructor starts GetHomeFeatured. That task fetches
 * the first category link, pulls out one featured item, shows it, and then starts the list parser
 * for the same source, which can reuse the page already fetched. getNews chooses a per-site
 * AsyncTask from the host found in a link and builds that site's page or date URL. Each task
 * parses in doInBackground into its own listTmp, then in onPostExecute, on the UI thread, merges
 * it into the shared listNews and binds a new NewsAdapter. The flags firstLoad and update,
 * together with the activity's loadingMore and position, control the spinners, scroll restoring
 * and the next "see more" load.
 */
package com.belrilix.docbaotonghop.parser;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belrilix.docbaotonghop.Const;
import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.Util;
import com.belrilix.docbaotonghop.adapter.NewsAdapter;
import com.belrilix.docbaotonghop.model.News;
import com.belrilix.docbaotonghop.view.NewsByCategoryActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This class is used to get news and other information in each category
 * 
 * Generally, it contains a lot of nested classes, each class corresponding to
 * each source we parse from. It is used to get all data useful for a category such as featured news or a list of news and show them in NewsByCategoryActivity.
 */
public class CategoryParser {
	/**
	 * firstLoad stays true until the first list task finishes. After that, tasks show the grid
	 * spinner and clear loadingMore while they run. update is set by updateFeatureNewsCategory
	 * and cleared by NewsByCategoryActivity when scrolling starts the next load; while it is
	 * true, list tasks do not restore the saved grid position.
	 */
	public boolean firstLoad = true, update;
	/**
	 * Only index 0 is read to choose the featured source and its list parser. The whole array is
	 * handed to that parser, which reads only its first element.
	 */
	String[] linkCategoryHome;
	/**
	 * Shared result list behind every NewsAdapter built here. Tasks add to it only in
	 * onPostExecute, on the UI thread, and never remove from it, so pages pile up in the order
	 * their tasks finish.
	 */
	ArrayList<News> listNews;
	/**
	 * Set only when GetHomeFeatured finds a featured element. Otherwise it keeps its earlier
	 * value, which is still copied to the activity.
	 */
	News featureNewsObj;
	/**
	 * Parsed pages, one per site. thanhnien, bongda and tinhte carry over between tasks:
	 * GetHomeFeatured fills them, and the list task reuses them when its link has no digit.
	 */
	Document thanhnien, dantri, tuoitre, bongda, vnexpress,
			vietnamnet, bongdaplus, cafef, techrum, tinhte, ictnews, genk;
	/**
	 * Every view access casts this to NewsByCategoryActivity, so the constructor must receive that
	 * activity type or the first task fails with a ClassCastException.
	 */
	AppCompatActivity activity;
	/**
	 * Items whose title equals this are dropped by the thanhnien, vnexpress and vietnamnet
	 * parsers.
	 */
	String titleFeatureCat;

	/**
	 * Because the featured task is started here, the first list load only begins from its
	 * onPostExecute, after the featured page has been parsed.
	 */
	public CategoryParser(AppCompatActivity activity, String[] link) {
		linkCategoryHome = link;
		this.activity = activity;
		listNews = new ArrayList<>();
		GetHomeFeatured getHomeData = new GetHomeFeatured();
		// THREAD_POOL_EXECUTOR runs this in parallel with tasks later started by getNews, instead
		// of queuing it on AsyncTask's serial default executor.
		getHomeData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * This method is the controller, used to get news of one source of the
	 * category. After getting data, its sub class will insert those data into
	 * listNews.
	 * @param linkLocal
	 *            The links of the category we get data from
	 * @param pos
	 *            index of the source we get data from
	 * @param page
	 *            the page number which is used to get deeply in the category
	 * @param date
	 *            In case the source is Tuoi tre and Bong da plus, we need a
	 *            date to go back in one whole day
	 */
	public void getNews(String[] linkLocal, int pos, int page, Date date) {
		((NewsByCategoryActivity) activity).gridView.setNumColumns(2);

		// The grid has just been set to two columns, and only the tinhte and techrum branches
		// switch it to one. Each branch matches its host with indexOf > 0, so the host must appear
		// after the first character of the link. A link that matches no branch, such as one on
		// bongda.com.vn, starts no task at all.
		Log.d("getpagenumber", page + "");
		if (linkLocal[pos].indexOf("thanhnien.vn") > 0) {
			String paramsGoToThanhNien = linkLocal[pos];
			// Page 1 uses the link unchanged. Page 3 becomes link + "/trang-3.html", which
			// contains a digit, so GetDataThanhNien fetches it instead of reusing the cached page.
			if (page != 1) {
				paramsGoToThanhNien = linkLocal[pos] + "/trang-" + page
						+ ".html";
			}
			String[] paramThanhNien = { paramsGoToThanhNien };
			Log.d("paramsthanhnien", paramThanhNien[0]);
			GetDataThanhNien getThanhNien = new GetDataThanhNien();
			getThanhNien.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					paramThanhNien);
		} else if (linkLocal[pos].indexOf("vnexpress.net") > 0) {
			String paramVnexpress = linkLocal[pos];
			// Page 2 gives link + "/page/2.html"; page 1 leaves the link as it is.
			if (page != 1)
				paramVnexpress += "/page/" + page + ".html";
			String[] linkVnexpress = { paramVnexpress };
			GetDataVnexpress getVnexpress = new GetDataVnexpress();
			getVnexpress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					linkVnexpress);
		} else if (linkLocal[pos].indexOf("tuoitre.vn") > 0) {
			// This source is paged by day rather than by page number, so page is ignored here and
			// date alone shapes the URL.
			String paramTuoiTre = linkLocal[pos];

			// Hour, minute and second are set to zero to get the start of today, which date is
			// compared with below.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 00);
			cal.set(Calendar.MINUTE, 00);
			cal.set(Calendar.SECOND, 00);
			Date currentDate = cal.getTime();

			DateFormat dateFormat = new SimpleDateFormat("d-M-yyyy");
			Log.d("datecompare", date.toString() + "---"
					+ currentDate.toString());
			// Only a date different from that start of today adds "/?to=". The "d-M-yyyy" pattern
			// writes day and month without zero padding. Otherwise the plain link is requested.
			if (date.compareTo(currentDate) != 0)
				paramTuoiTre += "/?to=" + dateFormat.format(date.getTime());
			String[] linkTuoiTre = { paramTuoiTre };
			GetDataTuoiTre getTuoiTre = new GetDataTuoiTre();
			getTuoiTre.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					linkTuoiTre);
		} else if (linkLocal[pos].indexOf("vietnamnet.vn") > 0) {
			String paramVietnamnet = linkLocal[pos];
			// No slash is added before "trang", so for page 2 to give link + "trang2/index.html"
			// the link must already end with "/".
			if (page != 1)
				paramVietnamnet += "trang" + page + "/index.html";
			String[] linkVietnamnet = { paramVietnamnet };
			GetDataVietnamnet getVietnamnet = new GetDataVietnamnet();
			getVietnamnet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					linkVietnamnet);
		} else if (linkLocal[pos].indexOf("bongdaplus.vn") > 0) {
			// As with tuoitre, this source is paged by date and page is ignored.
			String paramBongdaPlus = linkLocal[pos];

			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 00);
			cal.set(Calendar.MINUTE, 00);
			cal.set(Calendar.SECOND, 00);
			Date currentDate = cal.getTime();

			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
			Log.d("datecompare", date.toString() + "---"
					+ currentDate.toString());
			// For a day other than today, the path gets "/yyyy/MM/dd" appended.
			if (date.compareTo(currentDate) != 0) {
				paramBongdaPlus += "/" + dateFormat.format(date.getTime());
			}
			// The second element always holds the requested day as yyyy/MM/dd, even for today.
			// GetDataBongDaPlus prefixes it to each item's time-only text to build a full date.
			String[] linkBongdaPlus = { paramBongdaPlus,
					dateFormat.format(date) };
			GetDataBongDaPlus getbongdaPlus = new GetDataBongDaPlus();
			getbongdaPlus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					linkBongdaPlus);
		} else if (linkLocal[pos].indexOf("tinhte.vn") > 0) {
			((NewsByCategoryActivity) activity).gridView.setNumColumns(1);
			String paramTinhTe = linkLocal[pos];
			// Page 2 appends "/page-2". The digit makes GetDataTinhTe fetch that page itself and
			// keep its first thread.
			if (page != 1)
				paramTinhTe += "/page-" + page;
			String[] linkTinhTe = { paramTinhTe };
			GetDataTinhTe getdatatinhte = new GetDataTinhTe();
			getdatatinhte.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					linkTinhTe);
		} else if (linkLocal[pos].indexOf("techrum.vn") > 0) {
			((NewsByCategoryActivity) activity).gridView.setNumColumns(1);
			String paramTechrum = linkLocal[pos];
			// Page 2 appends "/?page=2"; page 1 keeps the category link.
			if (page != 1)
				paramTechrum += "/?page=" + page;
			String[] linkTechrum = { paramTechrum };
			GetDataTechrum getdataTechrum = new GetDataTechrum();
			getdataTechrum.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					linkTechrum);
		}
	}

	/**
	 * This method is used to reload the featured news of the category
	 */
	public void updateFeatureNewsCategory() {
		// update is set before the task starts so that GetHomeFeatured shows the grid spinner and
		// list tasks skip restoring the saved position until the activity clears the flag.
		update = true;
		GetHomeFeatured getHomeData = new GetHomeFeatured();
		getHomeData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * This method reloads the first page of every link of this category for
	 * the current day
	 *
	 * @param link array of link of this category
	 */
	public void updateNewsCategory(String[] link) {
		// Every link is reloaded as page 1 with today's start, so the dated sources fetch their
		// plain link. The contains() checks in each task stop items already in listNews from being
		// added again.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 00);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		for (int i = 0; i < link.length; i++) {
			getNews(link, i, 1, cal.getTime());
		}
	}

	/*************************************/
	/************** HOME *****************/
	/*************************************/
	/*
	 * Class GetHomeFeatured is used to get the featured news of the category
	 * on a background thread. After that, it starts the parser of the list
	 * of news for the same source.
	 */
	public class GetHomeFeatured extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The column count follows the first link only: one column for tinhte, two for any
			// other host.
			if (linkCategoryHome[0].indexOf("tinhte.vn") > 0) {
				((NewsByCategoryActivity) activity).gridView.setNumColumns(1);
			} else {
				((NewsByCategoryActivity) activity).gridView.setNumColumns(2);
			}

			// The grid spinner is shown only on a refresh. On the first load the activity's own
			// progressBar is showing, and onPostExecute hides it.
			if (update == true)
				((NewsByCategoryActivity) activity).progressBarGridView
						.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... nothing) {
			try {
				// Only three hosts have a featured parser. For any other first link,
				// featureNewsObj keeps its old value and onPostExecute starts no list task.
				if (linkCategoryHome[0].indexOf("thanhnien.vn") > 0) {
					thanhnien = Util.connectToSite(linkCategoryHome[0]);
					Elements newsBlock = thanhnien
							.select(".subcate-highlight-ctn article");

					Element news = newsBlock.first();
					if (news != null) {
						String title = news.select("h2").text();
						// abs:href resolves the link against the page URL. A block with no anchor
						// or image throws a NullPointerException, which the catch below absorbs,
						// and the activity field is then not updated.
						String url = news.select("a").first().attr("abs:href");
						String introImage = news.select("img").first()
								.absUrl("src");
						featureNewsObj = new News(title, introImage, url, null,
								Const.S_THANHNIEN);
					}

				} else if (linkCategoryHome[0].indexOf("bongda.com.vn") > 0) {
					bongda = Util.connectToSite(linkCategoryHome[0]);
					Elements newsBlock = bongda.select(".thumb630x330");
					Element news = newsBlock.first();
					if (news != null) {
						String title = news.select("h1").text();
						String url = news.select("a").first().attr("abs:href");
						String introImage = news.select("img").first()
								.attr("data-src");
						featureNewsObj = new News(title, introImage, url, null,
								Const.S_BONGDA);
					}
				}
				else if (linkCategoryHome[0].indexOf("tinhte.vn") > 0) {
					tinhte = Util.connectToSite(linkCategoryHome[0]);
					Elements newsBlock = tinhte.select(".thread");
					Element news = newsBlock.first();
					if (news != null) {
						Element newsImg = news.select(".thread-image img").first();
						if (newsImg != null) {
							String title = news.select(".thread-title").text();
							String url = news.select("a").first().attr("abs:href");
							String introImage = newsImg.attr("style");
							// The style text is kept from index 16 up to, but not including, its
							// last ')'. A shorter string, or one without ')', throws and ends the
							// try.
							introImage = introImage.substring(16,introImage.lastIndexOf(")"));
							featureNewsObj = new News(title, introImage, url, null,
									Const.S_TINHTE);
						}
					}
				}
				((NewsByCategoryActivity) activity).featureNewsHomeObj = featureNewsObj;
			} catch (Exception e) {
				// Any network or parse failure is only printed. onPostExecute still runs and still
				// starts the list task, which then works on whatever Document was left.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			((NewsByCategoryActivity) activity).progressBar
					.setVisibility(View.GONE);
			// show feature news
			if (featureNewsObj != null) {
				((NewsByCategoryActivity) activity).featureTitle
						.setText(featureNewsObj.getTitle());
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(featureNewsObj.getIntroImage(),
						((NewsByCategoryActivity) activity).imageFeature);
			}

			// The list parser starts only now so the thanhnien, bongda and tinhte tasks can reuse
			// the Document fields filled in doInBackground. Passing linkCategoryHome means only
			// its first link is parsed.
			if (linkCategoryHome[0].indexOf("thanhnien.vn") > 0) {
				GetDataThanhNien getThanhNien = new GetDataThanhNien();
				getThanhNien.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						linkCategoryHome);
			} else if (linkCategoryHome[0].indexOf("bongda.com.vn") > 0) {
				GetDataBongDa getdatabongda = new GetDataBongDa();
				getdatabongda.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						linkCategoryHome);
			}
			else if (linkCategoryHome[0].indexOf("tinhte.vn") > 0) {
				GetDataTinhTe getdatatinhte = new GetDataTinhTe();
				getdatatinhte.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						linkCategoryHome);
			}
		}
	}

	/*
	 * Class GetDataThanhNien parses the web content in a category page of
	 * thanhnien.vn. The first load and the following loads ("see more") are
	 * told apart by firstLoad.
	 * The other classes do the same thing for their own source.
	 */
	public class GetDataThanhNien extends AsyncTask<String, Void, Void> {
		/**
		 * Filled on the background thread and read only in onPostExecute, so listNews itself is
		 * never written off the UI thread.
		 */
		ArrayList<News> listTmp = new ArrayList<News>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// On the first load the activity's own progress bar is visible. On later loads,
			// loadingMore is turned off so scrolling cannot start another load while this one
			// runs.
			if (firstLoad == false) {
				((NewsByCategoryActivity) activity).loadingMore = false;
				((NewsByCategoryActivity) activity).progressBarGridView.setVisibility(View.VISIBLE);
			}

		}

		@Override
		protected Void doInBackground(String... link) {
			try {
				// A link is fetched only if it contains a digit. A plain category link reuses the
				// Document fetched by GetHomeFeatured, which therefore has to have run first.
				if (link[0].matches(".*\\d+.*")) {
					thanhnien = Util.connectToSite(link[0]);
				}
				Log.d("thanhnienlink", link[0]);
				Elements newsBlock = thanhnien.select(".list-article");
				for (Element news : newsBlock) {
					Element newsimg = news.select("img").first();
					if (newsimg != null) {
						// get title
						String title = news.select("h2").text();
						title = Util.shortTitle(title);

						// get url
						String url = news.select("a").first().attr("abs:href");
						String urlimage = newsimg.absUrl("src");
						// get date
						String date = news.select("time").text();
						DateFormat dateFormat = new SimpleDateFormat(
								"HH:mm, dd/MM/yyyy");
						// Text that does not match "HH:mm, dd/MM/yyyy" throws a ParseException.
						// That ends the whole loop, but items already in listTmp are kept.
						Date pubdate = dateFormat.parse(date);
						News newsobj = new News(title, urlimage, url,
								pubdate, Const.S_THANHNIEN);
						// Items with an empty title, link or image, or with the featured title,
						// are dropped. contains() compares against listNews as it stands on this
						// thread, using News equality.
						if (!(title.equals("")) && !(url.equals(""))
								&& !(urlimage.equals("")) && !(title.equals(titleFeatureCat)))
							if (!listNews.contains(newsobj)) {
								listTmp.add(newsobj);
							}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The duplicate check runs again because another source's task may have added the same
			// item since doInBackground ran.
			for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);
			// A new adapter is built on every load, which resets the grid. setSelection below
			// returns it to the position the activity saved.
			NewsAdapter adapter = new NewsAdapter(activity, R.layout.item_grid_view,
					listNews);
			((NewsByCategoryActivity) activity).gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			// During a refresh the saved position is not restored, so the grid stays where the
			// adapter reset left it.
			if (update == false)
				((NewsByCategoryActivity) activity).gridView.setSelection(
						((NewsByCategoryActivity) activity).position);
			// The grid spinner is hidden only on loads that showed it, matching the check in
			// onPreExecute.
			if (firstLoad == false)
				((NewsByCategoryActivity) activity).progressBarGridView.setVisibility(View.GONE);
			((NewsByCategoryActivity) activity).loadingMore = true;
			// Once this is cleared, every later task from any source treats itself as a "see more"
			// load.
			firstLoad = false;
		}
	}

	public class GetDataBongDa extends AsyncTask<String, Void, Void> {
		ArrayList<News> listTmp = new ArrayList<News>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (firstLoad == false) {
				((NewsByCategoryActivity) activity).loadingMore = false;
				((NewsByCategoryActivity) activity).progressBarGridView.setVisibility(View.VISIBLE);
			}

		}

		@Override
		protected Void doInBackground(String... link) {
			// Same digit rule as GetDataThanhNien: without a digit, the bongda Document from
			// GetHomeFeatured is parsed.
			if (link[0].matches(".*\\d+.*")) {
				bongda = Util.connectToSite(link[0]);
			}
			Log.d("bongda", "go to bongda" + link[0]);
			try {
				Elements newsBlock = bongda.select(".list_top_news li");
				for (int i = 0; i < newsBlock.size(); i++) {
					Element news = newsBlock.get(i);
					Element newsImg = news.select("img").first();
					if (newsImg != null) {
						String title = news.select("h2").text();
						String url = news.select("a").first().attr("abs:href");
						String urlImage = newsImg.absUrl("src");
						Log.d("inloop", i + title + "#" + url + "#" + urlImage);
						// This source gives no date, so pubdate is null.
						News newsObj = new News(title, urlImage, url, null, Const.S_BONGDA);
						if (!title.equals("") && !url.equals("")
								&& !urlImage.equals(""))
							if (!listNews.contains(newsObj)) {
								listTmp.add(newsObj);
							}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);
			NewsAdapter adapter = new NewsAdapter(activity, R.layout.item_grid_view,
					listNews);
			((NewsByCategoryActivity) activity).gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			if (update == false)
				((NewsByCategoryActivity) activity).gridView.setSelection(
						((NewsByCategoryActivity) activity).position);
			if (firstLoad == false)
				((NewsByCategoryActivity) activity).progressBarGridView.setVisibility(View.GONE);
			((NewsByCategoryActivity) activity).loadingMore = true;
			firstLoad = false;
		}
	}

	public class GetDataTuoiTre extends AsyncTask<String, Void, Void> {
		ArrayList<News> listTmp = new ArrayList<News>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (firstLoad == false) {
				((NewsByCategoryActivity) activity).loadingMore = false;
				((NewsByCategoryActivity) activity).progressBarGridView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(String... link) {
			Log.d("tuoitrelink", link[0]);
			// Always fetched, because GetHomeFeatured never loads this source.
			tuoitre = Util.connectToSite(link[0]);
			try {
				Elements newsBlock = tuoitre.select("div.block-left ");
				for (Element news : newsBlock) {
					Element newsimg = news.select("img").first();
					if (newsimg != null) {
						String title = news.select("h3 a").text();
						title = Util.shortTitle(title);

						// get url
						String url = news.select("a").first().attr("href");

						String urlimage = newsimg.absUrl("src");
						String date = news.select(".date-1").text();
						// When '-' appears after index 0, the text is cut one character before it,
						// leaving what "dd/MM/yyyy HH:mm" must parse. A failed parse ends the loop
						// through the catch.
						if (date.length() > 0 && date.indexOf("-") > 0)
							date = date.substring(0, date.indexOf("-") - 1);
						DateFormat dateFormat = new SimpleDateFormat(
								"dd/MM/yyyy HH:mm");
						News newsobj = new News(title, urlimage, url,
								dateFormat.parse(date), Const.S_TUOITRE);
						if (!(title.equals("")) && !(url.equals(""))
								&& !(urlimage.equals("")))
							if (!listNews.contains(newsobj)) {
								listTmp.add(newsobj);
							}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);

			NewsAdapter adapter = new NewsAdapter(activity, R.layout.item_grid_view,
					listNews);
			((NewsByCategoryActivity) activity).gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			if (update == false)
				((NewsByCategoryActivity) activity).gridView.setSelection(
						((NewsByCategoryActivity) activity).position);
			if (firstLoad == false)
				((NewsByCategoryActivity) activity).progressBarGridView.setVisibility(View.GONE);
			((NewsByCategoryActivity) activity).loadingMore = true;
			firstLoad = false;
		}
	}

	public class GetDataVnexpress extends AsyncTask<String, Void, Void> {
		ArrayList<News> listTmp = new ArrayList<News>();

		/**
		 * Stored in doInBackground so onPostExecute can check which link this task loaded.
		 */
		private String linkLocal;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (firstLoad == false) {
				((NewsByCategoryActivity) activity).loadingMore = false;
				((NewsByCategoryActivity) activity).progressBarGridView.setVisibility(View.VISIBLE);
			}

		}

		@Override
		protected Void doInBackground(String... link) {
			linkLocal = link[0];
			vnexpress = Util.connectToSite(link[0]);
			try {
				Elements newsBlock = vnexpress.select(".list_news li");
				for (Element news : newsBlock) {
					
					// skip slideshow and video items
					Element VneRemoveSlide = news.select(".icon_title_4")
							.first();
					Element VneRemoveVideo = news.select(".icon_title_2")
							.first();
					Element VneRemoveSlideVideo = news.select(".icon_title_6")
							.first();
					// Only items carrying none of the three icon classes are parsed.
					if (VneRemoveSlide == null && VneRemoveVideo == null
							&& VneRemoveSlideVideo == null) {
						
						Element newsimg = news.select(".thumb img").first();
						if (newsimg != null) {
							
							String title = news.select(".title_news a").text();
							title = Util.shortTitle(title);
							
							// get url
							String url = news.select("a").first().attr("href");
							String urlimage = newsimg.absUrl("src");
							
							News newsObj = new News(title, urlimage, url, null,
									Const.S_VNEXPRESS);
							// Same filter as thanhnien: non-empty title, link and image, and not
							// the featured title.
							if (!(title.equals("")) && !(url.equals(""))
									&& !(urlimage.equals(""))
									&& !(title.equals(titleFeatureCat)))
								if (!listNews.contains(newsObj)) {
									listTmp.add(newsObj);
								}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);
			NewsAdapter adapter = new NewsAdapter(activity, R.layout.item_grid_view,
					listNews);
			((NewsByCategoryActivity) activity).gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			if (update == false)
				((NewsByCategoryActivity) activity).gridView.setSelection(
						((NewsByCategoryActivity) activity).position);
			if (firstLoad == false)
				((NewsByCategoryActivity) activity).progressBarGridView.setVisibility(View.GONE);
			((NewsByCategoryActivity) activity).loadingMore = true;
			firstLoad = false;

			// On a refresh, only the task whose link contains the host prefix tested here scrolls
			// to the top and shows the toast. Other vnexpress links finish without it.
			if (update == true && linkLocal.indexOf("http://thethao.vnexpress.net") >= 0) {
				((NewsByCategoryActivity) activity).progressBarGridView
						.setVisibility(View.GONE);
				((NewsByCategoryActivity) activity).gridView
						.smoothScrollToPosition(0);

				Toast.makeText(activity,
						"Đã cập nhật tin tức mới nhất",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public class GetDataVietnamnet extends AsyncTask<String, Void, Void> {
		ArrayList<News> listTmp = new ArrayList<News>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (firstLoad == false) {
				((NewsByCategoryActivity) activity).loadingMore = false;
				((NewsByCategoryActivity) activity).progressBarGridView.setVisibility(View.VISIBLE);
			}

		}

		@Override
		protected Void doInBackground(String... link) {
			// Always fetched; this source has no featured page to reuse.
			vietnamnet = Util.connectToSite(link[0]);

			Log.d("vietnamnet", "go to vietnamnet" + link[0]);
			try {
				Elements newsBlock = vietnamnet.select(".ListArticle .item");
				Log.d("sizevietnamnet", newsBlock.size() + "");
				for (Element news : newsBlock) {
					Element newsimg = news.select("img").first();
					if (newsimg != null) {
						String title = news.select("h3 a").text();
						title = Util.shortTitle(title);

						// get url
						String url = news.select("a").first().attr("abs:href");
						String urlimage = newsimg.absUrl("src");
						String date = news.select(".date").text();
						// relative times ("... trước") only carry the hour, so add today's date
						if (date.indexOf("trước") > 0) {
							// If no .red element exists, time is null and the loop ends in the
							// catch.
							Element time = news.select(".red").first();
							DateFormat dft = new SimpleDateFormat("dd/MM/yyyy");
							date = time.text().trim() + " | "
									+ dft.format(new Date());
						}
						// Both cases end in this pattern. For example, .red text "08:15" becomes
						// "08:15 | " followed by today's dd/MM/yyyy.
						DateFormat dateFormat = new SimpleDateFormat(
								"HH:mm | dd/MM/yyyy");
						Date pubdate = dateFormat.parse(date);

						News newsobj = new News(title, urlimage, url,
								pubdate, Const.S_VIETNAMNET);
						if (!(title.equals("")) && !(title.equals(titleFeatureCat)) && !(url.equals(""))
								&& !(urlimage.equals("")))
							if (!listNews.contains(newsobj)) {
								listTmp.add(newsobj);
							}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);
			NewsAdapter adapter = new NewsAdapter(activity, R.layout.item_grid_view,
					listNews);
			((NewsByCategoryActivity) activity).gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			if (update == false)
				((NewsByCategoryActivity) activity).gridView.setSelection(
						((NewsByCategoryActivity) activity).position);
			if (firstLoad == false)
				((NewsByCategoryActivity) activity).progressBarGridView.setVisibility(View.GONE);
			((NewsByCategoryActivity) activity).loadingMore = true;
			firstLoad = false;

			// Unlike vnexpress, every vietnamnet task that finishes during an update scrolls to
			// the top and shows the toast.
			if (update == true) {
				((NewsByCategoryActivity) activity).progressBarGridView
						.setVisibility(View.GONE);
				((NewsByCategoryActivity) activity).gridView
						.smoothScrollToPosition(0);

				Toast.makeText(activity,
						"Đã cập nhật tin tức mới nhất",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public class GetDataBongDaPlus extends AsyncTask<String, Void, Void> {
		ArrayList<News> listTmp = new ArrayList<News>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (firstLoad == false) {
				((NewsByCategoryActivity) activity).loadingMore = false;
				((NewsByCategoryActivity) activity).progressBarGridView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(String... link) {
			Log.d("bongdaplus", link[0]);
			bongdaplus = Util.connectToSite(link[0]);
			// link[1] is the day string built by getNews. A call with a single element throws
			// before the try is reached.
			String datePara = link[1];
			try {
				Elements newsBlock = bongdaplus.select(".lst li");
				for (Element news : newsBlock) {
					Element newsimg = news.select("img").first();
					if (newsimg != null) {
						String title = news.select("a").first().text();
						title = Util.shortTitle(title);

						// get url
						String url = news.select("a").first().attr("abs:href");
						String urlimage = newsimg.absUrl("src");

						String date = news.select(".period").text();
						// When '|' is past index 0, the '|' and the three characters after it are
						// dropped and the rest is kept as the time.
						if (date.indexOf("|") > 0)
							date = date.substring(date.indexOf("|") + 4,
									date.length());
						// the page only shows the time, so prepend the requested day
						date = datePara + " " + date;
						// datePara plus the time must fit "yyyy/MM/dd HH:mm", or the parse throws
						// and stops the loop.
						DateFormat dateFormat = new SimpleDateFormat(
								"yyyy/MM/dd HH:mm");
						News newsobj = new News(title, urlimage, url,
								dateFormat.parse(date), Const.S_BONGDAPLUS);
						if (!(title.equals("")) && !(url.equals(""))
								&& !(urlimage.equals("")))
							if (!listNews.contains(newsobj)) {
								listTmp.add(newsobj);
							}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);
			NewsAdapter adapter = new NewsAdapter(activity, R.layout.item_grid_view,
					listNews);
			((NewsByCategoryActivity) activity).gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			if (update == false)
				((NewsByCategoryActivity) activity).gridView.setSelection(
						((NewsByCategoryActivity) activity).position);
			if (firstLoad == false)
				((NewsByCategoryActivity) activity).progressBarGridView.setVisibility(View.GONE);
			((NewsByCategoryActivity) activity).loadingMore = true;
			firstLoad = false;
		}
	}

	public class GetDataTinhTe extends AsyncTask<String, Void, Void> {
		ArrayList<News> listTmp = new ArrayList<News>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (firstLoad == false) {
				((NewsByCategoryActivity) activity).loadingMore = false;
				((NewsByCategoryActivity) activity).progressBarGridView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(String... link) {
			// the first thread of an already loaded page is the featured one
			int j =1;
			Log.d("tinhte",link[0]);
			// j becomes 0 only when the page is fetched here. The reused home page starts at index
			// 1.
			if (link[0].matches(".*\\d+.*")){
                tinhte = Util.connectToSite(link[0]);j=0;}
			try {
				Elements newsBlock = tinhte.select(".thread");
				for (int i=j; i< newsBlock.size(); i++) {
					Element news = newsBlock.get(i);
					Element newsimg = news.select(".thread-image img").first();
					if (newsimg != null) {
						String title = news.select(".thread-title").text();

						// get url
						String url = news.select("a").first().attr("abs:href");
						String urlimage = newsimg.attr("style");
						// Same cut as the featured image: from index 16 up to, but not including,
						// the last ')'.
						urlimage = urlimage.substring(16,urlimage.lastIndexOf(")"));
						// No date is read for this source, so pubdate is null.
						News newsObj = new News(title, urlimage, url,null, Const.S_TINHTE);
						if (!(title.equals("")) && !(url.equals(""))
								&& !(urlimage.equals(""))){
							if (!listNews.contains(newsObj)) {
								listTmp.add(newsObj);
							}}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);

			NewsAdapter adapter = new NewsAdapter(activity, R.layout.item_grid_view,
					listNews);
			((NewsByCategoryActivity) activity).gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			Log.d("position tinh te", ((NewsByCategoryActivity) activity).position + "");
			if (update == false) {
				((NewsByCategoryActivity) activity).gridView.setSelection(((NewsByCategoryActivity) activity).position);
			}

			if (firstLoad == false)
				((NewsByCategoryActivity) activity).progressBarGridView.setVisibility(View.GONE);
			((NewsByCategoryActivity) activity).loadingMore = true;
			firstLoad = false;
		}
	}

	public class GetDataTechrum extends AsyncTask<String, Void, Void> {
		ArrayList<News> listTmp = new ArrayList<News>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (firstLoad == false) {
				((NewsByCategoryActivity) activity).loadingMore = false;
				((NewsByCategoryActivity) activity).progressBarGridView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(String... link) {

			Log.d("techrum", link[0]);
			// Always fetched, because GetHomeFeatured has no branch for this source.
			techrum = Util.connectToSite(link[0]);
			try {
				Elements newsBlock = techrum.select(".articleItem");
				for (int i = 0; i< newsBlock.size(); i++) {
					// The first article is skipped only while firstLoad is still true; later pages
					// keep it.
					if (i == 0 && firstLoad)
						continue;
					Element news = newsBlock.get(i);
					Element newsimg = news.select(".xStyle_main_block_div").first();
					if (newsimg != null) {
						String title = news.select(".xStyle_article_title_div").text();

						// get url
						String url = news.select("a").first().attr("abs:href");

						// the image url is inside the css background of the block
						String urlimage = newsimg.attr("style");
						// The cut starts two characters after the first '(' and drops the last
						// three characters. For "url('p.png');", '(' is at 3 and the length is 13,
						// so substring(5, 10) gives "p.png".
						urlimage = urlimage.substring(urlimage.indexOf("(") + 2,urlimage.length()-3);

						News newsObj = new News(title, urlimage, url,null, Const.S_TECHRUM);
						if (!(title.equals("")) && !(url.equals("")) && !(urlimage.equals(""))){
							if (!listNews.contains(newsObj)) {
								listTmp.add(newsObj);
							}}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			for (News news : listTmp) if (!listNews.contains(news)) listNews.add(news);
			NewsAdapter adapter = new NewsAdapter(activity, R.layout.item_grid_view,
					listNews);
			((NewsByCategoryActivity) activity).gridView.setAdapter(adapter);

			adapter.notifyDataSetChanged();
			Log.d("position techrum", ((NewsByCategoryActivity) activity).position+"");

			if (update == false)
				((NewsByCategoryActivity) activity).gridView.setSelection(((NewsByCategoryActivity) activity).position);
			if (firstLoad == false)
				((NewsByCategoryActivity) activity).progressBarGridView.setVisibility(View.GONE);
			((NewsByCategoryActivity) activity).loadingMore = true;
			firstLoad = false;

			// During an update, each techrum task scrolls the grid to the top and shows the toast
			// when it finishes.
			if (update == true) {
				((NewsByCategoryActivity) activity).progressBarGridView.setVisibility(View.GONE);
				((NewsByCategoryActivity) activity).gridView.smoothScrollToPosition(0);
				Toast.makeText(activity,"Đã cập nhật tin tức mới nhất", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
