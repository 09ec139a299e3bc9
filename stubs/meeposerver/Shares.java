/*
 * Part of the MeePo server stand-in (see MeePoServer): search, shares, copy, links, and the admin
 * calls on users and quotas.
 */
package meeposerver;

import com.fasterxml.jackson.core.json.JsonWriteFeature;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import meeposerver.MeePoServer.ApiError;
import meeposerver.MeePoServer.Reply;
import meeposerver.MeePoServer.Request;
import meeposerver.Store.Account;
import meeposerver.Store.Device;
import meeposerver.Store.Group;
import meeposerver.Store.Node;
import meeposerver.Store.Root;
import meeposerver.Store.Share;
import meeposerver.Store.Version;

import static meeposerver.MeePoServer.obj;

/**
 * Registers HTTP handlers that act on the in-memory Store: searching file names under a folder of
 * a group root, creating, reading, listing and deleting file shares, copying a file or folder
 * tree, listing an account's devices as links, and admin calls that list users, show one user and
 * set a group's quota. The share meta, token and download handlers check no account; they find the
 * share through live(). All other handlers start with store.auth or store.admin. A share holds its
 * Node object, so live() treats the share as gone once the root's live map no longer holds that
 * same object under the share's path. A download needs a token from the access_token handler
 * first, and then the password if the share has one.
 */
final class Shares
{
    static void register(MeePoServer server)
    {
        Store store = server.store;

        // Each version of each matching file is a result of its own; newest version first.
        server.on("GET", "api", "1/groups/{group}/files/search/{root}/{*path}", r -> {
            Account account = store.auth(r);
            Root root = store.root(store.memberGroup(account, r.var("group")), r.var("root"));
            String base = Store.normalize(r.var("path"));
            Node folder = root.live.get(base);
            if (folder == null || !folder.dir) throw new ApiError(404, "no such folder: " + base);
            String query = r.need("query").toLowerCase(Locale.ROOT);
            long limit = r.number("limit", Long.MAX_VALUE);
            String prefix = base.equals("/") ? "/" : base + "/";
            List<Object> found = new ArrayList<Object>();
            for (Node node : root.live.tailMap(prefix).values()) {
                if (!node.path.startsWith(prefix)) break;
                if (node.dir || !node.name().toLowerCase(Locale.ROOT).contains(query)) continue;
                for (int i = node.versions.size() - 1; i >= 0 && found.size() < limit; i--) {
                    Version v = node.versions.get(i);
                    found.add(obj("path", node.path, "file_id", node.fileId, "name", node.name(),
                            "version", v.version, "size", v.data.length, "modified", v.modified));
                }
            }
            return Reply.json(found);
        });

        // Shares a file of the account's personal group; timeout is in seconds, none for never.
        server.on("POST", "api", "1/account/files/shares/{root}/{*path}", r -> {
            Account account = store.auth(r);
            Group group = store.group(account.personalGroupId);
            String path = Store.normalize(r.var("path"));
            Node node = store.root(group, r.var("root")).live.get(path);
            if (node == null) throw new ApiError(404, "no such file: " + path);
            if (node.dir) throw new ApiError(400, "a folder can't be shared: " + path);
            Share share = new Share();
            share.shareId = store.newId("s");
            share.userId = account.userId;
            share.groupId = group.groupId;
            share.root = r.var("root");
            share.path = path;
            share.node = node;
            share.password = r.param("password");
            share.created = System.currentTimeMillis();
            String timeout = r.param("timeout");
            if (timeout != null && !timeout.isEmpty()) {
                share.expires = share.created + 1000 * r.number("timeout", 0);
            }
            store.shares.put(share.shareId, share);
            return Reply.json(shareJson(share));
        });

        server.on("GET", "api", "1/shares/{share}/meta", r -> Reply.json(shareJson(live(store, r))));

        server.on("GET", "api", "1/shares/{share}/access_token", r -> {
            Share share = live(store, r);
            String token = store.newId("st") + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
            share.tokens.add(token);
            return Reply.json(obj("token", token, "share_id", share.shareId));
        });

        server.on("GET", "api", "1/shares/{share}", r -> {
            Share share = live(store, r);
            if (r.param("token") == null || !share.tokens.contains(r.param("token"))) {
                throw new ApiError(401, "invalid share token");
            }
            if (share.password != null && !share.password.isEmpty()
                    && !share.password.equals(r.param("password"))) {
                throw new ApiError(403, "wrong share password");
            }
            String meta = MeePoServer.JSON.writer().with(JsonWriteFeature.ESCAPE_NON_ASCII)
                    .writeValueAsString(meta(share.node));
            return Reply.bytes(share.node.current().data, "application/octet-stream")
                    .header("X-MeePo-Drive-Meta", meta);
        });

        server.on("GET", "api", "1/account/files/shares/meepo", r -> history(store, r, null));
        server.on("GET", "api", "1/account/files/shares/meepo/{*path}",
                r -> history(store, r, Store.normalize(r.var("path"))));

        server.on("DELETE", "api", "1/account/files/shares/meepo/{*path}", r -> {
            Account account = store.auth(r);
            Share share = store.shares.get(r.need("share_id"));
            if (share == null || !share.userId.equals(account.userId) || !share.root.equals("meepo")
                    || !share.path.equals(Store.normalize(r.var("path")))) {
                throw new ApiError(404, "no such share of " + r.var("path") + ": " + r.param("share_id"));
            }
            store.shares.remove(share.shareId);
            return Reply.json(shareJson(share));
        });

        // Copies a file, or a folder with all its entries, to to_path, which must be free.
        server.on("POST", "api", "1/groups/{group}/files/copy/{root}/{*path}", r -> {
            Account account = store.auth(r);
            Group group = store.memberGroup(account, r.var("group"));
            Root root = store.root(group, r.var("root"));
            String from = Store.normalize(r.var("path"));
            String to = Store.normalize(r.need("to_path"));
            Node source = root.live.get(from);
            if (source == null) throw new ApiError(404, "no such file: " + from);
            if (root.live.containsKey(to)) throw new ApiError(409, "already exists: " + to);
            Node parent = root.live.get(Store.parent(to));
            if (parent == null || !parent.dir) throw new ApiError(404, "no such folder: " + Store.parent(to));
            if (from.equals("/") || to.startsWith(from + "/")) {
                throw new ApiError(400, "can't copy " + from + " into itself");
            }
            List<Node> sources = new ArrayList<Node>();
            sources.add(source);
            if (source.dir) sources.addAll(root.live.subMap(from + "/", from + "0").values());
            long bytes = 0;
            for (Node node : sources) if (node.current() != null) bytes += node.current().data.length;
            if (store.used(group) + bytes > group.quota) throw new ApiError(507, "over quota");
            Node top = null;
            for (Node node : sources) {
                Node copy = new Node();
                copy.fileId = store.newId("f");
                copy.path = to + node.path.substring(from.length());
                copy.dir = node.dir;
                copy.created = System.currentTimeMillis();
                copy.createdBy = account.userId;
                copy.accessed = copy.created;
                copy.changed = copy.created;
                copy.modified = node.modified;
                for (Version v : node.versions) {
                    Version c = new Version();
                    c.version = v.version;
                    c.data = v.data;
                    c.uploaded = v.uploaded;
                    c.modified = v.modified;
                    c.uploadedBy = v.uploadedBy;
                    copy.versions.add(c);
                }
                root.live.put(copy.path, copy);
                if (top == null) top = copy;
            }
            return Reply.json(meta(top));
        });

        // An account's links are its signed-in devices.
        server.on("GET", "api", "1/account/links", r -> {
            Account account = store.auth(r);
            List<Object> links = new ArrayList<Object>();
            for (Device device : store.devices.values()) {
                if (device.userId.equals(account.userId)) {
                    links.add(obj("link_id", device.deviceId, "name", device.name, "device", device.kind,
                            "created", device.linked));
                }
            }
            return Reply.json(obj("links", links));
        });

        server.on("GET", "api", "admin_1/users", r -> {
            store.admin(r);
            long offset = r.number("offset", 0);
            long limit = r.number("limit", Long.MAX_VALUE);
            List<Object> users = new ArrayList<Object>();
            Iterator<Account> accounts = store.accounts.values().iterator();
            for (long i = 0; accounts.hasNext() && users.size() < limit; i++) {
                Account account = accounts.next();
                if (i >= offset) users.add(user(store, account));
            }
            return Reply.json(obj("users", users));
        });

        server.on("POST", "api", "admin_1/users/{user}/info", r -> {
            store.admin(r);
            Account account = store.accounts.get(r.var("user"));
            if (account == null) throw new ApiError(404, "no such user: " + r.var("user"));
            return Reply.json(user(store, account));
        });

        server.on("POST", "api", "0/admin_groups/{group}/quota", r -> {
            store.admin(r);
            Group group = store.group(r.var("group"));
            long quota = r.number("quota", -1);
            if (quota < 0) throw new ApiError(400, "missing or negative quota");
            group.quota = quota;
            return Reply.json(store.usage(group));
        });
    }

    /** The share of the request's {share}: 404 when there is none, it has expired or its file is gone. */
    private static Share live(Store store, Request r)
    {
        Share share = store.shares.get(r.var("share"));
        if (share == null) throw new ApiError(404, "no such share: " + r.var("share"));
        if (share.expires != 0 && System.currentTimeMillis() >= share.expires) {
            throw new ApiError(404, "share has expired: " + share.shareId);
        }
        Group group = store.group(share.groupId);
        Root root = group.roots.get(share.root);
        if (root == null || root.live.get(share.node.path) != share.node) {
            throw new ApiError(404, "the shared file is gone: " + share.shareId);
        }
        return share;
    }

    /** The account's shares in the root meepo, all of them or those of one path. */
    private static Reply history(Store store, Request r, String path) throws Exception
    {
        Account account = store.auth(r);
        List<Object> shares = new ArrayList<Object>();
        for (Share share : store.shares.values()) {
            if (share.userId.equals(account.userId) && share.root.equals("meepo")
                    && (path == null || share.path.equals(path))) {
                shares.add(shareJson(share));
            }
        }
        return Reply.json(obj("shares", shares));
    }

    private static Map<String, Object> shareJson(Share share)
    {
        return obj("share_id", share.shareId, "path", share.path, "name", share.node.name(),
                "file_id", share.node.fileId, "has_password", share.password != null && !share.password.isEmpty(),
                "created", share.created, "expires", share.expires);
    }

    /** A file's or folder's metadata, as PanMeta reads it. */
    private static Map<String, Object> meta(Node node)
    {
        Version v = node.current();
        return obj("path", node.path, "file_id", node.fileId, "name", node.name(), "is_dir", node.dir,
                "size", v == null ? 0 : v.data.length, "version", v == null ? 0 : v.version);
    }

    /** A user as PanAdminUser reads it, with the quota of the user's personal group. */
    private static Map<String, Object> user(Store store, Account account)
    {
        Group group = store.group(account.personalGroupId);
        long used = store.used(group);
        return obj("user_id", account.userId, "user_name", account.userName, "email", account.email,
                "display_name", account.displayName, "group_id", group.groupId,
                "quota_info", obj("used_bytes", used, "used_size", Store.sizeString(used),
                        "quota_bytes", group.quota, "quota_size", Store.sizeString(group.quota)));
    }
}
