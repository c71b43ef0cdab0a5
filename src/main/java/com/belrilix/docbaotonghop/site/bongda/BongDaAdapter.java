/*
 * Renders each News item as a grid cell with an image, a title and an age label, reusing cells
 * through a ViewHolder kept in the view's tag. Tapping the image or the title opens
 * BongDaViewActivity with the item's title, link and duration. The parser builds a new instance
 * over its shared list after each fetch.
 */
package com.belrilix.docbaotonghop.site.bongda;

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
import com.belrilix.docbaotonghop.news.BongDaViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BongDaAdapter extends ArrayAdapter<News> {

    /**
     * The same list reference handed to ArrayAdapter, so getItem reads the parser's list directly.
     */
    public List<News> listNews;
    int layoutID;
    LayoutInflater inflater = null;
    private Activity context;

    public BongDaAdapter(Activity context, int layoutID, List<News> listNews) {
        super(context, layoutID, listNews);
        this.layoutID = layoutID;
        this.listNews = listNews;
        this.context = context;
        inflater = context.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflate and look up child views only when no recycled cell is given; the holder stored
        // as the tag lets later binds skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(layoutID, null);
            holder = new ViewHolder();
            holder.introImage = (ImageView) convertView.findViewById(R.id.intro_image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.dateNews = (TextView) convertView.findViewById(R.id.date_news);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        final News item = getItem(position);

        if (item != null) {
            holder.title.setText(item.getTitle());
            // Reset first, because a recycled cell may have been hidden for an earlier item with
            // no age text.
            holder.dateNews.setVisibility(View.VISIBLE);
            // Age label choice: an absolute date becomes relative text at one-second granularity
            // (for example "5 minutes ago"); otherwise the scraped timeAgo text is used; otherwise
            // the label is hidden. The parser builds items with a null date, so its items take the
            // timeAgo branch.
            if (item.getDate() != null) {
                CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(item.getDate().getTime(), System.currentTimeMillis(),
                        DateUtils.SECOND_IN_MILLIS);
                holder.dateNews.setText(timeAgo);
            } else if (item.getTimeAgo() != null) {
                holder.dateNews.setText(item.getTimeAgo());
            } else
                holder.dateNews.setVisibility(View.GONE);
            // animation
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.news_animate);

            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(item.getIntroImage(), holder.introImage);
            holder.introImage.startAnimation(animation);
        }
        // Listeners are set again on every bind, so a recycled cell opens the item it now shows,
        // not the one it was first created for.
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, BongDaViewActivity.class);
                i.putExtra("title", item.getTitle());
                i.putExtra("link", item.getLink());
                i.putExtra("duration", item.getTimeAgo());
                context.startActivity(i);
            }
        });
        holder.introImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, BongDaViewActivity.class);
                i.putExtra("title", item.getTitle());
                i.putExtra("link", item.getLink());
                i.putExtra("duration", item.getTimeAgo());
                context.startActivity(i);
            }
        });
        return convertView;
    }

    /**
     * Caches the three child views of a cell so binding avoids repeated lookups.
     */
    class ViewHolder {

        ImageView introImage;
        TextView title, dateNews;

    }
}
