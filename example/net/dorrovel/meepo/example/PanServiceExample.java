package net.dorrovel.meepo.example;

import com.mirorio.sdk.MeePoMeta;
import com.mirorio.sdk.PanShareInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import net.dorrovel.falcon.api.cache.MemoryCacheService;
import net.dorrovel.meepo.api.PanAcl;
import net.dorrovel.meepo.api.PanServiceImpl;

/**
 * Does the part of the web back end that calls this library: builds the file service, injects
 * the session cache, and runs a few jobs for a caller signed in with a passport token. Run it
 * while the server stand-in runs (see README).
 */
public class PanServiceExample {
	public static void main(String[] args) throws Exception {
		PanServiceImpl pan = new PanServiceImpl("test");
		pan.setMemcachedService(new MemoryCacheService());
		PanAcl acl = new PanAcl("alice", "umt-alice-token");

		String folder = "/example-" + System.currentTimeMillis();
		System.out.println("mkdir " + folder + ": " + pan.mkdir(acl, folder));

		byte[] data = "Hello from the example.\n".getBytes(StandardCharsets.UTF_8);
		MeePoMeta uploaded = pan.upload(acl, new ByteArrayInputStream(data), data.length, folder + "/hello.txt", true);
		System.out.println("upload: " + uploaded);

		MeePoMeta listing = pan.ls(acl, folder, true);
		System.out.println("ls " + folder + ":");
		for (MeePoMeta entry : listing.contents) {
			System.out.println("  " + entry.restorePath + " (" + entry.size + " bytes, version " + entry.version + ")");
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MeePoMeta downloaded = pan.download(acl, folder + "/hello.txt", uploaded.version, out);
		System.out.println("download " + downloaded.restorePath + ": " + new String(out.toByteArray(), StandardCharsets.UTF_8).trim());

		PanShareInfo share = pan.shareFile(acl, folder + "/hello.txt", "secret", null);
		System.out.println("shareFile: share id " + share.getShare_id());
	}
}
