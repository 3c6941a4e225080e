package com.telradex.common.rangecard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes ready-made CSV text to a file in the same documents folder as CSVGPSExport and hands
 * it to a share intent; CSVExport writes and shares its range card through it.
 */
public class CSVExportRaw
{
    public Context context;

    public CSVExportRaw(Context c)
    {
        context = c;
    }

    /**
     * provider must be the authority of a FileProvider covering the documents folder.
     */
    public void generateCSV(String provider, String content)
    {
        viewCSV(write("export_", content), provider);
    }

    File write(String prefix, String content)
    {
        File file = new File(CSVGPSExport.commonDocumentDirPath(context, "partner"), prefix + System.currentTimeMillis() / 1000L + ".csv");

        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
        {
            out.write(content);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

        return file;
    }

    void viewCSV(File file, String provider)
    {
        Uri uri = FileProvider.getUriForFile(context, provider, file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setDataAndType(uri, "text/csv");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try
        {
            context.startActivity(shareIntent);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(context.getApplicationContext(), "No application has been found to open CSV files.", Toast.LENGTH_SHORT).show();
        }
    }
}
