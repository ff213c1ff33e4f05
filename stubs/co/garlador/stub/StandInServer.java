/*
 * STAND-IN for the Garlador server, which cannot be had here. SKELETON: to be written.
 */
package co.garlador.stub;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class StandInServer {

    public StandInServer(String appId, String key) {
    }

    public void start() throws IOException {
    }

    public void shutdown() throws IOException {
    }

    /** The API base URL, on this machine. */
    public String url() {
        return null;
    }

    /** The config string that points the SDK at this server. */
    public String config() {
        return null;
    }

    /** Tracked events, in arrival order. */
    public List<JSONObject> events() {
        return null;
    }

    /** Stored shares by share id. */
    public Map<String, JSONObject> shares() {
        return null;
    }

    /** Stored media by "shareId.ext". */
    public Map<String, byte[]> media() {
        return null;
    }

    /** Debug reports. */
    public List<JSONObject> debugReports() {
        return null;
    }
}
