/*
 * Stand-in for the maker's protocol SDK, which no registry serves: only the member this project
 * calls, written from its callers.
 */
package uml.tech.bigdata.sdkconfig;

import java.util.TreeMap;

public class ProtocolSdk {

    /**
     * Parses comma-separated key:value pairs, e.g. "did:NJ0001,3014:20261217083000,4040:0". A value
     * may hold colons; a pair with no colon is skipped.
     */
    public TreeMap<String, String> parseProtocolString(String message) {
        TreeMap<String, String> fields = new TreeMap<>();
        for (String pair : message.split(",")) {
            int colon = pair.indexOf(':');
            if (colon > 0) {
                fields.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
            }
        }
        return fields;
    }
}
