/*
 * Checks the two list activities that open bundled documents. Each row is tapped through its
 * ListView, and the intent Robolectric recorded shows whether the row opened the PDF viewer, the
 * image viewer or a web page. tap() is the shared path. Because it takes the next recorded started
 * activity, taps must be checked in the order they are made.
 */
package com.drarenor.transitworld.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.drarenor.transitworld.main.activities.GenericWebViewActivity;
import com.drarenor.transitworld.parisp.R;
import com.drarenor.transitworld.widgets.TransitMapViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;

import pdfviewer.PdfViewerActivity;

@RunWith(RobolectricTestRunner.class)
public class TransitMapListActivityTest {

    @Test
    public void mapsListShowsTheBundledMapsAndOpensEachKind() {
        Activity a = Robolectric.buildActivity(TransitMapListActivity.class).setup().get();
        ListView list = a.findViewById(R.id.mapListView);
        assertEquals(3, list.getAdapter().getCount());   // assets/transit_maps.csv

        Intent pdf = tap(a, list, 0);
        assertEquals(PdfViewerActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("Paris metro map", pdf.getStringExtra("title"));
        // A non-empty file at filePath shows the PDF was written out to storage before the viewer
        // was started.
        assertTrue(new File(pdf.getStringExtra("filePath")).length() > 0);   // copied out of the assets

        Intent image = tap(a, list, 1);
        assertEquals("paris_map.png", image.getStringExtra("fileName"));
        assertTrue(image.getBooleanExtra("isFromAssets", false));
        // The image intent is fed straight into TransitMapViewerActivity to check that the viewer
        // can load the asset it names.
        Activity viewer = Robolectric.buildActivity(TransitMapViewerActivity.class, image).setup().get();
        assertEquals("Paris network overview", viewer.getTitle());
        // The viewer's image is taken as the first child of its content root. A width of 480 shows
        // the bitmap was actually decoded.
        ImageView map = (ImageView) ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(480, ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth());

        Intent web = tap(a, list, 2);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.iledefrance-mobilites.fr/en/maps", web.getDataString());
    }

    @Test
    public void tariffListOpensAPdfAndAWebEntry() {
        Activity a = Robolectric.buildActivity(TariffPlanListActivity.class).setup().get();
        ListView list = a.findViewById(R.id.planListView);

        Intent pdf = tap(a, list, 0);
        assertEquals(PdfViewerActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("Paris fare chart", pdf.getStringExtra("title"));
        assertTrue(new File(pdf.getStringExtra("filePath")).length() > 0);

        // Unlike the maps list, this web entry opens the app's own GenericWebViewActivity, with
        // the address in the "url" extra rather than in the intent data.
        Intent web = tap(a, list, 2);
        assertEquals(GenericWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.ratp.fr/en/titres-et-tarifs", web.getStringExtra("url"));
    }

    private static Intent tap(Activity a, ListView list, int row) {
        // getView builds a fresh row, since the list is never laid out under Robolectric. The
        // click then goes through the list's item-click listener with id 0.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        return Shadows.shadowOf(a).getNextStartedActivity();
    }
}
