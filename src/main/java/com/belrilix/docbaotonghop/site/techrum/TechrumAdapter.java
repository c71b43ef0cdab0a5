/*
 * Binds scraped News items to grid cells: each cell shows the intro image, the title and a date
 * line. Tapping the image or the title opens TechrumViewActivity with the item's link, title and
 * time text. Cells are recycled through a ViewHolder stored as the view's tag.
 */
package com.belrilix.docbaotonghop.site.techrum;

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
import com.belrilix.docbaotonghop.news.TechrumViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TechrumAdapter extends ArrayAdapter<News> {
    LayoutInflater inflater = null;
    public List<News> listNews;
    private Activity context;
    int layoutID;

    public TechrumAdapter(Activity context, int layoutID, List<News> objects) {
        super(context, layoutID, objects);
        this.layoutID = layoutID;
        // The parser passes its own listNews, and the same list backs the ArrayAdapter, so items
        // it adds appear after notifyDataSetChanged.
        listNews = objects;
        this.context = context;
        inflater = context.getLayoutInflater();
    }

    class ViewHolder {
        ImageView introImage;
        TextView title, dateNews;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means a new cell: inflate it and cache its child views in a holder.
        // Recycled cells reuse the cached holder, so the findViewById lookups run once per cell.
        if (convertView == null) {
            convertView = inflater.inflate(layoutID, null);
            holder = new ViewHolder();
            holder.introImage = (ImageView) convertView
                    .findViewById(R.id.intro_image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.dateNews = (TextView) convertView.findViewById(R.id.date_news);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final News item = getItem(position);
        if (item != null) {
            holder.title.setText(item.getTitle());

            // Reset to VISIBLE because a recycled cell may have been hidden by an earlier item
            // that had no date.
            holder.dateNews.setVisibility(View.VISIBLE);
            // A real date wins and is shown relative to now, with seconds as the finest unit (for
            // example "30 seconds ago"). Otherwise the scraped time text is shown as is, and with
            // neither the line is hidden.
            if (item.getDate() != null) {
                CharSequence newDate = DateUtils.getRelativeTimeSpanString(item.getDate().getTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                holder.dateNews.setText(newDate);
            } else if (item.getTimeAgo() != null) {
                holder.dateNews.setText(item.getTimeAgo());
            } else {
                holder.dateNews.setVisibility(View.GONE);
            }
            Animation animation = AnimationUtils.loadAnimation(context,
                    R.anim.news_animate);
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(item.getIntroImage(), holder.introImage);
            // The animation restarts every time a cell is bound, including when a cell is recycled
            // while scrolling.
            holder.introImage.startAnimation(animation);

        }

        // Listeners are set on every bind, so a recycled cell opens the item it now shows, not the
        // one it was built for.
        holder.title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TechrumViewActivity.class);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("link", item.getLink());
                intent.putExtra("duration", item.getTimeAgo());
                context.startActivity(intent);
            }
        });

        holder.introImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TechrumViewActivity.class);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("link", item.getLink());
                intent.putExtra("duration", item.getTimeAgo());
                context.startActivity(intent);

            }
        });

        return convertView;
    }


}
