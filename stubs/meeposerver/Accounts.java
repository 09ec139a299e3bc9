/*
 * Part of the MeePo server stand-in (see MeePoServer): accounts, sign-in, devices, users, groups
 * and their members, and the constants lists.
 */
package meeposerver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import meeposerver.MeePoServer.ApiError;
import meeposerver.MeePoServer.Reply;
import meeposerver.MeePoServer.Request;
import meeposerver.Store.Account;
import meeposerver.Store.Device;
import meeposerver.Store.Group;
import meeposerver.Store.Member;

import static meeposerver.MeePoServer.obj;

final class Accounts
{
    static void register(MeePoServer server)
    {
        final Store store = server.store;

        // A wrong password and an unknown user both give 403 (AccessDenied), without saying which.
        server.on("POST", "api", "0/account/login", r -> {
            Account account = store.accountByName(r.need("user_name"));
            if (account == null || !account.password.equals(r.need("password"))) {
                throw new ApiError(403, "wrong user name or password");
            }
            return Reply.json(device(store.newDevice(account, deviceName(r), null), true));
        });

        // The filters parameter names the parts to send (usage, groups, device); blank, "" or
        // absent sends them all. offset and count page the groups (count -1: all).
        server.on("GET", "api", "0/account/info", r -> {
            Account account = store.auth(r);
            return Reply.json(accountInfo(store, account, store.deviceByToken(r.param("token")), r));
        });

        // Free: the name and email come back as sent. Taken: 409 (AlreadyExists).
        server.on("POST", "api", "0/account/check", r -> {
            Map<String, Object> body = r.json();
            String userName = string(body, "user_name");
            String email = string(body, "email");
            checkFree(store, userName, email);
            return Reply.json(obj("user_name", userName == null ? "" : userName,
                    "email", email == null ? "" : email));
        });

        server.on("POST", "api", "0/account/register", r -> {
            Map<String, Object> body = r.json();
            String userName = string(body, "user_name");
            if (userName == null || userName.isEmpty()) throw new ApiError(400, "missing user_name");
            String password = r.need("password");
            checkFree(store, userName, string(body, "email"));
            Account account = store.newAccount(userName, password, string(body, "email"),
                    string(body, "display_name"));
            return Reply.json(device(store.newDevice(account, deviceName(r), null), true));
        });

        server.on("POST", "api", "0/account/logout", r -> {
            store.auth(r);
            Device device = store.devices.remove(store.deviceByToken(r.param("token")).deviceId);
            return Reply.json(device(device, false));
        });

        server.on("POST", "api", "0/account/activate", r -> {
            store.auth(r).activated = true;
            return Reply.empty();
        });

        // The request names no account, so there is no one to send a reset mail to.
        server.on("POST", "api", "0/account/forgot_password", r -> Reply.empty());

        // By token (resetPassword), or by user name and old password (changePassword: 403 when
        // they do not match).
        server.on("POST", "api", "0/account/change_password", r -> {
            Account account;
            if (r.param("token") != null) {
                account = store.auth(r);
            } else {
                account = store.accountByName(r.need("user_name"));
                if (account == null || !account.password.equals(r.need("password"))) {
                    throw new ApiError(403, "wrong user name or password");
                }
            }
            String password = r.need("new_password");
            if (password.isEmpty()) throw new ApiError(400, "empty new_password");
            account.password = password;
            return Reply.empty();
        });

        server.on("POST", "api", "0/account/update", r -> {
            Account account = store.auth(r);
            String displayName = string(r.json(), "display_name");
            if (displayName != null) account.displayName = displayName;
            return Reply.json(accountInfo(store, account, store.deviceByToken(r.param("token")), r));
        });

        server.on("GET", "api", "0/devices", r -> {
            Account account = store.auth(r);
            List<Object> devices = new ArrayList<Object>();
            for (Device device : store.devices.values()) {
                if (device.userId.equals(account.userId)) devices.add(device(device, false));
            }
            return Reply.json(obj("total", devices.size(), "offset", 0, "count", devices.size(),
                    "devices", devices));
        });

        // Only the caller's own devices can be unlinked; the device's token stops working.
        server.on("DELETE", "api", "0/devices/{device}", r -> {
            Account account = store.auth(r);
            Device device = store.devices.get(r.var("device"));
            if (device == null || !device.userId.equals(account.userId)) {
                throw new ApiError(404, "no such device: " + r.var("device"));
            }
            store.devices.remove(device.deviceId);
            return Reply.json(device(device, false));
        });

        server.on("GET", "api", "0/users/{user}", r -> {
            store.auth(r);
            Account user = store.accounts.get(r.var("user"));
            if (user == null) throw new ApiError(404, "no such user: " + r.var("user"));
            return Reply.json(user(store, user));
        });

        // Exchanges the sign-in service's passport token for a new link (a device with its token).
        server.on("POST", "api", "1/loginbytoken", r -> {
            String passport = r.need("access_token");
            Account account = null;
            for (Account a : store.accounts.values()) {
                if (passport.equals(a.passportToken)) account = a;
            }
            if (account == null) throw new ApiError(401, "unknown passport token");
            String name = r.param("link_name") == null ? "link" : r.param("link_name");
            Device link = store.newDevice(account, name, r.param("device"));
            return Reply.json(clean(obj("name", link.name, "device", link.kind, "token", link.token,
                    "created", time(link.linked), "linkId", link.deviceId, "createdMillis", link.linked)));
        });

        // Groups. A group name is taken while a group of that name exists.
        server.on("POST", "api", "0/groups/check", r -> {
            store.auth(r);
            String name = groupName(store, r.json());
            return Reply.json(obj("group_name", name));
        });

        server.on("POST", "api", "0/groups", r -> {
            Account account = store.auth(r);
            Map<String, Object> body = r.json();
            String name = groupName(store, body);
            int type = type(body);
            if (type != TYPE_TEAM) throw new ApiError(405, "an account has one personal group, made at sign-up");
            if (((Number) user(store, account).get("groups_can_own")).intValue() <= 0) {
                throw new ApiError(405, account.userName + " owns " + TEAMS_CAN_OWN + " groups already");
            }
            Group group = store.newGroup(account, name, type);
            update(group, body);
            group.visibleToSearch = Boolean.TRUE.equals(body.get("visible_to_search"));
            return Reply.json(group(store, group, account, r));
        });

        // Joining: any account may join a team group, as a member.
        server.on("POST", "api", "0/groups/{group}", r -> {
            Account account = store.auth(r);
            Group group = store.group(r.var("group"));
            if (group.type != TYPE_TEAM) throw new ApiError(403, "a personal group can't be joined");
            if (group.members.containsKey(account.userId)) {
                throw new ApiError(409, account.userName + " is a member of " + group.groupId + " already");
            }
            store.addMember(group, account, Store.POSITION_MEMBER, string(r.json(), "remark"));
            return Reply.json(group(store, group, account, r));
        });

        // Quitting, or with disband=true disbanding (the owner only): the group is gone after.
        server.on("DELETE", "api", "0/groups/{group}", r -> {
            Account account = store.auth(r);
            Group group = store.memberGroup(account, r.var("group"));
            boolean owner = account.userId.equals(group.ownerId);
            if ("true".equals(r.param("disband"))) {
                if (!owner) throw new ApiError(403, "only the owner disbands a group");
                if (group.type != TYPE_TEAM) throw new ApiError(405, "a personal group can't be disbanded");
                group.status = STATUS_DISBANDED;
                store.groups.remove(group.groupId);
                return Reply.json(group(store, group, account, r));
            }
            if (owner) throw new ApiError(405, "the owner can't quit; disband the group instead");
            group.members.remove(account.userId);
            return Reply.json(group(store, group, account, r));
        });

        // An owner expels anyone, a manager expels members.
        server.on("POST", "api", "0/groups/{group}/expel", r -> {
            Account account = store.auth(r);
            Group group = store.memberGroup(account, r.var("group"));
            Member member = group.members.get(r.need("user_id"));
            if (member == null) throw new ApiError(404, "no such member: " + r.param("user_id"));
            if (group.members.get(account.userId).position >= member.position) {
                throw new ApiError(403, account.userName + " can't expel " + r.param("user_id"));
            }
            group.members.remove(member.userId);
            return Reply.json(member(store, member));
        });

        // The owner and managers update a group; its type stays what it was made with.
        server.on("POST", "api", "0/groups/{group}/update", r -> {
            Account account = store.auth(r);
            Group group = store.memberGroup(account, r.var("group"));
            if (group.members.get(account.userId).position > POSITION_MANAGER) {
                throw new ApiError(403, "only the owner and managers update a group");
            }
            Map<String, Object> body = r.json();
            if (body.get("type") != null && type(body) != group.type) {
                throw new ApiError(405, "a group's type can't be changed");
            }
            update(group, body);
            return Reply.json(group(store, group, account, r));
        });

        // The query is looked for in the names, descriptions and tags of the groups that are
        // visible to search or that the caller belongs to.
        server.on("GET", "api", "0/groups/search", r -> {
            Account account = store.auth(r);
            String query = r.param("query") == null ? "" : r.param("query").toLowerCase();
            List<Group> found = new ArrayList<Group>();
            for (Group group : store.groups.values()) {
                if (!group.visibleToSearch && !group.members.containsKey(account.userId)) continue;
                String text = (group.name + "\n" + Objects.toString(group.description, "") + "\n" + String.join("\n", group.tags));
                if (text.toLowerCase().contains(query)) found.add(group);
            }
            List<Object> groups = new ArrayList<Object>();
            for (Group group : page(r, found)) groups.add(group(store, group, account, r));
            return Reply.json(obj("total", found.size(), "offset", r.number("offset", 0),
                    "count", groups.size(), "groups", groups));
        });

        // Members see any of their groups; others only the groups visible to search.
        server.on("GET", "api", "0/groups/{group}/info", r -> {
            Account account = store.auth(r);
            Group group = store.group(r.var("group"));
            if (!group.visibleToSearch) store.memberGroup(account, group.groupId);
            return Reply.json(group(store, group, account, r));
        });

        // The owner makes members managers and managers members.
        server.on("POST", "api", "0/groups/{group}/users/{user}/update", r -> {
            Account account = store.auth(r);
            Group group = store.memberGroup(account, r.var("group"));
            if (!account.userId.equals(group.ownerId)) throw new ApiError(403, "only the owner sets positions");
            Member member = group.members.get(r.var("user"));
            if (member == null) throw new ApiError(404, "no such member: " + r.var("user"));
            Object position = r.json().get("position");
            if (!(position instanceof Number)) throw new ApiError(400, "missing position");
            int p = ((Number) position).intValue();
            if (p < Store.POSITION_OWNER || p > Store.POSITION_MEMBER) throw new ApiError(400, "no position " + p);
            if (p == Store.POSITION_OWNER || member.userId.equals(group.ownerId)) {
                throw new ApiError(405, "the owner's position can't be handed on");
            }
            member.position = p;
            return Reply.json(member(store, member));
        });

        constants(server, "user_roles", "role", ROLES);
        constants(server, "group_types", "type", TYPES);
        constants(server, "group_statuses", "status", STATUSES);
        constants(server, "relation_positions", "position", POSITIONS);
    }

    static void constants(MeePoServer server, String list, final String key, final String[] texts)
    {
        server.on("GET", "api", "0/constants/" + list, r -> {
            server.store.auth(r);
            List<Object> entries = new ArrayList<Object>();
            for (int i = 1; i < texts.length; i++) entries.add(obj(key, i, key + "_str", texts[i]));
            return Reply.json(entries);
        });
    }

    /** The device_name parameter; a device sent without a name is called "device". */
    static String deviceName(Request r)
    {
        return r.param("device_name") == null ? "device" : r.param("device_name");
    }

    static String string(Map<String, Object> body, String key)
    {
        Object value = body.get(key);
        return value == null ? null : value.toString();
    }

    /** 409 when the user name or the email belongs to an account already. */
    static void checkFree(Store store, String userName, String email)
    {
        for (Account account : store.accounts.values()) {
            if (account.userName.equals(userName)) throw new ApiError(409, "user name taken: " + userName);
            if (email != null && !email.isEmpty() && email.equalsIgnoreCase(account.email)) {
                throw new ApiError(409, "email taken: " + email);
            }
        }
    }

    /** The group_name of the body: 400 when missing, 409 when a group has it. */
    static String groupName(Store store, Map<String, Object> body)
    {
        String name = string(body, "group_name");
        if (name == null || name.isEmpty()) throw new ApiError(400, "missing group_name");
        for (Group group : store.groups.values()) {
            if (group.name.equals(name)) throw new ApiError(409, "group name taken: " + name);
        }
        return name;
    }

    static int type(Map<String, Object> body)
    {
        Object type = body.get("type");
        int t = type instanceof Number ? ((Number) type).intValue() : -1;
        if (t < Store.TYPE_PERSONAL || t > TYPE_TEAM) throw new ApiError(400, "no group type " + type);
        return t;
    }

    /** Sets the description and tags that the body carries. */
    static void update(Group group, Map<String, Object> body)
    {
        if (body.get("description") != null) group.description = string(body, "description");
        if (body.get("tags") instanceof List) {
            group.tags = new ArrayList<String>();
            for (Object tag : (List<?>) body.get("tags")) group.tags.add(String.valueOf(tag));
        }
    }

    // Texts of the constants, by number (index 0 unused): see 0/constants/...
    static final String[] ROLES = {null, "admin", "user"};
    static final String[] POSITIONS = {null, "owner", "manager", "member"};
    static final String[] TYPES = {null, "personal", "team"};
    static final String[] STATUSES = {null, "normal", "disbanded"};

    /** How many team groups an account may own. */
    static final int TEAMS_CAN_OWN = 10;

    static String time(long millis)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static String text(String[] texts, int number)
    {
        return number > 0 && number < texts.length ? texts[number] : String.valueOf(number);
    }

    /** Drops the null values, which the SDK's readers do not take. */
    static Map<String, Object> clean(Map<String, Object> map)
    {
        map.values().removeIf(Objects::isNull);
        return map;
    }

    /** A device as MeePoDevice reads it; the token only for the device's own sign-in. */
    static Map<String, Object> device(Device device, boolean withToken)
    {
        return clean(obj("token", withToken ? device.token : null, "linked", device.linked,
                "device_id", device.deviceId, "device_name", device.name, "linked_str", time(device.linked)));
    }

    /** An account's own fields, as MeePoAccount and MeePoUserGroup read them. */
    static Map<String, Object> user(Store store, Account account)
    {
        int owned = 0;
        for (Group group : store.groups.values()) {
            if (group.type == TYPE_TEAM && account.userId.equals(group.ownerId)) owned++;
        }
        return clean(obj("email", account.email, "role", account.role, "registered", account.registered,
                "user_id", account.userId, "user_name", account.userName, "display_name", account.displayName,
                "role_str", text(ROLES, account.role), "registered_str", time(account.registered),
                "groups_can_own", Math.max(0, TEAMS_CAN_OWN - owned)));
    }

    static final int POSITION_MANAGER = 2;
    static final int TYPE_TEAM = 2;
    static final int STATUS_DISBANDED = 2;

    static boolean wants(Request r, String part)
    {
        String filters = r.param("filters");
        if (filters == null || filters.trim().isEmpty() || filters.equals("\"\"")) return true;
        for (String f : filters.split(",")) {
            if (f.trim().replace("\"", "").equals(part)) return true;
        }
        return false;
    }

    /** The page of the list that the offset and count parameters ask for. */
    static <T> List<T> page(Request r, List<T> all)
    {
        int offset = (int) Math.min(Math.max(0, r.number("offset", 0)), all.size());
        long count = r.number("count", -1);
        int end = count < 0 ? all.size() : (int) Math.min(all.size(), offset + count);
        return new ArrayList<T>(all.subList(offset, end));
    }

    /** The account with the parts (usage, groups, device) that the filters ask for. */
    static Map<String, Object> accountInfo(Store store, Account account, Device device, Request r)
    {
        Map<String, Object> json = user(store, account);
        Group personal = store.groups.get(account.personalGroupId);
        if (wants(r, "usage") && personal != null) json.put("usage", store.usage(personal));
        if (wants(r, "groups")) {
            // The personal group comes first: callers take groups[0] as the account's own.
            List<Group> all = new ArrayList<Group>();
            if (personal != null) all.add(personal);
            for (Group group : store.groups.values()) {
                if (group != personal && group.members.containsKey(account.userId)) all.add(group);
            }
            List<Object> groups = new ArrayList<Object>();
            for (Group group : page(r, all)) groups.add(group(store, group, account, null));
            json.put("groups", obj("total", all.size(), "offset", r.number("offset", 0),
                    "count", groups.size(), "groups", groups));
        }
        if (wants(r, "device") && device != null) json.put("device", device(device, false));
        return json;
    }

    static Map<String, Object> relation(Member member)
    {
        return clean(obj("position", member.position, "remark", member.remark, "created", member.created,
                "position_str", text(POSITIONS, member.position), "created_str", time(member.created)));
    }

    /**
     * A group as MeePoGroup reads it, with the viewer's relation. When r is given, its filters
     * pick the parts (usage, users, relation) and its offset and count page the users.
     */
    static Map<String, Object> group(Store store, Group group, Account viewer, Request r)
    {
        Map<String, Object> json = clean(obj("description", group.description, "tags", group.tags,
                "type", group.type, "status", group.status, "established", group.established,
                "group_id", group.groupId, "group_name", group.name, "type_str", text(TYPES, group.type),
                "status_str", text(STATUSES, group.status), "established_str", time(group.established),
                "visible_to_search", group.visibleToSearch));
        Member mine = viewer == null ? null : group.members.get(viewer.userId);
        if (mine != null && (r == null || wants(r, "relation"))) json.put("relation", relation(mine));
        if (r == null) return json;
        if (wants(r, "usage")) json.put("usage", store.usage(group));
        if (wants(r, "users")) {
            List<Member> all = new ArrayList<Member>(group.members.values());
            List<Object> users = new ArrayList<Object>();
            for (Member member : page(r, all)) users.add(member(store, member));
            json.put("users", obj("total", all.size(), "offset", r.number("offset", 0),
                    "count", users.size(), "users", users));
        }
        return json;
    }

    /** A member of a group as MeePoUserGroup reads it: the user and the relation. */
    static Map<String, Object> member(Store store, Member member)
    {
        Map<String, Object> json = user(store, store.accounts.get(member.userId));
        json.put("relation", relation(member));
        return json;
    }
}
