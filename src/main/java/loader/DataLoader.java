package loader;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import transit.mapinfo.MapEntry;
import transit.mapinfo.TransitMapItem;

/**
 * Loads the app's data files: route colours, the timetable zips (bundled in assets or downloaded)
 * and the bundled lists of tariff plans and transit maps.
 */
public class DataLoader {

    /**
     * A colour given as its decimal ARGB int, the way ScheduleUtils passes route colours.
     */
    public static int parse(String color) {
        // Decimal only: opaque red 0xFFFF0000 is "-65536", and "#FF0000" throws
        // NumberFormatException.
        return Integer.parseInt(color);
    }

    /**
     * Unzips the asset zip (gtfs.zip holds .gtfs.db) into the files dir.
     */
    public static void unpackAsset(Context context, String name) {
        try {
            // A missing asset or a bad zip is only logged. Files written before the error stay in
            // place.
            unzip(context.getAssets().open(name), context.getFilesDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unzips a downloaded timetable zip into the files dir.
     */
    public static void unpackDownload(Context context, File zipFile) {
        try {
            unzip(new FileInputStream(zipFile), context.getFilesDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * assets/tariff_plans.csv: title,subtitle,imagePath,fileName,fileType,displayName,agencyUrl
     */
    public static ArrayList<MapEntry> loadTariffPlans(Context context) {
        ArrayList<MapEntry> plans = new ArrayList<>();
        for (String[] row : readCsv(context, "tariff_plans.csv")) {
            MapEntry entry = new MapEntry();
            fill(entry, row);
            plans.add(entry);
        }
        return plans;
    }

    /**
     * assets/transit_maps.csv: the tariff plan columns, then mapUrl.
     */
    public static ArrayList<TransitMapItem> loadTransitMaps(Context context) {
        ArrayList<TransitMapItem> maps = new ArrayList<>();
        for (String[] row : readCsv(context, "transit_maps.csv")) {
            TransitMapItem item = new TransitMapItem();
            fill(item, row);
            // Rows of transit_maps.csv need at least 8 fields, or this throws.
            item.mapUrl = row[7];
            maps.add(item);
        }
        return maps;
    }

    private static void fill(MapEntry entry, String[] row) {
        entry.title = row[0];
        entry.subtitle = row[1];
        entry.imagePath = row[2];
        entry.fileName = row[3];
        entry.fileType = row[4];
        entry.displayName = row[5];
        entry.agencyUrl = row[6];
    }

    /**
     * The rows of an asset CSV file after its header line. Fields hold no commas.
     */
    private static List<String[]> readCsv(Context context, String name) {
        List<String[]> rows = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(name), "UTF-8"));
            // Skips the header line.
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    // Limit -1 keeps trailing empty fields, so "a,b,,,,," gives 7 fields and
                    // row[6] exists; the default split would drop them. Blank lines are skipped.
                    rows.add(line.split(",", -1));
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On a read error, the rows read so far are returned; a missing file gives an empty list.
        return rows;
    }

    /**
     * Writes each file of the zip into dir under its base name.
     */
    private static void unzip(InputStream in, File dir) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        byte[] buffer = new byte[8192];
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            if (entry.isDirectory()) {
                continue;
            }
            // Only the base name is kept, so every file lands directly in dir, whatever folders
            // the entry names. Of two entries with the same base name, the later one is kept. An
            // existing file is overwritten.
            FileOutputStream out = new FileOutputStream(new File(dir, new File(entry.getName()).getName()));
            int read;
            // zip.read stops at the end of the current entry.
            while ((read = zip.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
        }
        zip.close();
    }
}
