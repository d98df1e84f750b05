/* Part of the STAND-IN server (see StubServer): an account's automation settings. */
package com.brivaro.stubs;

import org.json.JSONArray;

public class AutomationState {
    public boolean enabled = true;
    public int cooldownHours = 24;
    public String waMode = "onetap";
    /** {call_type, enabled, channel, message} */
    public JSONArray rules = new JSONArray();
}
