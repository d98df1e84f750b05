/* Part of the STAND-IN server (see StubServer): one business account as it keeps it in memory. */
package com.brivaro.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class Account {

    /** Marks an owner's token in {@link #tokens}. */
    static final JSONObject OWNER = new JSONObject();

    public final int id;
    public String name, businessName, category, phone, email, password;
    public long createdAt = System.currentTimeMillis();
    /** Staff members added on the server's side: {name, phone, password}. */
    public final List<JSONObject> staff = new CopyOnWriteArrayList<>();
    /** Live tokens: the owner's map to {@link #OWNER}, a staff member's to that member. */
    final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    /**
     * Log entries, newest last: name, phone, call_type, channel, status, message, created_at
     * ("yyyy-MM-dd HH:mm:ss").
     */
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> parts = new ConcurrentHashMap<>();

    Account(int id) {
        this.id = id;
    }

    /** The state one part of the server keeps for this account, made on first use. */
    @SuppressWarnings("unchecked")
    public <T> T part(Class<T> kind, Supplier<T> make) {
        return (T) parts.computeIfAbsent(kind, k -> make.get());
    }

    /** A staff member of this business, as the dashboard would add one. */
    public void addStaff(String staffName, String staffPhone, String staffPassword) throws JSONException {
        staff.add(new JSONObject().put("name", staffName).put("phone", staffPhone)
                .put("password", staffPassword));
    }

    /** The user object the app stores: the owner's, with a staff object for a staff login. */
    public JSONObject user(JSONObject member) throws JSONException {
        JSONObject u = new JSONObject().put("id", id).put("name", name)
                .put("business_name", businessName).put("category", category)
                .put("phone", phone).put("email", email == null || email.isEmpty() ? JSONObject.NULL : email);
        if (member != null) {
            u.put("staff", new JSONObject().put("name", member.getString("name"))
                    .put("phone", member.getString("phone")));
        }
        return u;
    }
}
