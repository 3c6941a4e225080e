/*
 * Shows news posts parsed from the JSON string cached by app(). It keeps posts whose category
 * contains "news" in any letter case, sorts them by date text with newest first, and rebuilds the
 * list. While the screen is resumed, a broadcast receiver rebuilds the list whenever
 * ACTION_NEWS_UPDATED arrives. Resuming also records the viewing time and updates the news dot.
 * Each row downloads its image on its own thread and sets it on the UI thread.
 */
package com.ab.vectronix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.vectronix.model.VSSNews;
import com.ab.vectronix.model.VectronixNavigationBaseActivity;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;

public class NewsActivity extends VectronixNavigationBaseActivity {
    public NewsActivity() {
        super(R.layout.activity_news);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.newsLabel));
        helpUrl = "file:///android_asset/help_english_news.html";

        findViewById(R.id.ll_supportButton).setOnClickListener(v -> {
            Intent intent = new Intent(NewsActivity.this, SupportActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            // Finishing here makes the support screen take this screen's place, so back does not
            // return to the news.
            finish();
        });
        
        refreshNews();
    }

    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The time is stored before refreshNewsDot so the dot reflects this visit.
        app().setLastViewedNews(System.currentTimeMillis());
        refreshNewsDot();

        // Registered in onResume and unregistered in onPause, so updates are handled only while
        // the screen is in the foreground.
        registerReceiver(newsReceiver, newsActionFilter(), Context.RECEIVER_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(newsReceiver);
    }

    private final BroadcastReceiver newsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (VectronixShootingSolutions.ACTION_NEWS_UPDATED.equals(intentAction)) {
                refreshNews();
            }
        }
    };

    public void refresh() {
        super.refresh();
    }

    public void refreshNews() {
        String newsString = app().getLastNewsData();
        Gson gson = new Gson();
        // Gson returns null for null or empty input, and the early return then leaves the current
        // rows in place.
        VSSNews[] news = gson.fromJson(newsString, VSSNews[].class);

        if (news == null) {
            return;
        }

        ArrayList<VSSNews> filteredNews = new ArrayList<>();
        for (VSSNews n : news) {
            // The category is lowercased and matched against a lowercase literal, so "Company
            // News" is kept.
            if (n.post_categories.toLowerCase().contains("news")) {
                filteredNews.add(n);
            }
        }

        // newest first
        filteredNews.sort(new Comparator<VSSNews>() {
            @Override
            public int compare(VSSNews o1, VSSNews o2) {
                // Arguments are swapped for descending order. The comparison is on the text, so it
                // matches time order only when the date strings sort that way, such as zero-padded
                // year-first text.
                return o2.date.compareToIgnoreCase(o1.date);
            }
        });

        LinearLayout ll_newsDisplay = findViewById(R.id.ll_newsDisplay);
        // Cleared first so repeated refreshes replace the rows instead of appending duplicates.
        ll_newsDisplay.removeAllViews();

        for (int i = 0; i < filteredNews.size(); i++) {
            VSSNews n = filteredNews.get(i);
            // Only the last row has its divider hidden: with three posts, rows 0 and 1 keep it and
            // row 2 hides it.
            boolean addLine = i < filteredNews.size() - 1;
            addNewsRow(ll_newsDisplay, n, addLine);
        }
    }

    public void addNewsRow(LinearLayout ll_newsDisplay, VSSNews n, Boolean addLine) {
        LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.list_newsresult, null);
        if (!addLine) {
            row.findViewById(R.id.ll_bar).setVisibility(View.GONE);
        }

        row.findViewById(R.id.ll_newsButton).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(n.newsUrl));
            startActivity(intent);
        });

        // The network read runs off the main thread. On failure it is logged and the row keeps its
        // layout's default image, and the view is updated only through runOnUiThread.
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                URL url = new URL(n.mediaUrl);
                try (InputStream in = url.openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            if (bitmap != null) {
                final Bitmap finalBitmap = bitmap;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageView) row.findViewById(R.id.iv_image)).setImageBitmap(finalBitmap);
                    }
                });
            }
        }).start();

        ((TextView) row.findViewById(R.id.tv_title)).setText(n.title);
        ((TextView) row.findViewById(R.id.tv_date)).setText(n.getDateString());

        ll_newsDisplay.addView(row);
    }

    private static IntentFilter newsActionFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(VectronixShootingSolutions.ACTION_NEWS_UPDATED);
        return intentFilter;
    }
}
