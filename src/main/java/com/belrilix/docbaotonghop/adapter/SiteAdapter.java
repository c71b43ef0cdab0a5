/*
 * Turns a list of news-site names into rows that each show a site logo and display name, and opens
 * that site's home screen when the logo is tapped. getView inflates or reuses a row, picks the
 * drawable and label by a case-insensitive name match, and stores the raw list entry as the icon's
 * tag. Because the adapter is also the click listener, onClick reads that tag back and passes it
 * to getActivityHomeBySite to choose the activity class, and sends the same name as the "category"
 * extra. A site name therefore has to appear in both if-chains to get a logo and to open a screen.
 */
package com.belrilix.docbaotonghop.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.site.bongda.ActivityBongDaHome;
import com.belrilix.docbaotonghop.site.bongdaplus.ActivityBongDaPlusHome;
import com.belrilix.docbaotonghop.site.cafef.ActivityCafeFHome;
import com.belrilix.docbaotonghop.site.daikynguyen.ActivityDaiKyNguyenHome;
import com.belrilix.docbaotonghop.site.dantri.ActivityDanTriHome;
import com.belrilix.docbaotonghop.site.genk.ActivityGenkHome;
import com.belrilix.docbaotonghop.site.ictnews.ActivityICTnewsHome;
import com.belrilix.docbaotonghop.site.kenh14.ActivityKenh14Home;
import com.belrilix.docbaotonghop.site.nld.ActivityNLDHome;
import com.belrilix.docbaotonghop.site.soha.ActivitySohaHome;
import com.belrilix.docbaotonghop.site.techrum.ActivityTechrumHome;
import com.belrilix.docbaotonghop.site.thanhnien.ActivityThanhNienHome;
import com.belrilix.docbaotonghop.site.tinhte.ActivityTinhTeHome;
import com.belrilix.docbaotonghop.site.tuoitre.ActivityTuoiTreHome;
import com.belrilix.docbaotonghop.site.vietnamnet.ActivityVietnamNetHome;
import com.belrilix.docbaotonghop.site.vnexpress.ActivityVneHome;
import com.belrilix.docbaotonghop.site.webtretho.ActivityWTTHome;

import java.util.List;

/**
 * Array-backed adapter of site names; one instance is the click listener for every icon it binds,
 * so a single onClick handles taps on all rows.
 */
public class SiteAdapter extends ArrayAdapter<String> implements View.OnClickListener {
    Activity context = null;
    /**
     * Reassigned on every getView call, so these only ever point at the views of the row bound
     * most recently; onClick does not rely on them and reads the tapped view instead.
     */
    ImageView icon;
    TextView tvSiteName;
    int layoutId;
    List<String> listSite;

    /**
     * The same list is passed to ArrayAdapter and kept in listSite, so getView reads names from
     * the list whose size the adapter reports.
     */
    public SiteAdapter(Activity context, int resource, List<String> sites) {
        super(context, resource, sites);
        this.context = context;
        layoutId = resource;
        listSite = sites;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row already inflated from layoutId, so only new
        // rows are inflated; a recycled row's icon, label and tag are overwritten below.
        View customView = convertView;

        if (convertView == null) {
            LayoutInflater layoutInflater = context.getLayoutInflater();
            // Inflated with no parent, so the view is not attached here; the returned view is
            // added to the list by the caller of getView.
            customView = layoutInflater.inflate(layoutId, null);
        }

        String site = listSite.get(position);
        icon = (ImageView)customView.findViewById(R.id.icon_item);
        tvSiteName = (TextView)customView.findViewById(R.id.site_name);
        // Matching ignores case, and the label is fixed text rather than the list entry, e.g. an
        // entry "GENK" matches the last branch and displays "Genk", and "vnexpress" displays
        // "VNexpress".
        if(site.equalsIgnoreCase("Thanh Niên")){
            icon.setImageResource(R.drawable.site_thanh_nien);
            tvSiteName.setText("Thanh Niên");
        }else if(site.equalsIgnoreCase("Tuổi Trẻ")){
            icon.setImageResource(R.drawable.site_tuoi_tre);
            tvSiteName.setText("Tuổi Trẻ");
        }else if(site.equalsIgnoreCase("Vnexpress")){
            icon.setImageResource(R.drawable.site_vne);
            tvSiteName.setText("VNexpress");
        }else if(site.equalsIgnoreCase("VietnamNet")){
            icon.setImageResource(R.drawable.site_vietnamnet);
            tvSiteName.setText("VietnamNet");
        }else if(site.equalsIgnoreCase("CafeF")){
            icon.setImageResource(R.drawable.site_cafef);
            tvSiteName.setText("CafeF");
        }else if(site.equalsIgnoreCase("Tinh Tế")){
            icon.setImageResource(R.drawable.site_tinhte);
            tvSiteName.setText("Tinh Tế");
        }else if(site.equalsIgnoreCase("Techrum")){
            icon.setImageResource(R.drawable.site_techrum);
            tvSiteName.setText("Techrum");
        }else if(site.equalsIgnoreCase("ICT News")){
            icon.setImageResource(R.drawable.site_ict);
            tvSiteName.setText("ICT News");
        }else if(site.equalsIgnoreCase("Bóng Đá")){
            icon.setImageResource(R.drawable.site_bong_da);
            tvSiteName.setText("Bóng Đá");
        }else if(site.equalsIgnoreCase("Bóng Đá Plus")){
            icon.setImageResource(R.drawable.site_bong_da_plus);
            tvSiteName.setText("Bóng Đá Plus");
        }else if(site.equalsIgnoreCase("Kênh 14")){
            icon.setImageResource(R.drawable.site_kenh_14);
            tvSiteName.setText("Kênh 14");
        }else if(site.equalsIgnoreCase("Dân Trí")){
            icon.setImageResource(R.drawable.site_dan_tri);
            tvSiteName.setText("Dân Trí");
        }else if(site.equalsIgnoreCase("Đại Kỷ Nguyên")){
            icon.setImageResource(R.drawable.site_daikynguyen);
            tvSiteName.setText("Đại Kỷ Nguyên");
        }else if(site.equalsIgnoreCase("Soha")){
            icon.setImageResource(R.drawable.site_soha);
            tvSiteName.setText("Soha");
        }
        else if(site.equalsIgnoreCase("Người Lao Động")){
            icon.setImageResource(R.drawable.site_nld);
            tvSiteName.setText("Người Lao Động");
        }
        else if(site.equalsIgnoreCase("Web Trẻ Thơ")){
            icon.setImageResource(R.drawable.site_webtretho);
            tvSiteName.setText("Web Trẻ Thơ");
        }
        else if(site.equalsIgnoreCase("GENK")){
            icon.setImageResource(R.drawable.site_genk);
            tvSiteName.setText("Genk");
        }
        // The unmodified list entry is tagged, not the display label, so onClick sees the same
        // spelling that was matched here.
        icon.setTag(site);
        // Only the logo is clickable; tapping elsewhere in the row does not start a screen.
        icon.setOnClickListener(this);
        return customView;
    }

    @Override
    public void onClick(View view) {
        // The tag holds the site name set in getView; the same string picks the activity and
        // travels as the "category" extra.
        String site = (String) view.getTag();
        Intent i = new Intent(context, getActivityHomeBySite(site));
        i.putExtra("category", site);
        context.startActivity(i);
    }

    /**
     * Uses the same case-insensitive comparisons as getView, one branch per site; a null source or
     * a name that matches no branch returns null.
     */
    public Class getActivityHomeBySite(String source) {
        Class view = null;
        if (source != null) {
            if (source.equalsIgnoreCase("Thanh Niên")) {
                view = ActivityThanhNienHome.class;
            }
            else if (source.equalsIgnoreCase("Tuổi Trẻ")) {
                view = ActivityTuoiTreHome.class;
            }
            else if (source.equalsIgnoreCase("Vnexpress")) {
                view = ActivityVneHome.class;
            } else if (source.equalsIgnoreCase("VietnamNet")) {
                view = ActivityVietnamNetHome.class;
            } else if (source.equalsIgnoreCase("CafeF")) {
                view = ActivityCafeFHome.class;
            } else if (source.equalsIgnoreCase("Tinh Tế")) {
                view = ActivityTinhTeHome.class;
            } else if (source.equalsIgnoreCase("Techrum")) {
                view = ActivityTechrumHome.class;
            } else if (source.equalsIgnoreCase("ICT News")) {
                view = ActivityICTnewsHome.class;
            } else if (source.equalsIgnoreCase("Bóng Đá")) {
                view = ActivityBongDaHome.class;
            } else if (source.equalsIgnoreCase("Bóng Đá Plus")) {
                view = ActivityBongDaPlusHome.class;
            } else if (source.equalsIgnoreCase("Kênh 14")) {
                view = ActivityKenh14Home.class;
            }
            else if (source.equalsIgnoreCase("Dân Trí")) {
                view = ActivityDanTriHome.class;
            }
            else if (source.equalsIgnoreCase("Đại Kỷ Nguyên")) {
                view = ActivityDaiKyNguyenHome.class;
            }
            else if (source.equalsIgnoreCase("Soha")) {
                view = ActivitySohaHome.class;
            }
            else if (source.equalsIgnoreCase("Người Lao Động")) {
                view = ActivityNLDHome.class;
            }
            else if (source.equalsIgnoreCase("Web Trẻ Thơ")) {
                view = ActivityWTTHome.class;
            }
            else if (source.equalsIgnoreCase("Genk")) {
                view = ActivityGenkHome.class;
            }
        }

        return view;
    }

}
