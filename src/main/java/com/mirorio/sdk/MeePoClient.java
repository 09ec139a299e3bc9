/*
 * Turns calls on accounts, devices, groups, constants, files, trashes, comments, access rights,
 * shares and admin data into HTTP requests and decoded results. Most methods pick the api or
 * content host, build a path and name/value query pairs, sometimes a JSON body, and pass them with
 * requestConfig to MeePoRequestUtil through doGet, doPost or doDelete. An anonymous handler then
 * rejects any status but 200 and decodes the body. Downloads hand back the open response stream,
 * owned by the caller or a Downloader until it is copied or closed. Uploads return an Uploader:
 * write to getBody, then call finish, then close; sizes above 8 MiB, or unknown sizes, go through
 * chunked_upload sessions that end with commit_chunked_upload.
 */
package com.mirorio.sdk;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.mirorio.sdk.http.HttpRequestor;
import com.mirorio.sdk.json.JsonBuilder;
import com.mirorio.sdk.json.JsonReadException;
import com.mirorio.sdk.json.JsonReader;
import com.mirorio.sdk.util.CountingOutputStream;
import com.mirorio.sdk.util.DumpWriter;
import com.mirorio.sdk.util.Dumpable;
import com.mirorio.sdk.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;

import net.dorrovel.falcon.api.serialize.JSONMapper;
import net.dorrovel.meepo.api.MyURLEncoder;

/*
 *  An instance of this class gives access to the MeePo RESTful API.
 */

public class MeePoClient {
    /**
     * Shared by every request this client makes, including the upload helpers, which pass it
     * straight to MeePoRequestUtil; it is set once in the constructor and never reassigned here.
     */
    MeePoRequestConfig requestConfig;
    /**
     * Holds two base hosts: api, used for metadata and account calls, and content, used for file
     * bytes, chunked uploads and commits.
     */
    MeePoHost host;

    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes. startUploadFile sends sizes up to and including this
     * value as one request and anything larger as a chunked upload.
     */
    private static final long ChunkedUploadThreshold = 1024 * 1024 * 8;
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes. It becomes the length of the in-memory buffer that each
     * default chunked upload allocates, so each upload holds that much heap until it ends.
     */
    private static final long ChunkedUploadChunkSize = 1024 * 1024 * 4;

    // Picks the test or the product host depending on requestConfig.env.
    public MeePoClient(MeePoRequestConfig requestConfig) {
        // Delegating first lets the two-argument constructor reject a null requestConfig before
        // env is read here. The placeholder host DefaultTest is replaced right below.
        this(requestConfig, MeePoHost.DefaultTest);
        // Calling equals on the literal means a null env does not throw and simply falls through
        // to the product host; any value other than exactly "test" also picks the product host.
        if("test".equals(requestConfig.env)) {
            this.host = MeePoHost.DefaultTest;
        }else{
            this.host = MeePoHost.DefaultProduct;
        }
    }

    /**
     * Both arguments are required, and no other member changes either field after this, so every
     * later request uses this pair.
     */
    public MeePoClient(MeePoRequestConfig requestConfig, MeePoHost host) {
        if (requestConfig == null) throw new IllegalArgumentException("'requestConfig' is null");
        if (host == null) throw new IllegalArgumentException("'host' is null");
        this.requestConfig = requestConfig;
        this.host = host;
    }

    /**
     * Returns the same object the client holds, so changes a caller makes to it affect later
     * requests.
     */
    public MeePoRequestConfig getRequestConfig() {
        return requestConfig;
    }

    //
    //
    // Account
    //
    //

    public MeePoUserNameEmail accountCheck(String userName, String email)throws MeePoException {
        // Sends user_name and email only in the JSON body, with no token and no query parameters;
        // the reply is decoded as MeePoUserNameEmail.
        String apiHost;
        String apiPath;
        java.util.ArrayList<HttpRequestor.Header> headers;
        String body;

        // build the URL
        apiHost = host.api;
        apiPath = "0/account/check";
        headers = new java.util.ArrayList<HttpRequestor.Header>();
        headers.add(new HttpRequestor.Header("Content-Type", "application/json"));
        headers.add(new HttpRequestor.Header("Accept", "application/json"));

        // build the body
        body = new JsonBuilder()
                .addString("user_name", userName)
                .addString("email", email)
                .makeJsonString();

        // Query parameters are null here. The handler turns any status other than 200 into the
        // exception from unexpectedStatus and otherwise reads the body with
        // MeePoUserNameEmail.Reader.
        return doPost(apiHost, apiPath, null, headers, body,
                new MeePoRequestUtil.ResponseHandler<MeePoUserNameEmail>() {
                    @Override
                    public MeePoUserNameEmail handle(HttpRequestor.Response response)
                            throws MeePoException
                    {
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoUserNameEmail.Reader, response.body);
                    }
                });
    }

    public MeePoDevice register(String password, String deviceName, String userName, String email, String displayName)throws MeePoException {
        String apiHost;
        String apiPath;
        String[] parameters;
        java.util.ArrayList<HttpRequestor.Header> headers;
        String body;
        // build the URL
        apiHost = host.api;
        apiPath = "0/account/register";
        // password and device_name travel as query parameters, while user_name, email and
        // display_name go in the JSON body built below, so the request splits the registration
        // fields across both places.
        parameters = new String[]{
                "password", password,
                "device_name", deviceName
        };
        headers = new java.util.ArrayList<HttpRequestor.Header>();
        headers.add(new HttpRequestor.Header("Content-Type", "application/json"));
        headers.add(new HttpRequestor.Header("Accept", "application/json"));

        // build the body
        body = new JsonBuilder()
                .addString("user_name", userName)
                .addString("email", email)
                .addString("display_name", displayName)
                .makeJsonString();

        // On status 200 the body is read as the MeePoDevice record created for the new account.
        return doPost(apiHost, apiPath, parameters, headers, body,
                new MeePoRequestUtil.ResponseHandler<MeePoDevice>() {
                    @Override
                    public MeePoDevice handle(HttpRequestor.Response response)
                            throws MeePoException {
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoDevice.Reader, response.body);
                    }
                });
    }

    public MeePoDevice login(String userName, String password, String deviceName)throws MeePoException {
        String apiHost;
        String apiPath;
        String[] parameters;

        // build the URL
        apiHost = host.api;
        // Unlike register, login sends all three values as query parameters and passes null for
        // both headers and body.
        apiPath = "0/account/login";
        parameters = new String[]{
                "user_name", userName,
                "password", password,
                "device_name", deviceName
        };
        return doPost(apiHost, apiPath, parameters, null, null,
                new MeePoRequestUtil.ResponseHandler<MeePoDevice>() {
                    @Override
                    public MeePoDevice handle(HttpRequestor.Response response)
                            throws MeePoException
                    {
                        // A non-200 status throws; otherwise the body is decoded as the
                        // MeePoDevice tied to deviceName.
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoDevice.Reader, response.body);
                    }
                });
    }

    public MeePoDevice logout(String token)throws MeePoException {
        String apiHost;
        String apiPath;
        String[] parameters;

        // build the URL
        apiHost = host.api;
        // Only the token is sent; the server's reply is decoded as a MeePoDevice.
        apiPath = "0/account/logout";
        parameters = new String[]{
                "token", token,
        };
        return doPost(apiHost, apiPath, parameters, null, null,
                new MeePoRequestUtil.ResponseHandler<MeePoDevice>() {
                    @Override
                    public MeePoDevice handle(HttpRequestor.Response response)
                            throws MeePoException
                    {
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoDevice.Reader, response.body);
                    }
                });
    }

    public void activate(String token)throws MeePoException {
        String apiHost;
        String apiPath;
        String[] parameters;

        // build the URL
        apiHost = host.api;
        // The handler is null, so whatever doPost returns is discarded and the method yields
        // nothing; failures can still surface as MeePoException from the request layer.
        apiPath = "0/account/activate";
        parameters = new String[]{
                "token", token,
        };
        doPost(apiHost, apiPath, parameters, null, null, null);
    }

    public void forgotPassword()throws MeePoException {
        String apiHost;
        String apiPath;

        // build the URL
        apiHost = host.api;
        // Sends a POST with no parameters, headers, body or handler; the method takes no input, so
        // it carries no user identity of its own.
        apiPath = "0/account/forgot_password";
        doPost(apiHost, apiPath, null, null, null, null);
    }

    public void resetPassword(String newPassword, String token)throws MeePoException {
        String apiHost;
        String apiPath;
        String[] parameters;

        // build the URL
        apiHost = host.api;
        // Uses the same change_password path as changePassword, but identifies the account by
        // token instead of by user_name and old password.
        apiPath = "0/account/change_password";
        parameters = new String[]{
                "token", token,
                "new_password", newPassword
        };
        doPost(apiHost, apiPath, parameters, null, null, null);
    }

    public void changePassword(String userName, String oldPassword, String newPassword)throws MeePoException {
        String apiHost;
        String apiPath;
        String[] parameters;

        // build the URL
        apiHost = host.api;
        // Identifies the account with user_name and the old password, both as query parameters
        // next to new_password.
        apiPath = "0/account/change_password";
        parameters = new String[]{
                "user_name", userName,
                "password", oldPassword,
                "new_password", newPassword
        };
        doPost(apiHost, apiPath, parameters, null, null, null);
    }

    public MeePoAccount accountUpdate(String displayName, String token)throws MeePoException {
        String apiHost;
        String apiPath;
        String[] parameters;
        java.util.ArrayList<HttpRequestor.Header> headers;
        String body;

        // build the URL
        apiHost = host.api;
        apiPath = "0/account/update";
        // The token goes in the query while the new display_name is the only field of the JSON
        // body.
        parameters = new String[]{
                "token", token,
        };
        headers = new java.util.ArrayList<HttpRequestor.Header>();
        headers.add(new HttpRequestor.Header("Content-Type", "application/json"));
        headers.add(new HttpRequestor.Header("Accept", "application/json"));

        // build the body
        body = new JsonBuilder()
                .addString("display_name", displayName)
                .makeJsonString();

        // The updated account is decoded with MeePoAccount.Reader when the status is 200.
        return doPost(apiHost, apiPath, parameters, headers, body,
                new MeePoRequestUtil.ResponseHandler<MeePoAccount>() {
                    @Override
                    public MeePoAccount handle(HttpRequestor.Response response)
                            throws MeePoException {
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoAccount.Reader, response.body);
                    }
                });
    }

    /**
     * Shared GET on 0/account/info for both accountInfo overloads; they differ only in which query
     * pairs they pass in params.
     */
    private MeePoAccount internalAccountInfo(String[] params) throws MeePoException {
        String apiHost;
        String apiPath;

        // build the URL
        apiHost = host.api;
        apiPath = "0/account/info";

        return doGet(apiHost, apiPath, params, null,
                new MeePoRequestUtil.ResponseHandler<MeePoAccount>() {
                    @Override
                    public MeePoAccount handle(HttpRequestor.Response response)
                            throws MeePoException {
                        // Any non-200 status becomes an exception; otherwise the body is read as
                        // MeePoAccount.
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoAccount.Reader, response.body);
                    }
                });
    }

    //return accounting information
    public MeePoAccount accountInfo(String filters, int offset, int count, String token)throws MeePoException {
        // The array alternates names and values, so the value slots are at indices 1, 3, 5 and 7.
        // The defaults are a two-character string of double quotes for filters, "0" and "-1".
        String params[] = {
                "token", token,
                "filters", "\"\"",
                "offset", "0",
                "count", "-1",
        };
        // Only a null filters keeps its default. offset and count always overwrite theirs; for
        // example, accountInfo(null, 10, 20, t) sends filters as the quote pair, offset "10" and
        // count "20".
        if (filters != null) params[3] = filters;
        params[5] = ""+offset;
        params[7] = ""+count;

        return internalAccountInfo(params);
    }

    public MeePoAccount accountInfo(String token)throws MeePoException {
        // Sends the token alone, so filters, offset and count are left to the server.
        String params[] = {
                "token", token
        };

        return internalAccountInfo(params);
    }

    public MeePoDevices devicesList(String token)throws MeePoException {
        String apiHost;
        String apiPath;
        String[] parameters;

        // build the URL
        apiHost = host.api;
        // Lists the devices tied to the token; the reply is decoded as MeePoDevices.
        apiPath = "0/devices";
        parameters = new String[]{
                "token", token,
        };
        return doGet(apiHost, apiPath, parameters, null,
                new MeePoRequestUtil.ResponseHandler<MeePoDevices>() {
                    @Override
                    public MeePoDevices handle(HttpRequestor.Response response)
                            throws MeePoException
                    {
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoDevices.Reader, response.body);
                    }
                });
    }

    public MeePoDevice devicesUnlink(String deviceId, String token)throws MeePoException {
        String apiHost;
        String apiPath;
        String[] parameters;

        // build the URL
        apiHost = host.api;
        // deviceId is appended as given, without getEncodeURL, so it ends up in the path exactly
        // as the caller passes it.
        apiPath = "0/devices/" + deviceId;
        parameters = new String[]{
                "token", token,
        };
        // Uses DELETE on the device path; the server's reply is decoded as the MeePoDevice that
        // was unlinked.
        return doDelete(apiHost, apiPath, parameters, null,
                new MeePoRequestUtil.ResponseHandler<MeePoDevice>() {
                    @Override
                    public MeePoDevice handle(HttpRequestor.Response response)
                            throws MeePoException
                    {
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoDevice.Reader, response.body);
                    }
                });
    }

    public MeePoAccount usersGet(String userId, String token)throws MeePoException {
        String apiHost;
        String apiPath;
        String[] parameters;

        // build the URL
        apiHost = host.api;
        // userId is appended to the path without encoding; the reply is decoded as a MeePoAccount.
        apiPath = "0/users/" + userId;
        parameters = new String[]{
                "token", token,
        };
        return doGet(apiHost, apiPath, parameters, null,
                new MeePoRequestUtil.ResponseHandler<MeePoAccount>() {
                    @Override
                    public MeePoAccount handle(HttpRequestor.Response response)
                            throws MeePoException {
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoAccount.Reader, response.body);
                    }
                });
    }

    //
    //
    // Groups
    //
    //

    public MeePoGroup groupsCheck(String groupName, String token)throws MeePoException {
        // This local String named host hides the MeePoHost field for the rest of the method, so
        // the field is reached through this.host below.
        String host;
        String apiPath;
        String[] params;
        java.util.ArrayList<HttpRequestor.Header> headers;
        String body;

        // build the URL
        host = this.host.api;
        apiPath = "0/groups/check";
        // The token is always a query parameter here, while the group name being checked goes in
        // the JSON body.
        params = new String[]{"token", token};
        headers = new java.util.ArrayList<HttpRequestor.Header>();
        headers.add(new HttpRequestor.Header("Content-Type", "application/json"));
        headers.add(new HttpRequestor.Header("Accept", "application/json"));

        // build the body
        body = new JsonBuilder()
                .addString("group_name", groupName)
                .makeJsonString();

        // A 200 reply is decoded as the MeePoGroup describing the checked name.
        return doPost(host, apiPath, params, headers, body, new MeePoRequestUtil.ResponseHandler<MeePoGroup>() {
            @Override
            public MeePoGroup handle(HttpRequestor.Response response) throws MeePoException {
                if (response.statusCode != 200)
                    throw MeePoRequestUtil.unexpectedStatus(response);
                return MeePoRequestUtil.readJsonFromResponse(
                        MeePoGroup.Reader, response.body);
            }
        });
    }

    /**
     * The body carries group_name, description, tags as a JSON string array, type as a number and
     * visible_to_search as a boolean; the token stays in the query.
     */
    public MeePoGroup groupsEstablish(String groupName, String description, String[] tags, int type, boolean visibleToSearch, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;
        java.util.ArrayList<HttpRequestor.Header> headers;
        String body;

        // build the URL
        host = this.host.api;
        apiPath = "0/groups";
        params = new String[]{"token", token};
        headers = new java.util.ArrayList<HttpRequestor.Header>();
        headers.add(new HttpRequestor.Header("Content-Type", "application/json"));
        headers.add(new HttpRequestor.Header("Accept", "application/json"));

        // build the body
        body = new JsonBuilder()
                .addString("group_name", groupName)
                .addString("description", description)
                .addStringArray("tags", tags)
                .addInt("type", type)
                .addBoolean("visible_to_search", visibleToSearch)
                .makeJsonString();

        // On 200 the body is the newly created group, read by MeePoGroup.Reader.
        return doPost(host, apiPath, params, headers, body, new MeePoRequestUtil.ResponseHandler<MeePoGroup>() {
            @Override
            public MeePoGroup handle(HttpRequestor.Response response) throws MeePoException {
                if (response.statusCode != 200)
                    throw MeePoRequestUtil.unexpectedStatus(response);
                return MeePoRequestUtil.readJsonFromResponse(
                        MeePoGroup.Reader, response.body);
            }
        });
    }

    /**
     * POST on 0/groups/{groupId} joins the group; groupsQuit and groupsDisband use DELETE on the
     * same path, so the HTTP method decides the action.
     */
    public MeePoGroup groupsJoin(String groupId, String remark, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;
        java.util.ArrayList<HttpRequestor.Header> headers;
        String body;

        // build the URL
        host = this.host.api;
        // groupId is placed in the path unencoded.
        apiPath = "0/groups/" + groupId;
        params = new String[]{"token", token};
        headers = new java.util.ArrayList<HttpRequestor.Header>();
        headers.add(new HttpRequestor.Header("Content-Type", "application/json"));
        headers.add(new HttpRequestor.Header("Accept", "application/json"));

        // build the body
        body = new JsonBuilder()
                .addString("remark", remark)
                .makeJsonString();

        return doPost(host, apiPath, params, headers, body, new MeePoRequestUtil.ResponseHandler<MeePoGroup>() {
            @Override
            public MeePoGroup handle(HttpRequestor.Response response) throws MeePoException {
                if (response.statusCode != 200)
                    throw MeePoRequestUtil.unexpectedStatus(response);
                return MeePoRequestUtil.readJsonFromResponse(
                        MeePoGroup.Reader, response.body);
            }
        });
    }

    public MeePoGroup groupsQuit(String groupId, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;

        // build the URL
        host = this.host.api;
        // Same path as groupsJoin, but sent with DELETE and no disband flag, which is what
        // separates quitting from disbanding.
        apiPath = "0/groups/" + groupId;
        params = new String[]{
                "token", token
        };
        return doDelete(host, apiPath, params, null,
                new MeePoRequestUtil.ResponseHandler<MeePoGroup>() {
                    @Override
                    public MeePoGroup handle(HttpRequestor.Response response)
                            throws MeePoException {
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoGroup.Reader, response.body);
                    }
                });
    }

    public MeePoGroup groupsDisband(String groupId, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] parameters;

        // build the URL
        host = this.host.api;
        apiPath = "0/groups/" + groupId;
        // The extra disband=true pair is the only difference from groupsQuit's request.
        parameters = new String[]{
                "token", token,
                "disband", "true"
        };

        return doDelete(host, apiPath, parameters, null,
                new MeePoRequestUtil.ResponseHandler<MeePoGroup>() {
                    @Override
                    public MeePoGroup handle(HttpRequestor.Response response)
                            throws MeePoException {
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoGroup.Reader, response.body);
                    }
                });
    }

    public MeePoUserGroup groupsExpel(String groupId, String userId, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;

        // build the URL
        host = this.host.api;
        apiPath = "0/groups/" + groupId + "/expel";
        // The member to remove is given as the user_id query pair rather than in the path or a
        // body.
        params = new String[]{"token", token, "user_id", userId};
        return doPost(host, apiPath, params, null, null, new MeePoRequestUtil.ResponseHandler<MeePoUserGroup>() {
            @Override
            public MeePoUserGroup handle(HttpRequestor.Response response) throws MeePoException {
                if (response.statusCode != 200)
                    throw MeePoRequestUtil.unexpectedStatus(response);
                // The reply is decoded as a MeePoUserGroup, the user-to-group relation, not as a
                // MeePoGroup.
                return MeePoRequestUtil.readJsonFromResponse(
                        MeePoUserGroup.Reader, response.body);
            }
        });
    }

    public MeePoGroup groupsUpdate(String groupId, String description, String[] tags, int type, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;
        java.util.ArrayList<HttpRequestor.Header> headers;
        String body;

        // build the URL
        host = this.host.api;
        // Updates go to the /update sub-path with POST; the group name cannot be changed here
        // because the body holds only description, tags and type.
        apiPath = "0/groups/" + groupId + "/update";
        params = new String[]{
                "token", token
        };
        headers = new java.util.ArrayList<HttpRequestor.Header>();
        headers.add(new HttpRequestor.Header("Content-Type", "application/json"));
        headers.add(new HttpRequestor.Header("Accept", "application/json"));

        // build the body
        body = new JsonBuilder()
                .addString("description", description)
                .addStringArray("tags", tags)
                .addInt("type", type)
                .makeJsonString();

        return doPost(host, apiPath, params, headers, body, new MeePoRequestUtil.ResponseHandler<MeePoGroup>() {
            @Override
            public MeePoGroup handle(HttpRequestor.Response response) throws MeePoException {
                if (response.statusCode != 200)
                    throw MeePoRequestUtil.unexpectedStatus(response);
                return MeePoRequestUtil.readJsonFromResponse(
                        MeePoGroup.Reader, response.body);
            }
        });
    }

    /**
     * Shared GET for both groupsSearch overloads; they differ only in the query pairs placed in
     * params.
     */
    private MeePoGroups internalGroupsSearch(String[] params) throws MeePoException {
        String host;
        String apiPath;

        // build the URL
        host = this.host.api;
        apiPath = "0/groups/search";

        return doGet(host, apiPath, params, null,
                new MeePoRequestUtil.ResponseHandler<MeePoGroups>() {
                    @Override
                    public MeePoGroups handle(HttpRequestor.Response response)
                            throws MeePoException {
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoGroups.Reader, response.body);
                    }
                });
    }

    public MeePoGroups groupsSearch(String query, String filters, int offset, int count, String token)throws MeePoException {
        // offset and count are turned into decimal strings, and filters is passed as the caller
        // gives it.
        String[] params = {"token", token, "query", query, "filters", filters,
                "offset", "" + offset, "count", "" + count };
        return internalGroupsSearch(params);
    }

    public MeePoGroups groupsSearch(String query, String token)throws MeePoException {
        // Sends only token and query, so paging and filters are left to the server.
        String[] params = {"token", token, "query", query};
        return internalGroupsSearch(params);
    }

    /**
     * query groups information
     */
    private MeePoGroup internalGroupsInfo(String[] params, String groupId)throws MeePoException {
        // Shared GET on 0/groups/{groupId}/info. The groupId goes into the path and every other
        // value comes through params.
        String host;
        String apiPath;

        // build the URL
        host = this.host.api;
        apiPath = "0/groups/" + groupId + "/info";
        return doGet(host, apiPath, params, null,
                new MeePoRequestUtil.ResponseHandler<MeePoGroup>() {
                    @Override
                    public MeePoGroup handle(HttpRequestor.Response response)
                            throws MeePoException {
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoGroup.Reader, response.body);
                    }
                });
    }

    /**
     * Token-only variant; the server chooses filters and paging.
     */
    public MeePoGroup groupsInfo(String groupId, String token)throws MeePoException {
        String[] params = {"token", token};
        return internalGroupsInfo(params, groupId);
    }

    public MeePoGroup groupsInfo(String groupId, String filters, int offset, int count, String token)throws MeePoException {
        // Adds filters and paging to the token; offset and count are sent as decimal strings.
        String[] params = {"token", token, "filters", filters,
                "offset", "" + offset, "count", "" + count };
        return internalGroupsInfo(params, groupId);
    }

    public MeePoUserGroup groupsUsersUpdate(String groupId, String userId, int position, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;
        java.util.ArrayList<HttpRequestor.Header> headers;
        String body;

        // build the URL
        host = this.host.api;
        // Both groupId and userId are placed in the path unencoded; the new position is an integer
        // in the JSON body.
        apiPath = "0/groups/" + groupId + "/users/" + userId + "/update";
        params = new String[]{
                "token", token
        };
        headers = new java.util.ArrayList<HttpRequestor.Header>();
        headers.add(new HttpRequestor.Header("Content-Type", "application/json"));
        headers.add(new HttpRequestor.Header("Accept", "application/json"));

        // build the body
        body = new JsonBuilder()
                .addInt("position", position)
                .makeJsonString();

        return doPost(host, apiPath, params, headers, body, new MeePoRequestUtil.ResponseHandler<MeePoUserGroup>() {
            @Override
            public MeePoUserGroup handle(HttpRequestor.Response response)
                    throws MeePoException {
                if (response.statusCode != 200)
                    throw MeePoRequestUtil.unexpectedStatus(response);
                return MeePoRequestUtil.readJsonFromResponse(
                        MeePoUserGroup.Reader, response.body);
            }
        });
    }

    //
    //
    // Constants
    //
    //

    public MeePoConstants.Role[] constantsUserRolesList(String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;

        // build the URL
        host = this.host.api;
        // The four constants calls share this shape: GET with only the token, then a hand-written
        // array parse instead of readJsonFromResponse.
        apiPath = "0/constants/user_roles";
        params = new String[]{
                "token", token
        };

        return doGet(host, apiPath, params, null,
                new MeePoRequestUtil.ResponseHandler<MeePoConstants.Role[]>() {
                    @Override
                    public MeePoConstants.Role[] handle(HttpRequestor.Response response)
                            throws MeePoException {
                        // Stays null unless the array has at least one element, so an empty JSON
                        // array reaches the caller as null rather than as a zero-length array.
                        MeePoConstants.Role[] roles = null;
                        if (response.statusCode != 200)
                            throw MeePoRequestUtil.unexpectedStatus(response);

                        JsonParser parser;
                        try {
                            // The parser reads response.body directly. Nothing in this handler
                            // closes the stream, so releasing it is up to the request layer that
                            // called the handler.
                            parser = new JsonFactory().createParser(response.body);
                            // A Jackson parser starts before the first token, so one nextToken
                            // call is needed before the array start can be checked.
                            parser.nextToken();
                            JsonReader.expectArrayStart(parser);
                            java.util.ArrayList<MeePoConstants.Role> roleList = new java.util.ArrayList<MeePoConstants.Role>();

                            // Each pass hands the parser to Role.Reader, which reads one element;
                            // the loop stops when the current token closes the array.
                            while (!JsonReader.isArrayEnd(parser)) {
                                MeePoConstants.Role role = MeePoConstants.Role.Reader.read(parser);
                                roleList.add(role);
                            }

                            // Steps past the closing bracket; nothing after the array is read.
                            parser.nextToken();

                            // Copies the list element by element into an array of the same size;
                            // for example, three parsed roles give a Role[3] in list order.
                            if (roleList.size() > 0) {
                                roles = new MeePoConstants.Role[roleList.size()];
                                for (int i = 0; i < roleList.size(); i++) {
                                    roles[i] = roleList.get(i);
                                }
                            }

                        } catch (JsonParseException ex) {
                            // JsonParseException is caught before IOException because Jackson's
                            // parse error is a subclass of IOException; reversing the order would
                            // report malformed JSON as a network failure.
                            throw new MeePoException.BadResponse("error in response JSON: " + ex.getMessage(), ex);
                        } catch (IOException ex) {
                            // Any other IOException while reading the body is treated as a network
                            // failure, not as bad content.
                            throw new MeePoException.NetworkIO(ex);
                        } catch (JsonReadException ex) {
                            // Errors raised by the SDK's own readers, such as a wrong token type,
                            // are reported as a bad response, the same as malformed JSON.
                            throw new MeePoException.BadResponse("error in response JSON: " +
                                    ex.getMessage(), ex);
                        }
                        return roles;
                    }
                });
    }

    public MeePoConstants.GroupType[] constantsGroupTypesList(String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;

        // build the URL
        host = this.host.api;
        // Same array-parsing pattern as the roles call, applied to group types.
        apiPath = "0/constants/group_types";
        params = new String[]{
                "token", token
        };

        return doGet(host, apiPath, params, null,
                new MeePoRequestUtil.ResponseHandler<MeePoConstants.GroupType[]>() {
                    @Override
                    public MeePoConstants.GroupType[] handle(HttpRequestor.Response response)
                            throws MeePoException {
                        // Stays null for an empty array, as with the other constants lists.
                        MeePoConstants.GroupType[] types = null;
                        if (response.statusCode != 200)
                            throw MeePoRequestUtil.unexpectedStatus(response);

                        JsonParser parser;
                        try {
                            // Parses the raw body stream with a fresh JsonFactory on every call.
                            parser = new JsonFactory().createParser(response.body);
                            parser.nextToken();
                            JsonReader.expectArrayStart(parser);
                            java.util.ArrayList<MeePoConstants.GroupType> typeList = new java.util.ArrayList<MeePoConstants.GroupType>();

                            // GroupType.Reader consumes one array element per pass.
                            while (!JsonReader.isArrayEnd(parser)) {
                                MeePoConstants.GroupType type = MeePoConstants.GroupType.Reader.read(parser);
                                typeList.add(type);
                            }

                            parser.nextToken();

                            // Only a non-empty list is copied into the returned array.
                            if (typeList.size() > 0) {
                                types = new MeePoConstants.GroupType[typeList.size()];
                                for (int i = 0; i < typeList.size(); i++) {
                                    types[i] = typeList.get(i);
                                }
                            }

                        } catch (JsonParseException ex) {
                            // Checked before IOException because it is the narrower type.
                            throw new MeePoException.BadResponse("error in response JSON: " + ex.getMessage(), ex);
                        } catch (IOException ex) {
                            throw new MeePoException.NetworkIO(ex);
                        } catch (JsonReadException ex) {
                            throw new MeePoException.BadResponse("error in response JSON: " +
                                    ex.getMessage(), ex);
                        }
                        return types;
                    }
                });
    }

    public MeePoConstants.GroupStatus[] constantsGroupStatusesList(String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;

        // build the URL
        host = this.host.api;
        // Same shape again, for group statuses.
        apiPath = "0/constants/group_statuses";
        params = new String[]{
                "token", token
        };

        return doGet(host, apiPath, params, null,
                new MeePoRequestUtil.ResponseHandler<MeePoConstants.GroupStatus[]>() {
                    @Override
                    public MeePoConstants.GroupStatus[] handle(HttpRequestor.Response response)
                            throws MeePoException {
                        // An empty array leaves this null.
                        MeePoConstants.GroupStatus[] statuses = null;
                        if (response.statusCode != 200)
                            throw MeePoRequestUtil.unexpectedStatus(response);

                        JsonParser parser;
                        try {
                            parser = new JsonFactory().createParser(response.body);
                            parser.nextToken();
                            JsonReader.expectArrayStart(parser);
                            java.util.ArrayList<MeePoConstants.GroupStatus> statusList = new java.util.ArrayList<MeePoConstants.GroupStatus>();

                            // Reads GroupStatus elements until the closing bracket is the current
                            // token.
                            while (!JsonReader.isArrayEnd(parser)) {
                                MeePoConstants.GroupStatus status = MeePoConstants.GroupStatus.Reader.read(parser);
                                statusList.add(status);
                            }

                            parser.nextToken();

                            // Null is returned instead of a zero-length array when no statuses
                            // were read.
                            if (statusList.size() > 0) {
                                statuses = new MeePoConstants.GroupStatus[statusList.size()];
                                for (int i = 0; i < statusList.size(); i++) {
                                    statuses[i] = statusList.get(i);
                                }
                            }

                        } catch (JsonParseException ex) {
                            // Malformed JSON becomes BadResponse; the order of the catches matters
                            // for the same reason as in the roles parser.
                            throw new MeePoException.BadResponse("error in response JSON: " + ex.getMessage(), ex);
                        } catch (IOException ex) {
                            throw new MeePoException.NetworkIO(ex);
                        } catch (JsonReadException ex) {
                            throw new MeePoException.BadResponse("error in response JSON: " +
                                    ex.getMessage(), ex);
                        }
                        return statuses;
                    }
                });
    }

    public MeePoConstants.Position[] constantsRelationPositionsList(String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;

        // build the URL
        host = this.host.api;
        // Same shape for relation positions, the values groupsUsersUpdate sends as position.
        apiPath = "0/constants/relation_positions";
        params = new String[]{
                "token", token
        };

        return doGet(host, apiPath, params, null,
                new MeePoRequestUtil.ResponseHandler<MeePoConstants.Position[]>() {
                    @Override
                    public MeePoConstants.Position[] handle(HttpRequestor.Response response)
                            throws MeePoException {
                        // Left null when the server returns an empty array.
                        MeePoConstants.Position[] positions = null;
                        if (response.statusCode != 200)
                            throw MeePoRequestUtil.unexpectedStatus(response);

                        JsonParser parser;
                        try {
                            parser = new JsonFactory().createParser(response.body);
                            parser.nextToken();
                            JsonReader.expectArrayStart(parser);
                            java.util.ArrayList<MeePoConstants.Position> positionList = new java.util.ArrayList<MeePoConstants.Position>();

                            // Position.Reader reads one element per pass.
                            while (!JsonReader.isArrayEnd(parser)) {
                                MeePoConstants.Position position = MeePoConstants.Position.Reader.read(parser);
                                positionList.add(position);
                            }

                            parser.nextToken();

                            // Copies into a fixed-size array only when something was read.
                            if (positionList.size() > 0) {
                                positions = new MeePoConstants.Position[positionList.size()];
                                for (int i = 0; i < positionList.size(); i++) {
                                    positions[i] = positionList.get(i);
                                }
                            }

                        } catch (JsonParseException ex) {
                            // Parse errors are reported as bad content rather than as network
                            // errors.
                            throw new MeePoException.BadResponse("error in response JSON: " + ex.getMessage(), ex);
                        } catch (IOException ex) {
                            throw new MeePoException.NetworkIO(ex);
                        } catch (JsonReadException ex) {
                            throw new MeePoException.BadResponse("error in response JSON: " +
                                    ex.getMessage(), ex);
                        }
                        return positions;
                    }
                });
    }

    //
    //
    // Files
    //
    //

    // Creates a folder.
    public MeePoMeta filesCreateFolder(String groupId, String root, String path, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;

        // build the URL
        host = this.host.api;
        // Only the file path goes through getEncodeURL; groupId and root are inserted as given.
        // The action name follows the encoded path as a final segment.
        apiPath = "0/groups/" + groupId + "/roots/" + root +
                "/files/" + getEncodeURL(path) + "/create_folder";
        params = new String[]{
                "token", token
        };
        // POST with no headers or body; the created folder's metadata is read with
        // MeePoMeta.Reader.
        return doPost(host, apiPath, params, null, null,
                new MeePoRequestUtil.ResponseHandler<MeePoMeta>() {
                    @Override
                    public MeePoMeta handle(HttpRequestor.Response response)
                            throws MeePoException {
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoMeta.Reader, response.body);
                    }
                });
    }

    /**
     * File paths placed inside URL paths pass through here. Query values such as to_path are not
     * sent through this helper.
     */
    private String getEncodeURL(String path){
        return MyURLEncoder.encodeURIComponent(path);
    }

    // Moves a file to the trashes.
    public MeePoMeta filesTrash(String groupId, String root, String path, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;

        // build the URL
        host = this.host.api;
        // Same path layout as create_folder, with trash as the final segment.
        apiPath = "0/groups/" + groupId + "/roots/" + root +
                "/files/" + getEncodeURL(path) + "/trash";
        params = new String[]{
                "token", token
        };
        return doPost(host, apiPath, params, null, null,
                new MeePoRequestUtil.ResponseHandler<MeePoMeta>() {
                    @Override
                    public MeePoMeta handle(HttpRequestor.Response response)
                            throws MeePoException {
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoMeta.Reader, response.body);
                    }
                });
    }

    // Moves a file to the given target directory.
    public MeePoMeta filesMove(String groupId, String root, String path, String toPath, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;

        // build the URL
        host = this.host.api;
        // The source path is encoded into the URL, while the destination to_path goes as a query
        // value without getEncodeURL.
        apiPath = "0/groups/" + groupId + "/roots/" + root +
                "/files/" + getEncodeURL(path) + "/move";
        params = new String[]{
                "token", token,
                "to_path", toPath
        };
        return doPost(host, apiPath, params, null, null,
                new MeePoRequestUtil.ResponseHandler<MeePoMeta>() {
                    @Override
                    public MeePoMeta handle(HttpRequestor.Response response)
                            throws MeePoException
                    {
                        // On 200 the body is the moved item's metadata.
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoMeta.Reader, response.body);
                    }
                });
    }

    // Set the utime of an item (file or directory).
    public MeePoMeta filesUtime(String groupId, String root, String path, long accessed, long modified, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;

        // build the URL
        host = this.host.api;
        // accessed and modified are sent as decimal strings of the given long values, with no unit
        // conversion here.
        apiPath = "0/groups/" + groupId + "/roots/" + root +
                "/files/" + getEncodeURL(path) + "/utime";
        params = new String[]{
                "token", token,
                "accessed", "" + accessed,
                "modified", "" + modified
        };
        return doPost(host, apiPath, params, null, null,
                new MeePoRequestUtil.ResponseHandler<MeePoMeta>() {
                    @Override
                    public MeePoMeta handle(HttpRequestor.Response response)
                            throws MeePoException
                    {
                        // The updated metadata comes back on status 200.
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoMeta.Reader, response.body);
                    }
                });
    }

    // Rollback the version of an item (file or directory).
    public MeePoMeta filesRollback(String groupId, String root, String path, long revision, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;
        // build the URL
        host = this.host.api;
        // The revision argument is sent under the query name version.
        apiPath = "0/groups/" + groupId + "/roots/" + root +
                "/files/" + getEncodeURL(path) + "/rollback";
        params = new String[]{
                "token", token,
                "version", ""+revision,
        };
        return doPost(host, apiPath, params, null, null,
                new MeePoRequestUtil.ResponseHandler<MeePoMeta>() {
                    @Override
                    public MeePoMeta handle(HttpRequestor.Response response)
                            throws MeePoException
                    {
                        // A 200 reply carries the metadata of the item after the rollback.
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoMeta.Reader, response.body);
                    }
                });

    }

    // Returns metadata (name, size, type, etc.) for a file or directory.
    public MeePoMeta filesMetaGet(String groupId, String root, String path, boolean list, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;

        // build the URL
        host = this.host.api;
        // list is sent as the text true or false through string concatenation.
        apiPath = "0/groups/" + groupId + "/roots/" + root +
                "/files/" + getEncodeURL(path) + "/meta";
        params = new String[]{
                "token", token,
                "list", ""+list,
        };
        return doGet(host, apiPath, params, null,
                new MeePoRequestUtil.ResponseHandler<MeePoMeta>() {
                    @Override
                    public MeePoMeta handle(HttpRequestor.Response response)
                            throws MeePoException {
                        // Non-200 throws; otherwise the body is one MeePoMeta, whose listing
                        // depends on the list flag sent.
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoMeta.Reader, response.body);
                    }
                });
    }

    // Returns a list of one file's revisions.
    public MeePoRevision[] filesRevisionsList(String groupId, String root, String path, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;

        // build the URL
        host = this.host.api;
        // The revisions endpoint returns a JSON array, which the handler below parses by hand like
        // the constants calls.
        apiPath = "0/groups/" + groupId + "/roots/" + root +
                "/files/" + getEncodeURL(path) + "/revisions";

        params = new String[]{
                "token", token
        };

        return doGet(host, apiPath, params, null,
                new MeePoRequestUtil.ResponseHandler<MeePoRevision[]>() {
                    @Override
                    public MeePoRevision[] handle(HttpRequestor.Response response)
                            throws MeePoException {
                        // Remains null when the array is empty, so callers get null rather than a
                        // zero-length array.
                        MeePoRevision[] revisions = null;
                        if (response.statusCode != 200)
                            throw MeePoRequestUtil.unexpectedStatus(response);

                        JsonParser parser;
                        try {
                            // The parser is built directly on the response stream.
                            parser = new JsonFactory().createParser(response.body);
                            parser.nextToken();
                            JsonReader.expectArrayStart(parser);
                            java.util.ArrayList<MeePoRevision> revisionList = new java.util.ArrayList<MeePoRevision>();

                            // MeePoRevision.Reader consumes one array element per pass.
                            while (!JsonReader.isArrayEnd(parser)) {
                                MeePoRevision revision = MeePoRevision.Reader.read(parser);
                                revisionList.add(revision);
                            }

                            parser.nextToken();

                            // Only a non-empty list is copied into the result array.
                            if (revisionList.size() > 0) {
                                revisions = new MeePoRevision[revisionList.size()];
                                for (int i = 0; i < revisionList.size(); i++) {
                                    revisions[i] = revisionList.get(i);
                                }
                            }

                        } catch (JsonParseException ex) {
                            // Caught ahead of IOException, since JsonParseException is its
                            // subclass.
                            throw new MeePoException.BadResponse("error in response JSON: " + ex.getMessage(), ex);
                        } catch (IOException ex) {
                            throw new MeePoException.NetworkIO(ex);
                        } catch (JsonReadException ex) {
                            throw new MeePoException.BadResponse("error in response JSON: " +
                                    ex.getMessage(), ex);
                        }
                        return revisions;
                    }
                });
    }

    // Returns a file's contents.
    public InputStream filesGet(String groupId, String root, String path, long revision,
                                long offset, long length, String token)throws MeePoException {
        // Fetches bytes from the content host rather than the api host and returns the raw stream
        // without reading metadata.
        String content_host;
        String apiPath;
        String[] parameters;

        content_host = this.host.content;
        apiPath = "0/groups/" + groupId + "/roots/" + root + "/files/" + getEncodeURL(path);
        // The requested revision, byte offset and length go as version, offset and size, all as
        // decimal strings.
        parameters = new String[]{
                "token", token,
                "version", ""+revision,
                "offset", ""+offset,
                "size", ""+length,
        };
        // Uses startGet instead of doGet because the body must stay open after this method
        // returns.
        HttpRequestor.Response response = MeePoRequestUtil.startGet(
                requestConfig, content_host, apiPath, parameters, null);
        if (response.statusCode != 200) {
            // The exception is built before the body is closed, so unexpectedStatus still receives
            // an open stream.
            MeePoException ex = MeePoRequestUtil.unexpectedStatus(response);
            IOUtil.closeInput(response.body);
            throw ex;
        }
        // From here the caller owns the stream and must close it.
        return response.body;
    }

    public MeePoMeta filesThumbnailsGet(String groupId, String root, String path, long version, String format, String size, OutputStream target, String token)
            throws MeePoException, IOException {
        String content_host;
        String apiPath;
        String[] parameters;
        // Thumbnails come from the content host; version is turned into text with Long.toString,
        // which gives the same digits as the concatenation used elsewhere.
        content_host = this.host.content;
        apiPath = "0/groups/" + groupId + "/roots/" + root + "/files/" + getEncodeURL(path) + "/thumbnails";
        parameters = new String[]{
                "token", token,
                "version", Long.toString(version),
                "format", format,
                "size", size,
        };


        // Tracks whether the response stream has been handed off; until then the finally block
        // below closes it on every exit, including exceptions.
        boolean passedOwnershipOfStream = false;
        HttpRequestor.Response response = MeePoRequestUtil.startGet(
                requestConfig, content_host, apiPath, parameters, null);
        try {
            if (response.statusCode != 200) {
                // error!
                throw MeePoRequestUtil.unexpectedStatus(response);
            }

            // Build up the metadata object
            String metaString = MeePoRequestUtil.getFirstHeader(response, "X-MeePo-Meta");
            // Metadata arrives as JSON in the X-MeePo-Meta response header, not in the body.
            MeePoMeta metadata;
            try {
                metadata = MeePoMeta.Reader.readFully(metaString);
            }catch (JsonReadException ex) {
                // A header that is not valid JSON for MeePoMeta is a bad response; the stream is
                // still closed by the finally block because ownership was not passed.
                throw new MeePoException.BadResponse("Bad JSON in X-MeePo-Meta header:" +
                        ex.getMessage(), ex);
            }
            // A folder entry means no file bytes are expected, so the call fails before any
            // copying.
            if (metadata.isDir) {
                throw new MeePoException.BadResponse("downloaded file, but server returned metadata entry for a folder");
            }

            Downloader downloader = new Downloader(metadata, response.body);

            // Set before the copy because copyBodyAndClose closes the stream itself in every case,
            // so the finally block must not close it again.
            passedOwnershipOfStream = true;
            return downloader.copyBodyAndClose(target);
        }finally {
            if (!passedOwnershipOfStream) {
                try {
                    response.body.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * Downloads a file to the given target stream and returns its metadata.
     * Returns null if {@link #startGetFile} gives no Downloader.
     */
    public MeePoMeta getFile(String groupId, String root, String path, long version,
        long offset, long length, OutputStream target, String token)throws MeePoException, IOException {

        // Opens the download; copyBodyAndClose then writes every byte to target and closes the
        // response stream whether or not copying succeeds.
        Downloader downloader = startGetFile(groupId, root, path, version, offset, length, token);
        if (downloader == null) {
            return null;
        }
        return downloader.copyBodyAndClose(target);

    }

    /**
     * Returns a Downloader object, from which you can read the file content.
     */
    public Downloader startGetFile(String groupId, String root, String path, long version,
                                   long offset, long length, String token)throws MeePoException {
        // Encodes the path once up front by reassigning the parameter, so the path below is built
        // from the encoded text.
        path = getEncodeURL(path);
        String content_host;
        String apiPath;
        String[] parameters;

        content_host = this.host.content;
        apiPath = "0/groups/" + groupId + "/roots/" + root + "/files/" + path;
        // The version, offset and size pairs match those used by filesGet.
        parameters = new String[]{
                "token", token,
                "version", ""+version,
                "offset", ""+offset,
                "size", "" + length,
        };

        // Stays false until a Downloader has taken the stream; any exception before that leads the
        // finally block to close it.
        boolean passedOwnershipOfStream = false;
        HttpRequestor.Response response = MeePoRequestUtil.startGet(
                requestConfig, content_host, apiPath, parameters, null);
        try {
            if (response.statusCode != 200) {
                throw MeePoRequestUtil.unexpectedStatus(response);  // error!
            }

            // Build up the metadata object
            String metaString = MeePoRequestUtil.getFirstHeader(response, "X-MeePo-Meta");
            // Metadata is parsed from the X-MeePo-Meta header while the body stays untouched for
            // the caller.
            MeePoMeta metadata;
            try {
                metadata = MeePoMeta.Reader.readFully(metaString);
            }catch (JsonReadException ex) {
                throw new MeePoException.BadResponse("Bad JSON in X-MeePo-Meta header:" +
                        ex.getMessage(), ex);
            }
            // Rejects folder metadata, as the thumbnail download does.
            if (metadata.isDir) {
                throw new MeePoException.BadResponse("downloaded file, but server returned metadata entry for a folder");
            }
            Downloader result = new Downloader(metadata, response.body);
            // From here the returned Downloader owns response.body, and the caller must copy or
            // close it.
            passedOwnershipOfStream = true;
            return result;
        }finally{
            if (!passedOwnershipOfStream) {
                try {
                    response.body.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * Pairs a file's metadata with its open content stream. Whoever holds it must call
     * copyBodyAndClose or close, or the stream stays open.
     */
    public static final class Downloader
    {
        public final MeePoMeta metadata;
        public final InputStream body;

        public Downloader(MeePoMeta metadata, InputStream body)
        {
            this.metadata = metadata;
            this.body = body;
        }

        /**
         * Package-private, so outside callers reach it only through getFile or filesThumbnailsGet;
         * it returns the stored metadata after the copy.
         */
        MeePoMeta copyBodyAndClose(OutputStream target)
                throws MeePoException, IOException
        {
            // Now we just need to copy the response body to 'target'.

            try {
                // IOUtil separates failures by side: reading the download and writing to target
                // raise different wrapper exceptions.
                IOUtil.copyStreamToStream(body, target);
            } catch (IOUtil.ReadException ex) {
                // A read failure is a network problem and becomes MeePoException.NetworkIO.
                throw new MeePoException.NetworkIO(ex.underlying);
            } catch (IOUtil.WriteException ex) {
                // A write failure belongs to the caller's target, so the plain IOException is
                // rethrown to keep it apart from network errors.
                throw ex.underlying;
            }
            finally {
                // Runs on success and on both failure paths, so the response stream is always
                // released here.
                close();
            }
            return metadata;
        }

        /**
         * Abstractly, the stream {@code downloader.body} is a resource which
         * this object owns.  You may simply close this stream to release the
         * resource.  This method has the same behavior as closing the stream
         * directly.
         */
        public void close()
        {
            IOUtil.closeInput(body);
        }
    }


    /**
     * Same ownership rules as Downloader, but holds PanMeta, which getShareContent reads from its
     * own header.
     */
    public static final class ShareDownloader
    {
        public final PanMeta metadata;
        public final InputStream body;

        public ShareDownloader(PanMeta metadata, InputStream body)
        {
            this.metadata = metadata;
            this.body = body;
        }

        /**
         * Copies to target and closes the body in all cases, then returns the PanMeta given at
         * construction.
         */
        PanMeta copyBodyAndClose(OutputStream target)
                throws MeePoException, IOException
        {
            // Now we just need to copy the response body to 'target'.

            try {
                IOUtil.copyStreamToStream(body, target);
            } catch (IOUtil.ReadException ex) {
                // As in Downloader, read errors become NetworkIO while write errors surface as the
                // target's own IOException.
                throw new MeePoException.NetworkIO(ex.underlying);
            } catch (IOUtil.WriteException ex) {
                throw ex.underlying;
            }
            finally {
                close();
            }
            return metadata;
        }

        /**
         * Abstractly, the stream {@code downloader.body} is a resource which
         * this object owns.  You may simply close this stream to release the
         * resource.  This method has the same behavior as closing the stream
         * directly.
         */
        public void close()
        {
            IOUtil.closeInput(body);
        }
    }



    // Upload a file to the personal account files.
    /**
     * If {@code numBytes} is not greater than {@code ChunkedUploadThreshold}, this will use
     * the semantics described in {@link #uploadFileSingle}.  Otherwise, it will use the
     * semantics described in {@link #uploadFileChunked}.
     */
    public <E extends Throwable>
    MeePoMeta uploadFile(String groupId, String root, String targetPath, long numBytes, long modified,
                     MeePoStreamWriter<E> writer, String token)
            throws MeePoException, E {
        // Chooses the upload mode from numBytes, then lets finishUploadFile drive writer, finish
        // and close in order.
        MeePoClient.Uploader uploader = startUploadFile(groupId, root, targetPath, numBytes, modified, token);
        return finishUploadFile(uploader, writer);
    }

    /**
     * If {@code numBytes} is not greater than {@code ChunkedUploadThreshold}, this will use
     * the semantics described in {@link #startUploadFileSingle}.  Otherwise (or if it is -1),
     * it will use the semantics described in {@link #startUploadFileChunked}.
     */
    public Uploader startUploadFile(String groupId, String root, String targetPath, long numBytes, long modified, String token)
            throws MeePoException {
        // -1 means the size is unknown and goes chunked; any other negative value is rejected. For
        // example, -5 throws IllegalArgumentException, -1 goes chunked, 5,000,000 goes single and
        // 10,000,000 goes chunked, being above 8,388,608.
        if (numBytes < 0) {
            if (numBytes != -1) throw new IllegalArgumentException("numBytes must be -1 or greater; given " + numBytes);
            return startUploadFileChunked(groupId, root, targetPath, numBytes, modified, token);
        } else if (numBytes > ChunkedUploadThreshold) {
            return startUploadFileChunked(groupId, root, targetPath, numBytes, modified, token);
        } else {
            return startUploadFileSingle(groupId, root, targetPath, numBytes, modified, token);
        }
    }

    /**
     * Runs one upload to its end: writer fills the body, finish sends the request and returns
     * metadata, and close always runs, even when writer throws E.
     */
    public <E extends Throwable>
    MeePoMeta finishUploadFile(Uploader uploader, MeePoStreamWriter<E> writer)
            throws MeePoException, E
    {
        // Hook up the Uploader's output stream to MeePoStreamWriter<E>.

        NoThrowOutputStream streamWrapper = new NoThrowOutputStream(uploader.getBody());
        try {
            // The writer gets a NoThrowOutputStream wrapper instead of the raw body; write errors
            // come back as NoThrowOutputStream.HiddenException, caught below.
            writer.write(streamWrapper);
            // Only reached when writer returned normally; for SingleUploader this is where the
            // byte count is checked against numBytes.
            return uploader.finish();
        }
        catch (NoThrowOutputStream.HiddenException ex) {
            // Turns a hidden stream failure into a network exception, since E is reserved for the
            // writer's own errors.
            throw new MeePoException.NetworkIO(ex.underlying);
        }
        finally{
            // For SingleUploader, close after a successful finish does nothing because finish
            // already cleared its request; after a failure it aborts the pending request.
            uploader.close();
        }
    }

    /**
     * Starts a single-request upload of exactly {@code numBytes} bytes.
     */
    public Uploader startUploadFileSingle(String groupId, String root, String targetPath, long numBytes, long modified, String token)
            throws MeePoException {
        // The path is checked before any request is opened, and a negative size is refused because
        // it becomes the Content-Length header.
        MeePoPath.checkArg("targetPath", targetPath);
        if (numBytes < 0) {
            throw new IllegalArgumentException("numBytes must be zero or greater");
        }

        // Single uploads go to the content host at the file's own path, unlike chunks, which go to
        // the group's chunked_upload path.
        String apiHost = this.host.content;
        String apiPath = null;
        // build the URL
        apiPath = "0/groups/" + groupId + "/roots/" + root +
                "/files/" + getEncodeURL(targetPath);
        String[] parameters = new String[]{
                "token", token,
                "modified", ""+modified,
        };

        java.util.ArrayList<HttpRequestor.Header> headers = new java.util.ArrayList<HttpRequestor.Header>();
        headers.add(new HttpRequestor.Header("Content-Type", "application/octet-stream"));
        // The exact length is declared up front, so the writer must produce exactly numBytes
        // bytes; SingleUploader.finish enforces this.
        headers.add(new HttpRequestor.Header("Content-Length", Long.toString(numBytes)));
        HttpRequestor.Uploader uploader = MeePoRequestUtil.getUploaderWithPost(requestConfig, apiHost, apiPath, parameters, headers);
        // The request stays open; bytes are written through the returned Uploader's body before
        // finish is called.
        return new SingleUploader(uploader, numBytes);
    }

    /**
     * Uploads exactly {@code numBytes} bytes, written by {@code writer}, in a single request.
     * If {@code writer} writes a different number of bytes, an
     * {@code java.lang.IllegalStateException} is thrown.
     */
    public <E extends Throwable> MeePoMeta
    uploadFileSingle(String groupId, String root, String targetPath, long numBytes, long modified,
                     MeePoStreamWriter<E> writer, String token)  throws MeePoException, E
    {
        // Opens a single request for exactly numBytes and then runs the shared write, finish and
        // close sequence.
        Uploader uploader = startUploadFileSingle(groupId, root, targetPath, numBytes, modified, token);
        return finishUploadFile(uploader, writer);
    }

    /**
     * Uploader for one streaming POST that counts the bytes written so finish can compare them
     * with the declared size.
     */
    public static class SingleUploader extends Uploader
    {
        /**
         * Set to null by the first call to finish, abort or close; null then marks the uploader as
         * used, and later calls throw or return.
         */
        private HttpRequestor.Uploader httpUploader;
        private final long claimedBytes;
        /**
         * Wraps the HTTP body so finish can read how many bytes the writer produced.
         */
        private final CountingOutputStream body;

        public SingleUploader(HttpRequestor.Uploader httpUploader, long claimedBytes)
        {
            // Rejects a negative size even when built directly, without startUploadFileSingle.
            if (claimedBytes < 0) throw new IllegalArgumentException("'numBytes' must be greater than or equal to 0");

            this.httpUploader = httpUploader;
            this.claimedBytes = claimedBytes;
            this.body = new CountingOutputStream(httpUploader.body);
        }

        @Override
        public OutputStream getBody()
        {
            return body;
        }

        @Override
        public void abort()
        {
            // abort after finish or close is refused with IllegalStateException.
            if (httpUploader == null) {
                throw new IllegalStateException("already called 'finish', 'abort', or 'close'");
            }

            // The field is cleared before the abort call, so the uploader counts as used even if
            // aborting fails.
            HttpRequestor.Uploader pendingUploader = httpUploader;
            httpUploader = null;

            pendingUploader.abort();
        }

        @Override
        public void close()
        {
            // Closing twice, or after finish or abort, is silently ignored.
            if (httpUploader == null) {
                // Ignore double-closes.
                return;
            }
            // Closing an upload that was never finished aborts the pending request.
            abort();
        }

        @Override
        public MeePoMeta finish()
                throws MeePoException
        {
            // finish may run only once, and not after abort or close.
            if (httpUploader == null) {
                throw new IllegalStateException("already called 'finish', 'abort', or 'close'");
            }

            // Cleared first, so a failure below still leaves the uploader marked as used.
            HttpRequestor.Uploader pendingUploader = httpUploader;
            httpUploader = null;

            long bytesWritten;
            HttpRequestor.Response response;
            try {
                bytesWritten = body.getBytesWritten();
                // A mismatch aborts the request before it can complete; for example, declaring 100
                // bytes and writing 90 aborts and throws IllegalStateException with both numbers.
                if (claimedBytes != bytesWritten) {
                    pendingUploader.abort();
                    throw new IllegalStateException(
                            "You said you were going to upload " + claimedBytes +
                                    " bytes, but you wrote " + bytesWritten + " bytes " +
                                    "to the Uploader's 'body' stream.");
                }

                // Completes the request and returns the server's response for the handler below.
                response = pendingUploader.finish();

            } catch (IOException ex) {
                // I/O failures while finishing the request surface as network errors.
                throw new MeePoException.NetworkIO(ex);
            } finally {
                // Runs after both success and failure, so the HTTP uploader is always released
                // before the response is handled.
                pendingUploader.close();
            }

            // The handler accepts only status 200 whose metadata describes a file of exactly
            // bytesWritten bytes.
            return MeePoRequestUtil.finishResponse(response, new MeePoRequestUtil.ResponseHandler<MeePoMeta>() {
                @Override
                public MeePoMeta handle(HttpRequestor.Response response) throws MeePoException {
                    if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);

                    MeePoMeta file = MeePoRequestUtil.readJsonFromResponse(MeePoMeta.Reader, response.body);
                    // A folder entry after uploading bytes means the server reported something
                    // other than the written file.
                    if (file.isDir) throw new MeePoException.BadResponse("uploaded file, but server returned metadata entry for a folder");

                    // The size reported by the server must match the counted bytes; for example,
                    // 90 written but 100 reported throws BadResponse.
                    if (file.size != bytesWritten) throw new MeePoException.BadResponse(
                            "we uploaded " + bytesWritten + ", but server returned metadata entry with file size " + file.size);

                    return file;
                }
            });
        }
    }

// Chunked Upload -----------------------------------------------------------------------------

    /*
     * Posts one chunk of {@code chunkSize} bytes, written by {@code writer}, to "chunked_upload".
     */

    private <E extends Throwable>
    HttpRequestor.Response chunkedUploadCommon(String groupId, String[] params, long chunkSize,
                                               MeePoStreamWriter<E> writer)throws MeePoException, E {

        // build the URL
        String host = this.host.content;
        // Chunks go to a group-level path with no root or file path; the target file is chosen
        // only when the upload is committed.
        String apiPath = "0/groups/" + groupId + "/chunked_upload";
        java.util.ArrayList<HttpRequestor.Header> headers = new java.util.ArrayList<HttpRequestor.Header>();
        headers.add(new HttpRequestor.Header("Content-Type", "application/octet-stream"));
        // Declares exactly chunkSize bytes, so the writer must produce that many.
        headers.add(new HttpRequestor.Header("Content-Length", Long.toString(chunkSize)));
        HttpRequestor.Uploader uploader = MeePoRequestUtil.getUploaderWithPost(requestConfig, host, apiPath, params, headers);
        try{
            // The writer writes through the wrapper so stream failures can be caught as
            // HiddenException and so the byte count is available afterwards.
            NoThrowOutputStream noThrowBody = new NoThrowOutputStream(uploader.body);
            writer.write(noThrowBody);
            long bytesWritten = noThrowBody.getBytesWritten();
            // Checked before finishing the request; for example, chunkSize 4,194,304 with only
            // 1,000 bytes written throws IllegalStateException, and the request is closed by the
            // finally block.
            if (bytesWritten != chunkSize) throw new IllegalStateException("'chunkSize' is " + chunkSize + ", but 'writer' only wrote " + bytesWritten + " bytes");

            // The caller owns the returned response and must close its body, as chunkedUploadFirst
            // and chunkedUploadAppend do.
            return uploader.finish();
        }
        catch (java.io.IOException ex) {
            throw new MeePoException.NetworkIO(ex);
        }
        catch (NoThrowOutputStream.HiddenException ex) {
            // Write failures hidden by the wrapper are reported as network errors, not as the
            // writer's E.
            throw new MeePoException.NetworkIO(ex.underlying);
        }
        finally {
            // The uploader is closed on every path once its response has been taken or an
            // exception raised.
            uploader.close();
        }
    }

    private ChunkedUploadState
    chunkedUploadParse200(HttpRequestor.Response response)
            throws MeePoException.BadResponse, MeePoException.NetworkIO
    {
        // Precondition only; callers check the status before calling, and this assert runs only
        // when assertions are enabled.
        assert response.statusCode == 200 : response.statusCode;
        // Decodes offset, size, expiry and upload id from the successful response body.
        return MeePoRequestUtil.readJsonFromResponse(ChunkedUploadState.Reader, response.body);
    }

    /**
     * See {@link #chunkedUploadFirst(String, byte[], int, int, String)}.
     */
    public String chunkedUploadFirst(String groupId, byte[] data, String token)throws MeePoException {
        // Sends the whole array from index 0.
        return chunkedUploadFirst(groupId, data, 0, data.length, token);
    }

    /**
     * Creates a new chunked upload.  Uploads some of a file to MeePo and returns an upload ID you can
     * pass to subsequent chunkedUpload calls to continue uploading the same file (for
     * example, as a parameter to {@link #chunkedUploadFinish}).
     */
    public String chunkedUploadFirst(String groupId, byte[] data, int dataOffset, int dataLength, String token)
            throws MeePoException {
        // Adapts a slice of a byte array into a writer that copies exactly dataLength bytes.
        return chunkedUploadFirst(groupId, dataLength,
                new MeePoStreamWriter.ByteArrayCopier(data, dataOffset, dataLength), token);
    }

    /**
     * Like {@link #chunkedUploadFirst(String, byte[], int, int, String)}, but instead of taking
     * an array, the {@code writer} function writes
     * {@code chunkSize} bytes before it returns.
     */
    public <E extends Throwable>
    String chunkedUploadFirst(String groupId, int chunkSize, MeePoStreamWriter<E> writer, String token)
            throws MeePoException, E
    {
        // Sending no upload_id asks the server to start a new session with this first chunk.
        String params[] = {
                "token", token,
        };

        HttpRequestor.Response response = chunkedUploadCommon(groupId, params, chunkSize, writer);
        try {
            if (response.statusCode != 200) {
                // Non-200 throws; the finally block below still closes the body.
                throw MeePoRequestUtil.unexpectedStatus(response);  // error!
            }

            ChunkedUploadState returnedState = chunkedUploadParse200(response);

            // After the first chunk the server offset must equal its size; for example, sending
            // 4,194,304 bytes must come back with offset 4,194,304.
            if (returnedState.offset != chunkSize) {
                throw new MeePoException.BadResponse("Sent " + chunkSize + " bytes, " +
                        "but returned offset is " + returnedState.offset);
            }
            // The id returned here must be passed to every later append and to the commit.
            return returnedState.uploadId;

        }finally{
            // Runs for success and every exception, because the handler-free path here reads the
            // response itself.
            IOUtil.closeInput(response.body);
        }
    }

    /**
     * See {@link #chunkedUploadAppend(String, String, long, byte[], int, int, String)}.
     */
    public long chunkedUploadAppend(String groupId, String uploadId, long uploadOffset, byte[] data, String token)
            throws MeePoException {
        // Sends the whole array as the next chunk starting at uploadOffset.
        return chunkedUploadAppend(groupId, uploadId, uploadOffset, data, 0, data.length, token);
    }

    /**
     * Uploads a chunk to a chunked upload running on the server.
     *
     * @param uploadId     Value returned by a previous {@code chunkedUploadFirst} call.
     * @param uploadOffset The number of bytes you believe have been uploaded thus far.
     * @return -1 once the server has confirmed the expected offset.
     */
    public long chunkedUploadAppend(String groupId, String uploadId, long uploadOffset, byte[] data, int dataOffset, int dataLength, String token)
            throws MeePoException {
        // Wraps the array slice in a writer that produces exactly dataLength bytes.
        return chunkedUploadAppend(groupId, uploadId, uploadOffset, dataLength,
                new MeePoStreamWriter.ByteArrayCopier(data, dataOffset, dataLength), token);
    }

    /**
     * Like {@link #chunkedUploadAppend(String, String, long, byte[], int, int, String)}, but instead of
     * taking an array, the {@code writer} function writes
     * {@code chunkSize} bytes before it returns.
     */
    public <E extends Throwable> long
    chunkedUploadAppend(String groupId, String uploadId, long uploadOffset, long chunkSize,
                        MeePoStreamWriter<E> writer, String token)
            throws MeePoException, E
    {

        // These checks run before any request, so a bad id or a negative offset never reaches the
        // server.
        if (uploadId == null) {
            throw new IllegalArgumentException("'uploadId' can't be null");
        }
        if (uploadId.length() == 0) {
            throw new IllegalArgumentException("'uploadId' can't be empty");
        }
        if (uploadOffset < 0) {
            throw new IllegalArgumentException("'offset' can't be negative");
        }

        // build the URL (using the uploadId)
        String[] params = new String[]{
                "token", token,
                "upload_id", uploadId,
                "offset", Long.toString(uploadOffset),
        };

        // Posts the chunk with upload_id and offset, so the server can check where it belongs.
        HttpRequestor.Response response = chunkedUploadCommon(groupId, params, chunkSize, writer);
        try {
            if (response.statusCode != 200) {
                throw MeePoRequestUtil.unexpectedStatus(response);  // error!
            }
            ChunkedUploadState returnedState = chunkedUploadParse200(response);
            // For example, uploadOffset 4,194,304 plus a chunk of 4,194,304 expects the server
            // offset 8,388,608; anything else throws BadResponse.
            long expectedOffset = uploadOffset + chunkSize;
            if (returnedState.offset != expectedOffset) {
                throw new MeePoException.BadResponse("Expected offset " + expectedOffset + " bytes, " +
                        "but returned offset is " + returnedState.offset);
            }
            // Reached only after the offset check passes; any mismatch throws instead, so the
            // method returns -1 or throws.
            return -1;

        }finally {
            // Closes the response body on success and on every failure.
            IOUtil.closeInput(response.body);
        }
    }

    /**
     * Parsed reply of chunked_upload. Numeric fields stay -1 and strings stay null when the server
     * omits them, and a missing offset then fails the offset checks of its callers.
     */
    public static class ChunkedUploadState extends Dumpable {
        long offset;
        long size;
        long expires;
        String uploadId;
        String offsetString;
        String sizeString;
        String expiresString;

        public ChunkedUploadState(long offset, long size, long expires, String uploadId, String offsetString, String sizeString, String expiresString) {
            this.offset = offset;
            this.size = size;
            this.expires = expires;
            this.uploadId = uploadId;
            this.offsetString = offsetString;
            this.sizeString = sizeString;
            this.expiresString = expiresString;
        }

        @Override
        protected void dumpFields(DumpWriter out)
        {
            out.field("offset", offset);
            out.field("size", size);
            out.field("expires", expires);
            out.field("upload_id", uploadId);
            out.field("offset_str", offsetString);
            out.field("size_str", sizeString);
            out.field("expires_str", expiresString);
        }

        /**
         * Reads one JSON object, filling each field it knows and skipping unknown ones, then
         * builds the state from whatever was found.
         */
        public static JsonReader<ChunkedUploadState> Reader = new JsonReader<ChunkedUploadState>() {
            public ChunkedUploadState read(JsonParser parser)
                    throws IOException, JsonReadException
            {
                // -1 marks a field the response did not contain, since real values read by
                // readUnsignedLongField are not negative.
                long offset = -1;
                long size = -1;
                long expires = -1;
                String uploadId = null;
                String offsetString = null;
                String sizeString = null;
                String expiresString = null;

                JsonReader.expectObjectStart(parser);
                // Loops while the current token is a field name; after each value the parser
                // stands on the next name or on the object end.
                while (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // Moves from the field name to its value before the value is read.
                    parser.nextToken();

                    try {
                        // Names not in FM are handled by the -1 case below, which skips their
                        // value so new server fields do not break parsing.
                        int fieldIndex = FM.get(fieldName);
                        switch (fieldIndex) {
                            case FM_offset:
                                // The current value is passed along with the field name to the
                                // reader for this field.
                                offset = JsonReader.readUnsignedLongField(parser, fieldName, offset);
                                break;
                            case FM_size:
                                size = JsonReader.readUnsignedLongField(parser, fieldName, size);
                                break;
                            case FM_expires:
                                expires = JsonReader.readUnsignedLongField(parser, fieldName, expires);
                                break;
                            case FM_upload_id:
                                uploadId = JsonReader.StringReader.readField(parser, fieldName, uploadId);
                                break;
                            case FM_offset_str:
                                offsetString = JsonReader.StringReader.readField(parser, fieldName, offsetString);
                                break;
                            case FM_size_str:
                                sizeString = JsonReader.StringReader.readField(parser, fieldName, sizeString);
                                break;
                            case FM_expires_str:
                                expiresString = JsonReader.StringReader.readField(parser, fieldName, expiresString);
                                break;
                            case -1:
                                // Skipping the whole value, nested objects included, keeps the
                                // parser aligned on the next field name.
                                JsonReader.skipValue(parser);
                                break;
                            default:
                                // Only reachable if FM maps a name to an index this switch does
                                // not handle, so FM and the cases must be changed together.
                                throw new AssertionError("bad index: " + fieldIndex + ", field = \"" + fieldName + "\"");
                        }
                    }catch (JsonReadException ex) {
                        // Adds the field name to the error so a failure points at the offending
                        // key.
                        throw ex.addFieldContext(fieldName);
                    }
                }
                // Checks the object is closed; trailing content after it is not read here.
                JsonReader.expectObjectEnd(parser);

                return new ChunkedUploadState(offset, size, expires, uploadId, offsetString, sizeString, expiresString);
            }
        };

        /**
         * Each index must match the name registered for it in the static block and a case in the
         * reader's switch.
         */
        private static final int FM_offset = 0;
        private static final int FM_size = 1;
        private static final int FM_expires = 2;
        private static final int FM_upload_id = 3;
        private static final int FM_offset_str = 4;
        private static final int FM_size_str = 5;
        private static final int FM_expires_str = 6;
        private static final JsonReader.FieldMapping FM;
        static {
            // Builds the name-to-index table once at class load; the names are the JSON keys the
            // server uses.
            JsonReader.FieldMapping.Builder builder = new JsonReader.FieldMapping.Builder();
            builder.add("offset", FM_offset);
            builder.add("size", FM_size);
            builder.add("expires", FM_expires);
            builder.add("upload_id", FM_upload_id);
            builder.add("offset_str", FM_offset_str);
            builder.add("size_str", FM_size_str);
            builder.add("expires_str", FM_expires_str);
            FM = builder.build();
        }
    }

    public MeePoMeta chunkedUploadFinish(String groupId, String root, String targetPath, String uploadId, long modified, String token)
            throws MeePoException {
        // Just another name for the commit call; both send the same request.
        return filesCommitChunkedUpload(groupId, root, targetPath, uploadId, modified, token);
    }

    public MeePoMeta filesCommitChunkedUpload(String groupId, String root, String path, String uploadId, long modified, String token)
            throws MeePoException {
        String host;
        String apiPath = null;
        String[] params;

        // build the URL
        host = this.host.content;
        // Both branches build the same string, so a leading slash in path makes no difference
        // here; it is encoded as part of the path.
        if(path.startsWith("/")){
            apiPath = "0/groups/" + groupId + "/roots/" + root + "/files/" + getEncodeURL(path)
                    + "/commit_chunked_upload";
        }else{
            apiPath = "0/groups/" + groupId + "/roots/" + root + "/files/" + getEncodeURL(path)
                    + "/commit_chunked_upload";
        }
        // The commit names the session by upload_id and sets the file's modified value; the data
        // itself was sent earlier through chunked_upload.
        params = new String[]{
                "token", token,
                "upload_id", uploadId,
                "modified", ""+modified
        };

        return doPost(host, apiPath, params, null, null, new MeePoRequestUtil.ResponseHandler<MeePoMeta>() {
            @Override
            public MeePoMeta handle(HttpRequestor.Response response)
                    throws MeePoException {
                // On 200 the body is the committed file's metadata.
                if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                return MeePoRequestUtil.readJsonFromResponse(
                        MeePoMeta.Reader, response.body);
            }
        });

    }

// Uploading with a Streaming API -------------------------------------------------

    public Uploader startUploadFileChunked(String groupId, String root, String targetPath, long numBytes,
                                           long modified, String token)
    {
        // Uses the 4 MiB default; the cast to int is exact because 4,194,304 fits in an int.
        return startUploadFileChunked(groupId, root, (int) ChunkedUploadChunkSize, targetPath, numBytes,
                modified, token);
    }

    /**
     * Same as {@link #startUploadFileChunked(String, String, String, long, long, String)}, but uses a custom
     * {@code chunkSize}.
     */
    public Uploader startUploadFileChunked(String groupId, String root, int chunkSize, String targetPath, long numBytes,
                                           long modified, String token)
    {
        // To do a streaming chunked upload:
        // (1) First, we use "chunked_upload" to create a "session".
        // (2) Then we use "chunked_upload" to add data to the session.
        // (3) Finally, we use "commit_chunked_upload" to finish the upload and set the final name.
        ChunkedUploadOutputStream body = new ChunkedUploadOutputStream(groupId, chunkSize, token);
        // The uploader keeps the target details for the commit while the stream handles sending
        // chunks as its buffer fills.
        return new ChunkedUploader(groupId, root, targetPath, numBytes, modified, body, token);
    }

    public <E extends Throwable> MeePoMeta uploadFileChunked(String groupId, String root, String targetPath,
            long numBytes, MeePoStreamWriter<E> writer, long modified, String token) throws MeePoException, E {
        // Note the argument order: writer comes before modified here, unlike uploadFile.
        Uploader uploader = startUploadFileChunked(groupId, root, targetPath, numBytes, modified, token);
        return finishUploadFile(uploader, writer);
    }

    public <E extends Throwable> MeePoMeta uploadFileChunked(String groupId, String root, int chunkSize,
            String targetPath, long numBytes, MeePoStreamWriter<E> writer, long modified, String token)
            throws MeePoException, E {
        // Same as the default-size variant but with a caller-chosen buffer length in bytes.
        Uploader uploader = startUploadFileChunked(groupId, root, chunkSize, targetPath, numBytes, modified, token);
        return finishUploadFile(uploader, writer);
    }

    /**
     * Non-static so it can call this client's uploadFileSingle and filesCommitChunkedUpload; it
     * holds the target details and the buffering stream.
     */
    public final class ChunkedUploader extends Uploader
    {
        private final String groupId;
        private final String root;
        private final String targetPath;
        private final long numBytes;
        private final long modified;
        private final String token;
        private final ChunkedUploadOutputStream body;

        private ChunkedUploader(String groupId, String root, String targetPath, long numBytes,
                                      long modified, ChunkedUploadOutputStream body, String token)
        {
            this.groupId = groupId;
            this.root = root;
            this.targetPath = targetPath;
            this.numBytes = numBytes;
            this.modified = modified;
            this.body = body;
            this.token = token;
        }

        @Override
        public OutputStream getBody()
        {
            // Returns the buffering stream itself; each full buffer is sent as a chunk during the
            // write call that fills it.
            return body;
        }

        @Override
        public void abort()
        {
        }

        @Override
        public MeePoMeta finish() throws MeePoException
        {
            // A null uploadId means the buffer never filled, so no session exists and the buffered
            // bytes go up as one single request instead; for example, 3,000 bytes written with
            // numBytes -1 are uploaded with a size of 3,000.
            if (body.uploadId == null) {
                // This is a tiny upload.  We never did a chunked upload.
                // We can do a simpler upload.
                return uploadFileSingle(groupId, root, targetPath, numBytes == -1 ? body.chunkPos : numBytes, modified,
                        new MeePoStreamWriter.ByteArrayCopier(body.chunk, 0, body.chunkPos), token);
            } else {
                // This is a normal chunked upload.
                body.finishChunk();

                // uploadOffset now counts every byte sent; for example, numBytes 10,000,000 with
                // 9,000,000 written throws before the commit. -1 skips the check.
                if (numBytes != -1 && numBytes != body.uploadOffset) throw new IllegalStateException(
                        "'numBytes' is " + numBytes + " but you wrote " + body.uploadOffset + " bytes");
                // Now we just need to finish the chunked upload.
                return MeePoRequestUtil.runAndRetry(3, new MeePoRequestUtil.RequestMaker<MeePoMeta, RuntimeException>() {
                    // The commit is handed to runAndRetry with 3 as its first argument, using the
                    // upload id held by the stream.
                    @Override
                    public MeePoMeta run() throws MeePoException, RuntimeException {
                        return filesCommitChunkedUpload(groupId, root, targetPath,
                                body.uploadId, modified, token);
                    }
                });
            }
        }

        @Override
        public void close() {
        }
    }

    /**
     * Buffers written bytes in chunk and sends a chunk each time the buffer fills: the first opens
     * a session, later ones append. State is kept in the fields below.
     */
    private final class ChunkedUploadOutputStream extends OutputStream
    {
        private final String groupId;
        /**
         * Fixed-length buffer; its length is the chunk size for the whole upload.
         */
        private final byte[] chunk;
        private int chunkPos = 0;  // Where to write to next.
        /**
         * Null until the first chunk has been sent; ChunkedUploader.finish uses null to pick the
         * single-request path.
         */
        private String uploadId;
        /**
         * Counts the bytes the server has confirmed across all sent chunks.
         */
        private long uploadOffset;  // Where we've uploaded to.  Not valid until we've set 'uploadId'.
        private String token;

        private ChunkedUploadOutputStream(String groupId, int chunkSize, String token)
        {
            this.groupId = groupId;
            this.chunk = new byte[chunkSize];
            this.chunkPos = 0;
            this.token = token;
        }

        @Override
        public void write(int i) throws IOException
        {
            // Cannot overrun, because finishChunkIfNecessary empties the buffer each time it
            // becomes full.
            chunk[chunkPos++] = (byte)i;
            try {
                finishChunkIfNecessary();
            } catch (MeePoException ex) {
                // OutputStream methods may throw only IOException, so a MeePoException from
                // sending a chunk is wrapped to reach the caller.
                throw new IOMeePoException(ex);
            }
        }

        private void finishChunkIfNecessary() throws MeePoException
        {
            // Writes only ever fill the buffer up to its length, never past it.
            assert chunkPos <= chunk.length;
            // Sends only a completely full buffer here; a partial buffer waits for more data or
            // for finish.
            if (chunkPos == chunk.length) {
                finishChunk();
            }
        }

        private void finishChunk() throws MeePoException
        {
            // Nothing to send, so an upload whose size is an exact multiple of the chunk size adds
            // no empty chunk at finish.
            if (chunkPos == 0) return;

            if (uploadId != null) {
                // Upload the chunk.
                int arrayOffset = 0;
                while (true) {
                    // The anonymous class needs a final copy of the loop variable.
                    final int arrayOffsetFinal = arrayOffset;
                    // Each append runs through runAndRetry with 3 as its first argument, sending
                    // the bytes from arrayOffsetFinal to chunkPos at offset uploadOffset.
                    long correctedOffset = MeePoRequestUtil.runAndRetry(3,
                            new MeePoRequestUtil.RequestMaker<Long, RuntimeException>() {
                                @Override
                                public Long run() throws MeePoException, RuntimeException {
                                    return chunkedUploadAppend(groupId, uploadId, uploadOffset, chunk,
                                            arrayOffsetFinal, (chunkPos - arrayOffsetFinal), token);
                                }
                            });
                    // The offset the server should report once the whole buffer is stored; for
                    // example, 4,194,304 plus 4,194,304 gives 8,388,608.
                    long expectedOffset = uploadOffset + chunkPos;
                    // chunkedUploadAppend returns -1 after its offset check passes and throws
                    // otherwise, so with it the loop ends here after one pass.
                    if (correctedOffset == -1) {
                        // The chunk was uploaded successfully.
                        uploadOffset = expectedOffset;
                        break;
                    }
                    assert correctedOffset != expectedOffset;

                    // A reported offset below what was already confirmed cannot be resumed from,
                    // so it is treated as a bad response.
                    if (correctedOffset < uploadOffset) {
                        // The server gave us an offset BEFORE our current uploadOffset.
                        throw new MeePoException.BadResponse(
                                "we were at offset " + uploadOffset + ", server said " + correctedOffset);
                    }
                    // A reported offset beyond the end of this buffer is also rejected, since
                    // those bytes were never sent.
                    if (correctedOffset > expectedOffset) {
                        // The server gave us an offset AFTER uploadOffset+data.Length.
                        throw new MeePoException.BadResponse(
                                "we were at offset " + uploadOffset + ", server said " + correctedOffset);
                    }

                    // Moves the start of the next send forward by how far the reported offset has
                    // advanced past uploadOffset.
                    int adjustAmount = (int) (correctedOffset - uploadOffset);
                    arrayOffset += adjustAmount;
                }
            } else {
                // Start the chunked upload.
                uploadId = MeePoRequestUtil.runAndRetry(3,
                        new MeePoRequestUtil.RequestMaker<String, RuntimeException>() {
                            @Override
                            public String run() throws MeePoException, RuntimeException {
                                return chunkedUploadFirst(groupId, chunk, 0, chunkPos, token);
                            }
                        });

                // The first chunk starts at 0 and chunkedUploadFirst has already checked that the
                // server's offset equals its size, so the confirmed count is chunkPos.
                uploadOffset = chunkPos;
            }

            // Empties the buffer only after the chunk was accepted; a thrown exception leaves
            // chunkPos unchanged.
            chunkPos = 0;
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException
        {
            // For example, with a 4-byte buffer and 10 bytes written: 4 are copied and sent to
            // start the session, 4 more are appended at offset 4, and the last 2 stay buffered
            // until finish.
            final int inputEnd = offset + length;
            int inputPos = offset;

            while (inputPos < inputEnd) {
                int spaceInChunk = chunk.length - chunkPos;
                int leftToWrite = inputEnd - inputPos;
                // Copies no more than the space left, so a large write is split across as many
                // chunks as it fills.
                int bytesToCopy = Math.min(leftToWrite, spaceInChunk);

                System.arraycopy(bytes, inputPos, chunk, chunkPos, bytesToCopy);
                chunkPos += bytesToCopy;
                inputPos += bytesToCopy;

                try {
                    // Sends the buffer when this copy filled it, then goes on copying the rest of
                    // the input.
                    finishChunkIfNecessary();
                } catch (MeePoException ex) {
                    throw new MeePoClient.IOMeePoException(ex);
                }
            }
        }

        @Override
        public void close() throws IOException
        {
            // Do nothing.
        }
    }

    /**
     * When a {@link MeePoClient.ChunkedUploader} tries to upload a chunk to the server via a
     * {@link OutputStream}, it can run into a {@code MeePoException}.  Since it can't
     * really use the {@code IOException} mechanism to rethrow that exception, it wraps that
     * exception in {@code IOMeePoException} so we know an exception has really occurred.
     */
    public static final class IOMeePoException extends IOException
    {
        private static final long serialVersionUID = 1L;

        /**
         * The original exception, kept so callers can unwrap it without casting getCause.
         */
        public final MeePoException underlying;
        public IOMeePoException(MeePoException underlying)
        {
            super(underlying);
            this.underlying = underlying;
        }
    }

    ///////////////////////////////////////////////////////////////
    //
    //Trashes
    //

    //彻底删除文件或文件夹
    public MeePoMeta trashesDelete(String groupId, String root, String path, String token)throws MeePoException {
        // Deletes from the trash with DELETE on the api host; the reply is decoded as the deleted
        // item's metadata.
        String host;
        String apiPath;
        String[] params;

        // build the URL
        host = this.host.api;
        // path is encoded after "trashes/"; groupId and root are inserted unencoded.
        apiPath = "0/groups/" + groupId + "/roots/" + root + "/" +
                "trashes/" + getEncodeURL(path);
        params = new String[]{
                "token", token
        };
        return doDelete(host, apiPath, params, null,
                new MeePoRequestUtil.ResponseHandler<MeePoMeta>() {
                    @Override
                    public MeePoMeta handle(HttpRequestor.Response response)
                            throws MeePoException
                    {
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoMeta.Reader, response.body);
                    }
                });
    }

    //清空回收站
    public void trashesEmpty(String groupId, String root, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] parameters;

        // build the URL
        host = this.host.api;
        // The path segment is trashed/empty, with groupId and root inserted as given.
        apiPath = "0/groups/" + groupId + "/roots/" + root +
                "/trashed/empty";
        parameters = new String[]{
                "token", token,
        };
        // No handler is passed, so the result of doPost is dropped and the method returns nothing.
        doPost(host, apiPath, parameters, null,
                null, null);
    }

    // 查询回收站文件
    public PanMeta[] trashesList(String groupId, String root, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;

        // build the URL
        host = this.host.api;
        // Lists the trash through version 1 of the account path, built from root alone; groupId is
        // not part of the request.
        apiPath = "1/account/files/trashes/"+root;
        System.out.println(apiPath);
        params = new String[]{
                "token", token
        };
        System.out.println(groupId);
        return doGet(host, apiPath, params, null,
                new MeePoRequestUtil.ResponseHandler<PanMeta[]>() {
                    @Override
                    public PanMeta[] handle(HttpRequestor.Response response) throws MeePoException {
                        String json = null;
                        try {
                            // The body is read into a string before the status check, so even an
                            // error response body is consumed first.
                            json = MeePoRequestUtil.getInputStreamToString(response.body);
                            System.out.println(json);
                        } catch (IOException ex) {
                            throw new MeePoException.NetworkIO(ex);
                        }
                        // The status is checked after the body was read into json.
                        if (response.statusCode != 200){
                            throw MeePoRequestUtil.unexpectedStatus(response);
                        }
                        // The JSON string is mapped to a PanMeta array with JSONMapper, not with
                        // the SDK's JsonReader classes.
                        return (PanMeta[])JSONMapper.getBean(json,PanMeta[].class);
                    }
                });
    }

    // 从回收站恢复文件或文件夹
    public PanMeta trashesRestore(String groupId, String root, String fileId, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;

        // build the URL
        host = this.host.api;
        // Restores by file_id rather than by path, through the version 1 account path for root.
        apiPath = "1/account/files/restore/"+root;
        params = new String[]{
                "token", token,
                "file_id", fileId
        };
        return doPost(host, apiPath, params, null, null, new MeePoRequestUtil.ResponseHandler<PanMeta>() {
            @Override
            public PanMeta handle(HttpRequestor.Response response)
                    throws MeePoException {
                // Checks the status before reading the body, then maps the text to PanMeta.
                if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                String json = null;
                PanMeta result = null;
                try {
                    json = MeePoRequestUtil.getInputStreamToString(response.body);
                    result = (PanMeta) JSONMapper.getBean(json,PanMeta.class);
                } catch (IOException ex) {
                    throw new MeePoException.NetworkIO(ex);
                }
                return result;
            }
        });
    }

    public MeePoFilesComment filesComment(String groupId, String root, String path, String text, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] parameters;
        java.util.ArrayList<HttpRequestor.Header> headers;
        String body;

        // build the URL
        host = this.host.api;
        // Comments are added with POST on the comment sub-path; the text travels in the JSON body.
        apiPath = "0/groups/" + groupId + "/roots/" + root +
                "/files/" + getEncodeURL(path) + "/comment";
        headers = new java.util.ArrayList<HttpRequestor.Header>();
        headers.add(new HttpRequestor.Header("Content-Type", "application/json"));
        headers.add(new HttpRequestor.Header("Accept", "application/json"));
        parameters = new String[]{
                "token", token
        };

        // build the body
        body = new JsonBuilder()
                .addString("text", text)
                .makeJsonString();

        return doPost(host, apiPath, parameters, headers, body,
                new MeePoRequestUtil.ResponseHandler<MeePoFilesComment>() {
                    @Override
                    public MeePoFilesComment handle(HttpRequestor.Response response)
                            throws MeePoException
                    {
                        // On 200 the body is the created comment.
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoFilesComment.Reader, response.body);
                    }
                });
    }

    public MeePoFilesComments filesCommentsList(String groupId, String root, String path, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;

        // build the URL
        host = this.host.api;
        // Lists all comments for the encoded file path in one GET.
        apiPath = "0/groups/" + groupId + "/roots/" + root + "/files/" + getEncodeURL(path) + "/comments";
        params = new String[]{
                "token", token
        };

        return doGet(host, apiPath, params, null,
                new MeePoRequestUtil.ResponseHandler<MeePoFilesComments>() {
                    @Override
                    public MeePoFilesComments handle(HttpRequestor.Response response)
                            throws MeePoException {
                        // The reply is read with MeePoFilesComments.Reader.
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoFilesComments.Reader, response.body);
                    }
                });
    }

    public MeePoFilesComment filesCommentsDelete(String groupId, String root, String path, String commentId, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;
        java.util.ArrayList<HttpRequestor.Header> headers;

        // build the URL
        host = this.host.api;
        // commentId is appended after the encoded file path without encoding.
        apiPath = "0/groups/" + groupId + "/roots/" + root + "/files/" + getEncodeURL(path) + "/comments/" + commentId;
        params = new String[]{
                "token", token
        };

        headers = new java.util.ArrayList<HttpRequestor.Header>();
        headers.add(new HttpRequestor.Header("Content-Type", "application/json"));
        headers.add(new HttpRequestor.Header("Accept", "application/json"));

        // Sent as DELETE; the reply is the deleted comment.
        return doDelete(host, apiPath, params, null,
                new MeePoRequestUtil.ResponseHandler<MeePoFilesComment>() {
            @Override
            public MeePoFilesComment handle(HttpRequestor.Response response)
                    throws MeePoException {
                if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                return MeePoRequestUtil.readJsonFromResponse(
                        MeePoFilesComment.Reader, response.body);
            }
        });
    }

    public MeePoAccess filesAccessUpdate(String groupId, String root, String path,
                                         boolean readableToOwner, boolean readableToOthers,
                                         boolean writableToOwners, boolean writableToOthers,
                                         boolean deletableToOwners, boolean deletableToOthers, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] parameters;
        java.util.ArrayList<HttpRequestor.Header> headers;
        String body;

        // build the URL
        host = this.host.api;
        // Access rights are changed with POST on access/update, all six flags going in the JSON
        // body.
        apiPath = "0/groups/" + groupId + "/roots/" + root +
                "/files/" + getEncodeURL(path) + "/access/update";
        headers = new java.util.ArrayList<HttpRequestor.Header>();
        headers.add(new HttpRequestor.Header("Content-Type", "application/json"));
        headers.add(new HttpRequestor.Header("Accept", "application/json"));
        parameters = new String[]{
                "token", token
        };

        // build the body
        body = new JsonBuilder()
                .addBoolean("readable_to_owner", readableToOwner)
                .addBoolean("readable_to_others", readableToOthers)
                .addBoolean("writable_to_owner", writableToOwners)
                .addBoolean("writable_to_others", writableToOthers)
                .addBoolean("deletable_to_owner", deletableToOwners)
                .addBoolean("deletable_to_others", deletableToOthers)
                .makeJsonString();

        return doPost(host, apiPath, parameters, headers, body,
                new MeePoRequestUtil.ResponseHandler<MeePoAccess>() {
            @Override
            public MeePoAccess handle(HttpRequestor.Response response)
                    throws MeePoException
            {
                // On 200 the body is the updated access record.
                if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                return MeePoRequestUtil.readJsonFromResponse(
                        MeePoAccess.Reader, response.body);
            }
        });
    }

    public MeePoAccess filesAccessGet(String groupId, String root, String path, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;

        // build the URL
        host = this.host.api;
        // Reads the current access flags for the file with GET on the access sub-path.
        apiPath = "0/groups/" + groupId + "/roots/" + root + "/files/" + getEncodeURL(path) + "/access";
        params = new String[]{
                "token", token
        };

        return doGet(host, apiPath, params, null,
                new MeePoRequestUtil.ResponseHandler<MeePoAccess>() {
                    @Override
                    public MeePoAccess handle(HttpRequestor.Response response)
                            throws MeePoException {
                        // The reply is read with MeePoAccess.Reader.
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        return MeePoRequestUtil.readJsonFromResponse(
                                MeePoAccess.Reader, response.body);
                    }
                });

    }

// Utilities ---------------------------------------------------------------------

    private <T> T doDelete(
            String host, String path,
            String[] params, java.util.ArrayList<HttpRequestor.Header> headers,
            MeePoRequestUtil.ResponseHandler<T> handler)
            throws MeePoException
    {
        // Thin wrapper that adds this client's requestConfig.
        return MeePoRequestUtil.doDelete(requestConfig, host, path, params, headers, handler);
    }

    private <T> T doGet(
            String host, String path,
            String[] params, java.util.ArrayList<HttpRequestor.Header> headers,
            MeePoRequestUtil.ResponseHandler<T> handler)
            throws MeePoException
    {
        // Adds requestConfig; the handler decides how the response is checked and decoded.
        return MeePoRequestUtil.doGet(requestConfig, host, path, params, headers, handler);
    }

    private <T> T doPost(
            String host, String path,
            String[] params, java.util.ArrayList<HttpRequestor.Header> headers, String body,
            MeePoRequestUtil.ResponseHandler<T> handler)
            throws MeePoException
    {
        // MeePoRequestUtil.doPost takes body before headers, the reverse of this wrapper's
        // parameter order, so arguments are reordered here.
        return MeePoRequestUtil.doPost(requestConfig, host, path, params, body, headers, handler);
    }

    ///////////////////////////////////////////////////////////////
    //
    // Private types
    //

    public abstract static class Uploader
    {
        /**
         * The usage shown in this class is: write everything to the stream from getBody, call
         * finish once to get the metadata, or abort; close afterwards releases anything still
         * open.
         */
        public abstract OutputStream getBody();
        public abstract void abort();
        public abstract void close();
        public abstract MeePoMeta finish()
                throws MeePoException;
    }

    //umtToken is the oauth token
    public MeePoOAuth loginByToken(String umtToken)throws MeePoException {
        String host;
        String apiPath;
        String[] param;
        java.util.ArrayList<HttpRequestor.Header> headers;

        // build the URL
        host = this.host.api;
        // Exchanges an OAuth access token for a session through the version 1 login path.
        apiPath = "1/loginbytoken";
        // link_name and device are fixed to web_proxy and WEB for every call.
        param = new String[]{
                "access_token", umtToken,
                "link_name", "web_proxy",
                "device", "WEB"
        };

        headers = new java.util.ArrayList<HttpRequestor.Header>();
        headers.add(new HttpRequestor.Header("Content-Type", "application/json"));
        headers.add(new HttpRequestor.Header("Accept", "application/json"));

        return doPost(host, apiPath, param, headers, null, new MeePoRequestUtil.ResponseHandler<MeePoOAuth>() {
            @Override
            public MeePoOAuth handle(HttpRequestor.Response response)
                    throws MeePoException {
                // On 200 the body is decoded as MeePoOAuth.
                if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                return MeePoRequestUtil.readJsonFromResponse(
                        MeePoOAuth.Reader, response.body);
            }
        });
    }

    //group admin
    public MeePoUsage updateQuota(String groupId, long quota, String token) throws MeePoException {
        String host = this.host.api;
        // Admin path for a group's quota; groupId is inserted unencoded.
        String apiPath = "0/admin_groups/"+groupId+"/quota";
        // The quota is sent as a decimal string next to the token; no body is sent.
        String[] param = new String[]{
                "quota", quota + "",
                "token",token,
        };

        java.util.ArrayList<HttpRequestor.Header> headers = new java.util.ArrayList<HttpRequestor.Header>();
        headers.add(new HttpRequestor.Header("Content-Type", "application/json"));
        headers.add(new HttpRequestor.Header("Accept", "application/json"));

        return doPost(host, apiPath, param, headers, null, new MeePoRequestUtil.ResponseHandler<MeePoUsage>() {
            @Override
            public MeePoUsage handle(HttpRequestor.Response response) throws MeePoException {
                // On 200 the reply is the group's usage, decoded with MeePoUsage.Reader.
                if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                return MeePoRequestUtil.readJsonFromResponse(
                        MeePoUsage.Reader, response.body);
            }
        });
    }

    //Search the files, keeping only the newest version of each file id
    //path  文件夹path
    //query 关键字
    //limit Number of results to return
    public PanQueryResult[] filesSearch(String groupId, String root, String path, String query,
                                             int limit, String token)throws MeePoException {
        String host;
        String apiPath;
        String[] params;

        // build the URL
        host = this.host.api;
        // Version 1 search path for the group, with root and the encoded folder path as its last
        // segments.
        apiPath = "1/groups/" + groupId + "/files/search/"+root+"/"+getEncodeURL(path);
        params = new String[]{
                "token", token,
                "query",query,
                "limit",limit+""
        };

        return doGet(host, apiPath, params, null,
                new MeePoRequestUtil.ResponseHandler<PanQueryResult[]>() {
                    @Override
                    public PanQueryResult[] handle(HttpRequestor.Response response)
                            throws MeePoException {
                        // Checks the status before reading the body into a string for JSONMapper.
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        String json = null;
                        try {
                            json = MeePoRequestUtil.getInputStreamToString(response.body);
                        } catch (IOException ex) {
                            throw new MeePoException.NetworkIO(ex);
                        }
                        // Maps the raw array, which may hold several versions of the same file id.
                        PanQueryResult[] result = (PanQueryResult[]) JSONMapper.getBean(json, PanQueryResult[].class);
                        // A LinkedHashMap keeps the order in which each file id first appeared;
                        // putting a new value for an existing key does not change that order.
                        LinkedHashMap<String,PanQueryResult> map = new LinkedHashMap<String,PanQueryResult>();
                        for(PanQueryResult r: result){
                            String key = r.getFile_id();
                            PanQueryResult kept = map.get(key);
                            if(kept == null){
                                map.put(key,r);
                            }else{
                                // Replaces the kept entry only for a strictly higher version, so
                                // on a tie the earlier entry stays; for example, [A v1, B v2, A
                                // v3] gives A v3 then B v2.
                                if(kept.getVersion() < r.getVersion()){
                                    map.put(key,r);
                                }
                            }
                        }
                        // Copies the surviving entries, one per file id, into a new array in
                        // first-seen order.
                        PanQueryResult[] lastResult = new PanQueryResult[map.size()];
                        map.values().toArray(lastResult);
                        return lastResult;
                    }
                });
    }

    // admin_group
    public PanAdminUserList getGroupList(String rootToken, int offset)throws MeePoException {
        String host = this.host.api;
        // Admin listing of users on the version 1 admin path.
        String apiPath = "admin_1/users";
        // The page size is fixed at 10000; only the starting offset comes from the caller.
        String[] param = new String[]{
                "token",rootToken,
                "offset",offset+"",
                "limit","10000",
        };

        java.util.ArrayList<HttpRequestor.Header> headers = new java.util.ArrayList<HttpRequestor.Header>();
        headers.add(new HttpRequestor.Header("Content-Type", "application/json"));
        headers.add(new HttpRequestor.Header("Accept", "application/json"));

        return doGet(host, apiPath, param, null,
                new MeePoRequestUtil.ResponseHandler<PanAdminUserList>() {
                    @Override
                    public PanAdminUserList handle(HttpRequestor.Response response) throws MeePoException {
                        // On 200 the body text is mapped to PanAdminUserList.
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        String json = null;
                        try {
                            json = MeePoRequestUtil.getInputStreamToString(response.body);
                        } catch (IOException ex) {
                            throw new MeePoException.NetworkIO(ex);
                        }
                        return (PanAdminUserList) JSONMapper.getBean(json, PanAdminUserList.class);
                    }
                });
    }

    public PanAdminUser getGroupInfo(String userId , String rootToken) throws MeePoException {
        String host = this.host.api;
        // userId is placed in the path unencoded; this lookup is sent as a POST, not a GET.
        String apiPath = "admin_1/users/"+userId+"/info";
        String[] param = new String[]{
                "token",rootToken,
        };
        java.util.ArrayList<HttpRequestor.Header> headers = new java.util.ArrayList<HttpRequestor.Header>();
        headers.add(new HttpRequestor.Header("Content-Type", "application/json"));
        headers.add(new HttpRequestor.Header("Accept", "application/json"));
        return doPost(host,apiPath,param,headers,null,
                new MeePoRequestUtil.ResponseHandler<PanAdminUser>() {
                    @Override
                    public PanAdminUser handle(HttpRequestor.Response response) throws MeePoException {
                        // Checks the status, then maps the body text to PanAdminUser.
                        if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                        String json = null;
                        PanAdminUser result = null;
                        try {
                            json = MeePoRequestUtil.getInputStreamToString(response.body);
                            result = (PanAdminUser)JSONMapper.getBean(json, PanAdminUser.class);
                        } catch (IOException ex) {
                            throw new MeePoException.NetworkIO(ex);
                        }
                        return result;
                    }
                });
    }

    public PanShareInfo shareFile(String root, String path, String password, String timeout, String token)throws MeePoException {
        String host = this.host.api;
        // Builds the version 1 share path from root and the encoded path with String.format.
        String apiPath = String.format("1/account/files/shares/%s/%s",root,getEncodeURL(path));
        // password and timeout are passed as query values exactly as given.
        String[] param = new String[]{
                "token",token,
                "password",password,
                "timeout",timeout
        };

        java.util.ArrayList<HttpRequestor.Header> headers = new java.util.ArrayList<HttpRequestor.Header>();
        headers.add(new HttpRequestor.Header("Content-Type", "application/json"));
        headers.add(new HttpRequestor.Header("Accept", "application/json"));
        return doPost(host, apiPath, param, headers, null, new MeePoRequestUtil.ResponseHandler<PanShareInfo>() {
            @Override
            public PanShareInfo handle(HttpRequestor.Response response) throws MeePoException {
                // On 200 the body is mapped to PanShareInfo.
                if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                String json = null;
                try {
                    json = MeePoRequestUtil.getInputStreamToString(response.body);
                    System.out.println(json);
                    return (PanShareInfo) JSONMapper.getBean(json, PanShareInfo.class);
                } catch (IOException ex) {
                    throw new MeePoException.NetworkIO(ex);
                }
            }
        });
    }

    public PanShareInfo getShareMeta(String shareId)throws MeePoException {
        String host = this.host.api;
        // Needs only the share id: the parameter array is empty, so no token is sent.
        String apiPath = String.format("1/shares/%s/meta",shareId);
        String[] param = new String[]{
        };

        return doGet(host,apiPath,param,null,new MeePoRequestUtil.ResponseHandler<PanShareInfo>() {
            @Override
            public PanShareInfo handle(HttpRequestor.Response response) throws MeePoException {
                // Any status other than 200 throws before the body is read.
                if (response.statusCode != 200)
                {
                    throw MeePoRequestUtil.unexpectedStatus(response);
                }
                String json = null;
                try {
                    json = MeePoRequestUtil.getInputStreamToString(response.body);
                    return (PanShareInfo)JSONMapper.getBean(json,PanShareInfo.class);
                } catch (IOException ex) {
                    throw new MeePoException.NetworkIO(ex);
                }
            }
        });
    }

    public PanMeta getShareContent(String shareId, String shareToken, String password,
                                   OutputStream target)
            throws MeePoException, IOException {
        String host = this.host.api;
        // Share content is fetched from the api host, not the content host used by the other
        // downloads.
        String apiPath = String.format("1/shares/%s", shareId);
        String[] parameters = new String[]{
                "password", password,
                "token", shareToken,
        };

        // Uses startGet so the body stays open for the copy below.
        HttpRequestor.Response response = MeePoRequestUtil.startGet(
                requestConfig, host, apiPath, parameters, null);
        try {
            if (response.statusCode != 200) {
                // error!
                throw MeePoRequestUtil.unexpectedStatus(response);
            }

            // Build up the metadata object
            String metaString = MeePoRequestUtil.getFirstHeader(response, "X-MeePo-Drive-Meta");
            // The metadata comes from the X-MeePo-Drive-Meta header and is mapped with JSONMapper
            // into PanMeta.
            PanMeta metadata = (PanMeta)JSONMapper.getBean(metaString,PanMeta.class);

            ShareDownloader downloader = new ShareDownloader(metadata, response.body);
            // copyBodyAndClose closes response.body whether the copy succeeds or fails; every
            // failure before it closes the body here.
            return downloader.copyBodyAndClose(target);

        } catch (Throwable e){
            IOUtil.closeInput(response.body);
            // The same exception is rethrown after the body is closed, so the caller sees the
            // original failure.
            throw e;
        }
    }

    public PanShareInfo deleteShare(String path, String shareId, String token)throws MeePoException {
        String host = this.host.api;
        // The path segment after shares is fixed to meepo, and only the encoded file path follows
        // it; the share itself is named by share_id.
        String apiPath = String.format("1/account/files/shares/meepo/%s", getEncodeURL(path));
        String[] param = new String[]{
                "share_id",shareId,
                "token", token,
        };
        return doDelete(host,apiPath,param,null,new MeePoRequestUtil.ResponseHandler<PanShareInfo>() {
            @Override
            public PanShareInfo handle(HttpRequestor.Response response) throws MeePoException {
                // On 200 the body is mapped to the removed share's PanShareInfo.
                if (response.statusCode != 200)
                {
                    throw MeePoRequestUtil.unexpectedStatus(response);
                }
                String json = null;
                try {
                    json = MeePoRequestUtil.getInputStreamToString(response.body);
                    return (PanShareInfo)JSONMapper.getBean(json,PanShareInfo.class);
                } catch (IOException ex) {
                    throw new MeePoException.NetworkIO(ex);
                }
            }
        });
    }

    public PanShareInfo[] getFileShareHistory(String path, String token) throws MeePoException{
        // Uses the per-file history path, the group path with the encoded file path appended.
        return queryShareHistory(String.format("1/account/files/shares/meepo/%s", getEncodeURL(path)), token);
    }

    public PanShareInfo[] getGroupShareHistory(String token) throws MeePoException{
        // Uses the same path without a file, giving the history for everything the token can
        // reach.
        return queryShareHistory("1/account/files/shares/meepo", token);
    }

    /**
     * Shared GET for both history calls; it unwraps the shares array from PanShareHistory.
     */
    private PanShareInfo[] queryShareHistory(String apiPath, String token)throws MeePoException
    {
        String host = this.host.api;
        String[] param = new String[]{
                "token", token,
        };
        PanShareHistory list = doGet(host,apiPath,param,null,new MeePoRequestUtil.ResponseHandler<PanShareHistory>() {
            @Override
            public PanShareHistory handle(HttpRequestor.Response response) throws MeePoException {
                // Checks the status, then maps the body text to PanShareHistory.
                if (response.statusCode != 200) throw MeePoRequestUtil.unexpectedStatus(response);
                String json = null;
                try {
                    json = MeePoRequestUtil.getInputStreamToString(response.body);
                    System.out.println(json);
                    return (PanShareHistory)JSONMapper.getBean(json, PanShareHistory.class);
                } catch (IOException ex) {throw new MeePoException.NetworkIO(ex);
                }
            }
        });
        // An empty or missing list gives null, never an empty array, so callers must check for
        // null. A failed read throws.
        if(list != null && list.getShares() != null && list.getShares().length != 0){
            return list.getShares();
        }
        return null;
    }


    public PanMeta copy(String groupId, String root, String token, String srcPath, String toPath) throws MeePoException{
        String host = this.host.api;
        // The source path is encoded into the URL after groupId and root, while the destination
        // to_path is a query value.
        String apiPath = String.format("1/groups/%s/files/copy/%s/%s",groupId, root, getEncodeURL(srcPath));

        String[] param = new String[]{
                "token",token,
                "to_path",toPath
        };

        java.util.ArrayList<HttpRequestor.Header> headers = new java.util.ArrayList<HttpRequestor.Header>();
        headers.add(new HttpRequestor.Header("Content-Type", "application/json"));
        headers.add(new HttpRequestor.Header("Accept", "application/json"));
        return doPost(host, apiPath, param, headers, null, new MeePoRequestUtil.ResponseHandler<PanMeta>() {
            @Override
            public PanMeta handle(HttpRequestor.Response response) throws MeePoException {
                // On 200 the body is mapped to the PanMeta of the new copy.
                if (response.statusCode != 200)
                {
                    throw MeePoRequestUtil.unexpectedStatus(response);
                }
                String json = null;
                try {
                    json = MeePoRequestUtil.getInputStreamToString(response.body);
                    return (PanMeta) JSONMapper.getBean(json, PanMeta.class);
                } catch (IOException ex) {throw new MeePoException.NetworkIO(ex);}
            }
        });
    }

    public PanLinkList getLinks(String token) throws MeePoException{
        String host = this.host.api;
        // Lists the account's links from the version 1 account path.
        String apiPath = "1/account/links";
        String[] param = new String[]{
                "token",token
        };
        return doGet(host, apiPath, param, null, new MeePoRequestUtil.ResponseHandler<PanLinkList>() {
            @Override
            public PanLinkList handle(HttpRequestor.Response response) throws MeePoException {
                // Non-200 throws; otherwise the body text is mapped to PanLinkList.
                if (response.statusCode != 200)
                {
                    throw MeePoRequestUtil.unexpectedStatus(response);
                }
                String json = null;
                try {
                    json = MeePoRequestUtil.getInputStreamToString(response.body);
                    return (PanLinkList)JSONMapper.getBean(json, PanLinkList.class);
                } catch (IOException ex) {throw new MeePoException.NetworkIO(ex);}
            }
        });
    }

    public PanShareToken getShareAccessToken(String shareId) throws MeePoException{
        String host = this.host.api;
        // Requests an access token for a share; like getShareMeta, no account token is sent.
        String apiPath = String.format("1/shares/%s/access_token", shareId);

        String[] param = new String[]{};
        return doGet(host,apiPath,param,null,new MeePoRequestUtil.ResponseHandler<PanShareToken>() {
            @Override
            public PanShareToken handle(HttpRequestor.Response response) throws MeePoException {
                // On 200 the body is mapped to PanShareToken, presumably the value getShareContent
                // takes as shareToken.
                if(response.statusCode != 200){
                    throw MeePoRequestUtil.unexpectedStatus(response);
                }
                String json = null;
                try {
                    json = MeePoRequestUtil.getInputStreamToString(response.body);
                    return (PanShareToken) JSONMapper.getBean(json, PanShareToken.class);
                } catch (IOException ex) {throw new MeePoException.NetworkIO(ex);}
            }
        });
    }
}
