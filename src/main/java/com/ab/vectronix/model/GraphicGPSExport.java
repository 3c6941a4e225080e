/*
 * Renders a printable sheet of GPS targets. The sheet has a map scaled to the page width and
 * cropped to at most 800 pixels, a logo, a dark header bar, and one 100-pixel table row per
 * target. Each row shows range, elevation, two windage values and latitude/longitude in degrees,
 * minutes and seconds. Generate does all the drawing on any Canvas. GeneratePDF and GeneratePNG
 * each size a page or bitmap from getWidth and getHeight, call Generate, and write a timestamped
 * file into a "vectronix" folder. They then hand that file to a share intent through a
 * FileProvider URI.
 */
package com.ab.vectronix.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.ab.vectronix.R;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.Solution;
import com.telradex.common.rangecard.ExportResult;
import com.telradex.common.rangecard.GPSTargetExport;
import com.telradex.common.units.FieldFormatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GraphicGPSExport {

    public Bitmap mapImage;
    public GPSTargetExport exportSettings;

    private Context context;
    /**
     * Maximum height in pixels of the map strip at the top of the sheet; scaled maps taller than
     * this are cropped to it.
     */
    final int mapHeight = 800;

    public ExportResult handler = null;

    public GraphicGPSExport(Context context, GPSTargetExport gpsTargetExport, Bitmap mapImage) {
        this.context = context;
        this.exportSettings = gpsTargetExport;
        this.mapImage = mapImage;
    }

    /**
     * Returns the FolderName subfolder, creating it when absent. On API level R and newer it lives
     * under the shared public Documents directory; on older versions it lives under the
     * app-specific external files directory. Returns null when the folder neither exists nor can
     * be created.
     */
    public static File commonDocumentDirPath(Context context, String FolderName) {
        File dir = null;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + FolderName);
        } else {
            dir = new File(context.getExternalFilesDir(null) + "/" + FolderName);
        }
        if (dir.exists() || dir.mkdirs()) {
            return dir;
        } else {
            return null;
        }
    }

    /**
     * Draws the whole sheet at fixed pixel coordinates that assume the width from getWidth, so
     * callers must size the canvas with getWidth and getHeight. The height read here is not used
     * for layout: rows simply follow each other downward.
     */
    public void Generate(Canvas canvas) {

        int height = getHeight();
        int width = getWidth();

        Paint paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.black, null));

        Typeface typeface = ResourcesCompat.getFont(context, R.font.tiltinggothicfb);

        paint.setTypeface(typeface);

        // Scales uniformly so the map fills the full page width; e.g. a 1000x900 map becomes
        // 2000x1800.
        float scalefactor = width / (float) mapImage.getWidth();

        int newHeight = (int) (mapImage.getHeight() * scalefactor);

        Bitmap map = Bitmap.createScaledBitmap(mapImage, width, newHeight, false);
        // For a map taller than mapHeight, only its bottom mapHeight rows are kept by starting the
        // crop at newHeight - mapHeight; in the 1800 example that is rows 1000 to 1799.
        if (newHeight > mapHeight) {
            Bitmap b = Bitmap.createBitmap(map, 0, newHeight - mapHeight, width, mapHeight);
            canvas.drawBitmap(b, 0, 0, null);
        } else {
            canvas.drawBitmap(map, 0, 0, null);
        }
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_print);
        canvas.drawBitmap(logo, 40, 20, null);

        int LogoHeight = logo.getHeight();
        int LogoWidth = logo.getWidth();

        paint.setTextSize(36);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#231f20"));
        // The header bar spans 760 to 840 pixels plus the logo height, so the whole table moves
        // down with a taller logo asset.
        canvas.drawRect(40, 760 + LogoHeight, width - 40, 840 + LogoHeight, paint);

        // After two 40-pixel margins and the 100-pixel number column, the rest is split into six
        // equal columns; with width 2000 that is (2000 - 180) / 6 = 303. The coordinates occupy
        // the last two columns.
        int ColumnWidth = (width - 40 - 40 - 100) / 6;
        int CellHeight = 100;

        paint.setTextSize(28);
        paint.setColor(context.getResources().getColor(R.color.white, null));
        // Each header label is centered by subtracting half its measured width from its column's
        // center x.
        float textwidth = paint.measureText("No.");
        canvas.drawText("No.", 90 - textwidth / 2, 810 + LogoHeight, paint);

        textwidth = paint.measureText("DISTANCE");
        canvas.drawText("DISTANCE", 140 + ColumnWidth / 2 - textwidth / 2, 810 + LogoHeight, paint);

        textwidth = paint.measureText("ELEVATION");
        canvas.drawText("ELEVATION", 140 + ColumnWidth + ColumnWidth / 2 - textwidth / 2, 810 + LogoHeight, paint);

        textwidth = paint.measureText("WINDAGE 1");
        canvas.drawText("WINDAGE 1", 140 + ColumnWidth * 2 + ColumnWidth / 2 - textwidth / 2, 810 + LogoHeight, paint);

        textwidth = paint.measureText("WINDAGE 2");
        canvas.drawText("WINDAGE 2", 140 + ColumnWidth * 3 + ColumnWidth / 2 - textwidth / 2, 810 + LogoHeight, paint);

        textwidth = paint.measureText("COORDINATES");
        canvas.drawText("COORDINATES", 140 + ColumnWidth * 5 - textwidth / 2, 810 + LogoHeight, paint);

        paint.setColor(Color.parseColor("#231f20"));

        // Rows are positioned by their bottom edge: top is the first row's bottom, 100 pixels
        // below the header bar, and each cell spans top - CellHeight to top.
        int top = LogoHeight + 940;

        paint.setTextSize(28);
        for (GPSTarget target : exportSettings.solutionList) {
            Solution solution = target.solution;
            // Draws the row's bottom border and column separators. No separator is drawn at 140 +
            // 5 columns, so the coordinate text can span the last two columns.
            canvas.drawLine(40, top, width - 40, top, paint);
            canvas.drawLine(40, top, 40, top - CellHeight, paint);
            canvas.drawLine(140, top, 140, top - CellHeight, paint);
            canvas.drawLine(140 + ColumnWidth, top, 140 + ColumnWidth, top - CellHeight, paint);
            canvas.drawLine(140 + ColumnWidth * 2, top, 140 + ColumnWidth * 2, top - CellHeight, paint);
            canvas.drawLine(140 + ColumnWidth * 3, top, 140 + ColumnWidth * 3, top - CellHeight, paint);
            canvas.drawLine(140 + ColumnWidth * 4, top, 140 + ColumnWidth * 4, top - CellHeight, paint);
            canvas.drawLine(width - 40, top, width - 40, top - CellHeight, paint);

            String text = String.valueOf(solution.name);

            textwidth = paint.measureText(text);
            canvas.drawText(text, 90 - textwidth / 2, top - 35, paint);

            // Each value is formatted with its units, upper-cased, and centered in its column 35
            // pixels above the row's bottom edge.
            String s_value = FieldFormatter.FormatWithUnits(solution.range, 7).toUpperCase();
            textwidth = paint.measureText(s_value);
            canvas.drawText(s_value, 140 + ColumnWidth / 2 - textwidth / 2, top - 35, paint);

            s_value = FieldFormatter.FormatWithUnits(solution.elevation, 14).toUpperCase();
            textwidth = paint.measureText(s_value);
            canvas.drawText(s_value, 140 + ColumnWidth + ColumnWidth / 2 - textwidth / 2, top - 35, paint);

            s_value = FieldFormatter.FormatWithUnits(solution.windage, 15).toUpperCase();
            textwidth = paint.measureText(s_value);
            canvas.drawText(s_value, 140 + ColumnWidth * 2 + ColumnWidth / 2 - textwidth / 2, top - 35, paint);

            s_value = FieldFormatter.FormatWithUnits(solution.windage2, 15).toUpperCase();
            textwidth = paint.measureText(s_value);
            canvas.drawText(s_value, 140 + ColumnWidth * 3 + ColumnWidth / 2 - textwidth / 2, top - 35, paint);

            // Location.convert formats the absolute value as "deg:min:sec", so the hemisphere
            // letter is chosen from the sign separately. For example, latitude -33.5 gives
            // "33:30:0" and then 33°30'0.00"S.
            String[] coords1 = Location.convert(Math.abs(target.getLocation().getLatitude()), Location.FORMAT_SECONDS).split(":");
            String[] coords2 = Location.convert(Math.abs(target.getLocation().getLongitude()), Location.FORMAT_SECONDS).split(":");

            String deg1 = String.format("%s°%s'%.2f\"%s", coords1[0], coords1[1], Double.parseDouble(coords1[2]), (target.getLocation().getLatitude() >= 0) ? "N" : "S");
            String deg2 = String.format("%s°%s'%.2f\"%s", coords2[0], coords2[1], Double.parseDouble(coords2[2]), (target.getLocation().getLongitude() >= 0) ? "E" : "W");

            // Latitude and longitude are stacked in one cell, centered on x = 140 + 5 columns at
            // 50 and 15 pixels above the row's bottom edge.
            canvas.drawText(deg1, 140 + ColumnWidth * 5 - paint.measureText(deg1) / 2, top - 50, paint);
            canvas.drawText(deg2, 140 + ColumnWidth * 5 - paint.measureText(deg2) / 2, top - 15, paint);

            top += CellHeight;
        }
        paint.setTypeface(ResourcesCompat.getFont(this.context, R.font.antarcticanmono_medium));
        paint.setTextSize(24);
    }

    /**
     * Page height is 1210 pixels of fixed space for the map, logo and header, plus 100 per target
     * row; three targets give 1510.
     */
    public int getHeight() {
        return  210 +  1000 + exportSettings.solutionList.size() * 100;
    }
    /**
     * Fixed page width that all of Generate's layout arithmetic assumes.
     */
    public int getWidth() { return 2000; }

    /**
     * Builds a single-page PDF whose page is getWidth by getHeight, draws it with Generate, writes
     * it to vectronix_export_<epoch seconds>.pdf, and opens the share sheet. I/O failures are
     * rethrown as unchecked RuntimeException.
     */
    public void GeneratePDF() {
        int height = getHeight(), width = getWidth();
        PdfDocument pdfDocument = new PdfDocument();
        try {
            File rootpath = new File(Environment.getExternalStorageDirectory().toString());
            rootpath = commonDocumentDirPath(context, "vectronix");
            if (!rootpath.exists()) rootpath.mkdir();
            long time = System.currentTimeMillis() / 1000;
            File file = new File(rootpath, "vectronix_export_" + String.valueOf(time) + ".pdf");
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            int pageWidth = getWidth();
            int pageHeight = getHeight();
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);
            Generate(page.getCanvas());
            pdfDocument.finishPage(page);
            // The document is written before it is closed and the stream is closed afterwards, so
            // viewPdf only ever sees a complete file.
            pdfDocument.writeTo(fOut);
            pdfDocument.close();
            fOut.close();
            viewPdf(file);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Renders into an ARGB_8888 bitmap of getWidth by getHeight, writes it as PNG, and opens the
     * share sheet. The bitmap is first painted white because a new bitmap is transparent and
     * Generate draws no background. The quality value of 100 has no effect on lossless PNG.
     */
    public void GeneratePNG() {
        try {
            File rootpath = new File(Environment.getExternalStorageDirectory().toString());
            rootpath = commonDocumentDirPath(context, "vectronix");

            if (!rootpath.exists()) rootpath.mkdir();
            long time = System.currentTimeMillis() / 1000;
            File file = new File(rootpath, "vectronix_export_" + String.valueOf(time) + ".png");
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            Bitmap bit = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bit);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(context.getResources().getColor(R.color.white, null));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

            Generate(canvas);

            bit.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
            viewPng(file);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shares the file with an ACTION_SEND intent carrying a content URI from the app's
     * FileProvider authority, and grants the receiving app read access. When no app can handle it,
     * a short toast is shown instead.
     */
    private void viewPdf(File file) {
        Uri path = FileProvider.getUriForFile(context, "com.ab.vectronix.provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setDataAndType(path, "application/pdf");
        intent.putExtra(Intent.EXTRA_STREAM, path);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context.getApplicationContext(), "No application has been found to open PDF files.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as viewPdf, but with the image/png type and its own toast message.
     */
    private void viewPng(File file) {
        Uri path = FileProvider.getUriForFile(context, "com.ab.vectronix.provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setDataAndType(path, "image/png");
        intent.putExtra(Intent.EXTRA_STREAM, path);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context.getApplicationContext(), "No application has been found to open PNG files.", Toast.LENGTH_SHORT).show();
        }
    }
}
