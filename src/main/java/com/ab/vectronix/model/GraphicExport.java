/*
 * Draws a table as a card onto a Canvas and exports it as a one-page PDF or a PNG: a logo and
 * title, a black bar of five column headings, an optional wind band, one 100-pixel row per entry
 * of exportSettings.solutionList, and a footer line. Generate does all the drawing. GeneratePDF
 * hands it a PdfDocument page canvas, and GeneratePNG hands it a white-filled bitmap canvas; both
 * are sized by getWidth and getHeight. Each export writes a file named with the current time into
 * the folder from commonDocumentDirPath. It then passes that file to viewPdf or viewPng, which
 * offer it to other apps through a share intent.
 */
package com.ab.vectronix.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.ab.vectronix.R;
import com.telradex.common.model.Solution;
import com.telradex.common.rangecard.ExportResult;
import com.telradex.common.rangecard.RangecardExport;
import com.telradex.common.units.FieldFormatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GraphicExport {

    /**
     * Only stores the two references; nothing is drawn until Generate or an export runs. At that
     * point exportSettings needs a title, env wind values and a solutionList.
     */
    public GraphicExport(Context context, RangecardExport exportSettings){
        this.context = context;
        this.exportSettings = exportSettings;
    }

    private Context context;
    public ExportResult handler = null;
    public RangecardExport exportSettings;
    /**
     * When true, Generate draws a 100-pixel wind band under the heading bar and moves every row
     * down by 100. getHeight does not read this flag, so the canvas size is the same either way.
     */
    public boolean drawWindspeedHeader = true;


    /**
     * Returns FolderName under the public Documents directory on Android R and later, or under the
     * app's own external files directory on older versions. The directory is created if needed,
     * and null is returned when it is absent and mkdirs fails.
     */
    public static File commonDocumentDirPath(Context context, String FolderName)
    {
        File dir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + FolderName);
        }
        else
        {
            dir = new File(context.getExternalFilesDir(null) + "/" + FolderName);
        }

        if (dir.exists())
        {
            return dir;
        }
        else
        {
            // mkdirs also creates missing parent directories and returns false if nothing could be
            // created.
            if (dir.mkdirs())
            {
                return dir;
            }
        }

        return null;
    }

    public int getWidth () {
        return 2000;
    }
    /**
     * The size grows with the number of solutions, for example 3 rows give 550 + 300 = 850 pixels,
     * while the width stays fixed at 2000.
     */
    public int getHeight () {
        return 550 + exportSettings.solutionList.size() * 100; // header and footer take 550, each row 100
    }

    /**
     * Lays everything out top to bottom from fixed pixel offsets and the logo bitmap's height. The
     * drawing is built for the 2000-pixel width from getWidth, with five equal columns between the
     * 40-pixel side paddings. One Paint is reused throughout, so each block sets its colour, size
     * and typeface before drawing.
     */
    public void Generate(Canvas canvas) {

        int paddingLeft = 40;
        int paddingRight = 40;

        int canvasWidth = getWidth();
        int canvasHeight = getHeight();

        int headerHeight = 80;

        // The logo's height sets the vertical position of the title, the heading bar and
        // everything below them.
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_print);
        Paint paint = new Paint();

        paint.setColor(context.getResources().getColor(R.color.black, null));

        Typeface tf1 = ResourcesCompat.getFont(context, R.font.tiltinggothicfb);
        paint.setTypeface(tf1);

        canvas.drawBitmap(logo, 40, 20, null);

        // A rule runs from 90 pixels past the logo's right edge to the right padding, level with
        // the logo's bottom edge.
        canvas.drawLine(logo.getWidth() + 90, 20 + logo.getHeight(), this.getWidth()-40, 20 + logo.getHeight(), paint);


        int Title_X = 100 + logo.getWidth() ;
        int Title_Y = 20;

        paint.setTextSize(36);
        // The title baseline sits at 20 + logoHeight / 1.8, a little below the logo's vertical
        // middle.
        canvas.drawText(exportSettings.title, Title_X , Title_Y + logo.getHeight() / 1.8f, paint);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(40, 60+logo.getHeight() , canvasWidth - paddingRight, 60+logo.getHeight() + headerHeight, paint);

        // With width 2000 and 40-pixel paddings, step = 1920 / 5 = 384, so column i spans 40 + 384
        // * i to 40 + 384 * (i + 1) and its centre is at 232 + 384 * i.
        int step = (canvasWidth - paddingRight - paddingLeft) / 5;
        paint.setColor(context.getResources().getColor(R.color.white, null));
        {
            String text = "TARGET";
            // Baseline 10 pixels below the middle of the 80-pixel bar. Each heading is centred by
            // subtracting half its measured width from its column centre.
            int ypos = 60 +logo.getHeight() + headerHeight / 2 + 10;
            float textwidth = paint.measureText(text);
            canvas.drawText(text,  paddingLeft + step / 2 - textwidth / 2.0f, ypos , paint);
        }
        {
            String text = "DISTANCE";
            int ypos = 60 +logo.getHeight() + headerHeight / 2 + 10;
            float textwidth = paint.measureText(text);
            canvas.drawText(text,  paddingLeft + step + step / 2 - textwidth / 2.0f, ypos , paint);
        }
        {
            String text = "ELEVATION";
            int ypos = 60 +logo.getHeight() + headerHeight / 2 + 10;
            float textwidth = paint.measureText(text);
            canvas.drawText(text,  paddingLeft + step * 2 + step / 2 - textwidth / 2.0f, ypos , paint);
        }
        {
            String text = "WINDAGE 1";
            int ypos = 60 +logo.getHeight() + headerHeight / 2 + 10;
            float textwidth = paint.measureText(text);
            canvas.drawText(text,  paddingLeft + step * 3 + step / 2 - textwidth / 2.0f, ypos , paint);
        }
        {
            String text = "WINDAGE 2";
            int ypos = 60 +logo.getHeight() + headerHeight / 2 + 10;
            float textwidth = paint.measureText(text);
            canvas.drawText(text,  paddingLeft + step * 4 + step / 2 - textwidth / 2.0f, ypos , paint);
        }

        // background color for wind speed
        paint.setColor(context.getResources().getColor(R.color.black, null));

        int windspeedheight = 100;

        // Top of the area below the heading bar. The colour is set back to black before the flag
        // check, so the rows are drawn in black whether or not the wind band is shown.
        int baseheight = 60 +logo.getHeight() + headerHeight;
        if (drawWindspeedHeader) {

            // Fills the first three columns (x 40 to 1192 for step 384) black. The last two
            // columns stay open and are framed by lines.
            canvas.drawRect(paddingLeft, baseheight, canvasWidth - paddingRight - step * 2, baseheight + windspeedheight, paint);
            // Bottom edge of the two wind columns, drawn from 1192 to 1960 one pixel above the
            // band's bottom.
            canvas.drawLine(canvasWidth - paddingRight - step * 2, baseheight + windspeedheight - 1, canvasWidth - paddingRight, baseheight + windspeedheight, paint);

            canvas.drawLine(canvasWidth - paddingRight-1, baseheight + windspeedheight - 1, canvasWidth - paddingRight-1, baseheight, paint);

            // The dividers at 1.5, 1.0 and 0.5 steps from the right edge split each of the two
            // windage columns into a half-step speed cell and a half-step direction cell. For step
            // 384, the lines fall at x 1384, 1576 and 1768.
            canvas.drawLine(canvasWidth - paddingRight - (int) (step * 1.5), baseheight + windspeedheight - 1, canvasWidth - paddingRight - (int) (step * 1.5), baseheight, paint);

            canvas.drawLine(canvasWidth - paddingRight - (int) (step * 0.5), baseheight + windspeedheight - 1, canvasWidth - paddingRight - (int) (step * 0.5), baseheight, paint);


            canvas.drawLine(canvasWidth - paddingRight - step * 1, baseheight + windspeedheight - 1, canvasWidth - paddingRight - step * 1, baseheight, paint);

            paint.setColor(context.getResources().getColor(R.color.lightGray, null));

            {
                paint.setTextSize(18);
                String text = "SPEED";
                int ypos = baseheight + windspeedheight - 15;
                float textwidth = paint.measureText(text);
                // The small labels sit 15 pixels above the band's bottom, centred in their
                // half-step cell. For step 384, the first cell spans 1192 to 1384 and its centre
                // is 40 + 1152 + 96 = 1288.
                canvas.drawText(text, paddingLeft + step * 3 + step/4 - textwidth / 2.0f, ypos, paint);
            }

            {
                paint.setTextSize(18);
                String text = "DIRECTION";
                int ypos = baseheight + windspeedheight - 15;
                float textwidth = paint.measureText(text);
                canvas.drawText(text, (int) (paddingLeft + step * 3.5) + step/4 - textwidth / 2.0f, ypos, paint);
            }

            {
                paint.setTextSize(18);
                String text = "SPEED";
                int ypos = baseheight + windspeedheight - 15;
                float textwidth = paint.measureText(text);
                canvas.drawText(text, paddingLeft + step * 4 + step/4 - textwidth / 2.0f, ypos, paint);
            }

            {
                paint.setTextSize(18);
                String text = "DIRECTION";
                int ypos = baseheight + windspeedheight - 15;
                float textwidth = paint.measureText(text);
                canvas.drawText(text, (int) (paddingLeft + step * 4.5) + step/4 - textwidth / 2.0f, ypos, paint);
            }

            paint.setColor(context.getResources().getColor(R.color.black, null));

            // values
            {
                paint.setTextSize(24);
                String text = FieldFormatter.FormatWithUnits(exportSettings.env.windspeed, 6).toUpperCase();
                // The values use a baseline 45 pixels below the band's top, above the labels, and
                // are centred in the same cells as the labels.
                int ypos = baseheight + headerHeight / 2 + 5;
                float textwidth = paint.measureText(text);
                canvas.drawText(text, paddingLeft + step * 3 + step / 4 - textwidth / 2.0f, ypos, paint);
            }

            {
                paint.setTextSize(24);
                String text = FieldFormatter.FormatWithUnits(exportSettings.env.winddirection, 17).toUpperCase();
                int ypos = baseheight + headerHeight / 2 + 5;
                float textwidth = paint.measureText(text);
                canvas.drawText(text, (int) (paddingLeft + step * 3.5) + step / 4 - textwidth / 2.0f, ypos, paint);
            }

            {
                paint.setTextSize(24);
                String text = FieldFormatter.FormatWithUnits(exportSettings.env.windspeed2, 6).toUpperCase();
                int ypos = baseheight + headerHeight / 2 + 5;
                float textwidth = paint.measureText(text);
                canvas.drawText(text, paddingLeft + step * 4 + step / 4 - textwidth / 2.0f, ypos, paint);
            }

            {
                paint.setTextSize(24);
                String text = FieldFormatter.FormatWithUnits(exportSettings.env.winddirection, 17).toUpperCase();
                int ypos = baseheight + headerHeight / 2 + 5;
                float textwidth = paint.measureText(text);
                canvas.drawText(text, (int) (paddingLeft + step * 4.5) + step / 4 - textwidth / 2.0f, ypos, paint);
            }

            // The wind band is 100 pixels tall, so the first row starts below it.
            baseheight = baseheight + windspeedheight;
        }
        // bottom edge of the first row
        baseheight = baseheight + 100;

        paint.setTextSize(36);


        // Each iteration draws one row whose bottom edge is baseheight. It draws the bottom line
        // and six verticals reaching 100 pixels up, places the five texts on a baseline 30 pixels
        // above the bottom, and then moves baseheight down one row.
        for (Solution s: exportSettings.solutionList) {

            canvas.drawLine(paddingLeft, baseheight, canvasWidth - paddingRight, baseheight, paint);
            canvas.drawLine(paddingLeft, baseheight, paddingLeft, baseheight - 100, paint);
            canvas.drawLine(paddingLeft + step, baseheight, paddingLeft + step, baseheight - 100, paint);
            canvas.drawLine(paddingLeft + step * 2, baseheight, paddingLeft + step * 2, baseheight - 100, paint);
            canvas.drawLine(paddingLeft + step * 3, baseheight, paddingLeft + step * 3, baseheight - 100, paint);
            canvas.drawLine(paddingLeft + step * 4, baseheight, paddingLeft + step * 4, baseheight - 100, paint);
            // The rightmost vertical is pulled in by one pixel to x 1959 so it sits inside the
            // right padding, matching the heading bar's right edge.
            canvas.drawLine(paddingLeft + step * 5 - 1, baseheight, paddingLeft + step * 5 - 1, baseheight - 100, paint);


            // This is reset on every row because the wind band leaves the size at 24.
            paint.setTextSize(36);

            String nameString = String.valueOf(s.name);

            float textwidth1 = paint.measureText(nameString);
            canvas.drawText(nameString,  paddingLeft + step/2 - textwidth1 / 2.0f, baseheight - 30, paint);


            String number1String = FieldFormatter.FormatWithUnits(s.range, 7).toUpperCase();

            float textwidth2 = paint.measureText(number1String);
            canvas.drawText(number1String, paddingLeft + step + step/2 - textwidth2 / 2.0f, baseheight  - 30, paint);


            String number2String = FieldFormatter.FormatWithUnits(s.elevation, 14).toUpperCase();

            float textwidth3 = paint.measureText(number2String);
            canvas.drawText(number2String, paddingLeft + step * 2 + step/2 - textwidth3 / 2.0f, baseheight  - 30, paint);


            String number3String = FieldFormatter.FormatWithUnits(s.windage, 15).toUpperCase();

            float textwidth4 = paint.measureText(number3String);
            canvas.drawText(number3String, paddingLeft + step * 3 + step/2 - textwidth4 / 2.0f, baseheight  - 30, paint);


            String number4String = FieldFormatter.FormatWithUnits(s.windage2, 15).toUpperCase();
            float textwidth5 = paint.measureText(number4String);
            canvas.drawText(number4String, paddingLeft + step * 4 + step/2 - textwidth5 / 2.0f, baseheight  - 30, paint);

            baseheight = baseheight + 100;

        }

        // After the loop, baseheight is 100 pixels below the last row's bottom, so the footer
        // baseline ends up 60 pixels below the table.
        Typeface tf3 = ResourcesCompat.getFont(context, R.font.antarcticanmono_medium);
        paint.setTypeface(tf3);
        paint.setTextSize(24);
        canvas.drawText("Export target card from the mobile app or download this template from our website." , paddingLeft, baseheight - 40, paint);


    }

    /**
     * Builds a single page of getWidth by getHeight points and lets Generate draw straight onto
     * the page's canvas. It then writes the document into the file and hands that file to viewPdf.
     * I/O errors are rethrown unchecked.
     */
    public void GeneratePDF() {
        int HEIGHT = getHeight();
        int WIDTH = getWidth();

        FileOutputStream  fos = null;


        try {
            String extStorageDirectory = Environment.getExternalStorageDirectory()
                    .toString();
            File folder = commonDocumentDirPath(context,"vectronix");
            if (!folder.exists()) {
                folder.mkdir();
            }
            // Names use whole seconds, so two exports in the same second get the same name and the
            // second one overwrites the first.
            long unixTime = System.currentTimeMillis()/1000L;
            File exportFile = new File(folder, "vectronix_export_" + String.valueOf(unixTime)+".pdf");
            // exportFile is the output file
            exportFile.createNewFile();
            fos = new FileOutputStream(exportFile);

            // We need a Document
            PdfDocument document = new PdfDocument();

            // Create a page description
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(getWidth(), getHeight(), 1).create();

            // Start a page
            PdfDocument.Page page = document.startPage(pageInfo);

            // Drawing must finish before finishPage, and the page must be finished before writeTo.
            Generate(page.getCanvas());

            // finish the page
            document.finishPage(page);


            document.writeTo(fos);
            document.close();
            fos.close();


            // offer to send the file to another app
            viewPdf(exportFile);

        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }


    }

    public void GeneratePNG() {
        FileOutputStream  fos = null;



        try {
            String extStorageDirectory = Environment.getExternalStorageDirectory()
                    .toString();
            File folder = commonDocumentDirPath(context,"vectronix");
            if (!folder.exists()) {
                folder.mkdir();
            }
            long unixTime = System.currentTimeMillis()/1000L;
            File exportFile = new File(folder, "vectronix_export_"+String.valueOf(unixTime)+".png");
            // exportFile is the output image file
            exportFile.createNewFile();
            fos = new FileOutputStream(exportFile);

            // A new ARGB_8888 bitmap starts fully transparent, so it is filled white before
            // Generate draws, which gives the PNG a solid background.
            Bitmap b = Bitmap.createBitmap(getWidth(),getHeight(),Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Paint paint_background = new Paint();

            paint_background.setStyle(Paint.Style.FILL);
            paint_background.setColor(context.getResources().getColor(R.color.white, null));
            c.drawRect(0, 0, getWidth(), getHeight(),paint_background);

            Generate(c);

            // here we will save the canvas result to the provided fos object
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // The stream is closed before the share intent is sent, so the receiving app reads a
            // complete file.
            fos.close();
            // now show some intention to allow to send the image to whatever
            viewPng(exportFile);

        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }


    }


    /**
     * Wraps the file in a content URI from the FileProvider authority and sends it as a PDF
     * stream. If no app can handle the intent, a short toast is shown instead.
     */
    private void viewPdf(File file) {
            Uri uri = FileProvider.getUriForFile(context, "com.ab.vectronix.provider", file);
            Intent pdfIntent = new Intent(Intent.ACTION_SEND);
            pdfIntent.setDataAndType(uri, "application/pdf");
            pdfIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // setFlags replaces all flags, so it has to come before addFlags. Reversing the order
            // would drop the read grant that lets the receiving app open the URI.
            pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try
            {
                context.startActivity(pdfIntent);
            }
            catch(ActivityNotFoundException e)
            {
                Toast.makeText(context.getApplicationContext(), "No application has been found to open PDF files.", Toast.LENGTH_SHORT).show();
            }
        }

    /**
     * Same as viewPdf except for the image/png type and the toast text.
     */
    private void viewPng(File file) {
            Uri uri = FileProvider.getUriForFile(context, "com.ab.vectronix.provider", file);
            Intent pngIntent = new Intent(Intent.ACTION_SEND);
            pngIntent.setDataAndType(uri, "image/png");
            pngIntent.putExtra(Intent.EXTRA_STREAM, uri);
            pngIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pngIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try
            {
                context.startActivity(pngIntent);
            }
            catch(ActivityNotFoundException e)
            {
                Toast.makeText(context.getApplicationContext(), "No application has been found to open PNG files.", Toast.LENGTH_SHORT).show();
            }
        }

}
