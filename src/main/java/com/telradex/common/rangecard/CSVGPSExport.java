/*
 * Turns a GPSTargetExport into CSV text: a title line, a parameter block, a column header and one
 * line per GPSTarget. generateCSV writes that text to a timestamped file in a "partner" folder and
 * offers it to other apps through a FileProvider URI and a share intent. Cells are read by
 * reflection: a column's fieldName names a GPSTarget field or, with a "solution." prefix, a field
 * of the target's Solution. generate() can be called alone to get only the text.
 */
package com.telradex.common.rangecard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

public class CSVGPSExport {

    /**
     * Static, so it is shared by all instances. Each parameter takes two cells (name and value),
     * so a full parameter line has 8 cells.
     */
    public static int parametersPerRow = 4;
    public GPSTargetExport exportSettings;
    public Context context;
    public ExportResult handler = null;

    public CSVGPSExport(Context c, GPSTargetExport settings) {
        context = c;
        exportSettings = settings;
    }

    /**
     * provider is the FileProvider authority handed on to viewCSV. If the folder cannot be made, a
     * toast is shown and no file is written. I/O errors are rethrown unchecked.
     */
    public void generateCSV(String provider) {
        try {
            File rootDir = commonDocumentDirPath(context, "partner");

            if (rootDir == null) {
                Toast.makeText(context.getApplicationContext(), "The export folder could not be created.", Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            if (!rootDir.exists()) {
                rootDir.mkdir();
            }

            // The file name has a resolution of one second, so a second export in the same second
            // replaces the first one's file.
            long unixTime = System.currentTimeMillis() / 1000L;
            File file = new File(rootDir, "partner_export_" + unixTime + ".csv");
            file.createNewFile();
            OutputStreamWriter outputFile = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            String data = this.generate();
            // Strips degree signs from the whole text, values included, so "45°" becomes "45";
            // parameters whose unit is "°" already omit their unit bracket.
            data = data.replace("°","");
            outputFile.write(data);
            outputFile.close();
            this.viewCSV(file, provider);

        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * From Android 11 (API level R) up this uses the public Documents folder; below that it uses
     * the app's own external files folder. Returns null only when the folder is absent and mkdirs
     * fails.
     */
    public static File commonDocumentDirPath(Context context, String FolderName) {
        File dir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + FolderName);
        } else {
            dir = new File(context.getExternalFilesDir(null) + "/" + FolderName);
        }

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }
        return dir;
    }

    /**
     * Sends the URI both as data and as EXTRA_STREAM, with a read grant, so the receiving app can
     * open the file. If no app accepts the intent, a toast is shown instead of an exception.
     */
    void viewCSV(File file, String provider) {
        Uri uri = FileProvider.getUriForFile(context, provider, file);
        Intent viewIntent = new Intent(Intent.ACTION_SEND);
        viewIntent.setDataAndType(uri, "text/csv");
        viewIntent.putExtra(Intent.EXTRA_STREAM, uri);
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(viewIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context.getApplicationContext(), "No application has been found to open CSV files.", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * The title is written unquoted. generateParameters ends with a newline, so the column header
     * starts on its own line.
     */
    public String generate() {
        String csv;

        csv = exportSettings.title + "\n";
        csv += this.generateParameters();
        csv += this.generateRangecard();

        return csv;
    }

    /**
     * Each parameter adds "Name [Unit],Value". Example: Name "Temp", Unit "c" with capitalizeUnits
     * gives "Temp [C],15". A fifth parameter starts a new line. capitalizeUnits overwrites
     * param.Unit in place, so the stored parameter keeps the upper-case unit. Names are not
     * quoted, only values are. An empty list yields just "\n".
     */
    private String generateParameters() {
        String csv = "";
        int p = 0;
        if (exportSettings.parameters.size() > 0) {
            for (RangecardParameter param : exportSettings.parameters) {
                if (p >= parametersPerRow) {
                    csv += "\n";
                    p = 0;
                }

                if (p != 0) {
                    csv += ",";
                }
                csv += param.Name;

                if (param.Unit != null && !param.Unit.isEmpty()) {
                    if (exportSettings.capitalizeUnits) {
                        param.Unit = param.Unit.toUpperCase();
                    }

                    if (!param.Unit.equals("°")) {
                        csv += " [" + param.Unit + "]";
                    }
                }
                csv += "," + quote(param.Value);

                ++p;
            }
        }
        csv += "\n";
        return csv;
    }

    /**
     * Each target line begins with "\n", so the text has no trailing newline. With no columns this
     * returns "" and ignores the targets.
     */
    private String generateRangecard() {
        String csv = "";
        int i;
        if (exportSettings.columns.size() > 0) {
            // Columns
            i = 0;
            for (RangecardColumn col : exportSettings.columns) {

                if (i != 0) {
                    csv += ",";
                }

                String unit = FieldFormatter.FormatUnits(col.fieldType);
                if (exportSettings.capitalizeUnits) {
                    unit = unit.toUpperCase();
                }

                csv += col.name;
                if (unit != null && !unit.isEmpty()) {
                    csv += " [" + unit + "]";
                }

                ++i;
            }

            for (GPSTarget solution : exportSettings.solutionList) {
                csv += "\n";
                i = 0;
                for (RangecardColumn col : exportSettings.columns) {
                    if (i != 0) {
                        csv += ",";
                    }

                    // getField returns "" when a field cannot be read, so a bad column yields an
                    // empty cell, not an error.
                    csv += quote(this.getField(solution, col)); // data

                    ++i;
                }
            }
        }

        return csv;
    }

    /**
     * A value holding a comma, a quote or a line break is put in quotes, its quotes doubled, so
     * that it stays one cell.
     */
    static String quote(String value) {
        // Examples: a,b becomes "a,b" and 5" becomes "5""". null is returned unchanged.
        return value != null && value.matches("(?s).*[,\"\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    /**
     * Example: "solution.drop" splits to ["solution","drop"] and reads drop from
     * solution.solution, formatted by col.fieldType. Only arr[1] is used, so deeper paths read
     * just the second part. Other prefixes, a missing field or an access error leave "".
     * getDeclaredField does not search superclasses. A column whose type is not 26 must name a
     * numeric primitive field, because getDouble's IllegalArgumentException is not caught.
     */
    public String getField(GPSTarget solution, RangecardColumn col) {
        String value = "";

        String[] arr = col.fieldName.split("\\.");
        try {
            if (arr.length == 1) // top level field?
            {
                Field f = GPSTarget.class.getDeclaredField(col.fieldName);
                // field type 26 holds a string value
                if (col.fieldType == 26) {
                    value = (String) f.get(solution);
                } else {
                    value = FieldFormatter.Format(f.getDouble(solution), col.fieldType);
                }
            } else if (arr.length > 1 && arr[0].equals("solution")) {
                Field f = Solution.class.getDeclaredField(arr[1]);
                if (col.fieldType == 26) {
                    value = (String) f.get(solution.solution);
                } else {
                    value = FieldFormatter.Format(f.getDouble(solution.solution), col.fieldType);
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException ex) {
        }

        return value;
    }
}
