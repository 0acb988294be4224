/*
 * Opens the file named in the intent with PdfRenderer and lists its pages in a ListView, with the
 * adapter rendering each page on demand into a bitmap as wide as the screen. The renderer is
 * created in onCreate, read by the adapter for the page count and the pages, and closed in
 * onDestroy. If opening fails, the activity shows a toast and finishes without a view.
 */
package pdfviewer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.drarenor.transitworld.parisp.R;

import java.io.File;
import java.io.IOException;

/**
 * Shows the PDF named by EXTRA_FILE_PATH page by page under its title, rendered with PdfRenderer
 * to the screen width.
 */
public class PdfViewerActivity extends AppCompatActivity {
    /**
     * Package-private keys, filled by the setters of PdfLauncher.
     */
    static final String EXTRA_FILE_PATH = "filePath";
    static final String EXTRA_TITLE = "title";

    private PdfRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        try {
            File file = new File(getIntent().getStringExtra(EXTRA_FILE_PATH));
            // ParcelFileDescriptor.open throws FileNotFoundException, an IOException, when the
            // file is missing, and PdfRenderer throws IOException for a file it cannot parse.
            renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException e) {
            Toast.makeText(this, R.string.pdf_open_failed, Toast.LENGTH_SHORT).show();
            // Returning here skips the adapter, so nothing reads the null renderer.
            finish();
            return;
        }
        ListView pages = new ListView(this);
        pages.setAdapter(new PageAdapter());
        setContentView(pages);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when opening failed, since onDestroy still runs after finish().
        if (renderer != null) {
            renderer.close();
        }
    }

    private class PageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return renderer.getPageCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ImageView imageView = (ImageView) view;
            if (imageView == null) {
                imageView = new ImageView(PdfViewerActivity.this);
                imageView.setAdjustViewBounds(true);
            }
            // Pages are rendered to the screen width, keeping their proportions.
            PdfRenderer.Page page = renderer.openPage(position);
            int width = getResources().getDisplayMetrics().widthPixels;
            // Multiplying before dividing keeps integer precision: a screen 1080 px wide and a
            // page of 612 by 792 points give 1080 * 792 / 612 = 1397 px.
            int height = width * page.getHeight() / page.getWidth();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // PdfRenderer allows one open page at a time, so the page is closed before the next
            // getView opens another.
            page.close();
            imageView.setImageBitmap(bitmap);
            return imageView;
        }
    }
}
