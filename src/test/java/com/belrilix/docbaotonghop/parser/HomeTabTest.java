/*
 * Robolectric tests of the home tab after the app has started through the splash, using the pages
 * StandIn serves. openHome waits until the home parser's firstLoad flag clears, and refresh waits
 * until its update flag clears. Tests replace single pages with writePage, then check the feature
 * story, the news grid, the eight footer blocks, the ad fallbacks, refresh de-duplication, the
 * handing of results to the UI thread and what happens after the fragment is removed. A test ends
 * by tapping a view and checking that the started intent names the expected reader and carries
 * "link" and "title" extras.
 */
package com.belrilix.docbaotonghop.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrilix.docbaotonghop.Const;
import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.StandIn;
import com.belrilix.docbaotonghop.model.News;
import com.belrilix.docbaotonghop.news.CafeFViewActivity;
import com.belrilix.docbaotonghop.news.ThanhNienViewActivity;
import com.belrilix.docbaotonghop.news.TinhTeViewActivity;
import com.belrilix.docbaotonghop.news.TuoiTreViewActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Home tab from the program's start: feature story, news grid, the eight blocks, refresh. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
    /**
     * Shared page prefix; the utf-8 meta tag lets the parser read Vietnamese titles in the written
     * pages.
     */
    private static final String HEAD = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>";

    @Before
    public void setUp() {
        StandIn.start();
    }

    @Test
    public void homeTabShowsFeatureGridAndBlocksAndABlockTitleOpensItsReader() {
        // The feature title is checked against the default pages, which no test here has replaced.
        FragmentHome home = openHome();
        assertEquals("Hà Nội khởi công tuyến metro Nam Thăng Long - Trần Hưng Đạo", home.featureTitle.getText().toString());
        List<String> sources = new ArrayList<>();
        for (News news : gridItems(home)) {
            sources.add(news.getSource());
        }
        // Both sides are sets, so order and repeats are ignored. The grid must hold items from
        // these five sources and from no other source.
        assertEquals(new HashSet<>(Arrays.asList(Const.S_THANHNIEN, Const.S_TUOITRE, Const.S_VNEXPRESS,
                Const.S_CAFEF, Const.S_VIETNAMNET)), new HashSet<>(sources));

        List<String> headers = new ArrayList<>();
        // Block headers are looked up by the names block_header_1 to block_header_8 through
        // view().
        for (int block = 1; block <= 8; block++) {
            headers.add(text(home, "block_header_" + block));
        }
        assertEquals(Arrays.asList("Thời sự", "Thế giới", "Pháp luật", "Kinh doanh", "Giáo dục", "Sức khỏe",
                "Bóng đá", "Công nghệ"), headers);
        // Công nghệ, the fullest block: three ICT News, three Techrum and two Tinh tế stories.
        for (int k = 1; k <= 8; k++) {
            // Each of block 8's eight rows must show its title, image and source logo.
            for (String name : new String[]{"tv_tittle_block_8_" + k, "image_block_8_" + k, "image_block_8_" + k + "_source"}) {
                assertEquals(name, View.VISIBLE, view(home, name).getVisibility());
            }
        }
        assertEquals("Các nhà mạng chính thức cung cấp dịch vụ 4G từ tháng 4", text(home, "tv_tittle_block_8_1"));
        // The logo is identified by the drawable resource it was created from, not by the image's
        // pixels.
        assertEquals(R.drawable.ict, logo(view(home, "image_block_8_1_source")));
        assertEquals("Hướng dẫn cài đặt Windows 10 từ USB cho người mới", text(home, "tv_tittle_block_8_4"));
        assertEquals(R.drawable.techrum, logo(view(home, "image_block_8_4_source")));
        assertEquals(R.drawable.tinhte, logo(view(home, "image_block_8_7_source")));

        // Scrolled down to the blocks, the footer's ad stand-ins fail and each falls back to a banner.
        home.gridView.setSelection(home.gridView.getAdapter().getCount() - 1);
        // Runs the main-looper tasks due within the next 100 ms, which is when the ad failure
        // callbacks are delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // adView_1 and ad_layout_1 are in headerView, which view() does not search, so they are
        // looked up there directly.
        assertEquals(View.GONE, home.headerView.findViewById(R.id.adView_1).getVisibility());
        // Exactly one child means one fallback banner was added, not one per failure.
        assertEquals(1, ((ViewGroup) home.headerView.findViewById(R.id.ad_layout_1)).getChildCount());
        for (int i = 2; i <= 6; i++) {
            assertEquals("ad_layout_" + i, 1, ((ViewGroup) view(home, "ad_layout_" + i)).getChildCount());
        }

        // Row 7 of block 8 is one of the two Tinh tế stories, so tapping it opens the Tinh tế
        // reader.
        assertReader(tap(home, view(home, "tv_tittle_block_8_7")), TinhTeViewActivity.class,
                "https://tinhte.vn/threads/tren-tay-nokia-3310-ban-2017-vua-ra-mat.2681001/",
                "Trên tay Nokia 3310 bản 2017 vừa ra mắt");
    }

    @Test
    public void refreshPutsANewItemFirstAndASecondRefreshAddsItNoMore() {
        FragmentHome home = openHome();
        // The written CafeF page holds one readable item; this title is expected to appear first
        // after a refresh.
        String title = "Lãi suất tiết kiệm giảm nhẹ";
        // The last ".noibat2 li" is never read.
        StandIn.writePage("http://cafef.vn/", HEAD + "<ul class=\"noibat2\"><li><a href=\"/lai-suat.chn\">"
                + "<img src=\"/ls.jpg\"></a><h2>" + title + "</h2></li><li></li></ul></body></html>");

        refresh(home);
        // The toast confirms that the refresh completed.
        assertEquals("Đã cập nhật tin tức mới nhất", ShadowToast.getTextOfLatestToast());
        assertEquals(title, gridItems(home).get(0).getTitle());
        // The refresh's ad fallbacks replace the first load's.
        home.gridView.setSelection(home.gridView.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Each ad layout still has exactly one child, so the refresh replaced the earlier banners
        // instead of adding more.
        for (int i = 2; i <= 6; i++) {
            assertEquals("ad_layout_" + i, 1, ((ViewGroup) view(home, "ad_layout_" + i)).getChildCount());
        }

        // The second refresh reads the same CafeF page as the first.
        refresh(home);
        List<String> titles = new ArrayList<>();
        for (News news : gridItems(home)) {
            titles.add(news.getTitle());
        }
        assertEquals(title, titles.get(0));
        // A set the same size as the list means no title appears twice; the message prints the
        // titles when the check fails.
        assertEquals(titles.toString(), new HashSet<>(titles).size(), titles.size());
    }

    @Test
    public void aNormalLoadHandsItsNewGridItemsOverOnTheUiThread() {
        FragmentHome home = openHome();
        // Records the grid size before the new page is read.
        int shown = home.gridView.getOriginalAdapter().getCount();
        StandIn.writePage("http://cafef.vn/", HEAD + "<ul class=\"noibat2\">"
                + "<li><a href=\"/lai-suat.chn\"><img src=\"/ls.jpg\"></a><h2>Lãi suất tiết kiệm giảm nhẹ</h2></li>"
                + "<li><a href=\"/gia-vang.chn\"><img src=\"/gv.jpg\"></a><h2>Giá vàng đi ngang</h2></li>"
                + "<li></li></ul></body></html>");

        // backgroundOnly runs the task's background work on a joined thread but does not idle the
        // main looper. The task's result is therefore still waiting on the UI thread, and the next
        // line sees the old count.
        StandIn.backgroundOnly(() -> home.homeParser.new GetDataDaemon().execute());
        assertEquals(shown, home.gridView.getOriginalAdapter().getCount());
        // Idling the main looper delivers the result. Both items are appended after the existing
        // ones, in page order.
        StandIn.waitUntil("the new items", () -> home.gridView.getOriginalAdapter().getCount() == shown + 2);
        assertEquals("Giá vàng đi ngang", gridItems(home).get(shown + 1).getTitle());
    }

    /** The user taps refresh and leaves before the refresh and an ad request have ended. */
    @Test
    public void whatEndsAfterTheHomeTabIsGoneIsIgnored() {
        // This ad request has to end after the fragment is gone.
        FragmentHome home = openHome();
        ((AdView) home.headerView.findViewById(R.id.adView_1)).loadAd(new AdRequest.Builder().build());
        StandIn.backgroundOnly(() -> {
            // The fab starts the refresh. backgroundOnly runs its background work at once, and the
            // fragment is removed before the main looper delivers the result.
            home.mainView.findViewById(R.id.fab).performClick();
            home.getActivity().getSupportFragmentManager().beginTransaction().remove(home).commitNow();
            for (int task = 0; task < 3; task++) {
                // Three idles let the posted results run, and they now run against a removed
                // fragment.
                shadowOf(Looper.getMainLooper()).idle();
            }
        });
        // ad_layout_1 still has one child, and update stays true: the late results did not change
        // the fragment.
        assertEquals(1, ((ViewGroup) home.headerView.findViewById(R.id.ad_layout_1)).getChildCount());
        assertTrue(home.homeParser.update);
    }

    @Test
    public void aVnexpressFeatureMarkedAsVideoGivesWayToThanhNiensFocus() {
        // The written VnExpress feature has the icon_title_2 span next to its title; the test
        // expects Thanh Niên's story to take the feature instead.
        StandIn.writePage("http://vnexpress.net", HEAD + "<div class=\"box_hot_news\"><h1 class=\"title_news\">"
                + "<a href=\"http://vnexpress.net/video-1.html\">Video bão số 1</a></h1><span class=\"icon_title_2\"></span>"
                + "<div class=\"thumb\"><a href=\"http://vnexpress.net/video-1.html\"><img src=\"/v.jpg\"></a></div></div></body></html>");
        FragmentHome home = openHome();

        assertEquals("TP.HCM thí điểm xe buýt nhanh trên đại lộ Võ Văn Kiệt", home.featureTitle.getText().toString());
        // Tapping the feature image opens the Thanh Niên reader with that story's link and title.
        assertReader(tap(home, home.imageFeature), ThanhNienViewActivity.class,
                "http://thanhnien.vn/thoi-su/tphcm-thi-diem-xe-buyt-nhanh-tren-dai-lo-vo-van-kiet-800101.html",
                "TP.HCM thí điểm xe buýt nhanh trên đại lộ Võ Văn Kiệt");
    }

    @Test
    public void shortBlocksTakeTheirFallbackOrHideTheirFifthRow() {
        // Vietnamnet's Thời sự (0) and Pháp luật (1) sections lose their list story.
        StringBuilder page = new StringBuilder(HEAD);
        // Nine sections, each with one top story linked as /vn/n.html.
        for (int n = 0; n < 9; n++) {
            page.append(String.format("<div class=\"BlokCate\"><div class=\"HomeTopCate\"><a href=\"/vn/%1$d.html\">"
                    + "<img src=\"/%1$d.jpg\"></a><h3><a href=\"/vn/%1$d.html\">Tin mục %1$d</a></h3></div>", n));
            // Only sections 2 and up get a list story, so sections 0 and 1 have one story fewer.
            if (n > 1) {
                page.append(String.format("<ul class=\"HomeListCate\"><li><a href=\"/vn/%1$d-2.html\"><img src=\"/%1$d-2.jpg\">"
                        + "</a><h4><a href=\"/vn/%1$d-2.html\">Tin thêm mục %1$d</a></h4></li></ul>", n));
            }
            page.append("</div>");
        }
        StandIn.writePage("http://vietnamnet.vn/", page + "</body></html>");
        FragmentHome home = openHome();

        // Thời sự has a fallback: Tuổi Trẻ's right-hand story fills its fifth row.
        assertEquals("Hà Nội công bố 10 tuyến phố đi bộ mới", text(home, "tv_tittle_block_1_5"));
        assertEquals(R.drawable.tuoi_tre, logo(view(home, "image_block_1_5_source")));
        // Pháp luật has none, so its fifth row is hidden; Sức khỏe, still full, keeps its own.
        assertEquals(View.GONE, view(home, "block_news_3_5").getVisibility());
        assertEquals(View.VISIBLE, view(home, "block_news_6_5").getVisibility());
        // Tapping the fallback image opens Tuổi Trẻ's reader, not Vietnamnet's.
        assertReader(tap(home, view(home, "image_block_1_5")), TuoiTreViewActivity.class,
                "http://tuoitre.vn/tin/thoi-su/20170305/ha-noi-cong-bo-10-tuyen-pho-di-bo-moi/1274102.html",
                "Hà Nội công bố 10 tuyến phố đi bộ mới");
    }

    @Test
    public void gridRowsShowTheirLogoTheRelativeTimeOnlyWhenDatedAndOpenTheirReader() {
        FragmentHome home = openHome();
        View dated = row(home, Const.S_THANHNIEN);
        TextView time = (TextView) dated.findViewById(R.id.date_news);
        assertEquals(View.VISIBLE, time.getVisibility());
        // The relative time text comes from the date of the first Thanh Niên grid item in the page
        // StandIn serves.
        assertEquals("3 hours ago", time.getText().toString());
        assertEquals(R.drawable.thanh_nien, logo(dated.findViewById(R.id.source_news)));

        View undated = row(home, Const.S_CAFEF);
        // The CafeF item has no date, so its time view is hidden rather than left empty.
        assertEquals(View.GONE, undated.findViewById(R.id.date_news).getVisibility());
        assertEquals(R.drawable.cafef, logo(undated.findViewById(R.id.source_news)));
        assertReader(tap(home, undated.findViewById(R.id.intro_image)), CafeFViewActivity.class,
                "http://cafef.vn/vn-index-vuot-moc-720-diem-sau-phien-tang-manh-20170305101500123.chn",
                "VN-Index vượt mốc 720 điểm sau phiên tăng mạnh");
    }

    /** The program's start, until the home tab's first load has filled the blocks. */
    private static FragmentHome openHome() {
        // The home tab is the first fragment MainActivity adds.
        FragmentHome home = (FragmentHome) StandIn.openMain().getSupportFragmentManager().getFragments().get(0);
        StandIn.waitUntil("the home tab", () -> !home.homeParser.firstLoad);
        return home;
    }

    private static void refresh(FragmentHome home) {
        home.mainView.findViewById(R.id.fab).performClick();
        // update clears when the refresh has finished.
        StandIn.waitUntil("the refresh", () -> !home.homeParser.update);
    }

    private static List<News> gridItems(FragmentHome home) {
        ListAdapter grid = home.gridView.getOriginalAdapter();
        List<News> items = new ArrayList<>();
        // Items are read from getOriginalAdapter, the adapter whose positions the tests index.
        for (int i = 0; i < grid.getCount(); i++) {
            items.add((News) grid.getItem(i));
        }
        return items;
    }

    /** The grid row of the first item from that source. */
    private static View row(FragmentHome home, String source) {
        List<News> items = gridItems(home);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getSource().equals(source)) {
                // A null convertView makes the adapter build a new row for this position.
                return home.gridView.getOriginalAdapter().getView(i, null, home.gridView);
            }
        }
        throw new AssertionError("no grid item from " + source);
    }

    private static View view(FragmentHome home, String name) {
        // The id is found from its name at run time, so loops can build names such as
        // "block_news_3_5". Only footerView is searched.
        int id = home.getResources().getIdentifier(name, "id", home.getActivity().getPackageName());
        return home.footerView.findViewById(id);
    }

    private static String text(FragmentHome home, String name) {
        return ((TextView) view(home, name)).getText().toString();
    }

    private static int logo(View source) {
        // Robolectric records the resource id a drawable was created from, and the logo checks
        // compare that id.
        return shadowOf(((ImageView) source).getDrawable()).getCreatedFromResId();
    }

    private static Intent tap(FragmentHome home, View target) {
        // performClick returns true only when the view has a click listener, so a view with none
        // fails here.
        assertTrue(target.performClick());
        return shadowOf(home.getActivity()).getNextStartedActivity();
    }

    /**
     * Checks the reader class and both extras that each reader reads from its intent.
     */
    private static void assertReader(Intent intent, Class<?> reader, String link, String title) {
        assertEquals(reader.getName(), intent.getComponent().getClassName());
        assertEquals(link, intent.getStringExtra("link"));
        assertEquals(title, intent.getStringExtra("title"));
    }
}
