package stub.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Android's native PDF writer (android.graphics.pdf.PdfDocument), which Robolectric
 * can't run. The app draws each page on a bitmap canvas; writeTo puts the pages into a real PDF
 * with Apache PDFBox. Registered in robolectric.properties for the tests and the start.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument
{
    private final List<Bitmap> pages = new ArrayList<>();
    private Bitmap current;

    @Implementation
    protected void __constructor__()
    {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info)
    {
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    /**
     * Ignores its argument and checks nothing, unlike Android, which throws for a page that was
     * not started or is already finished.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page)
    {
        pages.add(current);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException
    {
        try (PDDocument document = new PDDocument())
        {
            for (Bitmap bitmap : pages)
            {
                PDPage page = new PDPage(new PDRectangle(bitmap.getWidth(), bitmap.getHeight()));
                document.addPage(page);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                PDImageXObject image = PDImageXObject.createFromByteArray(document, png.toByteArray(), "page");

                try (PDPageContentStream content = new PDPageContentStream(document, page))
                {
                    content.drawImage(image, 0, 0, bitmap.getWidth(), bitmap.getHeight());
                }
            }

            document.save(out);
        }
    }

    /**
     * Does nothing in this stub, so later calls still work; Android throws IllegalStateException
     * once the document is closed.
     */
    @Implementation
    protected void close()
    {
    }
}
