package com.drarenor.transitworld.main.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.drarenor.transitworld.parisp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import transit.mapinfo.TransitMapInfo;

/**
 * Lists the maps of assets/transit_plans.csv and filters them by the typed text. Rows download,
 * open or delete their map (TransitMapAdapter). The file has a header line, then one map per line:
 * category,fileName,iconName,iconUrl,displayName,mapName,agencyName,mapUrl,agencyUrl
 */
public class TransitMapCatalogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);
        setTitle(R.string.label_map_catalog);
        final TransitMapAdapter adapter = new TransitMapAdapter(this, loadMaps());
        ((ListView) findViewById(R.id.searchList)).setAdapter(adapter);
        EditText searchInput = findViewById(R.id.searchInput);
        searchInput.setHint(R.string.label_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs after each change, and the adapter's filter decides how the text
                // matches.
                adapter.getFilter().filter(s);
            }
        });
    }

    /**
     * A map counts as downloaded when its file is in the external files dir, where the adapter
     * downloads it to.
     */
    private ArrayList<TransitMapInfo> loadMaps() {
        ArrayList<TransitMapInfo> maps = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("transit_plans.csv"), "UTF-8"));
            // Drops the header line; a file without one loses its first map.
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines, such as a trailing newline, are skipped.
                if (line.isEmpty()) {
                    continue;
                }
                // A limit of -1 keeps trailing empty fields, so "a,b,,,,,,," still gives 9
                // columns. A line with fewer than 9 throws, and commas inside a value split it.
                String[] columns = line.split(",", -1);
                // The path follows the adapter's download place; only an existing regular file
                // counts as downloaded.
                boolean downloaded = new File(getExternalFilesDir("") + "/" + columns[1]).isFile();
                maps.add(TransitMapInfo.create(columns[0], columns[1], columns[2], columns[3], columns[4], columns[5], columns[6], columns[7], columns[8], downloaded));
            }
            reader.close();
        } catch (IOException e) {
            // On a read error the maps read so far are still returned, so the list may be partial
            // or empty.
            e.printStackTrace();
        }
        return maps;
    }
}
