/*
 * Tests PIN recovery by mail: the lock screen asks for a recovery address, an account is picked, a
 * token comes through GoogleAuthUtil from AccountManager, and GmailStandIn saves the sent message
 * in a temporary folder. The six-digit code read back from that file is then typed to reach PIN
 * change as a verified user.
 */
package com.VelriRen.security.app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.VelriRen.security.app.lock.fragments.PINChangeFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import gmail.GmailStandIn;

public class RecoveryTest extends AppTest {

    /**
     * The token is stored under this exact scope string, and the app's lookup finds it only if it
     * asks for the same scopes.
     */
    private static final String SCOPES = "oauth2:https://www.googleapis.com/auth/plus.me "
            + "https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/gmail.compose";
    /**
     * The type must be com.google, the type GoogleAuthUtil gives the Account it builds.
     */
    private final Account account = new Account("me@gmail.com", "com.google");

    @Rule
    public TemporaryFolder sent = new TemporaryFolder();

    @Before
    public void addAccount() {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
    }

    /**
     * Presses OK on the newest dialog and runs the work that press queued.
     */
    private static AlertDialog okLatestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        return dialog;
    }

    /**
     * Switches the lock screen to recovery and presses send; the account is picked when asked.
     */
    private void send() {
        setPIN("1234");
        start();
        click(R.id.btnRecover);
        idle(500);
        click(R.id.btnChangeMethod);
    }

    /**
     * Answers the account chooser that was started for a result with this account's name, as if
     * the user had picked it.
     */
    private void pickAccount() {
        okLatestDialog();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
        idle(0);
    }

    @Test
    public void mailedPinOpensChangePinAsAVerifiedUser() throws Exception {
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(account, SCOPES, "token");
        // The mail server listens only inside this block; the saved file is checked after the
        // server is closed.
        try (GmailStandIn gmail = new GmailStandIn(sent.getRoot())) {
            send();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(ask).getView()).setText("me at example");
            okLatestDialog();
            assertEquals(main.getString(R.string.notemail), toast());
            ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("me@example.com");
            okLatestDialog();
            assertEquals("me@example.com", p.getString("PINRECOVERY"));
            pickAccount();
        }
        assertEquals(main.getString(R.string.sentto) + "me@example.com", toast());
        File[] mails = sent.getRoot().listFiles();
        assertEquals(1, mails.length);
        // A single .eml file means one message was sent; the six digits after the body text are
        // the code.
        Matcher pin = Pattern.compile(main.getString(R.string.body) + "(\\d{6})")
                .matcher(new String(Files.readAllBytes(mails[0].toPath())));
        assertTrue(pin.find());
        type("000000", true);
        assertEquals(main.getString(R.string.wrng), toast());
        type(pin.group(1), true);
        assertTrue(((PINChangeFragment) top()).isCorrectUser);
    }

    @Test
    public void withoutATokenNothingIsSent() {
        p.setString("me@example.com", "PINRECOVERY");
        // With the address already stored, no address dialog comes before the account is picked.
        send();
        pickAccount();
        // No token was set, so nothing is mailed, and a code typed afterwards is refused with the
        // request toast.
        assertEquals(main.getString(R.string.sendingerror), toast());
        type("123456", true);
        assertEquals(main.getString(R.string.request), toast());
    }
}
