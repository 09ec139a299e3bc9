package net.dorrovel.meepo.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirorio.sdk.MeePoClient;
import com.mirorio.sdk.MeePoException;
import com.mirorio.sdk.MeePoMeta;
import com.mirorio.sdk.MeePoRevision;
import com.mirorio.sdk.PanAdminUser;
import com.mirorio.sdk.PanLinkList;
import com.mirorio.sdk.PanMeta;
import com.mirorio.sdk.PanQueryResult;
import com.mirorio.sdk.PanShareInfo;
import com.mirorio.sdk.StandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.dorrovel.falcon.api.cache.MemoryCacheService;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the file service, as its caller joins it: new PanServiceImpl("test") with an
 * injected cache, against the server stand-in.
 */
public class PanServiceImplTest {
	private static MeePoClient client;
	private static PanServiceImpl pan;
	private static MemoryCacheService cache;
	/**
	 * The user every test acts as. signInAndSessionLookup shows that the second value is the token
	 * getCacheAccessBean exchanges for a session.
	 */
	private static final PanAcl acl = new PanAcl("alice", "umt-alice-token");

	@BeforeClass
	public static void setUp() throws Exception {
		client = StandIn.client();
		pan = new PanServiceImpl("test");
		cache = new MemoryCacheService();
		pan.setMemcachedService(cache);
	}

	private static MeePoMeta put(String path, String text, boolean autoRename) throws Exception {
		// The length passed is the byte count, not the character count, which differs for
		// non-ASCII text.
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		return pan.upload(acl, new ByteArrayInputStream(data), data.length, path, autoRename);
	}

	/**
	 * Tests pass version 0 to get the current content, as revisionsAndRollback does after a
	 * rollback.
	 */
	private static String get(String path, long version) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pan.download(acl, path, version, out);
		return out.toString("UTF-8");
	}

	@Test
	public void signInAndSessionLookup() throws Exception {
		AccessBean ab = pan.login("alice", "alice-pass", "desk");
		// login's group id equals the first group in the account info, and the bean is cached
		// under the user name.
		assertEquals(client.accountInfo(ab.getToken()).groups.groups[0].groupId, ab.getGroupId());
		assertSame(ab, cache.get("alice"));
		String rootToken = pan.getRootToken("admin", "admin-pass", "desk");
		assertEquals("admin", client.accountInfo(rootToken).userName);

		// A second service with an empty cache shows the token path: the first call misses and
		// exchanges acl's token, the bean is cached under the token, and the next call returns
		// that same object.
		PanServiceImpl other = new PanServiceImpl("test");
		MemoryCacheService empty = new MemoryCacheService();
		other.setMemcachedService(empty);
		AccessBean exchanged = other.getCacheAccessBean(acl);
		assertEquals(ab.getGroupId(), exchanged.getGroupId());
		assertSame(exchanged, empty.get("umt-alice-token"));
		assertSame(exchanged, other.getCacheAccessBean(acl));
		try {
			other.getCacheAccessBean(new PanAcl("mallory", "forged-token"));
			fail();
		} catch (MeePoException.InvalidAccessToken expected) {
		}
	}

	@Test
	public void mkdirRenameRmAndLs() throws Exception {
		String dir = StandIn.unique("/cmd");
		// mkdir returns true only when it creates the folder. rename refuses an existing target,
		// and rm with a trailing slash still removes the file.
		assertTrue(pan.mkdir(acl, dir));
		assertFalse(pan.mkdir(acl, dir));
		put(dir + "/a.txt", "a", false);
		put(dir + "/b.txt", "b", false);
		assertFalse(pan.rename(acl, dir + "/a.txt", dir + "/b.txt"));
		assertTrue(pan.rename(acl, dir + "/a.txt", dir + "/c.txt"));
		assertTrue(pan.rm(acl, dir + "/b.txt/"));
		assertFalse(pan.rm(acl, dir + "/b.txt"));
		MeePoMeta listing = pan.ls(acl, dir, true);
		assertEquals(1, listing.contents.length);
		assertEquals(dir + "/c.txt", listing.contents[0].restorePath);
		assertNull(pan.ls(acl, dir + "/missing", true));

		// Relative or null paths fail as return values, not exceptions.
		assertFalse(pan.mkdir(acl, "relative"));
		assertNull(pan.ls(acl, "relative", true));
		assertFalse(pan.rm(acl, null));
	}

	@Test
	public void mvMovesIntoFoldersAndOverFiles() throws Exception {
		String dir = StandIn.unique("/mv");
		put(dir + "/one.txt", "one", false);
		put(dir + "/two.txt", "two", false);
		pan.mkdir(acl, dir + "/box");

		assertTrue(pan.mv(acl, dir + "/one.txt", dir + "/moved.txt"));
		// A destination ending in '/' moves the file into that folder under its own name. Moving
		// onto an existing file replaces it, so two.txt then holds "one".
		assertTrue(pan.mv(acl, dir + "/moved.txt", dir + "/box/"));
		assertEquals("one", get(dir + "/box/moved.txt", 0));
		assertTrue(pan.mv(acl, dir + "/box/moved.txt", dir + "/two.txt"));
		assertEquals("one", get(dir + "/two.txt", 0));
		assertNull(pan.ls(acl, dir + "/box/moved.txt", true));
		assertFalse(pan.mv(acl, dir + "/gone.txt", dir + "/box"));
	}

	@Test
	public void treeListsEveryEntrySorted() throws Exception {
		String dir = StandIn.unique("/tree");
		put(dir + "/b/deep.txt", "x", false);
		put(dir + "/a.txt", "y", false);
		Map<String, MeePoMeta> tree = pan.tree(acl, dir);
		// The expected order, with a.txt before b even though b was uploaded first, shows that the
		// keys are sorted, not kept in insertion order. Folder b exists only because deep.txt was
		// uploaded into it.
		assertEquals(new ArrayList<String>(java.util.Arrays.asList(dir, dir + "/a.txt", dir + "/b", dir + "/b/deep.txt")),
				new ArrayList<String>(tree.keySet()));
		assertEquals(1, tree.get(dir + "/b").contents.length);
		assertNull(pan.tree(acl, dir + "/none").get(dir + "/none"));
	}

	@Test
	public void uploadsNumberCopiesWhenAutoRenameIsOn() throws Exception {
		String dir = StandIn.unique("/up");
		// With autoRename on, later uploads get (1), (2) before the extension, and the chunked
		// upload shares the numbering. A name with no extension gets the number at the end.
		assertEquals(dir + "/a+b.txt", put(dir + "/a+b.txt", "1", true).restorePath);
		assertEquals(dir + "/a+b(1).txt", put(dir + "/a+b.txt", "2", true).restorePath);
		byte[] data = "3".getBytes(StandardCharsets.UTF_8);
		assertEquals(dir + "/a+b(2).txt",
				pan.uploadChunkedFile(acl, new ByteArrayInputStream(data), data.length, dir + "/a+b.txt", true).restorePath);
		// With autoRename off, the upload overwrites a+b.txt, whose first version held "1", so it
		// reaches version 2.
		MeePoMeta replaced = put(dir + "/a+b.txt", "4", false);
		assertEquals(2, replaced.version);
		assertEquals(dir + "/readme", put(dir + "/readme", "r", true).restorePath);
		assertEquals(dir + "/readme(1)", put(dir + "/readme", "r", true).restorePath);
		assertEquals("/x.txt", pan.getAutoRename(acl, "/x.txt", false));
	}

	@Test
	public void uploadsOverQuotaThrowQuotaOutage() throws Exception {
		String name = StandIn.unique("full");
		client.register("pw", "dev", name, name + "@example.org", name);
		pan.login(name, "pw", "desk");
		PanAcl full = new PanAcl(name, name);
		// Setting the quota to 10 bytes needs the root token. A 100-byte body then overruns it, in
		// both the single and the chunked upload.
		pan.updateQuota(full, pan.getRootToken("admin", "admin-pass", "desk"), 10);
		byte[] data = new byte[100];
		try {
			pan.upload(full, new ByteArrayInputStream(data), data.length, "/a.bin", false);
			fail();
		} catch (MeePoException.QuotaOutage expected) {
		}
		try {
			pan.uploadChunkedFile(full, new ByteArrayInputStream(data), data.length, "/b.bin", false);
			fail();
		} catch (MeePoException.QuotaOutage expected) {
		}
	}

	@Test
	public void missingCertificatesFailTheConstruction() {
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// With a null parent, this loader finds no resources. The constructor must then throw
		// IllegalStateException, and finally puts the old loader back so later tests still see the
		// certificates.
		thread.setContextClassLoader(new URLClassLoader(new URL[0], null));
		try {
			new PanServiceImpl("test");
			fail();
		} catch (IllegalStateException expected) {
		} finally {
			thread.setContextClassLoader(loader);
		}
	}

	@Test
	public void downloadWholeAndRanged() throws Exception {
		String path = StandIn.unique("/dl") + "/file.txt";
		put(path, "0123456789", false);
		assertEquals("0123456789", get(path, 0));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Offset 3 and length 4 give "3456", while the returned meta still reports the whole
		// file's size of 10.
		MeePoMeta meta = pan.download(acl, path, 0, out, 3, 4);
		assertEquals("3456", out.toString("UTF-8"));
		assertEquals(10, meta.size);
	}

	@Test
	public void thumbnailIsAScaledPng() throws Exception {
		String path = StandIn.unique("/img") + "/pic.png";
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 80x40 PNG asked for at "20x20" comes back 20 wide. For a missing path, thumbnails
		// returns null instead of throwing.
		ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "png", png);
		pan.upload(acl, new ByteArrayInputStream(png.toByteArray()), png.size(), path, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(path, pan.thumbnails(acl, path, "20x20", out).restorePath);
		BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(20, thumb.getWidth());
		assertNull(pan.thumbnails(acl, path + ".missing", "20x20", out));
	}

	@Test
	public void revisionsAndRollback() throws Exception {
		String path = StandIn.unique("/rev") + "/doc.txt";
		long first = put(path, "first", false).version;
		put(path, "second", false);
		MeePoRevision[] revisions = pan.revisions(acl, path);
		assertEquals(2, revisions.length);
		// Two uploads give two revisions, and rolling back to the first version's number makes
		// "first" current again.
		pan.rollback(acl, path, first);
		assertEquals("first", get(path, 0));
		assertNull(pan.rollback(acl, path + ".missing", first));
	}

	@Test
	public void trashRestoreBringsAFileBack() throws Exception {
		String dir = StandIn.unique("/trash");
		put(dir + "/keep.txt", "keep", false);
		// The file id is taken from search before the rm, since trashRestore finds the file by id,
		// not by path.
		String fileId = pan.search(acl, dir, "keep", 5)[0].getFile_id();
		assertTrue(pan.rm(acl, dir + "/keep.txt"));
		PanMeta restored = pan.trashRestore(acl, fileId);
		assertEquals(dir + "/keep.txt", restored.getPath());
		assertEquals("keep", get(dir + "/keep.txt", 0));
	}

	@Test
	public void usageQuotaAndSearch() throws Exception {
		String rootToken = pan.getRootToken("admin", "admin-pass", "desk");
		// 20L keeps the arithmetic in long, because 20·1024³ = 21474836480 overflows int. Adding
		// nanoTime % 1000 (0 to 999) makes each run set a new value, so a quota left by an earlier
		// run can't pass the check.
		long quota = 20L * 1024 * 1024 * 1024 + System.nanoTime() % 1000;
		assertEquals(quota, pan.updateQuota(acl, rootToken, quota).quota);
		assertEquals(quota, pan.usage(acl).quota);

		String dir = StandIn.unique("/find");
		put(dir + "/report.txt", "v1", false);
		put(dir + "/report.txt", "v2", false);
		PanQueryResult[] found = pan.search(acl, dir, "report", 10);
		// Two uploads to one path give a single hit whose version is 2.
		assertEquals(1, found.length);
		assertEquals(2, found[0].getVersion());
	}

	@Test
	public void getUsersReadsAllPagesWithQuota() throws Exception {
		// Registers 100 extra accounts so that getUsers must return more than 100 users. Every
		// returned user must have a positive quota and must not be the account with this email.
		for (int i = 0; i < 100; i++) {
			String name = StandIn.unique("many");
			client.register("pw", "dev", name, name + "@example.org", name);
		}
		String rootToken = pan.getRootToken("admin", "admin-pass", "desk");
		List<PanAdminUser> users = pan.getUsers(rootToken);
		assertTrue(users.size() > 100);
		for (PanAdminUser user : users) {
			assertFalse("someone@vendor.example".equals(user.getEmail()));
			assertTrue(user.getQuota_info().getQuota_bytes() > 0);
		}
	}

	@Test
	public void shareLifecycle() throws Exception {
		String path = StandIn.unique("/share") + "/s.txt";
		put(path, "shared", false);
		// The share is read back by id alone, and its content by id and password, with no acl.
		// After deleteShare, the file's share history is null rather than empty.
		PanShareInfo share = pan.shareFile(acl, path, "pw", null);
		String id = share.getShare_id();
		assertEquals(id, pan.getShareMeta(id).getShare_id());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(path, pan.getShareContent(id, "pw", out).getPath());
		assertEquals("shared", out.toString("UTF-8"));
		assertEquals(id, pan.getFileShareHistory(acl, path)[0].getShare_id());
		boolean listed = false;
		for (PanShareInfo s : pan.getGroupShareHistory(acl)) {
			listed |= id.equals(s.getShare_id());
		}
		assertTrue(listed);
		assertEquals(id, pan.deleteShare(acl, path, id).getShare_id());
		assertNull(pan.getFileShareHistory(acl, path));
	}

	@Test
	public void copyRenamesAnExistingTarget() throws Exception {
		String dir = StandIn.unique("/copy");
		put(dir + "/src.txt", "src", false);
		assertEquals(dir + "/dst.txt", pan.copy(acl, dir + "/src.txt", dir + "/dst.txt").getPath());
		// Copying onto an existing target names the copy like auto-rename does, as dst(1).txt.
		assertEquals(dir + "/dst(1).txt", pan.copy(acl, dir + "/src.txt", dir + "/dst.txt").getPath());
		assertEquals("src", get(dir + "/dst(1).txt", 0));
	}

	@Test
	public void devicesListTheLinks() throws Exception {
		// The token from the cached session and a link whose device is "WEB" must both be present.
		String token = pan.getCacheAccessBean(acl).getToken();
		boolean web = false;
		for (PanLinkList.Link link : pan.devices(acl).getLinks()) {
			web |= "WEB".equals(link.getDevice());
		}
		assertTrue(token != null && web);
	}
}
