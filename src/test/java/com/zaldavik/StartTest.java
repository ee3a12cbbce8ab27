/*
 * Start-up checks of the main tab activity against the in-test backend. They cover loading and
 * caching each market's lists, the tab screen with About and location handling, choosing a market,
 * and Back navigation. Backend call counts are read before a launch and compared by difference, so
 * calls made earlier in the run do not disturb the checks. Most waits go through AppRun.waitFor,
 * because list reloads can finish after launch returns.
 */
package com.zaldavik;

import static com.zaldavik.AppRun.backend;
import static com.zaldavik.AppRun.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Button;

import com.zaldavik.backend.Backend;
import com.zaldavik.preferences.SharedPreferencesWrapper;
import com.zaldavik.utils.ApplicationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowTabHost;
import com.zaldavik.views.SearchMainTab;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * Calls made so far to one backend script, or 0 if it was never called.
     */
    private int calls(String call) {
        return backend().calls.getOrDefault(call, 0);
    }

    /**
     * J1: a start with a chosen market loads every list; a second one reloads a changed list alone;
     * with the backend out of reach a third opens the tabs with the stored lists.
     */
    @Test
    public void startLoadsListsAndReloadsOnlyChangedOnes() {
        Backend backend = backend();
        Context app = RuntimeEnvironment.getApplication();
        // A stored market code lets the launch go straight on with that market's lists.
        SharedPreferencesWrapper.saveString(app, "market_code", "se");
        int categoryCalls = calls("requestCategoryList.php");
        int placeCalls = calls("requestLocationList.php");

        IBuyweSellActivity main = AppRun.launch();
        ApplicationState state = ApplicationState.getInstance();
        assertNotNull(main);
        assertEquals("se", state.getSelectedMarket().getCode());
        assertArrayEquals(new String[] {"Stockholm", "Göteborg", "Malmö", "Uppsala"}, ApplicationState.getStrLocatioList());
        assertEquals("Vehicles", ApplicationState.getStringCategoryList()[0]);
        assertEquals("kr", state.getCurrencySymbolsList()[0]);
        assertEquals("New", ApplicationState.getStrConditionList()[0]);
        // The first start fetches each list exactly once.
        assertEquals(categoryCalls + 1, calls("requestCategoryList.php"));
        assertEquals(placeCalls + 1, calls("requestLocationList.php"));

        // touch changes only the place list's stamp, so the next start fetches places again (+2)
        // while categories stay at +1.
        backend.touch("place_list");
        AppRun.launch();
        waitFor("the changed place list " + backend.calls, () -> calls("requestLocationList.php") == placeCalls + 2);
        assertEquals(categoryCalls + 1, calls("requestCategoryList.php"));

        // With the backend down, the launch still returns an activity and the lists stored earlier
        // remain.
        backend.down = true;
        try {
            assertNotNull(AppRun.launch());
        } finally {
            backend.down = false;
        }
        // The check runs after the finally block has cleared the down flag.
        assertEquals("Stockholm", ApplicationState.getStrLocatioList()[0]);
    }

    /** J2: three tabs opening on Search, About with the version, and the first fix kept, also after a pause. */
    @Test
    public void tabScreenShowsTabsAboutAndKeepsFirstFix() {
        // An enabled network provider lets the activity take fixes without prompting.
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        IBuyweSellActivity main = AppRun.launch();
        ShadowTabHost tabs = shadowOf(main.getTabHost());
        assertEquals(IBuyweSellActivity.TAB_SEARCH, main.getTabHost().getCurrentTab());
        assertEquals("Create ad", shadowOf(tabs.getSpecByTag("tab3")).getIndicatorLabel());
        assertEquals("Search", shadowOf(tabs.getSpecByTag("tab2")).getIndicatorLabel());
        assertEquals("Manage ads", shadowOf(tabs.getSpecByTag("tab1")).getIndicatorLabel());

        // Menu item id 0 opens About, whose message carries the version.
        main.onOptionsItemSelected(new RoboMenuItem(0));
        AlertDialog about = AppRun.latestAlert();
        assertTrue(shadowOf(about).getMessage().toString().contains("Version number: 1.0"));

        // The kept position is the first fix, 59.33, even after a pause and resume and a later fix
        // at 57.70.
        main.onPause();
        main.onResume();
        AppRun.simulateFix(59.33, 18.06);
        AppRun.simulateFix(57.70, 11.97);
        assertEquals(59.33, ApplicationState.getInstance().getCurrentPosition().getLatitude(), 1e-9);
    }

    /** J2: with no location provider on, the prompt opens the location settings. */
    @Test
    public void noLocationProviderPromptsForSettings() {
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // With both providers off, the prompt's positive button must start the location settings
        // screen.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        IBuyweSellActivity main = AppRun.launch();
        AppRun.press(AppRun.latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf((Activity) main).getNextStartedActivity().getAction());
    }

    /** J3: with no market chosen the Search tab asks for one; the choice reloads its lists. */
    @Test
    public void choosingMarketStoresItAndReloadsItsLists() {
        // With no stored market, the Search tab opens a chooser whose second entry is Norway.
        IBuyweSellActivity main = AppRun.launch();
        SearchActivity search = AppRun.currentTab(main);
        AlertDialog markets = AppRun.latestAlert();
        assertEquals("Norway", shadowOf(markets).getItems()[1].toString());

        // Choosing it stores "no", renames the button, and reloads the lists, so places start with
        // Oslo and the currency becomes NOK.
        AppRun.chooseMarket(1);
        waitFor("Norway's places", () -> ApplicationState.getStrLocatioList()[0].equals("Oslo"));
        assertEquals("no", SharedPreferencesWrapper.loadString(search, "market_code"));
        assertEquals("Norway", ((Button) search.findViewById(R.id.btnSetLocation)).getText().toString());
        assertEquals("NOK", ApplicationState.getInstance().getCurrencySymbolsList()[0]);
    }

    /** J21: Back leaves a pushed screen, then asks to exit at the Search root; Create ad's root goes to Search. */
    @Test
    public void backStepsOutThenAsksToExit() {
        SearchActivity search = AppRun.searchTab();
        SearchMainTab tab = (SearchMainTab) search.findViewById(R.id.search_main_view_flipper).getParent();
        // Popular pushes a second screen onto the flipper; the first Back pops it.
        AppRun.click(search.getWindow().getDecorView(), R.id.btnsearch_popular);
        assertEquals(2, tab.getViewFlipper().getChildCount());

        AppRun.back(search);
        assertEquals(1, tab.getViewFlipper().getChildCount());
        // Back at the root asks to exit, and Yes finishes the activity.
        AppRun.back(search);
        AlertDialog exit = AppRun.latestAlert();
        assertEquals("Exit", shadowOf(exit).getTitle().toString());
        AppRun.press(exit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(search.isFinishing());

        // Back at Create ad's root switches the tab host to Search rather than asking to exit.
        IBuyweSellActivity main = ApplicationState.getInstance().mIBuyweSellActivity;
        main.getTabHost().setCurrentTab(IBuyweSellActivity.TAB_CREATE_AD);
        CreateAdActivity createAd = AppRun.currentTab(main);
        AppRun.back(createAd);
        assertEquals(IBuyweSellActivity.TAB_SEARCH, main.getTabHost().getCurrentTab());
    }
}
