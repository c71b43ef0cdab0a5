package com.belrilix.docbaotonghop.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.StandIn;
import com.belrilix.docbaotonghop.model.News;
import com.belrilix.docbaotonghop.news.DanTriViewActivity;
import com.belrilix.docbaotonghop.news.Kenh14ViewActivity;
import com.belrilix.docbaotonghop.news.ThanhNienViewActivity;
import com.belrilix.docbaotonghop.news.TuoiTreViewActivity;
import com.belrilix.docbaotonghop.news.VietnamNetViewActivity;
import com.belrilix.docbaotonghop.news.VneViewActivity;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Site tab's first six sites, from the program's start on the stand-in's pages: each home
 * screen's feature, grid and blocks, paging and refresh where the site has them, and the reader
 * a tap opens. Then the rules the parsers and readers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteTabPart1Test {

    @Before
    public void setUp() {
        StandIn.start();
    }

    @Test
    public void thanhNienShowsItsHomeAndReadsAStory() {
        // The last block view named here is the one the test reads last, so open does not return
        // before the bottom blocks are filled.
        Activity home = open("Thanh Niên", "bottom_tv_news_1_2");
        assertEquals("TP.HCM thí điểm xe buýt nhanh trên đại lộ Võ Văn Kiệt", featureTitle(home));
        // Grid titles come back in adapter order, so this checks order as well as content.
        assertEquals(Arrays.asList("Hà Nội mở thêm tuyến xe buýt điện", "Huế khôi phục lễ tế đàn Nam Giao",
                "Mưa lớn kéo dài, nhiều tuyến phố Sài Gòn ngập sâu",
                "Đà Nẵng đón hơn 300.000 lượt khách dịp lễ hội pháo hoa"), titles(home));
        // The names pair up: block_header_N with its feature title and tv_news_N_k rows, and the
        // bottom_ series forms a second run of blocks with its own numbers.
        assertEquals(Arrays.asList("Công nghệ", "Robot giao hàng thử nghiệm ở quận 1",
                "Ứng dụng đặt khám bệnh trực tuyến", "Wi-Fi miễn phí tại công viên", "Xe",
                "Xe máy điện bán chạy đầu năm", "Bãi đỗ xe thông minh", "Đăng kiểm xe online"),
                texts(home, "block_header_1", "tv_tittle_feature_block_1", "tv_news_1_1", "tv_news_1_2",
                        "bottom_block_header_1", "bottom_tv_tittle_feature_block_1", "bottom_tv_news_1_1",
                        "bottom_tv_news_1_2"));
        // The feature's link is compared as the full string in the Intent's "link" extra, here an
        // absolute URL.
        assertOpens(ThanhNienViewActivity.class,
                "http://thanhnien.vn/thoi-su/tphcm-thi-diem-xe-buyt-nhanh-tren-dai-lo-vo-van-kiet-800101.html",
                tap(home, feature(home)));
        assertOpens(ThanhNienViewActivity.class, "http://thanhnien.vn/xe/dang-kiem-xe-online-800223.html",
                tap(home, footer(home, "bottom_image_small_1_2")));

        // item builds row 0 through the adapter and taps its title view. The resulting Intent is
        // turned into the reader's page text.
        String page = StandIn.read(tap(home, item(home, 0)));
        assertShows(page, "Hà Nội mở thêm tuyến xe buýt điện</h2>", "<em>thanhnien.vn - Mar 5, 2017</em>",
                "Tuyến buýt điện thứ hai nối Cầu Giấy", "có 20 điểm dừng", "9.000 đồng, vé tháng giảm");
        // The page is the failure message, so a failing check prints what was rendered.
        assertFalse(page, page.contains("Tin liên quan"));
    }

    @Test
    public void tuoiTreLoadsTheDayBeforeAtTheEndAndNewStoriesOnTopOnRefresh() {
        // Offsets count from today's calendar date, so three pages are served: today, the day
        // before and the day before that. Tuổi Trẻ's home reads each day through writeTuoiTreDay's
        // URL.
        writeTuoiTreDay(0, "Cầu Thủ Thiêm 2 hợp long", "Sài Gòn có thêm công viên");
        writeTuoiTreDay(-1, "Chợ Bến Thành sửa mái");
        writeTuoiTreDay(-2, "Phố đi bộ Nguyễn Huệ mở rộng");
        // null means open waits only for the feature title and at least one grid title.
        Activity home = open("Tuổi Trẻ", null);
        assertEquals("TP.HCM chạy thử tuyến buýt đường sông", featureTitle(home));
        assertEquals(Arrays.asList("Cầu Thủ Thiêm 2 hợp long", "Sài Gòn có thêm công viên"), titles(home));
        // ".date-1" loses what follows its dash, and the rest is the story's date.
        assertEquals("05/03/2017 14:30", new SimpleDateFormat("dd/MM/yyyy HH:mm")
                .format(((News) grid(home).getOriginalAdapter().getItem(0)).getDate()));

        // A second stop at the bottom while the day before loads starts no other day; the day's
        // stories reach the grid's list on the UI thread.
        StandIn.backgroundOnly(() -> {
            // Both scrolls run inside backgroundOnly, before the UI thread gets to run anything
            // they post.
            StandIn.scrollToEnd(grid(home));
            StandIn.scrollToEnd(grid(home));
        });
        // Read before any wait, so two titles here shows that the day before's stories were not
        // put into the list from the background.
        assertEquals(2, grid(home).getOriginalAdapter().getCount());
        // The wait needs at least three titles, and the exact three-item list that follows fails
        // if the second scroll also loaded another day.
        StandIn.waitUntil("the day before", () -> titles(home).size() >= 3);
        assertEquals(Arrays.asList("Cầu Thủ Thiêm 2 hợp long", "Sài Gòn có thêm công viên",
                "Chợ Bến Thành sửa mái"), titles(home));

        // Today's page now holds one new story above the two already listed. A refresh should put
        // only the new one on top.
        writeTuoiTreDay(0, "Tàu metro số 1 về bến", "Cầu Thủ Thiêm 2 hợp long", "Sài Gòn có thêm công viên");
        home.findViewById(R.id.fab).performClick();
        // Four titles means exactly one was added: 2 + 1 from the day before + 1 new.
        StandIn.waitUntil("the refresh", () -> titles(home).size() >= 4);
        assertEquals(Arrays.asList("Tàu metro số 1 về bến", "Cầu Thủ Thiêm 2 hợp long", "Sài Gòn có thêm công viên",
                "Chợ Bến Thành sửa mái"), titles(home));
        // Once the day before has loaded, the next stop at the bottom loads the day before that.
        StandIn.scrollToEnd(grid(home));
        // Index 4 is the list's end. The oldest day's single story is appended after the refreshed
        // and earlier ones.
        StandIn.waitUntil("two days before", () -> titles(home).size() >= 5);
        assertEquals("Phố đi bộ Nguyễn Huệ mở rộng", titles(home).get(4));

        // The feature's link stays relative in the Intent, unlike Thanh Niên's absolute one.
        Intent feature = tap(home, feature(home));
        assertOpens(TuoiTreViewActivity.class, "/tin/thoi-su/tphcm-chay-thu-buyt-duong-song/1274201.html", feature);
        // Each reader page is checked for the title closing an h2, a source and date line in em,
        // and body text; here it also contains an absolute anchor.
        assertShows(StandIn.read(feature), "TP.HCM chạy thử tuyến buýt đường sông</h2>", "<em>tuoitre.vn - Mar 5, 2017</em>",
                "Tàu buýt chạy từ Bạch Đằng", "năm bến dọc sông Sài Gòn",
                "<a href=\"http://tuoitre.vn/tin/thoi-su/lich-chay-buyt-song/1274202.html\">trang lịch tàu</a>");
    }

    @Test
    public void vnexpressShowsItsHomeAndReadsABlockStory() {
        // Waiting on bottom_tv_news_2_2 guarantees the second bottom block, the last one read, is
        // filled.
        Activity home = open("Vnexpress", "bottom_tv_news_2_2");
        assertEquals("Hà Nội khởi công tuyến metro Nam Thăng Long - Trần Hưng Đạo", featureTitle(home));
        assertEquals(Arrays.asList("Giá xăng giảm lần thứ ba liên tiếp từ chiều nay",
                "Sân bay Tân Sơn Nhất mở thêm nhà đỗ xe cao tầng"), titles(home));
        // "Xem nhiều nhất" is passed over without a number, so "Gia đình" is bottom block 2.
        assertEquals(Arrays.asList("Du lịch", "Đà Lạt vào mùa hoa mai anh đào", "Phố cổ Hội An mở cửa về đêm",
                "Ô tô - Xe máy", "Giá xe máy tăng nhẹ đầu năm", "Cộng đồng", "Gia đình",
                "Bữa cơm chiều của gia đình bốn thế hệ", "Ông bà chăm cháu thời hiện đại"),
                texts(home, "block_header_1", "tv_tittle_feature_block_1", "tv_news_1_1", "block_header_4",
                        "tv_news_4_2", "bottom_block_header_1", "bottom_block_header_2",
                        "bottom_tv_tittle_feature_block_2", "bottom_tv_news_2_2"));
        // The feature opens Vne's reader with the absolute story URL.
        assertOpens(VneViewActivity.class,
                "http://vnexpress.net/tin-tuc/thoi-su/ha-noi-khoi-cong-tuyen-metro-nam-thang-long-tran-hung-dao-3550100.html",
                tap(home, feature(home)));

        // Tapping the first block's feature title; the Intent carries a relative path.
        Intent story = tap(home, footer(home, "tv_tittle_feature_block_1"));
        assertOpens(VneViewActivity.class, "/tin-tuc/du-lich/3550201.html", story);
        // The reader output is expected to hold an absolute image URL.
        assertShows(StandIn.read(story), "Đà Lạt vào mùa hoa mai anh đào</h2>", "<em>Vnexpress.net - Mar 5, 2017</em>",
                "Hoa mai anh đào nở rộ", "nhiều khách sạn kín phòng",
                "<img src=\"http://vnexpress.net/images/2017/03/05/mai-anh-dao-ho-xuan-huong.jpg\"");
    }

    @Test
    public void vietnamNetShowsItsHomeAndReadsTheFeature() {
        // tv_news_10_2 is the last view read, in the tenth block.
        Activity home = open("VietnamNet", "tv_news_10_2");
        assertEquals("Hà Nội mở rộng đường Vành đai 2", featureTitle(home));
        // The ".CommentShow" item is gone before the grid is read.
        assertEquals(Arrays.asList("Bộ Y tế đề xuất tăng thuế thuốc lá từ năm 2018",
                "Hà Nội thí điểm thu phí xe vào nội đô bằng thẻ từ", "Chợ hoa xuân ven sông",
                "Làng gốm Bát Tràng hút khách"), titles(home));
        // A block's list starts at its second li.
        assertEquals(Arrays.asList("Thời sự", "Khánh thành cầu vượt thép nút giao Ngã Tư Vọng", "Du học",
                "Học bổng toàn phần tại Nhật", "Du học sinh về nước khởi nghiệp", "Ngày hội du học Úc"),
                texts(home, "block_header_1", "tv_tittle_feature_block_1", "block_header_10",
                        "tv_tittle_feature_block_10", "tv_news_10_1", "tv_news_10_2"));
        // A row inside block 10 opens VietnamNet's reader with its absolute link.
        assertOpens(VietnamNetViewActivity.class,
                "http://vietnamnet.vn/vn/giao-duc/du-hoc/du-hoc-sinh-ve-nuoc-khoi-nghiep-360112.html",
                tap(home, footer(home, "tv_news_10_1")));

        // The feature is read through its reader rather than just checked by link.
        String page = StandIn.read(tap(home, feature(home)));
        assertShows(page, "Hà Nội mở rộng đường Vành đai 2</h2>", "<em>vietnamnet.vn - Mar 5, 2017</em>",
                "Đoạn Vĩnh Tuy - Ngã Tư Sở", "dự kiến hoàn thành", "có thể xem bản đồ tuyến đường tại");
        // The comment section text must not reach the rebuilt page.
        assertFalse(page, page.contains("Bình luận"));
    }

    @Test
    public void danTriShowsItsHomeAndOpensItsOwnReader() {
        // tv_news_2_1 is the last block view this test reads.
        Activity home = open("Dân Trí", "tv_news_2_1");
        assertEquals("Hà Nội lắp thêm trạm quan trắc không khí", featureTitle(home));
        assertEquals(Arrays.asList("Giá cà phê tăng cao", "Thêm trường dạy tiếng Nhật", "Mùa xuân phòng cúm",
                "Giải chạy đêm Hà Nội"), titles(home));
        // The block without list items takes no number, so "Thể thao" is block 2.
        assertEquals(Arrays.asList("Xã hội", "Cấp nước sạch cho vùng ven", "Sửa cầu treo miền núi",
                "Tết trồng cây ở Hà Tĩnh", "Thể thao", "U23 Việt Nam tập trung", "Vô địch cờ vua trẻ"),
                texts(home, "block_header_1", "tv_tittle_feature_block_1", "tv_news_1_1", "tv_news_1_2",
                        "block_header_2", "tv_tittle_feature_block_2", "tv_news_2_1"));
        // Tapping block 2's feature title opens the Thể thao story, which confirms the block
        // numbering skipped the empty block.
        assertOpens(DanTriViewActivity.class, "http://dantri.com.vn/the-thao/u23-viet-nam-tap-trung-20170305.htm",
                tap(home, footer(home, "tv_tittle_feature_block_2")));

        Intent feature = tap(home, feature(home));
        assertOpens(DanTriViewActivity.class,
                "http://dantri.com.vn/xa-hoi/ha-noi-lap-them-tram-quan-trac-khong-khi-20170305.htm", feature);
        // The feature Intent is reused, so the page read is the one the tap would open.
        String page = StandIn.read(feature);
        assertShows(page, "Hà Nội lắp thêm trạm quan trắc không khí</h2>", "<em>dantri.com.vn - Mar 5, 2017</em>",
                "Mười trạm mới đo bụi mịn", "trường học và công viên",
                "<a href=\"http://dantri.com.vn/xa-hoi/chi-so-khong-khi-20170305.htm\">trang chỉ số không khí</a>");
        // The tag list text must be left out of the rebuilt page.
        assertFalse(page, page.contains("Từ khóa"));
    }

    @Test
    public void kenh14ShowsItsFourteenBlocksAndReadsTheFeature() {
        // Kênh 14 has fourteen blocks; waiting on tv_news_14_2 covers the last one.
        Activity home = open("Kênh 14", "tv_news_14_2");
        assertEquals("Lễ hội âm nhạc trẻ ở Đà Nẵng", featureTitle(home));
        assertEquals(Arrays.asList("Sinh viên làm phim ngắn", "Cô gái trẻ mở tiệm bánh"), titles(home));
        assertEquals(Arrays.asList("Sao", "Mỹ Tâm mở tour diễn mới", "Diễn viên trẻ nhận giải", "Ăn chơi",
                "Phố đi bộ mới mở", "Công viên nước mùa hè"),
                texts(home, "block_header_1", "tv_tittle_feature_block_1", "tv_news_1_1", "block_header_14",
                        "tv_tittle_feature_block_14", "tv_news_14_2"));
        // The last row of block 14 carries an absolute link.
        assertOpens(Kenh14ViewActivity.class, "http://kenh14.vn/b14-2.chn", tap(home, footer(home, "tv_news_14_2")));

        // The feature's link stays relative here too.
        Intent feature = tap(home, feature(home));
        assertOpens(Kenh14ViewActivity.class, "/le-hoi-am-nhac-tre-o-da-nang-2017030501.chn", feature);
        String page = StandIn.read(feature);
        assertShows(page, "Lễ hội âm nhạc trẻ ở Đà Nẵng</h2>", "<em>kenh14.vn - Mar 5, 2017</em>",
                "Hai đêm nhạc bên bờ sông Hàn", "hơn 20.000 khán giả", "tại quầy vé bờ Đông từ");
        // The related-stories section must not reach the rebuilt page.
        assertFalse(page, page.contains("Tin liên quan"));
    }

    /** News.equals decides what a refresh adds: the page again, less what is listed, at the end. */
    @Test
    public void refreshAddsOnlyTheStoriesNotYetListed() {
        // The first load uses the stub home, which lists four grid stories.
        Activity home = open("Dân Trí", "tv_news_2_1");
        // The rewritten home has one story already listed and one new story. Four listed plus the
        // page's two, less the one equal to a listed story, gives five titles.
        StandIn.writePage("http://dantri.com.vn/", "<!DOCTYPE html><meta charset=\"utf-8\">"
                + "<div class=\"top1\"><a href=\"/f.htm\"><img src=\"/f.jpg\" alt=\"\"></a><h2>F</h2></div><ul class=\"top2\">"
                + "<li><a href=\"/kinh-doanh/gia-ca-phe-tang-cao-20170305.htm\"><img src=\"/images/2017/03/05/ca-phe.jpg\""
                + " alt=\"\"></a><h2>Giá cà phê tăng cao</h2></li>"
                + "<li><a href=\"/n.htm\"><img src=\"/n.jpg\" alt=\"\"></a><h2>Giá lúa gạo ổn định</h2></li></ul>");
        // fab starts the refresh that reads the rewritten page.
        home.findViewById(R.id.fab).performClick();
        // The wait needs five titles; the exact list below shows the new story went at the end,
        // not the top.
        StandIn.waitUntil("the refresh", () -> titles(home).size() >= 5);
        assertEquals(Arrays.asList("Giá cà phê tăng cao", "Thêm trường dạy tiếng Nhật", "Mùa xuân phòng cúm",
                "Giải chạy đêm Hà Nội", "Giá lúa gạo ổn định"), titles(home));
        // The feature is taken from the new page on refresh, so it becomes "F".
        assertEquals("F", featureTitle(home));
    }

    /**
     * A first load that fails (the page lacks its blocks) leaves the full-screen spinner until a
     * refresh succeeds; the refresh's stories reach the grid's list on the UI thread.
     */
    @Test
    public void aRefreshAfterAFailedFirstLoadHidesTheSpinner() throws Exception {
        // Each row holds the name tapped in the Site tab, the URL whose page is replaced, the stub
        // folder under stubs/newssite/pages, and the name of the activity's parser field. Tuổi Trẻ
        // is not included.
        String[][] sites = {{"Thanh Niên", "http://thanhnien.vn", "thanhnien.vn", "thanhNienHomeParser"},
                {"Vnexpress", "http://vnexpress.net", "vnexpress.net", "vneHomeParser"},
                {"VietnamNet", "http://vietnamnet.vn", "vietnamnet.vn", "vietnamNetHomeParser"},
                {"Dân Trí", "http://dantri.com.vn/", "dantri.com.vn", "danTriHomeParser"},
                {"Kênh 14", "http://kenh14.vn", "kenh14.vn", "kenh14HomeParser"}};
        for (String[] site : sites) {
            // A page with only a paragraph has none of the blocks the home parsers look for.
            StandIn.writePage(site[1], "<!DOCTYPE html><meta charset=\"utf-8\"><p>Bảo trì</p>");
            // Tab index 2 is the Site tab, as in open.
            Activity home = StandIn.launch(StandIn.tapInTab(2, site[0]));
            // The parser is fetched by field name, because each home activity keeps it in a
            // differently named field.
            Object parser = ReflectionHelpers.getField(home, site[3]);
            // Waiting until firstLoad is false means the failed first load has got past its first
            // stage before the page is restored.
            StandIn.waitUntil("the failed load's body stage",
                    () -> !(boolean) ReflectionHelpers.getField(parser, "firstLoad"));

            // The real stub home page is restored as UTF-8 text, so the refresh can succeed.
            StandIn.writePage(site[1], new String(Files.readAllBytes(Paths.get("stubs/newssite/pages", site[2],
                    "index.html")), StandardCharsets.UTF_8));
            // The refresh is clicked inside backgroundOnly.
            StandIn.backgroundOnly(() -> home.findViewById(R.id.fab).performClick());
            // Still zero right afterwards: the refresh's stories have not been added from the
            // background. The site name labels a failure.
            assertEquals(site[0], 0, grid(home).getOriginalAdapter().getCount());
            // The full-screen spinner is the activity's progressBar field.
            View spinner = ReflectionHelpers.getField(home, "progressBar");
            // Both must hold: the grid filled and the spinner set to GONE, not just INVISIBLE.
            StandIn.waitUntil(site[0] + " without its spinner",
                    () -> titles(home).size() > 0 && spinner.getVisibility() == View.GONE);
        }
    }

    /** Readers build the article from a page without its optional parts: date, tag list, source. */
    @Test
    public void readersDoWithoutOptionalParts() {
        // Each row holds a reader class, the link it is given, and a body with only title, summary
        // and content: no date, tags or source.
        Object[][] pages = {
                {DanTriViewActivity.class, "http://dantri.com.vn/xa-hoi/tin-ngan-20170306.htm",
                        "<h1 class=\"mgb15\">T</h1><div class=\"sapo\">Tóm tắt</div>"
                                + "<div id=\"divNewsContent\">Thân bài</div>"},
                {ThanhNienViewActivity.class, "http://thegioixe.thanhnien.vn/xe/tin-ngan-800301.html",
                        "<h1 class=\"mainTitle\">T</h1><div class=\"article-content\"><span>Tóm tắt</span></div>"
                                + "<div id=\"abody\">Thân bài</div>"},
                {TuoiTreViewActivity.class, "http://tuoitre.vn/tin/thoi-su/tin-ngan/1274301.html",
                        "<div class=\"title-2\"><h1>T</h1></div><p class=\"txt-head\">Tóm tắt</p><div class=\"fck\">Thân bài</div>"},
                {VietnamNetViewActivity.class, "http://vietnamnet.vn/vn/thoi-su/tin-ngan-360301.html",
                        "<h1 class=\"title\">T</h1><div class=\"ArticleLead\">Tóm tắt</div><div id=\"ArticleContent\">Thân bài</div>"}};
        for (Object[] page : pages) {
            // Each page gets the same doctype and UTF-8 meta prefix as the other stub pages.
            StandIn.writePage((String) page[1], "<!DOCTYPE html><meta charset=\"utf-8\">" + page[2]);
            // The reader is launched directly with a "link" extra instead of through a home tap.
            assertShows(StandIn.read(new Intent(RuntimeEnvironment.getApplication(), (Class<?>) page[0])
                    .putExtra("link", (String) page[1])), "T</h2>", "Tóm tắt", "Thân bài");
        }
    }

    /** Vne's reader shows the original page for a video, and for a page it cannot rebuild. */
    @Test
    public void vneReaderFallsBackToTheOriginalPage() {
        // This page has a timer block and a player element.
        String video = "http://vnexpress.net/tin-tuc/thoi-su/3550301.html";
        String noTimer = "http://vnexpress.net/tin-tuc/thoi-su/3550302.html";
        StandIn.writePage(video, "<!DOCTYPE html><meta charset=\"utf-8\"><div class=\"block_timer\"></div>"
                + "<div id=\"main_player\"></div>");
        // This page has article text but no timer block.
        StandIn.writePage(noTimer, "<!DOCTYPE html><meta charset=\"utf-8\"><div class=\"fck_detail\">X</div>");
        for (String link : new String[] {video, noTimer}) {
            // Each link gets a fresh reader activity.
            Activity reader = StandIn.launch(new Intent(RuntimeEnvironment.getApplication(),
                    VneViewActivity.class).putExtra("link", link));
            // The shadow records what the WebView was asked to load.
            ShadowWebView web = shadowOf((WebView) reader.findViewById(R.id.desc));
            // The wait ends once any URL has been loaded.
            StandIn.waitUntil("the original page", () -> web.getLastLoadedUrl() != null);
            // The loaded URL is the link itself.
            assertEquals(link, web.getLastLoadedUrl());
            // No loadDataWithBaseURL call is recorded, so no rebuilt article was shown instead.
            assertNull(web.getLastLoadDataWithBaseURL());
        }
    }

    // ---- helpers ----

    /** Opens the site from the Site tab; waits for its feature, its grid and, if named, its last block view. */
    private static Activity open(String site, String lastBlockView) {
        // A new home activity is started from the Intent that tapping the site in the Site tab
        // produces.
        Activity home = StandIn.launch(StandIn.tapInTab(2, site));
        // All three parts must be non-empty at once; texts reads the named view as a TextView.
        StandIn.waitUntil(site, () -> featureTitle(home).length() > 0 && titles(home).size() > 0
                && (lastBlockView == null || texts(home, lastBlockView).get(0).length() > 0));
        return home;
    }

    /**
     * Reads the activity's private field by reflection; the same holds for the helpers below.
     */
    private static GridViewWithHeaderAndFooter grid(Activity home) {
        return ReflectionHelpers.getField(home, "gridView");
    }

    private static String featureTitle(Activity home) {
        return ((TextView) ReflectionHelpers.getField(home, "featureTitle")).getText().toString();
    }

    private static View feature(Activity home) {
        return ReflectionHelpers.getField(home, "imageFeature");
    }

    /**
     * Gives an empty list rather than failing while the grid has no adapter yet, so waits built on
     * it keep retrying.
     */
    private static List<String> titles(Activity home) {
        List<String> titles = new ArrayList<>();
        ListAdapter list = grid(home).getOriginalAdapter();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            titles.add(((News) list.getItem(i)).getTitle());
        }
        return titles;
    }

    /** The title of the grid's row i, as the adapter draws it. */
    private static View item(Activity home, int i) {
        // Passing null as the recycled view makes the adapter build a fresh row, whose title view
        // is then returned.
        return grid(home).getOriginalAdapter().getView(i, null, grid(home)).findViewById(R.id.title);
    }

    /** A view of the blocks under the grid, by the name the parser gives it. */
    private static View footer(Activity home, String name) {
        // The blocks live in the grid's footer view, not directly in the activity's layout.
        View footer = ReflectionHelpers.getField(home, "footerView");
        // The id is looked up by name at run time, because the tests build names such as
        // "tv_news_" plus numbers.
        return footer.findViewById(home.getResources().getIdentifier(name, "id", home.getPackageName()));
    }

    /**
     * Returns texts in the order of the names, so they can be compared against one list.
     */
    private static List<String> texts(Activity home, String... names) {
        List<String> texts = new ArrayList<>();
        for (String name : names) {
            texts.add(((TextView) footer(home, name)).getText().toString());
        }
        return texts;
    }

    /** Taps the view once it is wired and returns the Intent the tap starts. */
    private static Intent tap(Activity home, View view) {
        // Clicking before a listener is set would start no activity, and getNextStartedActivity
        // would then return null.
        StandIn.waitUntil("a click listener", view::hasOnClickListeners);
        view.performClick();
        // Takes the next Intent started from this activity, so taps are checked one at a time in
        // order.
        return shadowOf(home).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> reader, String link, Intent intent) {
        // The component's class name must match the expected reader exactly.
        assertEquals(reader.getName(), intent.getComponent().getClassName());
        assertEquals(link, intent.getStringExtra("link"));
    }

    /**
     * Each part is a plain substring check. The message carries the whole page.
     */
    private static void assertShows(String page, String... parts) {
        for (String part : parts) {
            assertTrue(part + " in " + page, page.contains(part));
        }
    }

    /** Serves Tuổi Trẻ's list for today plus offset days, at the URL ActivityTuoiTreHome builds. */
    private static void writeTuoiTreDay(int offset, String... titles) {
        // Calendar.add on DATE rolls across month and year ends, so offsets of -1 or -2 still give
        // the right days.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, offset);
        StringBuilder page = new StringBuilder("<!DOCTYPE html><meta charset=\"utf-8\">");
        for (String title : titles) {
            // The link and image name come from the title's hash, so the same title always gives
            // the same link. A story written again into today's page on refresh then matches the
            // one already listed.
            String link = "/tin/" + Math.abs(title.hashCode()) + ".html";
            page.append("<div class=\"block-left\"><a href=\"").append(link).append("\"><img src=\"/i/")
                    .append(Math.abs(title.hashCode())).append(".jpg\" alt=\"\"></a><h3><a href=\"").append(link)
                    .append("\">").append(title).append("</a></h3><span class=\"date-1\">05/03/2017 14:30 - Thời sự")
                    .append("</span></div>");
        }
        // The search URL's "to" value is the day formatted as day-month-year, with no leading
        // zeros on day or month.
        StandIn.writePage("http://tuoitre.vn/tim-kiem/tat-ca/?q=&to="
                + new SimpleDateFormat("d-M-yyyy").format(day.getTime()), page.toString());
    }
}
