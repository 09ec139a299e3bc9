/*
 * Runs MeePoClient's search, share, copy, sign-in link and admin calls and checks the results and
 * the MeePoException subtypes thrown. signIn runs once and keeps a client, a token and the
 * account's first group for all tests. upload stores UTF-8 text in one request, using the current
 * time as its modified time. A share is followed from creation through a token-based read to
 * deletion and expiry, and the admin calls use a second login as well as a newly registered
 * account.
 */
package com.mirorio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** Search, shares, copy, links and the admin calls of MeePoClient, against the server stand-in. */
public class SharesStandInTest
{
    private static MeePoClient client;
    private static String token;
    private static String group;

    @BeforeClass
    public static void signIn() throws Exception
    {
        client = StandIn.client();
        token = client.login("alice", "alice-pass", "dev").token;
        group = client.accountInfo(token).groups.groups[0].groupId;
    }

    private static MeePoMeta upload(String path, String text) throws Exception
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The current time in milliseconds is only a modified time, and no test here checks it.
        return client.uploadFileSingle(group, "meepo", path, bytes.length, System.currentTimeMillis(),
                new MeePoStreamWriter.ByteArrayCopier(bytes, 0, bytes.length), token);
    }

    @Test
    public void searchGivesTheNewestVersionOfEachMatchingFile() throws Exception
    {
        String dir = StandIn.unique("/search");
        upload(dir + "/Notes-a.txt", "one");
        // A second upload to the same path gives Notes-a.txt a newer version.
        MeePoMeta newest = upload(dir + "/Notes-a.txt", "two, newer");
        upload(dir + "/sub/notes-b.txt", "b");
        upload(dir + "/other.txt", "x");
        // This match lies outside dir, and the search is scoped to dir, so it must not be found.
        upload(StandIn.unique("/notes-outside"), "y");

        // The expected result holds Notes-a.txt and sub/notes-b.txt regardless of case, and leaves
        // out other.txt.
        PanQueryResult[] found = client.filesSearch(group, "meepo", dir, "notes", 100, token);
        assertEquals(2, found.length);
        assertEquals(dir + "/Notes-a.txt", found[0].getPath());
        // A file with several versions is found once, at its newest version.
        assertEquals(newest.version, found[0].getVersion());
        assertEquals(dir + "/sub/notes-b.txt", found[1].getPath());
        // A limit of 1 caps the result at one entry.
        assertEquals(1, client.filesSearch(group, "meepo", dir, "notes", 1, token).length);
        try {
            client.filesSearch(group, "meepo", dir, "notes", 100, "no-such-token");
            fail();
        } catch (MeePoException.InvalidAccessToken expected) {
        }
    }

    @Test
    public void shareIsReadWithItsTokenAndPasswordUntilDeleted() throws Exception
    {
        String path = upload(StandIn.unique("/shared 文件 ") + ".txt", "shared bytes").restorePath;
        // The password is "secret", and null means no timeout.
        PanShareInfo share = client.shareFile("meepo", path, "secret", null, token);
        String id = share.getShare_id();
        // getShareMeta takes only the share id, with no user token.
        assertEquals(id, client.getShareMeta(id).getShare_id());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reading takes two steps: first a share token, then the content with that token and the
        // password, which writes the bytes to out and returns the file's metadata.
        String shareToken = client.getShareAccessToken(id).getToken();
        PanMeta meta = client.getShareContent(id, shareToken, "secret", out);
        assertEquals(path, meta.getPath());
        assertEquals("shared bytes", out.toString("UTF-8"));

        assertEquals(id, client.getFileShareHistory(path, token)[0].getShare_id());
        boolean listed = false;
        // Any share in the group history with this id counts as a match.
        for (PanShareInfo s : client.getGroupShareHistory(token)) listed |= s.getShare_id().equals(id);
        assertTrue(listed);

        // Deleting takes the file path and the share id, and returns the removed share.
        assertEquals(id, client.deleteShare(path, id, token).getShare_id());
        // With no shares left, the history is null rather than an empty array.
        assertNull(client.getFileShareHistory(path, token));
        try {
            client.getFileShareHistory(path, "no-such-token");
            fail();
        } catch (MeePoException.InvalidAccessToken expected) {
        }
        try {
            client.getShareMeta(id);
            fail();
        } catch (MeePoException.NotFound expected) {
        }
    }

    @Test
    public void shareRefusesAWrongPasswordAMissingFileAndExpiry() throws Exception
    {
        String path = upload(StandIn.unique("/guarded") + ".txt", "guarded").restorePath;
        String id = client.shareFile("meepo", path, "right", null, token).getShare_id();
        try {
            // A wrong password is refused with AccessDenied.
            client.getShareContent(id, client.getShareAccessToken(id).getToken(), "wrong",
                    new ByteArrayOutputStream());
            fail();
        } catch (MeePoException.AccessDenied expected) {
        }
        try {
            client.shareFile("meepo", path + ".missing", "right", null, token);
            fail();
        } catch (MeePoException.NotFound expected) {
        }
        // The timeout is in seconds.
        String brief = client.shareFile("meepo", path, null, "1", token).getShare_id();
        // The share must exist before the timeout passes.
        assertEquals(brief, client.getShareMeta(brief).getShare_id());
        // Sleeping 1.1 s goes past the 1-second timeout, so the share has expired.
        Thread.sleep(1100);
        try {
            client.getShareMeta(brief);
            fail();
        } catch (MeePoException.NotFound expected) {
        }
    }

    @Test
    public void copyCopiesAFolderWithItsEntries() throws Exception
    {
        String dir = StandIn.unique("/copyfrom");
        String source = upload(dir + "/inner.txt", "inner").restorePath;
        String to = StandIn.unique("/copyto");
        // The token comes before the source and destination paths; the whole folder dir is copied
        // to the new path.
        PanMeta copy = client.copy(group, "meepo", token, dir, to);
        assertEquals(to, copy.getPath());

        PanQueryResult[] copied = client.filesSearch(group, "meepo", to, "inner", 10, token);
        assertEquals(to + "/inner.txt", copied[0].getPath());
        String sourceId = client.filesSearch(group, "meepo", dir, "inner", 10, token)[0].getFile_id();
        // The copied file gets its own file id.
        assertNotEquals(sourceId, copied[0].getFile_id());
        try {
            client.copy(group, "meepo", token, source + ".missing", to + "/x.txt");
            fail();
        } catch (MeePoException.NotFound expected) {
        }
    }

    @Test
    public void linksListTheAccountsSignIns() throws Exception
    {
        // Signing in by token yields a link with its own token and link id.
        MeePoOAuth link = client.loginByToken("umt-alice-token");
        // A unique device name gives this login its own link; its deviceId is matched against the
        // link ids.
        String loginId = client.login("alice", "alice-pass", StandIn.unique("phone")).deviceId;
        boolean byToken = false, byLogin = false;
        // Links are listed with the token-based sign-in's token, and the checks expect both
        // sign-ins of the account, the token one marked as WEB.
        for (PanLinkList.Link l : client.getLinks(link.token).getLinks()) {
            byToken |= l.getLink_id().equals(link.linkId) && "WEB".equals(l.getDevice());
            byLogin |= l.getLink_id().equals(loginId);
        }
        assertTrue(byToken && byLogin);
    }

    @Test
    public void adminListsUsersAndSetsAQuotaThatRefusesUploads() throws Exception
    {
        String rootToken = client.login("admin", "admin-pass", "dev").token;
        String name = StandIn.unique("quota");
        // The new account gets a unique name and email so it can be found in the admin list.
        String userToken = client.register("pass", "dev", name, name + "@example.org", name).token;
        String userGroup = client.accountInfo(userToken).groups.groups[0].groupId;

        // The admin token sets a quota of 123456 bytes on the new account's group.
        MeePoUsage usage = client.updateQuota(userGroup, 123456, rootToken);
        assertEquals(123456, usage.quota);
        assertEquals(123456, client.accountInfo(userToken).usage.quota);
        byte[] big = new byte[200000];
        // 200000 bytes exceed the 123456-byte quota, so a single upload is refused.
        try {
            client.uploadFileSingle(userGroup, "meepo", "/refused/single.bin", big.length, 1,
                    new MeePoStreamWriter.ByteArrayCopier(big, 0, big.length), userToken);
            fail();
        } catch (MeePoException.QuotaOutage expected) {
        }
        try {
            // The chunked upload of the same 200000 bytes is refused as well.
            client.uploadFileChunked(userGroup, "meepo", 100000, "/refused/chunked.bin", big.length,
                    new MeePoStreamWriter.ByteArrayCopier(big, 0, big.length), 1, userToken);
            fail();
        } catch (MeePoException.QuotaOutage expected) {
        }
        try {
            // The refused uploads must leave no folder behind.
            client.filesMetaGet(userGroup, "meepo", "/refused", false, userToken);
            fail();
        } catch (MeePoException.NotFound expected) {
        }

        PanAdminUser listed = null;
        // The user is found by email; if none matches, listed stays null and the next line fails
        // the test.
        for (PanAdminUser u : client.getGroupList(rootToken, 0).getUsers()) {
            if (u.getEmail().equals(name + "@example.org")) listed = u;
        }
        assertEquals(123456, listed.getQuota_info().getQuota_bytes());
        PanAdminUser info = client.getGroupInfo(listed.getUser_id(), rootToken);
        assertEquals(123456, info.getQuota_info().getQuota_bytes());
        // Nothing was stored, so used bytes stay 0.
        assertEquals(0, info.getQuota_info().getUsed_bytes());
        try {
            client.getGroupInfo("no-such-user", rootToken);
            fail();
        } catch (MeePoException.NotFound expected) {
        }
    }

    @Test
    public void adminCallsRefuseAUserToken() throws Exception
    {
        try {
            // A plain user token is refused for admin calls with AccessDenied.
            client.updateQuota(group, 1, token);
            fail();
        } catch (MeePoException.AccessDenied expected) {
        }
        try {
            client.getGroupList(token, 0);
            fail();
        } catch (MeePoException.AccessDenied expected) {
        }
    }
}
