// Stand-in for the app server's own logic and data (the server can't be had here): accounts, SMS and
// e-mail codes, sessions per device, communities and their keys, shared mKeys, devices, usage
// reports, visitors, feedback, repair reports, ads, camera (Yoosee) parameters, the update check and
// the weather/geography calls, all kept in memory and seeded from seed.json. Replies use the shapes
// the app's response classes read: {IsSuccess, ResultMsg, Data} or {code, ...}.
package com.lorlevan.stub.server;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lorlevan.utils.SecureMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Backend {
	private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
	private static final long SIGNATURE_WINDOW_S = 10 * 60L;
	private static final String HASH_SALT = "HASH_SALT_PLACEHOLDER"; // the salt RequestBase signs api/v2 calls with
	private static final String LTK_TRANSPORT_SECRET = "norrira-stcontrol-ltk"; // shared with the lock SDK (M2MLock)

	private final String mBase;
	private final SecureRandom mRandom = new SecureRandom();

	private final JsonArray mCities;
	private final Map<String, JsonObject> mProperties = new LinkedHashMap<String, JsonObject>();
	private final Map<String, JsonObject> mCommunities = new LinkedHashMap<String, JsonObject>();
	private final Map<String, JsonObject> mBuildings = new LinkedHashMap<String, JsonObject>();
	private final Map<String, JsonObject> mUnits = new LinkedHashMap<String, JsonObject>();
	private final Map<String, JsonObject> mHouses = new LinkedHashMap<String, JsonObject>();
	private final Map<String, String> mParent = new ConcurrentHashMap<String, String>(); // house→unit→building→community
	private final Map<String, JsonObject> mAds = new LinkedHashMap<String, JsonObject>();
	private final Map<String, JsonObject> mApps = new LinkedHashMap<String, JsonObject>();

	private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
	private final Map<String, Code> mCodes = new LinkedHashMap<String, Code>();
	private final Map<String, Integer> mAdClicks = new LinkedHashMap<String, Integer>();
	private final List<JsonObject> mUsage = new ArrayList<JsonObject>();
	private final List<JsonObject> mFeedback = new ArrayList<JsonObject>();
	private final List<JsonObject> mRepairs = new ArrayList<JsonObject>();
	private final Map<String, JsonObject> mLocations = new LinkedHashMap<String, JsonObject>();
	private int mNextVisitorId = 1;

	/** One account. Phone accounts have the registering phone as id; WeChat/Weibo ids start "wx"/"wb". */
	private static final class User {
		String id;
		int type; // 0 phone, 1 WeChat, 2 Weibo
		String thirdPartyId;
		String phone;
		String email;
		String pwd;
		String salt;
		String sendKey; // the mKey key the app derived at its last login: calculateKey(salt, pwd)
		String realName;
		String idCard;
		final Set<String> devices = new LinkedHashSet<String>(); // verified JPush registration ids
		String session; // registration id of the device logged in now
		final List<String> inbox = new ArrayList<String>(); // mKeys waiting for MKeyReceive
		String locks = "[]";
		String cameras = "[]";
		final Set<String> houses = new LinkedHashSet<String>();
		final Map<String, String> houseSince = new LinkedHashMap<String, String>();
		final List<JsonObject> visitors = new ArrayList<JsonObject>();
		String yid, rcode1, rcode2;
	}

	private static final class Code {
		final String value;
		final int type;
		final long expires;

		Code(String value, int type, long expires) {
			this.value = value;
			this.type = type;
			this.expires = expires;
		}
	}

	Backend(String base) {
		mBase = base;
		JsonObject seed = loadSeed(base);
		mCities = seed.getAsJsonArray("cities");
		for (JsonElement e : seed.getAsJsonArray("properties")) {
			mProperties.put(str(e.getAsJsonObject(), "Id"), e.getAsJsonObject());
		}
		for (JsonElement ce : seed.getAsJsonArray("communities")) {
			JsonObject c = ce.getAsJsonObject();
			mCommunities.put(str(c, "Id"), c);
			for (JsonElement be : c.getAsJsonArray("Buildings")) {
				JsonObject b = be.getAsJsonObject();
				mBuildings.put(str(b, "Id"), b);
				mParent.put(str(b, "Id"), str(c, "Id"));
				for (JsonElement ue : b.getAsJsonArray("Units")) {
					JsonObject u = ue.getAsJsonObject();
					mUnits.put(str(u, "Id"), u);
					mParent.put(str(u, "Id"), str(b, "Id"));
					for (JsonElement he : u.getAsJsonArray("Houses")) {
						JsonObject h = he.getAsJsonObject();
						mHouses.put(str(h, "Id"), h);
						mParent.put(str(h, "Id"), str(u, "Id"));
					}
				}
			}
		}
		for (JsonElement e : seed.getAsJsonArray("ads")) {
			mAds.put(str(e.getAsJsonObject(), "Id"), e.getAsJsonObject());
		}
		for (JsonElement e : seed.getAsJsonArray("apps")) {
			mApps.put(str(e.getAsJsonObject(), "package"), e.getAsJsonObject());
		}
	}

	private static JsonObject loadSeed(String base) {
		try (InputStream in = Backend.class.getResourceAsStream("seed.json")) {
			if (in == null) {
				throw new IllegalStateException("seed.json is not on the class path");
			}
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", base);
			return JsonParser.parseString(text).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- accessors for AppServer

	synchronized String lastCode(String recipient) {
		Code c = recipient == null ? null : mCodes.get(recipient.trim());
		return c == null ? null : c.value;
	}

	synchronized void publishVersion(String pkg, int code, String name, String desc) {
		JsonObject app = new JsonObject();
		app.addProperty("package", pkg);
		app.addProperty("version_code", code);
		app.addProperty("version_name", name);
		app.addProperty("filesize", 4096);
		app.addProperty("link", mBase + "/download/" + pkg + "-" + code + ".apk");
		app.addProperty("desc", desc);
		mApps.put(pkg, app);
	}

	synchronized boolean addCamera(String account, String id, String password, String name) {
		User u = byAccount(account);
		if (u == null) {
			return false;
		}
		JsonObject camera = new JsonObject();
		camera.addProperty("cid", id);
		camera.addProperty("pwd", password);
		camera.addProperty("comment", SecureMessage.string2HexString(name));
		JsonArray cameras = JsonParser.parseString(u.cameras).getAsJsonArray();
		cameras.add(camera);
		u.cameras = cameras.toString();
		return true;
	}

	synchronized int notice(String communityId, String title, String summary) {
		int sent = 0;
		for (User u : mUsers.values()) {
			boolean member = false;
			for (String h : u.houses) {
				member |= communityId.equals(communityOfHouse(h));
			}
			if (member && u.session != null) {
				JsonObject extras = extras("3", summary);
				extras.addProperty("communityId", communityId);
				push(u, title, title, extras);
				sent++;
			}
		}
		return sent;
	}

	// ---------------------------------------------------------------- routing

	synchronized AppServer.Reply serve(AppServer.Req req) {
		String path = req.path;
		if (path.equalsIgnoreCase("/Api/V1/Api.aspx") && "POST".equals(req.method)) {
			return v1(req.p("method") == null ? "" : req.p("method"), req);
		}
		if (path.startsWith("/api/v2/") && "POST".equals(req.method)) {
			if (!signed(req)) {
				return fail("Request signature is invalid");
			}
			String p = path.substring("/api/v2".length());
			if (p.endsWith("/")) {
				p = p.substring(0, p.length() - 1);
			}
			return v2(p, req);
		}
		if (path.startsWith("/0.1/apps/android/") && path.endsWith("/update") && "GET".equals(req.method)) {
			return update(path.substring("/0.1/apps/android/".length(), path.length() - "/update".length()));
		}
		switch (path) {
			case "/get_weather":
				return weather(req);
			case "/get_area_geography":
				return areaGeography(req);
			case "/push_area_geography":
				return pushGeography(req);
			default:
				break;
		}
		if (path.startsWith("/img/") && path.endsWith(".png")) {
			return new AppServer.Reply(200, "image/png", png(path));
		}
		if (path.startsWith("/web/") || path.equals("/app/agr.html")) {
			String title = path.equals("/app/agr.html") ? "User agreement" : path.substring(5);
			String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
					+ title + "</h1><p>Served by the app-server stand-in.</p></body></html>";
			return new AppServer.Reply(200, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}
		if (path.startsWith("/download/")) {
			for (JsonObject app : mApps.values()) {
				if (str(app, "link").endsWith(path)) {
					// The body is just filesize zero bytes, 4096 for packages added by
					// publishVersion, rather than an actual APK, so the download completes but
					// Android's package installer cannot parse what it receives.
					return new AppServer.Reply(200, "application/vnd.android.package-archive",
							new byte[app.get("filesize").getAsInt()]);
				}
			}
		}
		return new AppServer.Reply(404, "text/plain", ("no such resource: " + path).getBytes(StandardCharsets.UTF_8));
	}

	private AppServer.Reply v1(String method, AppServer.Req req) {
		switch (method) {
			case "Register": return register(req);
			case "UpdatePwd": return modifyPwd(req);
			case "ResetPwd": return resetPwd(req);
			case "Code_Validate": return codeValidate(req);
			case "GetUserByCardNum": return userByCard(req);
			case "GetCity": return ok(mCities);
			case "GetCommunity": return communitiesOfArea(req.p("areaId"));
			case "GetCommunityById": return communityById(req.p("communityId"));
			case "GetPropertyById": return propertyById(req.p("pId"));
			case "GetBuilding": return buildings(req.p("cId"));
			case "GetUnit": return units(req.p("bId"));
			case "GetHouse": return houses(req.p("uId"));
			case "ApplyForOwnerV2": return applyForOwner(req);
			case "CommunityValidate": return communityValidate(req);
			case "GetLockKey": return lockKeys(req.p("userId"));
			case "GetAdByType": return adsByType(req.p("type"));
			case "OpenRecorder": return openRecords(req.p("odr"));
			default: return fail("Unknown method " + method);
		}
	}

	private AppServer.Reply v2(String path, AppServer.Req req) {
		switch (path) {
			case "/user/smscodesend": return sendCode(req, true);
			case "/user/emailcodesend": return sendCode(req, false);
			case "/user/login": return login(req);
			case "/user/PhoneCode": return verifyLoginCode(req);
			case "/user/UserOnline": return online(req);
			case "/user/LoginOut": return logout(req);
			case "/user/wxlogin": return thirdPartyLogin(1, req.p("appId") + "/" + req.p("authCode"), req.p("authCode"));
			case "/user/wblogin": return thirdPartyLogin(2, req.p("uid"), req.p("accessToken"));
			case "/user/bindphone": return bindPhone(req);
			case "/user/bindemail": return bindEmail(req);
			case "/user/unbindemail": return unbindEmail(req);
			case "/user/updateid": return updateId(req);
			case "/user/extrainfo": return extraInfo(req);
			case "/user/getcommunitybyareaname": return communitiesByName(req);
			case "/user/UnitListForCurrentUser": return unitListOfUser(req);
			case "/user/AdClick": return adClick(req);
			case "/user/Feedback": return feedback(req);
			case "/user/maintenance": return maintenance(req);
			case "/user/Devices": return downloadDevices(req);
			case "/user/UpdateDevices": return uploadDevices(req);
			case "/user/yoosee": return yoosee(req);
			case "/user/VisitorsByUserId": return visitors(req);
			case "/user/updateVisitor": return updateVisitor(req);
			case "/user/delVisitors": return delVisitors(req);
			case "/mkey/send": return mkeySend(req);
			case "/mkey/receive": return mkeyReceive(req);
			default: return fail("Unknown request " + path);
		}
	}

	/** api/v2 calls carry HYSalt (unix seconds) and HYHash = hex(PBKDF2(HYSalt, salt)). */
	private boolean signed(AppServer.Req req) {
		String salt = req.headers.get("hysalt");
		String hash = req.headers.get("hyhash");
		if (salt == null || hash == null) {
			return false;
		}
		try {
			long t = Long.parseLong(salt);
			if (Math.abs(System.currentTimeMillis() / 1000 - t) > SIGNATURE_WINDOW_S) {
				return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}
		byte[] expected = SecureMessage.DerivePBKDF2(salt, HASH_SALT);
		return expected != null && expected.length != 0
				&& hash.equalsIgnoreCase(SecureMessage.byteArrayToHexString(expected));
	}

	// ---------------------------------------------------------------- codes

	private AppServer.Reply sendCode(AppServer.Req req, boolean sms) {
		String to = req.p("receiveNum");
		int type = parseInt(req.p("type"), 0);
		if (to == null || to.isEmpty()) {
			return fail(sms ? "Please enter the phone number" : "Please enter the e-mail address");
		}
		User owner = sms ? byPhone(to) : byEmail(to);
		switch (type) {
			case 1: // register (and binding a phone to an account)
				if (owner != null) {
					return fail(sms ? "This phone number is already registered" : "This e-mail address is already in use");
				}
				break;
			case 2: // reset password
				if (owner == null && byId(to) == null) {
					return fail(sms ? "No account uses this phone number" : "No account uses this e-mail address");
				}
				break;
			case 3: { // login verification of a new device: to the account's own phone (or e-mail)
				User u = byId(req.p("userId"));
				if (u == null) {
					return fail("Account does not exist");
				}
				if (!to.equals(u.phone) && !to.equalsIgnoreCase(String.valueOf(u.email))) {
					return fail("This phone number does not belong to the account");
				}
				break;
			}
			case 4: // bind e-mail
				if (owner != null && !owner.id.equals(req.p("userId"))) {
					return fail("This e-mail address is already bound to another account");
				}
				break;
			default:
				return fail("Unknown code type " + type);
		}
		String value = String.format(Locale.ROOT, "%06d", mRandom.nextInt(1000000));
		mCodes.put(to, new Code(value, type, System.currentTimeMillis() + CODE_LIFETIME_MS));
		// The code is only printed to standard output here and nothing is sent, unlike the real
		// service, which delivers it to the phone by SMS or to the address by e-mail; the printed
		// line (or lastCode) is the only way to learn it.
		System.out.println("[app-server] " + (sms ? "SMS" : "e-mail") + " code " + value + " to " + to + " (type " + type + ")");
		return ok(new JsonPrimitive(""));
	}

	/** True (and the code used up) when this recipient was issued this code, of this type, in time. */
	private boolean useCode(String recipient, int type, String value) {
		if (recipient == null || value == null) {
			return false;
		}
		Code c = mCodes.get(recipient);
		if (c == null || c.type != type || c.expires < System.currentTimeMillis() || !c.value.equals(value.trim())) {
			return false;
		}
		mCodes.remove(recipient);
		return true;
	}

	// ---------------------------------------------------------------- accounts

	private AppServer.Reply register(AppServer.Req req) {
		JsonObject user = jsonObject(req.p("user"));
		String phone = user == null ? null : str(user, "PhoneNum");
		String pwd = req.p("pwd");
		String mobileId = req.p("mobileId");
		if (phone == null || phone.isEmpty() || pwd == null || pwd.isEmpty()) {
			return fail("Phone number and password are required");
		}
		if (byPhone(phone) != null) {
			return fail("This phone number is already registered");
		}
		if (!useCode(phone, 1, req.p("code"))) {
			return fail("Verification code is wrong or expired");
		}
		User u = new User();
		u.id = phone;
		u.phone = phone;
		u.pwd = pwd;
		u.salt = randomHex(8);
		u.sendKey = SecureMessage.calculateKey(u.salt, pwd);
		if (mobileId != null && !mobileId.isEmpty()) {
			u.devices.add(mobileId);
			u.session = mobileId;
		}
		mUsers.put(u.id, u);
		JsonObject r = okObject(new JsonPrimitive(u.id));
		r.addProperty("Salt", u.salt);
		return AppServer.Reply.json(r);
	}

	private AppServer.Reply login(AppServer.Req req) {
		String account = req.p("id");
		String pwd = req.p("pwd");
		String mobileId = req.p("mobileId");
		User u = byAccount(account);
		if (u == null) {
			return fail("Account does not exist");
		}
		if (u.pwd == null) {
			return fail("This account signs in with WeChat or Weibo");
		}
		if (!u.pwd.equals(pwd)) {
			return fail("Wrong account or password");
		}
		u.sendKey = SecureMessage.calculateKey(u.salt, pwd);
		int validate;
		if (mobileId != null && u.devices.contains(mobileId)) {
			validate = 1;
			u.session = mobileId;
		} else {
			validate = 0; // a device not seen before: the app verifies it by SMS first
		}
		JsonObject r = okObject(new JsonPrimitive(u.id));
		r.addProperty("MobileValidate", validate);
		r.addProperty("Salt", u.salt);
		return AppServer.Reply.json(r);
	}

	private AppServer.Reply verifyLoginCode(AppServer.Req req) {
		User u = byId(req.p("userId"));
		String mobileId = req.p("mobileId");
		if (u == null) {
			return fail("Account does not exist");
		}
		String phoneNum = req.p("phoneNum");
		boolean own = phoneNum != null && (phoneNum.equals(u.phone) || phoneNum.equalsIgnoreCase(String.valueOf(u.email)));
		if (!own || !useCode(phoneNum, 3, req.p("code"))) {
			return fail("Verification code is wrong or expired");
		}
		if (mobileId != null && !mobileId.isEmpty()) {
			u.devices.add(mobileId);
			u.session = mobileId;
		}
		return ok(new JsonPrimitive(u.id));
	}

	/** Data "1" logged in on this device, "0" logged out or logged in on another device, "-1" device unknown. */
	private AppServer.Reply online(AppServer.Req req) {
		User u = byId(req.p("userId"));
		String mobileId = req.p("mobileId");
		if (u == null) {
			return fail("Account does not exist");
		}
		if (u.type != 0 && mobileId != null && !mobileId.isEmpty() && u.session == null) {
			u.devices.add(mobileId); // WeChat/Weibo logins name no device: the first one online takes the session
			u.session = mobileId;
		}
		String state;
		if (mobileId == null || !u.devices.contains(mobileId)) {
			state = "-1";
		} else {
			state = mobileId.equals(u.session) ? "1" : "0";
		}
		return ok(new JsonPrimitive(state));
	}

	private AppServer.Reply logout(AppServer.Req req) {
		User u = byId(req.p("userId"));
		if (u == null) {
			return fail("Account does not exist");
		}
		String mobileId = req.p("mobileId");
		if (mobileId != null && mobileId.equals(u.session)) {
			u.session = null;
		}
		return ok(new JsonPrimitive(""));
	}

	private AppServer.Reply thirdPartyLogin(int type, String identity, String token) {
		if (identity == null || identity.isEmpty() || identity.endsWith("/null") || token == null || token.isEmpty()) {
			return fail("Authorisation failed");
		}
		User u = null;
		for (User x : mUsers.values()) {
			if (x.type == type && identity.equals(x.thirdPartyId)) {
				u = x;
			}
		}
		if (u == null) {
			u = new User();
			u.type = type;
			u.thirdPartyId = identity;
			u.id = (type == 1 ? "wx" : "wb") + SecureMessage.byteArrayToHexString(SecureMessage.calculateMD5(identity)).substring(0, 16) + (type == 1 ? "w" : "b");
			u.salt = randomHex(8);
			mUsers.put(u.id, u);
		}
		// The app derives the key from md5hex(id without its first two and last character).
		String tmpPwd = SecureMessage.byteArrayToHexString(SecureMessage.calculateMD5(u.id.substring(2, u.id.length() - 1)));
		u.sendKey = SecureMessage.calculateKey(u.salt, tmpPwd);
		JsonObject r = okObject(new JsonPrimitive(u.id));
		r.addProperty("MobileValidate", 1);
		r.addProperty("Salt", u.salt);
		return AppServer.Reply.json(r);
	}

	private AppServer.Reply modifyPwd(AppServer.Req req) {
		User u = byId(req.p("userId"));
		String npwd = req.p("npwd");
		if (u == null || u.pwd == null) {
			return fail("Account does not exist");
		}
		if (!u.pwd.equals(req.p("opwd"))) {
			return fail("Old password is wrong");
		}
		if (npwd == null || npwd.isEmpty()) {
			return fail("Please enter the new password");
		}
		u.pwd = npwd;
		return ok(new JsonPrimitive(""));
	}

	/** receiveNum is the phone, the e-mail address or the user id; the code went to its phone or e-mail. */
	private AppServer.Reply resetPwd(AppServer.Req req) {
		String to = req.p("receiveNum");
		String npwd = req.p("npwd");
		User u = byAccount(to);
		if (u == null) {
			return fail("Account does not exist");
		}
		String code = req.p("code");
		if (!useCode(to, 2, code) && !useCode(u.phone, 2, code) && !useCode(u.email, 2, code)) {
			return fail("Verification code is wrong or expired");
		}
		if (npwd == null || npwd.isEmpty()) {
			return fail("Please enter the new password");
		}
		u.pwd = npwd;
		return ok(new JsonPrimitive(""));
	}

	private AppServer.Reply codeValidate(AppServer.Req req) {
		User u = byId(req.p("userId"));
		int type = parseInt(req.p("type"), 0);
		String code = req.p("code");
		if (u == null) {
			return fail("Account does not exist");
		}
		if (!useCode(u.phone, type, code) && !useCode(u.email, type, code) && !useCode(u.id, type, code)) {
			return fail("Verification code is wrong or expired");
		}
		return ok(new JsonPrimitive(""));
	}

	private AppServer.Reply userByCard(AppServer.Req req) {
		String card = req.p("CardNum");
		for (User u : mUsers.values()) {
			if (card != null && card.equalsIgnoreCase(u.idCard)) {
				JsonObject d = new JsonObject();
				d.addProperty("UserId", u.id);
				d.addProperty("UserName", u.realName);
				d.addProperty("Email", u.email == null ? "" : u.email);
				d.addProperty("CardNum", u.idCard);
				d.addProperty("PhoneNum", u.phone == null ? "" : u.phone);
				return ok(d);
			}
		}
		return fail("No account with this ID card number");
	}

	private AppServer.Reply bindPhone(AppServer.Req req) {
		User u = byId(req.p("userid"));
		String phone = req.p("phone");
		if (u == null) {
			return fail("Account does not exist");
		}
		User other = byPhone(phone);
		if (other != null && other != u) {
			return fail("This phone number is already registered");
		}
		if (!useCode(phone, 1, req.p("code"))) {
			return fail("Verification code is wrong or expired");
		}
		u.phone = phone;
		return ok(new JsonPrimitive(""));
	}

	private AppServer.Reply bindEmail(AppServer.Req req) {
		User u = byId(req.p("userId"));
		String email = req.p("email");
		if (u == null) {
			return fail("Account does not exist");
		}
		User other = byEmail(email);
		if (other != null && other != u) {
			return fail("This e-mail address is already bound to another account");
		}
		if (!useCode(email, 4, req.p("code"))) {
			return fail("Verification code is wrong or expired");
		}
		u.email = email;
		return ok(new JsonPrimitive(""));
	}

	private AppServer.Reply unbindEmail(AppServer.Req req) {
		User u = byId(req.p("userId"));
		if (u == null) {
			return fail("Account does not exist");
		}
		if (u.email == null || !u.email.equalsIgnoreCase(req.p("email"))) {
			return fail("This e-mail address is not bound to the account");
		}
		u.email = null;
		return ok(new JsonPrimitive(""));
	}

	private AppServer.Reply updateId(AppServer.Req req) {
		User u = byId(req.p("userId"));
		String name = req.p("name");
		String idNum = req.p("idNum");
		if (u == null) {
			return fail("Account does not exist");
		}
		if (name == null || name.isEmpty() || idNum == null || idNum.isEmpty()) {
			return fail("Name and ID card number are required");
		}
		for (User x : mUsers.values()) {
			if (x != u && idNum.equalsIgnoreCase(x.idCard)) {
				return fail("This ID card number belongs to another account");
			}
		}
		u.realName = name;
		u.idCard = idNum;
		return ok(new JsonPrimitive(""));
	}

	private AppServer.Reply extraInfo(AppServer.Req req) {
		User u = byId(req.p("userId"));
		if (u == null) {
			return fail("Account does not exist");
		}
		JsonObject d = new JsonObject();
		d.addProperty("name", u.realName);
		d.addProperty("id", u.idCard);
		d.addProperty("email", u.email);
		d.addProperty("mobile", u.phone);
		return ok(d);
	}

	// ---------------------------------------------------------------- communities

	private AppServer.Reply communitiesOfArea(String areaId) {
		JsonArray list = new JsonArray();
		for (JsonObject c : mCommunities.values()) {
			if (str(c, "CityId").equals(areaId)) {
				list.add(communityBrief(c));
			}
		}
		return ok(list);
	}

	private AppServer.Reply communitiesByName(AppServer.Req req) {
		JsonArray list = new JsonArray();
		for (JsonElement e : mCities) {
			JsonObject city = e.getAsJsonObject();
			if (sameName(str(city, "Province"), req.p("province")) && sameName(str(city, "City"), req.p("city"))
					&& sameName(str(city, "Area"), req.p("area"))) {
				for (JsonObject c : mCommunities.values()) {
					if (str(c, "CityId").equals(str(city, "Id"))) {
						list.add(communityBrief(c));
					}
				}
			}
		}
		return ok(list);
	}

	private static boolean sameName(String seed, String asked) {
		if (asked == null) {
			return false;
		}
		String a = asked.trim().toLowerCase(Locale.ROOT).replaceAll("( province| city| district|省|市|区)$", "");
		return seed.toLowerCase(Locale.ROOT).equals(a);
	}

	private static JsonObject communityBrief(JsonObject c) {
		JsonObject o = new JsonObject();
		for (String k : new String[] {"Id", "Title", "Address", "Summary", "ImageUrl", "WebUrl"}) {
			o.addProperty(k, str(c, k));
		}
		return o;
	}

	private AppServer.Reply communityById(String id) {
		JsonObject c = id == null ? null : mCommunities.get(id);
		if (c == null) {
			return fail("Community not found");
		}
		JsonObject o = communityBrief(c);
		o.addProperty("Contact", str(c, "Contact"));
		o.addProperty("ContactPhone", str(c, "ContactPhone"));
		return ok(o);
	}

	private AppServer.Reply propertyById(String id) {
		JsonObject p = id == null ? null : mProperties.get(id);
		return p == null ? fail("Property company not found") : ok(p);
	}

	private AppServer.Reply buildings(String communityId) {
		JsonObject c = communityId == null ? null : mCommunities.get(communityId);
		if (c == null) {
			return fail("Community not found");
		}
		JsonArray list = new JsonArray();
		for (JsonElement e : c.getAsJsonArray("Buildings")) {
			JsonObject b = e.getAsJsonObject();
			JsonObject o = new JsonObject();
			o.addProperty("Id", str(b, "Id"));
			o.addProperty("Title", str(b, "Title"));
			o.addProperty("Tag", str(b, "Tag"));
			list.add(o);
		}
		return ok(list);
	}

	private AppServer.Reply units(String buildingId) {
		JsonObject b = buildingId == null ? null : mBuildings.get(buildingId);
		if (b == null) {
			return fail("Building not found");
		}
		JsonArray list = new JsonArray();
		for (JsonElement e : b.getAsJsonArray("Units")) {
			JsonObject o = new JsonObject();
			o.addProperty("Id", str(e.getAsJsonObject(), "Id"));
			o.addProperty("Title", str(e.getAsJsonObject(), "Title"));
			list.add(o);
		}
		return ok(list);
	}

	private AppServer.Reply houses(String unitId) {
		JsonObject u = unitId == null ? null : mUnits.get(unitId);
		return u == null ? fail("Unit not found") : ok(u.getAsJsonArray("Houses"));
	}

	/** The owner is approved at once and granted the gate and unit door keys (GetLockKey). */
	private AppServer.Reply applyForOwner(AppServer.Req req) {
		User u = byId(req.p("userId"));
		String houseId = req.p("hId");
		if (u == null) {
			return fail("Account does not exist");
		}
		if (houseId == null || !mHouses.containsKey(houseId)) {
			return fail("House not found");
		}
		if (u.houses.contains(houseId)) {
			return fail("You are already the owner of this house");
		}
		u.houses.add(houseId);
		u.houseSince.put(houseId, now());
		JsonObject c = mCommunities.get(communityOfHouse(houseId));
		// The result dialog shows the reply's message, which ResponseBase reads from an IsSuccess
		// reply only on failure: the approval answers in the code form, whose success is "success!".
		JsonObject r = new JsonObject();
		r.addProperty("code", 0);
		r.addProperty("CommunityTitle", str(c, "Title"));
		r.addProperty("CommunityPhone", str(c, "ContactPhone"));
		return AppServer.Reply.json(r);
	}

	private AppServer.Reply communityValidate(AppServer.Req req) {
		User u = byId(req.p("userId"));
		if (u == null) {
			return fail("Account does not exist");
		}
		return u.houses.contains(req.p("hId")) ? ok(new JsonPrimitive(req.p("hId")))
				: fail("You are not an approved owner of this house");
	}

	private AppServer.Reply lockKeys(String userId) {
		User u = byId(userId);
		if (u == null) {
			return fail("Account does not exist");
		}
		Map<String, JsonObject> keys = new LinkedHashMap<String, JsonObject>();
		for (String houseId : u.houses) {
			String unitId = mParent.get(houseId);
			String buildingId = mParent.get(unitId);
			JsonObject unit = mUnits.get(unitId);
			JsonObject building = mBuildings.get(buildingId);
			JsonObject c = mCommunities.get(mParent.get(buildingId));
			JsonObject gate = c.getAsJsonObject("Gate");
			JsonObject gateKey = keys.get(str(gate, "Id"));
			if (gateKey == null) {
				gateKey = key(u, c, gate, "tc_community", "Community gate", u.houseSince.get(houseId));
				gateKey.addProperty("BuildingIds", buildingId);
				gateKey.addProperty("BuildingTitle", str(building, "Title"));
				keys.put(str(gate, "Id"), gateKey);
			} else if (!("," + str(gateKey, "BuildingIds") + ",").contains("," + buildingId + ",")) {
				gateKey.addProperty("BuildingIds", str(gateKey, "BuildingIds") + "," + buildingId);
				gateKey.addProperty("BuildingTitle", str(gateKey, "BuildingTitle") + "," + str(building, "Title"));
			}
			JsonObject lock = unit.getAsJsonObject("Lock");
			if (!keys.containsKey(str(lock, "Id"))) {
				JsonObject k = key(u, c, lock, "tc_unit", "Unit door", u.houseSince.get(houseId));
				k.addProperty("UnitId", unitId);
				k.addProperty("UnitTitle", str(unit, "Title"));
				k.addProperty("BuildingIds", buildingId);
				k.addProperty("BuildingTitle", str(building, "Title"));
				keys.put(str(lock, "Id"), k);
			}
		}
		JsonArray list = new JsonArray();
		for (JsonObject k : keys.values()) {
			list.add(k);
		}
		return ok(list);
	}

	private JsonObject key(User u, JsonObject c, JsonObject lock, String type, String typeDes, String since) {
		JsonObject p = mProperties.get(str(c, "PropertyId"));
		JsonObject k = new JsonObject();
		k.addProperty("Id", str(lock, "Id"));
		k.addProperty("UserId", u.id);
		k.addProperty("OutDate", "");
		k.addProperty("Key", communityKey(str(lock, "AdminPassword")));
		k.addProperty("KeyTitle", str(lock, "KeyTitle"));
		k.addProperty("KeyType", type);
		k.addProperty("KeyTypeDes", typeDes);
		k.addProperty("CommunityId", str(c, "Id"));
		k.addProperty("CommunityTitle", str(c, "Title"));
		k.addProperty("CommunityContact", str(c, "Contact"));
		k.addProperty("CommunityContactPhone", str(c, "ContactPhone"));
		k.addProperty("PropertyId", str(p, "Id"));
		k.addProperty("PropertyTitle", str(p, "Title"));
		k.addProperty("AuthStatus", 1); // owners' keys are permanent
		k.addProperty("AuthDateStart", since);
		k.addProperty("AuthDateEnd", "");
		return k;
	}

	/**
	 * A community key opens the lock as its administrator: hex of a random 16-byte IV and the
	 * AES-CBC ciphertext of the admin LTK (PBKDF2 of the lock's admin password) under the LTK
	 * transport key the lock SDK shares (M2MLock.decryptLTK reverses it).
	 */
	private String communityKey(String adminPassword) {
		byte[] iv = new byte[16];
		mRandom.nextBytes(iv);
		byte[] sealed = SecureMessage.encryptMessage(SecureMessage.keyDerivePBKDF2(adminPassword), iv,
				SecureMessage.keyDerivePBKDF2(LTK_TRANSPORT_SECRET));
		return SecureMessage.byteArrayToHexString(iv) + SecureMessage.byteArrayToHexString(sealed);
	}

	private AppServer.Reply unitListOfUser(AppServer.Req req) {
		User u = byId(req.p("userId"));
		if (u == null) {
			return fail("Account does not exist");
		}
		JsonArray list = new JsonArray();
		for (String houseId : u.houses) {
			String unitId = mParent.get(houseId);
			String buildingId = mParent.get(unitId);
			JsonObject c = mCommunities.get(mParent.get(buildingId));
			JsonObject o = new JsonObject();
			o.addProperty("AuthStatus", 1);
			o.addProperty("AuthDateStart", u.houseSince.get(houseId));
			o.addProperty("BuildingTitle", str(mBuildings.get(buildingId), "Title"));
			o.addProperty("CommunityTitle", str(c, "Title"));
			o.addProperty("EndDateStart", "");
			o.addProperty("HouseId", houseId);
			o.addProperty("HouseNum", str(mHouses.get(houseId), "HouseNum"));
			o.addProperty("PropertyTitle", str(mProperties.get(str(c, "PropertyId")), "Title"));
			o.addProperty("UnitId", unitId);
			o.addProperty("UnitTitle", str(mUnits.get(unitId), "Title"));
			list.add(o);
		}
		return ok(list);
	}

	private String communityOfHouse(String houseId) {
		String unit = mParent.get(houseId);
		String building = unit == null ? null : mParent.get(unit);
		return building == null ? null : mParent.get(building);
	}

	// ---------------------------------------------------------------- ads, reports, feedback

	private AppServer.Reply adsByType(String type) {
		JsonArray list = new JsonArray();
		for (JsonObject ad : mAds.values()) {
			if (str(ad, "Type").equals(type)) {
				JsonObject o = new JsonObject();
				for (String k : new String[] {"Id", "Title", "ImageUrls", "Url"}) {
					o.addProperty(k, str(ad, k));
				}
				list.add(o);
			}
		}
		return ok(list);
	}

	private AppServer.Reply adClick(AppServer.Req req) {
		String adId = req.p("adId");
		if (adId == null || !mAds.containsKey(adId)) {
			return fail("Ad not found");
		}
		int n = mAdClicks.containsKey(adId) ? mAdClicks.get(adId) + 1 : 1;
		mAdClicks.put(adId, n);
		return ok(new JsonPrimitive(n));
	}

	private AppServer.Reply openRecords(String odr) {
		JsonArray records;
		try {
			records = JsonParser.parseString(odr == null ? "" : odr).getAsJsonArray();
		} catch (RuntimeException e) {
			return fail("Usage records are malformed");
		}
		for (JsonElement e : records) {
			JsonObject r = e.isJsonObject() ? e.getAsJsonObject() : null;
			if (r == null || str(r, "LockNum").isEmpty() || str(r, "OpenDate").isEmpty()) {
				return fail("Usage records are malformed");
			}
		}
		for (JsonElement e : records) {
			mUsage.add(e.getAsJsonObject());
		}
		return ok(new JsonPrimitive(records.size()));
	}

	private AppServer.Reply feedback(AppServer.Req req) {
		String title = req.p("title");
		String text = req.p("text");
		if (byId(req.p("id")) == null) {
			return fail("Account does not exist");
		}
		if (title == null || title.isEmpty() || text == null || text.isEmpty()) {
			return fail("Title and content are required");
		}
		JsonObject f = new JsonObject();
		f.addProperty("userId", req.p("id"));
		f.addProperty("title", title);
		f.addProperty("text", text);
		f.addProperty("time", now());
		mFeedback.add(f);
		return ok(new JsonPrimitive(mFeedback.size()));
	}

	private AppServer.Reply maintenance(AppServer.Req req) {
		if (req.json == null) {
			return fail("Report data is missing");
		}
		if (byId(str(req.json, "userid")) == null) {
			return fail("Account does not exist");
		}
		if (!mCommunities.containsKey(str(req.json, "community_id"))) {
			return fail("Community not found");
		}
		if (str(req.json, "request_title").isEmpty() || str(req.json, "request_comment").isEmpty()) {
			return fail("Title and content are required");
		}
		if (req.file == null || req.file.length == 0) {
			return fail("Please add a photo");
		}
		JsonObject r = req.json.deepCopy();
		r.addProperty("photo", req.fileName);
		r.addProperty("photo_bytes", req.file.length);
		r.addProperty("time", now());
		mRepairs.add(r);
		return ok(new JsonPrimitive(mRepairs.size()));
	}

	// ---------------------------------------------------------------- devices, cameras, visitors

	private AppServer.Reply downloadDevices(AppServer.Req req) {
		User u = byId(req.p("userId"));
		if (u == null) {
			return fail("Account does not exist");
		}
		JsonObject d = new JsonObject();
		d.addProperty("locks", u.locks);
		d.addProperty("cameras", u.cameras);
		return ok(d);
	}

	private AppServer.Reply uploadDevices(AppServer.Req req) {
		User u = byId(req.p("userId"));
		if (u == null) {
			return fail("Account does not exist");
		}
		String locks = req.p("locks");
		String cameras = req.p("cameras");
		try {
			JsonParser.parseString(locks).getAsJsonArray();
			JsonParser.parseString(cameras).getAsJsonArray();
		} catch (RuntimeException e) {
			return fail("Device lists are malformed");
		}
		u.locks = locks;
		u.cameras = cameras;
		return ok(new JsonObject());
	}

	private AppServer.Reply yoosee(AppServer.Req req) {
		User u = byId(req.p("userId"));
		if (u == null) {
			return fail("Account does not exist");
		}
		if (u.yid == null) {
			u.yid = String.valueOf(1000000 + mRandom.nextInt(9000000));
			u.rcode1 = String.valueOf(100000000 + mRandom.nextInt(900000000));
			u.rcode2 = String.valueOf(100000000 + mRandom.nextInt(900000000));
		}
		JsonObject d = new JsonObject();
		d.addProperty("yid", u.yid);
		d.addProperty("rcode1", u.rcode1);
		d.addProperty("rcode2", u.rcode2);
		return ok(d);
	}

	private AppServer.Reply visitors(AppServer.Req req) {
		User u = byId(req.p("userID"));
		if (u == null) {
			return fail("Account does not exist");
		}
		JsonArray list = new JsonArray();
		for (JsonObject v : u.visitors) {
			list.add(v);
		}
		return ok(list);
	}

	/** visitor.id 0 (or unknown to this owner) adds a visitor, another id changes that one. */
	private AppServer.Reply updateVisitor(AppServer.Req req) {
		JsonObject in = req.json == null || !req.json.has("visitor") ? null : req.json.getAsJsonObject("visitor");
		if (in == null) {
			return fail("Visitor data is missing");
		}
		User u = byId(str(in, "masterId"));
		if (u == null) {
			return fail("Account does not exist");
		}
		if (str(in, "name").isEmpty() || str(in, "visitorId").isEmpty()) {
			return fail("Visitor name and phone are required");
		}
		String houseId = str(in, "houseId");
		if (!houseId.isEmpty() && !u.houses.contains(houseId)) {
			return fail("You are not an approved owner of this house");
		}
		int id = in.has("id") ? in.get("id").getAsInt() : 0;
		JsonObject v = null;
		for (JsonObject x : u.visitors) {
			if (x.get("id").getAsInt() == id) {
				v = x;
			}
		}
		if (v == null) {
			v = new JsonObject();
			v.addProperty("id", mNextVisitorId++);
			v.addProperty("addDateStr", now());
			u.visitors.add(v);
		}
		v.addProperty("masterId", u.id);
		v.addProperty("visitorId", str(in, "visitorId"));
		v.addProperty("mobile", str(in, "visitorId"));
		v.addProperty("name", str(in, "name"));
		v.addProperty("unitId", houseId.isEmpty() ? str(in, "unitId") : mParent.get(houseId));
		v.addProperty("houseId", houseId);
		v.addProperty("remark", str(in, "remark"));
		v.addProperty("startDateStr", str(in, "startDate"));
		v.addProperty("endDateStr", str(in, "endDate"));
		return ok(new JsonPrimitive(v.get("id").getAsInt()));
	}

	private AppServer.Reply delVisitors(AppServer.Req req) {
		User u = req.json == null ? null : byId(str(req.json, "userID"));
		if (u == null) {
			return fail("Account does not exist");
		}
		JsonArray ids = req.json.has("ids") && req.json.get("ids").isJsonArray() ? req.json.getAsJsonArray("ids") : new JsonArray();
		if (ids.size() == 0) {
			return fail("No visitor chosen");
		}
		int removed = 0;
		for (JsonElement e : ids) {
			for (int i = u.visitors.size() - 1; i >= 0; i--) {
				if (u.visitors.get(i).get("id").getAsInt() == e.getAsInt()) {
					u.visitors.remove(i);
					removed++;
				}
			}
		}
		return removed == 0 ? fail("Visitor not found") : ok(new JsonPrimitive(removed));
	}

	// ---------------------------------------------------------------- shared mKeys and push

	/**
	 * The sender's app encrypts the mKey with its key (from its salt and password); it is read with
	 * the sender's key and encrypted again with the receiver's, then pushed (notifyType "2").
	 */
	private AppServer.Reply mkeySend(AppServer.Req req) {
		User from = byId(req.p("SendUserId"));
		User to = byPhone(req.p("Receiver"));
		if (from == null) {
			return fail("Account does not exist");
		}
		if (to == null) {
			return fail("The receiver has not registered");
		}
		if (to == from) {
			return fail("You cannot share a key with yourself");
		}
		String plain = SecureMessage.mKeyDecryptNew(from.sendKey, req.p("Mkey"));
		String[] fields = plain == null ? new String[0] : plain.split("\\^");
		if (fields.length < 7 || !fields[1].equalsIgnoreCase(String.valueOf(req.p("Device")))) {
			return fail("The key could not be read");
		}
		String again = SecureMessage.mKeyEncryptNew(to.sendKey, plain);
		if (again == null) {
			return fail("The receiver cannot receive keys yet");
		}
		to.inbox.add(again);
		String sender = from.phone != null ? from.phone : from.id;
		String summary = "-1".equals(fields[4]) ? sender + " took back the key of " + fields[0]
				: sender + " shared the key of " + fields[0] + " with you";
		push(to, "Key message", summary, extras("2", summary));
		return ok(new JsonPrimitive(""));
	}

	private AppServer.Reply mkeyReceive(AppServer.Req req) {
		User u = byId(req.p("UserId"));
		if (u == null) {
			return fail("Account does not exist");
		}
		JsonArray list = new JsonArray();
		for (String k : u.inbox) {
			JsonObject o = new JsonObject();
			o.addProperty("Mkey", k);
			list.add(o);
		}
		u.inbox.clear();
		return ok(list);
	}

	private JsonObject extras(String notifyType, String summary) {
		JsonObject e = new JsonObject();
		e.addProperty("notifyType", notifyType);
		e.addProperty("summary", summary);
		e.addProperty("messageId", randomHex(8));
		e.addProperty("createTime", now());
		return e;
	}

	private void push(User u, String title, String alert, JsonObject extras) {
		if (u.session == null) {
			System.out.println("[app-server] push for " + u.id + " kept back: not online");
			return;
		}
		System.out.println("[app-server] push to " + u.session + ": " + alert);
		JPushInterface.deliver(u.session, title, alert, extras.toString());
	}

	// ---------------------------------------------------------------- update, weather, geography

	private AppServer.Reply update(String pkg) {
		JsonObject app = mApps.get(pkg);
		if (app == null) {
			JsonObject r = new JsonObject();
			r.addProperty("code", 404);
			return AppServer.Reply.json(r);
		}
		JsonObject r = app.deepCopy();
		r.remove("package");
		r.addProperty("code", 0);
		return AppServer.Reply.json(r);
	}

	private AppServer.Reply weather(AppServer.Req req) {
		String city = req.p("city");
		for (JsonElement e : mCities) {
			JsonObject c = e.getAsJsonObject();
			if (sameName(str(c, "City"), city) || sameName(str(c, "Area"), city)) {
				return ok(new JsonPrimitive(str(c, "Weather")));
			}
		}
		return fail("No weather for " + city);
	}

	/** {code 0, area_id} = the community within 3 km of the position, nearest first. */
	private AppServer.Reply areaGeography(AppServer.Req req) {
		JsonObject r = new JsonObject();
		if (str(req.json, "app_id").isEmpty() || str(req.json, "appkey").isEmpty()) {
			r.addProperty("code", 401);
			return AppServer.Reply.json(r);
		}
		double lon, lat;
		try {
			lon = Double.parseDouble(str(req.json, "longitude"));
			lat = Double.parseDouble(str(req.json, "latitude"));
		} catch (NumberFormatException e) {
			r.addProperty("code", 400);
			return AppServer.Reply.json(r);
		}
		String best = null;
		double bestKm = 3.0;
		for (JsonObject c : mCommunities.values()) {
			double km = distanceKm(lat, lon, c.get("Latitude").getAsDouble(), c.get("Longitude").getAsDouble());
			if (km <= bestKm) {
				bestKm = km;
				best = str(c, "Id");
			}
		}
		r.addProperty("code", best == null ? 1 : 0);
		if (best != null) {
			r.addProperty("area_id", best);
		}
		return AppServer.Reply.json(r);
	}

	private AppServer.Reply pushGeography(AppServer.Req req) {
		JsonObject r = new JsonObject();
		if (req.json == null || !mCommunities.containsKey(str(req.json, "area_id"))) {
			r.addProperty("code", 1);
			return AppServer.Reply.json(r);
		}
		mLocations.put(str(req.json, "area_id"), req.json);
		r.addProperty("code", 0);
		return AppServer.Reply.json(r);
	}

	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** A small one-colour PNG; the colour comes from the name, so each picture looks different. */
	private static byte[] png(String name) {
		int w = 96, h = 48;
		int rgb = name.hashCode() & 0xFFFFFF;
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0; y < h; y++) {
			int row = y * (1 + w * 3);
			for (int x = 0; x < w; x++) {
				raw[row + 1 + x * 3] = (byte) (rgb >> 16);
				raw[row + 2 + x * 3] = (byte) (rgb >> 8);
				raw[row + 3 + x * 3] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
		chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, data.length);
		out.write(t, 0, 4);
		out.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	// ---------------------------------------------------------------- helpers

	private User byId(String id) {
		return id == null ? null : mUsers.get(id.trim());
	}

	private User byPhone(String phone) {
		for (User u : mUsers.values()) {
			if (phone != null && phone.trim().equals(u.phone)) {
				return u;
			}
		}
		return null;
	}

	private User byEmail(String email) {
		for (User u : mUsers.values()) {
			if (email != null && email.trim().equalsIgnoreCase(u.email)) {
				return u;
			}
		}
		return null;
	}

	/** A login name: the phone number, the bound e-mail address or the user id. */
	private User byAccount(String account) {
		User u = byPhone(account);
		if (u == null) {
			u = byEmail(account);
		}
		return u != null ? u : byId(account);
	}

	private static AppServer.Reply ok(JsonElement data) {
		return AppServer.Reply.json(okObject(data));
	}

	private static JsonObject okObject(JsonElement data) {
		JsonObject r = new JsonObject();
		r.addProperty("IsSuccess", true);
		r.add("Data", data == null ? JsonNull.INSTANCE : data);
		return r;
	}

	private static AppServer.Reply fail(String msg) {
		JsonObject r = new JsonObject();
		r.addProperty("IsSuccess", false);
		r.addProperty("ResultMsg", msg);
		return AppServer.Reply.json(r);
	}

	private static String str(JsonObject o, String key) {
		if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
			return "";
		}
		JsonElement e = o.get(key);
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static JsonObject jsonObject(String text) {
		try {
			return text == null ? null : JsonParser.parseString(text).getAsJsonObject();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static int parseInt(String s, int dflt) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		mRandom.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format(Locale.ROOT, "%02x", x));
		}
		return sb.toString();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
	}
}
