/*
 * Builds a title-less dialog from the about_dialog layout and fills its picture, name and
 * developer from the arguments. It wires each button before showing the dialog. The rate and
 * privacy buttons open a URI through openUrl, and the more-apps button hands off to DeviceCheck.
 * The premium and close buttons call the caller's listener and dismiss the dialog. The dialog is
 * shown only while the activity is not finishing; otherwise it is built but never appears, and
 * none of the listeners can fire.
 */
package about;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarenor.transitworld.parisp.R;

import store.DeviceCheck;

/**
 * The about dialog: the app's picture, name and developer, and buttons for premium, rating, the
 * developer's other apps, the privacy policy and closing.
 */
public class AboutDialog {

    /**
     * amazonStore picks the store the rate button opens. The premium button shows only while not
     * purchased and a premiumListener is given; closeListener runs before the dialog closes.
     */
    public static void show(final Activity activity, String appName, final String developer, final String packageName,
                            final String privacyUrl, int imageRes, final boolean amazonStore, boolean purchased,
                            final View.OnClickListener premiumListener, final View.OnClickListener closeListener,
                            DialogInterface.OnDismissListener dismissListener) {
        final Dialog dialog = new Dialog(activity);
        // Window features must be requested before setContentView adds content to the window, so
        // these two calls cannot be swapped.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.about_dialog);
        ((ImageView) dialog.findViewById(R.id.aboutImage)).setImageResource(imageRes);
        ((TextView) dialog.findViewById(R.id.aboutTitle)).setText(appName);
        ((TextView) dialog.findViewById(R.id.aboutDeveloper)).setText(developer);
        View premiumButton = dialog.findViewById(R.id.aboutPremiumButton);
        // Either condition hides the button: a user who already purchased never sees it, and
        // neither does a caller that passes no premium listener.
        if (purchased || premiumListener == null) {
            premiumButton.setVisibility(View.GONE);
        } else {
            // Premium dismisses first and then calls the listener. The close button below uses the
            // opposite order.
            premiumButton.setOnClickListener(v -> {
                dialog.dismiss();
                premiumListener.onClick(v);
            });
        }
        dialog.findViewById(R.id.aboutRateButton).setOnClickListener(v -> openUrl(activity,
                (amazonStore ? "amzn://apps/android?p=" : "market://details?id=") + packageName));
        dialog.findViewById(R.id.aboutMoreAppsButton).setOnClickListener(
                v -> DeviceCheck.openMoreApps(activity, packageName, developer, null));
        dialog.findViewById(R.id.aboutPrivacyButton).setOnClickListener(v -> openUrl(activity, privacyUrl));
        // closeListener runs before dismiss(), and dismiss() then triggers dismissListener. So a
        // close tap reports closeListener first, then dismissListener.
        dialog.findViewById(R.id.aboutCloseButton).setOnClickListener(v -> {
            closeListener.onClick(v);
            dialog.dismiss();
        });
        // The dismiss listener fires for every way the dialog closes: premium, close, back or an
        // outside tap.
        dialog.setOnDismissListener(dismissListener);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Uri.parse does not check the string; the ACTION_VIEW intent goes to whichever installed app
     * handles the URI's scheme.
     */
    private static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
