/*
 * Part of the stand-in for the cloud sync server that the Gallavio app talks to (see SyncServer).
 * Keeps the server's subscription plans and user accounts, with what each user stored: profile,
 * properties, uploaded items and client logs. Plans and users are loaded from a text file
 * (stubs/server/accounts.txt); everything lives in memory while the server runs.
 */
package syncstub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The account data of the stand-in. Callers synchronize on the instance.
 */
final class Accounts {

    /** A subscription plan: its quota limits the bytes that a user may store. */
    static final class Plan {
        final String name;
        final long quota;
        final String price;
        final String displayName;

        Plan(String name, long quota, String price, String displayName) {
            this.name = name;
            this.quota = quota;
            this.price = price;
            this.displayName = displayName;
        }

        Map<String, Object> toJson() {
            return Json.obj("name", name, "displayname", displayName, "quota", quota, "price", price);
        }
    }

    /** An uploaded item with its metadata. */
    static final class Item {
        final String id;
        final String type;
        final String name;
        final String mimeType;
        final long date;
        final byte[] content;
        /** The folder that holds the item. */
        String folderId;

        Item(String id, String type, String name, String mimeType, long date, byte[] content) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.mimeType = mimeType;
            this.date = date;
            this.content = content;
        }
    }

    /** A folder of the user's items; each user has one magic (root) folder. */
    static final class Folder {
        final String id;
        final String name;
        final String parentId;
        final boolean magic;

        Folder(String id, String name, String parentId, boolean magic) {
            this.id = id;
            this.name = name;
            this.parentId = parentId;
            this.magic = magic;
        }

        Map<String, Object> toJson() {
            return Json.obj("id", id, "name", name, "parentid", parentId, "magic", magic);
        }
    }

    /** A label that the user put on some of the items. */
    static final class Label {
        final String id;
        final String name;
        final List<String> itemIds = new ArrayList<String>();

        Label(String id, String name) {
            this.id = id;
            this.name = name;
        }

        Map<String, Object> toJson() {
            return Json.obj("id", id, "name", name, "items", new ArrayList<Object>(itemIds));
        }
    }

    /** A log that a client sent. */
    static final class ClientLog {
        final String deviceId;
        final long received;
        final String text;

        ClientLog(String deviceId, long received, String text) {
            this.deviceId = deviceId;
            this.received = received;
            this.text = text;
        }
    }

    /** A user account and what it stores. */
    static final class User {
        final String username;
        String password;
        String email;
        Plan plan;
        boolean enabled;
        final Map<String, String> properties = new LinkedHashMap<String, String>();
        final Map<String, Item> items = new LinkedHashMap<String, Item>();
        final List<ClientLog> logs = new ArrayList<ClientLog>();
        /** The OAuth2 access tokens issued to the user; each one works as the password. */
        final List<String> tokens = new ArrayList<String>();
        final Map<String, Folder> folders = new LinkedHashMap<String, Folder>();
        final Map<String, Label> labels = new LinkedHashMap<String, Label>();

        User(String username, String password, String email, Plan plan, boolean enabled) {
            this.username = username;
            this.password = password;
            this.email = email;
            this.plan = plan;
            this.enabled = enabled;
        }

        /** The magic (root) folder, which holds the items uploaded without a folder. */
        Folder magicFolder() {
            for (Folder folder : folders.values()) {
                if (folder.magic) {
                    return folder;
                }
            }
            return null;
        }

        long usedSpace() {
            long used = 0;
            for (Item item : items.values()) {
                used += item.content.length;
            }
            return used;
        }
    }

    final Map<String, Plan> plans = new LinkedHashMap<String, Plan>();
    final Map<String, User> users = new LinkedHashMap<String, User>();
    /** The oldest client version that the server serves, or null to serve every version. */
    String minClientVersion;
    private long nextItemId = 1;

    /**
     * Reads "plan name quota price display name",
     * "user username password email plan enabled|disabled" and "minclientversion version" lines;
     * # starts a comment.
     */
    static Accounts load(File file) throws IOException {
        Accounts accounts = new Accounts();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            String line;
            int lineNo = 0;
            while ((line = reader.readLine()) != null) {
                lineNo++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\s+", 5);
                if (f[0].equals("plan") && f.length == 5) {
                    accounts.plans.put(f[1], new Plan(f[1], Long.parseLong(f[2]), f[3], f[4]));
                } else if (f[0].equals("user") && f.length == 5) {
                    String[] rest = f[4].split("\\s+");
                    Plan plan = accounts.plans.get(rest[0]);
                    if (plan == null || rest.length != 2) {
                        throw new IOException(file + ":" + lineNo + ": bad user line");
                    }
                    accounts.addUser(new User(f[1], f[2], f[3], plan, rest[1].equals("enabled")));
                } else if (f[0].equals("minclientversion") && f.length == 2) {
                    accounts.minClientVersion = f[1];
                } else {
                    throw new IOException(file + ":" + lineNo + ": cannot read " + line);
                }
            }
        } finally {
            reader.close();
        }
        return accounts;
    }

    void addUser(User user) {
        users.put(user.username, user);
        String rootId = newItemId();
        user.folders.put(rootId, new Folder(rootId, "Gallavio", null, true));
    }

    /** The user whose username and password (or an OAuth2 token of the user) match, or null. */
    User authenticate(String username, String password) {
        User user = users.get(username);
        return user != null && (user.password.equals(password) || user.tokens.contains(password))
                ? user : null;
    }

    /** Issues a new OAuth2 access token to the user. */
    String issueToken(User user) {
        String token = java.util.UUID.randomUUID().toString();
        user.tokens.add(token);
        return token;
    }

    /** The user other than the given one that has this email, or null. */
    User findOtherByEmail(User self, String email) {
        for (User user : users.values()) {
            if (user != self && email.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    String newItemId() {
        return String.valueOf(nextItemId++);
    }
}
