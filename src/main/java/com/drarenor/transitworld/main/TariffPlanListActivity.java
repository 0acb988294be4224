/*
 * Lists tariff plans loaded through DataLoader and opens the tapped plan in one of three ways. An
 * entry with an empty file name opens its agency URL in the in-app web view. A "pdf" entry is
 * copied from assets into the cache directory and opened in the PDF viewer, and any other entry
 * goes to the map viewer. Back returns to HomeActivity when this screen is the root of its task,
 * and otherwise acts as normal back.
 */
package com.drarenor.transitworld.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.safedk.android.utils.Logger;
import com.drarenor.transitworld.main.activities.GenericWebViewActivity;
import com.drarenor.transitworld.parisp.R;
import com.drarenor.transitworld.widgets.TransitMapViewerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import transit.mapinfo.MapEntry;

public class TariffPlanListActivity extends AppCompatActivity {
    /**
     * Holds the entries the adapter shows; the click handler reads an entry by its adapter
     * position.
     */
    private ArrayList<MapEntry> plans;

    /**
     * The asset name also serves as the cache file name. An existing cache file is reused as it
     * is, so the copy happens only on the first tap.
     */
    private void openPdfPlan(MapEntry mapEntry) {
        String assetFileName = mapEntry.fileName;
        File file = new File(getCacheDir(), assetFileName);
        if (!file.exists()) {
            try (InputStream inputStream = getAssets().open(assetFileName);
                 FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                // read returns -1 at end of stream, and only the bytes just read are written,
                // because the last chunk is usually short. Example: a 2500-byte asset is copied as
                // 1024, 1024 and 452 bytes.
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                }
            } catch (IOException e) {
                // Copy errors are only logged, and a partial copy is removed so a later tap copies
                // again. The viewer is opened with the path either way.
                file.delete();
                e.printStackTrace();
            }
        }
        openPdfViewer(mapEntry, file.getAbsolutePath());
    }

    /**
     * The display name becomes the title, and agencyUrl is passed as the source link;
     * setLocalFile(true) marks the path as a local file.
     */
    private void openPdfViewer(MapEntry mapEntry, String filePath) {
        pdfviewer.PdfLauncher.with(this).setFilePath(filePath).setTitle(mapEntry.displayName)
                .setSourceUrl(mapEntry.agencyUrl).setLocalFile(true).start();
    }

    /**
     * isFromAssets tells the viewer that fileName names an asset rather than a cache file.
     */
    public void openMapViewer(MapEntry mapEntry) {
        Bundle bundle = new Bundle();
        bundle.putString("displayName", mapEntry.displayName);
        bundle.putString("agencyUrl", mapEntry.agencyUrl);
        bundle.putString("fileName", mapEntry.fileName);
        bundle.putBoolean("isFromAssets", true);
        Intent intent = new Intent(this, TransitMapViewerActivity.class);
        intent.putExtras(bundle);
        safeStartActivity(this, intent);
    }

    /**
     * The URL goes in the "url" extra and opens inside the app, not in an external browser.
     */
    public void openWebUrl(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        Intent intent = new Intent(this, GenericWebViewActivity.class);
        intent.putExtras(bundle);
        safeStartActivity(this, intent);
    }

    @Override
    public void onBackPressed() {
        // With no activity beneath this one in the task, plain back would leave the app, so home
        // is started first and this screen is finished.
        if (isTaskRoot()) {
            safeStartActivity(this, new Intent(this, HomeActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Plans are loaded before the adapter is set, so position indexes this list
        // directly.
        this.plans = loader.DataLoader.loadTariffPlans(this);
        setContentView(R.layout.activity_tariff_plan_list);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
        ImageView imageView = findViewById(R.id.backButton);
        ListView listView = findViewById(R.id.planListView);
        listView.setAdapter(new MapListAdapter(this, this.plans));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The empty file name is checked first, so such an entry opens the web page even
                // if its type is "pdf".
                if (TariffPlanListActivity.this.plans.get(position).fileName.isEmpty()) {
                    TariffPlanListActivity.this.openWebUrl(TariffPlanListActivity.this.plans.get(position).agencyUrl);
                } else if (TariffPlanListActivity.this.plans.get(position).fileType.equals("pdf")) {
                    TariffPlanListActivity.this.openPdfPlan(TariffPlanListActivity.this.plans.get(position));
                } else {
                    TariffPlanListActivity.this.openMapViewer(TariffPlanListActivity.this.plans.get(position));
                }
            }
        });
        // The on-screen back arrow takes the same path as the system back key.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TariffPlanListActivity.this.onBackPressed();
            }
        });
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
