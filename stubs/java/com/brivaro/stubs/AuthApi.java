/* Part of the STAND-IN server (see StubServer): register, log in and log out. */
package com.brivaro.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

class AuthApi {

    private final StubServer server;

    AuthApi(StubServer server) {
        this.server = server;
        server.openRoute("POST", "auth/register", this::register);
        server.openRoute("POST", "auth/login", this::login);
        server.route("POST", "auth/logout", c -> {
            c.account.tokens.remove(c.token);
            return new JSONObject();
        });
    }

    private synchronized JSONObject register(StubServer.Call c) throws JSONException {
        String phone = c.body.optString("phone", "").replaceAll("[^0-9]", "");
        String password = c.body.optString("password", "");
        String name = c.body.optString("name", "").trim();
        String business = c.body.optString("business_name", "").trim();
        if (name.isEmpty() || business.isEmpty() || phone.length() < 10 || password.length() < 6) {
            throw new StubServer.Fail(422, "Name, business, a 10-digit phone and a 6-character password are required");
        }
        if (find(phone) != null) throw new StubServer.Fail(422, "This phone number is already registered");
        String email = c.body.optString("email", "").trim();
        for (Account o : server.accounts) {
            if (!email.isEmpty() && email.equalsIgnoreCase(o.email)) throw new StubServer.Fail(422, "This email is already registered");
        }
        Account a = new Account(server.accounts.size() + 1);
        a.name = name;
        a.businessName = business;
        a.category = c.body.optString("category", "");
        a.phone = phone;
        a.email = email;
        a.password = password;
        server.accounts.add(a);
        return session(a, null);
    }

    private JSONObject login(StubServer.Call c) throws JSONException {
        String login = c.body.optString("login", "").trim();
        String password = c.body.optString("password", "");
        String digits = login.replaceAll("[^0-9]", "");
        for (Account a : server.accounts) {
            if ((!login.isEmpty() && login.equalsIgnoreCase(a.email) || digits.equals(a.phone)) && password.equals(a.password)) {
                return session(a, null);
            }
            for (JSONObject s : a.staff) {
                if (digits.equals(s.getString("phone")) && password.equals(s.getString("password"))) {
                    return session(a, s);
                }
            }
        }
        throw new StubServer.Fail(401, "Wrong phone/email or password");
    }

    private Account find(String phone) {
        for (Account a : server.accounts) if (a.phone.equals(phone)) return a;
        return null;
    }

    private static JSONObject session(Account a, JSONObject member) throws JSONException {
        String token = UUID.randomUUID().toString();
        a.tokens.put(token, member == null ? Account.OWNER : member);
        return new JSONObject().put("token", token).put("user", a.user(member));
    }
}
