/*
 * Binds News items to grid cells of the given layout. Each cell shows a title, a time label and an
 * intro image, and tapping the title or the image opens TinhTeViewActivity for that item. The
 * adapter is backed directly by the list passed in, so changes to that list show up after
 * notifyDataSetChanged.
 */
package com.belrilix.docbaotonghop.site.tinhte;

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
import com.belrilix.docbaotonghop.news.TinhTeViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TinhTeAdapter extends ArrayAdapter<News> {
    /**
     * This is the same list object handed to ArrayAdapter, so the parser's later additions appear
     * here without copying.
     */
    public List<News> listNews;
    LayoutInflater inflater = null;
    int layoutID;
    private Activity context;

    public TinhTeAdapter(Activity context, int layoutID, List<News> listNews) {
        super(context, layoutID, listNews);
        this.layoutID = layoutID;
        this.listNews = listNews;
        this.context = context;
        inflater = context.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycles cells. A view is inflated and its children cached in a ViewHolder only when no
        // old view is passed in.
        if (convertView == null) {
            convertView = inflater.inflate(layoutID, null);
            holder = new ViewHolder();
            holder.introImage = (ImageView) convertView.findViewById(R.id.intro_image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.dateNews = (TextView) convertView.findViewById(R.id.date_news);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final News item = getItem(position);
        if (item != null) {
            holder.title.setText(item.getTitle());
            // Reset to visible because a recycled cell may have been hidden for an earlier item
            // that had no time.
            holder.dateNews.setVisibility(View.VISIBLE);
            // The time label has a priority order: a Date becomes relative text such as "5 minutes
            // ago", otherwise the scraped timeAgo string is used, otherwise the label is hidden.
            // Items built by the parser have a null date, so they show timeAgo.
            if (item.getDate() != null) {
                CharSequence date = DateUtils.getRelativeTimeSpanString(item.getDate().getTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                holder.dateNews.setText(date);
            } else if (item.getTimeAgo() != null) {
                holder.dateNews.setText(item.getTimeAgo());
            } else {
                holder.dateNews.setVisibility(View.GONE);
            }
            // The animation is loaded and played on every bind, including when a recycled cell is
            // reused during scrolling.
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.news_animate);
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(item.getIntroImage(), holder.introImage);
            holder.introImage.startAnimation(animation);
        }
        // Both listeners send the same three extras. duration carries the scraped timeAgo text,
        // not the Date.
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, TinhTeViewActivity.class);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("link", item.getLink());
                intent.putExtra("duration",item.getTimeAgo());
                context.startActivity(intent);
            }
        });
        holder.introImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //open news details
                Intent intent = new Intent(context, TinhTeViewActivity.class);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("link", item.getLink());
                intent.putExtra("duration",item.getTimeAgo());
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Caches a cell's child views so that findViewById runs only when the cell is first inflated.
     */
    class ViewHolder {
        TextView title;
        TextView dateNews;
        ImageView introImage;
    }
}
