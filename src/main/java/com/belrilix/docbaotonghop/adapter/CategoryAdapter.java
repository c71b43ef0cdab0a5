/*
 * An ArrayAdapter that turns Category items into rows showing a title and an icon. The icon is
 * chosen by comparing the category name, ignoring case, against seven fixed names. Both the title
 * and the icon carry their Category as a view tag and share this adapter as their click listener.
 * A click passes the tagged Category as the "category" extra to NewsByCategoryActivity.
 */
package com.belrilix.docbaotonghop.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.model.Category;
import com.belrilix.docbaotonghop.view.NewsByCategoryActivity;

import java.util.List;

public class CategoryAdapter extends ArrayAdapter<Category> implements View.OnClickListener {

    Activity context = null;
    int layoutId;
    List<Category> listCategory;
    /**
     * These two fields are overwritten on every getView call, so they only refer to the views of
     * the row bound last.
     */
    TextView tvTitle;
    ImageView icon;


    public CategoryAdapter(@NonNull Activity context, @LayoutRes int resource, @NonNull List<Category> listCategory) {
        super(context, resource, listCategory);

        this.context = context;
        this.layoutId = resource;
        this.listCategory = listCategory;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused as it is, and only an empty slot inflates a new one.
        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutId, null);
        }

        Category category = listCategory.get(position);
         tvTitle = (TextView) row.findViewById(R.id.tv_title);
         icon = (ImageView) row.findViewById(R.id.icon_item);

        String title = category.getCategoryName();
        // A name outside these seven leaves the icon as inflated, or as it was last set when the
        // row is recycled.
        if(title.equalsIgnoreCase("thời sự")){
            icon.setImageResource(R.drawable.icon_news);
        }else if(title.equalsIgnoreCase("thế giới")){
            icon.setImageResource(R.drawable.icon_world);
        }else if(title.equalsIgnoreCase("pháp luật")){
            icon.setImageResource(R.drawable.icon_law);
        }else if(title.equalsIgnoreCase("giáo dục")){
            icon.setImageResource(R.drawable.icon_edu);
        }else if(title.equalsIgnoreCase("sức khỏe")){
            icon.setImageResource(R.drawable.icon_health);
        }else if(title.equalsIgnoreCase("bóng đá")){
            icon.setImageResource(R.drawable.icon_football);
        }else if(title.equalsIgnoreCase("công nghệ")){
            icon.setImageResource(R.drawable.icon_technology);
        }

        tvTitle.setText(title);

        // The tag carries the Category, so the single onClick can tell which row was tapped.
        icon.setTag(category);
        tvTitle.setTag(category);

        icon.setOnClickListener(this);
        tvTitle.setOnClickListener(this);
        return row;
    }

    @Override
    public void onClick(View view) {
        Category category = (Category) view.getTag();
        Intent i = new Intent(context, NewsByCategoryActivity.class);
        i.putExtra("category", category);
        context.startActivity(i);
    }
}
