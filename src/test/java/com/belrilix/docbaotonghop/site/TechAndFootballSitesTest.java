/*
 * Robolectric tests for five more site home screens opened from the Site tab, plus three article
 * readers started directly. Every list change is detected the same way: each parser task ends by
 * putting a new adapter on the grid, so awaitNewList waits for an adapter different from the one
 * captured before the action. scrollToEndInTwoSteps and runInTurn swap the AsyncTask executor for
 * a queue. They run the tasks one by one and idle the main looper between them, which checks that
 * page items are added only on the UI thread and shows which tasks a refresh runs. assertArticle
 * checks the title, the source line, the content parts, a single link and no scripts in each
 * reader's HTML.
 */
package com.belrilix.docbaotonghop.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.StandIn;
import com.belrilix.docbaotonghop.model.News;
import com.belrilix.docbaotonghop.news.BongDaViewActivity;
import com.belrilix.docbaotonghop.news.ICTNewsViewActivity;
import com.belrilix.docbaotonghop.news.TinhTeViewActivity;
import com.belrilix.docbaotonghop.site.bongdaplus.BongDaPlusHomeParser;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Tinh Tế, Techrum, ICT News, Bóng Đá and Bóng Đá Plus, each opened from the Site tab. */
@RunWith(RobolectricTestRunner.class)
public class TechAndFootballSitesTest {

    @Before
    public void setUp() {
        // Runs before each test, ahead of every page write or launch.
        StandIn.start();
    }

    @Test
    public void tinhTeListsThreadsTakesItsFeatureFromARefreshAndReadsAThread() {
        // open returns only after the first adapter is set.
        Activity home = open("Tinh Tế");
        assertEquals(Arrays.asList("Đánh giá pin iPhone 7 Plus sau một tháng sử dụng",
                "Kinh nghiệm chọn mua laptop cho sinh viên"), titles(home));
        // Loads the second page while checking that its items come in on the UI thread.
        scrollToEndInTwoSteps(home);
        assertEquals(Arrays.asList("Trên tay máy ảnh không gương lật giá rẻ",
                "Mẹo tiết kiệm dung lượng Google Drive"), titles(home).subList(2, 4));
        // Only a refresh, which reads the home page even after a later page, takes the first
        // thread as the feature; it also puts that thread on top.
        refresh(home);
        // The refresh puts its first thread on top of the grid.
        assertEquals("Trên tay Nokia 3310 bản 2017 vừa ra mắt", titles(home).get(0));
        assertEquals("Trên tay Nokia 3310 bản 2017 vừa ra mắt", feature(home).getText().toString());
        // The feature is tapped through the header cell, which is position 0 of the wrapping
        // adapter.
        Intent feature = tapFeature(home);
        assertEquals(TinhTeViewActivity.class.getName(), feature.getComponent().getClassName());
        assertEquals("https://tinhte.vn/threads/tren-tay-nokia-3310-ban-2017-vua-ra-mat.2681001/",
                feature.getStringExtra("link"));
        // After the refresh, index 3 holds the second-page thread used here.
        String article = StandIn.read(tapItem(home, 3));
        assertArticle(article, "Trên tay máy ảnh không gương lật giá rẻ", "tinhte.vn -1 ngày trước",
                "cảm biến APS-C", "bài đánh giá chi tiết", "https://tinhte.vn/store/2017/03/may-anh-lat-2.jpg");
        assertFalse("only the first post", article.contains("Bình luận"));
    }

    @Test
    public void techrumListsArticlesFollowsTheLastPagesFeatureAndReadsAPost() {
        Activity home = open("Techrum");
        // On this site the feature is filled by the first load.
        assertEquals("Hướng dẫn cài đặt Windows 10 từ USB cho người mới", feature(home).getText().toString());
        assertEquals(Arrays.asList("So sánh camera Xperia XZ và Galaxy S7 edge",
                "Tổng hợp ứng dụng chỉnh ảnh miễn phí tốt nhất"), titles(home));
        scrollToEndInTwoSteps(home);
        assertEquals(Arrays.asList("Cách sao lưu danh bạ lên đám mây", "Kinh nghiệm mua tai nghe Bluetooth"),
                titles(home).subList(2, 4));
        // After the second page, the feature shows that page's first article.
        assertEquals("Cách sao lưu danh bạ lên đám mây", feature(home).getText().toString());
        // Two loads leave one banner, so the second load's banner replaced the first one.
        assertEquals("one fallback banner after two loads", 1, adBanners(home));
        // A refresh fetches the home page, even after a later page, and puts what it has not seen
        // first; its first article is the feature.
        StandIn.writePage("http://www.techrum.vn", page("<div class=\"articleItem\"><a href=\"/threads/a.151900/\">"
                + "<div class=\"xStyle_main_block_div\" style=\"background-image: url('http://www.techrum.vn/a.jpg');\">"
                + "</div></a><div class=\"xStyle_article_title_div\">Đánh giá nhanh Galaxy A5 2017</div></div>"));
        refresh(home);
        assertEquals(Arrays.asList("Đánh giá nhanh Galaxy A5 2017", "So sánh camera Xperia XZ và Galaxy S7 edge"),
                titles(home).subList(0, 2));
        assertEquals("Đánh giá nhanh Galaxy A5 2017", feature(home).getText().toString());
        // Index 1 is the previous first article, pushed down by the new one.
        assertArticle(StandIn.read(tapItem(home, 1)), "So sánh camera Xperia XZ và Galaxy S7 edge",
                "techrum.vn - 4 giờ trước", "Chụp thử trong nhà", "chủ đề này",
                "http://www.techrum.vn/attachments/xperia-xz-dem.jpg");
    }

    @Test
    public void ictNewsShowsItsFeatureReadsItAndLoadsTheNextPage() {
        Activity home = open("ICT News");
        assertEquals("Các nhà mạng chính thức cung cấp dịch vụ 4G từ tháng 4", feature(home).getText().toString());
        assertEquals(Arrays.asList("Thị trường smartphone Việt Nam tăng trưởng chậm lại",
                "Hà Nội triển khai dịch vụ công trực tuyến mức độ 3"), titles(home));
        // The feature's article is read before any scrolling.
        String article = StandIn.read(tapFeature(home));
        // Only the source prefix is checked, so the rest of the source line may vary.
        assertArticle(article, "Các nhà mạng chính thức cung cấp dịch vụ 4G từ tháng 4", "ictnews.vn - ",
                "Ba nhà mạng lớn đã được cấp phép", "đổi sang SIM 4G", "http://ictnews.vn/images/2017/03/05/sim-4g.jpg");
        scrollToEndInTwoSteps(home);
        assertEquals(Arrays.asList("Bảo mật tài khoản ngân hàng trên di động",
                "Startup Việt gọi vốn thành công vòng đầu"), titles(home).subList(2, 4));
        // One banner after two loads: the second replaced the first.
        assertEquals("one fallback banner after two loads", 1, adBanners(home));
    }

    @Test
    public void bongDaListsNewsLoadsPageTwoAndReadsAnArticle() {
        Activity home = open("Bóng Đá");
        assertEquals("Ronaldo lập cú đúp, Real Madrid giữ vững ngôi đầu", feature(home).getText().toString());
        assertEquals(Arrays.asList("Chelsea nới rộng khoảng cách với nhóm bám đuổi",
                "Hà Nội FC thắng đậm ở vòng 3 V-League"), titles(home));
        scrollToEndInTwoSteps(home);
        assertEquals(Arrays.asList("Arsenal thua đau trên sân nhà", "HLV Hữu Thắng công bố danh sách U22"),
                titles(home).subList(2, 4));
        assertEquals("one fallback banner after two loads", 1, adBanners(home));
        // A refresh after page 2 reads the latest-news page.
        StandIn.writePage("http://www.bongda.com.vn/tin-moi-nhat", page("<div class=\"thumb630x330\"><a href=\"/m-d384909.html\">"
                + "<img data-src=\"http://www.bongda.com.vn/m.jpg\"></a><h1>Messi lập hat-trick vào lưới Celta</h1></div>"
                + "<ul class=\"list_top_news\"><li><a href=\"/m-d384909.html\"><img src=\"http://www.bongda.com.vn/m.jpg\" "
                + "data-src=\"http://www.bongda.com.vn/m.jpg\"></a><h2>Messi lập hat-trick vào lưới Celta</h2>"
                + "<p class=\"time_comment\"><span>Vừa xong</span></p></li></ul>"));
        refresh(home);
        assertEquals("Messi lập hat-trick vào lưới Celta", titles(home).get(0));
        assertEquals("Messi lập hat-trick vào lưới Celta", feature(home).getText().toString());
        // Index 1 is the former first item, pushed down by the refreshed one.
        String article = StandIn.read(tapItem(home, 1));
        assertArticle(article, "Chelsea nới rộng khoảng cách với nhóm bám đuổi", "bongda.com.vn - 05/03/2017 21:10",
                "Thắng 2-1 trước West Ham", "phút bù giờ", "http://www.bongda.com.vn/data/2017/03/05/hazard.jpg");
        assertFalse("related news removed", article.contains("Tin liên quan"));
    }

    @Test
    public void bongDaReadsAVideoPageThatHasNoTime() {
        String link = "http://www.bongda.com.vn/video-d385001.html";
        // The video page has a lead and a player caption but no time element.
        StandIn.writePage(link, page("<p class=\"sapo_detail\">Những pha lập công đẹp nhất</p>"
                + "<div class=\"player\"><p>Top 5 bàn thắng vòng 27 Ngoại hạng Anh</p></div>"));
        // The reader is started directly with a link and title rather than from a list tap.
        Intent video = new Intent(RuntimeEnvironment.getApplication(), BongDaViewActivity.class);
        video.putExtra("link", link);
        video.putExtra("title", "Video: top 5 bàn thắng");
        // With no time on the page, the source line is just the site name and a dash.
        assertArticle(StandIn.read(video), "Video: top 5 bàn thắng", "bongda.com.vn - ",
                "Những pha lập công đẹp nhất", "Top 5 bàn thắng vòng 27 Ngoại hạng Anh");
    }

    @Test
    public void bongDaPlusListsTodayThenYesterdayAndReadsItsFeature() {
        Activity home = open("Bóng Đá Plus");
        assertEquals("U20 Việt Nam tập huấn tại Đức chuẩn bị World Cup", feature(home).getText().toString());
        assertEquals(Arrays.asList("HLV Việt Thắng tự tin trước trận derby", "Atletico thắng nhọc ở phút cuối"),
                titles(home));
        // Listing pages for yesterday and the day before, named by day(-1) and day(-2).
        StandIn.writePage("http://bongdaplus.vn/tin-tuc/" + day(-1), bongDaPlusList("Hải Phòng chia điểm trên sân khách"));
        StandIn.writePage("http://bongdaplus.vn/tin-tuc/" + day(-2), bongDaPlusList("Than Quảng Ninh thắng trận thứ ba"));
        // Reaching the bottom again before yesterday is in asks for no further day.
        StandIn.scrollToEnd(grid(home));
        // This second scroll waits for the new list; the existing comment says it must not ask for
        // a further day.
        scrollToEnd(home);
        // Exactly one item after the first two: only yesterday's page was loaded.
        assertEquals(Arrays.asList("Hải Phòng chia điểm trên sân khách"), titles(home).subList(2, titles(home).size()));
        // The next scroll loads the day before yesterday.
        scrollToEndInTwoSteps(home);
        assertEquals(Arrays.asList("Hải Phòng chia điểm trên sân khách", "Than Quảng Ninh thắng trận thứ ba"),
                titles(home).subList(2, 4));
        // A refresh after scrolling back reads the latest news and dates them today.
        StandIn.writePage("http://bongdaplus.vn/tin-tuc/", bongDaPlusList("Quang Hải lọt đội hình tiêu biểu"));
        // The refresh reads the undated tin-tuc/ listing written above.
        refresh(home);
        assertEquals("Quang Hải lọt đội hình tiêu biểu", titles(home).get(0));
        // The refreshed first item's date, formatted as yyyy/MM/dd, must equal today's.
        assertEquals(day(0), new SimpleDateFormat("yyyy/MM/dd").format(((News) grid(home).getOriginalAdapter().getItem(0)).getDate()));
        // The header feature was read at launch and is still the first feature.
        String article = StandIn.read(tapFeature(home));
        assertArticle(article, "U20 Việt Nam tập huấn tại Đức chuẩn bị World Cup", "bongdaplus.vn - ",
                "ba trận giao hữu", "đã được công bố", "http://bongdaplus.vn/Assets/2017/03/05/u20-tap-luyen.jpg");
        assertFalse("share and related blocks removed", article.contains("Facebook") || article.contains("liên quan"));
    }

    @Test
    public void ictNewsRefreshAfterALaterPageTakesTheFirstPageAndItsItemsOpenTheIctReader() {
        Activity home = open("ICT News");
        // Moves past page 1 so the refresh has to go back to the first page.
        scrollToEnd(home);
        StandIn.writePage("http://ictnews.vn/cntt", page("<div class=\"news-big\"><a href=\"/cntt/a-152401.ict\">"
                + "<img src=\"/a.jpg\"></a><h2 class=\"g-title\">Mạng 5G được thử nghiệm tại Hà Nội</h2></div>"
                + "<ul class=\"news-list\"><li><a href=\"/cntt/b-152402.ict\"><span class=\"img\"><img src=\"/b.jpg\">"
                + "</span></a><h3 class=\"g-title\">Sách điện tử lên ngôi tại Việt Nam</h3></li></ul>"));
        // The refresh reads the cntt page written above.
        refresh(home);
        // The list entry goes on top, while the news-big entry becomes the feature.
        assertEquals("Sách điện tử lên ngôi tại Việt Nam", titles(home).get(0));
        assertEquals("Mạng 5G được thử nghiệm tại Hà Nội", feature(home).getText().toString());
        Intent tap = tapItem(home, 0);
        assertEquals(ICTNewsViewActivity.class.getName(), tap.getComponent().getClassName());
        // The link is made absolute against the site root.
        assertEquals("http://ictnews.vn/cntt/b-152402.ict", tap.getStringExtra("link"));
    }

    @Test
    public void bongDaPlusRefreshPrependsNewsWithoutReloadingTheListingPage() {
        // The Intent is built before the executor is overridden.
        Intent site = StandIn.tapInTab(2, "Bóng Đá Plus");
        // Background work waits here and runs in turn, each result before the next task starts.
        List<Runnable> waiting = new ArrayList<>();
        // From here, each AsyncTask is queued in waiting instead of running.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        Activity home = StandIn.launch(site);
        // A launch queues GetHomeFeatured, then GetData, among any other tasks.
        assertEquals(Arrays.asList("GetHomeFeatured", "GetData"), runInTurn(waiting));
        StandIn.writePage("http://bongdaplus.vn/tin-tuc/", bongDaPlusList("Quang Hải lọt đội hình tiêu biểu"));
        home.findViewById(R.id.fab).performClick();
        // The refresh runs GetHomeFeatured and UpdateData but no GetData, so the listing page is
        // not fetched again.
        assertEquals(Arrays.asList("GetHomeFeatured", "UpdateData"), runInTurn(waiting));
        // The refreshed item goes on top of the first list.
        assertEquals(Arrays.asList("Quang Hải lọt đội hình tiêu biểu", "HLV Việt Thắng tự tin trước trận derby"),
                titles(home).subList(0, 2));
    }

    /** Runs the waiting tasks one by one; returns the names of the Bóng Đá Plus parser's tasks among them. */
    static List<String> runInTurn(List<Runnable> waiting) {
        List<String> ran = new ArrayList<>();
        while (!waiting.isEmpty()) {
            Runnable next = waiting.remove(0);
            // The task object the queued Runnable belongs to is read from its this$0 field.
            Object task = ReflectionHelpers.getField(next, "this$0");
            // Only tasks nested in BongDaPlusHomeParser are named; other queued work runs without
            // being recorded.
            if (task.getClass().getEnclosingClass() == BongDaPlusHomeParser.class) {
                ran.add(task.getClass().getSimpleName());
            }
            next.run();
            // Idling the main looper after each task delivers the task's posted result before the
            // next task starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ran;
    }

    /** The day offset days from today as Bóng Đá Plus names it, e.g. 2017/03/04. */
    static String day(int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, offset);
        // For example, an offset of -1 gives yesterday as yyyy/MM/dd, the form the listing page
        // paths use.
        return new SimpleDateFormat("yyyy/MM/dd").format(day.getTime());
    }

    static String bongDaPlusList(String title) {
        // One list entry holding the title link, an image and a period time span.
        return page("<ul class=\"lst\"><li><a href=\"/a-1823090.bdplus\">" + title
                + "</a><img src=\"/a.jpg\"><span class=\"period\">20:45</span></li></ul>");
    }

    static String page(String body) {
        // Every page written through this helper starts with this doctype and the UTF-8 meta tag.
        return "<!DOCTYPE html><meta charset=\"utf-8\">" + body;
    }

    /** Opens the site from the Site tab, as the program starts, and waits for its first list. */
    static Activity open(String site) {
        Activity home = StandIn.launch(StandIn.tapInTab(2, site));
        // A null old adapter makes any non-null adapter count as the first list.
        awaitNewList(home, null);
        return home;
    }

    static GridViewWithHeaderAndFooter grid(Activity home) {
        return (GridViewWithHeaderAndFooter) home.findViewById(R.id.gridNews);
    }

    /** Each of the parsers' tasks ends by putting a new adapter on the grid. */
    static void awaitNewList(Activity home, ListAdapter old) {
        // The adapter is compared by identity: the same adapter, even with new items, does not
        // count as a new list.
        StandIn.waitUntil("a new list", () -> grid(home).getOriginalAdapter() != null
                && grid(home).getOriginalAdapter() != old);
    }

    static List<String> titles(Activity home) {
        ListAdapter items = grid(home).getOriginalAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((News) items.getItem(i)).getTitle());
        }
        return titles;
    }

    static void refresh(Activity home) {
        // Captured before the click, so the wait is for a replacement adapter.
        ListAdapter old = grid(home).getOriginalAdapter();
        home.findViewById(R.id.fab).performClick();
        awaitNewList(home, old);
    }

    /** A fling that comes to rest with the last cell on screen, as the grid reports it. */
    static void scrollToEnd(Activity home) {
        GridViewWithHeaderAndFooter grid = grid(home);
        // Captured before the scroll; the load it starts must set a different adapter.
        ListAdapter old = grid.getOriginalAdapter();
        StandIn.scrollToEnd(grid);
        awaitNewList(home, old);
    }

    /**
     * Scrolls to the end as scrollToEnd does, first checking that the page's items are not yet in
     * the grid's list when its GetData's background work is done: they are added on the UI thread.
     * The tasks the scroll starts run here in turn, up to that GetData, whose result waits.
     */
    static void scrollToEndInTwoSteps(Activity home) {
        GridViewWithHeaderAndFooter grid = grid(home);
        ListAdapter old = grid.getOriginalAdapter();
        // The old adapter's count is recorded before any task runs.
        int count = old.getCount();
        List<Runnable> waiting = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        StandIn.scrollToEnd(grid);
        while (true) {
            // If the queue runs out before a GetData, remove(0) throws and the test fails.
            Runnable next = waiting.remove(0);
            next.run();
            // Breaks right after GetData's background work, without idling, so its posted
            // UI-thread result is still undelivered.
            if (ReflectionHelpers.getField(next, "this$0").getClass().getSimpleName().equals("GetData")) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The default executor is restored so later loads run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The old adapter is unchanged at this point, showing the page's items were not added off
        // the UI thread.
        assertEquals(count, old.getCount());
        // Waiting here lets the posted result arrive and set the new adapter.
        awaitNewList(home, old);
    }

    /** The fallback banners in the ad container, once the posted ad results have arrived. */
    static int adBanners(Activity home) {
        // Idles first so that any posted ad results are in the container before counting.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ViewGroup) home.findViewById(R.id.ad_layout)).getChildCount();
    }

    /** The header's feature title (the header is the grid's first cell). */
    static TextView feature(Activity home) {
        // getAdapter is the wrapper that includes the header, so position 0 is the header cell,
        // unlike getOriginalAdapter.
        return (TextView) grid(home).getAdapter().getView(0, null, grid(home)).findViewById(R.id.feature_title);
    }

    static Intent tapFeature(Activity home) {
        // The feature image in a freshly built header cell is tapped, and the started Intent is
        // returned.
        grid(home).getAdapter().getView(0, null, grid(home)).findViewById(R.id.feature_image).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    static Intent tapItem(Activity home, int position) {
        // The positions are those of the original adapter, which has no header offset.
        grid(home).getOriginalAdapter().getView(position, null, grid(home)).findViewById(R.id.title).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /** Title, source line, lead or body text, an image made absolute, and a body without links or scripts. */
    static void assertArticle(String html, String title, String source, String... parts) {
        // The article heading is rendered as an h2 ending in the title.
        assertTrue(html, html.contains(">" + title + "</h2>"));
        // The source line begins right after an em tag.
        assertTrue(html, html.contains("<em>" + source));
        for (String part : parts) {
            assertTrue(part, html.contains(part));
        }
        // The -1 limit keeps trailing empty pieces, so the number of pieces minus one counts every
        // "<a ". For example, "x<a y" splits into two pieces, which means one link.
        assertEquals("only the link to the original", 1, html.split("<a ", -1).length - 1);
        assertFalse(html.contains("<script"));
    }
}
