package com.belrilix.docbaotonghop.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilix.docbaotonghop.Const;
import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.model.News;
import com.belrilix.docbaotonghop.parser.FragmentHome;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * An ArrayAdapter that binds News items into rows through a ViewHolder. Each row shows the title,
 * a relative time or no date line at all, a source logo chosen by exact match against Const's
 * source names, and an intro image loaded through Universal Image Loader with an animation. A tap
 * on the title or the image asks FragmentHome.getViewNewsActivity for the activity class that fits
 * the item's source. It then starts that activity with the item's link and title as extras.
 */
public class NewsAdapter extends ArrayAdapter<News> {

    int layoutID;

    LayoutInflater inflater = null;
    /**
     * This is the same list handed to the ArrayAdapter superclass, which getItem reads from.
     */
    public List<News> listNews;
    /**
     * Holds the activity class resolved by the latest click, and is reassigned on every click.
     */
    Class view;
    private Activity context;

    public NewsAdapter(@NonNull Activity context, int layoutID, @NonNull List<News> listNews) {
        super(context, layoutID, listNews);
        this.layoutID = layoutID;
        this.listNews = listNews;
        this.context = context;
        inflater = context.getLayoutInflater();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        // A ViewHolder is created only for a freshly inflated row and stored as its tag. Recycled
        // rows skip the findViewById lookups.
        if(convertView == null) {
            convertView = inflater.inflate(layoutID, null);
            holder = new ViewHolder();
            holder.introImage = (ImageView) convertView.findViewById(R.id.intro_image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.dateNews = (TextView) convertView.findViewById(R.id.date_news);
            holder.sourceNews = (ImageView) convertView.findViewById(R.id.source_news);
            convertView.setTag(holder);
        }

        holder = (ViewHolder) convertView.getTag();

        final News item = getItem(position);

        // For a null item the row keeps the text, date and image it showed last.
        if (item != null) {

            holder.title.setText(item.getTitle());

            if(item.getDate()!=null){
                // With SECOND_IN_MILLIS as the smallest unit, an item dated 5 minutes before now
                // renders as a localized "5 minutes ago".
                CharSequence timeAgo  =  DateUtils.getRelativeTimeSpanString(item.getDate().getTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                holder.dateNews.setText(timeAgo);
                holder.dateNews.setVisibility(View.VISIBLE);
            }else{
                // GONE also frees the space of the date line, unlike INVISIBLE.
                holder.dateNews.setVisibility(View.GONE);
            }


            // The match is exact and case-sensitive. A source with no match keeps the logo the row
            // showed last.
            if(item.getSource().equals(Const.S_KENH14)){
                holder.sourceNews.setImageResource(R.drawable.kenh14);
            }else if(item.getSource().equals(Const.S_VNEXPRESS)){
                holder.sourceNews.setImageResource(R.drawable.vnexpress);
            }else if(item.getSource().equals(Const.S_DANTRI)){
                holder.sourceNews.setImageResource(R.drawable.dantri);
            }else if(item.getSource().equals(Const.S_THANHNIEN)){
                holder.sourceNews.setImageResource(R.drawable.thanh_nien);
            }else if(item.getSource().equals(Const.S_TUOITRE)){
                holder.sourceNews.setImageResource(R.drawable.tuoi_tre);
            }else  if(item.getSource().equals(Const.S_VIETNAMNET)){
                holder.sourceNews.setImageResource(R.drawable.vietnamnet);
            }else  if(item.getSource().equals(Const.S_CAFEF)){
                holder.sourceNews.setImageResource(R.drawable.cafef);
            }else  if(item.getSource().equals(Const.S_GENK)){
                holder.sourceNews.setImageResource(R.drawable.genk);
            }else  if(item.getSource().equals(Const.S_TINHTE)){
                holder.sourceNews.setImageResource(R.drawable.tinhte);
            }else  if(item.getSource().equals(Const.S_TECHRUM)){
                holder.sourceNews.setImageResource(R.drawable.techrum);
            }else  if(item.getSource().equals(Const.S_ICTNEWS)){
                holder.sourceNews.setImageResource(R.drawable.ict);
            }else  if(item.getSource().equals(Const.S_BONGDA)){
                holder.sourceNews.setImageResource(R.drawable.bongda);
            }else  if(item.getSource().equals(Const.S_BONGDAPLUS)){
                holder.sourceNews.setImageResource(R.drawable.bongdaplus);
            }else  if(item.getSource().equals(Const.S_KENH14)){
                holder.sourceNews.setImageResource(R.drawable.kenh14);
            }else  if(item.getSource().equals(Const.S_DAIKYNGUYEN)){
                holder.sourceNews.setImageResource(R.drawable.dkn);
            }else  if(item.getSource().equals(Const.S_SOHA)){
                holder.sourceNews.setImageResource(R.drawable.soha);
            }else  if(item.getSource().equals(Const.S_NLD)){
                holder.sourceNews.setImageResource(R.drawable.nld);
            }else  if(item.getSource().equals(Const.S_WTT)){
                holder.sourceNews.setImageResource(R.drawable.wtt);
            }else  if(item.getSource().equals(Const.S_GENK)){
                holder.sourceNews.setImageResource(R.drawable.genk);
            }

            // Any exception from loading the animation or the image is printed, and the row is
            // still returned. One example is Universal Image Loader used before it has been
            // initialized.
            try {
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.news_animate);
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(item.getIntroImage(), holder.introImage);
                holder.introImage.startAnimation(animation);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Each bind sets a new listener that replaces the old one, so a recycled row opens the
        // item it currently shows.
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view = FragmentHome.getViewNewsActivity(item.getSource());
                Intent intent = new Intent(context, view);
                intent.putExtra("link", item.getLink());
                intent.putExtra("title", item.getTitle());
                context.startActivity(intent);
            }
        });

        // This does the same as the title listener, so tapping the image opens the same activity
        // with the same extras.
        holder.introImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view = FragmentHome.getViewNewsActivity(item.getSource());
                Intent intent = new Intent(context, view);
                intent.putExtra("link", item.getLink());
                intent.putExtra("title", item.getTitle());
                context.startActivity(intent);
            }
        });



        return convertView;
    }

    /**
     * Caches the four child views of a row so each bind avoids repeated view lookups.
     */
    class ViewHolder {
        ImageView introImage;
        TextView title;
        TextView dateNews;
        ImageView sourceNews;
    }
}
