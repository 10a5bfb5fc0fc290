/*
 * Keeps accounts, sessions, conversations, reset PINs and an outbox in memory, and seeds the
 * psychic accounts from the seed.json resource. Operations return JSON-ready maps or throw an
 * ApiError that carries an HTTP status and a code. Access tokens expire after an hour and PINs
 * after fifteen minutes, both checked against wall-clock time. Message times come from now(),
 * which rises strictly on each call, so ordering by time stays stable. Listing methods build the
 * whole filtered list, cut one page with page() and wrap it with paged(), which reports the
 * unpaged total. What one user sees of a conversation comes from visible(): newest first, and only
 * messages after that user's wipe. Conversation order, unread flags and history all rest on it.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The stub backend's data and rules, in memory. Seeded from seed.json with what the app cannot
 * create (psychics, question categories, supported versions, earnings); everything else comes from
 * the requests. Callers hold the lock (the instance) around each operation.
 */
public class Store {

    static final long ACCESS_TTL_MS = 60 * 60 * 1000;
    static final long PIN_TTL_MS = 15 * 60 * 1000;

    /** An error answer: HTTP status and the {"code", "info"} body the app maps. */
    static class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String info) {
            super(info);
            this.status = status;
            this.code = code;
        }
    }

    public static class Account {
        public String uuid, name, email, passwordHash, type, avatar, createdAt;
        public int freeMessages;
        public final Map<String, Object> profile = new LinkedHashMap<>();
        public Map<String, Object> device;
    }

    public static class Message {
        public String uuid, conversation, sender, text, createdAt;
        public long time;
        public Double stars;
    }

    public static class Conversation {
        public String uuid;
        public final List<String> participants = new ArrayList<>();
        public final List<Message> messages = new ArrayList<>();
        public final Map<String, Long> readAt = new HashMap<>();
        public final Map<String, Long> wipedAt = new HashMap<>();
    }

    private static final String SALT = "stub-salt:";

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, String[]> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String[]> pins = new HashMap<>();
    private final JsonObject seed;
    private final Random random = new Random();
    private long clock;

    /** Mail the backend would have sent: each entry has "to", "subject" and "body". */
    public final List<Map<String, String>> outbox = new ArrayList<>();

    public Store() {
        seed = new Gson().fromJson(new InputStreamReader(
                Store.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8), JsonObject.class);
        for (JsonElement element : seed.getAsJsonArray("psychics")) {
            JsonObject p = element.getAsJsonObject();
            Account a = new Account();
            a.uuid = p.get("uuid").getAsString();
            a.name = p.get("name").getAsString();
            a.email = p.get("email").getAsString();
            a.passwordHash = hash(p.get("password").getAsString());
            a.type = "psychic";
            a.avatar = p.get("avatar").getAsString();
            a.createdAt = p.get("createdAt").getAsString();
            for (Map.Entry<String, JsonElement> e : p.getAsJsonObject("profile").entrySet()) {
                a.profile.put(e.getKey(), e.getValue().getAsString());
            }
            accounts.put(a.uuid, a);
        }
    }

    // ---- time, ids, passwords ----

    /** Strictly increasing milliseconds, so that messages sent in one millisecond keep their order. */
    long now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    static String iso(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    static String hash(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((SALT + password).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String str(JsonObject body, String key) {
        JsonElement e = body == null ? null : body.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String required(JsonObject body, String key, String code) {
        String value = str(body, key);
        if (value == null || value.isEmpty()) {
            throw new ApiError(400, code, key + " is required");
        }
        return value;
    }

    // ---- sessions ----

    Map<String, Object> session(Account a) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new String[]{a.uuid, String.valueOf(System.currentTimeMillis() + ACCESS_TTL_MS)});
        refreshTokens.put(refresh, a.uuid);
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("accessToken", access);
        s.put("refreshToken", refresh);
        s.put("user", user(a));
        return s;
    }

    /** The account an access token belongs to; unknown → 1001, expired → 1005. */
    Account auth(String token) {
        String[] entry = token == null ? null : accessTokens.get(token);
        if (entry == null || !accounts.containsKey(entry[0])) {
            throw new ApiError(401, "1001", "unknown session");
        }
        if (Long.parseLong(entry[1]) < System.currentTimeMillis()) {
            throw new ApiError(401, "1005", "access token expired");
        }
        return accounts.get(entry[0]);
    }

    /** For tests: every access token issued so far is expired. */
    public synchronized void expireAccessTokens() {
        for (String[] entry : accessTokens.values()) {
            entry[1] = "0";
        }
    }

    public Map<String, Object> login(JsonObject body) {
        String email = required(body, "email", "1");
        String password = required(body, "password", "2");
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email) && a.passwordHash.equals(hash(password))) {
                return session(a);
            }
        }
        throw new ApiError(400, "3", "wrong login or password");
    }

    Map<String, Object> refresh(JsonObject body) {
        String uuid = refreshTokens.get(str(body, "refreshToken"));
        if (uuid == null || !accounts.containsKey(uuid)) {
            throw new ApiError(401, "1001", "unknown refresh token");
        }
        return session(accounts.get(uuid));
    }

    public void logout(Account a) {
        accessTokens.values().removeIf(entry -> entry[0].equals(a.uuid));
        refreshTokens.values().removeIf(uuid -> uuid.equals(a.uuid));
    }

    void deleteAccount(Account a) {
        logout(a);
        accounts.remove(a.uuid);
    }

    public Map<String, Object> register(JsonObject body) {
        String name = required(body, "name", "1");
        String email = required(body, "email", "3");
        String password = required(body, "password", "4");
        String gender = str(body, "gender");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, "2", "email is incorrect");
        }
        if (password.length() < 6) {
            throw new ApiError(400, "5", "password too short");
        }
        for (Account other : accounts.values()) {
            if (other.email.equalsIgnoreCase(email)) {
                throw new ApiError(400, "6", "email already registered");
            }
        }
        if (gender == null || !gender.matches("male|female|unspecified")) {
            throw new ApiError(400, "8", "gender is invalid");
        }
        Account a = new Account();
        a.uuid = UUID.randomUUID().toString();
        a.name = name;
        a.email = email;
        a.passwordHash = hash(password);
        a.type = "user";
        a.createdAt = iso(now());
        a.freeMessages = 1;
        a.profile.put("gender", gender);
        accounts.put(a.uuid, a);
        return user(a);
    }

    void changePassword(Account a, JsonObject body) {
        String oldPassword = required(body, "oldPassword", "1");
        String newPassword = required(body, "newPassword", "1");
        if (!a.passwordHash.equals(hash(oldPassword))) {
            throw new ApiError(400, "3", "old password is wrong");
        }
        if (newPassword.length() < 6) {
            throw new ApiError(400, "4", "password too short");
        }
        a.passwordHash = hash(newPassword);
    }

    public Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    /** Writes a six-digit PIN to the outbox; no mail can be sent from here. */
    void resetPassword(JsonObject body) {
        String email = required(body, "email", "1");
        Account a = byEmail(email);
        if (a == null) {
            throw new ApiError(400, "2", "no account with this email");
        }
        String pin = String.format(Locale.US, "%06d", random.nextInt(1000000));
        pins.put(a.email.toLowerCase(Locale.US), new String[]{pin, String.valueOf(System.currentTimeMillis() + PIN_TTL_MS)});
        Map<String, String> mail = new LinkedHashMap<>();
        mail.put("to", a.email);
        mail.put("subject", "Password reset");
        mail.put("body", "Your PIN is " + pin);
        outbox.add(mail);
    }

    void setPassword(JsonObject body) {
        String password = required(body, "password", "1");
        String email = required(body, "email", "2");
        String pin = required(body, "pin", "4");
        Account a = byEmail(email);
        if (a == null) {
            throw new ApiError(400, "3", "no account with this email");
        }
        String[] expected = pins.get(a.email.toLowerCase(Locale.US));
        if (expected == null || !expected[0].equals(pin)) {
            throw new ApiError(400, "5", "wrong PIN");
        }
        if (Long.parseLong(expected[1]) < System.currentTimeMillis()) {
            throw new ApiError(400, "7", "PIN expired");
        }
        if (password.length() < 6) {
            throw new ApiError(400, "6", "password too short");
        }
        a.passwordHash = hash(password);
        pins.remove(a.email.toLowerCase(Locale.US));
    }

    // ---- users and profiles ----

    Map<String, Object> user(Account a) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("uuid", a.uuid);
        u.put("name", a.name);
        u.put("email", a.email);
        u.put("type", a.type);
        u.put("avatar", a.avatar);
        u.put("createdAt", a.createdAt);
        u.put("freeMessages", a.freeMessages);
        return u;
    }

    Map<String, Object> profile(Account a) {
        Map<String, Object> p = new LinkedHashMap<>(a.profile);
        if ("psychic".equals(a.type)) {
            p.put("rating", rating(a));
        }
        return p;
    }

    Map<String, Object> fullUser(Account a) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("user", user(a));
        f.put("profile", profile(a));
        return f;
    }

    Account account(String uuid, String type) {
        Account a = accounts.get(uuid);
        if (a == null || "psychic".equals(type) != "psychic".equals(a.type)) {
            throw new ApiError(404, "404", "no such user");
        }
        return a;
    }

    /** The average of the stars given to the psychic's answers, or the seeded rating before any. */
    String rating(Account psychic) {
        double sum = 0;
        int count = 0;
        for (Conversation c : conversations.values()) {
            for (Message m : c.messages) {
                if (m.sender.equals(psychic.uuid) && m.stars != null) {
                    sum += m.stars;
                    count++;
                }
            }
        }
        return count == 0 ? (String) psychic.profile.get("rating") : String.format(Locale.US, "%.1f", sum / count);
    }

    /** Stores the fields that the body carries; absent fields keep their value. */
    Map<String, Object> updateProfile(Account a, JsonObject body, String... keys) {
        for (String key : keys) {
            String value = str(body, key);
            if (value != null) {
                a.profile.put(key, value);
            }
        }
        return profile(a);
    }

    Map<String, Object> psychics(int offset, int limit, String order) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            if ("psychic".equals(a.type)) {
                list.add(a);
            }
        }
        if ("newest".equals(order)) {
            list.sort(Comparator.comparing((Account a) -> a.createdAt).reversed());
        } else {
            list.sort(Comparator.comparing((Account a) -> Double.parseDouble(rating(a))).reversed());
        }
        List<Object> data = new ArrayList<>();
        for (Account a : page(list, offset, limit)) {
            data.add(fullUser(a));
        }
        return paged(data, offset, limit, list.size());
    }

    static <T> List<T> page(List<T> list, int offset, int limit) {
        return list.subList(Math.min(offset, list.size()), Math.min(offset + limit, list.size()));
    }

    static Map<String, Object> paged(Object data, int offset, int limit, int total) {
        Map<String, Object> pagination = new LinkedHashMap<>();
        pagination.put("offset", offset);
        pagination.put("limit", limit);
        pagination.put("total", total);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", data);
        result.put("pagination", pagination);
        return result;
    }

    // ---- conversations and messages ----

    Conversation conversation(Account a, String uuid) {
        Conversation c = conversations.get(uuid);
        if (c == null || !c.participants.contains(a.uuid)) {
            throw new ApiError(404, "404", "no such conversation");
        }
        return c;
    }

    Conversation between(Account a, String otherUuid) {
        for (Conversation c : conversations.values()) {
            if (c.participants.contains(a.uuid) && c.participants.contains(otherUuid)) {
                return c;
            }
        }
        return null;
    }

    public Map<String, Object> startConversation(Account a, String otherUuid) {
        if (!accounts.containsKey(otherUuid) || otherUuid.equals(a.uuid)) {
            throw new ApiError(404, "404", "no such user");
        }
        Conversation c = between(a, otherUuid);
        if (c == null) {
            c = new Conversation();
            c.uuid = UUID.randomUUID().toString();
            c.participants.add(a.uuid);
            c.participants.add(otherUuid);
            conversations.put(c.uuid, c);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("uuid", c.uuid);
        return result;
    }

    /** The messages the user sees, newest first: a wipe hides everything sent before it. */
    List<Message> visible(Conversation c, Account a) {
        long wiped = c.wipedAt.getOrDefault(a.uuid, -1L);
        List<Message> list = new ArrayList<>();
        for (int i = c.messages.size() - 1; i >= 0; i--) {
            if (c.messages.get(i).time > wiped) {
                list.add(c.messages.get(i));
            }
        }
        return list;
    }

    Map<String, Object> message(Message m) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("uuid", m.uuid);
        j.put("conversation", m.conversation);
        j.put("sender", m.sender);
        j.put("text", m.text);
        j.put("createdAt", m.createdAt);
        j.put("stars", m.stars);
        return j;
    }

    Map<String, Object> conversations(Account a, int offset, int limit) {
        List<Conversation> list = new ArrayList<>();
        for (Conversation c : conversations.values()) {
            if (c.participants.contains(a.uuid)) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparing((Conversation c) -> {
            List<Message> seen = visible(c, a);
            return seen.isEmpty() ? 0L : seen.get(0).time;
        }).reversed());
        List<Object> data = new ArrayList<>();
        for (Conversation c : page(list, offset, limit)) {
            List<Message> seen = visible(c, a);
            Message last = seen.isEmpty() ? null : seen.get(0);
            Map<String, Object> j = new LinkedHashMap<>();
            j.put("uuid", c.uuid);
            j.put("participants", participants(c));
            j.put("message", last == null ? null : message(last));
            j.put("read", last == null || last.sender.equals(a.uuid) || c.readAt.getOrDefault(a.uuid, -1L) >= last.time);
            data.add(j);
        }
        return paged(data, offset, limit, list.size());
    }

    /** The participants whose accounts still exist. */
    List<Object> participants(Conversation c) {
        List<Object> participants = new ArrayList<>();
        for (String uuid : c.participants) {
            if (accounts.containsKey(uuid)) {
                participants.add(user(accounts.get(uuid)));
            }
        }
        return participants;
    }

    Map<String, Object> history(Account a, Conversation c, int offset, int limit) {
        List<Message> seen = visible(c, a);
        List<Object> data = new ArrayList<>();
        for (Message m : page(seen, offset, limit)) {
            data.add(message(m));
        }
        Map<String, Object> result = paged(data, offset, limit, seen.size());
        result.put("conversation", c.uuid);
        result.put("participants", participants(c));
        return result;
    }

    Map<String, Object> read(Account a, Conversation c) {
        long time = now();
        c.readAt.put(a.uuid, time);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("readAt", iso(time));
        return result;
    }

    void wipe(Account a, Conversation c) {
        c.wipedAt.put(a.uuid, now());
    }

    /** A client rates a psychic's answer once, with one to five stars. */
    void evaluate(Account a, String messageUuid, JsonObject body) {
        for (Conversation c : conversations.values()) {
            for (Message m : c.messages) {
                if (m.uuid.equals(messageUuid)) {
                    JsonElement stars = body == null ? null : body.get("stars");
                    if (!c.participants.contains(a.uuid) || m.sender.equals(a.uuid) || "psychic".equals(a.type)) {
                        throw new ApiError(403, "403", "only the client may rate an answer");
                    }
                    if (stars == null || stars.getAsInt() < 1 || stars.getAsInt() > 5 || m.stars != null) {
                        throw new ApiError(400, "400", "stars must be 1 to 5, once");
                    }
                    m.stars = stars.getAsDouble();
                    return;
                }
            }
        }
        throw new ApiError(404, "404", "no such message");
    }

    /**
     * Stores a message. A client spends a free message on it; without one a receipt is needed,
     * and the store-verification stand-in accepts none (code 310); with neither the code is 37.
     */
    public Message send(Account a, Conversation c, String text, boolean hasReceipt) {
        if (text == null || text.trim().isEmpty()) {
            throw new ApiError(400, "400", "empty message");
        }
        if (!"psychic".equals(a.type)) {
            if (a.freeMessages > 0) {
                a.freeMessages--;
            } else if (hasReceipt) {
                throw new ApiError(402, "310", "the receipt was not accepted");
            } else {
                throw new ApiError(402, "37", "no free message left");
            }
        }
        Message m = new Message();
        m.uuid = UUID.randomUUID().toString();
        m.conversation = c.uuid;
        m.sender = a.uuid;
        m.text = text;
        m.time = now();
        m.createdAt = iso(m.time);
        c.messages.add(m);
        return m;
    }

    // ---- common, questions, devices ----

    Map<String, Object> earnings(Account a, int offset, int limit) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("earnings")) {
            if (e.getAsJsonObject().get("receiver").getAsString().equals(a.uuid)) {
                list.add(e);
            }
        }
        return paged(page(list, offset, limit), offset, limit, list.size());
    }

    JsonObject versions() {
        return seed.getAsJsonObject("versions");
    }

    Map<String, Object> categories(int offset, int limit) {
        List<Object> data = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", e.getAsJsonObject().get("id").getAsInt());
            item.put("name", e.getAsJsonObject().get("name").getAsString());
            data.add(item);
        }
        return paged(page(data, offset, limit), offset, limit, data.size());
    }

    Map<String, Object> questions(int categoryId, int offset, int limit) {
        List<Object> data = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            if (e.getAsJsonObject().get("id").getAsInt() == categoryId) {
                JsonArray questions = e.getAsJsonObject().getAsJsonArray("questions");
                for (int i = 0; i < questions.size(); i++) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", categoryId * 100 + i);
                    item.put("name", questions.get(i).getAsString());
                    data.add(item);
                }
            }
        }
        return paged(page(data, offset, limit), offset, limit, data.size());
    }

    Map<String, Object> device(Account a, JsonObject body) {
        a.device = new LinkedHashMap<>();
        a.device.put("token", str(body, "token"));
        a.device.put("os", str(body, "os"));
        a.device.put("model", str(body, "model"));
        return a.device;
    }
}
