package com.ab.vectronix.service;

import com.telradex.common.Log;
import com.telradex.common.Utilities;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the news service. Both calls block, so they run on a worker thread.
 */
public class VectronixNewsClient {

    /**
     * The time of the newest news item in epoch milliseconds, as text; null on any error.
     */
    public String getData() {
        String text = get("https://news.example/news/latest");
        try {
            return text == null ? null : String.valueOf(Long.parseLong(text.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The news items as a JSON array; null on any error.
     */
    public String download() {
        return get("https://news.example/news/items");
    }

    private String get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Utilities.serverUrl(url)).openConnection();
            try (InputStream input = connection.getInputStream()) {
                return new String(Utilities.readAll(input), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e("VectronixNewsClient", e.getLocalizedMessage());
            return null;
        }
    }
}
