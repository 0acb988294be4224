/*
 * Robolectric tests of the premium purchase, the ad banner and the dialogs opened from home.
 * buyUnpaidThenPaid drives the go-pro dialog twice, once before and once after a store stub takes
 * payment, and it runs for each of two stores. The other tests open dialogs from the drawer and
 * check the intents their buttons start. drawer, fromDrawer and started read the drawer list,
 * click a row and take the next started intent.
 */
package com.drarenor.transitworld.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.amazon.device.iap.PurchasingService;
import com.amplitude.api.Amplitude;
import com.android.billingclient.api.BillingClient;
import com.drarenor.transitworld.parisp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import billing.BillingUtils;

@RunWith(RobolectricTestRunner.class)
public class PremiumAdsDialogsTest {
    @After
    public void tearDown() {
        // The billing stubs and the static premiumPurchased flag are reset after each test, so a
        // purchase doesn't carry into the next test.
        BillingClient.testOnlyReset();
        PurchasingService.clearTestReceipts();
        ReflectionHelpers.setStaticField(HomeActivity.class, "premiumPurchased", false);
    }

    @Test
    public void googlePurchaseEndsUnpaidUntilTheStoreApprovesIt() {
        // Approval is given for the Play product id only after the first attempt has failed.
        buyUnpaidThenPaid(() -> BillingClient.testOnlyApprovePurchase("paris_transit_premium"));
    }

    @Test
    public void amazonPurchaseEndsUnpaidUntilTheStoreHoldsAReceipt() {
        // The manufacturer is set before launch, and this test then adds a receipt for a different
        // product id instead of approving a Play purchase.
        ShadowBuild.setManufacturer("Amazon");
        buyUnpaidThenPaid(() -> PurchasingService.addTestReceipt("paris_transit_premium_amazon"));
    }

    /** The second start knows the product, so the go-pro button shows the store's offer. */
    private void buyUnpaidThenPaid(Runnable storeTakesPayment) {
        HomeStart.launch();
        HomeActivity home = HomeStart.launch();
        View ads = home.findViewById(R.id.adViewContainer);
        View goPro = home.findViewById(R.id.goProButton);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(View.VISIBLE, goPro.getVisibility());
        goPro.performClick();
        // Confirming before the store takes payment must leave the product unpaid and the ads
        // showing.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        HomeStart.settle();
        assertFalse(BillingUtils.isPurchased(home, BillingUtils.getSku(home)));
        assertEquals(View.VISIBLE, ads.getVisibility());

        // Only now does the store stub hold the payment, so the second confirm must turn premium
        // on, hide the ads and the go-pro button, and switch the drawer.
        storeTakesPayment.run();
        goPro.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        HomeStart.settle();
        assertTrue(BillingUtils.isPurchased(home, BillingUtils.getSku(home)));
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(View.GONE, goPro.getVisibility());
        // The whole drawer is compared with the premium city menus, and the go-premium row must be
        // gone.
        assertEquals(DrawerMenuItem.getCityMenus(true), drawer(home));
        assertFalse(drawer(home).contains(DrawerMenuItem.MENU_GO_PREMIUM));
    }

    @Test
    public void adsAnswerNoFillWithoutACrash() {
        // A single launch: the ad container and the banner focus view stay visible, and the drawer
        // shows the non-premium menus.
        HomeActivity home = HomeStart.launch();
        assertFalse(home.isFinishing());
        assertEquals(View.VISIBLE, home.findViewById(R.id.adViewContainer).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.anasolute_bannerFocusView).getVisibility());
        assertEquals(DrawerMenuItem.getCityMenus(false), drawer(home));
    }

    @Test
    public void aboutPromoAndRouteSelectionDialogsOpenFromHomeAndTheirButtonsAct() {
        HomeActivity home = HomeStart.launch();
        Dialog about = fromDrawer(home, DrawerMenuItem.MENU_ABOUT);
        // Each button's started intent is taken and its data string compared, so each click is
        // checked against its own intent.
        about.findViewById(R.id.aboutRateButton).performClick();
        assertEquals("market://details?id=com.drarenor.transitworld.parisp", started(home));
        about.findViewById(R.id.aboutMoreAppsButton).performClick();
        assertEquals("market://search?q=pub:TransitApps", started(home));
        about.findViewById(R.id.aboutPrivacyButton).performClick();
        assertEquals(home.getString(R.string.privacy_policy_url), started(home));
        about.findViewById(R.id.aboutCloseButton).performClick();
        assertFalse(about.isShowing());

        // MENU_BREAK opens the promo dialog; confirming must close it and start a store link with
        // a referrer.
        Dialog promo = fromDrawer(home, DrawerMenuItem.MENU_BREAK);
        promo.findViewById(R.id.confirm_button).performClick();
        assertFalse(promo.isShowing());
        assertTrue(started(home).startsWith("market://details?id=com.navwonders.wordlet&referrer="));

        home.findViewById(R.id.downloadMapButton).performClick(); // maps, request 1002
        pickRoute(home);
        Shadows.shadowOf(home).clickMenuItem(R.id.routePlannerButton); // planner, request 1405
        pickRoute(home);
    }

    /** Back from the started screen: the route dialog lists the timetables' lines; a pick closes it and is recorded. */
    private static void pickRoute(HomeActivity home) {
        // The next started intent is answered with RESULT_OK and no data, which must bring up the
        // route dialog.
        Shadows.shadowOf(home).receiveResult(Shadows.shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, null);
        Dialog routes = ShadowDialog.getLatestDialog();
        // The grid is reached by position, as the second child of the content's first child, so a
        // change to that layout order breaks the lookup.
        GridView grid = (GridView) ((ViewGroup) ((ViewGroup) routes.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals("M1", grid.getAdapter().getItem(0));
        // Three routes, with M1 first.
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertFalse(routes.isShowing());
        List<String> events = Amplitude.getInstance().getLoggedEvents();
        // Only the most recent logged event is checked, so earlier events don't matter.
        assertEquals("OnRouteSelected", events.get(events.size() - 1));
    }

    private static List<DrawerMenuItem> drawer(HomeActivity home) {
        ((DrawerLayout) home.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START, false);
        ListView list = home.findViewById(R.id.navList);
        List<DrawerMenuItem> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((DrawerMenuItem) list.getAdapter().getItem(i));
        }
        return items;
    }

    private static Dialog fromDrawer(HomeActivity home, DrawerMenuItem item) {
        // row is the item's index in the drawer list, and it is passed as both the position and
        // the id of the click.
        int row = drawer(home).indexOf(item);
        ((ListView) home.findViewById(R.id.navList)).performItemClick(null, row, row);
        return ShadowDialog.getLatestDialog();
    }

    private static String started(HomeActivity home) {
        // Takes the next started intent; its data string is the URI it opens.
        return Shadows.shadowOf(home).getNextStartedActivity().getDataString();
    }
}
