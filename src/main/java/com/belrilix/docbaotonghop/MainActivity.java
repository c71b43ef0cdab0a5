/*
 * Builds the main screen: it configures the shared ImageLoader if nothing has done so yet,
 * inflates the layout, and fills a ViewPager whose page count and tab titles both come from the
 * main_tabs string array. Position 0 gets a home fragment, position 1 a category fragment, and
 * every later position a site fragment. The TabLayout is bound to the pager last, so it can build
 * one tab per page from getPageTitle.
 */
package com.belrilix.docbaotonghop;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.belrilix.docbaotonghop.parser.FragmentCategory;
import com.belrilix.docbaotonghop.parser.FragmentHome;
import com.belrilix.docbaotonghop.parser.FragmentSite;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Main screen, opened by the splash: the Home, Category and Site tabs.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapters and parsers display images through ImageLoader, which must be configured
        // once before its first use.
        if (!ImageLoader.getInstance().isInited()) {
            // The isInited check stops a second onCreate, for example after rotation, from
            // initialising the singleton again.
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        setContentView(R.layout.activity_main);

        // The array length sets the page count, so adding a title here adds a page without
        // touching the switch below.
        final String[] titles = getResources().getStringArray(R.array.main_tabs);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only for a position whose fragment the fragment
        // manager does not already hold, so each page's fragment is created once and then reused.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new FragmentHome();
                    case 1:
                        return new FragmentCategory();
                    // Every position from 2 up lands here; with four titles, pages 2 and 3 would
                    // both be site fragments.
                    default:
                        return new FragmentSite();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }
}
