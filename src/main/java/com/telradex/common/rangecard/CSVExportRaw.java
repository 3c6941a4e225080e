package com.telradex.common.rangecard;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes ready-made CSV text to a file in the same documents folder as CSVGPSExport and hands
 * it to CSVGPSExport's share intent; CSVExport writes its range card through it.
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
        new CSVGPSExport(context, null).viewCSV(write("export_", content), provider);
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
}
