package net.dorrovel.meepo.api;

import com.mirorio.sdk.MeePoException;
import com.mirorio.sdk.MeePoMeta;
import com.mirorio.sdk.MeePoRevision;
import com.mirorio.sdk.MeePoUsage;
import com.mirorio.sdk.PanAdminUser;
import com.mirorio.sdk.PanLinkList;
import com.mirorio.sdk.PanMeta;
import com.mirorio.sdk.PanQueryResult;
import com.mirorio.sdk.PanShareInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Operations on a remote file store. All but the login, root-token, user-list and share-lookup
 * calls take a PanAcl, and any call may throw MeePoException.
 */
public interface IPanService
{
	/**
	 * 创建指定文件夹.
	 * 
	 * @param acl
	 * @param target
	 * @return
	 */
	boolean mkdir(PanAcl acl, String target) throws MeePoException;

	/**
	 * 删除指定的文件/文件夹.
	 * 
	 * @param acl
	 * @param target
	 * @return
	 */
	boolean rm(PanAcl acl, String target) throws MeePoException;

	/**
	 * 移动/重命名指定的文件/文件夹.
	 * 
	 * @param acl
	 * @param from
	 * @param to
	 * @return
	 */
	boolean mv(PanAcl acl, String from, String to) throws MeePoException;

	/**
	 * 获取指定目录下文件列表，默认不包括子目录.
	 * 
	 * @param acl
	 * @param target
	 * @param recursive
	 *            是否获取子目录列表，默认false
	 * @return
	 * @throws MeePoException
	 */
	MeePoMeta ls(PanAcl acl, String target, boolean recursive) throws MeePoException;

	/**
	 * Writes the file content into the caller's stream and returns its metadata. This overload
	 * takes no offset or limit.
	 */
	MeePoMeta download(PanAcl acl, String target, long revision, OutputStream os)
			throws MeePoException;

	/**
	 * Writes fileSize bytes from the stream to remotePath, or, when isAutoRename is set and that
	 * name is taken, to a numbered name beside it.
	 */
	MeePoMeta upload(PanAcl acl, InputStream is, long fileSize, String remotePath, boolean isAutoRename)
			throws MeePoException;

	MeePoMeta uploadChunkedFile(PanAcl acl, InputStream is, long fileSize, String remotePath,
			boolean isAutoRename) throws MeePoException;

	/**
	 * Takes plain credentials and no PanAcl.
	 */
	AccessBean login(String username, String password, String deviceName) throws MeePoException;

	/**
	 * 根据token登录.
	 * 
	 * @param passportToken
	 * @return
	 * @throws MeePoException
	 */
	AccessBean loginByToken(String username, String passportToken) throws MeePoException;

	MeePoMeta thumbnails(PanAcl acl, String target, String size, OutputStream os)
			throws MeePoException;

	MeePoRevision[] revisions(PanAcl acl, String target) throws MeePoException;

	MeePoUsage usage(PanAcl acl) throws MeePoException;

	/**
	 * Selects the version by its number, as download selects it by revision.
	 */
	MeePoMeta rollback(PanAcl acl, String target, long version) throws MeePoException;

	boolean rename(PanAcl acl, String target, String toPath) throws MeePoException;

	MeePoUsage updateQuota(PanAcl acl, String rootToken, long quota) throws MeePoException;

	String getRootToken(String username, String password, String deviceName) throws MeePoException;

	PanQueryResult[] search(PanAcl acl, String path, String query, int limit) throws MeePoException;

	/**
	 * 获取指定路径下文件的输入流.
	 * 
	 * @param acl
	 * @param target
	 * @param revision
	 * @param os
	 * @param offset
	 *            偏移量
	 * @param limit
	 *            limit
	 * @return
	 * @throws MeePoException
	 */
	MeePoMeta download(PanAcl acl, String target, long revision, OutputStream os, long offset,
			long limit) throws MeePoException;

	List<PanAdminUser> getUsers(String rootToken) throws MeePoException;

	PanShareInfo shareFile(PanAcl acl, String target, String password, String timeout)
			throws MeePoException;

	/**
	 * Looks a share up by its id alone, with no PanAcl.
	 */
	PanShareInfo getShareMeta(String shareId) throws MeePoException;

	PanMeta getShareContent(String shareId, String password, OutputStream os) throws MeePoException;

	PanShareInfo[] getGroupShareHistory(PanAcl acl) throws MeePoException;

	PanShareInfo[] getFileShareHistory(PanAcl acl, String target) throws MeePoException;

	/**
	 * Needs the shared file's path as well as the share's id.
	 */
	PanShareInfo deleteShare(PanAcl acl, String target, String shareId) throws MeePoException;

	/**
	 * 保存我的共享.
	 * 
	 * @param acl
	 * @param srcPath
	 * @param dstPath
	 * @return
	 * @throws MeePoException
	 */
	PanMeta copy(PanAcl acl, String srcPath, String dstPath) throws MeePoException;

	PanLinkList devices(PanAcl acl) throws MeePoException;

	/**
	 * Returns metadata keyed by string, while ls returns a single MeePoMeta.
	 */
	Map<String, MeePoMeta> tree(PanAcl acl, String target) throws MeePoException;
}
