/*
 * Shows the bitmap in the static image field in a crop view with a fixed-ratio rectangle and
 * guidelines. When the user finishes, the cropped bitmap replaces that same static field and the
 * activity returns RESULT_OK. A caller sets image before starting the activity and reads it again
 * after the result.
 */
package com.ab.vectronix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.ab.vectronix.model.VectronixNavigationChildBaseActivity;
import com.canhub.cropper.CropImageView;

public class CropImageActivity extends VectronixNavigationChildBaseActivity {
    public CropImageView civ;
    public static Bitmap image;

    public CropImageActivity() {
        super(R.layout.activity_imagecrop);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.imageCropTitle));
        civ = (CropImageView) findViewById(R.id.cropImageView);
        civ.setImageBitmap(image);
        civ.setFixedAspectRatio(true);
        civ.setGuidelines(CropImageView.Guidelines.ON);
        civ.setCropShape(CropImageView.CropShape.RECTANGLE);
        civ.setScaleType(CropImageView.ScaleType.CENTER_INSIDE);
        civ.setAutoZoomEnabled(true);
        civ.setShowProgressBar(true);


        if (iv_header_back_button != null) {
            iv_header_back_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finishAndCrop();
                }
            });
        }

        findViewById(R.id.ll_finished).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finishAndCrop();
            }

        });

    }

    private void finishAndCrop(){
        // The static field is overwritten, so the uncropped bitmap is no longer reachable through
        // it. Both the header back button and the finished control come here, so leaving by either
        // of them stores a crop.
        image = civ.getCroppedImage();
        setResult(Activity.RESULT_OK);
        overridePendingTransition(0, 0);
        finish();
    }

    protected void onResume() {
        super.onResume();
        refresh();
    }

    protected void onPause() {
        super.onPause();
    }

    public void refresh() {
        super.refresh();
    }
}
