/*
 * Part of the MeePo server stand-in (see MeePoServer): the one in-memory store of accounts,
 * devices, groups and their files, that the requests read and change.
 */
package meeposerver;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import meeposerver.MeePoServer.ApiError;
import meeposerver.MeePoServer.Request;

public final class Store
{
    public static final int ROLE_ADMIN = 1;
    public static final int ROLE_USER = 2;
    public static final int POSITION_OWNER = 1;
    public static final int POSITION_MEMBER = 3;
    public static final int TYPE_PERSONAL = 1;
    public static final int STATUS_NORMAL = 1;
    public static final long DEFAULT_QUOTA = 10L * 1024 * 1024 * 1024;

    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
    final Map<String, Share> shares = new LinkedHashMap<String, Share>();
    private long lastId;

    static final class Account
    {
        String userId;
        String userName;
        String email;
        String displayName;
        String password;
        int role = ROLE_USER;
        long registered;
        /** The sign-in service's (UMT passport) token of this account, from the seed file. */
        String passportToken;
        boolean activated;
        String personalGroupId;
    }

    /** A signed-in device or link; its token authorizes the requests. */
    static final class Device
    {
        String deviceId;
        String name;
        String kind;
        String token;
        long linked;
        String userId;
    }

    static final class Member
    {
        String userId;
        int position;
        String remark;
        long created;
    }

    static final class Group
    {
        String groupId;
        String name;
        String description;
        List<String> tags = new ArrayList<String>();
        int type;
        int status = STATUS_NORMAL;
        long established;
        boolean visibleToSearch;
        long quota = DEFAULT_QUOTA;
        String ownerId;
        final Map<String, Member> members = new LinkedHashMap<String, Member>();
        final Map<String, Root> roots = new LinkedHashMap<String, Root>();
    }

    /** One root of a group: its live entries by full path, and its trash. */
    static final class Root
    {
        final TreeMap<String, Node> live = new TreeMap<String, Node>();
        final List<Node> trash = new ArrayList<Node>();
    }

    static final class Node
    {
        String fileId;
        String path;
        boolean dir;
        long created;
        String createdBy;
        long accessed;
        final List<Version> versions = new ArrayList<Version>();
        /** When its metadata last changed, and a folder's modified time (0: its created time). */
        long changed;
        long modified;
        /** In the trash: the fileId of the entry whose trashing took it there (its own for that one). */
        String trashedWith;
        final List<Comment> comments = new ArrayList<Comment>();
        /** readable, writable, deletable: to the owner (createdBy), to others. */
        boolean readableToOwner = true, readableToOthers = true, writableToOwner = true,
                writableToOthers = true, deletableToOwner = true, deletableToOthers = true;

        String name()
        {
            return path.equals("/") ? "/" : path.substring(path.lastIndexOf('/') + 1);
        }

        /** The current version, or null for a folder. */
        Version current()
        {
            return versions.isEmpty() ? null : versions.get(versions.size() - 1);
        }
    }

    static final class Comment
    {
        String commentId;
        String text;
        long commented;
        String commentedBy;
    }

    /** A chunked upload session of a group: the bytes received so far. */
    static final class Upload
    {
        String uploadId;
        String groupId;
        final java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        long expires;
    }

    static final class Version
    {
        long version;
        byte[] data;
        long uploaded;
        long modified;
        String uploadedBy;
    }

    /** A file shared by its owner: anyone with its id, a share token and its password reads it. */
    static final class Share
    {
        String shareId;
        String userId;
        String groupId;
        String root;
        String path;
        Node node;
        String password;
        long created;
        /** When it expires (epoch millis); 0 for never. */
        long expires;
        final List<String> tokens = new ArrayList<String>();
    }

    static Store seeded(String seedFile) throws IOException
    {
        Store store = new Store();
        for (JsonNode a : MeePoServer.JSON.readTree(new File(seedFile)).get("accounts")) {
            Account account = store.newAccount(a.get("user_name").asText(), a.get("password").asText(),
                    a.get("email").asText(), a.get("display_name").asText());
            account.role = a.get("role").asInt();
            account.passportToken = a.get("passport_token").asText();
            account.activated = true;
        }
        return store;
    }

    synchronized String newId(String prefix)
    {
        return prefix + (++lastId);
    }

    /** Creates an account with its personal group, of which it is the owner. */
    Account newAccount(String userName, String password, String email, String displayName)
    {
        Account account = new Account();
        account.userId = newId("u");
        account.userName = userName;
        account.password = password;
        account.email = email;
        account.displayName = displayName;
        account.registered = System.currentTimeMillis();
        accounts.put(account.userId, account);
        Group personal = newGroup(account, userName, TYPE_PERSONAL);
        account.personalGroupId = personal.groupId;
        return account;
    }

    Group newGroup(Account owner, String name, int type)
    {
        Group group = new Group();
        group.groupId = newId("g");
        group.name = name;
        group.type = type;
        group.established = System.currentTimeMillis();
        group.ownerId = owner.userId;
        groups.put(group.groupId, group);
        addMember(group, owner, POSITION_OWNER, null);
        return group;
    }

    Member addMember(Group group, Account account, int position, String remark)
    {
        Member member = new Member();
        member.userId = account.userId;
        member.position = position;
        member.remark = remark;
        member.created = System.currentTimeMillis();
        group.members.put(account.userId, member);
        return member;
    }

    /** Signs a device in for the account: a new device with a new token. */
    Device newDevice(Account account, String name, String kind)
    {
        Device device = new Device();
        device.deviceId = newId("d");
        device.name = name;
        device.kind = kind;
        device.token = newId("t") + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
        device.linked = System.currentTimeMillis();
        device.userId = account.userId;
        devices.put(device.deviceId, device);
        return device;
    }

    Account accountByName(String userName)
    {
        for (Account account : accounts.values()) {
            if (account.userName.equals(userName)) return account;
        }
        return null;
    }

    Device deviceByToken(String token)
    {
        for (Device device : devices.values()) {
            if (device.token.equals(token)) return device;
        }
        return null;
    }

    /** The account whose device token the request carries in its token parameter; else 401. */
    Account auth(Request request)
    {
        Device device = request.param("token") == null ? null : deviceByToken(request.param("token"));
        if (device == null) throw new ApiError(401, "invalid access token");
        return accounts.get(device.userId);
    }

    /** An admin's account, by the root token of the request; 401 or 403 otherwise. */
    Account admin(Request request)
    {
        Account account = auth(request);
        if (account.role != ROLE_ADMIN) throw new ApiError(403, "not an administrator");
        return account;
    }

    Group group(String groupId)
    {
        Group group = groups.get(groupId);
        if (group == null) throw new ApiError(404, "no such group: " + groupId);
        return group;
    }

    /** A group that the account belongs to: 404 for no such group, 403 for a non-member. */
    Group memberGroup(Account account, String groupId)
    {
        Group group = group(groupId);
        if (!group.members.containsKey(account.userId)) {
            throw new ApiError(403, account.userName + " is not a member of " + groupId);
        }
        return group;
    }

    /** A root of the group, made on first use, with its "/" folder. */
    Root root(Group group, String name)
    {
        Root root = group.roots.get(name);
        if (root == null) {
            root = new Root();
            Node top = new Node();
            top.fileId = newId("f");
            top.path = "/";
            top.dir = true;
            top.created = group.established;
            root.live.put("/", top);
            group.roots.put(name, root);
        }
        return root;
    }

    /** "/a/b/" and "a/b" become "/a/b"; "" and "/" stay "/". */
    static String normalize(String path)
    {
        String p = path.startsWith("/") ? path : "/" + path;
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    static String parent(String path)
    {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    /** The usage of a group, as MeePoUsage reads it. */
    Map<String, Object> usage(Group group)
    {
        long used = used(group);
        return MeePoServer.obj("used", used, "quota", group.quota,
                "used_str", sizeString(used), "quota_str", sizeString(group.quota));
    }

    /** A size for people to read: "512 B", "1.5 KB", "10.0 GB". */
    static String sizeString(long bytes)
    {
        if (bytes < 1024) return bytes + " B";
        String units = "KMGTPE";
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format("%.1f %sB", bytes / Math.pow(1024, unit), units.charAt(unit - 1));
    }

    /** The bytes that the current versions of the group's live files hold. */
    long used(Group group)
    {
        long used = 0;
        for (Root root : group.roots.values()) {
            for (Node node : root.live.values()) {
                if (node.current() != null) used += node.current().data.length;
            }
        }
        return used;
    }
}
