/*
 * Robolectric tests that open six site home screens from the Site tab (tab index 2). Each test
 * waits for the asynchronous load by polling StandIn.waitUntil. It then checks the header's
 * feature, the grid's titles, the numbered footer blocks, and the article HTML that the reader
 * activity returns for a tapped entry. Several tests rewrite a page with StandIn.writePage before
 * a refresh or an end-of-list load. Some run the work inside StandIn.backgroundOnly, or in a
 * captured executor, to check that list changes land on the UI thread or that out-of-order
 * completions still settle. Helpers reach each activity's private headerView and footerView fields
 * by reflection and look up view ids by name.
 */
package com.belrilix.docbaotonghop.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.StandIn;
import com.belrilix.docbaotonghop.model.News;
import com.belrilix.docbaotonghop.news.CafeFViewActivity;
import com.belrilix.docbaotonghop.news.DaiKyNguyenViewActivity;
import com.belrilix.docbaotonghop.news.WTTViewActivity;
import com.belrilix.docbaotonghop.site.cafef.ActivityCafeFHome;
import com.belrilix.docbaotonghop.site.daikynguyen.ActivityDaiKyNguyenHome;
import com.belrilix.docbaotonghop.site.genk.ActivityGenkHome;
import com.belrilix.docbaotonghop.site.genk.GenkAdapter;
import com.belrilix.docbaotonghop.site.nld.ActivityNLDHome;
import com.belrilix.docbaotonghop.site.soha.ActivitySohaHome;
import com.belrilix.docbaotonghop.site.webtretho.ActivityWTTHome;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Site tab, second six: CafeF, Người Lao Động, Đại Kỷ Nguyên, Soha, Genk and Web Trẻ Thơ, each
 * opened from the program's start and read on the news-site stand-in's pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteTabPart2Test {

    @Before
    public void setUp() {
        // Runs before each test, ahead of every launch, writePage and read call the tests make.
        StandIn.start();
    }

    @Test
    public void cafefShowsFeatureGridAndBlocksAndABlockEntryOpensTheArticle() {
        // StandIn.tapInTab gives the Intent for the named Site tab entry, and StandIn.launch
        // returns the started activity typed as the home class.
        ActivityCafeFHome home = StandIn.launch(StandIn.tapInTab(2, "CafeF"));
        // Waiting for the block ads first means the feature, grid and blocks are already filled
        // when the asserts read them, because loadAds is the last step of a load with blocks.
        waitForBlockAds(home);
        assertEquals("Lãi suất tiết kiệm tiếp tục giảm nhẹ", home.featureTitle.getText().toString());
        // The last .noibat2 li (Giá vàng SJC) is never read.
        assertEquals(Arrays.asList("VN-Index vượt mốc 720 điểm sau phiên tăng mạnh",
                "Ngân hàng Nhà nước giữ nguyên lãi suất điều hành", "Vinamilk chia cổ tức tiền mặt 20% đợt cuối năm",
                "Doanh nghiệp bất động sản đẩy mạnh phát hành trái phiếu"), titles(home.gridView));
        // block(home, 1, 3) returns the header, the feature title and three small items, which
        // makes 2 + 3 = 5 strings.
        assertEquals(Arrays.asList("Chứng khoán", "Khối ngoại mua ròng phiên thứ năm",
                "Cổ phiếu ngân hàng dẫn dắt thị trường", "Thanh khoản sàn HOSE tăng mạnh",
                "Nhà đầu tư cá nhân mở mới tài khoản"), block(home, 1, 3));
        // With k = 2, block 2 yields 2 + 2 = 4 strings.
        assertEquals(Arrays.asList("Bất động sản", "Giá đất ven đô tăng nhẹ sau Tết", "Nguồn cung căn hộ quý I giảm",
                "Thêm dự án nhà ở xã hội mới"), block(home, 2, 2));

        // tv_news_1_2 is block 1's second small item; tap returns the Intent the click started,
        // and StandIn.read gives that article's HTML.
        String article = StandIn.read(tap(home, footerView(home, "tv_news_1_2")));
        // Each fragment must occur after the end of the one before it, so this also checks the
        // order: heading, source line, body, then the image with its full URL.
        assertInOrder(article, ">Thanh khoản sàn HOSE tăng mạnh trong tuần</h2>", "cafef.vn - Mar 5, 2017",
                "Giá trị giao dịch bình quân vượt 4.000 tỷ đồng mỗi phiên.", "nhóm cổ phiếu ngân hàng và dầu khí",
                "src=\"http://cafef.vn/images/2017/03/05/hose.jpg\"");
        // The article must not contain the link to the related story that sits on the source page.
        assertFalse(article, article.contains("co-phieu-ngan-hang.chn"));
    }

    @Test
    public void nldShowsFeatureGridAndBlocksAndAGridItemOpensTheArticle() {
        ActivityNLDHome home = StandIn.launch(StandIn.tapInTab(2, "Người Lao Động"));
        // The NLD home has blocks too, so the same block-ads wait applies.
        waitForBlockAds(home);
        assertEquals("Đề xuất tăng lương tối thiểu vùng", home.featureTitle.getText().toString());
        // Three grid items follow the feature here.
        assertEquals(Arrays.asList("Trao 50 mái ấm công đoàn", "Giá heo hơi phục hồi", "TP.HCM công bố chỉ tiêu lớp 10"),
                titles(home.gridView));
        assertEquals(Arrays.asList("Thời sự", "Xe buýt nhanh chạy thêm tuyến mới", "Thông xe cầu vượt mới ở Thủ Đức",
                "Nước sạch về thêm xã ngoại thành"), block(home, 1, 2));
        // Boxes without small items take no block; box 6 reads its own class names.
        assertEquals(Arrays.asList("Thể thao", "Đội tuyển nữ tập trung chuẩn bị SEA Games",
                "Giải chạy đêm hút 5.000 người", "Võ sĩ trẻ giành đai vô địch"), block(home, 2, 2));

        // Index 1 is the second grid item; tapItem inflates a fresh row for it and taps its title.
        String article = StandIn.read(tapItem(home, home.gridView, 1));
        // The inline link in the body is kept, with its full href.
        assertInOrder(article, ">Giá heo hơi phục hồi sau ba tháng giảm sâu</h2>", "nld.com.vn - Mar 5, 2017",
                "Thương lái thu mua tăng 5.000 đồng mỗi ký.",
                "<a href=\"http://nld.com.vn/kinh-te/trai-heo-dong-nai.htm\">tái đàn</a>");
        // The comment section is left out of the article.
        assertFalse(article, article.contains("Bình luận"));
    }

    @Test
    public void daiKyNguyenShowsFeatureGridAndBlocksAndTheFeatureOpensTheArticle() {
        ActivityDaiKyNguyenHome home = StandIn.launch(StandIn.tapInTab(2, "Đại Kỷ Nguyên"));
        // Waits for the block ads so the blocks are filled before reading them.
        waitForBlockAds(home);
        assertEquals("Mùa xuân trên cao nguyên đá", home.featureTitle.getText().toString());
        assertEquals(Arrays.asList("Lễ hội hoa ban Điện Biên", "Tàu cao tốc mới chạy thử", "Uống trà xanh đúng cách"),
                titles(home.gridView));
        assertEquals(Arrays.asList("Văn hóa", "Áo dài xưa qua ảnh cũ", "Tranh Đông Hồ ngày Tết", "Giữ lửa ca trù Hà Nội"),
                block(home, 1, 2));
        // With k = 1, block 2 gives its header, feature title and one small item.
        assertEquals(Arrays.asList("Thế giới", "Pháp bước vào mùa bầu cử", "Tuyết rơi dày ở Nhật Bản"), block(home, 2, 1));
        // The small item's image in block 2 carries a click listener, not only its title.
        assertTrue(footerView(home, "image_small_2_1").hasOnClickListeners());

        // Tapping the header's feature image opens the feature's article.
        String article = StandIn.read(tap(home, home.imageFeature));
        assertInOrder(article, ">Mùa xuân trên cao nguyên đá Đồng Văn</h2>", "daikynguyenvn.com-05/03/2017",
                "Hoa đào nở khắp Hà Giang khi xuân về.");
        // Ads, related posts and a related link's slug are all absent from the article.
        assertFalse(article, article.contains("Quảng cáo") || article.contains("Bài liên quan") || article.contains("ha-giang"));
    }

    @Test
    public void daiKyNguyenRefreshAddsItsNewItemOnTheUiThreadAndReplacesTheFallbackBanner() throws Exception {
        ActivityDaiKyNguyenHome home = StandIn.launch(StandIn.tapInTab(2, "Đại Kỷ Nguyên"));
        waitForBlockAds(home);
        // headerView is a private field of ActivityDaiKyNguyenHome; ad_layout_1 is looked up
        // inside it.
        ViewGroup header = (ViewGroup) fieldView(home, "headerView", "ad_layout_1");
        // The first banner is kept so that assertBannerReplaced can tell when the refresh's banner
        // has taken its place.
        View headerBanner = waitForBanner(header);
        // The starting home page is read from the stubs directory as UTF-8, relative to the
        // working directory the tests run in.
        String page = new String(Files.readAllBytes(Paths.get("stubs/newssite/pages/www.daikynguyenvn.com/index.html")),
                StandardCharsets.UTF_8);
        // One new headline item is inserted at the start of the headline-posts list; the rest of
        // the page is kept as it was.
        StandIn.writePage("http://www.daikynguyenvn.com/", page.replace("<ul class=\"headline-posts\">",
                "<ul class=\"headline-posts\"><li><a href=\"/viet-nam/che-shan-tuyet.html\"><img src=\"/i/che.jpg\"></a>"
                + "<h3>Chè shan tuyết cổ thụ</h3></li>"));
        // The click runs with only background work allowed, so the next assert sees the grid
        // before any UI-thread update.
        StandIn.backgroundOnly(() -> home.findViewById(R.id.fab).performClick());
        // Still 3 right after the refresh's background work, so the new item has not been added
        // off the UI thread.
        assertEquals(3, home.gridView.getOriginalAdapter().getCount());
        // Once the toast appears, the grid must hold 3 + 1 = 4 items.
        refreshed(home.gridView, 4);
        // The new item lands at index 3, the end of the list, not on top.
        assertEquals("Chè shan tuyết cổ thụ", titles(home.gridView).get(3));
        assertBannerReplaced(header, headerBanner);
    }

    @Test
    public void cafefHidesTheSpinnerOfAFailedFirstLoadWhenARefreshSucceeds() {
        // A page without the feature markup makes the first load find nothing, so the spinner
        // stays visible.
        StandIn.writePage("http://cafef.vn", "<p>Bảo trì</p>");
        ActivityCafeFHome home = StandIn.launch(StandIn.tapInTab(2, "CafeF"));
        waitForBlockAds(home);
        assertEquals(View.VISIBLE, home.progressBar.getVisibility());
        // The new page holds only the tinnoibat feature and no grid items.
        StandIn.writePage("http://cafef.vn", "<div class=\"tinnoibat\"><div class=\"left\"><a href=\"/lai-suat.chn\">"
                + "<img src=\"/i/lai-suat.jpg\"></a><h2>Lãi suất tiết kiệm tiếp tục giảm nhẹ</h2></div></div>");
        // An expected count of 0: the grid stays empty, yet the refresh's success must still hide
        // the spinner.
        refresh(home, home.gridView, 0);
        assertEquals(View.GONE, home.progressBar.getVisibility());
    }

    @Test
    public void sohaLoadsTheNextTimelinePageAtTheEndAndAnItemOpensTheArticle() {
        ActivitySohaHome home = StandIn.launch(StandIn.tapInTab(2, "Soha"));
        // The first timeline page gives three grid items once the load settles.
        waitForItems(home.gridView, 3);
        assertEquals("Mẫu xe điện giá rẻ ra mắt", home.featureTitle.getText().toString());
        // Keeps the first load's banner for comparison after the next page arrives.
        View banner = waitForBanner((ViewGroup) home.findViewById(R.id.ad_layout));
        // Page 3 is written with a title that must never appear: if the second scroll asked for
        // another page, this item would show up in the list.
        StandIn.writePage("http://soha.vn/timeline/trang-3.htm", sohaItem("cau-thu-thiem-2", "Cầu Thủ Thiêm 2 hợp long"));
        // A second scroll while page 2 loads asks for nothing; the list changes on the UI thread.
        StandIn.backgroundOnly(() -> {
            StandIn.scrollToEnd(home.gridView);
            StandIn.scrollToEnd(home.gridView);
        });
        // Right after the background work the adapter still holds 3, so page 2's items have not
        // been added yet.
        assertEquals(3, home.gridView.getOriginalAdapter().getCount());
        // Page 2 adds two items: 3 + 2 = 5.
        waitForItems(home.gridView, 5);
        assertBannerReplaced((ViewGroup) home.findViewById(R.id.ad_layout), banner);
        assertEquals(Arrays.asList("Sân bay Long Thành khởi động", "Tăng cường bảo vệ rừng mùa khô",
                "Giá cà phê lên đỉnh hai năm", "Robot phục vụ quán ăn Sài Gòn", "Mưa đá bất ngờ ở miền Bắc"),
                titles(home.gridView));

        // Index 3 is the fourth item, the second one from page 2.
        String article = StandIn.read(tapItem(home, home.gridView, 3));
        assertInOrder(article, ">Robot phục vụ bàn ở quán ăn Sài Gòn</h2>", "soha.vn - Mar 5, 2017",
                "Ba robot mang món ăn tới từng bàn.", "Chủ quán cho biết robot chạy liền tám giờ.");
        // Same-section links and the article's own related link are stripped.
        assertFalse(article, article.contains("Tin cùng chuyên mục") || article.contains("robot.htm"));
    }

    @Test
    public void genkLoadsTheAjaxPageDatedAheadAtTheEndAndAnItemOpensTheArticle() {
        ActivityGenkHome home = StandIn.launch(StandIn.tapInTab(2, "Genk"));
        // Three items from the home page must be in before the ajax page is written.
        waitForItems(home.gridView, 3);
        assertEquals("Trí tuệ nhân tạo do người Việt phát triển", home.featureTitle.getText().toString());
        // The first end-of-list load asks for ajax page 3, so that is the page given two new items
        // here.
        StandIn.writePage(genkAjaxPage(3), "<ul>" + genkItem("man-hinh-cuon", "Màn hình cuộn sắp bán ra") + genkItem("kinh-thuc-te-ao", "Kính thực tế ảo giá mềm")
                + "</ul>");
        StandIn.backgroundOnly(() -> StandIn.scrollToEnd(home.gridView));
        // Still 3 right after the background work; the two new items arrive on the UI thread.
        assertEquals(3, home.gridView.getOriginalAdapter().getCount());
        // 3 home items + 2 ajax items = 5.
        waitForItems(home.gridView, 5);
        assertEquals(Arrays.asList("Điện thoại gập mới lộ diện", "Pin sạc đầy trong mười phút",
                "Game Việt lên top thế giới", "Màn hình cuộn sắp bán ra", "Kính thực tế ảo giá mềm"),
                titles(home.gridView));
        // A row that showed an item without a date shows the next item's time again.
        GenkAdapter adapter = new GenkAdapter(home, R.layout.item_list_view_no_icon, Arrays.asList(
                new News("Không ngày", "http://genk.vn/i/a.jpg", "http://genk.vn/a.chn", null, null),
                (News) home.gridView.getOriginalAdapter().getItem(0)));
        // Row 0 is built with a null convertView and then passed back as the convertView for
        // position 1, so the recycled-row path is the one checked.
        View row = adapter.getView(1, adapter.getView(0, null, home.gridView), home.gridView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.date_news).getVisibility());

        // Index 0 is the first home page item.
        String article = StandIn.read(tapItem(home, home.gridView, 0));
        assertInOrder(article, ">Điện thoại gập mới lộ diện trước ngày ra mắt</h2>", "genk.vn - Mar 5, 2017",
                "Máy có màn hình gập và hai camera.", "Bản thử nghiệm đã qua kiểm định tại Hàn Quốc.");
        // The "see more" block and the link to the inspection story are removed.
        assertFalse(article, article.contains("Xem thêm tin") || article.contains("kiem-dinh"));
    }

    @Test
    public void webTreThoLoadsTheNextFeedAtTheEndAndTheFeatureOpensTheArticle() {
        ActivityWTTHome home = StandIn.launch(StandIn.tapInTab(2, "Web Trẻ Thơ"));
        // The first feed gives two grid items after its first element goes to the feature.
        waitForItems(home.gridView, 2);
        assertEquals("Bí quyết giúp bé ngủ ngon giấc", home.featureTitle.getText().toString());
        // Keeps the first banner so its replacement can be detected.
        View banner = waitForBanner((ViewGroup) home.findViewById(R.id.ad_layout));
        StandIn.backgroundOnly(() -> StandIn.scrollToEnd(home.gridView));
        // Still 2 right after the background work for the next feed.
        assertEquals(2, home.gridView.getOriginalAdapter().getCount());
        // The next feed adds two items: 2 + 2 = 4.
        waitForItems(home.gridView, 4);
        assertBannerReplaced((ViewGroup) home.findViewById(R.id.ad_layout), banner);
        // Element 0 of a later feed is never shown.
        assertEquals(Arrays.asList("Thực đơn ăn dặm cho bé 6 tháng", "Mẹ bầu nên uống sữa gì",
                "Dạy con tự lập từ nhỏ", "Góc bếp nhỏ cho nhà phố"), titles(home.gridView));

        // The feature image opens the feature's article.
        String article = StandIn.read(tap(home, home.imageFeature));
        // The source line includes a time, unlike the date-only lines on the other sites.
        assertInOrder(article, ">Bí quyết giúp bé ngủ ngon giấc suốt đêm</h2>", "www.webtretho.com - 05/03/2017, 21:10",
                "Tắm nước ấm và kể chuyện trước giờ ngủ.");
        assertFalse(article, article.contains("ke-chuyen"));
    }

    @Test
    public void sohaRefreshRereadsPageOneAndPutsItsNewItemsOnTop() {
        ActivitySohaHome home = StandIn.launch(StandIn.tapInTab(2, "Soha"));
        waitForItems(home.gridView, 3);
        // Scrolls without backgroundOnly, so the page 2 load completes normally.
        StandIn.scrollToEnd(home.gridView);
        waitForItems(home.gridView, 5);
        // The new page 1 holds one new item and one already in the grid.
        StandIn.writePage("http://soha.vn/timeline/trang-1.htm", sohaItem("cau-thu-thiem-2", "Cầu Thủ Thiêm 2 hợp long")
                + sohaItem("bao-ve-rung", "Tăng cường bảo vệ rừng mùa khô"));
        // 5 + 1 = 6: the already-shown item is not added a second time.
        refresh(home, home.gridView, 6);
        // The new item goes first, ahead of the previous first item.
        assertEquals(Arrays.asList("Cầu Thủ Thiêm 2 hợp long", "Sân bay Long Thành khởi động"),
                titles(home.gridView).subList(0, 2));
    }

    @Test
    public void sohaShowsAFirstPageWithoutSlidesAndTakesTheFeatureFromARefresh() {
        // Page 1 has a list item but no swiper-slide, so the feature has nothing to take.
        StandIn.writePage("http://soha.vn/timeline/trang-1.htm", sohaItem("bao-ve-rung", "Tăng cường bảo vệ rừng mùa khô"));
        ActivitySohaHome home = StandIn.launch(StandIn.tapInTab(2, "Soha"));
        waitForItems(home.gridView, 1);
        // With no slide, the feature title stays empty.
        assertEquals("", home.featureTitle.getText().toString());
        // Renaming the first item's class to swiper-slide turns it into a slide while the second
        // item stays a list item.
        StandIn.writePage("http://soha.vn/timeline/trang-1.htm", sohaItem("xe-dien-ra-mat", "Mẫu xe điện giá rẻ ra mắt")
                .replace("item-news-cate", "swiper-slide") + sohaItem("bao-ve-rung", "Tăng cường bảo vệ rừng mùa khô"));
        // The count stays 1: the slide becomes the feature, and the list item already in the grid
        // is not added again.
        refresh(home, home.gridView, 1);
        assertEquals("Mẫu xe điện giá rẻ ra mắt", home.featureTitle.getText().toString());
    }

    @Test
    public void genkRefreshRereadsTheHomePageAndPutsItsNewItemsOnTop() {
        ActivityGenkHome home = StandIn.launch(StandIn.tapInTab(2, "Genk"));
        waitForItems(home.gridView, 3);
        // Ajax page 3 gets one item, so the end-of-list load brings the grid to 3 + 1 = 4.
        StandIn.writePage(genkAjaxPage(3), "<ul>" + genkItem("man-hinh-cuon", "Màn hình cuộn sắp bán ra") + "</ul>");
        StandIn.scrollToEnd(home.gridView);
        waitForItems(home.gridView, 4);
        // The new home page has a new feature, one new item and one item already in the grid.
        StandIn.writePage("http://genk.vn", "<div class=\"gfn-postion\"><a href=\"/chip-moi.chn\"><img src=\"/i/chip.jpg\">"
                + "</a><p class=\"gfnp-title\">Chip mới tiết kiệm pin</p></div><ul>" + genkItem("xe-tu-lai", "Xe tự lái thử ở Hà Nội")
                + genkItem("man-hinh-cuon", "Màn hình cuộn sắp bán ra") + "</ul>");
        // 4 + 1 = 5; the repeated item is skipped.
        refresh(home, home.gridView, 5);
        // The feature is re-read for the header's tap; UpdateData leaves the header's text as it was.
        assertEquals("Chip mới tiết kiệm pin", home.featureNewsHomeObj.getTitle());
        // The new item is on top, ahead of the home page's earlier first item.
        assertEquals(Arrays.asList("Xe tự lái thử ở Hà Nội", "Điện thoại gập mới lộ diện"),
                titles(home.gridView).subList(0, 2));
    }

    @Test
    public void genkRefreshEndingBeforeTheFirstLoadHidesTheSpinnerAndLoadsTheAds() {
        // The Intent is built before the executor is overridden.
        Intent intent = StandIn.tapInTab(2, "Genk");
        List<Runnable> tasks = new ArrayList<>();
        // From here, AsyncTask work is only queued in tasks; nothing runs until a test line calls
        // run.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityGenkHome home = StandIn.launch(intent);
        // The refresh is started before the first load's task has run, so both are queued: the
        // first load at index 0, the refresh at index 1.
        home.findViewById(R.id.fab).performClick();
        tasks.get(1).run(); // the refresh's fetch ends first
        // The first load's fetch completes after the refresh's.
        tasks.get(0).run();
        waitForItems(home.gridView, 3);
        // The spinner must be gone even though the refresh ended before the first load.
        assertEquals(View.GONE, home.progressBar.getVisibility());
        // The ads must still be loaded in this order of completion.
        waitForBanner((ViewGroup) home.findViewById(R.id.ad_layout));
    }

    @Test
    public void webTreThoRefreshRereadsTheFirstFeedTakingItsFirstElementAsTheFeature() {
        ActivityWTTHome home = StandIn.launch(StandIn.tapInTab(2, "Web Trẻ Thơ"));
        waitForItems(home.gridView, 2);
        StandIn.scrollToEnd(home.gridView);
        waitForItems(home.gridView, 4);
        // Element 0 of the new first feed becomes the feature; of the other two, one is new and
        // one is already in the grid.
        StandIn.writePage("http://www.webtretho.com/homepage/api/feed/selected/0", "[" + wttItem("meo-giu-am", "Mẹo giữ ấm cho bé")
                + "," + wttItem("lich-tiem-chung", "Lịch tiêm chủng năm nay") + "," + wttItem("me-bau-uong-sua", "Mẹ bầu nên uống sữa gì") + "]");
        // 4 + 1 = 5: only the new item is added.
        refresh(home, home.gridView, 5);
        assertEquals("Mẹo giữ ấm cho bé", home.featureTitle.getText().toString());
        // The new item goes on top, ahead of the previous first item.
        assertEquals(Arrays.asList("Lịch tiêm chủng năm nay", "Thực đơn ăn dặm cho bé 6 tháng"),
                titles(home.gridView).subList(0, 2));
    }

    @Test
    public void cafefReaderTakesTheHeadingForACutShortTitleAndKeepsAWholeOne() {
        String link = "http://cafef.vn/thanh-khoan-san-hose-tang-manh-20170305103000203.chn";
        // The reader is started directly with a title cut short by an ellipsis.
        Intent cut = new Intent(RuntimeEnvironment.getApplication(), CafeFViewActivity.class)
                .putExtra("link", link).putExtra("title", "Thanh khoản sàn HOSE...");
        // For the cut title, the page's own heading is shown.
        assertTrue(StandIn.read(cut).contains(">Thanh khoản sàn HOSE tăng mạnh trong tuần</h2>"));
        // The copy keeps the link but carries a complete title.
        Intent whole = new Intent(cut).putExtra("title", "Sàn HOSE sôi động");
        // A complete title is shown as passed.
        assertTrue(StandIn.read(whole).contains(">Sàn HOSE sôi động</h2>"));
    }

    @Test
    public void daiKyNguyenAndWebTreThoReadersBuildAnArticleLackingTheDateOrBody() {
        String dkn = "http://www.daikynguyenvn.com/viet-nam/che-shan-tuyet.html";
        // The page has a title and a body but no date.
        StandIn.writePage(dkn, "<h1 class=\"post-title\">Chè shan tuyết cổ thụ</h1>"
                + "<div id=\"the-post-content\"><p>Cây chè hàng trăm năm tuổi.</p></div>");
        // Without a date, the "Đến trang gốc" link still follows the heading, then the body.
        assertInOrder(StandIn.read(new Intent(RuntimeEnvironment.getApplication(), DaiKyNguyenViewActivity.class)
                .putExtra("link", dkn)), ">Chè shan tuyết cổ thụ</h2>", "Đến trang gốc", "Cây chè hàng trăm năm tuổi.");
        String wtt = "http://www.webtretho.com/forum/f26/meo-giu-am.html";
        // This page has only a heading, with no body.
        StandIn.writePage(wtt, "<h1>Mẹo giữ ấm cho bé</h1>");
        assertInOrder(StandIn.read(new Intent(RuntimeEnvironment.getApplication(), WTTViewActivity.class)
                .putExtra("link", wtt)), ">Mẹo giữ ấm cho bé</h2>", "Đến trang gốc");
    }

    // ---- helpers ----

    /** Taps the refresh button and waits for its toast and the grid to hold count items. */
    private static void refresh(Activity home, GridViewWithHeaderAndFooter grid, int count) {
        // R.id.fab is the refresh button on every home activity tested here.
        home.findViewById(R.id.fab).performClick();
        refreshed(grid, count);
    }

    /** Waits for a refresh's toast and the grid to hold count items. */
    private static void refreshed(GridViewWithHeaderAndFooter grid, int count) {
        // Polls until the latest toast shows the refresh's success text.
        StandIn.waitUntil("the refresh", () -> "Đã cập nhật tin tức mới nhất".equals(ShadowToast.getTextOfLatestToast()));
        // The count is checked exactly, once the toast has shown.
        assertEquals(count, grid.getOriginalAdapter().getCount());
    }

    /** Waits for the fallback banner a load puts in layout, and returns it. */
    private static View waitForBanner(ViewGroup layout) {
        // Polls until the container has a child; the first child is returned.
        StandIn.waitUntil("the fallback banner", () -> layout.getChildCount() > 0);
        return layout.getChildAt(0);
    }

    /** Waits for a later load's fallback banner and asserts that it took the place of before. */
    private static void assertBannerReplaced(ViewGroup layout, View before) {
        // Polls until the last child is a different view from before.
        StandIn.waitUntil("the next fallback banner", () -> layout.getChildAt(layout.getChildCount() - 1) != before);
        // Exactly one child proves the new banner replaced the old one rather than being added
        // next to it.
        assertEquals(1, layout.getChildCount());
    }

    /** Waits until the activity's loadAds ran, the last step of a load with blocks. */
    private static void waitForBlockAds(Activity home) {
        // Looked up once; the lambda guards against null, for a layout that has no ad_layout_1.
        View headerAds = home.findViewById(R.id.ad_layout_1);
        StandIn.waitUntil("the blocks and their ads", () -> headerAds != null
                && ((ViewGroup) headerAds).getChildCount() > 0);
    }

    private static void waitForItems(GridViewWithHeaderAndFooter grid, int count) {
        // Passes at count or more; the adapter is null until the first list is set.
        StandIn.waitUntil(count + " items", () -> grid.getOriginalAdapter() != null
                && grid.getOriginalAdapter().getCount() >= count);
    }

    private static List<String> titles(GridViewWithHeaderAndFooter grid) {
        ListAdapter adapter = grid.getOriginalAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every adapter item is cast to News.
            titles.add(((News) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /** Block n's header, feature title and its first k small items, as shown; its image is filled. */
    private static List<String> block(Activity home, int n, int k) {
        // The block's feature image must have a click listener before its texts are read.
        assertTrue(footerView(home, "image_feature_block_" + n).hasOnClickListeners());
        List<String> texts = new ArrayList<>();
        texts.add(text(home, "block_header_" + n));
        texts.add(text(home, "tv_tittle_feature_block_" + n));
        // For example, block(home, 1, 2) reads block_header_1, tv_tittle_feature_block_1,
        // tv_news_1_1 and tv_news_1_2, which makes four strings.
        for (int i = 1; i <= k; i++) {
            texts.add(text(home, "tv_news_" + n + "_" + i));
        }
        return texts;
    }

    private static String text(Activity home, String name) {
        return ((TextView) footerView(home, name)).getText().toString();
    }

    /** A view of the footer the activity keeps in its footerView field, by id name. */
    private static View footerView(Activity home, String name) {
        return fieldView(home, "footerView", name);
    }

    /** A view, by id name, inside the view the activity keeps in the named field. */
    private static View fieldView(Activity home, String fieldName, String name) {
        try {
            // getDeclaredField looks only at the activity's own class, so the field must be
            // declared there and not on a superclass.
            Field field = home.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            // The id is resolved by name from the app package, so names such as tv_news_1_2 need
            // no R constant.
            int id = home.getResources().getIdentifier(name, "id", home.getPackageName());
            return ((View) field.get(home)).findViewById(id);
        } catch (ReflectiveOperationException e) {
            // A missing field or a failed reflective access fails the test as an assertion error.
            throw new AssertionError(e);
        }
    }

    private static Intent tapItem(Activity home, GridViewWithHeaderAndFooter grid, int position) {
        // A null convertView makes the adapter build a new row, and its title view is tapped.
        return tap(home, grid.getOriginalAdapter().getView(position, null, grid).findViewById(R.id.title));
    }

    private static Intent tap(Activity home, View view) {
        // performClick returns true only when a click listener ran, so a view that cannot be
        // tapped fails here.
        assertTrue(view.performClick());
        // Returns the Intent the click started, as recorded by the activity's shadow.
        return shadowOf(home).getNextStartedActivity();
    }

    private static void assertInOrder(String html, String... parts) {
        int from = 0;
        for (String part : parts) {
            // Searches from the end of the previous match. For example, the parts "a" and "b" in
            // "xbya": "a" is found at 3, the search moves to 4, and "b" is not found after it, so
            // the assert fails.
            int at = html.indexOf(part, from);
            assertTrue("missing in order: " + part + "\n" + html, at >= 0);
            // Advancing past the whole part keeps overlapping parts from matching the same text.
            from = at + part.length();
        }
    }

    /** The ajax page ActivityGenkHome asks for page p: today plus p days, five times. */
    private static String genkAjaxPage(int page) {
        // Uses the device's current date, so the URL matches the one the activity builds on the
        // same day.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, page);
        String d = new SimpleDateFormat("yyyyMMdd").format(day.getTime());
        // If today were day D, page 3 yields page-3/ followed by the yyyyMMdd of D + 3, repeated
        // five times and joined by underscores.
        return "http://genk.vn/ajax-home/page-" + page + "/" + d + "_" + d + "_" + d + "_" + d + "_" + d + ".chn";
    }

    /** List items as each site writes them, with the link and image named after the slug. */
    private static String sohaItem(String slug, String title) {
        // For example, sohaItem("x", "T") gives a link /x.htm, an image /i/x.jpg and T in an h3,
        // all inside an item-news-cate div.
        return "<div class=\"item-news-cate\"><a href=\"/" + slug + ".htm\"><figure><img src=\"/i/" + slug
                + ".jpg\"></figure></a><h3>" + title + "</h3></div>";
    }

    private static String genkItem(String slug, String title) {
        // Each item carries the same fixed ISO timestamp in the time span's title attribute.
        return "<li class=\"knswli\"><a href=\"/" + slug + ".chn\"><img src=\"/i/" + slug + ".jpg\"></a><h4>" + title
                + "</h4><span class=\"knswli-time\" title=\"2017-03-06T08:00:00\"></span></li>";
    }

    private static String wttItem(String slug, String title) {
        // The title is placed into the JSON unescaped, so titles passed here must contain no quote
        // or backslash.
        return "{\"title\":\"" + title + "\",\"image_302x164\":\"http://www.webtretho.com/i/" + slug
                + ".jpg\",\"link\":\"http://www.webtretho.com/forum/f26/" + slug + ".html\"}";
    }
}
