/*
 * Wraps the Box REST API for a file manager over HttpURLConnection: login() gets an OAuth token
 * pair, after which the public operations list, create, delete, download, upload, rename, move,
 * copy and total items. Every request goes through call(), which adds the bearer token on /2.0
 * paths and refreshes the pair once on a 401. result() and json() map a 2xx answer to 4000 and
 * anything else to 4001, and fill() copies an item's JSON into a FileInfoParcel. login() or
 * setAuthToken() must run before any /2.0 call.
 */
package com.privenex.filemanager.webstorage.boxnet;

import android.content.Context;

import com.privenex.filemanager.webstorage.parcel.FileInfoParcel;

import org.json.*;

import java.io.*;
import java.net.*;
import java.text.*;
import java.util.*;

public class BoxNetServiceOperation {

	private static final String FORM = "application/x-www-form-urlencoded";
	private static final String JSON = "application/json";

	/**
	 * Set once call() has replaced the token pair after a 401; this class never sets it back to
	 * false, so it stays true across later operations until a caller clears it.
	 */
	public boolean isRefresh;

	private String apiUrl;
	private String authToken;
	private String authToken2;
	private String accountId;

	public BoxNetServiceOperation(Context context) {
		apiUrl = context.getSharedPreferences("boxnet", Context.MODE_PRIVATE).getString("api_url", "https://api.box.com");
	}

	public void setAuthToken(String access, String refresh) {
		authToken = access;
		authToken2 = refresh;
	}

	public String getAuthToken() {
		return authToken;
	}

	public String getAuthToken2() {
		return authToken2;
	}

	public String getAccountId() {
		return accountId;
	}

	/**
	 * Gives 4001 when either the password grant or the users/me lookup gets a non-2xx answer.
	 * token() stores the new pair first, so the pair stays set when only the lookup fails.
	 */
	public int login(String id, String password) throws Exception {
		if ( !token("grant_type=password&username=" + URLEncoder.encode(id, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")) )
			return 4001;
		JSONObject user = json(call("GET", "/2.0/users/me", null, null));
		if ( user == null )
			return 4001;
		accountId = user.getString("login");
		return 4000;
	}

	public int logout() throws Exception {
		// Revokes only the access token; a null token makes URLEncoder.encode throw
		// NullPointerException.
		return result(call("POST", "/oauth2/revoke", FORM, bytes("token=" + URLEncoder.encode(authToken, "UTF-8"))));
	}

	public int getFileList(String folderId, String path, ArrayList<FileInfoParcel> list) throws Exception {
		// One request with limit=1000 and no offset, so at most the first 1000 children are
		// listed.
		JSONObject items = items(folderId, 1000);
		if ( items == null )
			return 4001;
		JSONArray entries = items.getJSONArray("entries");
		for ( int i = 0; i < entries.length(); i++ ) {
			FileInfoParcel info = new FileInfoParcel();
			fill(entries.getJSONObject(i), path, info);
			list.add(info);
		}
		return 4000;
	}

	public int createFolder(String parentId, String path, String name, FileInfoParcel info) throws Exception {
		JSONObject folder = new JSONObject().put("name", name).put("parent", new JSONObject().put("id", parentId));
		return fill(json(call("POST", "/2.0/folders", JSON, bytes(folder))), path, info);
	}

	public int delete(String id, String path, boolean isFolder) throws Exception {
		return result(call("DELETE", isFolder ? "/2.0/folders/" + id + "?recursive=true" : "/2.0/files/" + id, null, null));
	}

	public int download(String id, String localPath, long size, String packageName, String action) throws Exception {
		HttpURLConnection conn = call("GET", "/2.0/files/" + id + "/content", null, null);
		if ( result(conn) != 4000 )
			return 4001;
		copy(conn.getInputStream(), new FileOutputStream(localPath));
		return 4000;
	}

	public int upload(String localPath, String path, String fileId, String targetId, FileInfoParcel info,
			String packageName, String action) throws Exception {
		// Builds the multipart/form-data body in memory: an "attributes" part with the JSON name
		// and parent, a "file" part with the raw bytes, then the closing boundary. A null fileId
		// posts a new file to /2.0/files/content; otherwise it posts a new version of that file.
		// entries[0] of the reply fills info.
		File file = new File(localPath);
		String boundary = "boxnet" + System.currentTimeMillis();
		JSONObject attributes = new JSONObject().put("name", file.getName()).put("parent", new JSONObject().put("id", targetId));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"attributes\"\r\n\r\n" + attributes
				+ "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
				+ "\"\r\n\r\n"));
		copy(new FileInputStream(file), body);
		body.write(bytes("\r\n--" + boundary + "--\r\n"));

		JSONObject answer = json(call("POST", fileId == null ? "/2.0/files/content" : "/2.0/files/" + fileId + "/content",
				"multipart/form-data; boundary=" + boundary, body.toByteArray()));
		return fill(answer == null ? null : answer.getJSONArray("entries").getJSONObject(0), path, info);
	}

	public int rename(String id, String newName, boolean isFolder) throws Exception {
		return update(id, isFolder, new JSONObject().put("name", newName));
	}

	public int isEmpty(String folderId, String path) throws Exception {
		// Asks for one entry because only total_count is checked. 4000 means empty, while 4001
		// comes both for a folder with items and for a failed request.
		JSONObject items = items(folderId, 1);
		return items != null && items.getInt("total_count") == 0 ? 4000 : 4001;
	}

	/**
	 * Walks the tree depth first with one getFileList() per folder and adds into property, so the
	 * caller must pass zero counts; folderId itself is not counted. For docs holding a.txt of 3
	 * bytes and a folder inner with b.txt of 4 bytes, this gives 1 folder, 2 files and 7 bytes. A
	 * failing folder returns 4001 with partial totals.
	 */
	public int getProperty(String folderId, int entryNo, FileProperty property) throws Exception {
		property.entryNo = entryNo;
		ArrayList<FileInfoParcel> list = new ArrayList<FileInfoParcel>();
		if ( getFileList(folderId, "", list) != 4000 )
			return 4001;
		for ( FileInfoParcel info : list ) {
			if ( !info.isFolder ) {
				property.fileCount++;
				property.size += info.size;
			} else if ( getProperty(info.id, entryNo, property) != 4000 ) {
				return 4001;
			} else {
				property.folderCount++;
			}
		}
		return 4000;
	}

	public int copy(String id, String targetId, String path, String name, FileInfoParcel info) throws Exception {
		// Tries the id as a file first and, on 404, sends the same body to the folder copy; other
		// failures are not retried and give 4001.
		byte[] body = bytes(new JSONObject().put("parent", new JSONObject().put("id", targetId)).put("name", name));
		HttpURLConnection conn = call("POST", "/2.0/files/" + id + "/copy", JSON, body);
		if ( conn.getResponseCode() == 404 )
			conn = call("POST", "/2.0/folders/" + id + "/copy", JSON, body);
		return fill(json(conn), path, info);
	}

	public int move(String id, String targetId, boolean isFolder) throws Exception {
		return update(id, isFolder, new JSONObject().put("parent", new JSONObject().put("id", targetId)));
	}

	private int update(String id, boolean isFolder, JSONObject change) throws Exception {
		return result(call("PUT", (isFolder ? "/2.0/folders/" : "/2.0/files/") + id, JSON, bytes(change)));
	}

	private JSONObject items(String folderId, int limit) throws Exception {
		return json(call("GET", "/2.0/folders/" + folderId + "/items?limit=" + limit, null, null));
	}

	private boolean token(String form) throws Exception {
		JSONObject token = json(call("POST", "/oauth2/token", FORM, bytes(form)));
		if ( token == null )
			return false;
		setAuthToken(token.getString("access_token"), token.getString("refresh_token"));
		return true;
	}

	// a /2.0 call answered 401 refreshes the token pair once and is repeated once
	private HttpURLConnection call(String method, String path, String type, byte[] body) throws Exception {
		for ( boolean again = false; ; again = true ) {
			HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl + path).openConnection();
			conn.setRequestMethod(method);
			// /oauth2 paths carry no bearer header and never refresh, so token() calling back into
			// call() cannot recurse.
			if ( path.startsWith("/2.0") )
				conn.setRequestProperty("Authorization", "Bearer " + authToken);
			if ( body != null ) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", type);
				// The body is written and closed before getResponseCode(), which sends the request
				// and waits for the answer.
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// If the refresh fails, the original 401 connection is returned, so the caller sees
			// 4001.
			if ( again || conn.getResponseCode() != 401 || !path.startsWith("/2.0")
					|| !token("grant_type=refresh_token&refresh_token=" + URLEncoder.encode(authToken2, "UTF-8")) )
				return conn;
			isRefresh = true;
		}
	}

	private static int result(HttpURLConnection conn) throws IOException {
		return conn.getResponseCode() / 100 == 2 ? 4000 : 4001;
	}

	// the answer's JSON body, or null for a non-2xx answer
	private static JSONObject json(HttpURLConnection conn) throws Exception {
		if ( result(conn) != 4000 )
			return null;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		copy(conn.getInputStream(), body);
		return new JSONObject(body.toString("UTF-8"));
	}

	private static int fill(JSONObject item, String path, FileInfoParcel info) throws Exception {
		if ( item == null )
			return 4001;
		info.id = item.getString("id");
		info.name = item.getString("name");
		// The display path is the parent's path plus the name: "/box" and "a.txt" give
		// "/box/a.txt".
		info.path = path + "/" + info.name;
		info.isFolder = "folder".equals(item.getString("type"));
		info.size = item.optLong("size");
		// A modified_at value the pattern cannot parse throws ParseException and fails the whole
		// operation.
		info.modified = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(item.getString("modified_at")).getTime();
		return 4000;
	}

	private static byte[] bytes(Object text) throws IOException {
		return text.toString().getBytes("UTF-8");
	}

	/**
	 * Closes both streams whatever happens, so callers hand theirs over; the loop ends when read()
	 * returns -1.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for ( int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}
}
