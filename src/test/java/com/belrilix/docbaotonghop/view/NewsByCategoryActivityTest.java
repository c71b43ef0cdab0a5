/*
 * Drives NewsByCategoryActivity under Robolectric. Each test opens a category by name through
 * StandIn.tapInTab on tab 1, launches the resulting intent and waits until the grid has an
 * adapter. It then checks the feature title, the column count and the titles read from the grid's
 * original adapter. scrollToEnd waits for an exact item count together with loadingMore, so each
 * call must name the total the grid holds after exactly one more load. Tests that need tuoitre
 * pages for particular days write them before opening the category, keyed by dates computed from
 * the current clock.
 */
package com.belrilix.docbaotonghop.view;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.StandIn;
import com.belrilix.docbaotonghop.model.News;
import com.belrilix.docbaotonghop.news.BongDaViewActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Category tab's screen, opened from the program's start on the stand-in's category pages. */
@RunWith(RobolectricTestRunner.class)
public class NewsByCategoryActivityTest {
    /**
     * Day pages are this URL plus "/?to=" plus a date from day(), which writes day and month
     * without leading zeros.
     */
    private static final String TUOITRE = "http://tuoitre.vn/tim-kiem/thoi-su";
    /**
     * The first list the Thời sự grid shows, in order; VNEXPRESS holds the two titles the next
     * site appends.
     */
    private static final List<String> THANHNIEN = asList(
            "TP.HCM khởi công cầu Thủ Thiêm 2 vào tháng tới", "Quảng Ninh đón tàu khách quốc tế đầu năm");
    private static final List<String> VNEXPRESS = asList(
            "Hàng nghìn hộ dân được cấp nước sạch miễn phí", "Bộ Giao thông duyệt dự án cao tốc Trung Lương");

    @Before
    public void setUp() {
        StandIn.start();
    }

    @Test
    public void aCategoryOpensWithItsFeatureAndFirstListAndTheEndOfTheGridAddsTheNextSite() {
        NewsByCategoryActivity category = open("Thời sự");
        assertEquals("Thời sự", category.getSupportActionBar().getTitle());
        assertEquals("Hà Nội mở rộng phố đi bộ quanh hồ Hoàn Kiếm", category.featureTitle.getText().toString());
        assertEquals(2, category.gridView.getNumColumns());
        assertEquals(THANHNIEN, titles(category));

        // The next site's items reach the grid's list on the UI thread, not from the background.
        StandIn.backgroundOnly(() -> StandIn.scrollToEnd(category.gridView));
        // Still only the first list: the scroll from the background thread has added nothing to
        // the adapter.
        assertEquals(THANHNIEN, titles(category));
        // 2 + 2 = 4: the UI-thread scroll appends the next site's two items.
        scrollToEnd(category, 4);
        assertEquals(join(THANHNIEN, VNEXPRESS), titles(category));
    }

    @Test
    public void congNgheTakesItsFeatureFromItsOwnPageInOneColumn() {
        NewsByCategoryActivity category = open("Công nghệ");
        assertEquals("Samsung ra mắt Galaxy S8 màn hình vô cực", category.featureTitle.getText().toString());
        assertEquals(1, category.gridView.getNumColumns());
        assertEquals(asList("Đánh giá loa Bluetooth giá rẻ cho sinh viên", "Hướng dẫn sao lưu ảnh lên đám mây"),
                titles(category));
    }

    /**
     * Past the last site the grid starts again at the first, one page further on, each site with
     * its own URL rule (/trang-2.html, /page/2.html, /?to= the day before, trang2/index.html);
     * the pass after that asks tuoitre for the day before that.
     */
    @Test
    public void pastTheLastSiteEachSiteGivesItsNextPage() {
        // Today's page and the two pages before it each feed tuoitre's turns; each earlier day's
        // page built by tuoiTre holds a single item.
        writeTodaysTuoiTre();
        StandIn.writePage(TUOITRE + "/?to=" + day(-1), tuoiTre("Đồng Tháp mở lễ hội sen lần đầu tiên"));
        StandIn.writePage(TUOITRE + "/?to=" + day(-2), tuoiTre("Kiên Giang khai trương cảng cá Tắc Cậu"));
        NewsByCategoryActivity category = open("Thời sự");
        // The third pass has no page 3 for thanhnien and vnexpress.
        for (int total : new int[] {4, 6, 8, 10, 12, 13, 15, 15, 15, 16}) {
            scrollToEnd(category, total);
        }
        assertEquals(join(THANHNIEN, VNEXPRESS,
                asList("Hải Phòng thông xe cầu Hoàng Văn Thụ", "Bình Dương xây thêm ba bệnh viện tuyến tỉnh",
                        "Quốc hội thảo luận luật quy hoạch đô thị", "Hà Nội di dời chợ đầu mối phía Nam",
                        "Cần Thơ nâng cấp bến xe trung tâm thành phố", "Đà Lạt cấm xe tải lớn vào trung tâm",
                        "Huế trùng tu cửa Thượng Tứ trong năm nay", "Nghệ An sơ tán dân khỏi vùng sạt lở",
                        "Đồng Tháp mở lễ hội sen lần đầu tiên",
                        "Phú Quốc đầu tư hệ thống xử lý rác thải", "Lâm Đồng trồng mới 1.000 ha rừng thông",
                        "Kiên Giang khai trương cảng cá Tắc Cậu")),
                titles(category));
    }

    @Test
    public void theRefreshButtonReloadsTheFeatureAndEveryList() {
        writeTodaysTuoiTre();
        NewsByCategoryActivity category = open("Thời sự");
        // Rewritten after the first load, so only a reload can show this feature and this list
        // item.
        StandIn.writePage("http://thanhnien.vn/thoi-su", "<!DOCTYPE html><meta charset=utf-8>"
                + "<div class=subcate-highlight-ctn><article><a href=/f2.html><img src=/f2.jpg></a>"
                + "<h2>Tin nóng mới cập nhật</h2></article></div><article class=list-article><a href=/n2.html>"
                + "<img src=/n2.jpg></a><h2>Tin mới sau khi làm mới</h2><time>11:00, 05/03/2017</time></article>");
        category.findViewById(R.id.fab).performClick();
        // Both conditions are needed: the count can reach 9 before the new feature title is set.
        StandIn.waitUntil("the refresh", () -> titles(category).size() == 9
                && category.featureTitle.getText().toString().equals("Tin nóng mới cập nhật"));
        List<String> shown = titles(category);
        assertTrue(shown.toString(), shown.containsAll(asList("Tin mới sau khi làm mới", VNEXPRESS.get(0),
                "Hải Phòng thông xe cầu Hoàng Văn Thụ", "Quốc hội thảo luận luật quy hoạch đô thị")));
        // Counting toasts before loadingMore turns true could miss the toast the refresh ends
        // with.
        StandIn.waitUntil("the end of the refresh", () -> category.loadingMore);
        assertEquals(1, ShadowToast.shownToastCount());

        // Loads that scrolling starts afterwards are no reload: vietnamnet's (the third) shows no toast.
        for (int i = 0; i < 3; i++) {
            scrollToEnd(category, 9);
        }
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void tapsOpenTheSourcesReaderAndUpOrBackLeave() {
        NewsByCategoryActivity category = open("Bóng đá");
        assertEquals("Chelsea củng cố ngôi đầu Ngoại hạng Anh", category.featureTitle.getText().toString());

        category.imageFeature.performClick();
        Intent reader = shadowOf(category).getNextStartedActivity();
        assertEquals(BongDaViewActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("http://www.bongda.com.vn/chelsea-cung-co-ngoi-dau-ngoai-hang-anh-d386001.html",
                reader.getStringExtra("link"));
        ListAdapter grid = category.gridView.getOriginalAdapter();
        // A null convertView makes the adapter build a fresh row, whose title view carries the
        // click listener.
        grid.getView(1, null, category.gridView).findViewById(R.id.title).performClick();
        reader = shadowOf(category).getNextStartedActivity();
        assertEquals(BongDaViewActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("Mourinho khen học trò sau trận hòa", reader.getStringExtra("title"));

        shadowOf(category).clickMenuItem(android.R.id.home);
        assertTrue(category.isFinishing());
        // Relaunched from the same intent so back can be checked on a live instance; the first one
        // is already finishing.
        NewsByCategoryActivity again = shown(category.getIntent());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    private static NewsByCategoryActivity open(String name) {
        // Tab index 1 is the category tab; the returned intent is launched by shown.
        return shown(StandIn.tapInTab(1, name));
    }

    private static NewsByCategoryActivity shown(Intent intent) {
        NewsByCategoryActivity category = StandIn.launch(intent);
        // titles() gives an empty list until this adapter exists, so later checks would see
        // nothing.
        StandIn.waitUntil("the first list", () -> category.gridView.getOriginalAdapter() != null);
        return category;
    }

    /** Brings the grid to its end as a fling does, then waits until it holds total items. */
    private static void scrollToEnd(NewsByCategoryActivity category, int total) {
        StandIn.scrollToEnd(category.gridView);
        // A matching count alone can hold while a load is still under way, so loadingMore must
        // also be true.
        StandIn.waitUntil(total + " items", () -> titles(category).size() == total && category.loadingMore);
    }

    private static List<String> titles(NewsByCategoryActivity category) {
        List<String> titles = new ArrayList<>();
        ListAdapter grid = category.gridView.getOriginalAdapter();
        // A null adapter yields an empty list instead of failing.
        for (int i = 0; grid != null && i < grid.getCount(); i++) {
            // Every adapter item is a News object; its title is what the assertions compare.
            titles.add(((News) grid.getItem(i)).getTitle());
        }
        return titles;
    }

    @SafeVarargs
    private static List<String> join(List<String>... lists) {
        List<String> all = new ArrayList<>();
        for (List<String> list : lists) {
            all.addAll(list);
        }
        return all;
    }

    /** The list tasks ask tuoitre for today's date too; that page is the undated one. */
    private static void writeTodaysTuoiTre() {
        try {
            // The saved page is read relative to the working directory, so tests must run from the
            // project root.
            StandIn.writePage(TUOITRE + "/?to=" + day(0), new String(Files.readAllBytes(
                    Paths.get("stubs/newssite/pages/tuoitre.vn/tim-kiem/thoi-su/index.html")), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Turns a missing file into a test failure without forcing callers to declare
            // IOException.
            throw new AssertionError(e);
        }
    }

    private static String day(int offset) {
        Calendar cal = Calendar.getInstance();
        // Calendar rolls across month and year ends: -1 on the first of a month gives the last day
        // of the month before.
        cal.add(Calendar.DATE, offset);
        // The pattern d-M-yyyy must match the dates in the app's tuoitre URLs exactly, or the
        // written pages would never be requested.
        return new SimpleDateFormat("d-M-yyyy").format(cal.getTime());
    }

    private static String tuoiTre(String title) {
        // A minimal block-left entry with one link, image, title and time, enough to make one list
        // item.
        return "<!DOCTYPE html><meta charset=utf-8><div class=block-left><a href=http://tuoitre.vn/t/1.html>"
                + "<img src=/1.jpg></a><h3><a href=#>" + title + "</a></h3>"
                + "<span class=date-1>04/03/2017 10:30 - Tin</span></div>";
    }
}
