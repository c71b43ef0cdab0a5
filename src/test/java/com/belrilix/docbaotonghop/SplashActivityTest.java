/*
 * Robolectric tests of the app's launch path, using the pages StandIn serves. An online splash
 * must start MainActivity, whose home grid then lists the six expected stories in order. A Tuổi
 * Trẻ listing whose first item has an unreadable date must leave that item out of the feature
 * list. With no active network, the splash shows its error view and starts nothing. setUp calls
 * StandIn.start before each test, so pages written and Const lists filled by an earlier test do
 * not carry over.
 */
package com.belrilix.docbaotonghop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListAdapter;

import com.belrilix.docbaotonghop.model.News;
import com.belrilix.docbaotonghop.parser.FragmentHome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /** The stand-in's splash pages, in the order the splash reads them. */
    private static final List<String> SPLASH_ITEMS = Arrays.asList(
            "Thanh niên: Mưa lớn kéo dài, nhiều tuyến phố Sài Gòn ngập sâu",
            "Thanh niên: Đà Nẵng đón hơn 300.000 lượt khách dịp lễ hội pháo hoa",
            "Tuổi trẻ: TP.HCM lấy ý kiến người dân về quy hoạch vỉa hè",
            "Tuổi trẻ: Hà Nội trồng thêm 5.000 cây xanh trên các tuyến phố",
            "Vnexpress: Giá xăng giảm lần thứ ba liên tiếp từ chiều nay",
            "Vnexpress: Sân bay Tân Sơn Nhất mở thêm nhà đỗ xe cao tầng");

    /**
     * Runs before each test. It also waits for background tasks still running from an earlier
     * test.
     */
    @Before
    public void setUp() {
        StandIn.start();
    }

    @Test
    public void onlineSplashOpensMainActivityWithTheThreeSitesInTheGrid() {
        // setupActivity creates, starts and resumes the splash. Its loading happens in the
        // background, so waitUntil idles the main looper until an activity start is queued.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        StandIn.waitUntil("MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the queued intent, unlike the peek used while waiting.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from the splash's own intent, so any extras the splash set are
        // passed on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        FragmentHome home = (FragmentHome) main.getSupportFragmentManager().getFragments().get(0);
        // The grid is filled asynchronously, so the test waits until its adapter exists.
        StandIn.waitUntil("the grid", () -> home.gridView.getOriginalAdapter() != null);
        ListAdapter grid = home.gridView.getOriginalAdapter();
        List<String> shown = new ArrayList<>();
        // Only the first SPLASH_ITEMS.size() grid items are compared; any later items are not
        // checked.
        for (int i = 0; i < SPLASH_ITEMS.size(); i++) {
            News news = (News) grid.getItem(i);
            shown.add(news.getSource() + ": " + news.getTitle());
        }
        assertEquals(SPLASH_ITEMS, shown);
    }

    @Test
    public void aTuoiTreItemWithAnUnreadableDateIsLeftOut() {
        // Replaces the Tuổi Trẻ listing for this URL until the next start(). Its first item's date
        // "Hôm nay" cannot be read, and its second carries a full date.
        StandIn.writePage("http://tuoitre.vn/tim-kiem/chinh-tri-xa-hoi", "<!DOCTYPE html><meta charset=utf-8>"
                + "<div class=block-left><a href=http://tuoitre.vn/t/1.html><img src=/1.jpg></a>"
                + "<h3><a href=#>Tin không rõ ngày</a></h3><span class=date-1>Hôm nay</span></div>"
                + "<div class=block-left><a href=http://tuoitre.vn/t/2.html><img src=/2.jpg></a>"
                + "<h3><a href=#>Hà Nội trồng thêm 5.000 cây xanh trên các tuyến phố</a></h3>"
                + "<span class=date-1>05/03/2017 08:15 - Chính trị - Xã hội</span></div>");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        StandIn.waitUntil("MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);

        List<String> listed = new ArrayList<>();
        // Reads the shared list from Const directly, not the grid, and turns null entries into
        // null so that a null slot shows up in the failed comparison.
        for (News news : Const.getListFeatureNews()) {
            listed.add(news == null ? null : news.getSource() + ": " + news.getTitle());
        }
        // Five items, the last dropped to keep the count even.
        assertEquals(Arrays.asList(SPLASH_ITEMS.get(0), SPLASH_ITEMS.get(1), SPLASH_ITEMS.get(3), SPLASH_ITEMS.get(4)),
                listed);
    }

    @Test
    public void offlineSplashShowsTheErrorAndOpensNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the splash treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // No waiting is needed: the error view must already be visible when setup returns, and no
        // activity may have been started.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.error_internet).getVisibility());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
