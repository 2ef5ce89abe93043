/*
 * Stand-in for the app's remote servers (see StandInServers, which carries the bytes): the state
 * and answers of the vendor REST API, the API gateway / Care+ API, the info-centre API, the
 * device-events WebSocket and the camera's Wi-Fi access-point API. Users are those the Cognito
 * sign-in stand-in signs in (keyed by its id token's "sub"); the servers give them API tokens,
 * devices paired with a token from the access point, device users and invitations, settings,
 * subscriptions (none, so unpaid, until the app registers a purchase the billing stand-in holds
 * for that plan, user and device) and the plan's capabilities, surveys, feedback, read marks,
 * uploaded logs, and the camera's access codes and friends. What only the camera's cloud produces
 * (sleep analytics and summaries, sleep sessions, activity clips with placeholder files,
 * info-centre items and page), the catalogues, the users' roles and the camera itself come from
 * cloud-data.json beside this file, with days counted from today, and are filtered by the
 * request's device and dates.
 */
package com.taldalio.mikucare.stubs.server;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * handle() routes each proxied request by host, the access point (matched with its port and Wi-Fi
 * state) first, and turns any RuntimeException into a 400 reply. The hooks for tests and the
 * camera, handle(), reachable() and the event-socket methods lock the cloud, so their callers take
 * turns on its maps. The vendor API and the info centre's JSON calls accept tokens issued at login
 * and checked for expiry in apiUser, while the gateway and the pages read a Cognito token's claims
 * on each call. send() keeps events for a device with no open socket until openEvents hands them
 * over.
 */
public final class StandInCloud {
    static final String API = "api.vendor.example";
    static final String API_DEV = "api-dev.vendor.example";
    static final String GATEWAY = "api-gateway.vendor.example";
    static final String PLUS = "api.plus.vendor.example";
    static final String PLUS_TEST = "test.api.plus.vendor.example";
    static final String INFO = "api.mikucare.com";
    static final String EVENTS = "api.babymonitor.example";
    static final String CDN = "cdn.vendor.example";
    static final String AP_ADDRESS = "10.0.0.169";
    static final List<String> HOSTS = Arrays.asList(API, API_DEV, GATEWAY, PLUS, PLUS_TEST, INFO, EVENTS, CDN);
    private static final int CAMERA_LAN_PORT = 44400;
    private static final long TOKEN_LIFETIME_MILLIS = 3_600_000;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final Gson GSON = new Gson();

    /** One HTTP request as the proxy read it. */
    static final class Request {
        String method;
        String host;
        int port;
        String path;
        String query;
        final Map<String, String> headers = new HashMap<>();
        byte[] body;
        String[] args;

        JsonObject json() {
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }

        String param(String name) {
            Map<String, String> params = form(query);
            return params.get(name);
        }

        /** Whether this is that method on a path matching the pattern, "*" standing for one segment. */
        boolean is(String method, String pattern) {
            String[] have = path.replaceAll("^/+|/+$", "").split("/");
            String[] want = pattern.split("/");
            if (!this.method.equals(method) || have.length != want.length) {
                return false;
            }
            List<String> found = new ArrayList<>();
            for (int i = 0; i < want.length; i++) {
                if (want[i].equals("*")) {
                    found.add(have[i]);
                } else if (!want[i].equals(have[i])) {
                    return false;
                }
            }
            args = found.toArray(new String[0]);
            return true;
        }

        String bearer() {
            String header = headers.get("authorization");
            return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
        }
    }

    /** An answer: status code, content type and body. */
    static final class Reply {
        final int code;
        final String contentType;
        final byte[] body;

        Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final class User {
        String userId;
        String email;
        String firstName;
        String lastName;
        String phone;
        String phoneNumberVerified;
        String profileImageURL;
        String createdAt;
        String buySource;
        boolean smsMfa;
        /** An account has its settings from the start; logging is off until the user turns it on. */
        JsonElement settings = object("enableLog", false, "enableLogPerm", false, "sendLog", false);
        final List<JsonObject> clients = new ArrayList<>();
        final List<byte[]> logs = new ArrayList<>();
        final Set<Integer> readItems = new HashSet<>();
        byte[] photo;
    }

    private static final class Member {
        String userId;
        String email;
        String invitationId;
        int isOwner;
        String subjectRelation;
        String accessLevel;
        String createdAt;
        JsonObject notificationSettings;
    }

    private static final class Device {
        String deviceId;
        String createdAt;
        String modifiedAt;
        JsonObject subject = new JsonObject();
        int videoQuality = 2;
        JsonElement roi;
        JsonObject subscription;
        final List<Member> members = new ArrayList<>();
        final Set<String> friends = new HashSet<>();
        final Set<String> savedClips = new HashSet<>();
        final Set<String> deletedClips = new HashSet<>();
        final List<JsonObject> feedback = new ArrayList<>();
        final List<JsonObject> surveys = new ArrayList<>();
        final List<JsonObject> cancelReasons = new ArrayList<>();

        Member member(String userId) {
            for (Member member : members) {
                if (userId.equals(member.userId)) {
                    return member;
                }
            }
            return null;
        }

        Member owner() {
            for (Member member : members) {
                if (member.isOwner == 1) {
                    return member;
                }
            }
            return null;
        }
    }

    private final JsonObject data;
    private final JsonObject camera;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Object[]> tokens = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, String> pairingTokens = new HashMap<>();
    private final Map<String, String[]> deleteCodes = new HashMap<>();
    private final Map<StandInServers.Peer, String> peers = new HashMap<>();
    private final Map<String, List<String>> unsentEvents = new HashMap<>();
    private final Map<String, Set<String>> accessCodes = new HashMap<>();
    private String lastInvitationId;

    // the camera's access point and Wi-Fi
    private boolean accessPointOn = true;
    private String joinedSsid;
    private String wifiStatus;
    private final String fingerprint = UUID.randomUUID().toString().replace("-", "");
    private final String nonce = UUID.randomUUID().toString();

    StandInCloud(Reader data) {
        this.data = JsonParser.parseReader(data).getAsJsonObject();
        this.camera = this.data.getAsJsonObject("camera");
    }

    // region for tests

    /** A pairing token for the stand-in camera, as its access point gives one (requestuserpairing). */
    public synchronized String pairingToken() {
        String token = UUID.randomUUID().toString();
        pairingTokens.put(token, camera.get("deviceId").getAsString());
        return token;
    }

    /** The camera, once on the home network an app gave it over Bluetooth, announces that network and the pair code. */
    public synchronized void pairingToken(String paircode, String ssid) {
        joinedSsid = ssid;
        wifiStatus = "successful";
        pairingTokens.put(paircode, camera.get("deviceId").getAsString());
    }

    /** The id of the last invitation made through POST devices/{id}/users (sent by e-mail). */
    public synchronized String lastInvitationId() {
        return lastInvitationId;
    }

    /**
     * The invited person opening the e-mailed invitation on their own phone: a new user with that
     * e-mail address, paired with the invitation's code (POST users/me/devices with inviteCode).
     */
    public synchronized void acceptInvitation(String invitationId, String email) {
        pair(object("inviteCode", invitationId), person(email));
    }

    /** Another person's phone pairs the stand-in camera first, so it is theirs (a new user with that e-mail address). */
    public synchronized void pairedByAnother(String email) {
        pair(object("token", pairingToken()), person(email));
    }

    private User person(String email) {
        User user = new User();
        user.userId = UUID.randomUUID().toString();
        user.email = email;
        user.createdAt = now(ZoneOffset.UTC);
        users.put(user.userId, user);
        return user;
    }

    /** Makes every API token unknown, as when they expire, so the app has to log in again. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    // endregion

    // region for the stand-in camera

    /** Whether the camera admits this user's phone: its owner's, or one the cloud added as its friend. */
    public synchronized boolean admits(String deviceId, String userId) {
        Device device = devices.get(deviceId);
        Member member = device == null || userId == null ? null : device.member(userId);
        return member != null && (member.isOwner == 1 || device.friends.contains(userId));
    }

    /** A one-time access code the camera gave its owner's Device access screen. */
    public synchronized void accessCode(String deviceId, String code) {
        accessCodes.computeIfAbsent(deviceId, id -> new HashSet<>()).add(code);
    }

    // endregion

    synchronized boolean reachable(String host, int port) {
        return HOSTS.contains(host) || host.equals(portalHost()) || accessPoint(host, port);
    }

    private boolean accessPoint(String host, int port) {
        return (AP_ADDRESS.equals(host) && accessPointOn)
                || (camera.get("ipLocal").getAsString().equals(host) && port == CAMERA_LAN_PORT && "successful".equals(wifiStatus));
    }

    synchronized Reply handle(Request r) {
        try {
            if (accessPoint(r.host, r.port)) {
                return accessPointApi(r);
            } else if (r.host.equals(API) || r.host.equals(API_DEV)) {
                return api(r);
            } else if (r.host.equals(GATEWAY) || r.host.equals(PLUS) || r.host.equals(PLUS_TEST)) {
                return gateway(r);
            } else if (r.host.equals(INFO)) {
                return infocentre(r);
            } else if (r.host.equals(CDN)) {
                return clipFile(r);
            } else if (r.host.equals(portalHost())) {
                return portalPage(r);
            }
            return new Reply(502, "text/plain", "no route".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return error(400, "badRequest", String.valueOf(e.getMessage()));
        }
    }

    // region vendor REST API

    private Reply api(Request r) {
        if (r.is("POST", "users/login")) {
            JsonObject body = r.json();
            User user = cognitoUser(string(body, "cognitoToken"));
            if (user == null) {
                return error(401, "notAuthorized", "The Cognito token is not valid.");
            }
            boolean isNewUser = user.createdAt == null;
            if (isNewUser) {
                user.createdAt = now(ZoneOffset.UTC);
                user.buySource = string(body, "buySource");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, new Object[]{user.userId, System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS});
            return ok(object("user", userJson(user), "token", token, "isNewUser", isNewUser));
        }
        if (r.is("GET", "users/*/photo")) {
            User user = users.get(r.args[0]);
            return user == null || user.photo == null ? error(404, "notFound", "No photo.") : new Reply(200, "image/jpeg", user.photo);
        }
        if (r.path.startsWith("/app/")) {
            return catalogue(r);
        }
        User user = apiUser(r);
        if (user == null) {
            return error(401, "notAuthorized", "The token is unknown or has expired.");
        }
        if (r.path.startsWith("/users/")) {
            return me(r, user);
        }
        if (r.is("DELETE", "devices/*") && r.body.length > 0) {
            return confirmDelete(r, user);
        }
        String[] path = r.path.split("/");
        Device device = path.length > 2 ? devices.get(path[2]) : null;
        if (device == null) {
            return error(404, "deviceNotFound", "No such device.");
        }
        Member member = device.member(user.userId);
        if (member == null) {
            return error(403, "forbidden", "This device is not shared with you.");
        }
        return device(r, user, device, member);
    }

    private Reply catalogue(Request r) {
        JsonObject catalogue = data.getAsJsonObject("catalogue");
        String[][] lists = {{"app/subjectrelationvalues", "subjectRelationValues"}, {"app/buysourcevalues", "buySourceValues"},
                {"app/leadsourcevalues", "leadSourceValues"}, {"app/alarmfeedbackreasons", "alarmFeedbackReasons"},
                {"app/subscriptioncancelreasonchoices", "cancelReasonChoices"}};
        for (String[] list : lists) {
            if (r.is("GET", list[0])) {
                return ok(object(list[1], catalogue.get(list[1])));
            }
        }
        return error(404, "notFound", "No such path.");
    }

    private Reply me(Request r, User user) {
        if (r.is("GET", "users/me")) {
            return ok(object("user", userJson(user)));
        } else if (r.is("PUT", "users/me")) {
            JsonObject body = r.json();
            user.firstName = string(body, "firstName") != null ? string(body, "firstName") : user.firstName;
            user.lastName = string(body, "lastName") != null ? string(body, "lastName") : user.lastName;
            String phone = string(body, "phone");
            if (phone != null && !phone.equals(user.phone)) {
                user.phone = phone;
                user.phoneNumberVerified = "false";
            }
        } else if (r.is("POST", "users/me/photo")) {
            user.photo = firstPart(r);
            user.profileImageURL = "https://" + API + "/users/" + user.userId + "/photo?v=" + Arrays.hashCode(user.photo);
        } else if (r.is("PUT", "users/me/settings")) {
            user.settings = r.json();
        } else if (r.is("PUT", "users/me/mfa")) {
            user.smsMfa = r.json().get("smsEnabled").getAsBoolean();
        } else if (r.is("GET", "users/me/devices")) {
            JsonArray list = new JsonArray();
            for (Device device : devices.values()) {
                Member member = device.member(user.userId);
                if (member != null) {
                    list.add(deviceJson(device, member));
                }
            }
            return ok(object("devices", list));
        } else if (r.is("POST", "users/me/client")) {
            user.clients.add(r.json());
        } else if (r.is("POST", "users/me/client/logout")) {
            tokens.remove(r.bearer());
            user.clients.clear();
        } else if (r.is("POST", "users/me/logs")) {
            user.logs.add(r.body);
        } else if (r.is("POST", "users/me/devices")) {
            return pair(r.json(), user);
        } else {
            return error(404, "notFound", "No such path.");
        }
        return success();
    }

    private Reply pair(JsonObject body, User user) {
        String inviteCode = string(body, "inviteCode");
        Device device = null;
        Member invited = null;
        for (Device each : devices.values()) {
            for (Member member : each.members) {
                if (inviteCode != null && inviteCode.equals(member.invitationId) && member.userId == null) {
                    device = each;
                    invited = member;
                }
            }
        }
        String token = string(body, "token");
        String deviceId = inviteCode != null ? (device != null ? device.deviceId : null) : pairingTokens.get(token);
        if (deviceId == null) {
            return error(404, inviteCode != null ? "invitationNotFound" : "invalidToken", "Nothing to pair with.");
        }
        if (device == null) {
            device = devices.get(deviceId);
        }
        if (device == null) {
            device = new Device();
            device.deviceId = deviceId;
            device.createdAt = now(ZoneOffset.UTC);
            device.modifiedAt = device.createdAt;
            devices.put(deviceId, device);
        }
        Member member = device.member(user.userId);
        boolean alreadyPaired = member != null;
        if (!alreadyPaired && invited != null) {
            invited.userId = user.userId;
            member = invited;
        } else if (!alreadyPaired && device.owner() != null) {
            String[] codes = {deviceId, UUID.randomUUID().toString(), UUID.randomUUID().toString()};
            deleteCodes.put(codes[1], codes);
            return new Reply(403, "application/json; charset=utf-8", bytes(object("success", false, "errorCode", "deviceAlreadyPaired", "deviceId", deviceId,
                    "resetConfirmationCode", codes[1], "resetAuthorizationCode", codes[2])));
        } else if (!alreadyPaired) {
            member = newMember(user.userId, null);
            member.isOwner = 1;
            device.members.add(member);
        }
        if (token != null) {
            pairingTokens.remove(token);
        }
        return ok(object("success", true, "deviceId", deviceId, "isOwner", member.isOwner == 1, "userAlreadyPaired", alreadyPaired));
    }

    /** DELETE devices/{id} with the code from an owner's DELETE, or the reset codes of a pairing. */
    private Reply confirmDelete(Request r, User user) {
        JsonObject body = r.json();
        String[] codes = deleteCodes.get(string(body, "confirmationCode"));
        boolean reset = codes != null && !codes[2].equals("delete") && codes[2].equals(string(body, "authorizationCode"));
        boolean owner = codes != null && codes[2].equals("delete") && codes[0].equals(r.args[0])
                && devices.containsKey(codes[0]) && devices.get(codes[0]).member(user.userId) != null
                && devices.get(codes[0]).member(user.userId).isOwner == 1;
        if (!reset && !owner) {
            return error(403, "invalidCode", "The confirmation code is not valid.");
        }
        deleteCodes.remove(codes[1]);
        devices.remove(codes[0]);
        return success();
    }

    private Reply device(Request r, User user, Device device, Member member) {
        boolean owner = member.isOwner == 1;
        if (r.is("GET", "devices/*")) {
            return ok(object("device", deviceJson(device, member)));
        } else if (r.is("PUT", "devices/*") || r.is("POST", "devices/*/subject")) {
            JsonObject body = r.json();
            for (String name : body.keySet()) {
                String field = r.method.equals("PUT") || name.startsWith("subject") ? name
                        : "subject" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                if (field.equals("subjectRelation")) {
                    member.subjectRelation = string(body, name);
                } else {
                    device.subject.add(field, body.get(name));
                }
            }
            device.modifiedAt = now(ZoneOffset.UTC);
        } else if (r.is("DELETE", "devices/*")) {
            if (!owner) {
                return error(403, "forbidden", "Only the owner can remove the device.");
            }
            String[] codes = {device.deviceId, UUID.randomUUID().toString(), "delete"};
            deleteCodes.put(codes[1], codes);
            return ok(object("confirmationCode", codes[1]));
        } else if (r.is("GET", "devices/*/state")) {
            JsonObject desired = object("cribCorners", object("ROI", device.roi));
            return ok(object("device", object("shadow", object("desired", desired, "reported", object("ROI", device.roi)))));
        } else if (r.is("PUT", "devices/*/state")) {
            JsonObject body = r.json();
            device.roi = body.has("ROI") ? body.get("ROI") : device.roi;
            device.videoQuality = body.has("videoQuality") ? body.get("videoQuality").getAsInt() : device.videoQuality;
        } else if (r.is("GET", "devices/*/capabilities")) {
            return ok(capabilities(device, member));
        } else if (r.is("GET", "devices/*/subscriptions-new")) {
            return ok(subscriptions(device, r.param("platform")));
        } else if (r.is("POST", "devices/*/subscriptions-new")) {
            return registerPurchase(r.json(), device, user);
        } else if (r.is("POST", "devices/*/subscriptions/cancelreasons")) {
            device.cancelReasons.add(r.json());
        } else if (r.is("GET", "devices/*/users")) {
            JsonArray list = new JsonArray();
            for (Member each : device.members) {
                list.add(sharedUserJson(each));
            }
            return ok(object("users", list));
        } else if (r.is("POST", "devices/*/users") || r.is("PUT", "devices/*/users/*") || r.is("DELETE", "devices/*/users")) {
            return deviceUsers(r, user, device, owner);
        } else if (r.is("GET", "devices/*/users/*/settings/notifications") || r.is("PUT", "devices/*/users/*/settings/notifications")) {
            Member whose = r.args[1].equals("me") ? member : device.member(r.args[1]);
            if (whose == null || (whose != member && !owner)) {
                return error(404, "userNotFound", "No such device user.");
            }
            if (r.method.equals("PUT")) {
                JsonObject body = r.json();
                for (String name : body.keySet()) {
                    whose.notificationSettings.add(name, body.get(name));
                }
            }
            return ok(object("notificationSettings", whose.notificationSettings, "success", true));
        } else if (r.path.matches("/devices/[^/]+/analytics.*")) {
            return analytics(r, device);
        } else if (r.path.matches("/devices/[^/]+/activity.*")) {
            return activity(r, device);
        } else if (r.is("POST", "devices/*/alarmfeedback")) {
            JsonObject feedback = r.json();
            feedback.addProperty("userId", user.userId);
            device.feedback.add(feedback);
            return ok(new JsonPrimitive("success"));
        } else if (r.is("POST", "devices/*/pipe/friend")) {
            return pipeFriend(r.json(), device, member);
        } else {
            return error(404, "notFound", "No such path.");
        }
        return success();
    }

    private Reply deviceUsers(Request r, User user, Device device, boolean owner) {
        JsonObject body = r.json();
        if (r.method.equals("POST")) {
            if (!owner) {
                return error(403, "forbidden", "Only the owner can share the device.");
            }
            JsonArray results = new JsonArray();
            for (String email : string(body, "emails").split("[,;\\s]+")) {
                JsonObject result = object("email", email);
                boolean known = false;
                for (Member each : device.members) {
                    known |= email.equalsIgnoreCase(each.email) || (each.userId != null && email.equalsIgnoreCase(users.get(each.userId).email));
                }
                if (known) {
                    result = object("email", email, "success", false, "errorCode", "alreadyShared",
                            "error", "The device is already shared with " + email + ".");
                } else {
                    Member invited = newMember(null, email);
                    invited.subjectRelation = string(body, "subjectRelation");
                    invited.accessLevel = string(body, "accessLevel");
                    invited.invitationId = lastInvitationId = UUID.randomUUID().toString();
                    device.members.add(invited);
                    System.out.println("StandInCloud: invitation " + invited.invitationId + " to " + device.deviceId + " sent to " + email);
                    result.addProperty("success", true);
                }
                results.add(result);
            }
            return ok(object("users", results));
        }
        String userId = r.method.equals("PUT") ? r.args[1] : string(body, "userId");
        String email = string(body, "email");
        Member target = null;
        for (Member each : device.members) {
            if ((userId != null && userId.equals(each.userId)) || (userId == null && email != null && email.equalsIgnoreCase(each.email))) {
                target = each;
            }
        }
        if (target == null) {
            return error(404, "userNotFound", "No such device user.");
        }
        if (!owner && !user.userId.equals(target.userId) || target.isOwner == 1) {
            return error(403, "forbidden", "Only the owner can change other users.");
        }
        if (r.method.equals("PUT")) {
            target.subjectRelation = string(body, "subjectRelation");
            target.accessLevel = string(body, "accessLevel");
        } else {
            device.members.remove(target);
        }
        return success();
    }

    private Reply pipeFriend(JsonObject body, Device device, Member member) {
        JsonObject event = object("requestID", body.get("requestID"), "command", body.get("command"));
        if ("addFriend".equals(string(body, "command"))) {
            String otp = string(body, "otp");
            Set<String> codes = accessCodes.getOrDefault(device.deviceId, new HashSet<>());
            if (otp == null || !codes.remove(otp)) {
                event.addProperty("error", "One time password not given or rejected.");
                event.addProperty("message", "Failed to add friend");
            } else {
                device.friends.add(member.userId);
                event.addProperty("addFriend", true);
            }
        } else {
            event.addProperty("hasFriend", device.friends.contains(member.userId));
        }
        send(device.deviceId, object("topic", "devices/" + device.deviceId + "/pipe/friend/ack", "event", event).toString());
        return ok(object("deviceAccess", capabilities(device, member).get("deviceAccess"), "success", true));
    }

    // endregion

    // region subscriptions and capabilities

    private JsonObject activePlan(Device device) {
        if (device.subscription == null || device.subscription.get("expiryTimeMillis").getAsLong() < System.currentTimeMillis()) {
            return null;
        }
        for (JsonElement plan : data.getAsJsonObject("catalogue").getAsJsonArray("plans")) {
            if (plan.getAsJsonObject().get("platform_sku").equals(device.subscription.get("sku"))) {
                return plan.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject subscriptions(Device device, String platform) {
        JsonArray plans = new JsonArray();
        for (JsonElement plan : data.getAsJsonObject("catalogue").getAsJsonArray("plans")) {
            if (platform == null || platform.equals(string(plan.getAsJsonObject(), "platform"))) {
                plans.add(plan);
            }
        }
        JsonObject active = activePlan(device);
        JsonObject answer = object("subscriptions", plans);
        answer.addProperty("active_subscription", active == null ? "" : string(active, "platform_sku"));
        if (active != null) {
            for (String name : new String[]{"autoRenewing", "expiryTimeMillis", "startTimeMillis", "createdAt"}) {
                answer.add(name, device.subscription.get(name));
            }
            answer.add("platform_sku", active.get("platform_sku"));
            answer.add("group_name", active.get("name"));
        }
        return answer;
    }

    /**
     * The app registers a Play purchase: the plan must be one offered, and the receipt token a
     * purchase the store holds of that plan, made for this user and device.
     */
    private Reply registerPurchase(JsonObject body, Device device, User user) {
        JsonObject plan = null;
        for (JsonElement each : data.getAsJsonObject("catalogue").getAsJsonArray("plans")) {
            if (each.getAsJsonObject().get("platform_sku").equals(body.get("sku"))) {
                plan = each.getAsJsonObject();
            }
        }
        String receipt = string(body, "platformReceiptToken");
        Purchase purchase = receipt == null ? null : BillingClient.purchase(receipt);
        if (plan == null || purchase == null || !purchase.getProducts().contains(string(body, "sku"))
                || !user.userId.equals(purchase.getAccountIdentifiers().getObfuscatedAccountId())
                || !device.deviceId.equals(purchase.getAccountIdentifiers().getObfuscatedProfileId())) {
            return error(400, "invalidPurchase", "The purchase could not be verified.");
        }
        long start = System.currentTimeMillis();
        long days = "year".equals(string(plan, "interval")) ? 365 : 30;
        device.subscription = object("sku", body.get("sku"), "platformReceiptToken", receipt, "autoRenewing", true,
                "startTimeMillis", String.valueOf(start), "expiryTimeMillis", String.valueOf(start + days * 86_400_000L), "createdAt", start);
        return ok(subscriptions(device, string(body, "platform")));
    }

    private JsonObject capabilities(Device device, Member member) {
        JsonObject table = data.getAsJsonObject("catalogue").getAsJsonObject("capabilities");
        JsonObject plan = activePlan(device);
        JsonObject capabilities = table.getAsJsonObject("device").deepCopy();
        JsonObject planned = table.getAsJsonObject(plan == null ? "unpaid" : string(plan, "tag"));
        for (String name : planned.keySet()) {
            capabilities.add(name, planned.get(name));
        }
        boolean known = Arrays.asList("full", "live", "none").contains(member.accessLevel);
        capabilities.addProperty("deviceAccess", member.isOwner == 1 || !known ? "full" : member.accessLevel);
        return capabilities;
    }

    // endregion

    // region records from the camera's cloud

    private Reply analytics(Request r, Device device) {
        ZoneId zone = zone(r.param("timezone"));
        if (r.is("GET", "devices/*/analytics/summary/*") || r.is("GET", "devices/*/analytics/summary")) {
            LocalDate from = LocalDate.parse(r.args.length > 1 ? r.args[1] : r.param("from"));
            LocalDate until = r.args.length > 1 ? from : LocalDate.parse(r.param("until"));
            JsonArray summaries = new JsonArray();
            for (JsonObject record : records("summaries", device)) {
                LocalDate date = day(record, zone);
                if (!date.isBefore(from) && !date.isAfter(until)) {
                    JsonObject summary = record.deepCopy();
                    summary.remove("device");
                    summary.remove("day");
                    summary.addProperty("deviceId", device.deviceId);
                    summary.addProperty("date", ISO.format(date.atStartOfDay(zone)));
                    summary.addProperty("createdAt", ISO.format(date.plusDays(1).atStartOfDay(zone)));
                    summaries.add(summary);
                }
            }
            long start = from.atStartOfDay(zone).toEpochSecond();
            long end = until.plusDays(1).atStartOfDay(zone).toEpochSecond();
            return ok(object("data", summaries, "activity", clips(device, null, start, end, Integer.MAX_VALUE)));
        }
        long from;
        long until;
        if (r.is("GET", "devices/*/analytics/*")) {
            from = LocalDate.parse(r.args[1]).atStartOfDay(zone).toEpochSecond();
            until = from + 86_400;
        } else {
            from = Long.parseLong(r.param("from"));
            until = Long.parseLong(r.param("until"));
        }
        List<JsonObject> samples = new ArrayList<>();
        for (JsonObject segment : records("analytics", device)) {
            ZonedDateTime start = time(segment, "from", zone);
            ZonedDateTime end = time(segment, "to", zone);
            for (ZonedDateTime t = start; t.isBefore(end.isAfter(start) ? end : end.plusDays(1)); t = t.plusSeconds(segment.get("every").getAsLong())) {
                if (t.toEpochSecond() >= from && t.toEpochSecond() < Math.min(until, Instant.now().getEpochSecond())) {
                    JsonObject sample = object("time", ISO.format(t));
                    for (String name : new String[]{"bpm", "avgSound", "temp", "humid", "pctLux", "soundState", "state"}) {
                        sample.add(name, segment.get(name));
                    }
                    JsonArray states = new JsonArray();
                    states.add(segment.get("state"));
                    sample.add("states", states);
                    samples.add(sample);
                }
            }
        }
        samples.sort(Comparator.comparing((JsonObject sample) -> OffsetDateTime.parse(string(sample, "time"))));
        return ok(object("data", samples));
    }

    private Reply activity(Request r, Device device) {
        boolean saved = r.path.matches("/devices/[^/]+/activity/saved(/.*)?");
        if (r.is("GET", "devices/*/activity") || r.is("GET", "devices/*/activity/saved")) {
            String type = saved ? "saved" : r.param("type");
            long before = r.param("before") != null ? Long.parseLong(r.param("before")) : Long.MAX_VALUE;
            int limit = r.param("limit") != null ? Integer.parseInt(r.param("limit")) : Integer.MAX_VALUE;
            return ok(object("data", clips(device, type, Long.MIN_VALUE, before, limit)));
        }
        String activityId = r.path.substring(r.path.lastIndexOf('/') + 1);
        JsonObject clip = null;
        for (JsonElement each : clips(device, null, Long.MIN_VALUE, Long.MAX_VALUE, Integer.MAX_VALUE)) {
            if (string(each.getAsJsonObject(), "activityId").equals(activityId)) {
                clip = each.getAsJsonObject();
            }
        }
        if (clip == null) {
            return error(404, "activityNotFound", "No such activity.");
        }
        if (r.is("GET", "devices/*/activity/*")) {
            return ok(object("data", clip));
        } else if (r.is("DELETE", "devices/*/activity/*")) {
            device.deletedClips.add(activityId);
        } else if (r.is("POST", "devices/*/activity/saved/*")) {
            device.savedClips.add(activityId);
        } else if (r.is("DELETE", "devices/*/activity/saved/*")) {
            device.savedClips.remove(activityId);
        } else {
            return error(404, "notFound", "No such path.");
        }
        return success();
    }

    /**
     * The device's clips not deleted, within the plan's days, from (inclusive) to before
     * (exclusive) in epoch seconds, of the type ("MOVEMENT", "NO_MOVEMENT", "SOUND", "saved" or
     * null for all), newest first, at most limit of them.
     */
    private JsonArray clips(Device device, String type, long from, long before, int limit) {
        ZoneId zone = ZoneId.systemDefault();
        Member owner = device.owner() != null ? device.owner() : newMember(null, null);
        long oldest = ZonedDateTime.now(zone).minusDays(capabilities(device, owner).get("maxActivityDays").getAsLong()).toEpochSecond();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject record : records("activity", device)) {
            ZonedDateTime at = time(record, "at", zone);
            String id = string(record, "id");
            boolean isSaved = device.savedClips.contains(id);
            String kind = string(record, "type").toUpperCase(Locale.ROOT).replace(' ', '_');
            if (device.deletedClips.contains(id) || at.toEpochSecond() < Math.max(from, oldest)
                    || at.toEpochSecond() >= Math.min(before, Instant.now().getEpochSecond())
                    || (type != null && !(type.equals("saved") ? isSaved : type.equals(kind)))) {
                continue;
            }
            list.add(object("activityId", id, "deviceId", device.deviceId, "type", kind, "videoUrl", record.get("videoUrl"),
                    "thumbnailUrl", record.get("thumbnailUrl"), "duration", record.get("duration"), "isSaved", isSaved,
                    "isDeleted", false, "createdAt", ISO.format(at)));
        }
        list.sort(Comparator.comparing((JsonObject clip) -> OffsetDateTime.parse(string(clip, "createdAt"))).reversed());
        JsonArray answer = new JsonArray();
        list.stream().limit(limit).forEach(answer::add);
        return answer;
    }

    /** A listed clip's video or thumbnail: placeholders made for it. */
    private Reply clipFile(Request r) {
        for (Device device : devices.values()) {
            for (JsonElement each : clips(device, null, Long.MIN_VALUE, Long.MAX_VALUE, Integer.MAX_VALUE)) {
                JsonObject clip = each.getAsJsonObject();
                if (string(clip, "videoUrl").equals("https://" + CDN + r.path)) {
                    return new Reply(200, "video/mp4", PlaceholderMedia.video(clip.get("duration").getAsDouble()));
                } else if (string(clip, "thumbnailUrl").equals("https://" + CDN + r.path)) {
                    return new Reply(200, "image/jpeg", PlaceholderMedia.image());
                }
            }
        }
        return error(404, "notFound", "No such clip.");
    }

    // endregion

    // region API gateway and Care+ (Cognito bearer)

    private Reply gateway(Request r) {
        User user = cognitoUser(r.bearer());
        if (user == null) {
            return error(401, "notAuthorized", "The Cognito token is not valid.");
        }
        if (r.is("GET", "user/illness/survey/healthissues")) {
            return ok(data.getAsJsonObject("catalogue").get("healthIssues"));
        }
        JsonObject body = r.method.equals("POST") ? r.json() : new JsonObject();
        String deviceId = r.param("deviceId") != null ? r.param("deviceId") : r.param("device_id") != null ? r.param("device_id") : string(body, "deviceId");
        Device device = deviceId != null ? devices.get(deviceId) : null;
        if (device == null) {
            return error(404, "deviceNotFound", "No such device.");
        } else if (device.member(user.userId) == null) {
            return error(403, "forbidden", "This device is not shared with you.");
        }
        if (r.is("GET", "user/illness/survey/display")) {
            boolean answered = false;
            for (JsonObject survey : device.surveys) {
                answered |= user.userId.equals(string(survey, "answeredBy"));
            }
            return ok(object("displaySurvey", !answered));
        } else if (r.is("POST", "user/illness/survey")) {
            body.addProperty("answeredBy", user.userId);
            device.surveys.add(body);
            return success();
        } else if (r.is("GET", "sleep_session/summary")) {
            ZoneId zone = ZoneId.systemDefault();
            LocalDate date = LocalDate.parse(r.param("date"));
            JsonArray sessions = new JsonArray();
            long duration = 0;
            Map<Integer, Double> seconds = new HashMap<>();
            List<JsonObject> found = records("sessions", device);
            found.sort(Comparator.comparing((JsonObject session) -> time(session, "start", zone)).reversed());
            for (JsonObject session : found) {
                ZonedDateTime start = time(session, "start", zone);
                ZonedDateTime end = start.plusSeconds(session.get("duration").getAsLong());
                if (end.isAfter(ZonedDateTime.now(zone))) {
                    continue; // not over yet, so not in the cloud yet
                }
                if (!start.toLocalDate().isAfter(date) && start.toLocalDate().isAfter(date.minusDays(7))) {
                    sessions.add(object("session_id", session.get("session_id"), "sleep_type", session.get("sleep_type"),
                            "duration", session.get("duration"), "start_time", ISO.format(start)));
                }
                if (end.toLocalDate().equals(date)) {
                    duration += session.get("duration").getAsLong();
                    for (JsonElement row : session.getAsJsonObject("sleep_state").getAsJsonArray("stats")) {
                        seconds.merge(row.getAsJsonArray().get(0).getAsInt(), row.getAsJsonArray().get(2).getAsDouble(), Double::sum);
                    }
                }
            }
            JsonElement today = JsonNull.INSTANCE;
            if (duration > 0) {
                double total = seconds.values().stream().mapToDouble(Double::doubleValue).sum();
                JsonArray stats = new JsonArray();
                seconds.forEach((state, s) -> stats.add(GSON.toJsonTree(new double[]{state, Math.round(1000 * s / total) / 1000.0, s})));
                today = object("duration", duration, "stats", stats);
            }
            return ok(object("today_summary", today, "sleep_sessions", sessions));
        } else if (r.is("GET", "sleep_session")) {
            for (JsonObject session : records("sessions", device)) {
                if (session.get("session_id").getAsString().equals(r.param("session_id"))) {
                    ZonedDateTime start = time(session, "start", ZoneId.systemDefault());
                    JsonObject answer = session.deepCopy();
                    answer.remove("device");
                    answer.remove("day");
                    answer.remove("start");
                    answer.addProperty("start_time", ISO.format(start));
                    answer.addProperty("wake_time", ISO.format(start.plusSeconds(session.get("duration").getAsLong())));
                    return ok(answer);
                }
            }
            return error(404, "sessionNotFound", "No such sleep session.");
        }
        return error(404, "notFound", "No such path.");
    }

    // endregion

    // region info centre

    private Reply infocentre(Request r) {
        if (r.is("GET", "notifications")) {
            return infoPage(r);
        }
        User user = apiUser(r);
        if (user == null) {
            return error(401, "notAuthorized", "The token is unknown or has expired.");
        }
        if (r.is("POST", "notifications/read")) {
            int id = r.json().get("id").getAsInt();
            for (JsonObject item : infoItems(null)) {
                if (item.get("id").getAsInt() == id) {
                    user.readItems.add(id);
                    return ok(new JsonObject());
                }
            }
            return error(404, "notFound", "No such notification.");
        } else if (!r.is("GET", "notifications/unread/json")) {
            return error(404, "notFound", "No such path.");
        }
        List<JsonObject> items = infoItems(r.param("deviceId"));
        JsonArray priority = new JsonArray();
        JsonArray standard = new JsonArray();
        String color = null;
        for (JsonObject item : items) {
            if (!user.readItems.contains(item.get("id").getAsInt())) {
                boolean urgent = item.get("priority").getAsBoolean();
                (urgent ? priority : standard).add(object("id", item.get("id")));
                color = color == null || urgent && priority.size() == 1 ? string(item, "color") : color;
            }
        }
        JsonArray groups = new JsonArray();
        for (JsonArray group : new JsonArray[]{priority, standard}) {
            if (group.size() > 0) {
                groups.add(object("items", group));
            }
        }
        int unread = priority.size() + standard.size();
        return ok(object("display", unread > 0, "color", color, "unread_count", unread, "total_count", items.size(),
                "standard_count", standard.size(), "priority_count", priority.size(), "notifications", groups));
    }

    /** The info centre's page of the device's items, for the user whose Cognito token the URL carries. */
    private Reply infoPage(Request r) {
        if (cognitoUser(r.param("mikujwtToken")) == null) {
            return error(401, "notAuthorized", "The Cognito token is not valid.");
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Info centre</title></head><body><ul>");
        for (JsonObject item : infoItems(r.param("deviceId"))) {
            html.append("<li style=\"color:").append(string(item, "color")).append("\">")
                    .append(string(item, "title").replace("&", "&amp;").replace("<", "&lt;")).append("</li>");
        }
        return new Reply(200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The Care+ portal's host, as the devices' capabilities name it. */
    String portalHost() {
        return data.getAsJsonObject("catalogue").getAsJsonObject("capabilities").getAsJsonObject("device").get("careplusEnvironment").getAsString();
    }

    /** The Care+ portal's page asked for (page and id), for the device's baby, to the user whose Cognito token the URL carries. */
    private Reply portalPage(Request r) {
        if (cognitoUser(r.param("mikujwtToken")) == null) {
            return error(401, "notAuthorized", "The Cognito token is not valid.");
        }
        Device device = devices.get(r.param("deviceId"));
        if (device == null) {
            return error(404, "deviceNotFound", "No such device.");
        }
        String words = ("Care+ for " + string(device.subject, "subjectName") + ": page " + r.param("page") + ", item " + r.param("id"))
                .replace("&", "&amp;").replace("<", "&lt;");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Care+</title></head><body><h1>" + words + "</h1></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Items for every device, and those for the given device (all of them when it is null). */
    private List<JsonObject> infoItems(String deviceId) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement each : data.getAsJsonArray("infocentre")) {
            String device = string(each.getAsJsonObject(), "device");
            if (deviceId == null || device == null || device.equals(deviceId)) {
                items.add(each.getAsJsonObject());
            }
        }
        return items;
    }

    // endregion

    // region device events socket

    synchronized Reply refuseEvents(Request r) {
        User user = apiUser(r);
        if (user == null) {
            return error(401, "notAuthorized", "The token is unknown or has expired.");
        }
        Device device = r.is("GET", "devices/*/events") && r.host.equals(EVENTS) ? devices.get(r.args[0]) : null;
        if (device == null) {
            return error(404, "deviceNotFound", "No such device.");
        }
        return device.member(user.userId) == null ? error(403, "forbidden", "This device is not shared with you.") : null;
    }

    synchronized void openEvents(Request r, StandInServers.Peer peer) {
        peers.put(peer, r.args[0]);
        List<String> waiting = unsentEvents.remove(r.args[0]);
        if (waiting != null) {
            waiting.forEach(peer::send);
        }
    }

    synchronized void closeEvents(StandInServers.Peer peer) {
        peers.remove(peer);
    }

    /** To the device's open sockets, or kept for the next one to open. */
    private void send(String deviceId, String event) {
        boolean sent = false;
        for (Map.Entry<StandInServers.Peer, String> peer : peers.entrySet()) {
            if (peer.getValue().equals(deviceId)) {
                peer.getKey().send(event);
                sent = true;
            }
        }
        if (!sent) {
            unsentEvents.computeIfAbsent(deviceId, id -> new ArrayList<>()).add(event);
        }
    }

    // endregion

    // region camera access point

    private Reply accessPointApi(Request r) {
        if (r.is("GET", "miku_version")) {
            return ok(object("status", "success", "miku_version", camera.get("mikuVersion"), "xethru_version", camera.get("xethruVersion")));
        } else if (r.is("GET", "WifiList")) {
            return ok(camera.get("networks"));
        } else if (r.method.equals("POST") && r.path.equals("/")) {
            Map<String, String> form = form(new String(r.body, StandardCharsets.UTF_8));
            String ssid = form.get("ssid");
            if (ssid == null) {
                return ok(object("status", "error", "error", "No network given."));
            }
            JsonObject network = null;
            for (JsonElement each : camera.getAsJsonArray("networks")) {
                network = ssid.equals(string(each.getAsJsonObject(), "ssid")) ? each.getAsJsonObject() : network;
            }
            String pass = form.get("pass") == null ? "" : form.get("pass");
            boolean joins = network != null && ("off".equals(string(network, "encryption")) || pass.equals(string(camera.getAsJsonObject("passwords"), ssid)));
            joinedSsid = joins ? ssid : null;
            wifiStatus = joins ? "successful" : "failed";
            return ok(object("status", "acknowledged"));
        } else if (r.is("GET", "status")) {
            if (!"successful".equals(wifiStatus)) {
                return ok(object("status", wifiStatus == null ? "idle" : wifiStatus));
            }
            return ok(object("status", wifiStatus, "name", camera.get("name"), "thingName", camera.get("deviceId"),
                    "ipLocal", camera.get("ipLocal"), "fingerprint", fingerprint, "nonce", nonce, "rendCert", camera.get("rendCert")));
        } else if (r.is("POST", "disableap")) {
            accessPointOn = !"successful".equals(wifiStatus);
            return ok(object("status", accessPointOn ? "error" : "acknowledged"));
        } else if (r.is("GET", "requestuserpairing")) {
            return "successful".equals(wifiStatus) ? ok(object("token", pairingToken())) : ok(object("status", "error", "error", "Not on a network."));
        }
        return error(404, "notFound", "No such path.");
    }

    // endregion

    // region users and tokens

    private User apiUser(Request r) {
        Object[] token = tokens.get(r.bearer());
        if (token == null || (long) token[1] < System.currentTimeMillis()) {
            return null;
        }
        return users.get((String) token[0]);
    }

    /** The user whose unexpired Cognito id token this is, made on first sight. */
    private User cognitoUser(String idToken) {
        JsonObject claims;
        try {
            claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        if (!claims.has("sub") || !claims.has("exp") || claims.get("exp").getAsLong() * 1000 < System.currentTimeMillis()) {
            return null;
        }
        User user = users.computeIfAbsent(claims.get("sub").getAsString(), sub -> new User());
        user.userId = claims.get("sub").getAsString();
        user.email = string(claims, "email") != null ? string(claims, "email") : string(claims, "cognito:username");
        user.firstName = user.firstName != null ? user.firstName : string(claims, "given_name");
        user.lastName = user.lastName != null ? user.lastName : string(claims, "family_name");
        if (claims.has("phone_number") && (user.phone == null || user.phone.equals(string(claims, "phone_number")))) {
            user.phone = string(claims, "phone_number");
            user.phoneNumberVerified = String.valueOf(claims.has("phone_number_verified") && claims.get("phone_number_verified").getAsBoolean());
        }
        return user;
    }

    private JsonObject userJson(User user) {
        JsonElement roles = user.email == null ? null : data.getAsJsonObject("roles").get(user.email.toLowerCase(Locale.ROOT));
        return object("userId", user.userId, "firstName", user.firstName, "lastName", user.lastName, "phone", user.phone,
                "phoneNumberVerified", user.phoneNumberVerified, "profileImageURL", user.profileImageURL, "roles", roles != null ? roles : new JsonArray(),
                "settings", user.settings, "createdAt", user.createdAt);
    }

    private Member newMember(String userId, String email) {
        Member member = new Member();
        member.userId = userId;
        member.email = email;
        member.createdAt = now(ZoneOffset.UTC);
        member.notificationSettings = data.getAsJsonObject("catalogue").getAsJsonObject("notificationSettings").deepCopy();
        return member;
    }

    private JsonObject sharedUserJson(Member member) {
        User user = member.userId != null ? users.get(member.userId) : null;
        return object("userId", member.userId, "email", user != null ? user.email : member.email,
                "firstName", user != null ? user.firstName : null, "lastName", user != null ? user.lastName : null,
                "status", member.userId != null ? 1 : 0, "isOwner", member.isOwner, "createdAt", member.createdAt,
                "subjectRelation", member.subjectRelation, "accessLevel", member.accessLevel);
    }

    private JsonObject deviceJson(Device device, Member member) {
        boolean isCamera = camera.get("deviceId").getAsString().equals(device.deviceId);
        JsonObject connectivity = isCamera && joinedSsid != null
                ? object("hostname", camera.get("name"), "ipLocal", camera.get("ipLocal"), "ssid", joinedSsid) : null;
        JsonObject state = object("version", isCamera ? object("mikuVersion", camera.get("mikuVersion"), "xethruVersion", camera.get("xethruVersion")) : null,
                "connectivity", connectivity, "ROI", device.roi, "videoQuality", device.videoQuality);
        JsonObject plan = activePlan(device);
        JsonObject json = object("deviceId", device.deviceId, "createdAt", device.createdAt, "modifiedAt", device.modifiedAt,
                "subscriptionId", plan != null ? plan.get("platform_sku") : null, "subscriptionState", plan != null ? "active" : "none",
                "isOwner", member.isOwner, "subjectRelation", member.subjectRelation, "state", state,
                "connectionStatus", connectivity != null ? "connected" : "disconnected");
        for (String name : device.subject.keySet()) {
            json.add(name, device.subject.get(name));
        }
        return json;
    }

    // endregion

    // region helpers

    /** The data file's records of this kind for the device. */
    private List<JsonObject> records(String kind, Device device) {
        List<JsonObject> records = new ArrayList<>();
        for (JsonElement each : data.getAsJsonArray(kind)) {
            if (device.deviceId.equals(string(each.getAsJsonObject(), "device"))) {
                records.add(each.getAsJsonObject());
            }
        }
        return records;
    }

    /** A record's "day" (0 today, -1 yesterday, ...) in the zone. */
    private static LocalDate day(JsonObject record, ZoneId zone) {
        return LocalDate.now(zone).plusDays(record.get("day").getAsLong());
    }

    /** A record's day at its time field ("HH:mm"). */
    private static ZonedDateTime time(JsonObject record, String field, ZoneId zone) {
        return day(record, zone).atTime(LocalTime.parse(string(record, field))).atZone(zone);
    }

    private static ZoneId zone(String id) {
        try {
            return id != null ? ZoneId.of(id) : ZoneId.systemDefault();
        } catch (RuntimeException e) {
            return ZoneId.systemDefault();
        }
    }

    private static String now(ZoneId zone) {
        return ISO.format(ZonedDateTime.now(zone));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                try {
                    values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                            equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return values;
    }

    /** The content of a multipart body's first part. */
    private static byte[] firstPart(Request r) {
        String boundary = "--" + r.headers.get("content-type").replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(r.body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
        return Arrays.copyOfRange(r.body, start, text.indexOf("\r\n" + boundary, start));
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** A JSON object of name/value pairs; values may be JSON elements, booleans, numbers, strings or null. */
    private static JsonObject object(Object... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            json.add((String) pairs[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        }
        return json;
    }

    private static byte[] bytes(JsonElement json) {
        return GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
    }

    private static Reply ok(JsonElement json) {
        return new Reply(200, "application/json; charset=utf-8", bytes(json));
    }

    private static Reply success() {
        return ok(object("success", true));
    }

    private static Reply error(int code, String error, String message) {
        return new Reply(code, "application/json; charset=utf-8", bytes(object("success", false, "error", error, "code", error, "message", message)));
    }

    // endregion
}
