/* Part of the STAND-IN server (see StubServer): the push token of each user's device. */
package com.brivaro.stubs;

import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;

public class DeviceApi {

    /** Push token by user: "owner" or a staff member's phone. */
    public static class Tokens extends ConcurrentHashMap<String, String> {}

    DeviceApi(StubServer server) {
        server.route("POST", "device/token", c -> {
            String token = c.body.getString("token");
            c.account.part(Tokens.class, Tokens::new).put(c.staff == null ? "owner" : c.staff.getString("phone"), token);
            return new JSONObject();
        });
    }
}
