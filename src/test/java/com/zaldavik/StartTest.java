package com.zaldavik;

import static com.zaldavik.AppRun.backend;
import static com.zaldavik.AppRun.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.zaldavik.backend.Backend;
import com.zaldavik.preferences.SharedPreferencesWrapper;
import com.zaldavik.utils.ApplicationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private int calls(String call) {
        return backend().calls.getOrDefault(call, 0);
    }

    /** J1: a start with a chosen market loads every list; a second one reloads a changed list alone. */
    @Test
    public void startLoadsListsAndReloadsOnlyChangedOnes() {
        Backend backend = backend();
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferencesWrapper.saveString(app, "market_code", "se");
        int categoryCalls = calls("requestCategoryList.php");
        int placeCalls = calls("requestLocationList.php");

        IBuyweSellActivity main = AppRun.start();
        ApplicationState state = ApplicationState.getInstance();
        assertNotNull(main);
        assertEquals("se", state.getSelectedMarket().getCode());
        assertArrayEquals(new String[] {"Stockholm", "Göteborg", "Malmö", "Uppsala"}, ApplicationState.getStrLocatioList());
        assertEquals("Vehicles", ApplicationState.getStringCategoryList()[0]);
        assertEquals("kr", state.getCurrencySymbolsList()[0]);
        assertEquals("New", ApplicationState.getStrConditionList()[0]);
        assertEquals(categoryCalls + 1, calls("requestCategoryList.php"));
        assertEquals(placeCalls + 1, calls("requestLocationList.php"));

        backend.touch("place_list");
        AppRun.start();
        waitFor("the changed place list " + backend.calls, () -> calls("requestLocationList.php") == placeCalls + 2);
        assertEquals(categoryCalls + 1, calls("requestCategoryList.php"));
    }
}
