/*
 * Stub loyalty server: stands in for the loyalty platform's server, which can't be had here, for
 * development and tests. Plain JDK HTTP server on localhost, state in memory, seeded from /seed.json.
 * Every call is POST BASE + NAME with a JSON body; BASE's first path segment (live/test/demo) picks the
 * server and is only recorded. Errors are HTTP 4xx with {"error": CODE, "message": TEXT, ...}.
 */
package com.jalvivio.stub;

import static com.jalvivio.stub.Wire.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class LoyaltyServer {

	static final double EARTH_RADIUS_MILES = 3958.8;
	static final long CHECK_IN_MILLIS = 30 * 60 * 1000L;
	static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
	static final int TOKEN_SECONDS = 3600;
	static final String[] REQUIRED_USER_FIELDS = {"username", "password", "email", "firstName", "lastName"};
	static final String[] ACCOUNT_KEYS = {"cardTemplateCode", "cardTemplateLabel", "tierCode", "tierLabel", "fields",
			"storedValueBalance", "chargeBalance", "rewardBalances", "pointBalances"};

	/** Paths of all requests seen, in order, e.g. "/live/signIn". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	/** Users by username: flat UserFields with password and emailVerified. */
	public final Map<String, JSONObject> users = new LinkedHashMap<>();
	/** Cards by printed card number: AccountInformation keys plus registrationCode, username (owner, if any),
	 * rechargeHistory and autoRecharge. */
	public final Map<String, JSONObject> cards = new LinkedHashMap<>();
	/** Messages by username. */
	public final Map<String, List<JSONObject>> messages = new LinkedHashMap<>();
	/** External accounts by username, as last sent. */
	public final Map<String, JSONArray> externalAccounts = new LinkedHashMap<>();
	/** Access and refresh tokens -> printed card number; SSO refresh tokens -> username. */
	public final Map<String, String> accessTokens = new LinkedHashMap<>();
	public final Map<String, String> refreshTokens = new LinkedHashMap<>();
	public final Map<String, String> ssoTokens = new LinkedHashMap<>();
	/** Access tokens -> when they expire (epoch millis), and how many seconds new tokens last. */
	public final Map<String, Long> accessExpiry = new LinkedHashMap<>();
	public int tokenSeconds = TOKEN_SECONDS;
	/** Check-ins by printed card number + "/" + store code: {"shortCardNumber", "expiration" (millis)}. */
	public final Map<String, JSONObject> checkIns = new LinkedHashMap<>();
	/** Addresses that verification emails and password resets were sent to. */
	public final List<String> verificationEmails = new ArrayList<>();
	public final List<String> passwordResets = new ArrayList<>();
	public final List<JSONObject> stores = new ArrayList<>();
	/** Store codes by store group. */
	public final JSONObject storeGroups;
	public final JSONObject enrollmentConfig;
	public final JSONObject paymentConfig;
	final JSONObject cardTemplates;
	final JSONObject newCard;
	long nextCardNumber;

	/** Actual port, and the base URL of the "live" server, e.g. "http://localhost:8086/live/". */
	public final int port;
	public final String url;

	private final HttpServer server;
	private final Random random = new Random();

	public static LoyaltyServer start(int port) {
		try {
			return new LoyaltyServer(port);
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("Stub server failed to start: " + e.getMessage(), e);
		}
	}

	public static void main(String[] args) {
		LoyaltyServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
		System.out.println("Stub loyalty server at " + server.url);
	}

	LoyaltyServer(int port) throws IOException, JSONException {
		JSONObject seed = loadSeed();
		stores.addAll(objects(seed.getJSONArray("stores")));
		storeGroups = seed.getJSONObject("storeGroups");
		for (JSONObject user : objects(seed.getJSONArray("users"))) {
			users.put(user.getString("username"), user);
		}
		for (JSONObject card : objects(seed.getJSONArray("cards"))) {
			cards.put(card.getString("printedCardNumber"), card);
		}
		JSONObject seedMessages = seed.getJSONObject("messages");
		for (String username : keys(seedMessages)) {
			messages.put(username, objects(seedMessages.getJSONArray(username)));
		}
		cardTemplates = seed.getJSONObject("cardTemplates");
		newCard = seed.getJSONObject("newCard");
		nextCardNumber = seed.getLong("firstNewCardNumber");
		enrollmentConfig = seed.getJSONObject("enrollmentConfig");
		paymentConfig = seed.getJSONObject("paymentConfig");

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		this.port = server.getAddress().getPort();
		url = "http://localhost:" + this.port + "/live/";
	}

	public void stop() {
		server.stop(0);
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(path);
		int status = 200;
		JSONObject reply;
		try {
			String[] parts = path.split("/", 3);
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			reply = dispatch(parts.length > 2 ? parts[2] : "", body.isBlank() ? new JSONObject() : new JSONObject(body),
					exchange.getRequestHeaders().getFirst("Authorization"));
		} catch (Failure f) {
			status = f.status;
			reply = f.reply;
		} catch (JSONException e) {
			status = 400;
			reply = new Failure("invalid_inputs", "Bad JSON: " + e.getMessage(), "errorsByField", new JSONObject()).reply;
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			reply = obj("error", "server_error", "message", String.valueOf(e));
		}
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Routes NAME to its endpoint; those that need a signed-in card get it from the access token. */
	private synchronized JSONObject dispatch(String name, JSONObject body, String auth) throws JSONException {
		return switch (name) {
			case "signIn" -> signIn(body);
			case "refresh" -> refresh(body);
			case "sso/signIn" -> ssoSignIn(body);
			case "sso/accessToken" -> ssoAccessToken(body);
			case "enrollmentConfig" -> enrollmentConfig;
			case "createAndRegister" -> createAndRegister(body);
			case "resetPassword" -> resetPassword(body);
			case "nearbyLocations" -> nearbyLocations(body);
			case "storesByGroup" -> storesByGroup(body);
			case "accountInformation" -> accountInformation(card(auth));
			case "checkIn" -> checkIn(card(auth), body);
			case "userInformation" -> userInformation(card(auth));
			case "externalAccounts" -> externalAccounts(card(auth), body);
			case "register" -> register(card(auth), body);
			case "verificationEmail" -> verificationEmail(card(auth));
			case "messages" -> messages(card(auth));
			case "deleteMessage" -> deleteMessage(card(auth), body);
			case "autoRecharge" -> autoRecharge(card(auth), body);
			case "rechargeHistory" -> obj("recharges", card(auth).getJSONArray("rechargeHistory"));
			case "paymentConfig" -> { card(auth); yield paymentConfig; }
			case "recharge" -> recharge(card(auth), body);
			case "deleteSavedCard" -> deleteSavedCard(card(auth), body);
			default -> throw new Failure("not_found", "No such endpoint: " + name);
		};
	}

	/** The card that the Authorization header's access token was issued for, while the token lasts. */
	private JSONObject card(String auth) {
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring("Bearer ".length()).trim() : null;
		String number = token == null ? null : accessTokens.get(token);
		if (number == null) {
			throw new Failure("invalid_token", token == null ? "No access token" : "Unknown access token");
		}
		if (accessExpiry.get(token) <= System.currentTimeMillis()) {
			throw new Failure("invalid_token", "Expired access token");
		}
		return cards.get(number);
	}

	// ---- sign-in and tokens ----

	private JSONObject signIn(JSONObject body) throws JSONException {
		JSONObject fields = object(body, "fields");
		String username = str(fields, "username");
		String password = str(fields, "password");
		String number = str(fields, "printedCardNumber");
		String code = str(fields, "registrationCode");
		if (username != null && password != null) {
			return signedIn(cardOf(checkPassword(username, password)), null);
		}
		if (number != null && code != null) {
			JSONObject card = cards.get(number);
			if (card == null) {
				throw new Failure("unknown_card", "No card " + number);
			}
			if (!code.equals(card.optString("registrationCode"))) {
				throw new Failure("invalid_credentials", "Wrong registration code");
			}
			return signedIn(number, null);
		}
		if (password != null) {
			throw invalidInputs(addError(new JSONObject(), "username", "null_field"));
		}
		if (code != null) {
			throw invalidInputs(addError(new JSONObject(), "printedCardNumber", "null_field"));
		}
		JSONArray methods = new JSONArray()
				.put(obj("requiredFields", new JSONArray().put("printedCardNumber").put("registrationCode")))
				.put(obj("requiredFields", new JSONArray().put("username").put("password")));
		throw new Failure("insufficient_auth_info", "More sign-in fields needed", "authenticationMethods", methods);
	}

	private JSONObject refresh(JSONObject body) throws JSONException {
		String refreshToken = str(body, "refreshToken");
		String number = refreshToken == null ? null : refreshTokens.get(refreshToken);
		if (number == null) {
			throw new Failure("invalid_token", "Unknown refresh token");
		}
		return signedIn(number, refreshToken);
	}

	private JSONObject ssoSignIn(JSONObject body) throws JSONException {
		JSONObject fields = object(body, "fields");
		String username = str(fields, "username");
		checkPassword(username, str(fields, "password"));
		String ssoRefresh = UUID.randomUUID().toString();
		ssoTokens.put(ssoRefresh, username);
		return obj("accessToken", newAccessToken(cardOf(username)), "refreshToken", ssoRefresh,
				"expiresIn", tokenSeconds);
	}

	private JSONObject ssoAccessToken(JSONObject body) throws JSONException {
		String ssoRefresh = str(body, "refreshToken");
		String username = ssoRefresh == null ? null : ssoTokens.get(ssoRefresh);
		if (username == null) {
			throw new Failure("invalid_token", "Unknown SSO refresh token");
		}
		String number = str(body, "printedCardNumber");
		if (number == null || !cards.containsKey(number) || !username.equals(str(cards.get(number), "username"))) {
			throw new Failure("invalid_token", "The SSO refresh token is not for card " + number);
		}
		return obj("accessToken", newAccessToken(number));
	}

	private String checkPassword(String username, String password) {
		JSONObject user = username == null ? null : users.get(username);
		if (user == null || password == null || !password.equals(user.optString("password"))) {
			throw new Failure("invalid_credentials", "Wrong username or password");
		}
		return username;
	}

	private String cardOf(String username) {
		for (JSONObject card : cards.values()) {
			if (username.equals(str(card, "username"))) {
				return card.optString("printedCardNumber");
			}
		}
		throw new Failure("unknown_card", "No card for " + username);
	}

	/** The sign-in reply for a card: a new access token, and a new refresh token unless one is given. */
	private JSONObject signedIn(String number, String refreshToken) throws JSONException {
		if (refreshToken == null) {
			refreshToken = UUID.randomUUID().toString();
			refreshTokens.put(refreshToken, number);
		}
		JSONObject token = obj("accessToken", newAccessToken(number), "refreshToken", refreshToken,
				"expiresIn", tokenSeconds);
		return obj("token", token, "account", accountInformation(cards.get(number)));
	}

	private String newAccessToken(String number) {
		String token = UUID.randomUUID().toString();
		accessTokens.put(token, number);
		accessExpiry.put(token, System.currentTimeMillis() + tokenSeconds * 1000L);
		return token;
	}

	private JSONObject accountInformation(JSONObject card) throws JSONException {
		JSONObject info = obj("username", str(card, "username"), "isRegistered", owner(card) != null,
				"primaryCard", obj("printedCardNumber", card.getString("printedCardNumber")));
		for (String key : ACCOUNT_KEYS) {
			info.putOpt(key, card.opt(key));
		}
		return info;
	}

	// ---- users and enrolment ----

	private JSONObject createAndRegister(JSONObject body) throws JSONException {
		JSONObject user = object(body, "user");
		checkUser(user, body.optJSONArray("uniqueFields"));
		JSONObject card = new JSONObject(newCard.toString());
		String number = String.valueOf(nextCardNumber++);
		int template = body.optInt("cardTemplateCode", newCard.getInt("cardTemplateCode"));
		card.put("printedCardNumber", number).put("registrationCode", String.format("%04d", random.nextInt(10000)))
				.put("cardTemplateCode", template).putOpt("cardTemplateLabel", cardTemplates.opt(String.valueOf(template)));
		cards.put(number, card);
		addUser(user, card, object(body, "account"));
		return signedIn(number, null);
	}

	private JSONObject register(JSONObject card, JSONObject body) throws JSONException {
		if (owner(card) != null) {
			throw new Failure("already_registered", "The card already has a registered user");
		}
		JSONObject user = object(body, "user");
		checkUser(user, body.optJSONArray("uniqueFields"));
		addUser(user, card, object(body, "account"));
		return obj("printedCardNumber", card.getString("printedCardNumber"));
	}

	/** Throws invalid_inputs for missing or bad fields, then uniqueness for a taken username or unique field. */
	private void checkUser(JSONObject user, JSONArray uniqueFields) throws JSONException {
		JSONObject errors = missing(new JSONObject(), user, "", REQUIRED_USER_FIELDS);
		String password = str(user, "password");
		if (password != null && password.length() < 6) {
			addError(errors, "password", "too_short");
		}
		String email = str(user, "email");
		if (email != null && !email.contains("@")) {
			addError(errors, "email", "invalid");
		}
		for (String field : new String[] {"dateOfBirth", "anniversaryDate"}) {
			String date = str(user, field);
			try {
				if (date != null && LocalDate.parse(date).isAfter(LocalDate.now()) && field.equals("dateOfBirth")) {
					addError(errors, field, "invalid_date");
				}
			} catch (DateTimeParseException e) {
				addError(errors, field, "invalid_date");
			}
		}
		JSONArray config = enrollmentConfig.getJSONArray("config");
		for (int i = 0; i < config.length(); i++) {
			JSONObject question = config.getJSONObject(i);
			String value = str(user, question.getString("field"));
			if (value != null && question.has("maxLength") && value.length() > question.getInt("maxLength")) {
				addError(errors, question.getString("field"), "too_long");
			}
		}
		if (errors.length() > 0) {
			throw invalidInputs(errors);
		}
		Set<String> unique = new LinkedHashSet<>(List.of("username"));
		unique.addAll(uniqueFields == null ? List.of() : strings(uniqueFields));
		for (String field : unique) {
			String value = str(user, field);
			for (JSONObject other : users.values()) {
				if (value != null && value.equalsIgnoreCase(str(other, field))) {
					throw new Failure("uniqueness", field + " is taken", "field", field);
				}
			}
		}
	}

	private void addUser(JSONObject user, JSONObject card, JSONObject account) throws JSONException {
		JSONObject stored = new JSONObject();
		for (String key : keys(user)) {
			if (str(user, key) != null) {
				stored.put(key, user.get(key));
			}
		}
		stored.put("emailVerified", false);
		String username = stored.getString("username");
		users.put(username, stored);
		messages.put(username, new ArrayList<>());
		JSONObject fields = card.getJSONObject("fields");
		for (String key : keys(account)) {
			fields.putOpt(key, str(account, key));
		}
		card.put("username", username);
	}

	/** By card number and/or username or email; when both are given they must name the same account. */
	private JSONObject resetPassword(JSONObject body) throws JSONException {
		String number = str(body, "printedCardNumber");
		String name = str(body, "username");
		JSONObject byCard = number != null && cards.containsKey(number) ? owner(cards.get(number)) : null;
		JSONObject byName = name == null ? null : users.containsKey(name) ? users.get(name) : users.values().stream()
				.filter(other -> name.equalsIgnoreCase(str(other, "email"))).findFirst().orElse(null);
		JSONObject user = number != null ? byCard : byName;
		if (user == null || (name != null && byName != user)) {
			throw new Failure("unknown_account", "No account for " + (number != null ? number : name));
		}
		passwordResets.add(user.getString("email"));
		return obj("email", user.getString("email"));
	}

	private JSONObject userInformation(JSONObject card) throws JSONException {
		JSONObject fields = new JSONObject(requireOwner(card).toString());
		fields.remove("password");
		return obj("fields", fields);
	}

	private JSONObject externalAccounts(JSONObject card, JSONObject body) throws JSONException {
		JSONArray accounts = body.optJSONArray("accounts");
		externalAccounts.put(requireOwner(card).getString("username"), accounts == null ? new JSONArray() : accounts);
		return new JSONObject();
	}

	private JSONObject verificationEmail(JSONObject card) throws JSONException {
		String email = requireOwner(card).getString("email");
		verificationEmails.add(email);
		return obj("email", email);
	}

	private JSONObject owner(JSONObject card) {
		String username = str(card, "username");
		return username == null ? null : users.get(username);
	}

	private JSONObject requireOwner(JSONObject card) {
		JSONObject user = owner(card);
		if (user == null) {
			throw new Failure("unknown_account", "The card has no registered user");
		}
		return user;
	}

	// ---- stores and check-in ----

	private JSONObject nearbyLocations(JSONObject body) throws JSONException {
		Double latitude = number(body, "latitude");
		Double longitude = number(body, "longitude");
		if (latitude == null || longitude == null) {
			throw invalidInputs(addError(new JSONObject(), latitude == null ? "latitude" : "longitude", "null_field"));
		}
		Double range = number(body, "range");
		Double max = number(body, "maxLocations");
		List<JSONObject> near = new ArrayList<>();
		for (JSONObject store : stores) {
			double miles = miles(latitude, longitude, store.getDouble("latitude"), store.getDouble("longitude"));
			if (range == null || miles <= range) {
				near.add(new JSONObject(store.toString()).put("distance", Math.round(miles * 100) / 100.0));
			}
		}
		near.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
		return obj("stores", new JSONArray(max == null ? near : near.subList(0, Math.min(near.size(), max.intValue()))));
	}

	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EARTH_RADIUS_MILES * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private JSONObject storesByGroup(JSONObject body) {
		JSONArray group = storeGroups.optJSONArray(String.valueOf(str(body, "storeGroup")));
		List<String> codes = group == null ? List.of() : strings(group);
		JSONArray list = new JSONArray();
		for (JSONObject store : stores) {
			if (codes.contains(store.optString("code"))) {
				list.put(store);
			}
		}
		return obj("stores", list);
	}

	private JSONObject checkIn(JSONObject card, JSONObject body) throws JSONException {
		String storeCode = str(body, "storeCode");
		if (stores.stream().noneMatch(store -> store.optString("code").equals(storeCode))) {
			throw new Failure("not_found", "No store " + storeCode);
		}
		String key = card.getString("printedCardNumber") + "/" + storeCode;
		JSONObject previous = checkIns.get(key);
		long now = System.currentTimeMillis();
		if (previous != null && previous.getLong("expiration") > now) {
			throw new Failure("already_checked_in", "Already checked in here",
					"shortCardNumber", previous.getString("shortCardNumber"), "expiration", previous.getLong("expiration"));
		}
		String shortNumber = String.format("%04d", random.nextInt(10000));
		long expiration = now + CHECK_IN_MILLIS;
		checkIns.put(key, obj("shortCardNumber", shortNumber, "expiration", expiration));
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date(expiration));
		return obj("shortCardNumber", shortNumber, "expirationTime", time);
	}

	// ---- messages ----

	private JSONObject messages(JSONObject card) {
		JSONObject user = owner(card);
		return obj("messages", new JSONArray(user == null ? List.of() : messages.getOrDefault(str(user, "username"), List.of())));
	}

	private JSONObject deleteMessage(JSONObject card, JSONObject body) {
		long id = body.optLong("messageId", -1);
		JSONObject user = owner(card);
		List<JSONObject> list = user == null ? null : messages.get(str(user, "username"));
		if (list == null || !list.removeIf(message -> message.optLong("id") == id)) {
			throw new Failure("unknown_message", "No message " + id);
		}
		return obj("deleted", id);
	}

	// ---- payment ----

	private JSONObject recharge(JSONObject card, JSONObject body) throws JSONException {
		JSONObject payment = object(body, "payment");
		JSONObject address = object(body, "address");
		JSONObject errors = missing(new JSONObject(), payment, "payment/", "cardHolderName", "cardNumber", "cardSecurityCode");
		missing(errors, address, "address/", "street", "city", "postalCode");
		Double amount = number(body, "amount");
		if (amount == null) {
			addError(errors, "amount", "null_field");
		} else if (amount < paymentConfig.getDouble("minAmount")) {
			addError(errors, "amount", "too_low");
		} else if (amount > paymentConfig.getDouble("maxAmount")) {
			addError(errors, "amount", "too_high");
		}
		int year = payment.optInt("expirationYear");
		int month = payment.optInt("expirationMonth", 12);
		if (year == 0) {
			addError(errors, "payment/expirationYear", "null_field");
		} else if (month < 1 || month > 12 || YearMonth.of(year, month).isBefore(YearMonth.now())) {
			addError(errors, "payment/expirationYear", "invalid_date");
		}
		if (errors.length() > 0) {
			throw invalidInputs(errors);
		}
		JSONObject storedValue = card.getJSONObject("storedValueBalance");
		double balance = Math.round((storedValue.optDouble("balance", 0) + amount) * 100) / 100.0;
		storedValue.put("balance", balance);
		card.getJSONArray("rechargeHistory").put(obj("amount", amount, "date", System.currentTimeMillis()));
		return obj("balance", balance);
	}

	private JSONObject autoRecharge(JSONObject card, JSONObject body) throws JSONException {
		boolean enabled = body.optBoolean("enabled");
		JSONObject setting = obj("enabled", enabled);
		if (enabled) {
			JSONObject errors = missing(new JSONObject(), body, "", "amount", "triggerAmount", "paymentMethod");
			if (errors.length() > 0) {
				throw invalidInputs(errors);
			}
			setting.put("amount", number(body, "amount")).put("triggerAmount", number(body, "triggerAmount"))
					.put("paymentMethod", body.get("paymentMethod")).putOpt("address", body.opt("address"));
		}
		card.put("autoRecharge", setting);
		return obj("enabled", enabled, "amount", setting.opt("amount"), "triggerAmount", setting.opt("triggerAmount"));
	}

	private JSONObject deleteSavedCard(JSONObject card, JSONObject body) throws JSONException {
		String id = str(body, "cardId");
		JSONArray saved = paymentConfig.getJSONArray("savedCards");
		for (int i = 0; i < saved.length(); i++) {
			if (saved.getJSONObject(i).getString("id").equals(id)) {
				saved.remove(i);
				return obj("deleted", id);
			}
		}
		throw new Failure("unknown_saved_card", "No saved card " + id);
	}

	// ---- seed ----

	/** The seed file, with each "xInDays": n turned into "x": epoch millis n days from now. */
	static JSONObject loadSeed() throws IOException, JSONException {
		try (InputStream in = LoyaltyServer.class.getResourceAsStream("/seed.json")) {
			if (in == null) {
				throw new IOException("/seed.json is not on the class path");
			}
			JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			resolveDays(seed, System.currentTimeMillis());
			return seed;
		}
	}

	private static void resolveDays(Object value, long now) throws JSONException {
		if (value instanceof JSONArray array) {
			for (int i = 0; i < array.length(); i++) {
				resolveDays(array.get(i), now);
			}
		} else if (value instanceof JSONObject object) {
			for (String key : keys(object)) {
				if (key.endsWith("InDays")) {
					object.put(key.substring(0, key.length() - "InDays".length()), now + object.getLong(key) * DAY_MILLIS);
					object.remove(key);
				} else {
					resolveDays(object.get(key), now);
				}
			}
		}
	}
}
