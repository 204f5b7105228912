// Stand-in for FreeWheel's obfuscated event tv.freewheel.a.b.g (IEvent) as this app calls it: an
// event name and its info, keyed by the info-key constants of d.
package tv.freewheel.a.b;

import java.util.Map;

public class g {
    private final String type;
    private final Map<String, Object> data;

    public g(String type, Map<String, Object> data) {
        this.type = type;
        this.data = data;
    }

    public String a() {
        return type;
    }

    public Map<String, Object> b() {
        return data;
    }
}
