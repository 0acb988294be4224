/*
 * Shows the transit maps loaded through DataLoader and opens the tapped one. A "pdf" entry is
 * copied from assets into the cache and opened in the PDF viewer. An entry with an empty file name
 * opens its map or agency URL in an outside app, and any other entry goes to the map viewer,
 * started for a result with code 1234. A catalog button appears only when the asset root holds
 * transit_plans.csv, and it opens TransitMapCatalogActivity. Back returns to HomeActivity when
 * this is the root of its task.
 */
package com.drarenor.transitworld.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.safedk.android.utils.Logger;
import com.drarenor.transitworld.main.activities.TransitMapCatalogActivity;
import com.drarenor.transitworld.parisp.R;
import com.drarenor.transitworld.widgets.TransitMapViewerActivity;

import billing.BillingUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import transit.mapinfo.TransitMapItem;

public class TransitMapListActivity extends AppCompatActivity {
    /**
     * Static, so every instance shares it and it outlives this activity; it is rewritten from
     * BillingUtils on each onCreate.
     */
    private static boolean hasLocalMaps;
    /**
     * Set to true once this instance has launched the PDF viewer.
     */
    private boolean pdfOpened = false;

    private void openPdfWithViewer(TransitMapItem transitMapItem, String filePath) {
        this.pdfOpened = true;
        pdfviewer.PdfLauncher.with(this).setFilePath(filePath).setTitle(transitMapItem.displayName)
                .setSourceUrl(transitMapItem.agencyUrl).setLocalFile(true).start();
    }

    /**
     * Copies the asset to the cache only on the first tap; after that the cached file is reused as
     * it is.
     */
    private void copyAssetAndOpenPdf(TransitMapItem item) {
        String assetFileName = item.fileName;
        File cacheFile = new File(getCacheDir(), assetFileName);
        if (!cacheFile.exists()) {
            try (InputStream inputStream = getAssets().open(assetFileName);
                 FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
                byte[] buffer = new byte[1024];
                int read;
                // Writes only the count just read, so the short last chunk is not padded. Example:
                // a 3000-byte asset goes as 1024, 1024 and 952 bytes, then read returns -1.
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
            } catch (IOException e) {
                // Errors are only logged, and a partial copy is removed so a later tap copies again.
                // The viewer still opens with the cache path.
                cacheFile.delete();
                e.printStackTrace();
            }
        }
        openPdfWithViewer(item, cacheFile.getAbsolutePath());
    }

    public void openMapViewer(TransitMapItem transitMapItem) {
        Bundle bundle = new Bundle();
        bundle.putString("displayName", transitMapItem.displayName);
        bundle.putString("agencyUrl", transitMapItem.agencyUrl);
        bundle.putString("fileName", transitMapItem.fileName);
        bundle.putBoolean("isFromAssets", true);
        Intent intent = new Intent(this, TransitMapViewerActivity.class);
        intent.putExtras(bundle);
        safeStartActivityForResult(this, intent, 1234);
    }

    public void openExternalUrl(TransitMapItem transitMapItem) {
        // Uses mapUrl when it is non-empty, otherwise agencyUrl when that is non-empty, otherwise
        // an empty string.
        String url = (transitMapItem.mapUrl == null || transitMapItem.mapUrl.isEmpty()) ? (transitMapItem.agencyUrl == null || transitMapItem.agencyUrl.isEmpty()) ? "" : transitMapItem.agencyUrl : transitMapItem.mapUrl;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        // ACTION_VIEW lets the system pick an app for the link. If no app can open it, the
        // resulting exception is swallowed by the catch in the item click handler.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        safeStartActivity(this, intent);
    }

    public void openMapCatalog() {
        safeStartActivity(this, new Intent(this, TransitMapCatalogActivity.class));
    }

    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            safeStartActivity(this, new Intent(this, HomeActivity.class));
            finish();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_transit_map_list);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
        // Checked again on every creation, so a purchase made elsewhere shows up the next time
        // this screen opens.
        hasLocalMaps = BillingUtils.isPurchased(this, BillingUtils.getSku(this));
        // A raw list, so each item is cast to TransitMapItem when it is tapped.
        final ArrayList maps = loader.DataLoader.loadTransitMaps(this);
        ImageView imageView = findViewById(R.id.backButton);
        Button button = findViewById(R.id.viewCatalogButton);
        try {
            // list("") lists the asset root. Without the CSV file, or when listing fails and is
            // only logged, the button keeps the visibility set in the layout.
            if (Arrays.asList(getResources().getAssets().list("")).contains("transit_plans.csv")) {
                button.setVisibility(View.VISIBLE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ListView listView = findViewById(R.id.mapListView);
        listView.setAdapter(new MapListAdapter(this, maps));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Any exception here, such as a failed cast or no app able to open a URL, is
                // caught and ignored, so the tap just does nothing.
                try {
                    TransitMapItem transitMapItem = (TransitMapItem) maps.get(position);
                    // The type is checked before the empty file name, which is the opposite order
                    // from the tariff list, so a "pdf" entry always takes the copy path.
                    if (transitMapItem.fileType.equals("pdf")) {
                        TransitMapListActivity.this.copyAssetAndOpenPdf(transitMapItem);
                    } else if (transitMapItem.fileName.isEmpty()) {
                        TransitMapListActivity.this.openExternalUrl(transitMapItem);
                    } else {
                        TransitMapListActivity.this.openMapViewer(transitMapItem);
                    }
                } catch (Exception unused) {
                }
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TransitMapListActivity.this.onBackPressed();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TransitMapListActivity.this.openMapCatalog();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Logs first, then starts the activity for a result with the given request code; a null intent
     * is skipped silently.
     */
    public static void safeStartActivityForResult(ComponentActivity componentActivity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent != null) {
            componentActivity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Logs first, then starts the activity; a null intent is skipped silently.
     */
    public static void safeStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent != null) {
            context.startActivity(intent);
        }
    }
}
