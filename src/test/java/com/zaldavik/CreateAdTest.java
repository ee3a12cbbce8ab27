/*
 * Drives the Create ad tab through Robolectric and checks what the form, the login step, the
 * summary and the backend replacement end up holding. form() starts the app, switches to the tab
 * and caches the activity and its view flipper, so every other helper must run after it in each
 * test. Screens are pushed onto that flipper and top() reads the newest one. Dialog-driven helpers
 * always act on the latest alert, so each one must open its dialog and finish with it before the
 * next starts. Picture files reach the app through a faked content picker whose result is
 * delivered straight back to the activity.
 */
package com.zaldavik;

import static com.zaldavik.AppRun.click;
import static com.zaldavik.AppRun.clickItem;
import static com.zaldavik.AppRun.type;
import static com.zaldavik.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldavik.backend.Backend;
import com.zaldavik.views.BetterViewFlipper;
import com.zaldavik.views.CreateAdSummaryView;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** J13 from the Create ad tab. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateAdTest {
    /**
     * Set by form(); the helpers below read it to reach the shadowed activity and its content
     * resolver.
     */
    private CreateAdActivity mCreate;
    /**
     * Holds the form at index 0, with category lists, login and summary screens stacked above it.
     */
    private BetterViewFlipper mFlipper;

    private View form() {
        IBuyweSellActivity main = AppRun.start();
        main.getTabHost().setCurrentTab(IBuyweSellActivity.TAB_CREATE_AD);
        mCreate = AppRun.currentTab(main);
        mFlipper = (BetterViewFlipper) mCreate.findViewById(R.id.CreateAdViewFlipper);
        // Index 0 is the ad form itself, which stays in place while other screens are pushed over
        // it.
        return mFlipper.getChildAt(0);
    }

    /**
     * The last child is the screen on display, so this follows every push and back.
     */
    private View top() {
        return mFlipper.getChildAt(mFlipper.getChildCount() - 1);
    }

    /**
     * Relies on the button opening a dialog with a single edit field; the positive press is what
     * copies the text into the form.
     */
    private void enter(View form, int button, String text) {
        click(form, button);
        AlertDialog dialog = AppRun.latestAlert();
        ((EditText) dialog.findViewById(R.id.dialog_1_edit)).setText(text);
        AppRun.press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Index of the row in the list dialog the button opens, counted from 0.
     */
    private void pick(View form, int button, int item) {
        click(form, button);
        shadowOf(AppRun.latestAlert()).clickOnItem(item);
    }

    /**
     * The click must start an ACTION_GET_CONTENT activity for result, which the assertion checks
     * before a result is faked.
     */
    private void addPicture(View form, byte[] file) {
        click(form, R.id.create_ad_picture_button);
        ShadowActivity.IntentForResult picker = shadowOf(mCreate).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // Ending the URI with the hash of the file's bytes gives different files different URIs,
        // so several pictures can be added to one ad.
        Uri uri = Uri.parse("content://media/external/images/media/" + Arrays.hashCode(file));
        // The stream is registered before the result is delivered, so it is already readable when
        // the activity handles the result.
        shadowOf(mCreate.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(file));
        // Sends RESULT_OK with the URI as data back to the same request the picker was started
        // with.
        shadowOf(mCreate).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** J13: a continue with fields missing turns their headings red. */
    @Test
    public void incompleteFormMarksMissingHeadings() {
        View form = form();
        enter(form, R.id.create_ad_title_button, "Half an ad");
        click(form, R.id.create_ad_continue_button);
        // Only the title was entered, so the continue is refused with this alert.
        assertEquals("Fill in the fields marked in red.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(Color.RED, ((TextView) form.findViewById(R.id.create_ad_cat_title)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) form.findViewById(R.id.create_ad_price_title)).getCurrentTextColor());
        // The title was filled in, so its heading keeps its normal colour.
        assertTrue(Color.RED != ((TextView) form.findViewById(R.id.create_ad_title_title)).getCurrentTextColor());
        // A single child means the continue pushed no login or summary screen.
        assertEquals(1, mFlipper.getChildCount());
    }

    /**
     * Each colour becomes PNG bytes through AppRun.png, and every one of these pictures is
     * expected to show a thumbnail.
     */
    private void fillAd(View form, String title, java.awt.Color... pictures) {
        fillAd(form, title, pictures.length, Arrays.stream(pictures).map(AppRun::png).toArray(byte[][]::new));
    }

    /** Fills in a bicycle ad with the picked files, of which so many show a thumbnail, and continues. */
    private void fillAd(View form, String title, int thumbnails, byte[]... pictures) {
        // Tapping row 0 of the first category list pushes a second list. Back returns to the first
        // list, and row 0 is tapped again, so leaving and re-entering the lists is exercised.
        click(form, R.id.create_ad_cat_button);
        clickItem((ListView) top(), 0);
        AppRun.back(mCreate);
        clickItem((ListView) top(), 0);
        // Row 1 of the second list completes the choice, which pops the lists and leaves the form
        // on top, as the next assertion checks.
        clickItem((ListView) top(), 1);
        assertEquals(form, top());
        assertEquals("Bicycles", text(form, R.id.create_ad_cat_text));
        enter(form, R.id.create_ad_title_button, title);
        click(form, R.id.create_ad_price_button);
        AlertDialog price = AppRun.latestAlert();
        ((EditText) price.findViewById(R.id.EditTextPrice)).setText("2500");
        ((CheckBox) price.findViewById(R.id.CheckBoxPriceNegotiable)).setChecked(true);
        AppRun.press(price, DialogInterface.BUTTON_POSITIVE);
        // The negotiable flag is not shown here; it is checked on the backend as negotiable="1".
        assertEquals("2500kr", text(form, R.id.create_ad_price_text));
        // Condition row 2 is stored on the backend as condition 3.
        pick(form, R.id.create_ad_condition_button, 2);
        enter(form, R.id.create_ad_free_text_button, "Fast and light");
        for (byte[] picture : pictures) {
            addPicture(form, picture);
        }
        AdapterView<?> gallery = (AdapterView<?>) form.findViewById(R.id.create_ad_gallery);
        // Lets the picture loading finish before the gallery's adapter is counted.
        AppRun.settle();
        assertEquals(thumbnails, gallery.getAdapter().getCount());
        pick(form, R.id.create_ad_place_button, 2);
        enter(form, R.id.create_ad_postcode_button, "21120");
        // When the user is logged out this pushes a login form; when logged in it goes straight to
        // the summary.
        click(form, R.id.create_ad_continue_button);
    }

    /**
     * J13: an ad with two pictures, created logged out (log in on the way), found on the backend;
     * then a second ad; then a third whose first file is no picture, which the upload reports.
     */
    @Test
    public void adWithTwoPicturesIsUploaded() {
        Backend backend = AppRun.backend();
        // The nano time makes the address unique, so signing up never collides with a user made
        // earlier on the same backend.
        String email = "creator" + System.nanoTime() + "@example.com";
        String userId = AppRun.signUp(email, "pw");
        View form = form();
        fillAd(form, "Blue racer bike", java.awt.Color.GREEN, java.awt.Color.YELLOW);
        // The user is not logged in yet, so the continue put the login form on top.
        View login = top();
        type(login, R.id.username_edit, email);
        type(login, R.id.password_edit, "pw");
        click(login, R.id.btn_login_ok);
        // Login finishes asynchronously, so the summary is polled for rather than read at once.
        waitFor("the summary", () -> top() instanceof CreateAdSummaryView);
        View summary = top();
        assertEquals("Blue racer bike", text(summary, R.id.ad_sum_title));
        assertEquals("Malmö", text(summary, R.id.ad_sum_place));
        assertEquals(email, text(summary, R.id.ad_sum_email));
        click(summary, R.id.ad_sum_hide_show_phone);
        // After the toggle the phone number is hidden, so the button now offers to show it.
        assertEquals("Show phone number", text(summary, R.id.ad_sum_hide_show_phone));

        click(summary, R.id.btn_ad_sum_upload);
        waitFor("the done dialog", () -> "Your ad has been uploaded.".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Searches through the backend's own endpoint, so the ad is checked as a buyer would find
        // it.
        String found = AppRun.post("searchForAds.php", "q", "blue racer", "l", "se");
        assertTrue(found.contains("title=\"Blue racer bike\"") && found.contains("price=\"2500\"")
                && found.contains("negotiable=\"1\"") && found.contains("cat=\"1002\"") && found.contains("loc=\"3\""));
        // The newest ad is the last entry in the backend's list.
        Backend.Ad ad = backend.ads.get(backend.ads.size() - 1);
        assertEquals(userId, ad.userId);
        assertEquals(3, ad.condition);
        // The pictures keep the order they were picked in.
        AppRun.assertPictures(ad.id, java.awt.Color.GREEN, java.awt.Color.YELLOW);
        // After a successful upload the form is cleared, title and gallery alike, ready for the
        // next ad.
        assertEquals("", text(form, R.id.create_ad_title_text));
        AdapterView<?> gallery = (AdapterView<?>) form.findViewById(R.id.create_ad_gallery);
        assertEquals(0, gallery.getAdapter().getCount());

        // Still logged in, so fillAd's continue lands on the summary directly and top() is that
        // summary.
        fillAd(form, "Red city bike", java.awt.Color.RED, java.awt.Color.BLUE);
        click(top(), R.id.btn_ad_sum_upload);
        // The form being cleared is the sign that the upload finished.
        waitFor("the second upload", () -> text(form, R.id.create_ad_title_text).isEmpty());
        Backend.Ad second = backend.ads.get(backend.ads.size() - 1);
        assertEquals("Red city bike", second.title);
        AppRun.assertPictures(second.id, java.awt.Color.RED, java.awt.Color.BLUE);
        // Uploading the second ad left the first ad's pictures untouched.
        AppRun.assertPictures(ad.id, java.awt.Color.GREEN, java.awt.Color.YELLOW);

        // Thumbnails is 1 because the bytes that are no picture show nothing in the gallery, while
        // the cyan PNG does.
        fillAd(form, "Broken picture bike", 1, "not a picture".getBytes(), AppRun.png(java.awt.Color.CYAN));
        click(top(), R.id.btn_ad_sum_upload);
        waitFor("the picture failure", () -> "A picture could not be uploaded. Try again?".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Despite the reported failure, the one valid picture still reached the newest ad.
        AppRun.assertPictures(backend.ads.get(backend.ads.size() - 1).id, java.awt.Color.CYAN);
    }
}
