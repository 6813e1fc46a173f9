package com.jalvivio.client.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.api.exception.PxUniquenessException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.json.AccountFieldsJSON;
import com.jalvivio.client.android.json.AccountInformationJSON;
import com.jalvivio.client.android.json.Address2JSON;
import com.jalvivio.client.android.json.AddressJSON;
import com.jalvivio.client.android.json.EnrollmentConfigJSON;
import com.jalvivio.client.android.json.GuestAuthenticationFieldsJSON;
import com.jalvivio.client.android.json.PaymentConfigJSON;
import com.jalvivio.client.android.json.PaymentMethodJSON;
import com.jalvivio.client.android.json.StoreJSON;
import com.jalvivio.client.android.json.UserFieldsJSON;
import com.jalvivio.client.android.util.TokenInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JalvivioAPI over HTTP. Each call POSTs a JSON object to BASE + name, BASE being the server
 * picked in the settings (default SharedPreferences key "server_key"), and reads a JSON object
 * back; calls for the signed-in card send its access token as a Bearer token, renewed first with the
 * card's refresh token once it has expired. Error replies
 * ({"error": code, ...}) become the Px* exceptions; a method that may not throw one wraps it,
 * like a transport failure, in a PxException with the same message.
 *
 * Only the tokens are kept here (the object goes into Bundles, so it holds no Context). The
 * saved cards (saved_cards, card_token_NUMBER), the SSO refresh token got for each card
 * (sso_token_NUMBER), the default card (default_card) and the short card number of the last
 * check-in at each store (short_card_STORECODE) live in the default
 * SharedPreferences of the Context each call gets.
 */
public class JalvivioHttpAPI implements JalvivioAPI {

	private static final long serialVersionUID = 3482113720586541737L;
	private static final String SAVED_CARDS = "saved_cards";
	private static final String CARD_TOKEN = "card_token_";
	private static final String SSO_TOKEN = "sso_token_";
	private static final String DEFAULT_CARD = "default_card";
	private static final String SHORT_CARD = "short_card_";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/** Null until a card is signed in. */
	private TokenInfo tokenInfo;

	public JalvivioHttpAPI() {
	}

	@Override
	public AccountInformation signIn(Context context, String cardTemplateCode, GuestAuthenticationFields guestFields)
			throws IOException, PxException, PxInvalidTokenException, PxInvalidInputsException, PxInsufficientTokenScopeException, PxInsufficientAuthInfoException {
		try {
			JSONObject body = new JSONObject().put("cardTemplateCode", cardTemplateCode)
					.put("fields", GuestAuthenticationFieldsJSON.toJSON(guestFields));
			return signedIn(context, call(context, "signIn", body, false));
		} catch (PxUniquenessException | PxAlreadyCheckedInException | JSONException e) {
			throw px(e);
		}
	}

	/**
	 * Also remembers the short card number for the store, on success and when already checked in.
	 */
	@Override
	public CheckinReply checkIn(Context context, Store store) throws IOException, PxException, PxAlreadyCheckedInException, PxInvalidTokenException {
		try {
			JSONObject reply = call(context, "checkIn", new JSONObject().put("storeCode", store.getCode()), true);
			CheckinReply checkin = new CheckinReply();
			checkin.setShortCardNumber(string(reply, "shortCardNumber"));
			checkin.setExpirationTime(string(reply, "expirationTime"));
			prefs(context).edit().putString(SHORT_CARD + store.getCode(), checkin.getShortCardNumber()).commit();
			return checkin;
		} catch (PxAlreadyCheckedInException e) {
			prefs(context).edit().putString(SHORT_CARD + store.getCode(), e.getShortCardNumber()).commit();
			throw e;
		} catch (PxInvalidInputsException | PxUniquenessException | PxInsufficientAuthInfoException | PxInsufficientTokenScopeException | JSONException e) {
			throw px(e);
		}
	}

	/**
	 * Makes the signed-in card the default card; does nothing when no card is signed in.
	 */
	@Override
	public void updateDefaultIdentity(Context context) {
		if (getCardNumber() != null) {
			prefs(context).edit().putString(DEFAULT_CARD, getCardNumber()).commit();
		}
	}

	/**
	 * Signs in again with the refresh token saved for the card; a card without one, or whose
	 * token the server refuses, gives PxInvalidTokenException.
	 */
	@Override
	public AccountInformation signInWithExistingCard(Context context, String cardNumber)
			throws PxException, IOException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		String refreshToken = prefs(context).getString(CARD_TOKEN + cardNumber, null);
		if (refreshToken == null) {
			throw new PxInvalidTokenException();
		}
		try {
			return signedIn(context, call(context, "refresh", new JSONObject().put("refreshToken", refreshToken), false));
		} catch (PxInvalidInputsException | PxUniquenessException | PxInsufficientAuthInfoException | PxAlreadyCheckedInException | JSONException e) {
			throw px(e);
		}
	}

	/**
	 * Gets a token of the SSO service for the user named in guestFields and keeps its refresh
	 * token with the signed-in card for ssoAccessToken. The client stays signed in with its own token.
	 */
	@Override
	public TokenInfo signInSSO(Context context, String cardTemplateCode, GuestAuthenticationFields guestFields, String clientId, String clientSecret, String scope)
			throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException, PxInsufficientAuthInfoException, PxInvalidInputsException {
		try {
			JSONObject body = new JSONObject().put("cardTemplateCode", cardTemplateCode)
					.put("fields", GuestAuthenticationFieldsJSON.toJSON(guestFields))
					.put("clientId", clientId).put("clientSecret", clientSecret).put("scope", scope);
			JSONObject reply = call(context, "sso/signIn", body, false);
			TokenInfo sso = token(reply, guestFields == null ? null : guestFields.getUsername(), getCardNumber());
			prefs(context).edit().putString(SSO_TOKEN + getCardNumber(), sso.getRefreshToken()).commit();
			return sso;
		} catch (PxUniquenessException | PxAlreadyCheckedInException | JSONException e) {
			throw px(e);
		}
	}

	/**
	 * Uses the SSO refresh token kept with the signed-in card; a card without one gives
	 * PxInvalidTokenException.
	 */
	@Override
	public String ssoAccessToken(Context context, String printedCardNumber, String clientId, String clientSecret)
			throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
		String ssoRefreshToken = prefs(context).getString(SSO_TOKEN + getCardNumber(), null);
		if (ssoRefreshToken == null) {
			throw new PxInvalidTokenException();
		}
		try {
			JSONObject body = new JSONObject().put("refreshToken", ssoRefreshToken).put("clientId", clientId)
					.put("clientSecret", clientSecret).put("printedCardNumber", printedCardNumber);
			return string(call(context, "sso/accessToken", body, false), "accessToken");
		} catch (PxInvalidInputsException | PxUniquenessException | PxInsufficientAuthInfoException | PxAlreadyCheckedInException | JSONException e) {
			throw px(e);
		}
	}

	@Override
	public AccountInformation getAccountInformation(Context context) throws IOException, PxException, PxInvalidTokenException {
		try {
			return AccountInformationJSON.fromJSON(call(context, "accountInformation", new JSONObject(), true));
		} catch (PxInvalidInputsException | PxUniquenessException | PxInsufficientAuthInfoException | PxInsufficientTokenScopeException | PxAlreadyCheckedInException | JSONException e) {
			throw px(e);
		}
	}

	@Override
	public EnrollmentConfig getEnrollmentConfig(Context context, String cardTemplateCode) throws IOException, PxException, PxInvalidTokenException {
		try {
			return EnrollmentConfigJSON.fromJSON(call(context, "enrollmentConfig", new JSONObject().put("cardTemplateCode", cardTemplateCode), false));
		} catch (PxInvalidInputsException | PxUniquenessException | PxInsufficientAuthInfoException | PxInsufficientTokenScopeException | PxAlreadyCheckedInException | JSONException e) {
			throw px(e);
		}
	}

	@Override
	public UserInformation getUserInformation(Context context, String username) throws IOException, PxException, PxInvalidTokenException {
		try {
			JSONObject reply = call(context, "userInformation", new JSONObject().put("username", username), true);
			UserInformation info = new UserInformation();
			JSONObject fields = reply.optJSONObject("fields");
			info.setFields(fields == null ? null : UserFieldsJSON.fromJSON(fields));
			return info;
		} catch (PxInvalidInputsException | PxUniquenessException | PxInsufficientAuthInfoException | PxInsufficientTokenScopeException | PxAlreadyCheckedInException | JSONException e) {
			throw px(e);
		}
	}

	/**
	 * Replaces the user's external accounts. The signed-in card's own token is sent; the
	 * accessToken argument is not used.
	 */
	@Override
	public void editExternalAccounts(Context context, String accessToken, String username, List<ExternalAccount> accounts)
			throws PxException, PxInsufficientTokenScopeException, IOException, PxInvalidTokenException {
		try {
			JSONArray array = new JSONArray();
			if (accounts != null) {
				for (ExternalAccount account : accounts) {
					array.put(new JSONObject().put("system", account.getSystem()).put("accountId", account.getAccountId()));
				}
			}
			call(context, "externalAccounts", new JSONObject().put("username", username).put("accounts", array), true);
		} catch (PxInvalidInputsException | PxUniquenessException | PxInsufficientAuthInfoException | PxAlreadyCheckedInException | JSONException e) {
			throw px(e);
		}
	}

	/**
	 * Registers the signed-in card to a new user; the client then carries that username.
	 * Returns the card's printed number.
	 */
	@Override
	public String register(Context context, UserFields userFields, AccountFields accountFields, List<String> uniqueFields)
			throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException {
		try {
			JSONObject body = new JSONObject().put("user", UserFieldsJSON.toJSON(userFields))
					.put("account", AccountFieldsJSON.toJSON(accountFields)).put("uniqueFields", strings(uniqueFields));
			String card = string(call(context, "register", body, true), "printedCardNumber");
			if (tokenInfo != null && userFields != null) {
				tokenInfo = new TokenInfo(tokenInfo.getAccessToken(), tokenInfo.getRefreshToken(), tokenInfo.getExpiry(),
						userFields.getUsername(), tokenInfo.getPrintedCardNumber());
			}
			return card;
		} catch (PxInsufficientAuthInfoException | PxInsufficientTokenScopeException | PxAlreadyCheckedInException | JSONException e) {
			throw px(e);
		}
	}

	/**
	 * Creates a user with a new registered card and signs that card in (and saves it). Returns
	 * the new card's printed number.
	 */
	@Override
	public String createAndRegister(Context context, UserFields userFields, AccountFields accountFields, List<String> uniqueFields, String cardTemplateCode)
			throws IOException, PxException, PxUniquenessException, PxInvalidInputsException, PxInvalidTokenException {
		try {
			JSONObject body = new JSONObject().put("cardTemplateCode", cardTemplateCode)
					.put("user", UserFieldsJSON.toJSON(userFields)).put("account", AccountFieldsJSON.toJSON(accountFields))
					.put("uniqueFields", strings(uniqueFields));
			signedIn(context, call(context, "createAndRegister", body, false));
			return getCardNumber();
		} catch (PxInsufficientAuthInfoException | PxInsufficientTokenScopeException | PxAlreadyCheckedInException | JSONException e) {
			throw px(e);
		}
	}

	/**
	 * Returns the address the verification mail went to.
	 */
	@Override
	public String sendVerificationEmail(Context context, String username) throws IOException, PxException, PxInvalidTokenException {
		try {
			return string(call(context, "verificationEmail", new JSONObject().put("username", username), true), "email");
		} catch (PxInvalidInputsException | PxUniquenessException | PxInsufficientAuthInfoException | PxInsufficientTokenScopeException | PxAlreadyCheckedInException | JSONException e) {
			throw px(e);
		}
	}

	/**
	 * usernameOrEmail may be the username or the email address of the card's user.
	 */
	@Override
	public ResetPasswordReply resetPassword(Context context, String printedCardNumber, String usernameOrEmail, String verificationCode)
			throws IOException, PxException, PxInvalidInputsException {
		try {
			JSONObject body = new JSONObject().put("printedCardNumber", printedCardNumber).put("username", usernameOrEmail)
					.put("verificationCode", verificationCode);
			ResetPasswordReply reply = new ResetPasswordReply();
			reply.setEmail(string(call(context, "resetPassword", body, false), "email"));
			return reply;
		} catch (PxInvalidTokenException | PxUniquenessException | PxInsufficientAuthInfoException | PxInsufficientTokenScopeException | PxAlreadyCheckedInException | JSONException e) {
			throw px(e);
		}
	}

	/**
	 * Stores within range miles (any distance when null), nearest first, at most maxLocations
	 * of them (all when null).
	 */
	@Override
	public List<Store> nearbyLocations(Context context, double latitude, double longitude, Double range, Integer maxLocations) throws IOException, PxException {
		try {
			JSONObject body = new JSONObject().put("latitude", latitude).put("longitude", longitude)
					.put("range", range).put("maxLocations", maxLocations);
			return StoreJSON.listFromJSON(call(context, "nearbyLocations", body, false));
		} catch (PxInvalidTokenException | PxInvalidInputsException | PxUniquenessException | PxInsufficientAuthInfoException | PxInsufficientTokenScopeException | PxAlreadyCheckedInException | JSONException e) {
			throw px(e);
		}
	}

	@Override
	public List<Store> getStoresByStoreGroup(Context context, String storeGroupId) throws PxException {
		try {
			return StoreJSON.listFromJSON(call(context, "storesByGroup", new JSONObject().put("storeGroup", storeGroupId), false));
		} catch (Exception e) {
			throw px(e);
		}
	}

	/**
	 * Returns the reply {"messages": [{"id", "date", "message"}, ...]}.
	 */
	@Override
	public JSONObject getMyMessages(Context context, String username) throws PxException {
		try {
			return call(context, "messages", new JSONObject().put("username", username), true);
		} catch (Exception e) {
			throw px(e);
		}
	}

	/**
	 * Returns the reply {"deleted": messageId}.
	 */
	@Override
	public JSONObject deleteMessage(Context context, String username, long messageId) throws PxException {
		try {
			return call(context, "deleteMessage", new JSONObject().put("username", username).put("messageId", messageId), true);
		} catch (Exception e) {
			throw px(e);
		}
	}

	/**
	 * Returns the reply {"enabled": true, "amount", "triggerAmount"}.
	 */
	@Override
	public JSONObject autoRechargeEnabled(Context context, Double amount, Double triggerAmount, PaymentMethod paymentMethod, Address address) throws PxException {
		try {
			JSONObject body = new JSONObject().put("enabled", true).put("amount", amount).put("triggerAmount", triggerAmount)
					.put("paymentMethod", paymentMethod == null ? null : PaymentMethodJSON.toJSON(paymentMethod))
					.put("address", address == null ? null : AddressJSON.toJSON(address));
			return call(context, "autoRecharge", body, true);
		} catch (Exception e) {
			throw px(e);
		}
	}

	/**
	 * Turns auto-recharge off, whatever the flag says; returns the reply {"enabled": false, ...}.
	 */
	@Override
	public JSONObject autoRechargeDisable(Context context, Boolean enable) throws PxException {
		try {
			return call(context, "autoRecharge", new JSONObject().put("enabled", false), true);
		} catch (Exception e) {
			throw px(e);
		}
	}

	/**
	 * Returns the reply {"recharges": [{"amount", "date"}, ...]}.
	 */
	@Override
	public JSONObject rechargeHistory(Context context) throws PxException {
		try {
			return call(context, "rechargeHistory", new JSONObject(), true);
		} catch (Exception e) {
			throw px(e);
		}
	}

	@Override
	public PaymentConfig getPaymentConfig(Context context, String cardTemplateCode) throws PxException {
		try {
			return PaymentConfigJSON.fromJSON(call(context, "paymentConfig", new JSONObject().put("cardTemplateCode", cardTemplateCode), true));
		} catch (Exception e) {
			throw px(e);
		}
	}

	/**
	 * Returns the reply {"balance": the new stored value}.
	 */
	@Override
	public JSONObject recharge(Context context, Double amount, PaymentMethod paymentMethod, Address2 address) throws PxException, PxInvalidInputsException {
		try {
			JSONObject body = new JSONObject().put("amount", amount)
					.put("payment", PaymentMethodJSON.toJSON(paymentMethod)).put("address", Address2JSON.toJSON(address));
			return call(context, "recharge", body, true);
		} catch (PxInvalidInputsException e) {
			throw e;
		} catch (Exception e) {
			throw px(e);
		}
	}

	@Override
	public TokenInfo getTokenInfo() {
		return tokenInfo;
	}

	/**
	 * Returns the reply {"deleted": cardId}. The signed-in card's own token is sent; the
	 * accessToken argument is not used.
	 */
	@Override
	public JSONObject deleteSavedCreditCard(Context context, String cardId, String accessToken) throws PxException {
		try {
			return call(context, "deleteSavedCard", new JSONObject().put("cardId", cardId), true);
		} catch (Exception e) {
			throw px(e);
		}
	}

	@Override
	public boolean isSignedIn() {
		return tokenInfo != null;
	}

	/**
	 * Index in getSavedCards of the default card; without one, of the signed-in card, else of
	 * the last card saved; -1 when no card is saved.
	 */
	@Override
	public int getDefaultCardIndex(Context context) {
		List<String> cards = getSavedCards(context);
		int index = cards.indexOf(prefs(context).getString(DEFAULT_CARD, ""));
		if (index < 0) {
			index = cards.indexOf(getCardNumber());
		}
		return index < 0 ? cards.size() - 1 : index;
	}

	/**
	 * The card at getDefaultCardIndex, or null when no card is saved.
	 */
	@Override
	public String getDefaultCardNumber(Context context) {
		int index = getDefaultCardIndex(context);
		return index < 0 ? null : getSavedCards(context).get(index);
	}

	/**
	 * The printed numbers of the saved cards, in the order they were first signed in.
	 */
	@Override
	public List<String> getSavedCards(Context context) {
		List<String> cards = new ArrayList<String>();
		for (String card : prefs(context).getString(SAVED_CARDS, "").split(",")) {
			if (card.length() > 0) {
				cards.add(card);
			}
		}
		return cards;
	}

	@Override
	public boolean isCardSaved(Context context, String cardnumber) {
		return getSavedCards(context).contains(cardnumber);
	}

	/**
	 * Printed number of the signed-in card, or null.
	 */
	@Override
	public String getCardNumber() {
		return tokenInfo == null ? null : tokenInfo.getPrintedCardNumber();
	}

	/**
	 * Short card number of the last check-in at the store with this code, or null.
	 */
	@Override
	public String getShortCardNumberForLocation(Context context, String storeCode) {
		return prefs(context).getString(SHORT_CARD + storeCode, null);
	}

	@Override
	public boolean hasSavedCard(Context context) {
		return !getSavedCards(context).isEmpty();
	}

	/**
	 * Takes a {"token", "account"} reply: signs its card in and saves it with its refresh token.
	 */
	private AccountInformation signedIn(Context context, JSONObject reply) throws JSONException {
		AccountInformation account = AccountInformationJSON.fromJSON(reply.getJSONObject("account"));
		String card = account.getPrimaryCard() == null ? null : account.getPrimaryCard().getPrintedCardNumber();
		tokenInfo = token(reply.getJSONObject("token"), account.getUsername(), card);
		if (card != null && tokenInfo.getRefreshToken() != null) {
			List<String> cards = getSavedCards(context);
			if (!cards.contains(card)) {
				cards.add(card);
			}
			prefs(context).edit().putString(SAVED_CARDS, TextUtils.join(",", cards))
					.putString(CARD_TOKEN + card, tokenInfo.getRefreshToken()).commit();
		}
		return account;
	}

	private static TokenInfo token(JSONObject token, String username, String card) {
		long expiry = token.isNull("expiresIn") ? 0 : System.currentTimeMillis() + 1000 * token.optLong("expiresIn");
		return new TokenInfo(string(token, "accessToken"), string(token, "refreshToken"), expiry, username, card);
	}

	private static String string(JSONObject json, String name) {
		return json.isNull(name) ? null : json.optString(name);
	}

	private static JSONArray strings(List<String> list) {
		return list == null ? new JSONArray() : new JSONArray(list);
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * The exception as a PxException: itself if it is one, else a PxException with its message.
	 * Runtime exceptions (faults of the caller or of this class) are thrown on as they are.
	 */
	private static PxException px(Exception e) {
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		if (e instanceof PxException) {
			return (PxException) e;
		}
		PxException px = new PxException(e.getMessage());
		px.initCause(e);
		return px;
	}

	/**
	 * POSTs body to BASE + name and returns the JSON reply. A reply that is not JSON is an
	 * IOException, like a transport failure; an error reply throws through fail. With auth, an
	 * expired access token is first renewed as signInWithExistingCard does.
	 */
	private JSONObject call(Context context, String name, JSONObject body, boolean auth)
			throws IOException, PxException, PxInvalidTokenException, PxInvalidInputsException, PxUniquenessException,
			PxInsufficientAuthInfoException, PxInsufficientTokenScopeException, PxAlreadyCheckedInException {
		if (auth && tokenInfo != null && tokenInfo.getExpiry() != 0 && tokenInfo.getExpiry() <= System.currentTimeMillis()) {
			signInWithExistingCard(context, getCardNumber());
		}
		String base = prefs(context).getString("server_key", context.getString(R.string.server_selection_default));
		byte[] out = body.toString().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(base + name).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setRequestProperty("Accept", "application/json");
			if (auth && tokenInfo != null && tokenInfo.getAccessToken() != null) {
				connection.setRequestProperty("Authorization", "Bearer " + tokenInfo.getAccessToken());
			}
			OutputStream os = connection.getOutputStream();
			try {
				os.write(out);
			} finally {
				os.close();
			}
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null) {
				throw new IOException("HTTP " + status);
			}
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					text.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			JSONObject reply;
			try {
				reply = new JSONObject(text.toString("UTF-8"));
			} catch (JSONException e) {
				throw new IOException("HTTP " + status + ": reply is not JSON", e);
			}
			if (status != HttpURLConnection.HTTP_OK) {
				fail(status, reply);
			}
			return reply;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Throws the exception that the error reply {"error": code, ...} stands for.
	 */
	private static void fail(int status, JSONObject reply)
			throws PxException, PxInvalidTokenException, PxInvalidInputsException, PxUniquenessException,
			PxInsufficientAuthInfoException, PxInsufficientTokenScopeException, PxAlreadyCheckedInException {
		String code = reply.isNull("error") ? "HTTP " + status : reply.optString("error");
		if (code.equals("invalid_inputs")) {
			Map<String, List<String>> errors = new LinkedHashMap<String, List<String>>();
			JSONObject byField = reply.optJSONObject("errorsByField");
			if (byField != null) {
				JSONArray names = byField.names();
				for (int i = 0; names != null && i < names.length(); i++) {
					String field = names.optString(i);
					List<String> codes = new ArrayList<String>();
					JSONArray array = byField.optJSONArray(field);
					for (int j = 0; array != null && j < array.length(); j++) {
						codes.add(array.optString(j));
					}
					errors.put(field, codes);
				}
			}
			throw new PxInvalidInputsException(errors);
		} else if (code.equals("uniqueness")) {
			throw new PxUniquenessException(string(reply, "field"));
		} else if (code.equals("insufficient_auth_info")) {
			List<AuthenticationMethod> methods = new ArrayList<AuthenticationMethod>();
			JSONArray array = reply.optJSONArray("authenticationMethods");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject m = array.optJSONObject(i);
				JSONArray fields = m == null ? null : m.optJSONArray("requiredFields");
				List<String> required = new ArrayList<String>();
				for (int j = 0; fields != null && j < fields.length(); j++) {
					required.add(fields.optString(j));
				}
				AuthenticationMethod method = new AuthenticationMethod();
				method.setRequiredFields(required);
				methods.add(method);
			}
			throw new PxInsufficientAuthInfoException(methods);
		} else if (code.equals("invalid_token")) {
			throw new PxInvalidTokenException();
		} else if (code.equals("insufficient_scope")) {
			throw new PxInsufficientTokenScopeException();
		} else if (code.equals("already_checked_in")) {
			throw new PxAlreadyCheckedInException(string(reply, "shortCardNumber"),
					reply.isNull("expiration") ? null : new Date(reply.optLong("expiration")));
		}
		throw new PxException(code);
	}
}
