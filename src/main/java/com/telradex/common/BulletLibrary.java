/*
 * Loads the bullet library once at construction and answers caliber, maker and bullet lookups from
 * the Library currently held. A downloaded copy in the files dir takes priority over the built-in
 * resource. If reading fails, an empty library with version 0 is used instead. checkForUpdate
 * reads the server version on a background thread, asks the user on the UI thread, and downloads
 * on another thread. The download is stored and then swapped in for the held Library.
 */
package com.telradex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.google.gson.Gson;
import com.telradex.common.model.BLAmmoData;
import com.telradex.common.model.profile.Bullet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The bullet library: {"version": n, "bullets": [Bullet, ...]}. It is read from the app's files
 * dir when an update was downloaded there, otherwise from the built-in R.raw.bulletlibrary.
 */
public class BulletLibrary
{
    private static final String FILE = "bulletlibrary.json";
    /**
     * Base address; fetch appends "version" or "data" to it.
     */
    private static final String SERVER = "https://downloads.example/bulletlibrary/";

    /**
     * Shape of the JSON. The initial empty list means that an empty Library() also has a usable
     * bullets list.
     */
    private static class Library
    {
        int version;
        List<Bullet> bullets = new ArrayList<>();
    }

    private final Context context;
    /**
     * volatile because download replaces it on a worker thread while UI code reads it.
     */
    private volatile Library library;

    public BulletLibrary(Context context)
    {
        this.context = context;
        File file = new File(context.getFilesDir(), FILE);
        // A stored download, when present, is read instead of the built-in resource; either stream
        // is closed by the try block.
        try (InputStream in = file.exists() ? new FileInputStream(file) : context.getResources().openRawResource(R.raw.bulletlibrary))
        {
            library = parse(new String(read(in), StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            Log.e("BulletLibrary", e);
            // The fallback has version 0, so any server version of 1 or more counts as newer and
            // triggers the update prompt.
            library = new Library();
        }
    }

    public int getCurrentVersion()
    {
        return library.version;
    }

    public Bullet getBulletByID(int id)
    {
        for (Bullet b : library.bullets)
        {
            if (b.getID() == id)
            {
                return b;
            }
        }
        return null;
    }

    /**
     * One entry per caliber (title "0.308"), with its number of bullets.
     */
    public ArrayList<BLAmmoData> getBulletsBySize()
    {
        TreeMap<String, Integer> count = new TreeMap<>();
        for (Bullet b : library.bullets)
        {
            // Counts bullets per caliber. TreeMap keeps the keys in string order, so "0.224" is
            // listed before "0.308".
            count.merge(b.getCaliber(), 1, Integer::sum);
        }
        return groups(count);
    }

    /**
     * One entry per maker that has bullets of the caliber.
     */
    public ArrayList<BLAmmoData> getBulletsByVendor(String caliber)
    {
        TreeMap<String, Integer> count = new TreeMap<>();
        for (Bullet b : library.bullets)
        {
            if (b.getCaliber().equals(caliber))
            {
                count.merge(b.getVendor(), 1, Integer::sum);
            }
        }
        return groups(count);
    }

    /**
     * The maker's bullets of the caliber, lightest first.
     */
    public ArrayList<BLAmmoData> getBulletsByVendorAndSize(String vendor, String caliber)
    {
        List<Bullet> found = new ArrayList<>();
        for (Bullet b : library.bullets)
        {
            if (b.getVendor().equals(vendor) && b.getCaliber().equals(caliber))
            {
                found.add(b);
            }
        }
        // Sorted ascending by getBW, which gives the lightest-first order.
        found.sort((a, b) -> Double.compare(a.getBW(), b.getBW()));
        ArrayList<BLAmmoData> list = new ArrayList<>();
        for (Bullet b : found)
        {
            // Locale.US keeps a point as the decimal separator on every device; %.3f turns 0.5
            // into "0.500".
            list.add(new BLAmmoData(b.getDesc(), String.format(Locale.US, "G1 %.3f  G7 %.3f  %.3f in", b.getG1(), b.getG7(), b.getBL()), b.getID()));
        }
        return list;
    }

    /**
     * Asks the server in the background for the newest library version. When it is newer than the
     * one in use, the user is asked whether to download it; the download is kept in the files dir
     * and used from then on, also by new instances.
     */
    public void checkForUpdate(final Activity activity)
    {
        new Thread(() ->
        {
            try
            {
                // A reply that is not a whole number makes parseInt throw, and the exception is
                // only logged.
                int latest = Integer.parseInt(new String(fetch("version"), StandardCharsets.UTF_8).trim());
                if (latest <= getCurrentVersion())
                {
                    return;
                }
                // The dialog must be built on the UI thread. Skipping a finishing activity avoids
                // showing it on a window that is closing.
                activity.runOnUiThread(() ->
                {
                    if (activity.isFinishing())
                    {
                        return;
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.hud_bullet_dialog_title)
                            .setMessage(R.string.hud_bullet_dialog_message)
                            .setPositiveButton(R.string.hud_bullet_dialog_download, (dialog, which) -> new Thread(() -> download(activity)).start())
                            .setNegativeButton(R.string.hud_bullet_dialog_notnow, null)
                            .show();
                });
            }
            catch (Exception e)
            {
                Log.e("BulletLibrary", e);
            }
        }).start();
    }

    private void download(final Activity activity)
    {
        try
        {
            byte[] data = fetch("data");
            // Parsed before anything is written, so a reply that is not a library never replaces
            // the stored file.
            Library downloaded = parse(new String(data, StandardCharsets.UTF_8));
            File file = new File(context.getFilesDir(), FILE);
            // Written to a .part file first and then renamed, so the real file is only ever
            // replaced by a complete download.
            File part = new File(context.getFilesDir(), FILE + ".part");
            try (FileOutputStream out = new FileOutputStream(part))
            {
                out.write(data);
            }
            if (!part.renameTo(file))
            {
                throw new IOException("cannot store " + file);
            }
            // The new library is used only once it is stored; on any failure, both the old library
            // and the old file stay in use.
            library = downloaded;
        }
        catch (Exception e)
        {
            Log.e("BulletLibrary", e);
            activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                    .setTitle(R.string.hud_bulletlibrary_update_title)
                    .setMessage(R.string.hud_bulletlibrary_unknownerror)
                    .setPositiveButton(android.R.string.ok, null)
                    .show());
        }
    }

    private static Library parse(String json) throws IOException
    {
        Library parsed = new Gson().fromJson(json, Library.class);
        // Gson returns null for empty input, and a null bullets list means the JSON has no usable
        // bullets.
        if (parsed == null || parsed.bullets == null)
        {
            throw new IOException("not a bullet library");
        }
        return parsed;
    }

    private static byte[] fetch(String path) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(Utilities.serverUrl(SERVER + path)).openConnection();
        // Limits both the connect time and the time between reads to 10 seconds.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream())
        {
            return read(in);
        }
        finally
        {
            connection.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static ArrayList<BLAmmoData> groups(TreeMap<String, Integer> count)
    {
        ArrayList<BLAmmoData> list = new ArrayList<>();
        // Group entries carry id 0 and a count text such as "1 bullet" or "3 bullets".
        count.forEach((title, n) -> list.add(new BLAmmoData(title, n + (n == 1 ? " bullet" : " bullets"), 0)));
        return list;
    }
}
