/*
 * Helpers that run the app inside Robolectric as a user would: launch goes from SplashActivity to
 * the tab screen after resetting ApplicationState as a new process would, currentTab builds the
 * activity of the shown tab, and click, type and the item helpers act on views and then idle the
 * main looper. post and send talk to the backend replacement over HTTP, and signUp, placeAd and
 * placeImage use them to prepare data. waitFor and settle bridge the app's work thread and the
 * main looper, where answers are shown.
 */
package com.zaldavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.zaldavik.backend.Backend;
import com.zaldavik.data.SearchItem;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.utils.GPUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Runs the app as a user does: from the launcher activity, against the backend replacement, with
 * each activity that the app starts, and the shown tab's activity, handed to Robolectric. Every
 * test class runs in NATIVE graphics mode, so that all share one sandbox and one backend.
 */
public final class AppRun {
    public static final String BASE = "https://www.classifieds.example/mobile/";

    private AppRun() {
    }

    /**
     * Wraps Backend.start's IOException as unchecked so helpers need no throws clause.
     */
    public static Backend backend() {
        try {
            return Backend.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, while the app's work thread goes on. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Fifteen seconds in all, polled every 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first lets answers posted from the work thread run before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until the app's work thread has run every task queued so far, and shows their answers. */
    public static void settle() {
        boolean[] done = new boolean[1];
        // The marker task is queued behind everything already pending; when it has run, those
        // before it have too, given the queue runs tasks in order. A one-element array lets the
        // lambda set the flag.
        ApplicationState.getInstance().pendingWorkTask(() -> done[0] = true);
        waitFor("the queued work", () -> done[0]);
        // One more idle shows what the finished tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The Search tab activity of the last start, given out by searchTab.
     */
    private static SearchActivity sSearch;

    /** Launches SplashActivity and gives the tab screen that it opens. */
    public static IBuyweSellActivity launch() {
        backend();
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions are granted before the splash screen runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Reset here, before SplashActivity starts, so the app reads a cold state.
        newProcess();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits for the intent the splash screen starts and launches the tab screen with it.
        Intent next = started(splash);
        return Robolectric.buildActivity(IBuyweSellActivity.class, next).setup().get();
    }

    /** Launches the app up to its Search tab, choosing the first market when it asks for one. */
    public static IBuyweSellActivity start() {
        IBuyweSellActivity main = launch();
        sSearch = currentTab(main);
        // With no market stored, the app shows the market list; the first entry is chosen.
        if (ApplicationState.getInstance().getSelectedMarket() == null) {
            chooseMarket(0);
        }
        return main;
    }

    /** Clears what a new process of the app starts without: chosen market, position, login, search state. */
    private static void newProcess() {
        ApplicationState state = ApplicationState.getInstance();
        try {
            // Both fields are cleared by reflection.
            for (String field : new String[] {"mSelectedMarket", "mMyPosition"}) {
                Field f = ApplicationState.class.getDeclaredField(field);
                f.setAccessible(true);
                f.set(state, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        state.setIsLoggedIn(false);
        state.mSearchItem = new SearchItem();
        state.mSearchResultViewDepth = 0;
        state.mSearchByCategoryViewDepth = 0;
        state.mMainSearchTabViewDepth = 0;
        state.mSelectCategoryViewDepth = 0;
    }

    /** Presses a dialog's button. */
    public static void press(AlertDialog dialog, int which) {
        // The work the click posts runs on the idle that follows.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that the given one starts, waiting for it. */
    public static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so each call gives the next one.
        waitFor("an activity started by " + activity, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity of the tab screen's current tab from the tab's content intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T currentTab(IBuyweSellActivity main) {
        ShadowTabHost tabs = shadowOf(main.getTabHost());
        Intent intent = shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent();
        Class<T> cls;
        try {
            // The activity class comes from the intent's component, so T must match the tab's
            // activity or the caller's cast fails.
            cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The Search tab of a started app. */
    public static SearchActivity searchTab() {
        // start relaunches the app, so each call gives a new Search tab.
        start();
        return sSearch;
    }

    public static void chooseMarket(int which) {
        AlertDialog markets = latestAlert();
        // Picks the market by position in the latest alert; waiting until the latest dialog closes
        // covers the list loading that follows.
        shadowOf(markets).clickOnItem(which);
        waitFor("the market's lists", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    public static AlertDialog latestAlert() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        // The cast fails when the latest dialog is not an AlertDialog.
        return (AlertDialog) dialog;
    }

    public static void back(Activity activity) {
        // Only a key-down is sent, which is what onKeyDown handles.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View root, int id) {
        View view = root.findViewById(id);
        // A missing view fails the test with its id instead of a NullPointerException.
        assertNotNull("no view " + id, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static void clickItem(AdapterView<?> list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // A null view is passed, so the app's listener must not rely on the row view.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void longClickItem(AdapterView<?> list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Calls the long-click listener directly, skipping the list's own long-press handling.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void simulateFix(double lat, double lon) {
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a form to one of the backend replacement's URLs and gives its answer. */
    public static String post(String call, String... keyValues) {
        StringBuilder form = new StringBuilder();
        // keyValues alternate key and value; only values are URL-encoded. Example: keys a and b
        // with values "1 2" and x send a=1+2&b=x.
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
        }
        return send(call, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String send(String call, String type, byte[] body) {
        // Makes sure the backend runs before connecting.
        backend();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + call).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            // Reads the whole answer as UTF-8 text; an HTTP error status makes getInputStream
            // throw IOException.
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String attribute(String xml, String name) {
        // Skips the space, the name, the equals sign and the quote. Example: in the text
        // code="100" id="7" with name id, the value read is 7.
        int i = xml.indexOf(" " + name + "=\"") + name.length() + 3;
        return xml.substring(i, xml.indexOf('"', i));
    }

    /** Registers a user on the backend and gives its id. */
    public static String signUp(String email, String password) {
        // The password is sent as its MD5, as the app sends it.
        return attribute(post("registerUser.php", "first_name", "Test", "last_name", "Seller", "email", email,
                "phone_number", "0701234567", "pass", GPUtils.computeMD5Hash(password)), "id");
    }

    /** Places an ad for the user in the first market and gives its id. */
    public static int placeAd(String userId, String title, int category, int location, String... more) {
        // Every ad gets price 100 in currency 1 and condition 1; more appends further key-value
        // pairs to the form.
        String[] form = {"user", userId, "title", title, "text", "About " + title, "price", "100",
                "currency", "1", "cond", "1", "category", "" + category, "location", "" + location, "l", "se"};
        String[] all = new String[form.length + more.length];
        System.arraycopy(form, 0, all, 0, form.length);
        System.arraycopy(more, 0, all, form.length, more.length);
        return Integer.parseInt(attribute(post("placeAd.php", all), "id"));
    }

    /** Uploads a picture to the ad as the app does (multipart) and gives the answer's code. */
    public static String placeImage(String email, String password, int adId, Color color) {
        String boundary = "testboundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each part opens with the boundary line and a form-data header naming the field.
        Supplier<String> part = () -> "--" + boundary + "\r\nContent-Disposition: form-data; name=\"";
        try {
            for (String[] field : new String[][] {{"ad", "" + adId}, {"email", email}, {"pass", GPUtils.computeMD5Hash(password)}}) {
                body.write((part.get() + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // The image part is sent as PNG with a file name, followed by the raw bytes and the
            // closing boundary with its two trailing dashes.
            body.write((part.get() + "image\"; filename=\"ibws_image\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(png(color));
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Gives the code attribute as text, for example 100 when the upload was done.
        return attribute(send("placeImage.php", "multipart/form-data; boundary=" + boundary, body.toByteArray()), "code");
    }

    /** The ad's pictures on the backend are those of the colours, in upload order. */
    public static void assertPictures(int adId, Color... colors) {
        java.util.List<byte[]> images = new java.util.ArrayList<>();
        for (Backend.Picture picture : backend().pictures) {
            // Pictures of other ads are skipped; order is that of the backend's list.
            if (picture.adId == adId) {
                images.add(picture.image);
            }
        }
        assertEquals(colors.length, images.size());
        for (int i = 0; i < colors.length; i++) {
            // Compares bytes with a fresh encoding of the colour, so the backend must store the
            // upload unchanged.
            assertArrayEquals(png(colors[i]), images.get(i));
        }
    }

    /** A 120 by 90 picture in one colour, as PNG bytes. */
    public static byte[] png(Color color) {
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 90; y++) {
                // Every pixel gets the same colour, so equal colours give equal PNG bytes.
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
