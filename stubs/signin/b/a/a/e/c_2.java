// Stand-in for the sign-in service's client library, under the names the app calls (auth/*).
// A user profile: e() name, b() e-mail, g() picture address, d() id, f() nickname, a() app metadata.
package b.a.a.e;

import java.util.Map;

public class c_2 {
    private final String id;
    private final String email;
    private final String name;
    private final String nickname;
    private final String picture;
    private final Map<String, Object> appMetadata;

    public c_2(String id, String email, String name, String nickname, String picture, Map<String, Object> appMetadata) {
        this.id = id;
        this.email = email;
        this.name = name;
        this.nickname = nickname;
        this.picture = picture;
        this.appMetadata = appMetadata;
    }

    public String d() { return id; }

    public String b() { return email; }

    public String e() { return name; }

    public String f() { return nickname; }

    public String g() { return picture; }

    public Map<String, Object> a() { return appMetadata; }
}
