/*
 * Runs MeePoClient's file operations end to end and checks the returned metadata, the downloaded
 * bytes or the exact MeePoException subtype thrown. signIn runs once and sets the static state
 * every test shares: the client, one login token and the first group of that account. The helpers
 * shorten the long client signatures. upload stores bytes in a single request with a given
 * modified time, download collects one version and byte range as UTF-8 text, and meta fetches
 * metadata together with the entry list. Each test builds its paths from StandIn.unique, and the
 * trash tests go through trashedId, which trashes a path and returns its trash file id.
 */
package com.mirorio.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The file jobs of MeePoClient (folders, versions, downloads, uploads, trash, comments, access) against the stand-in. */
public class FilesStandInTest
{
    /**
     * Every file call in this class passes this root name next to the group.
     */
    private static final String ROOT = "meepo";
    private static MeePoClient client;
    private static String token;
    private static String group;

    @BeforeClass
    public static void signIn() throws Exception
    {
        client = StandIn.client();
        token = client.login("alice", "alice-pass", "dev").token;
        // Only the first group of the account is used, so accountInfo must list at least one group
        // or this indexing throws before any test runs.
        group = client.accountInfo(token).groups.groups[0].groupId;
    }

    private static MeePoMeta upload(String path, byte[] bytes, long modified) throws Exception
    {
        // The declared size is bytes.length, which matches what ByteArrayCopier writes;
        // singleUploadKeepsSizeAndModifiedAndChecksTheByteCount shows that a mismatch fails with
        // IllegalStateException.
        return client.uploadFileSingle(group, ROOT, path, bytes.length, modified,
                new MeePoStreamWriter.ByteArrayCopier(bytes, 0, bytes.length), token);
    }

    private static MeePoMeta upload(String path, String text) throws Exception
    {
        // Text is stored as UTF-8 with a fixed modified time of 1000, so the size is the UTF-8
        // byte count: "f" gives size 1.
        return upload(path, text.getBytes(StandardCharsets.UTF_8), 1000);
    }

    /**
     * As the tests use it, version -1 or 0 reads the newest revision and a positive number reads
     * that one, and length -1 reads to the end; for example version 1 of "0123456789" with offset
     * 3 and length 3 gives "345".
     */
    private static String download(String path, long version, long offset, long length) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        client.getFile(group, ROOT, path, version, offset, length, out, token);
        // Decoding as UTF-8 mirrors the encoding in upload, so non-ASCII text compares equal.
        return out.toString("UTF-8");
    }

    private static MeePoMeta meta(String path) throws Exception
    {
        // Passing true asks for the entry list; an empty folder comes back with contents null
        // rather than an empty array.
        return client.filesMetaGet(group, ROOT, path, true, token);
    }

    @Test
    public void createFolderMakesItsParentsAndMetaListsTheEntries() throws Exception
    {
        String dir = StandIn.unique("/mk");
        // The missing parents dir and dir/a are created along with b, and the later upload and the
        // meta call on dir/a rely on that.
        MeePoMeta made = client.filesCreateFolder(group, ROOT, dir + "/a/b", token);
        assertTrue(made.isDir);
        assertEquals(dir + "/a/b", made.restorePath);
        upload(dir + "/a/f.txt", "f");
        try {
            // fail() runs only if no exception is thrown; creating an existing folder must raise
            // AlreadyExists.
            client.filesCreateFolder(group, ROOT, dir + "/a", token);
            fail();
        } catch (MeePoException.AlreadyExists expected) {
        }
        MeePoMeta a = meta(dir + "/a");
        // Two entries are expected, with folder b listed before f.txt.
        assertEquals(2, a.contents.length);
        assertEquals(dir + "/a/b", a.contents[0].restorePath);
        assertEquals(dir + "/a/f.txt", a.contents[1].restorePath);
        assertEquals(1, a.contents[1].size);
        assertNull(meta(dir + "/a/b").contents);
        try {
            meta(dir + "/none");
            fail();
        } catch (MeePoException.NotFound expected) {
        }
    }

    @Test
    public void moveTakesAFolderWithItsEntries() throws Exception
    {
        String dir = StandIn.unique("/mv");
        upload(dir + "/src/sub/x.txt", "x");
        // The whole subtree moves, and the returned metadata describes the new folder path.
        MeePoMeta moved = client.filesMove(group, ROOT, dir + "/src", dir + "/dst", token);
        assertEquals(dir + "/dst", moved.restorePath);
        assertEquals("x", download(dir + "/dst/sub/x.txt", -1, 0, -1));
        try {
            // After the move the old path must no longer resolve.
            meta(dir + "/src/sub/x.txt");
            fail();
        } catch (MeePoException.NotFound expected) {
        }
    }

    @Test
    public void utimeSetsAccessedAndModified() throws Exception
    {
        String path = upload(StandIn.unique("/ut") + ".txt", "u").restorePath;
        // 1111 is the accessed time and 2222 the modified time; accessed is read from the returned
        // metadata, and modified from a fresh fetch.
        MeePoMeta m = client.filesUtime(group, ROOT, path, 1111, 2222, token);
        assertEquals(1111, m.accessed);
        assertEquals(2222, meta(path).modified);
    }

    @Test
    public void revisionsAndRollback() throws Exception
    {
        String path = StandIn.unique("/rev") + ".txt";
        upload(path, "one".getBytes(StandardCharsets.UTF_8), 100);
        upload(path, "second".getBytes(StandardCharsets.UTF_8), 200);
        // Revisions are expected newest first: index 0 is version 2 ("second", 6 bytes) and index
        // 1 is version 1, with modified time 100.
        MeePoRevision[] revisions = client.filesRevisionsList(group, ROOT, path, token);
        assertEquals(2, revisions[0].version);
        assertEquals(6, revisions[0].size);
        assertEquals(100, revisions[1].modified);
        // uploadedBy is the account name passed to login in signIn.
        assertEquals("alice", revisions[1].uploadedBy);
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so this checks that the reader keeps
        // size as a long.
        assertEquals(3000000000L, MeePoRevision.Reader.readFully("{\"size\":3000000000}").size);
        // Rolling back to version 1 adds a new version 3 that holds the old bytes instead of
        // removing version 2.
        MeePoMeta back = client.filesRollback(group, ROOT, path, 1, token);
        assertEquals(3, back.version);
        assertEquals("one", download(path, 0, 0, -1));
        client.filesRollback(group, ROOT, path, 200, token);  // by the version's modified time
        // With -1 the newest revision is read, and after the second rollback it holds version 2's
        // bytes again.
        assertEquals("second", download(path, -1, 0, -1));
    }

    @Test
    public void downloadsPickVersionAndRange() throws Exception
    {
        String dir = StandIn.unique("/dl");
        String path = dir + "/d.txt";
        upload(path, "0123456789");
        upload(path, "abcdefghij");
        assertEquals("abcdefghij", download(path, -1, 0, -1));
        // Version 1 holds "0123456789"; starting at byte 3 and reading 3 bytes gives "345".
        assertEquals("345", download(path, 1, 3, 3));
        // Version 0 reads the newest content "abcdefghij"; from offset 7 to the end that leaves
        // "hij".
        assertEquals("hij", download(path, 0, 7, -1));
        // The Downloader exposes the metadata before any body is read; close releases it without
        // reading the body.
        MeePoClient.Downloader d = client.startGetFile(group, ROOT, path, 1, 0, -1, token);
        assertEquals(1, d.metadata.version);
        d.close();
        // Offset 8 and length 2 over "abcdefghij" leave "ij", so a 3-byte buffer receives only 2
        // bytes; try-with-resources closes the stream.
        try (InputStream in = client.filesGet(group, ROOT, path, 2, 8, 2, token)) {
            byte[] two = new byte[3];
            assertEquals(2, in.read(two));
        }
        try {
            // Asking for a folder's content fails with BadResponse, not NotFound.
            client.startGetFile(group, ROOT, dir, -1, 0, -1, token);
            fail();
        } catch (MeePoException.BadResponse expected) {
        }
        try {
            download(dir + "/missing.txt", -1, 0, -1);
            fail();
        } catch (MeePoException.NotFound expected) {
        }
        try {
            // filesGet reports a missing file when the call is made, before any byte is read.
            client.filesGet(group, ROOT, dir + "/missing.txt", 0, 0, -1, token);
            fail();
        } catch (MeePoException.NotFound expected) {
        }
    }

    @Test
    public void thumbnailIsTheImageScaledIntoTheBox() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 200x100 PNG, twice as wide as it is tall.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        String path = upload(StandIn.unique("/pic") + ".png", png.toByteArray(), 1).restorePath;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Scaled into a 64x64 box with the 2:1 ratio kept, 200x100 becomes 64x32, which the checks
        // below expect.
        MeePoMeta m = client.filesThumbnailsGet(group, ROOT, path, 1, "jpg", "64x64", out, token);
        assertTrue(m.thumbnailExists);
        BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(64, thumb.getWidth());
        assertEquals(32, thumb.getHeight());
        String text = upload(StandIn.unique("/not-pic") + ".txt", "text").restorePath;
        try {
            // Asking for a thumbnail of a text file must fail with BadRequest.
            client.filesThumbnailsGet(group, ROOT, text, 0, "png", "64", new ByteArrayOutputStream(), token);
            fail();
        } catch (MeePoException.BadRequest expected) {
        }
    }

    @Test
    public void singleUploadKeepsSizeAndModifiedAndChecksTheByteCount() throws Exception
    {
        String path = StandIn.unique("/up") + ".bin";
        // 5000 zero bytes with modified time 12345 make the first version of a new path.
        MeePoMeta m = upload(path, new byte[5000], 12345);
        assertEquals(5000, m.size);
        assertEquals(12345, m.modified);
        assertEquals(1, m.version);
        // The streaming form declares 3 bytes and modified time 7 up front; the caller writes the
        // body, and finish commits it as version 2.
        MeePoClient.Uploader u = client.startUploadFileSingle(group, ROOT, path, 3, 7, token);
        u.getBody().write(new byte[]{1, 2, 3});
        assertEquals(2, u.finish().version);
        try {
            // The call declares 10 bytes but writes only 5, which raises IllegalStateException;
            // the size check below shows that no new version was stored.
            client.uploadFileSingle(group, ROOT, path, 10, 1, new MeePoStreamWriter.ByteArrayCopier(new byte[5], 0, 5), token);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(3, meta(path).size);
    }

    @Test
    public void uploadFileOnBothSidesOfTheThresholdAndChunkedOfUnknownSize() throws Exception
    {
        String dir = StandIn.unique("/big");
        // 9 MiB is 9,437,184 bytes of data from a fixed seed, so the content is the same on every
        // run.
        byte[] big = new byte[9 * 1024 * 1024];
        new Random(4).nextBytes(big);
        MeePoMeta m = client.uploadFile(group, ROOT, dir + "/big.bin", big.length, 55,
                new MeePoStreamWriter.ByteArrayCopier(big, 0, big.length), token);
        assertEquals(big.length, m.size);
        assertEquals(55, m.modified);
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        // Version 0 reads the newest content in full, so the bytes are compared one by one after
        // the round trip.
        client.getFile(group, ROOT, dir + "/big.bin", 0, 0, -1, back, token);
        assertArrayEquals(big, back.toByteArray());

        assertEquals(10, client.uploadFile(group, ROOT, dir + "/small.bin", 10, 1,
                new MeePoStreamWriter.ByteArrayCopier(big, 0, 10), token).size);
        byte[] part = Arrays.copyOf(big, 2500);
        // A declared size of -1 and a declared size of 2500 must both store the full 2500 bytes.
        assertEquals(2500, client.uploadFileChunked(group, ROOT, 1024, dir + "/unknown.bin", -1,
                new MeePoStreamWriter.ByteArrayCopier(part, 0, part.length), 9, token).size);
        assertEquals(2500, client.uploadFileChunked(group, ROOT, 1024, dir + "/known.bin", 2500,
                new MeePoStreamWriter.ByteArrayCopier(part, 0, part.length), 9, token).size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        client.getFile(group, ROOT, dir + "/unknown.bin", 0, 0, -1, out, token);
        assertArrayEquals(part, out.toByteArray());
        try {
            // A declared size of 3000 against 2500 bytes written must raise IllegalStateException.
            client.uploadFileChunked(group, ROOT, 1024, dir + "/wrong.bin", 3000,
                    new MeePoStreamWriter.ByteArrayCopier(part, 0, part.length), 9, token);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void chunkedCallsAndAWrongOffset() throws Exception
    {
        String path = StandIn.unique("/chunk") + ".txt";
        byte[] hello = "hello ".getBytes(StandardCharsets.UTF_8);
        byte[] world = "world".getBytes(StandardCharsets.UTF_8);
        // The first call sends "hello " and returns the id that the later append and finish calls
        // name.
        String id = client.chunkedUploadFirst(group, hello, token);
        // The offset must equal the bytes already sent (6); a successful append returns -1 here.
        assertEquals(-1, client.chunkedUploadAppend(group, id, hello.length, world, token));
        try {
            // Offset 3 matches neither 6 nor the 11 bytes now held, so the server refuses the
            // append.
            client.chunkedUploadAppend(group, id, 3, world, token);
            fail();
        } catch (MeePoException.BadResponse expected) {
        }
        // Finishing commits 6 + 5 = 11 bytes to the path with modified time 77.
        MeePoMeta m = client.chunkedUploadFinish(group, ROOT, path, id, 77, token);
        assertEquals(11, m.size);
        assertEquals(77, m.modified);
        assertEquals("hello world", download(path, 0, 0, -1));
        try {
            // Once committed, the upload id no longer exists, so a second commit of it is
            // NotFound.
            client.filesCommitChunkedUpload(group, ROOT, path, id, 77, token);
            fail();
        } catch (MeePoException.NotFound expected) {
        }
    }

    /**
     * Returns the trash entry whose file id matches, or null when there is none; a null list is
     * handled as an empty one.
     */
    private static PanMeta trashed(String fileId) throws Exception
    {
        PanMeta[] trash = client.trashesList(group, ROOT, token);
        for (PanMeta m : trash == null ? new PanMeta[0] : trash) {
            if (m.getFile_id().equals(fileId)) return m;
        }
        return null;
    }

    @Test
    public void trashAndRestoreAFolderWithItsEntries() throws Exception
    {
        String dir = StandIn.unique("/tr");
        upload(dir + "/t/in.txt", "in");
        // Trashing folder t takes in.txt with it; the trash is then looked up by the folder's
        // path.
        String id = trashedId(dir + "/t");
        assertEquals(dir + "/t", trashed(id).getPath());
        // Restoring by the trash id returns the entry at its original path.
        assertEquals(dir + "/t", client.trashesRestore(group, ROOT, id, token).getPath());
        assertNull(trashed(id));
        // The restored folder still holds its file's bytes.
        assertEquals("in", download(dir + "/t/in.txt", 0, 0, -1));
        try {
            client.trashesRestore(group, ROOT, id, token);
            fail();
        } catch (MeePoException.NotFound expected) {
        }
    }

    /**
     * Trashes the path, checks that it no longer resolves, then returns the file id of the trash
     * entry with the same path; if no entry matches it throws AssertionError.
     */
    private static String trashedId(String path) throws Exception
    {
        client.filesTrash(group, ROOT, path, token);
        try {
            meta(path);
            fail();
        } catch (MeePoException.NotFound expected) {
        }
        for (PanMeta m : client.trashesList(group, ROOT, token)) {
            if (m.getPath().equals(path)) return m.getFile_id();
        }
        throw new AssertionError("not in the trash: " + path);
    }

    @Test
    public void trashesDeleteAndEmpty() throws Exception
    {
        String dir = StandIn.unique("/td");
        upload(dir + "/a.txt", "a");
        upload(dir + "/b.txt", "b");
        String a = trashedId(dir + "/a.txt");
        String b = trashedId(dir + "/b.txt");
        // trashesDelete takes the original path, not the trash id, and returns the deleted entry's
        // metadata.
        assertEquals(dir + "/a.txt", client.trashesDelete(group, ROOT, dir + "/a.txt", token).restorePath);
        assertNull(trashed(a));
        // Emptying the trash removes b, which was still there.
        client.trashesEmpty(group, ROOT, token);
        assertNull(trashed(b));
        try {
            // b is already gone after the empty, so deleting it again is NotFound.
            client.trashesDelete(group, ROOT, dir + "/b.txt", token);
            fail();
        } catch (MeePoException.NotFound expected) {
        }
    }

    @Test
    public void commentsAreAddedListedAndDeleted() throws Exception
    {
        String path = upload(StandIn.unique("/cm") + ".txt", "c").restorePath;
        // The returned comment carries its text and, as its author, the signed-in account.
        MeePoFilesComment c = client.filesComment(group, ROOT, path, "nice", token);
        assertEquals("nice", c.text);
        assertEquals("alice", c.commentedBy);
        client.filesComment(group, ROOT, path, "second", token);
        MeePoFilesComments list = client.filesCommentsList(group, ROOT, path, token);
        assertEquals(2, list.total);
        // The assertions expect the first comment added to be listed first.
        assertEquals(c.commentId, list.comments[0].commentId);
        // Deleting returns the removed comment; the count then drops from 2 to 1.
        assertEquals("nice", client.filesCommentsDelete(group, ROOT, path, c.commentId, token).text);
        assertEquals(1, client.filesCommentsList(group, ROOT, path, token).total);
        try {
            client.filesCommentsDelete(group, ROOT, path, c.commentId, token);
            fail();
        } catch (MeePoException.NotFound expected) {
        }
    }

    @Test
    public void accessFlagsAreKeptPerEntry() throws Exception
    {
        String path = upload(StandIn.unique("/acc") + ".txt", "a").restorePath;
        // A freshly uploaded file starts out writable.
        assertTrue(client.filesAccessGet(group, ROOT, path, token).writable);
        // Six flags are passed; the checks below expect only readable, readableToOwner and
        // deletableToOwner to be true among the eight fields read back.
        client.filesAccessUpdate(group, ROOT, path, true, false, false, false, true, false, token);
        MeePoAccess a = client.filesAccessGet(group, ROOT, path, token);
        assertTrue(a.readable && a.readableToOwner && a.deletableToOwner);
        assertFalse(a.readableToOthers || a.writable || a.writableToOwner || a.writableToOthers || a.deletableToOthers);
    }

    @Test
    public void namesWithASpaceAndNonAsciiLettersReachTheirFile() throws Exception
    {
        String dir = StandIn.unique("/my dir");
        // The file name has spaces and non-ASCII letters, and each call below reaches the file by
        // this path.
        String path = upload(dir + "/my notes 文件.txt", "notes").restorePath;
        client.filesUtime(group, ROOT, path, 1111, 2222, token);
        assertEquals(2222, meta(path).modified);
        try (InputStream in = client.filesGet(group, ROOT, path, 0, 0, -1, token)) {
            // Scanner.next returns the first whitespace-separated token, here the whole body
            // "notes".
            assertEquals("notes", new java.util.Scanner(in, "UTF-8").next());
        }
        String commentId = client.filesComment(group, ROOT, path, "seen", token).commentId;
        assertEquals(1, client.filesCommentsList(group, ROOT, path, token).total);
        assertEquals("seen", client.filesCommentsDelete(group, ROOT, path, commentId, token).text);
        client.filesAccessUpdate(group, ROOT, path, true, false, false, false, true, false, token);
        assertFalse(client.filesAccessGet(group, ROOT, path, token).writable);
        // The search text itself has a space and non-ASCII letters.
        assertEquals(path, client.filesSearch(group, ROOT, dir, "notes 文件", 10, token)[0].getPath());
        trashedId(path);
        assertEquals(path, client.trashesDelete(group, ROOT, path, token).restorePath);
    }

    @Test
    public void requestsNeedATokenAndMembership() throws Exception
    {
        // The root "/" read with a valid token is the baseline for the two refusals.
        assertTrue(meta("/").isDir);
        try {
            // An unknown token is refused with InvalidAccessToken.
            client.filesMetaGet(group, ROOT, "/", false, "no-such-token");
            fail();
        } catch (MeePoException.InvalidAccessToken expected) {
        }
        String admin = client.login("admin", "admin-pass", "dev").token;
        try {
            // A valid token from another account is refused with AccessDenied for this group.
            client.filesMetaGet(group, ROOT, "/", false, admin);
            fail();
        } catch (MeePoException.AccessDenied expected) {
        }
    }
}
