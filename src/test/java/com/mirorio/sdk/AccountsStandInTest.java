/*
 * One client, created once before any test runs, is shared by all the tests. Each test makes its
 * own accounts and groups under names from StandIn.unique, and tokens returned by register and
 * login carry each session from one call to the next. Calls that should be rejected go through
 * expect, which requires one exact MeePoException subclass. loginByToken and constants also need a
 * user alice reachable through umt-alice-token and an admin account with password admin-pass to
 * exist already on the server.
 */
package com.mirorio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/** The account, device, user, group and constants calls of MeePoClient against the stand-in. */
public class AccountsStandInTest
{
    private static MeePoClient client;

    @BeforeClass
    public static void start() throws Exception
    {
        client = StandIn.client();
    }

    private interface Call
    {
        void run() throws Exception;
    }

    /**
     * Passes only when the call throws a MeePoException whose class is exactly type; a different
     * subclass, a subclass of type, or no exception at all fails the test. The AssertionError from
     * fail is not a MeePoException, so it is not caught here, and e.toString() as the message
     * shows the actual error.
     */
    private static void expect(Class<? extends MeePoException> type, Call call) throws Exception
    {
        try {
            call.run();
            fail("expected " + type.getSimpleName());
        } catch (MeePoException e) {
            assertEquals(e.toString(), type, e.getClass());
        }
    }

    /** A new account; returns the token of its device. */
    private static String register(String name) throws Exception
    {
        // The password is "pw-" plus the name and the device is "laptop"; later logins rebuild the
        // password the same way, so name x signs in with pw-x.
        return client.register("pw-" + name, "laptop", name, name + "@mail.example", "User " + name).token;
    }

    @Test
    public void signUpAndSignIn() throws Exception
    {
        final String name = StandIn.unique("bob");
        MeePoUserNameEmail free = client.accountCheck(name, name + "@mail.example");
        assertEquals(name, free.userName);
        MeePoDevice registered = client.register("pw-" + name, "laptop", name, name + "@mail.example", "Bob");
        assertEquals("laptop", registered.deviceName);
        // Once the name is registered, the check fails even with a different email.
        expect(MeePoException.AlreadyExists.class, () -> client.accountCheck(name, "other@mail.example"));
        expect(MeePoException.AlreadyExists.class, () -> register(name));
        // A wrong password and an unknown user both give AccessDenied, so the two cases cannot be
        // told apart by exception type.
        expect(MeePoException.AccessDenied.class, () -> client.login(name, "wrong", "phone"));
        expect(MeePoException.AccessDenied.class, () -> client.login(StandIn.unique("nobody"), "x", "phone"));

        final MeePoDevice phone = client.login(name, "pw-" + name, "phone");
        client.activate(phone.token);
        client.forgotPassword();
        // logout returns the device it signed out; that token stops working, while the laptop
        // token from register still does.
        assertEquals(phone.deviceId, client.logout(phone.token).deviceId);
        expect(MeePoException.InvalidAccessToken.class, () -> client.accountInfo(phone.token));
        assertEquals(name, client.accountInfo(registered.token).userName);
    }

    @Test
    public void passwords() throws Exception
    {
        final String name = StandIn.unique("carol");
        String token = register(name);
        // changePassword takes the name and the old password, not a token.
        client.changePassword(name, "pw-" + name, "second");
        expect(MeePoException.AccessDenied.class, () -> client.login(name, "pw-" + name, "x"));
        expect(MeePoException.AccessDenied.class, () -> client.changePassword(name, "wrong", "third"));
        assertNotNull(client.login(name, "second", "x").token);
        // The token from register is still valid after the password change, and it sets the
        // password to "third".
        client.resetPassword("third", token);
        assertNotNull(client.login(name, "third", "x").token);
    }

    @Test
    public void profileAndUsers() throws Exception
    {
        final String name = StandIn.unique("dave");
        final String token = register(name);
        MeePoAccount updated = client.accountUpdate("Dave D.", token);
        assertEquals("Dave D.", updated.displayName);

        MeePoAccount info = client.accountInfo(token);
        assertEquals(name, info.userName);
        // These are the values reported for a freshly registered user; the test fixes them rather
        // than deriving them.
        assertEquals(2, info.role);
        assertEquals(0, info.usage.used);
        assertEquals("laptop", info.device.deviceName);
        MeePoGroup personal = info.groups.groups[0];
        assertEquals(1, personal.type);
        assertEquals(name, personal.groupName);
        assertEquals(1, personal.relation.position);

        // This form names one part, "groups", plus the numbers 0 and 1; usage and device then come
        // back null, and the group list holds one entry.
        MeePoAccount some = client.accountInfo("groups", 0, 1, token);
        assertNull(some.usage);
        assertNull(some.device);
        assertEquals(1, some.groups.count);

        assertEquals(name, client.usersGet(info.userId, token).userName);
        expect(MeePoException.NotFound.class, () -> client.usersGet("no-such-user", token));
        // A bad token gives InvalidAccessToken, not NotFound, even for an existing user id.
        expect(MeePoException.InvalidAccessToken.class, () -> client.usersGet(info.userId, "bad-token"));
    }

    @Test
    public void devices() throws Exception
    {
        final String name = StandIn.unique("erin");
        final String token = register(name);
        final MeePoDevice phone = client.login(name, "pw-" + name, "phone");
        MeePoDevices list = client.devicesList(token);
        // Two devices are listed, laptop from register and then phone from login, and the list
        // entries carry a null token.
        assertEquals(2, list.total);
        assertEquals("phone", list.devices[1].deviceName);
        assertNull(list.devices[1].token);

        assertEquals("phone", client.devicesUnlink(phone.deviceId, token).deviceName);
        // After the unlink the phone's token is rejected, and a second unlink of the same device
        // gives NotFound.
        expect(MeePoException.InvalidAccessToken.class, () -> client.devicesList(phone.token));
        expect(MeePoException.NotFound.class, () -> client.devicesUnlink(phone.deviceId, token));
        assertEquals(1, client.devicesList(token).total);
    }

    @Test
    public void loginByToken() throws Exception
    {
        MeePoOAuth link = client.loginByToken("umt-alice-token");
        assertEquals("web_proxy", link.name);
        assertEquals("WEB", link.device);
        assertEquals("alice", client.accountInfo(link.token).userName);
        expect(MeePoException.InvalidAccessToken.class, () -> client.loginByToken("umt-unknown"));
    }

    @Test
    public void groups() throws Exception
    {
        final String token = register(StandIn.unique("fay"));
        final String name = StandIn.unique("team");
        assertEquals(name, client.groupsCheck(name, token).groupName);
        MeePoGroup group = client.groupsEstablish(name, "first", new String[]{"red"}, 2, true, token);
        final String id = group.groupId;
        assertEquals(2, group.type);
        // The creator of a group gets position 1.
        assertEquals(1, group.relation.position);
        expect(MeePoException.AlreadyExists.class, () -> client.groupsCheck(name, token));
        expect(MeePoException.AlreadyExists.class,
                () -> client.groupsEstablish(name, "again", null, 2, false, token));

        // The update replaces the tags, so the single tag red becomes two tags.
        group = client.groupsUpdate(id, "second", new String[]{"blue", "green"}, 2, token);
        assertEquals("second", group.description);
        assertEquals(2, group.tags.length);

        group = client.groupsInfo(id, token);
        assertEquals(1, group.users.total);
        assertEquals(0, group.usage.used);
        // Asking only for "users" leaves usage null.
        group = client.groupsInfo(id, "users", 0, 10, token);
        assertNull(group.usage);
        assertEquals(1, group.users.users.length);

        assertEquals(id, client.groupsSearch(name, token).groups[0].groupId);
        MeePoGroups found = client.groupsSearch("GREEN", "relation", 0, 5, token);
        // The total is only checked as at least one, because other groups on the server may match
        // this search as well.
        assertTrue(found.total >= 1);
        assertNull(found.groups[0].users);

        // After the disband, which returns status 2, both info and join give NotFound.
        assertEquals(2, client.groupsDisband(id, token).status);
        expect(MeePoException.NotFound.class, () -> client.groupsInfo(id, token));
        expect(MeePoException.NotFound.class, () -> client.groupsJoin(id, "hi", token));
    }

    @Test
    public void membership() throws Exception
    {
        final String owner = register(StandIn.unique("gus"));
        final String joiner = register(StandIn.unique("hal"));
        final String other = register(StandIn.unique("ida"));
        final String id = client.groupsEstablish(StandIn.unique("club"), "", null, 2, false, owner).groupId;

        // A member who joins gets position 3, unlike the creator's 1.
        assertEquals(3, client.groupsJoin(id, "let me in", joiner).relation.position);
        expect(MeePoException.AlreadyExists.class, () -> client.groupsJoin(id, "again", joiner));
        // A null join message is accepted.
        client.groupsJoin(id, null, other);
        String joinerId = client.accountInfo(joiner).userId;
        String otherId = client.accountInfo(other).userId;

        MeePoUserGroup manager = client.groupsUsersUpdate(id, joinerId, 2, owner);
        assertEquals(2, manager.relation.position);
        // Even after being set to position 2, joiner cannot change other's position.
        expect(MeePoException.AccessDenied.class, () -> client.groupsUsersUpdate(id, otherId, 2, joiner));

        // joiner can still expel other, and other then loses access to the group.
        assertEquals(otherId, client.groupsExpel(id, otherId, joiner).userId);
        expect(MeePoException.AccessDenied.class, () -> client.groupsInfo(id, other));
        // The creator cannot quit; this gives OperationNotAllowed rather than AccessDenied.
        expect(MeePoException.OperationNotAllowed.class, () -> client.groupsQuit(id, owner));

        // Quitting returns the membership with a null relation, which leaves only the owner, so
        // the total is 1.
        assertNull(client.groupsQuit(id, joiner).relation);
        assertEquals(1, client.groupsInfo(id, owner).users.total);
    }

    @Test
    public void constants() throws Exception
    {
        String token = client.login("admin", "admin-pass", "tests").token;
        assertEquals("admin", client.constantsUserRolesList(token)[0].roleString);
        assertEquals(2, client.constantsGroupTypesList(token)[1].type);
        assertEquals("disbanded", client.constantsGroupStatusesList(token)[1].statusString);
        MeePoConstants.Position[] positions = client.constantsRelationPositionsList(token);
        // There are three positions, and element 1 is named manager.
        assertEquals(3, positions.length);
        assertEquals("manager", positions[1].positionString);
    }
}
