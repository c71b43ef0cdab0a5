package com.belrilix.docbaotonghop;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Fetching and text helpers shared by the splash screen and the parsers.
 */
public class Util {

    /** Titles longer than this are cut at a word and end in "...". */
    private static final int MAX_TITLE_LENGTH = 80;

    /**
     * Downloads a page with the same request the readers make and parses it; the page URL is the
     * base URI, so abs:href and absUrl resolve. Blocks, so it runs in background tasks only.
     * Returns null on any failure.
     */
    public static Document connectToSite(String url) {
        try {
            return Jsoup.connect(url)
                    .followRedirects(true)
                    .ignoreContentType(true)
                    .timeout(12000)
                    .header("Accept-Language", "pt-BR,pt;q=0.8")
                    .header("Accept-Encoding", "gzip,deflate,sdch")
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36")
                    .referrer("http://www.google.com")
                    .execute().parse();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Cuts a long title at the last space before the limit and adds "...". A short title, and "",
     * come back unchanged.
     */
    public static String shortTitle(String title) {
        if (title.length() <= MAX_TITLE_LENGTH) {
            return title;
        }
        int cut = title.lastIndexOf(' ', MAX_TITLE_LENGTH);
        if (cut <= 0) {
            cut = MAX_TITLE_LENGTH;
        }
        return title.substring(0, cut) + "...";
    }
}
