package pdfviewer;

import android.content.Context;
import android.content.Intent;

/**
 * Opens a PDF file in PdfViewerActivity: with(context), then the setters, then start().
 */
public class PdfLauncher {
    private final Context context;
    private final Intent intent;

    private PdfLauncher(Context context) {
        this.context = context;
        // The intent is built once and each setter adds an extra to it, so start() sends whatever
        // was set before it.
        this.intent = new Intent(context, PdfViewerActivity.class);
    }

    public static PdfLauncher with(Context context) {
        return new PdfLauncher(context);
    }

    public PdfLauncher setFilePath(String filePath) {
        intent.putExtra(PdfViewerActivity.EXTRA_FILE_PATH, filePath);
        return this;
    }

    public PdfLauncher setTitle(String title) {
        intent.putExtra(PdfViewerActivity.EXTRA_TITLE, title);
        return this;
    }

    /**
     * The page the document comes from. Kept with the request; the viewer shows the file only.
     */
    public PdfLauncher setSourceUrl(String sourceUrl) {
        intent.putExtra("sourceUrl", sourceUrl);
        return this;
    }

    /**
     * Whether the file path names a file on this device. Kept with the request; every caller
     * passes a local file.
     */
    public PdfLauncher setLocalFile(boolean localFile) {
        intent.putExtra("localFile", localFile);
        return this;
    }

    public void start() {
        // No FLAG_ACTIVITY_NEW_TASK is added, so the context given to with() has to be an
        // activity.
        context.startActivity(intent);
    }
}
