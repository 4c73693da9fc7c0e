/*
 * Robolectric tests that drive the account flows through the real screens. They cover sign-in, a
 * wrong password, a forgotten password, sign-up, e-mail confirmation, a refused token, and
 * profile, password and bank edits. They also cover cancelling the terms and failed social
 * sign-ins. Each test reaches its screen through openLogin or openAccount, clicks views, then
 * polls with Host.waitFor until the expected text or stored value appears before asserting. The
 * host rule exposes a back-end store that the tests edit beforehand and check afterwards.
 * waitForStart consumes started intents in order, so screens must be awaited in the order they
 * open.
 */
package fr.drasaria.beamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import fr.drasaria.android.prixing.HomeActivity;
import fr.drasaria.android.prixing.LoginActivity;
import fr.drasaria.android.prixing.SignUpActivity;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.type.User;
import fr.drasaria.beamy.twitter.TwitterLoginActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own rule and back-end
     * store.
     */
    @Rule
    public Host host = new Host();

    @Test
    public void signInFromTheMenuShowsTheUserInTheMenu() throws Exception {
        LoginActivity login = openLogin();
        // Connect is clicked once before the fields are typed and once after settling. Only the
        // second click carries the credentials.
        login.findViewById(R.id.btn_connect).performClick();
        Host.settle();
        ((EditText) login.findViewById(R.id.email)).setText("claire@example.org");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.btn_connect).performClick();

        // A successful sign-in ends on the home screen. The jobs are run and the UI settled before
        // the menu is read.
        HomeActivity home = waitForStart(HomeActivity.class);
        Host.runJobs();
        Host.settle();

        assertFalse(UserManager.get(home).isAnonymous());
        // The menu shows the stored user's first name, not the e-mail that was typed.
        assertEquals("Claire", ((TextView) home.findViewById(R.id.app_menu_user_text)).getText().toString());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStaysSignedOut() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.btn_connect).performClick();
        Host.settle();
        ((EditText) login.findViewById(R.id.email)).setText("claire@example.org");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.btn_connect).performClick();

        // The error is read from the crouton view of the screen's host, polled until the server's
        // message appears.
        TextView crouton = login.getRootView().getHost().getCroutonView();
        Host.waitFor(() -> crouton.getText().toString().equals("Wrong e-mail or password."));
        assertEquals("Wrong e-mail or password.", crouton.getText().toString());
        assertTrue(UserManager.get(login).isAnonymous());
        // A failed sign-in must leave both an anonymous user and no access token on the API
        // object.
        assertEquals(null, PrixingApplication.getInstance().getApi().getAccessToken());
    }

    @Test
    public void aForgottenPasswordSendsTheLinkToTheEmailOfTheForm() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.btn_connect).performClick();
        Host.settle();
        ((EditText) login.findViewById(R.id.email)).setText("claire@example.org");
        // The forgotten-password form is expected to take the e-mail already typed on the sign-in
        // screen. Its positive button sends the request.
        login.findViewById(R.id.btn_forgotten_password).performClick();
        Host.settle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // nextQuestion passes over the form and any progress dialog, so the message read is the
        // confirmation naming the address.
        assertEquals("A link to choose a new password was sent to claire@example.org.",
                shadowOf(nextQuestion(form)).getMessage().toString());
    }

    @Test
    public void signUpStoresTheUserAndSignsInWithTheProfileShowingTheirName() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.btn_sign_up).performClick();
        // The sign-up screen is built from the intent the sign-in screen started.
        SignUpActivity signUp = waitForStart(SignUpActivity.class);
        ((EditText) signUp.findViewById(R.id.first_name)).setText("Paul");
        ((EditText) signUp.findViewById(R.id.last_name)).setText("Durand");
        ((EditText) signUp.findViewById(R.id.email)).setText("paul@example.org");
        ((EditText) signUp.findViewById(R.id.password)).setText("pa55word");
        ((EditText) signUp.findViewById(R.id.zipcode)).setText("69001");
        ((EditText) signUp.findViewById(R.id.city)).setText("Lyon");
        ((CheckBox) signUp.findViewById(R.id.terms_of_use)).setChecked(true);
        signUp.findViewById(R.id.sign_up).performClick();

        HomeActivity home = waitForStart(HomeActivity.class);
        Host.runJobs();
        Host.settle();

        // The back end stored the new user under the typed e-mail. Its token must be the one the
        // API now holds, which shows that sign-up also signed the user in.
        JSONObject stored = host.backEnd.store.first("users", "email", "paul@example.org");
        assertEquals("Durand", stored.getString("last_name"));
        assertEquals(stored.getString("token"), PrixingApplication.getInstance().getApi().getAccessToken());
        assertEquals("Paul", ((TextView) home.findViewById(R.id.app_menu_user_text)).getText().toString());
        // The profile screen must read the same user, so its first-name field is checked as well.
        home.findViewById(R.id.btn_menu_my_profile).performClick();
        UserActivity account = waitForStart(UserActivity.class);
        Host.settle();
        assertEquals("Paul", ((EditText) account.findViewById(R.id.user_firstname)).getText().toString());
    }

    @Test
    public void askingForTheConfirmationEmailConfirmsTheUser() throws Exception {
        // User 2 is made unconfirmed before the account opens. The menu entry then leads to the
        // e-mail question read just after.
        host.backEnd.store.find("users", 2).put("email_confirmed", 0);
        UserActivity account = openAccount(true);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first positive answer asks for the e-mail. Confirming the next question must mark
        // the user confirmed in the store and in the app.
        nextQuestion(ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> UserManager.get(account).getUser().hasConfirmedEmail());

        assertEquals(1, host.backEnd.store.find("users", 2).getInt("email_confirmed"));
        assertTrue(UserManager.get(account).getUser().hasConfirmedEmail());
    }

    @Test
    public void aTokenThatTheServerRefusesOnTheProfileSignsTheUserOut() throws Exception {
        // The token is set before opening so that the app signs in with it. Changing it afterwards
        // makes the server refuse the token the app holds.
        host.backEnd.store.find("users", 2).put("email_confirmed", 0).put("token", "00000000-0000-4000-8000-000000000000");
        UserActivity account = openAccount(true);
        host.backEnd.store.find("users", 2).put("token", "11111111-0000-4000-8000-000000000000");
        // Declining the e-mail question leaves the profile screen calling the server with the
        // refused token. The app must then sign the user out and drop its token.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitFor(() -> UserManager.get(account).isAnonymous());

        assertTrue(UserManager.get(account).isAnonymous());
        assertEquals(null, PrixingApplication.getInstance().getApi().getAccessToken());
    }

    @Test
    public void profileChangesAreKeptAndShown() throws Exception {
        UserActivity account = openAccount(false);
        // The edit icon opens the profile form, and only the city is changed. The wait is on the
        // profile's city view, then the store is checked.
        account.findViewById(R.id.profile_edit_profile_image_view).performClick();
        ((EditText) account.findViewById(R.id.user_ville)).setText("Lyon");
        account.findViewById(R.id.user_button_ok).performClick();
        TextView city = (TextView) account.findViewById(R.id.profile_city_text_view);
        Host.waitFor(() -> city.getText().toString().equals("Lyon"));

        assertEquals("Lyon", host.backEnd.store.find("users", 2).getString("city"));
        assertEquals("Lyon", city.getText().toString());
    }

    @Test
    public void aPasswordChangeNeedsTheCurrentPassword() throws Exception {
        UserActivity account = openAccount(false);
        // A wrong current password, with matching new ones, must bring the crouton message and
        // leave the stored password unchanged. The same form is then sent again with the right
        // one.
        account.findViewById(R.id.profile_edit_pass_word_image_view).performClick();
        ((EditText) account.findViewById(R.id.user_pass1)).setText("guess");
        ((EditText) account.findViewById(R.id.user_pass2)).setText("n3wsecret");
        ((EditText) account.findViewById(R.id.user_pass3)).setText("n3wsecret");
        account.findViewById(R.id.change_password_button_ok).performClick();
        TextView crouton = account.getRootView().getHost().getCroutonView();
        Host.waitFor(() -> crouton.getText().toString().equals("Your current password is wrong."));
        assertEquals("Your current password is wrong.", crouton.getText().toString());
        assertEquals("secret", host.backEnd.store.find("users", 2).getString("password"));

        account.findViewById(R.id.profile_edit_pass_word_image_view).performClick();
        ((EditText) account.findViewById(R.id.user_pass1)).setText("secret");
        ((EditText) account.findViewById(R.id.user_pass2)).setText("n3wsecret");
        ((EditText) account.findViewById(R.id.user_pass3)).setText("n3wsecret");
        account.findViewById(R.id.change_password_button_ok).performClick();
        // Waits until the back end holds the new password.
        Host.waitFor(() -> "n3wsecret".equals(host.backEnd.store.find("users", 2).optString("password")));
        assertEquals("n3wsecret", host.backEnd.store.find("users", 2).getString("password"));
    }

    @Test
    public void theBankFormRefusesAWrongIbanAndKeepsAValidOne() throws Exception {
        UserActivity account = openAccount(false);
        // The bank settings are on the second tab (index 1).
        Host.tapTab(account, 1);
        Host.settle();
        account.findViewById(R.id.full_iban_bank_text_view).performClick();
        ((EditText) account.findViewById(R.id.field_bic)).setText("BNPAFRPPXXX");
        EditText iban = (EditText) account.findViewById(R.id.field_iban);
        android.view.View ok = account.findViewById(R.id.change_bank_button_ok);
        // The two IBANs differ only in the last digit. The first must leave OK disabled and the
        // second must enable it, so the check runs as the text changes.
        iban.setText("FR76 3000 6000 0112 3456 7890 188");
        assertFalse(ok.isEnabled());

        iban.setText("FR76 3000 6000 0112 3456 7890 189");
        assertTrue(ok.isEnabled());
        ok.performClick();
        // Waits until the app's user holds the IBAN, then checks that the back end kept both the
        // IBAN and the BIC as typed.
        Host.waitFor(() -> "FR76 3000 6000 0112 3456 7890 189".equals(UserManager.get(account).getUser().getBankIban()));

        assertEquals("FR76 3000 6000 0112 3456 7890 189", host.backEnd.store.find("users", 2).getString("sepa_iban"));
        assertEquals("BNPAFRPPXXX", host.backEnd.store.find("users", 2).getString("sepa_bic"));
    }

    @Test
    public void aValidBankAccountTakesThePaymentBackFromPayPal() throws Exception {
        // User 2 starts on PayPal with a bank account already stored, so the bank box must start
        // unticked.
        host.backEnd.store.find("users", 2).put("payment_type", "paypal").put("email_paypal", "claire@example.org")
                .put("sepa_iban", "FR76 3000 6000 0112 3456 7890 189").put("sepa_bic", "BNPAFRPPXXX");
        UserActivity account = openAccount(false);
        Host.tapTab(account, 1);
        Host.settle();
        CheckBox bank = (CheckBox) account.findViewById(R.id.rib_check_box);
        assertFalse(bank.isChecked());
        // Ticking the box first asks for confirmation with the app's bank message. After the
        // positive answer the test waits for the box to be ticked and the payment type to be
        // stored as "rib".
        bank.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(account.getString(R.string.preferences_banque_message_rib), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(bank::isChecked);

        assertEquals("rib", host.backEnd.store.find("users", 2).getString("payment_type"));
        assertTrue(bank.isChecked());
    }

    @Test
    public void cancellingTheConditionsOfUseUnticksTheirBox() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.btn_sign_up).performClick();
        SignUpActivity signUp = waitForStart(SignUpActivity.class);
        CheckBox terms = (CheckBox) signUp.findViewById(R.id.terms_of_use);
        // The box is ticked first, so that cancelling the conditions can be seen to untick it.
        terms.setChecked(true);
        signUp.findViewById(R.id.cgu).performClick();
        Host.settle();
        // The conditions dialog is the first fragment of the support fragment manager. Its cancel
        // button must untick the box and remove the fragment.
        android.support.v4.app.DialogFragment conditions = (android.support.v4.app.DialogFragment)
                signUp.getSupportFragmentManager().getFragments().get(0);
        conditions.getDialog().findViewById(R.id.cancel).performClick();
        Host.settle();

        assertFalse(terms.isChecked());
        assertFalse(conditions.isAdded());
    }

    @Test
    public void twitterAndFacebookSignInsThatCannotBeReachedShowTheAppsFailureMessage() throws Exception {
        LoginActivity login = openLogin();
        TextView crouton = login.getRootView().getHost().getCroutonView();
        // The Twitter button's intent must resolve to TwitterLoginActivity. Building that activity
        // runs its onCreate, which reports a cancel with reason 1, hence the "cancelled" crouton.
        login.findViewById(R.id.btn_enter_with_twitter).performClick();
        Intent twitter = shadowOf(login).getNextStartedActivity();
        assertEquals(TwitterLoginActivity.class.getName(), login.getPackageManager().resolveActivity(twitter, 0).activityInfo.name);
        Robolectric.buildActivity(TwitterLoginActivity.class, twitter).setup();
        Host.settle();
        assertEquals("Twitter sign-in failed: cancelled.", crouton.getText().toString());

        // INTERNET is granted at install on a device; the SDK's sign-in page then fails to load.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        login.findViewById(R.id.btn_enter_with_facebook).performClick();
        ShadowActivity.IntentForResult facebook;
        // The Facebook button may start several activities, so the loop skips ahead to the one
        // that resolves to the SDK's login activity.
        do {
            facebook = shadowOf(login).getNextStartedActivityForResult();
        } while (!login.getPackageManager().resolveActivity(facebook.intent, 0).activityInfo.name.equals("com.facebook.LoginActivity"));
        ActivityController<com.facebook.LoginActivity> sdk = Robolectric.buildActivity(com.facebook.LoginActivity.class, facebook.intent);
        // The login screen is set as the calling activity so that the SDK activity has somewhere
        // to return its result.
        shadowOf(sdk.get()).setCallingActivity(login.getComponentName());
        sdk.setup();
        WebView page = AroundStartTest.findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // A host-lookup error on the SDK's web page ends the SDK sign-in with a failure. Its
        // result code and intent are then passed to the login screen by hand.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
                shadowOf(page).getLastLoadedUrl());
        shadowOf(login).receiveResult(facebook.intent, shadowOf(sdk.get()).getResultCode(), shadowOf(sdk.get()).getResultIntent());
        Host.settle();

        // The crouton carries the web error's description, and the user stays signed out.
        assertEquals("Facebook sign-in failed: net::ERR_NAME_NOT_RESOLVED", crouton.getText().toString());
        assertTrue(UserManager.get(login).isAnonymous());
    }

    /** The stored user signed in with the token that the server holds, then the menu's account entry. */
    private UserActivity openAccount(boolean toConfirmTheEmail) throws Exception {
        // The stored JSON is copied through its string form, so the User built here shares no
        // object with the store the tests later edit.
        JSONObject stored = host.backEnd.store.find("users", 2);
        UserManager.get(RuntimeEnvironment.getApplication()).login(new User(new JSONObject(stored.toString())), false);
        // The API token is taken from the store, so the server accepts the app's requests until a
        // test changes it.
        PrixingApplication.getInstance().getApi().setAccessToken(stored.getString("token"));
        // Home is launched after sign-in, so the menu shows the signed-in entries. The flag picks
        // the e-mail confirmation entry or the profile entry.
        Activity home = StartTest.Launcher.launch();
        Host.runJobs();
        home.findViewById(toConfirmTheEmail ? R.id.btn_menu_valid_email : R.id.btn_menu_my_profile).performClick();
        UserActivity account = waitForStart(UserActivity.class);
        Host.settle();
        return account;
    }

    /** Waits for the next question that the screen asks, past the one given and the progress dialogs. */
    private static AlertDialog nextQuestion(AlertDialog asked) throws InterruptedException {
        // ProgressDialog extends AlertDialog, so without the instanceof test a progress dialog
        // shown during a request would be taken as the next question.
        Host.waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != asked && !(latest instanceof ProgressDialog) && latest.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** From the home screen's menu, "My profile" as an anonymous user: the account hands over to the sign-in. */
    static LoginActivity openLogin() throws Exception {
        // Launches home as an anonymous user and opens the profile entry. The account screen is
        // consumed first, then the sign-in screen it started.
        Activity home = StartTest.Launcher.launch();
        Host.runJobs();
        home.findViewById(R.id.btn_menu_my_profile).performClick();
        Host.settle();
        // The account screen must be finishing, which shows it handed over instead of staying open
        // for an anonymous user.
        assertTrue(waitForStart(UserActivity.class).isFinishing());
        return waitForStart(LoginActivity.class);
    }

    /** Waits until the program starts the given screen, and passes over the others that it starts. */
    static <T extends Activity> T waitForStart(Class<T> screen) throws InterruptedException {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // A one-element array, because a lambda cannot assign a local variable but can set an
        // array slot.
        Intent[] started = new Intent[1];
        Host.waitFor(() -> {
            // Drains started intents until the wanted screen's intent turns up. Intents without a
            // component, or for other screens, are dropped and cannot be awaited later.
            for (Intent next; started[0] == null && (next = application.getNextStartedActivity()) != null;) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        // The screen is built from the found intent and taken through setup, so its extras reach
        // onCreate.
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }
}
