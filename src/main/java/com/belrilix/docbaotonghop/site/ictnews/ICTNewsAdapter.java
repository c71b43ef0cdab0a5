/*
 * Binds News items to grid cells for the ICTnews screen, reusing cell views through a ViewHolder
 * kept in each view's tag. Each bind sets the title, a fixed source icon, a date line and the
 * intro image. It also gives the title and the image click handlers that open the article viewer.
 * ICTNewsHomeParser builds a new adapter over its shared list after every load.
 */
package com.belrilix.docbaotonghop.site.ictnews;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.model.News;
import com.belrilix.docbaotonghop.news.ICTNewsViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ICTNewsAdapter extends ArrayAdapter<News> {

	int layoutID;
	public List<News> listNews;
	LayoutInflater inflater = null;
	private Activity context;

	public ICTNewsAdapter(Activity context, int layoutID, List<News> listNews) {
		super(context, layoutID, listNews);

		this.layoutID = layoutID;
		this.listNews = listNews;
		this.context = context;
		inflater = context.getLayoutInflater();

		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			// The holder caches the four child lookups, so recycled views skip findViewById.
			convertView = inflater.inflate(layoutID, null);
			holder = new ViewHolder();

			holder.introImage = (ImageView) convertView
					.findViewById(R.id.intro_image);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.dateNews = (TextView) convertView
					.findViewById(R.id.date_news);
			holder.sourceNews = ((ImageView) convertView
					.findViewById(R.id.source_news));
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final News item = getItem(position);
		if (item != null) {

			holder.title.setText(item.getTitle());
      holder.sourceNews.setImageResource(R.drawable.ict);

			// Reset to visible because a recycled cell may have been hidden by an earlier item
			// with no date.
			holder.dateNews.setVisibility(View.VISIBLE);
			if (item.getDate() != null) {
				// time ago
				long now = System.currentTimeMillis();
				// A real date wins over the stored time-ago text. It is measured against the clock
				// at bind time, with seconds as the smallest unit, so the same item can read
				// differently on later binds.
				CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(item
						.getDate().getTime(), now, DateUtils.SECOND_IN_MILLIS);
				holder.dateNews.setText(timeAgo);

			} else if (item.getTimeAgo() != null)
				holder.dateNews.setText(item.getTimeAgo());
			else
				holder.dateNews.setVisibility(View.GONE);

			// animation
			Animation animation = AnimationUtils.loadAnimation(context,
					R.anim.news_animate);

			// image
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(item.getIntroImage(), holder.introImage);
			// Restarts on every bind, including when a cell is recycled during scrolling.
			holder.introImage.startAnimation(animation);

		}

		// Listeners are set on every bind, not only on inflation, so a recycled cell opens its
		// current item rather than the one it first showed.
		holder.title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ICTNewsViewActivity.class);

				intent.putExtra("title", item.getTitle());
				intent.putExtra("link", item.getLink());
				context.startActivity(intent);

			}
		});

		holder.introImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ICTNewsViewActivity.class);

				intent.putExtra("title", item.getTitle());
				intent.putExtra("link", item.getLink());
				context.startActivity(intent);

			}
		});

		return convertView;
	}

	class ViewHolder {
		ImageView introImage;
		TextView title;
		TextView dateNews;
		ImageView sourceNews;
	}

}
