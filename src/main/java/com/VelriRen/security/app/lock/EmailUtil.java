/*
 * Emails a PIN from the user's Google account through the Gmail API. The calls must come in order:
 * showGoogleAccountPicker opens the chooser, and handleOnActivityResult stores the picked name in
 * accountName. getToken then fetches an OAuth token for SCOPES into token, and sendMail builds a
 * MIME message from those two fields and posts it. Every send step catches its own exceptions and
 * reports failure only as a false return, with a printed stack trace or a log line.
 */
package com.VelriRen.security.app.lock;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.Gmail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailUtil {

	private static final String G_PLUS_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.me";
	private static final String USERINFO_SCOPE = "https://www.googleapis.com/auth/userinfo.profile";
	private static final String USER_GMAIL_COMPOSE = "https://www.googleapis.com/auth/gmail.compose";
	/**
	 * The three scopes are joined with spaces behind a single "oauth2:" prefix, the form
	 * GoogleAuthUtil.getToken expects for a multi-scope token request.
	 */
	private static final String SCOPES = G_PLUS_SCOPE + " " + USERINFO_SCOPE
			+ " " + USER_GMAIL_COMPOSE;

	/**
	 * Checked again in handleOnActivityResult, so the host fragment must forward its
	 * onActivityResult to that method for the pick to be recorded.
	 */
	private static final int PICK_ACCOUNT_REQUEST = 798;
	Context context;
	String accountName;
	AppParameters p;
	private String TAG = "EmailConfiguration";
	/**
	 * Written only by a successful getToken and read by sendMail, so a send before a token is
	 * fetched goes out with the initial value.
	 */
	private String token = "";

	public EmailUtil(Context cont) {
		context = cont;
		p = new AppParameters(context);
	}

	/**
	 * Only shows a toast reporting whether Play services answer SUCCESS; nothing else in this
	 * class depends on the check.
	 */
	public void check() {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)
			Toast.makeText(context, context.getString(R.string.ggl),
					Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(context, context.getString(R.string.ggl2),
					Toast.LENGTH_SHORT).show();
	}

	public void showGoogleAccountPicker(Fragment f) {
		// The chooser is limited to Google accounts, and the true argument forces it to appear
		// even when only one account exists.
		Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null,
				new String[] { GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE }, true,
				null, null, null, null);

		// Started from the fragment so the result reaches that fragment's onActivityResult rather
		// than the activity's.
		f.startActivityForResult(googlePicker, PICK_ACCOUNT_REQUEST);
	}

	public void handleOnActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A cancelled pick leaves accountName unchanged.
		if (requestCode == PICK_ACCOUNT_REQUEST && resultCode == Activity.RESULT_OK) {
			accountName = data
					.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			Log.d(TAG, "Account Name=" + accountName);
		}
	}

	/**
	 * Makes a blocking network request, which GoogleAuthUtil rejects on the main thread. Returns
	 * true only when a token was stored. On a recoverable error it launches the consent screen
	 * under request 1232 and returns false, so the caller has to call again after the user
	 * approves.
	 */
	public boolean getToken(Fragment f) {
		try {

			token = GoogleAuthUtil.getToken(context, accountName, SCOPES);
			Log.d(TAG, "token received");
			return true;
		} catch (UserRecoverableAuthException userAuthEx) {
			// Start the user recoverable action using the intent returned by
			// getIntent()
			f.startActivityForResult(userAuthEx.getIntent(), 1232);
			Log.d(TAG, "Multiple approval attempts");
		} catch (IOException e) {
			// network or server error
			Log.e(TAG, "No response from authorization server.");

		} catch (GoogleAuthException fatalAuthEx) {
			// Some other type of unrecoverable exception has occurred.
			Log.e(TAG, "Fatal Authorization Exception " + fatalAuthEx.getMessage());
		}
		return false;
	}

	/**
	 * The subject comes from R.string.ttl and the body is R.string.body with the PIN appended. A
	 * MessagingException while building the message yields false.
	 */
	public boolean sendMail(String recipeint, String pin) {
		boolean sent = false;
		try {
			sent = sendEmail(token, context.getString(R.string.ttl),
					context.getString(R.string.body) + pin, recipeint);
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return sent;
	}

	boolean sendEmail(String token, String title, String body, String recipent)
			throws MessagingException {

		boolean result = false;
		// The stored access token is wrapped as a credential, so the Gmail client sends it on each
		// request without refreshing it.
		GoogleCredential credential = new GoogleCredential()
				.setAccessToken(token);
		HttpTransport httpTransport = null;
		try {
			httpTransport = new NetHttpTransport();
		} catch (Exception e) {
			e.printStackTrace();
		}
		JsonFactory jsonFactory = new JacksonFactory();
		// Gets an authorized Gmail service
		Gmail gmailClient = new Gmail.Builder(httpTransport, jsonFactory,
				credential).build();
		// The sender is accountName, so the picker result must already have been handled.
		MimeMessage m = createEmail(accountName, title, body, recipent);
		try {
			result = sendMessage(gmailClient, accountName, m);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public MimeMessage createEmail(String from, String subject,
			String bodyText, String reciepent) throws MessagingException {

		Properties props = new Properties();
		// The session only serves to build the message locally; no mail transport is opened,
		// because delivery goes through the Gmail API.
		Session session = Session.getDefaultInstance(props, null);

		MimeMessage email = new MimeMessage(session);

		email.setFrom(new InternetAddress(from));
		// This overload parses the string as a comma-separated address list, so one call can add
		// several recipients.
		email.addRecipients(javax.mail.Message.RecipientType.TO, reciepent);
		email.setSubject(subject);
		email.setText(bodyText);
		return email;
	}

	public boolean sendMessage(Gmail service, String userId,
			MimeMessage emailContent) throws MessagingException, IOException {

		boolean result = false;
		try {
			com.google.api.services.gmail.model.Message message = createMessageWithEmail(emailContent);
			// userId is the account's address, which the Gmail API accepts in place of "me". Any
			// failure is caught here, leaving result false.
			message = service.users().messages().send(userId, message)
					.execute();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Serialises the full MIME message to bytes and stores it base64url-encoded in the raw field,
	 * the form the Gmail send call reads.
	 */
	public static com.google.api.services.gmail.model.Message createMessageWithEmail(
			MimeMessage email) throws MessagingException, IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		email.writeTo(baos);
		String encodedEmail = Base64.encodeBase64URLSafeString(baos
				.toByteArray());
		com.google.api.services.gmail.model.Message message = new com.google.api.services.gmail.model.Message();
		message.setRaw(encodedEmail);
		return message;
	}

}
