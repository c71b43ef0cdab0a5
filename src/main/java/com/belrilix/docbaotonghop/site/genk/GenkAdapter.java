/*
 * Binds News items to grid cells: each cell shows a title, an age text and an intro image loaded
 * through Universal Image Loader. Tapping the title or the image opens GenkViewActivity with the
 * item's link. Cells are recycled through a ViewHolder kept in the view's tag.
 */
package com.belrilix.docbaotonghop.site.genk;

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
import com.belrilix.docbaotonghop.news.GenkViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GenkAdapter extends ArrayAdapter<News> {

    private Activity context;
    int layoutID;
    /**
     * ArrayAdapter uses this same list as its data, so changes the parser makes to its listNews
     * appear after notifyDataSetChanged.
     */
    public List<News> listNews;
    LayoutInflater inflater = null;

    public GenkAdapter(Activity context, int layoutID, List<News> listNews) {

        super(context, layoutID, listNews);
        this.layoutID = layoutID;
        this.listNews = listNews;
        this.context = context;

        inflater = context.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A null convertView means no recycled cell is available. A new one is inflated, and its
        // child views are looked up once and cached in the holder.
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
            // that had no age text.
            holder.dateNews.setVisibility(View.VISIBLE);
            if (item.getDate() != null) {
                // Uses the item's own date when present. SECOND_IN_MILLIS is the minimum
                // resolution, so spans are given in units no finer than seconds.
                CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(item.getDate().getTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                holder.dateNews.setText(timeAgo);
            } else if (item.getTimeAgo() != null) {
                holder.dateNews.setText(item.getTimeAgo());
            } else {
                holder.dateNews.setVisibility(View.GONE);
            }
            // The animation is loaded and started on every bind, so recycled cells replay it as
            // they scroll in.
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.news_animate);
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(item.getIntroImage(), holder.introImage);
            holder.introImage.startAnimation(animation);
        }

        // Listeners are set on every bind, not only on inflation, so a recycled cell opens the
        // item now shown in it rather than the one it was made for.
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, GenkViewActivity.class);
                intent.putExtra("link", item.getLink());
                context.startActivity(intent);
            }
        });
        holder.introImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(context, GenkViewActivity.class);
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
    }

}
