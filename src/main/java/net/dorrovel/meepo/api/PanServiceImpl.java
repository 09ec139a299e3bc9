/*
 * Wraps one MeePoClient to offer file operations (metadata, tree walks, move, trash, upload,
 * download, thumbnails, revisions, sharing, quota and user administration) for callers identified
 * by a PanAcl. Each per-user call first resolves an AccessBean holding group id, root and token.
 * It is read from the cache service by the ACL's token, or on a miss is obtained by exchanging
 * that token and is then stored. Most file commands run through the inner CommandOperation, which
 * checks the path, resolves the bean, runs the command and logs failures and elapsed time. The
 * constructor builds the client, and the cache service must be injected through its setter before
 * any login or ACL-based call.
 */
package net.dorrovel.meepo.api;

import com.mirorio.sdk.MeePoAccount;
import com.mirorio.sdk.MeePoClient;
import com.mirorio.sdk.MeePoDevice;
import com.mirorio.sdk.MeePoException;
import com.mirorio.sdk.MeePoGroup;
import com.mirorio.sdk.MeePoMeta;
import com.mirorio.sdk.MeePoOAuth;
import com.mirorio.sdk.MeePoRequestConfig;
import com.mirorio.sdk.MeePoRevision;
import com.mirorio.sdk.MeePoStreamWriter;
import com.mirorio.sdk.MeePoUsage;
import com.mirorio.sdk.PanAdminUser;
import com.mirorio.sdk.PanAdminUserList;
import com.mirorio.sdk.PanLinkList;
import com.mirorio.sdk.PanMeta;
import com.mirorio.sdk.PanQueryResult;
import com.mirorio.sdk.PanShareInfo;
import com.mirorio.sdk.PanShareToken;
import com.mirorio.sdk.http.MeePoTrustManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorrovel.falcon.api.cache.ICacheService;

import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class PanServiceImpl implements IPanService {
	protected static final Logger LOG = Logger
            .getLogger(PanServiceImpl.class);
	/**
	 * Built once in the constructor and shared by all calls; every remote request in this class
	 * goes through it.
	 */
	private MeePoClient client;
	/**
	 * Holds AccessBeans under two kinds of key: the passport token (loginByToken) and the user
	 * name (login, setCacheAccessBean). getCacheAccessBean reads it only by the ACL's token.
	 */
	private ICacheService memcachedService;

	public ICacheService getMemcachedService() {
		return memcachedService;
	}

	public void setMemcachedService(ICacheService memcachedService) {
		this.memcachedService = memcachedService;
	}

	/**
	 * Template for one command: a subclass supplies operation, and execute wraps it with the path
	 * check, bean lookup, error logging and timing. As an inner class it uses the enclosing
	 * service's client and cache.
	 */
	public abstract class CommandOperation {
		public abstract MeePoMeta operation(AccessBean ab) throws MeePoException;

		/**
		 * Returns null without contacting the server when the path is null or relative, e.g.
		 * "docs/a.txt"; mv, rm, mkdir and rename turn that null into false. Errors from resolving
		 * the AccessBean are raised before the try, so they skip the command's error log and
		 * timing.
		 */
		public MeePoMeta execute(PanAcl acl,String remotePath,String commandName) throws MeePoException {
			long startTime = System.currentTimeMillis();
			if(remotePath == null || !remotePath.startsWith("/")){
				LOG.error("Illegal remote path, please keep remote path is started with /.");
				return null;
			}
			AccessBean ab = getCacheAccessBean(acl);
			try{
				return operation(ab);
			}catch (MeePoException e) {
				LOG.error("Run command["+commandName+"] with params {username:"+acl.getUid()+",path:"+remotePath+"} with throws an error because of "+e.getMessage());
				throw e;
			}finally{
				// Runs on success and failure alike, so every command that reached the try gets a
				// timing line.
				long endTime = System.currentTimeMillis();
				LOG.debug("Run command ["+commandName+"] use time "+(endTime-startTime)+"ms");
			}
			
		}
	}

	/**
	 * The trust certificates are registered before the client is built. On IOException the error
	 * is logged and thrown as an IllegalStateException, so no service is left without a client.
	 */
	public PanServiceImpl(String env) {
		// One stream per bundled certificate resource; both are handed to the trust manager before
		// the client is created, so the client's first request already trusts those hosts.
		InputStream[] inputStreams = new InputStream[2];
		try {
			Resource cert0 = new ClassPathResource("res/raw/cert0");
			Resource cert1 = new ClassPathResource("res/raw/cert1");
			inputStreams[0] = cert0.getInputStream();
			inputStreams[1] = cert1.getInputStream();
			MeePoTrustManager.trustMeePoHosts(inputStreams);
			// env is passed into the request config alongside a fixed client identification
			// string.
			this.client = new MeePoClient(new MeePoRequestConfig(
					"AndroidClient SDK", env));
		} catch (IOException e) {
			LOG.error(e.getMessage(),e);
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Requests metadata with the listing flag set, so a directory's result carries its children in
	 * contents. A NotFound from the server becomes null, which callers here read as "nothing at
	 * this path"; any other error propagates.
	 */
	private MeePoMeta getMeta(AccessBean ab,String path) throws MeePoException {
		try {
			return client.filesMetaGet(ab.getGroupId(), ab.getRoot(), path,true, ab.getToken());
		} catch (MeePoException e) {
			if (e instanceof MeePoException.NotFound) {
				return null;
			} else {
				throw e;
			}
		}
	}

	/**
	 * Returns the path's metadata, with children for a directory, or null when nothing exists
	 * there or execute rejects the path.
	 */
	@Override
	public MeePoMeta ls(final PanAcl acl,final String path,final boolean list) throws MeePoException {
		return new CommandOperation(){
			@Override
			public MeePoMeta operation(AccessBean ab) throws MeePoException {
				return getMeta(ab,path);
			}
		}.execute(acl, path, "meta");
	}

	/**
	 * Walks the tree depth-first with an explicit stack, one metadata request per directory. Each
	 * child is first recorded from its parent's listing; a directory is also pushed, and when
	 * popped its entry is replaced by its own fuller metadata. A missing start path yields one
	 * entry mapping that path to null. This bypasses execute, so there is no path check or timing.
	 */
	@Override
	public Map<String, MeePoMeta> tree(PanAcl acl,String path) throws MeePoException {
		AccessBean ab = getCacheAccessBean(acl);
		Map<String, MeePoMeta> tree = new LinkedHashMap<String, MeePoMeta>();
		Stack<String> stack = new Stack<String>();
		stack.push(path);
		while (!stack.isEmpty()) {
			String currPath = stack.pop();
			MeePoMeta currNode = getMeta(ab,currPath);
			tree.put(currPath, currNode);
			if (currNode != null && currNode.contents != null) {
				for (MeePoMeta m : currNode.contents) {
					if (m.isDir) {
						stack.push(m.restorePath);
					}
					tree.put(m.restorePath, m);
				}
			}
		}

		// Rebuilds the map in plain string order of the paths: "/a", "/a/b" and "/a b" come out as
		// "/a", "/a b", "/a/b", because a space sorts before a slash.
		List<String> paths = new ArrayList<String>();
		for (String key : tree.keySet()) {
			paths.add(key);
		}
		Collections.sort(paths);
		Map<String, MeePoMeta> sortedTree = new LinkedHashMap<String, MeePoMeta>();
		for (String key : paths) {
			sortedTree.put(key, tree.get(key));
		}
		return sortedTree;
	}

	/**
	 * Three cases: an absent target receives the move as given; an existing directory receives the
	 * source under its own name, e.g. "/a.txt" to "/docs/" becomes "/docs/a.txt"; an existing file
	 * is trashed first and then replaced. Returns false when the source is missing or execute
	 * rejects the path, which checks only the source path.
	 */
	@Override
	public boolean mv(PanAcl acl, final String path, final String toPath) throws MeePoException {
		MeePoMeta m =new CommandOperation(){
			public MeePoMeta operation(AccessBean ab) throws MeePoException{
				MeePoMeta sourceNode = getMeta(ab,path);
				if (sourceNode == null) {
					LOG.warn("mv: rename " + path + " to " + toPath
							+ ": No such file or directory");
					return null;
				}
				MeePoMeta targetNode = getMeta(ab,toPath);
				if (targetNode == null) {
					return client.filesMove(ab.getGroupId(), ab.getRoot(),
							path, toPath, ab.getToken());
				} else {
					if (targetNode.isDir) {
						// formatPath drops one trailing slash so "/docs/" does not produce
						// "/docs//a.txt".
						String newPath = formatPath(toPath) + "/"
								+ sourceNode.name;
						return client.filesMove(ab.getGroupId(), ab.getRoot(), path,
								newPath, ab.getToken());
					} else {
						// The old target is sent through filesTrash before the move, so the move
						// then lands on a free path.
						client.filesTrash(ab.getGroupId(), ab.getRoot(), toPath,  ab.getToken());
						return client.filesMove(ab.getGroupId(), ab.getRoot(), path,
								toPath, ab.getToken());
					}
				}
			}
		}.execute(acl, path, "mv");
		return m!=null;
	}

	/**
	 * Removes at most one trailing slash: "/docs/" becomes "/docs" and "/docs//" becomes "/docs/".
	 */
	private String formatPath(String toPath) {
		String newPath = toPath;
		if (toPath.endsWith("/")) {
			newPath = toPath.substring(0, toPath.length() - 1);
		}
		return newPath;
	}

	/**
	 * Trims a trailing slash before lookup so "/dir/" and "/dir" behave alike, while execute still
	 * checks the untrimmed path. Returns false when nothing exists at the path.
	 */
	@Override
	public boolean rm(PanAcl acl,final String remotePath) throws MeePoException {
		MeePoMeta m = new CommandOperation(){
			public MeePoMeta operation(AccessBean ab) throws MeePoException{
				String formatPath = formatPath(remotePath);
				MeePoMeta sourceNode = getMeta(ab,formatPath);
				if (sourceNode == null) {
					LOG.warn("rm: remove " + remotePath + ": No such file or directory");
					return null;
				}
				return client.filesTrash(ab.getGroupId(), ab.getRoot(),formatPath,
						ab.getToken());
			}
		}.execute(acl, remotePath, "rm");
		return m!=null;
		
	}

	/**
	 * Auto-rename is resolved inside the operation, which issues a further ls of the parent
	 * through its own nested execute and bean lookup. The stream is sent in one request with
	 * numBytes as its length and the current time as modification time.
	 */
	@Override
	public MeePoMeta upload(final PanAcl acl,final InputStream ins, final long numBytes,final String remotePath,final boolean isAutoRename)
			throws MeePoException {
		return new CommandOperation(){
			public MeePoMeta operation(AccessBean ab) throws MeePoException{
				try {
					long startTime = System.currentTimeMillis();
					long modified = System.currentTimeMillis();
					MeePoStreamWriter writer = new MeePoStreamWriter.InputStreamCopier(ins);
					String newRemotePath = getAutoRename(acl, remotePath, isAutoRename);
					
					MeePoMeta meta =  client.uploadFileSingle(
							ab.getGroupId(), ab.getRoot(), newRemotePath, numBytes, modified,
							writer, ab.getToken());
					
					long endTime = System.currentTimeMillis();
					// Bytes per millisecond scaled to MiB per second: 10,485,760 bytes in 2,000 ms
					// gives 10485760000/(1048576*2000) = 5.00. With zero elapsed time the double
					// division yields Infinity, or NaN for zero bytes, rather than an exception.
					double rate = (numBytes * 1000.0)/(1024*1024*(endTime - startTime));
					LOG.info(String.format("upload file[%s] success, this operation used time %d ms and rate was %2.2f MB/s.", 
									newRemotePath,(endTime - startTime),rate));
					return meta;
				} catch (Throwable e) {
					LOG.error(e.getMessage(), e);
					if (e instanceof MeePoException) {
						throw (MeePoException) e;
					}
					throw new MeePoException(e.getMessage(), e);
				} 
				
			}
		}.execute(acl, remotePath, "upload");
	}
	
	/**
	 * Same flow as upload, but the data goes through the chunked upload call, whose argument order
	 * puts the writer before the modification time.
	 */
	@Override
	public MeePoMeta uploadChunkedFile(final PanAcl acl,final InputStream ins, final long numBytes,final String remotePath,final boolean isAutoRename) throws MeePoException{
		return new CommandOperation(){
			public MeePoMeta operation(AccessBean ab) throws MeePoException{
				try {
					long startTime = System.currentTimeMillis();
					long modified = System.currentTimeMillis();
					MeePoStreamWriter writer = new MeePoStreamWriter.InputStreamCopier(ins);
					String newRemotePath = getAutoRename(acl, remotePath, isAutoRename);
					MeePoMeta meta = client.uploadFileChunked(ab.getGroupId(), ab.getRoot(), newRemotePath, numBytes,writer, modified, ab.getToken());
					long endTime = System.currentTimeMillis();
					double rate = (numBytes * 1000.0)/(1024*1024*(endTime - startTime));
					LOG.info(String.format("upload chunked file[%s] success, this operation used time %d ms and rate was %2.2f MB/s.", 
							newRemotePath,(endTime - startTime),rate));
					return meta;
				} catch (Throwable e) {
					LOG.error(e.getMessage(), e);
					if (e instanceof MeePoException) {
						throw (MeePoException) e;
					}
					throw new MeePoException(e.getMessage(), e);
				} 
			}
		}.execute(acl, remotePath, "uploadChunkedFile");
	}

	/**
	 * Passes offset 0 and size -1 to getFile, where the ranged overload passes the caller's
	 * values. The logged rate uses meta.size from the returned metadata, and IOException from
	 * getFile is wrapped in MeePoException.
	 */
	@Override
	public MeePoMeta download(PanAcl acl,final String remotePath,final long version,final OutputStream ous) throws MeePoException {
		return new CommandOperation(){
			public MeePoMeta operation(AccessBean ab) throws MeePoException{
				long offset = 0;
				long size = -1;
				try {
					long startTime = System.currentTimeMillis();
						MeePoMeta meta = client.getFile(ab.getGroupId(), ab.getRoot(),
								remotePath, version, offset, size, ous,  ab.getToken());
					long endTime = System.currentTimeMillis();
					long numBytes = meta.size;
					double rate = (numBytes * 1000.0)/(1024*1024*(endTime - startTime));
					LOG.info(String.format("download file[%s] success, this operation used time %d ms and rate was %2.2f MB/s.", 
							remotePath,(endTime - startTime),rate));
					return meta;
				} catch (IOException e) {
					LOG.error(e.getMessage(), e);
					throw new MeePoException(e.getMessage(), e);
				}
			}
		}.execute(acl, remotePath, "download");
	}

	/**
	 * Same as the whole-file download except that offset and size come from the caller; the rate
	 * still uses meta.size as reported back.
	 */
	@Override
	public MeePoMeta download(PanAcl acl,final String remotePath,final long version,final OutputStream ous,final long offset,final long size)
			throws MeePoException {
		return new CommandOperation(){
			public MeePoMeta operation(AccessBean ab) throws MeePoException{
				try {
					long startTime = System.currentTimeMillis();
					MeePoMeta meta = client.getFile(ab.getGroupId(), ab.getRoot(),remotePath, version, offset, size, ous,  ab.getToken());
					long endTime = System.currentTimeMillis();
					long numBytes = meta.size;
					double rate = (numBytes * 1000.0)/(1024*1024*(endTime - startTime));
					LOG.info(String.format("download file[%s] success, this operation used time %d ms and rate was %2.2f MB/s.", 
							remotePath,(endTime - startTime),rate));
					return meta;
				} catch (IOException e) {
					LOG.error(e.getMessage(), e);
					throw new MeePoException(e.getMessage(), e);
				} 
			}
		}.execute(acl, remotePath, "download");
	}

	/**
	 * Logs in with credentials and returns only the device token; nothing is cached.
	 */
	@Override
	public String getRootToken(String userName, String password, String deviceName) throws MeePoException {
		MeePoDevice device = client.login(userName, password, deviceName);
		return device.token;
	}
	
	/**
	 * Builds the bean from the account's first group and caches it under the user name. An account
	 * whose groups array is empty makes the index access throw.
	 */
	@Override
	public AccessBean login(String userName, String password, String deviceName) throws MeePoException {
		MeePoDevice device = client.login(userName, password, deviceName);
		MeePoAccount account = client.accountInfo(device.token);
		AccessBean ab = new AccessBean();
		ab.setRoot("meepo");
		ab.setGroupId(account.groups.groups[0].groupId);
		ab.setUsername(userName);
		ab.setToken(device.token);
		LOG.info("login: "+device.deviceName);
		memcachedService.set(userName, ab);
		return ab;
	}
	
	public void setCacheAccessBean(String username, AccessBean ab) {
		memcachedService.set(username, ab);
	}
	
	/**
	 * Cache-aside lookup keyed by the ACL's token. On a miss, loginByToken stores the new bean
	 * under that same token, so the next call hits. Any login failure is rethrown as
	 * InvalidAccessToken carrying the uid.
	 */
	public AccessBean getCacheAccessBean(PanAcl acl) throws MeePoException.InvalidAccessToken {
		long startTime = System.currentTimeMillis();
		AccessBean ab = (AccessBean) memcachedService.get(acl.getUmtToken());
		long endTime = System.currentTimeMillis();
		LOG.debug("find access bean from memcache use time:" + (endTime - startTime) + "ms.");
		if (ab == null) {
			try {
				ab = loginByToken(acl.getUid(),acl.getUmtToken());
			} catch (MeePoException e) {
				LOG.info("have not login, " + acl.getUid()+ " is illegal;panAcl="+acl);
				throw new MeePoException.InvalidAccessToken(acl.getUid(), e);
			}
		}
		LOG.debug(acl+"----"+ab);
		return ab;
	}
		
	/**
	 * Returns false if anything, file or folder, already exists at the path.
	 */
	@Override
	public boolean mkdir(PanAcl acl,final String remotePath) throws MeePoException {
		MeePoMeta m =new CommandOperation(){
			public MeePoMeta operation(AccessBean ab) throws MeePoException{
				MeePoMeta sourceNode = getMeta(ab,remotePath);
				if (sourceNode != null) {
					LOG.warn("mkdir: " + remotePath + ": File exists");
					return null;
				}
				return client.filesCreateFolder(ab.getGroupId(), ab.getRoot(),remotePath, ab.getToken());
			}
		}.execute(acl, remotePath, "mkdir");
		return m!=null;
	}

	/**
	 * Exchanges the passport token for an OAuth token, then reads the account to take its first
	 * group. The bean is cached under the passport token, the key getCacheAccessBean uses.
	 */
	@Override
	public AccessBean loginByToken(String username,String passportToken) throws MeePoException {
		LOG.info("Exchange meepo token by username="+username);
		MeePoOAuth oauth = client.loginByToken(passportToken);
		MeePoAccount account = client.accountInfo(oauth.token);
		AccessBean ab = new AccessBean();
		ab.setRoot("meepo");
		ab.setGroupId(account.groups.groups[0].groupId);
		ab.setUsername(username);
		ab.setToken(oauth.token);
		memcachedService.set(passportToken, ab);
		return ab;
	}

	/**
	 * Reads metadata first to obtain the file's current version, then requests a PNG thumbnail of
	 * that version at the given size, written to ous. Returns null if the path is absent.
	 */
	@Override
	public MeePoMeta thumbnails(PanAcl acl,final String path,final String size,final OutputStream ous) throws MeePoException {
		return new CommandOperation(){
			public MeePoMeta operation(AccessBean ab) throws MeePoException{
				try {
					MeePoMeta sourceNode = getMeta(ab,path);
					if (sourceNode == null) {
						LOG.warn("thumbnails: " + path + ": File not found");
						return null;
					}
					return client.filesThumbnailsGet(ab.getGroupId(), ab.getRoot(),
									path, sourceNode.version, "png",size, ous,  ab.getToken());
				} catch (IOException e) {
					LOG.error(e.getMessage(), e);
					throw new MeePoException(e.getMessage(), e);
				} 
			}
		}.execute(acl, path, "thumbnails");
	}

	/**
	 * Calls the client directly rather than through execute, so no path check or timing applies.
	 */
	@Override
	public MeePoRevision[] revisions(PanAcl acl,String path) throws MeePoException {
		AccessBean ab = getCacheAccessBean(acl);
		return client.filesRevisionsList(ab.getGroupId(), ab.getRoot(), path, ab.getToken());
	}

	@Override
	public MeePoMeta rollback(PanAcl acl,final String path,final long version) throws MeePoException {
		return new CommandOperation(){
			public MeePoMeta operation(AccessBean ab) throws MeePoException{
				MeePoMeta sourceNode = getMeta(ab,path);
				if (sourceNode == null) {
					LOG.warn("rollback: " + path + ": File not found");
					return null;
				}
				return client.filesRollback(ab.getGroupId(), ab.getRoot(), path, version, ab.getToken());
			}
		}.execute(acl, path, "rollback");
	}

	/**
	 * Returns null when groupsInfo returns no group.
	 */
	@Override
	public MeePoUsage usage(PanAcl acl) throws MeePoException {
		AccessBean ab = getCacheAccessBean(acl);
		MeePoGroup group = client.groupsInfo(ab.getGroupId(), ab.getToken());
		if (group != null) {
			return group.usage;
		}
		return null;
	}

	/**
	 * Unlike mv, never overwrites and never moves into a directory: any existing target makes it
	 * return false.
	 */
	@Override
	public boolean rename(PanAcl acl,final String path, final String toPath) throws MeePoException{
		MeePoMeta m =new CommandOperation(){
			public MeePoMeta operation(AccessBean ab) throws MeePoException{
				MeePoMeta sourceNode = getMeta(ab,path);
				if (sourceNode == null) {
					LOG.warn("mv: rename " + path + " to " + toPath
							+ ": No such file or directory");
					return null;
				}
				MeePoMeta targetNode = getMeta(ab,toPath);
				if (targetNode == null) {
					return client.filesMove(ab.getGroupId(), ab.getRoot(),
							path, toPath, ab.getToken());
				} else {
					LOG.warn("File already exists.");
					return null;
				}
			}
		}.execute(acl, path, "rename");
		return m!=null;
	}
	
	/**
	 * Only the group id comes from the user's bean; the request carries rootToken, not the user's
	 * token.
	 */
	@Override
	public MeePoUsage updateQuota(PanAcl acl,String rootToken,long newQuota) throws MeePoException{
			AccessBean ab = getCacheAccessBean(acl);
			return client.updateQuota(ab.getGroupId(), newQuota, rootToken);
	}

	@Override
	public PanQueryResult[] search(PanAcl acl,String path,String query,int limit) throws MeePoException{
		AccessBean ab = getCacheAccessBean(acl);
		return client.filesSearch(ab.getGroupId(), ab.getRoot(), path, query,limit, ab.getToken());
	}

	/**
	 * Pages by offset until a page has fewer than 100 users, e.g. pages of 100, 100 and 37 are
	 * fetched at offsets 0, 100 and 200; a last page of exactly 100 leads to one more request.
	 * Each user's quota info is then fetched one request at a time; a failure is printed and that
	 * user keeps its listed quota info.
	 */
	@Override
	public List<PanAdminUser> getUsers(String rootToken) throws MeePoException {
		int offset = 0;
		List<PanAdminUser> userList = new ArrayList<PanAdminUser>();
		int pageSize = 0;
		while (true) {
			PanAdminUserList list = client.getGroupList(rootToken, offset);
			pageSize = list.getUsers().length;
			for (PanAdminUser user : list.getUsers()) {
				// Users with this one fixed email address are left out of the result and of the
				// quota lookups.
				if (!"someone@vendor.example".equals(user.getEmail())) {
					userList.add(user);
				}
			}
			if (pageSize < 100) {
				break;
			} else {
				offset += pageSize;
			}
		}
		for (PanAdminUser user : userList) {
			PanAdminUser info = null;
			try {
				info = client.getGroupInfo(user.getUser_id(), rootToken);
			} catch (MeePoException e) {
				e.printStackTrace();
			}
			if(info==null){
				continue;
			}
			user.setQuota_info(info.getQuota_info());
		}
		
		return userList;
	}

	/**
	 * Sends root and token only; the group id is not part of this request.
	 */
	@Override
	public PanShareInfo shareFile(PanAcl acl,String path, String password,String timeout) throws MeePoException {
		AccessBean ab = getCacheAccessBean(acl);
		return client.shareFile(ab.getRoot(), path,password,timeout, ab.getToken());
	}

	@Override
	public PanShareInfo getShareMeta(String shareId) throws MeePoException {
		return client.getShareMeta(shareId);
	}

	/**
	 * Fetches a share access token first; if none comes back, null is passed as the token along
	 * with the password. IOException from writing the content is wrapped in MeePoException.
	 */
	@Override
	public PanMeta getShareContent(String shareId, String password,OutputStream target) throws MeePoException {
		try {
			String shareToken = null;
			PanShareToken st = client.getShareAccessToken(shareId);
			if(st!=null){
				shareToken = st.getToken();
			}
			return client.getShareContent(shareId,shareToken,password,target);
		} catch (IOException e) {
			e.printStackTrace();
			throw new MeePoException(e.getMessage(), e);
		}
	}

	/**
	 * Scoped by the user's token with the given path and share id.
	 */
	@Override
	public PanShareInfo deleteShare(PanAcl acl,String path, String shareId) throws MeePoException {
		AccessBean ab = getCacheAccessBean(acl);
		return client.deleteShare(path,shareId,ab.getToken());
	}

	@Override
	public PanShareInfo[] getFileShareHistory(PanAcl acl,String path)
			throws MeePoException {
		AccessBean ab = getCacheAccessBean(acl);
		return client.getFileShareHistory(path,ab.getToken());
	}

	@Override
	public PanShareInfo[] getGroupShareHistory(PanAcl acl)
			throws MeePoException {
		AccessBean ab = getCacheAccessBean(acl);
		return client.getGroupShareHistory(ab.getToken());
	}
	
	/**
	 * Lists the trash and prints each entry's path and file id to standard output, then restores
	 * the entry with fileId; the listing is not used to check that fileId is present.
	 */
	public PanMeta trashRestore(PanAcl acl,String fileId) throws MeePoException {
		AccessBean ab = getCacheAccessBean(acl);
		PanMeta[] meta = client.trashesList(ab.getGroupId(), ab.getRoot(),ab.getToken());
		for(PanMeta m:meta){
			System.out.println(m.getPath()+":"+m.getFile_id());
		}
		return client.trashesRestore(ab.getGroupId(), ab.getRoot(), fileId, ab.getToken());
	}
	
	/**
	 * Escapes regex metacharacters so a file name matches literally, e.g. "a+b(1)" becomes
	 * "a\+b\(1\)". Backslashes are doubled first; doing it after the loop would double the
	 * backslashes the loop inserts.
	 */
	private String convertMetaChar(String src) {
		String metaChars = "^$()*+?.[{|";
		String escaped=src;
		escaped=escaped.replace("\\", "\\\\");
		for(int i=0;i<metaChars.length();i++){
			char m = metaChars.charAt(i);
			escaped=escaped.replace(m+"", "\\"+m);
		}  
		return escaped;
	}

	/**
	 * When enabled, lists the parent and counts children whose names equal the target or a
	 * numbered copy of it, then uses that count: for "/d/a.txt" with siblings "a.txt" and
	 * "a(1).txt" it returns "/d/a(2).txt", and siblings "a.txt" and "a(5).txt" also give 2. For
	 * "/a.txt" the parent part is empty, so "/" is listed. A path with no slash makes substring
	 * throw.
	 */
	public String getAutoRename(PanAcl acl, String remotePath, boolean isAutoRename) throws MeePoException {
		if(!isAutoRename){
			return remotePath;
		}
		
		int lastIndex = remotePath.lastIndexOf('/');
		String parentPath = remotePath.substring(0,lastIndex);
		MeePoMeta  meta = ls(acl,parentPath+"/",true);
		
		String fileName = remotePath.substring(lastIndex+1,remotePath.length());
		
		// Splits at the last dot, and no dot means an empty extension: "notes" gives "notes" and
		// "", while "a.tar.gz" gives "a.tar" and ".gz".
		int pointPos = fileName.lastIndexOf('.');
		if(pointPos==-1){
			pointPos = fileName.length();
		}
		
		String prefixName = fileName.substring(0,pointPos);
		String ext = fileName.substring(pointPos);
		
		// matches "name.ext" and numbered copies like "name(2).ext"
		Pattern p = Pattern.compile(convertMetaChar(prefixName)+"(\\(\\d+\\))?"+convertMetaChar(ext));
		// A missing parent, or one listed without contents, keeps the path unchanged.
		if (meta!=null) {
			int index = 0;
			if(meta.contents==null){
				return remotePath;
			}
			for(MeePoMeta child:meta.contents){
				Matcher m = p.matcher(child.name);
				if(m.matches()){
					index++;
				}
			}
			if(index==0){
				return remotePath;
			}else{
				return parentPath + "/" + prefixName+"("+index+")" +ext;
			}
		} else {
			return remotePath;
		}
	
	}

	/**
	 * Always auto-renames the destination, so copying onto an existing name creates a numbered
	 * copy instead of replacing it.
	 */
	@Override
	public PanMeta copy(PanAcl acl, String srcPath, String dstPath)
			throws MeePoException {
		AccessBean ab = getCacheAccessBean(acl);
		String newDstPath = getAutoRename(acl, dstPath, true);
		return client.copy(ab.getGroupId(), ab.getRoot(), ab.getToken(),srcPath, newDstPath);
	}

	/**
	 * Returns the links known for the user's token; no group or root is sent.
	 */
	@Override
	public PanLinkList devices(PanAcl acl) throws MeePoException {
		AccessBean ab = getCacheAccessBean(acl);
		return client.getLinks(ab.getToken());
	}


	
	
}
