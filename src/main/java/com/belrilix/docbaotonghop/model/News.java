/*
 * Holds one news item: title, image link, article link, date, source and a preformatted
 * relative-time string. Gson fills title, introImage and link from the JSON keys named in the
 * annotations; date and source come from the constructor, and time only from setTimeAgo. Items
 * sort by date, and two items are equal when title, image and link all match.
 */
package com.belrilix.docbaotonghop.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class News implements Comparable<News> {

    @SerializedName("title")
    private String title;
    @SerializedName("image_302x164")
    private String introImage;
    @SerializedName("link")
    private String link;
    private Date date;
    private String source;
    /**
     * Not set by the constructor; it stays null until setTimeAgo is called.
     */
    private String time;

    public News(String title, String introImage, String link, Date date, String source) {
        this.title = title;
        this.introImage = introImage;
        this.date = date;
        this.link = link;
        this.source = source;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIntroImage() {
        return introImage;
    }

    public void setIntroImage(String introImage) {
        this.introImage = introImage;
    }


    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTimeAgo(String timeAgo) {
        this.time = timeAgo;
    }

    public String getTimeAgo() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        News news = (News) o;

        // Date and source are not part of equality, so the same article with two different dates
        // counts as equal.
        if (!title.equals(news.title)) return false;
        if (!introImage.equals(news.introImage)) return false;
        if (!link.equals(news.link)) return false;
        return true;
    }

    @Override
    public int compareTo(News o) {
        // Ascending by date: sorting with this ordering puts an item from 08:00 before one from
        // 09:00.
        return this.date.compareTo(o.getDate());
    }
}
