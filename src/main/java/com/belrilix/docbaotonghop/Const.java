/*
 * Shared static state for the whole app. It holds the display names of each news source, which are
 * stored as a News item's source label and later compared by NewsAdapter to choose a logo. It
 * holds one parsed jsoup page per site, filled in by SplashActivity, plus a featured-news list and
 * a map of news blocks. The two getters create their collection on the first call and return that
 * same instance afterwards, so every caller works on one shared list or map.
 */
package com.belrilix.docbaotonghop;

import com.belrilix.docbaotonghop.model.News;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Document;

public class Const {

    /**
     * These strings are matched with equals() against News.getSource(), so a label stored in a
     * News must match the constant's text exactly.
     */
    public static String S_KENH14="Kênh 14";
    public static String S_VNEXPRESS="Vnexpress";
    public static String S_DANTRI="Dân trí";
    public static String S_TUOITRE="Tuổi trẻ";
    public static String S_THANHNIEN="Thanh niên";
    public static String S_VIETNAMNET="Vietnamnet";

    public static String S_CAFEF="Cafef";
    public static String S_GENK="Genk";
    public static String S_TINHTE="Tinh tế";
    public static String S_TECHRUM="Techrum";
    public static String S_ICTNEWS="ICT News";

    public static String S_BONGDA="Bongda.com.vn";
    public static String S_BONGDAPLUS="Bóng Đá Plus";

    public static String S_DAIKYNGUYEN="Đại Kỷ Nguyên";
    public static String S_SOHA="Soha";
    public static String S_NLD="NLĐ";
    public static String S_WTT="WTT";

    /**
     * Each Document stays null until it is assigned; SplashActivity checks for null before
     * selecting from one.
     */
    public static Document kenh14;
    public static Document vnexpress;
    public static Document dantri;
    public static Document tuoitre;
    public static Document thanhnien;
    public static Document vietnamnet;

    public static Document cafef;
    public static Document genk;
    public static Document tinhte;
    public static Document techrum;
    public static Document ictnews;

    public static Document bongda;
    public static Document bongdaplus;

    /**
     * These fields can be null until their getter has run once, so callers go through
     * getListFeatureNews() and getMapBlockNews().
     */
    public static List<News> listFeatureNews;
    public static Map<Integer,List<News>> mapBlockNews;


    /**
     * Lazily creates an empty list and then keeps returning it, so items added through one call
     * are seen by every later call.
     */
    public static List<News> getListFeatureNews(){
        if(listFeatureNews == null){
            listFeatureNews = new ArrayList<>();
            return listFeatureNews;

        }else {
            return listFeatureNews;
        }
    }

    public static Map<Integer,List<News>> getMapBlockNews(){
        if(mapBlockNews == null){
            mapBlockNews = new HashMap<Integer,List<News>>();
            return mapBlockNews;
        }else {
            return mapBlockNews;
        }
    }


}
