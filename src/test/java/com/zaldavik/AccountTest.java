/*
 * Drives the account flows through the app's screens against the shared backend: each test opens
 * the login form from the watchlist tab's My ads button, types into it, and checks both what the
 * app shows and what the backend stored. Emails carry System.nanoTime so users made by earlier
 * runs or tests do not clash.
 */
package com.zaldavik;

import static com.zaldavik.AppRun.click;
import static com.zaldavik.AppRun.type;
import static com.zaldavik.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.zaldavik.backend.Backend;
import com.zaldavik.data.AdItem;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.utils.Dictionary;
import com.zaldavik.utils.GPUtils;
import com.zaldavik.views.BetterViewFlipper;
import com.zaldavik.views.MyAdsView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J14 to J16 from the login form that Manage ads > My ads shows a logged-out user. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
    /**
     * Set by loginForm; the tests read the manager's flipper to find the view on top.
     */
    private AdManagerActivity mManager;
    private BetterViewFlipper mFlipper;

    /**
     * The flipper's last child is the newest pushed view, such as the login or sign-up form.
     */
    private View top() {
        return mFlipper.getChildAt(mFlipper.getChildCount() - 1);
    }

    private View loginForm() {
        IBuyweSellActivity main = AppRun.start();
        // The watchlist tab hosts AdManagerActivity, whose flipper holds the My ads button.
        main.getTabHost().setCurrentTab(IBuyweSellActivity.TAB_WATCHLIST);
        mManager = AppRun.currentTab(main);
        mFlipper = (BetterViewFlipper) mManager.findViewById(R.id.WatchlistViewFlipper);
        click(mFlipper, R.id.BtnMyAds);
        return top();
    }

    private ListView myAds() {
        // Done when My ads is on top and its list has an adapter.
        waitFor("my ads", () -> top() instanceof MyAdsView
                && ((ListView) top().findViewById(R.id.ListViewMyAds)).getAdapter() != null);
        return (ListView) top().findViewById(R.id.ListViewMyAds);
    }

    private static String latestMessage() {
        // String.valueOf turns a missing message into the text null instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** J14: the backend checks email and password, sent over HTTPS; the user is kept for a later start. */
    @Test
    public void logInKeepsUserAndFailureNamesIt() {
        String email = "login" + System.nanoTime() + "@example.com";
        String userId = AppRun.signUp(email, "right");
        AppRun.placeAd(userId, "Login sofa", 1005, 1);

        View form = loginForm();
        type(form, R.id.username_edit, email);
        type(form, R.id.password_edit, "wrong");
        // A wrong password must leave the user logged out and show a dialog naming the email.
        click(form, R.id.btn_login_ok);
        waitFor("the failure dialog", () -> latestMessage().equals("Could not log in the user " + email));
        assertFalse(ApplicationState.getInstance().isLoggedIn());

        type(form, R.id.password_edit, "right");
        click(form, R.id.btn_login_ok);
        ListView ads = myAds();
        assertEquals("Login sofa", ((AdItem) ((Dictionary) ads.getAdapter().getItem(0)).getDictionaryItem()).mTitle);
        assertEquals(userId, ApplicationState.getInstance().mUserID);
        // The backend's passwordsInPlainText list must stay empty after both attempts.
        assertEquals(List.of(), AppRun.backend().passwordsInPlainText);

        // A second launch runs newProcess, so only stored login data can keep the user logged in;
        // the stored password is the MD5 of the typed one.
        AppRun.start();
        assertTrue(ApplicationState.getInstance().isLoggedIn());
        assertEquals(email, ApplicationState.getInstance().mUserEmail);
        assertEquals(GPUtils.computeMD5Hash("right"), ApplicationState.getInstance().mUserPasswordMD5);
    }

    /**
     * J15: the terms must be ticked; a known email is refused, and so is any while the backend is
     * out of reach; a new one signs up over HTTPS and logs in.
     */
    @Test
    public void signUpNeedsTermsAndANewEmail() {
        Backend backend = AppRun.backend();
        String known = "known" + System.nanoTime() + "@example.com";
        AppRun.signUp(known, "pw");
        String email = "signup" + System.nanoTime() + "@example.com";
        click(loginForm(), R.id.btn_signup);
        View form = top();
        type(form, R.id.firstname_edit, "Sara");
        type(form, R.id.lastname_edit, "Berg");
        type(form, R.id.password_edit, "pw");
        type(form, R.id.email_edit, known);
        type(form, R.id.phone_edit, "0701112233");
        click(form, R.id.btn_signup_ok);
        // Unticked terms give the refusal dialog at once, without waiting.
        assertEquals("You have to accept the terms to sign up.", latestMessage());

        // The user count before the retry shows that a refused sign-up stores nobody.
        int users = backend.users.size();
        ((CheckBox) form.findViewById(R.id.CheckBoxTerms)).setChecked(true);
        click(form, R.id.btn_signup_ok);
        waitFor("the refusal", () -> latestMessage().equals("Could not log in the user " + known));
        assertEquals(users, backend.users.size());
        assertFalse(ApplicationState.getInstance().isLoggedIn());

        type(form, R.id.email_edit, email);
        // With the backend down the sign-up must fail the same way; finally turns it back on even
        // when the wait fails, since later tests share the backend.
        backend.down = true;
        try {
            click(form, R.id.btn_signup_ok);
            waitFor("the failure", () -> latestMessage().equals("Could not log in the user " + email));
        } finally {
            backend.down = false;
        }
        click(form, R.id.btn_signup_ok);
        // Success is My ads on top with no dialog showing, since the new user has no ads.
        waitFor("the user's (empty) ad list", () -> top() instanceof MyAdsView
                && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Sara", backend.findUser(email).firstName);
        // The backend stores the MD5 of the password, matching what the app sends.
        assertEquals(GPUtils.computeMD5Hash("pw"), backend.findUser(email).passMd5);
        assertTrue(ApplicationState.getInstance().isLoggedIn());
        assertEquals("Sara Berg", ApplicationState.getInstance().mUserName);
        assertEquals(List.of(), backend.passwordsInPlainText);
    }

    /** J16: the Facebook stand-in signs in, the backend's openID login finds the user, its ads list. */
    @Test
    public void facebookLogInListsTheUsersAds() {
        // The openID call is posted first so that the user exists and an ad can be placed for it.
        String answer = AppRun.post("openID.php", "email", Facebook.STAND_IN_EMAIL, "first_name", "Stand", "last_name", "In");
        String userId = AppRun.backend().findUser(Facebook.STAND_IN_EMAIL).id;
        // The answer's id attribute begins with the user's id followed by %2C.
        assertTrue(answer.contains("id=\"" + userId + "%2C"));
        AppRun.placeAd(userId, "Facebook lamp", 1005, 1);

        // The btn_login_facebook button must end on My ads listing the placed ad under the same
        // user id.
        click(loginForm(), R.id.btn_login_facebook);
        ListView ads = myAds();
        assertEquals("Facebook lamp", ((AdItem) ((Dictionary) ads.getAdapter().getItem(0)).getDictionaryItem()).mTitle);
        assertEquals(userId, ApplicationState.getInstance().mUserID);
        assertEquals("Stand In", ApplicationState.getInstance().mUserName);
    }
}
