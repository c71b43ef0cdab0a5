/*
 * Serializable holder for a site category: its name, one feature-news link and an array of
 * home-page links, with a setter for the first two only.
 */
package com.belrilix.docbaotonghop.model;

import java.io.Serializable;

public class Category implements Serializable {

    private String categoryName;
    private String linkFeatureNews;
    private String[] linkCategoryHome;

    public Category(String categoryName, String linkFeatureNews, String[] linkCategoryHome) {
        this.categoryName = categoryName;
        this.linkFeatureNews = linkFeatureNews;
        this.linkCategoryHome = linkCategoryHome;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }


    public String getLinkFeatureNews() {
        return linkFeatureNews;
    }

    public void setLinkFeatureNews(String linkFeatureNews) {
        this.linkFeatureNews = linkFeatureNews;
    }


    /**
     * Returns the stored array itself, so changes a caller makes to its elements show in this
     * object.
     */
    public String[] getLinkCategoryHome() {
        return linkCategoryHome;
    }

}
