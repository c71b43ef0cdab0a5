/*
 * Binds each News in the grid to a recycled cell showing its image, title and age. Tapping the
 * title or the image opens BongDaPlusViewActivity with the item's link, title and time-ago text.
 * The parser builds this adapter over its own listNews, so the grid shows that same list.
 */
package com.belrilix.docbaotonghop.site.bongdaplus;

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
import com.belrilix.docbaotonghop.news.BongDaPlusViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BongDaPlusAdapter extends ArrayAdapter<News> {
    public List<News> listNews;
    int layoutID;
    private Activity context;
    LayoutInflater inflater = null;

    public BongDaPlusAdapter(Activity context, int layoutID, List<News> listNews) {

        super(context, layoutID, listNews);
        this.layoutID = layoutID;
        this.listNews = listNews;
        this.context = context;
        inflater = context.getLayoutInflater();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A cell is inflated only when no recycled view is given. The ViewHolder stored in the tag
        // avoids repeating the findViewById lookups when the view is reused.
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
            // Visibility is reset first because a recycled cell may have been hidden by an earlier
            // item that had no date.
            holder.dateNews.setVisibility(View.VISIBLE);
            if (item.getDate() != null) {
                // A parsed date is shown relative to now; for example, an item from 90 minutes ago
                // reads 1 hour ago in English. Without a parsed date the site's own time-ago text
                // is shown, and without that the field is hidden.
                CharSequence time = DateUtils.getRelativeTimeSpanString(item.getDate().getTime(),
                        System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                holder.dateNews.setText(time);
            } else {
                if (item.getTimeAgo() != null) holder.dateNews.setText(item.getTimeAgo());
                else
                    holder.dateNews.setVisibility(View.GONE);
            }
            // The animation and the image load run on every bind, so a recycled cell replays the
            // animation each time it scrolls into view.
            Animation gridAnimation = AnimationUtils.loadAnimation(context, R.anim.news_animate);
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(item.getIntroImage(), holder.introImage);
            holder.introImage.startAnimation(gridAnimation);
        }

        // The listeners are set again on each bind so that they capture the current item, not the
        // one the recycled cell showed before.
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BongDaPlusViewActivity.class);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("link", item.getLink());
                intent.putExtra("duration", item.getTimeAgo());
                context.startActivity(intent);
            }
        });

        holder.introImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BongDaPlusViewActivity.class);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("link", item.getLink());
                intent.putExtra("duration", item.getTimeAgo());
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    class ViewHolder {
        ImageView introImage;
        TextView title, dateNews;
    }

}
