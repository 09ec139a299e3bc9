/*
 * Part of the MeePo server stand-in (see MeePoServer): files and folders, versions, downloads,
 * thumbnails, uploads (single and chunked), the trash, comments and access flags.
 */
package meeposerver;

import com.fasterxml.jackson.core.json.JsonWriteFeature;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

import meeposerver.MeePoServer.ApiError;
import meeposerver.MeePoServer.Reply;
import meeposerver.MeePoServer.Request;
import meeposerver.Store.Account;
import meeposerver.Store.Comment;
import meeposerver.Store.Group;
import meeposerver.Store.Node;
import meeposerver.Store.Root;
import meeposerver.Store.Upload;
import meeposerver.Store.Version;

import static meeposerver.MeePoServer.obj;

final class Files
{
    private static final String FILES = "0/groups/{group}/roots/{root}/files/{*path}";
    private static final long UPLOAD_LIFETIME = 24L * 3600 * 1000;

    /** The caller, the group and root of the request's {group} and {root}. */
    private static final class Ctx
    {
        final Store store;
        final Account account;
        final Group group;
        final Root root;

        Ctx(Store store, Request r)
        {
            this.store = store;
            account = store.auth(r);
            group = store.memberGroup(account, r.var("group"));
            root = r.var("root") == null ? null : store.root(group, r.var("root"));
        }

        Ctx(Store store, Account account, Group group, Root root)
        {
            this.store = store;
            this.account = account;
            this.group = group;
            this.root = root;
        }

        /** The live entry at the request's {*path}: 404 when there is none. */
        Node node(Request r)
        {
            String path = Store.normalize(r.var("path"));
            Node node = root.live.get(path);
            if (node == null) throw new ApiError(404, "no such file or folder: " + path);
            return node;
        }
    }

    static void register(MeePoServer server)
    {
        Store store = server.store;

        // Missing parent folders are made too; an existing entry gives 409.
        server.on("POST", "api", FILES + "/create_folder", r -> {
            Ctx c = new Ctx(store, r);
            String path = Store.normalize(r.var("path"));
            if (c.root.live.containsKey(path)) throw new ApiError(409, "already exists: " + path);
            return Reply.json(meta(store, folder(c, path), null, false));
        });

        server.on("GET", "api", FILES + "/meta", r -> {
            Ctx c = new Ctx(store, r);
            Node node = c.node(r);
            return Reply.json(meta(store, node, c.root, "true".equals(r.param("list"))));
        });

        // The entry and, for a folder, its entries go to to_path, whose parents are made if missing.
        server.on("POST", "api", FILES + "/move", r -> {
            Ctx c = new Ctx(store, r);
            Node node = c.node(r);
            String from = node.path;
            String to = Store.normalize(r.need("to_path"));
            if (from.equals("/") || to.startsWith(from + "/")) {
                throw new ApiError(400, "can't move " + from + " into itself");
            }
            if (c.root.live.containsKey(to)) throw new ApiError(409, "already exists: " + to);
            folder(c, Store.parent(to));
            List<Node> moving = subtree(c.root, node);
            for (Node n : moving) c.root.live.remove(n.path);
            for (Node n : moving) {
                n.path = to + n.path.substring(from.length());
                c.root.live.put(n.path, n);
            }
            node.changed = System.currentTimeMillis();
            return Reply.json(meta(store, node, null, false));
        });

        // The entry and, for a folder, its entries go to the trash, together.
        server.on("POST", "api", FILES + "/trash", r -> {
            Ctx c = new Ctx(store, r);
            Node node = c.node(r);
            if (node.path.equals("/")) throw new ApiError(400, "the root folder can't be trashed");
            for (Node n : subtree(c.root, node)) {
                c.root.live.remove(n.path);
                n.trashedWith = node.fileId;
                c.root.trash.add(n);
            }
            node.changed = System.currentTimeMillis();
            return Reply.json(meta(store, node, null, false));
        });

        server.on("POST", "api", FILES + "/utime", r -> {
            Ctx c = new Ctx(store, r);
            Node node = c.node(r);
            node.accessed = r.number("accessed", node.accessed);
            if (node.dir) node.modified = r.number("modified", node.modified);
            else node.current().modified = r.number("modified", node.current().modified);
            node.changed = System.currentTimeMillis();
            return Reply.json(meta(store, node, null, false));
        });

        // Newest first; a folder has none.
        server.on("GET", "api", FILES + "/revisions", r -> {
            Node node = new Ctx(store, r).node(r);
            List<Object> revisions = new ArrayList<Object>();
            for (int i = node.versions.size() - 1; i >= 0; i--) {
                Version v = node.versions.get(i);
                String by = userName(store, v.uploadedBy);
                revisions.add(obj("version", v.version, "size", v.data.length,
                        "size_str", Store.sizeString(v.data.length), "uploaded", v.uploaded,
                        "uploaded_str", Accounts.time(v.uploaded), "uploaded_by", by, "modified", v.modified,
                        "modified_str", Accounts.time(v.modified), "modified_by", by));
            }
            return Reply.json(revisions);
        });

        // The version named by its number, or by its modified or uploaded time (IPanService.rollback
        // passes a timestamp), comes back as a new current version with its bytes.
        server.on("POST", "api", FILES + "/rollback", r -> {
            Ctx c = new Ctx(store, r);
            Node node = c.node(r);
            long wanted = r.number("version", -1);
            Version old = null;
            for (Version v : node.versions) {
                if (v.version == wanted || (old == null && (v.modified == wanted || v.uploaded == wanted))) {
                    old = v;
                }
            }
            if (old == null) throw new ApiError(404, "no version " + wanted + " of " + node.path);
            checkQuota(c, node, old.data);
            addVersion(c, node, old.data, old.modified);
            return Reply.json(meta(store, node, null, false));
        });

        // Download: version 0 or less is the current one; size -1 reads to the end. A folder
        // gets its metadata in the header and no body, which the client rejects.
        server.on("GET", "content", FILES, r -> {
            Ctx c = new Ctx(store, r);
            Node node = c.node(r);
            if (node.dir) return Reply.empty().header("X-MeePo-Meta", header(meta(store, node, null, false)));
            Version v = version(node, r.number("version", 0));
            long offset = r.number("offset", 0);
            long size = r.number("size", -1);
            if (offset < 0 || offset > v.data.length) {
                throw new ApiError(400, "offset " + offset + " is outside 0.." + v.data.length);
            }
            long end = size < 0 ? v.data.length : Math.min(v.data.length, offset + size);
            node.accessed = System.currentTimeMillis();
            return Reply.bytes(Arrays.copyOfRange(v.data, (int) offset, (int) end), "application/octet-stream")
                    .header("X-MeePo-Meta", header(versionMeta(store, node, v)));
        });

        // size is "WxH" or "N" (NxN); the image is scaled to fit in that box.
        server.on("GET", "content", FILES + "/thumbnails", r -> {
            Ctx c = new Ctx(store, r);
            Node node = c.node(r);
            if (node.dir) return Reply.empty().header("X-MeePo-Meta", header(meta(store, node, null, false)));
            Version v = version(node, r.number("version", 0));
            String format = r.need("format").toLowerCase();
            String[] box = r.need("size").toLowerCase().split("x");
            int w, h;
            try {
                w = Integer.parseInt(box[0]);
                h = Integer.parseInt(box[box.length - 1]);
            } catch (NumberFormatException e) {
                throw new ApiError(400, "size is not WxH or N: " + r.param("size"));
            }
            if (box.length > 2 || w <= 0 || h <= 0) throw new ApiError(400, "bad size: " + r.param("size"));
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(v.data));
            if (image == null) throw new ApiError(400, "not an image: " + node.path);
            double k = Math.min((double) w / image.getWidth(), (double) h / image.getHeight());
            int tw = Math.max(1, (int) Math.round(image.getWidth() * k));
            int th = Math.max(1, (int) Math.round(image.getHeight() * k));
            boolean alpha = format.equals("png") || format.equals("gif");
            BufferedImage thumb = new BufferedImage(tw, th, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, tw, th, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(thumb, format, out)) throw new ApiError(400, "unknown image format: " + format);
            return Reply.bytes(out.toByteArray(), "image/" + (format.equals("jpg") ? "jpeg" : format))
                    .header("X-MeePo-Meta", header(versionMeta(store, node, v)));
        });

        // Single upload: the body is the file; each upload to a path makes a new version.
        server.on("POST", "content", FILES, r -> {
            Ctx c = new Ctx(store, r);
            Node node = putFile(c, Store.normalize(r.var("path")), r.body,
                    r.number("modified", System.currentTimeMillis()));
            return Reply.json(meta(store, node, null, false));
        });

        // Without upload_id a session starts; with it the chunk is appended if offset is where
        // the session stands. Either way the reply tells where it stands now.
        server.on("POST", "content", "0/groups/{group}/chunked_upload", r -> {
            Ctx c = new Ctx(store, r);
            Upload upload;
            if (r.param("upload_id") == null) {
                upload = new Upload();
                upload.uploadId = store.newId("up");
                upload.groupId = c.group.groupId;
                store.uploads.put(upload.uploadId, upload);
                upload.data.write(r.body);
            } else {
                upload = upload(c, r);
                if (r.number("offset", -1) == upload.data.size()) upload.data.write(r.body);
            }
            upload.expires = System.currentTimeMillis() + UPLOAD_LIFETIME;
            long offset = upload.data.size();
            return Reply.json(obj("upload_id", upload.uploadId, "offset", offset,
                    "offset_str", Store.sizeString(offset), "expires", upload.expires,
                    "expires_str", Accounts.time(upload.expires)));
        });

        server.on("POST", "content", FILES + "/commit_chunked_upload", r -> {
            Ctx c = new Ctx(store, r);
            Upload upload = upload(c, r);
            Node node = putFile(c, Store.normalize(r.var("path")), upload.data.toByteArray(),
                    r.number("modified", System.currentTimeMillis()));
            store.uploads.remove(upload.uploadId);
            return Reply.json(meta(store, node, null, false));
        });

        // The trash of the root in the caller's personal group (the path names no group): the
        // trashed entries themselves, not the entries that went with a folder.
        server.on("GET", "api", "1/account/files/trashes/{root}", r -> {
            Account account = store.auth(r);
            Root root = store.root(store.group(account.personalGroupId), r.var("root"));
            List<Object> list = new ArrayList<Object>();
            for (Node n : root.trash) {
                if (n.fileId.equals(n.trashedWith)) list.add(meta(store, n, null, false));
            }
            return Reply.json(list);
        });

        // Puts a trashed entry (by file_id, in any of the caller's groups) and the entries that
        // went with it back at its path; 409 if that path is taken.
        server.on("POST", "api", "1/account/files/restore/{root}", r -> {
            Account account = store.auth(r);
            String fileId = r.need("file_id");
            for (Group group : store.groups.values()) {
                Root root = group.members.containsKey(account.userId) ? group.roots.get(r.var("root")) : null;
                if (root == null) continue;
                for (Node top : root.trash) {
                    if (!top.fileId.equals(fileId) || !fileId.equals(top.trashedWith)) continue;
                    if (root.live.containsKey(top.path)) throw new ApiError(409, "already exists: " + top.path);
                    Ctx c = new Ctx(store, account, group, root);
                    folder(c, Store.parent(top.path));
                    for (Iterator<Node> it = root.trash.iterator(); it.hasNext(); ) {
                        Node n = it.next();
                        if (!fileId.equals(n.trashedWith)) continue;
                        it.remove();
                        n.trashedWith = null;
                        root.live.put(n.path, n);
                    }
                    top.changed = System.currentTimeMillis();
                    return Reply.json(meta(store, top, null, false));
                }
            }
            throw new ApiError(404, "no such entry in the trash: " + fileId);
        });

        // Deletes for good the trashed entries at the path, with the entries that went with them.
        server.on("DELETE", "api", "0/groups/{group}/roots/{root}/trashes/{*path}", r -> {
            Ctx c = new Ctx(store, r);
            String path = Store.normalize(r.var("path"));
            Node deleted = null;
            for (Node n : c.root.trash) {
                if (n.path.equals(path) && n.fileId.equals(n.trashedWith)) deleted = n;
            }
            if (deleted == null) throw new ApiError(404, "no such entry in the trash: " + path);
            for (Node top : new ArrayList<Node>(c.root.trash)) {
                if (top.path.equals(path) && top.fileId.equals(top.trashedWith)) {
                    c.root.trash.removeIf(n -> top.fileId.equals(n.trashedWith));
                }
            }
            return Reply.json(meta(store, deleted, null, false));
        });

        server.on("POST", "api", "0/groups/{group}/roots/{root}/trashed/empty", r -> {
            new Ctx(store, r).root.trash.clear();
            return Reply.empty();
        });

        server.on("POST", "api", FILES + "/comment", r -> {
            Ctx c = new Ctx(store, r);
            Node node = c.node(r);
            Object text = r.json().get("text");
            if (!(text instanceof String)) throw new ApiError(400, "missing text");
            Comment comment = new Comment();
            comment.commentId = store.newId("c");
            comment.text = (String) text;
            comment.commented = System.currentTimeMillis();
            comment.commentedBy = c.account.userId;
            node.comments.add(comment);
            return Reply.json(comment(store, comment));
        });

        server.on("GET", "api", FILES + "/comments", r -> {
            Node node = new Ctx(store, r).node(r);
            List<Object> comments = new ArrayList<Object>();
            for (Comment comment : node.comments) comments.add(comment(store, comment));
            return Reply.json(obj("total", comments.size(), "offset", 0, "count", comments.size(),
                    "comments", comments));
        });

        server.on("DELETE", "api", FILES + "/comments/{comment}", r -> {
            Node node = new Ctx(store, r).node(r);
            for (Comment comment : node.comments) {
                if (comment.commentId.equals(r.var("comment"))) {
                    node.comments.remove(comment);
                    return Reply.json(comment(store, comment));
                }
            }
            throw new ApiError(404, "no such comment: " + r.var("comment"));
        });

        server.on("GET", "api", FILES + "/access", r -> {
            Ctx c = new Ctx(store, r);
            return Reply.json(access(c, c.node(r)));
        });

        // A flag left out of the body keeps its value.
        server.on("POST", "api", FILES + "/access/update", r -> {
            Ctx c = new Ctx(store, r);
            Node node = c.node(r);
            Map<String, Object> body = r.json();
            node.readableToOwner = flag(body, "readable_to_owner", node.readableToOwner);
            node.readableToOthers = flag(body, "readable_to_others", node.readableToOthers);
            node.writableToOwner = flag(body, "writable_to_owner", node.writableToOwner);
            node.writableToOthers = flag(body, "writable_to_others", node.writableToOthers);
            node.deletableToOwner = flag(body, "deletable_to_owner", node.deletableToOwner);
            node.deletableToOthers = flag(body, "deletable_to_others", node.deletableToOthers);
            node.changed = System.currentTimeMillis();
            return Reply.json(access(c, node));
        });
    }

    /** The folder at path, made with its missing parents; 409 if a file is in the way. */
    private static Node folder(Ctx c, String path)
    {
        Node node = c.root.live.get(path);
        if (node != null) {
            if (!node.dir) throw new ApiError(409, "a file is in the way: " + path);
            return node;
        }
        folder(c, Store.parent(path));
        return newNode(c, path, true);
    }

    /** The file at path, made (with its folders) if missing; 409 if it is a folder. */
    private static Node file(Ctx c, String path)
    {
        Node node = c.root.live.get(path);
        if (node != null && node.dir) throw new ApiError(409, "a folder is in the way: " + path);
        if (node != null) return node;
        folder(c, Store.parent(path));
        return newNode(c, path, false);
    }

    private static Node newNode(Ctx c, String path, boolean dir)
    {
        Node node = new Node();
        node.fileId = c.store.newId("f");
        node.path = path;
        node.dir = dir;
        node.created = node.accessed = node.changed = node.modified = System.currentTimeMillis();
        node.createdBy = c.account.userId;
        c.root.live.put(path, node);
        return node;
    }

    /** 507 if the group's quota can't hold data as the next version of node (null: a new file). */
    private static void checkQuota(Ctx c, Node node, byte[] data)
    {
        Version current = node == null ? null : node.current();
        long used = c.store.used(c.group) - (current == null ? 0 : current.data.length) + data.length;
        if (used > c.group.quota) throw new ApiError(507, "quota of " + c.group.groupId + " exceeded");
    }

    /** The file at path, made if missing, with data as its next version; 507, making nothing, over quota. */
    private static Node putFile(Ctx c, String path, byte[] data, long modified)
    {
        checkQuota(c, c.root.live.get(path), data);
        Node node = file(c, path);
        addVersion(c, node, data, modified);
        return node;
    }

    /** Adds the file's next version; the caller has checked the quota. */
    private static void addVersion(Ctx c, Node node, byte[] data, long modified)
    {
        Version current = node.current();
        Version v = new Version();
        v.version = current == null ? 1 : current.version + 1;
        v.data = data;
        v.uploaded = node.changed = System.currentTimeMillis();
        v.modified = modified;
        v.uploadedBy = c.account.userId;
        node.versions.add(v);
    }

    private static Version version(Node node, long wanted)
    {
        if (wanted <= 0) return node.current();
        for (Version v : node.versions) if (v.version == wanted) return v;
        throw new ApiError(404, "no version " + wanted + " of " + node.path);
    }

    /** The node and, for a folder, every entry under it. */
    private static List<Node> subtree(Root root, Node node)
    {
        List<Node> nodes = new ArrayList<Node>();
        nodes.add(node);
        if (node.dir) {
            String prefix = node.path.equals("/") ? "/" : node.path + "/";
            for (Node n : root.live.tailMap(prefix, false).values()) {
                if (!n.path.startsWith(prefix)) break;
                nodes.add(n);
            }
        }
        return nodes;
    }

    private static Upload upload(Ctx c, Request r)
    {
        Upload upload = c.store.uploads.get(r.need("upload_id"));
        if (upload == null || !upload.groupId.equals(c.group.groupId)
                || upload.expires < System.currentTimeMillis()) {
            throw new ApiError(404, "no such upload session: " + r.param("upload_id"));
        }
        return upload;
    }

    /** The metadata as MeePoMeta and PanMeta read it; with list, a folder's direct entries too. */
    static Map<String, Object> meta(Store store, Node node, Root listFrom, boolean list)
    {
        return metaOf(store, node, node.current(), listFrom, list);
    }

    private static Map<String, Object> versionMeta(Store store, Node node, Version v)
    {
        return metaOf(store, node, v, null, false);
    }

    private static Map<String, Object> metaOf(Store store, Node node, Version v, Root listFrom, boolean list)
    {
        long size = v == null ? 0 : v.data.length;
        long modified = v != null ? v.modified : node.modified != 0 ? node.modified : node.created;
        long changed = Math.max(node.changed, node.created);
        boolean image = !node.dir && node.name().toLowerCase().matches(".*\\.(png|jpe?g|gif|bmp)");
        Map<String, Object> meta = obj("name", node.name(), "path", node.path, "file_id", node.fileId,
                "size", size, "size_str", Store.sizeString(size),
                "version", v == null ? null : v.version, "icon", node.dir ? "folder" : "file",
                "is_dir", node.dir, "thumbnail_exists", image,
                "uploaded", v == null ? null : v.uploaded, "uploaded_str", v == null ? null : Accounts.time(v.uploaded),
                "uploaded_by", v == null ? null : userName(store, v.uploadedBy),
                "created", node.created, "created_str", Accounts.time(node.created),
                "created_by", userName(store, node.createdBy),
                "changed", changed, "changed_str", Accounts.time(changed),
                "modified", modified, "modified_str", Accounts.time(modified),
                "modified_by", v == null ? null : userName(store, v.uploadedBy),
                "accessed", node.accessed, "accessed_str", Accounts.time(node.accessed),
                "restore_path", node.path);
        if (list && node.dir) {
            List<Object> contents = new ArrayList<Object>();
            for (Node n : subtree(listFrom, node)) {
                if (n != node && Store.parent(n.path).equals(node.path)) contents.add(meta(store, n, null, false));
            }
            meta.put("contents", contents);
        }
        meta.values().removeIf(Objects::isNull);
        return meta;
    }

    /** A header holds one line of ASCII: the JSON with non-ASCII characters escaped. */
    private static String header(Map<String, Object> meta) throws Exception
    {
        return MeePoServer.JSON.writer().with(JsonWriteFeature.ESCAPE_NON_ASCII).writeValueAsString(meta);
    }

    private static Map<String, Object> comment(Store store, Comment comment)
    {
        return obj("comment_id", comment.commentId, "text", comment.text, "commented", comment.commented,
                "commented_str", Accounts.time(comment.commented), "commented_by", userName(store, comment.commentedBy));
    }

    /** The six flags, and what the caller may do: the owner's flags for the owner, else the others'. */
    private static Map<String, Object> access(Ctx c, Node node)
    {
        boolean owner = c.account.userId.equals(node.createdBy);
        return obj("readable", owner ? node.readableToOwner : node.readableToOthers,
                "readable_to_owner", node.readableToOwner, "readable_to_others", node.readableToOthers,
                "writable", owner ? node.writableToOwner : node.writableToOthers,
                "writable_to_owner", node.writableToOwner, "writable_to_others", node.writableToOthers,
                "deletable", owner ? node.deletableToOwner : node.deletableToOthers,
                "deletable_to_owner", node.deletableToOwner, "deletable_to_others", node.deletableToOthers);
    }

    private static boolean flag(Map<String, Object> body, String name, boolean previous)
    {
        Object value = body.get(name);
        return value instanceof Boolean ? (Boolean) value : previous;
    }

    private static String userName(Store store, String userId)
    {
        Account account = userId == null ? null : store.accounts.get(userId);
        return account == null ? null : account.userName;
    }
}
