/*
 * Exercises the Manage ads tab with Robolectric against the backend replacement: favorites,
 * editing and removing the user's own ads, their pictures, and saved search watches. Each test
 * first calls user() to make a fresh account, since every later helper reads mEmail and mUserId.
 * openManageAds() caches the tab's activity and flipper, and top() always reads the newest screen
 * pushed onto that flipper. Backend work runs asynchronously, so results are polled with waitFor.
 * Dialog helpers act on whatever alert opened last, so each dialog must be handled before the next
 * one opens.
 */
package com.zaldavik;

import static com.zaldavik.AppRun.click;
import static com.zaldavik.AppRun.clickItem;
import static com.zaldavik.AppRun.longClickItem;
import static com.zaldavik.AppRun.placeAd;
import static com.zaldavik.AppRun.type;
import static com.zaldavik.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldavik.backend.Backend;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.views.BetterViewFlipper;
import com.zaldavik.views.CreateAdMainTab;
import com.zaldavik.views.CreateAdSummaryView;
import com.zaldavik.views.MyAdsView;
import com.zaldavik.views.SearchMainTab;
import com.zaldavik.views.WatchlistView;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** J10, J17 to J20 from the Manage ads tab. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageAdsTest {
    /**
     * Set by openManageAds; the picker and chooser shadows are read from it.
     */
    private AdManagerActivity mManager;
    /**
     * Index 0 holds the tab's menu buttons, and lists, details and editors are pushed above it.
     */
    private BetterViewFlipper mFlipper;
    /**
     * Unique per test, set by user(), and typed into every login form.
     */
    private String mEmail;
    /**
     * Returned by signUp and passed to placeAd, so the test's ads belong to this user.
     */
    private String mUserId;

    private View top() {
        return mFlipper.getChildAt(mFlipper.getChildCount() - 1);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void user() {
        // The nano time keeps accounts from different tests apart on the shared backend.
        mEmail = "manager" + System.nanoTime() + "@example.com";
        mUserId = AppRun.signUp(mEmail, "pw");
    }

    private void openManageAds() {
        IBuyweSellActivity main = AppRun.start();
        // The Manage ads activity sits under the TAB_WATCHLIST index of the tab host.
        main.getTabHost().setCurrentTab(IBuyweSellActivity.TAB_WATCHLIST);
        mManager = AppRun.currentTab(main);
        mFlipper = (BetterViewFlipper) mManager.findViewById(R.id.WatchlistViewFlipper);
    }

    /** Opens My ads or the watchlist, logging in on the form that a logged-out user gets. */
    private void openLoggedIn(int button) {
        openManageAds();
        click(mFlipper, button);
        View login = top();
        type(login, R.id.username_edit, mEmail);
        type(login, R.id.password_edit, "pw");
        click(login, R.id.btn_login_ok);
        // Done only when the login form is no longer on top and the latest dialog, the one shown
        // while waiting, has closed.
        waitFor("the list after logging in", () -> !(top() == login) && !ShadowAlertDialog.getLatestDialog().isShowing());
    }

    /**
     * The list arrives from the backend, so this waits for both the view and its adapter before
     * returning the ListView.
     */
    private ListView myAds() {
        waitFor("my ads", () -> top() instanceof MyAdsView
                && ((ListView) top().findViewById(R.id.ListViewMyAds)).getAdapter() != null);
        return (ListView) top().findViewById(R.id.ListViewMyAds);
    }

    /**
     * Returns the dialog so a caller can still inspect it after the press.
     */
    private AlertDialog press(int which) {
        AlertDialog dialog = AppRun.latestAlert();
        AppRun.press(dialog, which);
        return dialog;
    }

    /**
     * J10 (with J11, J12): two favorites from ad details; one opened with its picture, tip and
     * contact, one removed; once all are removed, a new favorite brings the list back.
     */
    @Test
    public void favoritesAreStoredListedOpenedAndRemoved() {
        user();
        int vase = placeAd(mUserId, "Favorite vase", 1005, 1);
        placeAd(mUserId, "Favorite bowl", 1005, 1);
        // Gives only the vase a picture, so opening it can be checked for one gallery item.
        AppRun.placeImage(mEmail, "pw", vase, Color.ORANGE);
        SearchActivity search = AppRun.searchTab();
        // The search flipper's parent is the SearchMainTab that holds the search field and button.
        SearchMainTab tab = (SearchMainTab) search.findViewById(R.id.search_main_view_flipper).getParent();
        BetterViewFlipper searchFlipper = tab.getViewFlipper();
        // The bowl comes first so the vase's details are left on top of the search flipper; they
        // are reused near the end to add a favorite again.
        for (String title : new String[] {"favorite bowl", "favorite vase"}) {
            // The result list is pushed at index before, and the ListView is that screen's first
            // child.
            int before = searchFlipper.getChildCount();
            type(tab, R.id.searchEditText, title);
            click(tab, R.id.ImageButtonSearch);
            waitFor("results", () -> searchFlipper.getChildCount() > before
                    && ((ListView) ((ViewGroup) searchFlipper.getChildAt(before)).getChildAt(0)).getAdapter() != null);
            // Opening the first hit pushes the details screen, now the last child of the flipper.
            clickItem((ListView) ((ViewGroup) searchFlipper.getChildAt(before)).getChildAt(0), 0);
            View details = searchFlipper.getChildAt(searchFlipper.getChildCount() - 1);
            if (title.equals("favorite vase")) {
                AdapterView<?> gallery = (AdapterView<?>) details.findViewById(R.id.buy_info_gallery);
                waitFor("the vase's picture", () -> gallery.getAdapter().getCount() == 1);
            }
            click(details, R.id.btnAddToWatchlist);
        }

        openManageAds();
        click(mFlipper, R.id.BtnFavoriteAdsList);
        ListView favorites = (ListView) top().findViewById(R.id.ListViewFavorites);
        // The favorites' order is not assumed. The loop keeps the last row titled Favorite vase,
        // and vaseRow stays at -1 if there is none.
        int count = favorites.getAdapter().getCount();
        int vaseRow = -1;
        for (int i = 0; i < count; i++) {
            View row = favorites.getAdapter().getView(i, null, favorites);
            vaseRow = text(row, R.id.recentCategoryText).equals("Favorite vase") ? i : vaseRow;
        }
        clickItem(favorites, vaseRow);
        View details = top();
        assertEquals("Favorite vase", text(details, R.id.TextViewTitle));
        assertEquals("100kr", text(details, R.id.TextViewPrice));
        AdapterView<?> gallery = (AdapterView<?>) details.findViewById(R.id.buy_info_gallery);
        waitFor("the stored picture", () -> gallery.getAdapter().getCount() == 1);
        click(details, R.id.btnTipAFriendWL);
        // Tip a friend starts a chooser whose wrapped intent carries the text; it must hold the
        // title, a newline and the price.
        Intent chooser = shadowOf(mManager).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains("Favorite vase\n100kr"));

        click(details, R.id.btnRequestBuy);
        View form = top();
        // The same text goes into name, email and phone, since only the message is checked on the
        // backend.
        for (int field : new int[] {R.id.req_buy_name, R.id.req_buy_email, R.id.req_buy_phone}) {
            type(form, field, "Buyer");
        }
        type(form, R.id.req_buy_message, "Does the vase have a crack?");
        click(form, R.id.btnReqSend);
        waitFor("the done dialog", () -> "Your message was sent to the seller.".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        Backend backend = AppRun.backend();
        // The newest contact message is the last one the backend recorded.
        assertEquals("Does the vase have a crack?", backend.contacts.get(backend.contacts.size() - 1).get("message"));

        // Steps back from the contact form before the favorites list is used again. The ListView
        // found earlier is reused rather than looked up anew.
        AppRun.back(mManager);
        longClickItem(favorites, vaseRow);
        press(DialogInterface.BUTTON_POSITIVE);
        // One long press and a confirm remove exactly one row at once; with two favorites, one is
        // left.
        assertEquals(count - 1, favorites.getAdapter().getCount());
        // Removes the remaining rows always from row 0; with count 2 this runs once.
        for (int left = count - 1; left > 0; left--) {
            longClickItem(favorites, 0);
            press(DialogInterface.BUTTON_POSITIVE);
        }
        // With no favorites left, the list screen is gone and only the menu remains.
        assertEquals(1, mFlipper.getChildCount());
        // The vase's details are still on top of the search flipper, so it is added as a favorite
        // again.
        click(searchFlipper.getChildAt(searchFlipper.getChildCount() - 1), R.id.btnAddToWatchlist);
        // The tab is not shown again here, so onResume is called directly to make the activity
        // reload; the list it puts on top then has one row.
        mManager.onResume();
        assertEquals(1, ((ListView) top()).getAdapter().getCount());
    }

    /** J17: My ads opens an ad in the editor filled in; the changed title reaches the backend. */
    @Test
    public void myAdIsEditedThroughTheSummary() {
        user();
        int ad = placeAd(mUserId, "Old armchair", 1005, 1);
        openLoggedIn(R.id.BtnMyAds);
        // Row 0 opens the ad in the editor, filled in from the backend's copy of the ad.
        clickItem(myAds(), 0);
        CreateAdMainTab editor = (CreateAdMainTab) top();
        assertEquals("Old armchair", text(editor, R.id.create_ad_title_text));
        assertEquals("Furniture", text(editor, R.id.create_ad_cat_text));
        assertEquals("100kr", text(editor, R.id.create_ad_price_text));
        assertEquals("New", text(editor, R.id.create_ad_condition_text));
        assertEquals("About Old armchair", text(editor, R.id.create_ad_free_text));
        assertEquals("Stockholm", text(editor, R.id.create_ad_place_text));

        click(editor, R.id.create_ad_title_button);
        AlertDialog dialog = AppRun.latestAlert();
        ((EditText) dialog.findViewById(R.id.dialog_1_edit)).setText("Restored armchair");
        AppRun.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Logged in already, so continue goes straight to the summary, as the next assertion
        // checks.
        click(editor, R.id.create_ad_continue_button);
        View summary = top();
        assertTrue(summary instanceof CreateAdSummaryView);
        click(summary, R.id.btn_ad_sum_upload);
        waitFor("the done dialog", () -> "Your ad has been uploaded.".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        String found = AppRun.post("searchForAds.php", "q", "restored armchair", "l", "se");
        assertTrue(found.contains("title=\"Restored armchair\""));
        // The same ad id now carries the new title, so the upload changed the ad rather than
        // adding another one.
        assertEquals("Restored armchair", AppRun.backend().findAd(ad).title);
    }

    /** Picks the files in the picture manager, of which so many show, and starts their upload. */
    private void pickAndUpload(View pictures, int shown, byte[]... files) {
        AdapterView<?> added = (AdapterView<?>) pictures.findViewById(R.id.GridViewNewPictures);
        for (byte[] file : files) {
            click(pictures, R.id.btnAddPicture);
            ShadowActivity.IntentForResult picker = shadowOf(mManager).getNextStartedActivityForResult();
            // The hash of the file's bytes gives different files different URIs; the stream is
            // registered before the result arrives so the activity can read it.
            Uri uri = Uri.parse("content://media/external/images/media/" + Arrays.hashCode(file));
            shadowOf(mManager.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(file));
            shadowOf(mManager).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        }
        // Lets the picture loading finish before the new-pictures grid is counted.
        AppRun.settle();
        assertEquals(shown, added.getAdapter().getCount());
        click(pictures, R.id.btnUpload);
    }

    /** Picks the pictures in the picture manager, each shown, and uploads them. */
    private void uploadPictures(View pictures, Color... colors) {
        pickAndUpload(pictures, colors.length, Arrays.stream(colors).map(AppRun::png).toArray(byte[][]::new));
        waitFor("the editor again", () -> top() instanceof CreateAdMainTab);
    }

    /**
     * Must be called with the editor on top. It waits until the grid of the ad's current pictures
     * reaches count, which also confirms the ad holds that many pictures.
     */
    private AdapterView<?> openPictures(int count) {
        click(top(), R.id.create_ad_picture_button);
        AdapterView<?> current = (AdapterView<?>) top().findViewById(R.id.GridViewAdPictures);
        waitFor("the ad's pictures", () -> current.getAdapter().getCount() == count);
        return current;
    }

    /**
     * J18: the editor's picture button lists the ad's pictures; some are added, one removed, gone
     * from the grid before the backend answers; a second ad gets its own; a file that is no
     * picture fails its upload and says so.
     */
    @Test
    public void picturesOfMyAdAreAddedAndRemoved() {
        user();
        int stool = placeAd(mUserId, "Picture stool", 1005, 1);
        // Placed second; row 0 of My ads is this ad, as openPictures(1) with its one cyan picture
        // confirms.
        int ad = placeAd(mUserId, "Picture lamp", 1005, 1);
        AppRun.placeImage(mEmail, "pw", ad, Color.CYAN);
        openLoggedIn(R.id.BtnMyAds);
        clickItem(myAds(), 0);
        openPictures(1);
        // One existing and two new pictures make the 3 that openPictures expects next.
        uploadPictures(top(), Color.PINK, Color.ORANGE);

        AdapterView<?> again = openPictures(3);
        // Stands for a backend that has not yet answered: the task given to ApplicationState
        // blocks on this latch until countDown.
        CountDownLatch backendAnswers = new CountDownLatch(1);
        ApplicationState.getInstance().pendingWorkTask(() -> {
            try {
                backendAnswers.await();
            } catch (InterruptedException e) {
                // A Runnable cannot throw the checked exception, so it is wrapped in an unchecked
                // one.
                throw new IllegalStateException(e);
            }
        });
        longClickItem(again, 0);
        AppRun.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Checked while the task is still blocked: the grid already shows 2 of the 3 pictures.
        assertEquals(2, again.getChildCount());
        backendAnswers.countDown();
        // After the release the adapter agrees with the grid at 2.
        assertEquals(2, again.getAdapter().getCount());
        uploadPictures(top(), Color.BLUE);
        // Cyan, which was at position 0, is gone and blue was appended: pink, orange, blue.
        AppRun.assertPictures(ad, Color.PINK, Color.ORANGE, Color.BLUE);

        AppRun.back(mManager);
        // Row 1 is the stool, which has no pictures yet.
        clickItem(myAds(), 1);
        openPictures(0);
        uploadPictures(top(), Color.GREEN, Color.YELLOW);
        AppRun.assertPictures(stool, Color.GREEN, Color.YELLOW);
        // Pictures for the stool did not touch the lamp's.
        AppRun.assertPictures(ad, Color.PINK, Color.ORANGE, Color.BLUE);

        openPictures(2);
        // Of the two files only the PNG shows, hence 1; the other bytes are no picture.
        pickAndUpload(top(), 1, "not a picture".getBytes(), AppRun.png(Color.RED));
        waitFor("the picture failure", () -> "A picture could not be uploaded. Try again?".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The red picture was still added after the stool's two, despite the reported failure.
        AppRun.assertPictures(stool, Color.GREEN, Color.YELLOW, Color.RED);
    }

    /** J19: a long press in My ads asks, then removes the ad on the backend (over HTTPS) and from the list. */
    @Test
    public void myAdIsRemoved() {
        user();
        int keep = placeAd(mUserId, "Keep this", 1005, 1);
        int drop = placeAd(mUserId, "Drop this", 1005, 1);
        openLoggedIn(R.id.BtnMyAds);
        ListView ads = myAds();
        assertEquals(2, ads.getAdapter().getCount());
        // Row 0 is the newer ad, Drop this, as the removal check below confirms.
        longClickItem(ads, 0);
        assertEquals("Remove this ad?", String.valueOf(shadowOf(AppRun.latestAlert()).getMessage()));
        press(DialogInterface.BUTTON_POSITIVE);
        // The row goes at once after the confirm, while the backend removal is awaited separately.
        assertEquals(1, ads.getAdapter().getCount());
        Backend backend = AppRun.backend();
        waitFor("the removal", () -> backend.findAd(drop) == null);
        assertEquals("Keep this", backend.findAd(keep).title);
        // The backend replacement recorded no password sent in plain text while handling these
        // requests.
        assertEquals(List.of(), backend.passwordsInPlainText);
    }

    private Backend.Watch watch(String term) {
        Backend.Watch found = null;
        // Scans every watch and keeps the last one matching this user and term, returning null if
        // none matches.
        for (Backend.Watch w : AppRun.backend().watches) {
            found = w.userId.equals(mUserId) && w.term.equals(term) ? w : found;
        }
        return found;
    }

    private void fillWatch(String term, String from, String to, String days) {
        // Fills the latest alert, so the new-watch or edit dialog must be the one just opened.
        // Empty strings are typed in as given.
        AlertDialog dialog = AppRun.latestAlert();
        ((EditText) dialog.findViewById(R.id.EditTextWatchTerm)).setText(term);
        ((EditText) dialog.findViewById(R.id.EditTextWatchPriceFrom)).setText(from);
        ((EditText) dialog.findViewById(R.id.EditTextWatchPriceTo)).setText(to);
        ((EditText) dialog.findViewById(R.id.EditTextWatchDuration)).setText(days);
        AppRun.press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private String term(ListView list, int row) {
        // Builds the row view for that position straight from the adapter, without scrolling the
        // list.
        return text(list.getAdapter().getView(row, null, list), R.id.TextViewWatchTerm);
    }

    /**
     * J20: two new watches in a row (one with its duration left empty), an edit by tap and a
     * removal by long press, on the backend (over HTTPS) and in the list; with the backend out of
     * reach the list stops waiting.
     */
    @Test
    public void watchesArePlacedEditedAndRemoved() {
        user();
        openLoggedIn(R.id.BtnWatchlist);
        WatchlistView watchlist = (WatchlistView) top();
        ListView list = (ListView) watchlist.findViewById(R.id.ListViewWatchlist);
        assertEquals(0, list.getAdapter().getCount());

        click(watchlist, R.id.ButtonNewWatchlistItem);
        fillWatch("canoe", "100", "500", "7");
        click(watchlist, R.id.ButtonNewWatchlistItem);
        // The duration is left empty; the backend then stores 5, as checked below.
        fillWatch("paddle", "20", "90", "");
        // Lets both placements reach the backend before the watches are looked up.
        AppRun.settle();
        assertTrue(watch("canoe") != null && watch("paddle") != null);
        assertEquals("5", watch("paddle").duration);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("canoe", term(list, 0));
        // A range of 100 and 500 is shown as 100 - 500 kr.
        assertEquals("100 - 500 kr", text(list.getAdapter().getView(0, null, list), R.id.TextViewPriceRange));

        Backend backend = AppRun.backend();
        // The backend is out of reach while the list is reopened. The finally block restores it,
        // so the later steps reach it again.
        backend.down = true;
        try {
            AppRun.back(mManager);
            click(mFlipper, R.id.BtnWatchlist);
            // The list must give up and close its waiting dialog instead of waiting forever.
            waitFor("the list to stop waiting", () -> !ShadowAlertDialog.getLatestDialog().isShowing());
        } finally {
            backend.down = false;
        }
        AppRun.back(mManager);
        click(mFlipper, R.id.BtnWatchlist);
        waitFor("the stored watches", () -> list.getAdapter().getCount() == 2
                && !((com.zaldavik.data.WatchListItem) list.getAdapter().getItem(0)).getItemId().isEmpty());
        clickItem(list, 0);
        // A tap opens the edit dialog filled with the watch's current term.
        assertEquals("canoe", ((EditText) AppRun.latestAlert().findViewById(R.id.EditTextWatchTerm)).getText().toString());
        fillWatch("kayak", "200", "900", "7");
        waitFor("the edit", () -> watch("kayak") != null);
        // The edit replaced the canoe watch on the backend instead of adding a second one.
        assertNull(watch("canoe"));
        assertEquals("kayak", term(list, 0));

        longClickItem(list, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        // After the long press and the confirm, the kayak watch is gone from the backend and only
        // paddle stays in the list.
        waitFor("the removal", () -> watch("kayak") == null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("paddle", term(list, 0));
        assertEquals(List.of(), backend.passwordsInPlainText);
    }
}
