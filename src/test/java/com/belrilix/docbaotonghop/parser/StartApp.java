package com.belrilix.docbaotonghop.parser;

import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrilix.docbaotonghop.MainActivity;
import com.belrilix.docbaotonghop.StandIn;
import com.belrilix.docbaotonghop.model.News;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, with Robolectric as its host (see README): starts the news-site
 * stand-in, launches the splash, follows it into MainActivity and prints the home tab.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        StandIn.start();
        MainActivity main = StandIn.openMain();
        FragmentHome home = (FragmentHome) main.getSupportFragmentManager().getFragments().get(0);
        StandIn.waitUntil("the home tab", () -> !home.homeParser.firstLoad);

        System.out.println("== Feature: " + home.featureTitle.getText());
        ListAdapter grid = home.gridView.getOriginalAdapter();
        for (int i = 0; i < grid.getCount(); i++) {
            News news = (News) grid.getItem(i);
            System.out.println("== Grid: " + news.getTitle() + " (" + news.getSource() + ")");
        }
        for (int block = 1; block <= 8; block++) {
            System.out.println("== Block: " + text(home, "block_header_" + block)
                    + " | " + text(home, "tv_tittle_block_" + block + "_1"));
        }
    }

    private static CharSequence text(FragmentHome home, String name) {
        int id = home.getResources().getIdentifier(name, "id", home.getActivity().getPackageName());
        return ((TextView) home.footerView.findViewById(id)).getText();
    }
}
