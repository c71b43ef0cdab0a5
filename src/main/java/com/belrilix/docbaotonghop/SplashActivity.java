/*
 * A start-up screen that fills the shared featured-news list before the main screen opens. With no
 * network it only shows the error text and stays on this screen. Otherwise it starts the spinner
 * and runs a background task. The task first fetches three front pages into Const, then scrapes
 * the lead stories of each page in a fixed order into Const.getListFeatureNews(), and finally
 * launches MainActivity. A story is added only if it has a title, a link and an image, and is not
 * already in the list.
 */
package com.belrilix.docbaotonghop;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.belrilix.docbaotonghop.model.News;
import com.victor.loading.rotate.RotateLoading;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SplashActivity extends AppCompatActivity {
    private RotateLoading rotateLoading;
    private TextView tvError;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        rotateLoading = (RotateLoading) findViewById(R.id.rotateloading);
        tvError = (TextView) findViewById(R.id.error_internet);
        // When offline, no task is started and the spinner never turns, so the user cannot leave
        // this screen.
        if (!NetworkUtil.isOnline(this)) {
            tvError.setVisibility(View.VISIBLE);
        } else {
            rotateLoading.start();
            startHeavyProcessing();
        }
    }

    private void startHeavyProcessing() {
        // THREAD_POOL_EXECUTOR lets this task run beside other AsyncTasks instead of waiting on
        // the default serial queue.
        new InitApp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The progress value 1 means the network is slow. A result of 1 means loading finished.
     */
    private class InitApp extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // The timing covers only the three page fetches, not the parsing that follows.
            long start = System.currentTimeMillis();

            Const.tuoitre = Util.connectToSite("http://tuoitre.vn/tim-kiem/chinh-tri-xa-hoi");
            Const.thanhnien = Util.connectToSite("http://thanhnien.vn/");
            Const.vnexpress = Util.connectToSite("http://vnexpress.net");


            long end = System.currentTimeMillis();
            long timeLoad = end - start;
            Log.d("timeload", (end-start) + "");
            // warn the user when loading is slow
            if(timeLoad > 4000){
                // For example, fetches taking 4500 ms pass the 4000 ms limit, and onProgressUpdate
                // then shows the slow-network message on the UI thread.
                publishProgress(1);
            }

            if(Const.thanhnien!=null){
                //list article
                Elements grid_news = Const.thanhnien.select(".list-article");
                for (Element news:grid_news) {

                    // A block without an img element is skipped entirely.
                    Element elementImage = news.select("img").first();
                    if(elementImage!=null){
                        String title = news.select("h2").text();
                        title = Util.shortTitle(title);

                        // The "abs:href" form resolves a relative link against the page's base
                        // URL.
                        String link = news.select("a").first().attr("abs:href");

                        String imageUrl = elementImage.absUrl("src");

                        //get time
                        String time = news.select("time").text();

                        // The text before the hour or minute marker must parse as an integer. If
                        // neither marker is present, second stays 0 and the date becomes the
                        // current time.
                        int second = 0;
                        if(time.contains("tiếng trước")) {
                            String hours = time.substring(0, time.indexOf("tiếng trước")).trim();
                            second  = Integer.parseInt(hours)*60*60;
                        }else{
                            if(time.contains("phút trước")) {
                                String minute = time.substring(0, time.indexOf("phút trước")).trim();
                                second = Integer.parseInt(minute)*60;
                            }else{

                            }
                        }


                        // Worked example: "3" before the hour marker gives 3*60*60 = 10800 s, so
                        // the date is 10,800,000 ms before now.
                        Date date = new Date(System.currentTimeMillis()-(second*1000));

                        News newsObj = new News(title, imageUrl, link, date, Const.S_THANHNIEN);

                        if(!title.equals("") && !link.equals("") &&
                                !imageUrl.equals("")){
                            // contains() relies on News.equals to decide whether an item is
                            // already present, which keeps duplicates out of the list.
                            if(!Const.getListFeatureNews().contains(newsObj))
                                Const.getListFeatureNews().add(newsObj);
                        }
                    }

                }
            }

            if(Const.tuoitre!=null){
                //list article
                Elements grid_news = Const.tuoitre.select("div.block-left ");

                for (Element news:grid_news) {
                    Element elementImage = news.select("img").first();
                    if(elementImage!=null){
                        String title = news.select("h3 a").text();
                        title = Util.shortTitle(title);
                        String link = news.select("a").first().attr("href");
                        String imageUrl = elementImage.absUrl("src");
                        //get time
                        String time = news.select(".date-1").text();

                        // The text is cut one character before the first dash, which also drops
                        // the space in front of it. For example, "12/05/2020 08:30 - x" becomes
                        // "12/05/2020 08:30". A dash at index 0 is not cut.
                        if( time.indexOf("-")>0){
                            time = time.substring(0, time.indexOf("-")-1);
                        }
                        // SimpleDateFormat.parse(String) reads from the start of the text and
                        // ignores anything after a match. Text that does not start with this
                        // pattern throws ParseException.
                        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                        News newsObj = null;
                        try {
                            newsObj = new News(title, imageUrl, link, dateFormat.parse(time), Const.S_TUOITRE);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // An item whose date does not parse is left out.
                        if(newsObj != null && !title.equals("") && !link.equals("") &&
                                !imageUrl.equals("")){
                            if(!Const.getListFeatureNews().contains(newsObj))
                                Const.getListFeatureNews().add(newsObj);
                        }
                    }
                }
            }

            if(Const.vnexpress!=null){

                // Items from this site are stored with a null date, so NewsAdapter hides their
                // date line.
                Elements grid_news = Const.vnexpress.select("#news_home li");
                for (Element news:grid_news) {
                    Element elementImage = news.select(".thumb img").first();
                    //remove news video and slide news
                    Element removeNewsSlide = news.select(".icon_title_4").first();
                    Element removeNewsVideo = news.select(".icon_title_2").first();
                    Element removeNewsSlideVideo = news.select(".icon_title_6").first();

                    // An item is kept only when it has a thumbnail and none of the three icon
                    // markers.
                    if(elementImage!=null && removeNewsSlide==null &&
                            removeNewsVideo == null && removeNewsSlideVideo == null){
                        String title = news.select(".title_news a").text();
                        title = Util.shortTitle(title);

                        String link = news.select("a").first().attr("href");

                        String imageUrl = elementImage.absUrl("src");

                        News newsObj = new News(title, imageUrl, link, null, Const.S_VNEXPRESS);

                        if(!title.equals("") && !link.equals("") &&
                                !imageUrl.equals("")){
                            if(!Const.getListFeatureNews().contains(newsObj))
                                Const.getListFeatureNews().add(newsObj);
                        }
                    }
                }
            }
            // keep an even number of featured news
            if(Const.getListFeatureNews().size()%2!=0){
                // Example: 7 items gives an odd size, so index 6 is removed and 6 remain.
                Const.getListFeatureNews().remove( Const.getListFeatureNews().size()-1);
            }

            // This is the only value returned, so onPostExecute opens the main screen once the
            // scraping completes.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result ) {

            if(result==1){
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                // Finishing the splash removes it from the back stack, so Back does not return
                // here.
                SplashActivity.this.finish();
            }
        }

        @Override
        protected void onProgressUpdate( Integer... values) {
            super.onProgressUpdate(values);

            // Only code 1 is ever published by doInBackground.
            if(values[0] == 1){
                tvError.setText("Mạng hơi chậm, bạn vui lòng chờ tí!");
                tvError.setVisibility(View.VISIBLE);
            }

        }

    }
}
