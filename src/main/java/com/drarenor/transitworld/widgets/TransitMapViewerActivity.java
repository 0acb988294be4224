package com.drarenor.transitworld.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows one map image under its name. Extras: displayName, fileName, and isFromAssets (true: the
 * file is in assets; false: it was downloaded into the external files dir).
 */
public class TransitMapViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        setTitle(extras.getString("displayName"));
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(loadMap(extras.getString("fileName"), extras.getBoolean("isFromAssets")));
        setContentView(imageView);
    }

    /**
     * Big maps are scaled down by powers of two to at most twice the screen's longer side.
     */
    private Bitmap loadMap(String fileName, boolean fromAssets) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the size into outWidth and outHeight; no pixels are loaded.
        options.inJustDecodeBounds = true;
        decode(fileName, fromAssets, options);
        int maxSide = 2 * Math.max(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        int sampleSize = 1;
        // Example: a 12000 px map on a 1080×2400 screen gives maxSide 4800. 12000 and 6000 exceed
        // it and 3000 does not, so sampleSize is 4. An undecodable file leaves outWidth at -1, so
        // the loop ends at 1.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > maxSide) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return decode(fileName, fromAssets, options);
    }

    /**
     * Each call opens the file again, since the bounds pass has already read its stream.
     */
    private Bitmap decode(String fileName, boolean fromAssets, BitmapFactory.Options options) {
        if (!fromAssets) {
            return BitmapFactory.decodeFile(getExternalFilesDir("") + "/" + fileName, options);
        }
        try {
            InputStream inputStream = getAssets().open(fileName);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            // An asset that can't be opened gives a null bitmap, so the view shows nothing.
            return null;
        }
    }
}
