/*
 * Runs WSBoxNetService under Robolectric against a BoxServer on localhost, which the service
 * reaches through the "boxnet" api_url preference. Each test sends an intent with a request code
 * and extras named under the E prefix, waits until the service stops itself for that start id, and
 * reads the first broadcast it sent back. signIn() logs in with request 1000 before every test and
 * keeps the token pair, which request() puts into each later intent. A test that changes access or
 * refresh therefore sends other tokens.
 */
package com.privenex.filemanager.webstorage.boxnet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;

import com.privenex.filemanager.webstorage.parcel.FileInfoParcel;

import box.BoxServer;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class WSBoxNetServiceTest {

	private static final String E = "com.privenex.filemanager.webstorage.enterprise.";
	private static final String FILE_INFO = "com.privenex.filemanager.webstroage.enterprise.FILE_INFO";

	private BoxServer box;
	private WSBoxNetService service;
	private List<Intent> sent;
	private int startId;
	private Intent login;
	private String access, refresh, docs;

	@Before
	public void signIn() throws Exception {
		box = new BoxServer("me", "secret");
		// Written before the service is built, since BoxNetServiceOperation reads api_url only in
		// its constructor.
		RuntimeEnvironment.getApplication().getSharedPreferences("boxnet", Context.MODE_PRIVATE).edit().putString("api_url", box.url()).commit();
		service = Robolectric.buildService(WSBoxNetService.class).create().get();
		sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		login = send(1000, "LOGINID", "me", "PASSWORD", "secret");
		access = login.getStringExtra(E + "AUTHTOKEN1");
		refresh = login.getStringExtra(E + "AUTHTOKEN2");
		docs = box.add("0", "docs", null);
	}

	@After
	public void stop() {
		box.stop();
	}

	// a file manager's request, with the signed-in tokens
	private Intent request(int request, Serializable... extras) {
		Intent intent = new Intent().putExtra(E + "REQUEST", request).putExtra(E + "FM_PACKAGE", "fm")
				.putExtra(E + "FM_ACTION", "fm.ANSWER").putExtra(E + "AUTHTOKEN1", access).putExtra(E + "AUTHTOKEN2", refresh);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(E + extras[i], extras[i + 1]);
		return intent;
	}

	// the service's answer, or null for none
	private Intent send(int request, Serializable... extras) throws Exception {
		return send(request(request, extras));
	}

	/**
	 * Calls onStartCommand on the test thread, then polls every 20 ms, up to 500 times, until
	 * stopSelf has been called with this start id; a null intent is not waited for. Only the first
	 * broadcast after the call is returned.
	 */
	private Intent send(Intent intent) throws Exception {
		int before = sent.size();
		service.onStartCommand(intent, 0, ++startId);
		for (int i = 0; i < 500 && intent != null && shadowOf(service).getStopSelfId() != startId; i++)
			Thread.sleep(20);
		return sent.size() > before ? sent.get(before) : null;
	}

	private static int result(Intent answer) {
		return answer.getIntExtra(E + "RESPONSE", -1);
	}

	private Intent ok(int request, Serializable... extras) throws Exception {
		Intent answer = send(request, extras);
		assertEquals(4000, result(answer));
		return answer;
	}

	@Test
	public void signInAnswersAccountAndTokensAndRefusesWrongPassword() throws Exception {
		assertEquals(4000, result(login));
		assertEquals("me", login.getStringExtra(E + "LOGINID"));
		assertEquals(4001, result(send(1000, "LOGINID", "me", "PASSWORD", "wrong")));
	}

	@Test
	public void signOutEndsBothTokens() throws Exception {
		ok(1001);
		// The old tokens fail twice over: the revoked access token gets 401, and BoxServer dropped
		// its refresh token with it, so the refresh fails too and 1009 answers 4001.
		assertEquals(4001, result(send(1009, "FILEID", docs)));
	}

	@Test
	public void listsFolderItems() throws Exception {
		box.add("0", "a.txt", new byte[3]);
		// BoxServer lists children in insertion order, so docs, added in signIn(), comes before
		// a.txt.
		ArrayList<FileInfoParcel> list = ok(1002, "FILEID", "0", "PATH", "/box").getParcelableArrayListExtra(E + "FILE_LIST");
		assertEquals(2, list.size());
		assertTrue(list.get(0).isFolder);
		assertEquals("/box/a.txt", list.get(1).path);
		assertTrue(list.get(1).modified > 0);
	}

	@Test
	public void createsFolderAndRefusesEmptyName() throws Exception {
		FileInfoParcel info = ok(1003, "FILEID", "0", "PATH", "", "PATH2", "new").getParcelableExtra(FILE_INFO);
		assertEquals("0", box.items.get(info.id).parent);
		assertEquals("/new", info.path);
		assertEquals(4001, result(send(1003, "FILEID", "0", "PATH", "", "PATH2", "")));
	}

	@Test
	public void deletesFolderWithItsContentAndFile() throws Exception {
		String inner = box.add(docs, "inner.txt", new byte[1]);
		String file = box.add("0", "a.txt", new byte[1]);
		ok(1004, "FILEID", docs, "ISFOLDER", true);
		assertNull(box.items.get(inner));
		ok(1012, "FILEID", file, "ISFOLDER", false);
		assertNull(box.items.get(file));
	}

	@Test
	public void uploadsNewFileAndNewVersionThenDownloadsIt() throws Exception {
		File local = File.createTempFile("upload", ".txt");
		Files.write(local.toPath(), "first".getBytes());
		FileInfoParcel info = ok(1006, "FILE_PATH", local.getPath(), "TARGETID", "0").getParcelableExtra(FILE_INFO);
		Files.write(local.toPath(), "second".getBytes());
		ok(1006, "FILE_PATH", local.getPath(), "FILEID", info.id, "TARGETID", "0");
		assertEquals(3, box.items.size());	// the root, docs and one file
		ok(1005, "FILEID", info.id, "FILE_PATH", local.getPath() + ".down");
		assertArrayEquals("second".getBytes(), Files.readAllBytes(new File(local.getPath() + ".down").toPath()));
	}

	@Test
	public void renamesAndMoves() throws Exception {
		String file = box.add("0", "a.txt", new byte[1]);
		ok(1007, "FILEID", file, "PATH2", "b.txt", "ISFOLDER", false);
		assertEquals("b.txt", box.items.get(file).name);
		ok(1015, "FILEID", file, "TARGETID", docs, "ISFOLDER", false);
		assertEquals(docs, box.items.get(file).parent);
	}

	@Test
	public void copiesFileAndFolderWithItsContent() throws Exception {
		String file = box.add("0", "a.txt", "abc".getBytes());
		FileInfoParcel copy = ok(1014, "FILEID", file, "TARGETID", docs, "PATH", "/docs", "PATH2", "b.txt").getParcelableExtra(FILE_INFO);
		assertEquals("/docs/b.txt", copy.path);
		assertArrayEquals("abc".getBytes(), box.items.get(copy.id).data);
		// docs now holds b.txt, so listing the copy shows that its content came along. 1014 on a
		// folder id works because the file copy answers 404 first.
		copy = ok(1014, "FILEID", docs, "TARGETID", "0", "PATH2", "docs2").getParcelableExtra(FILE_INFO);
		ArrayList<FileInfoParcel> list = ok(1002, "FILEID", copy.id).getParcelableArrayListExtra(E + "FILE_LIST");
		assertEquals("b.txt", list.get(0).name);
	}

	@Test
	public void tellsEmptyFolderFromFull() throws Exception {
		ok(1009, "FILEID", docs);
		box.add(docs, "a.txt", new byte[1]);
		assertEquals(4001, result(send(1009, "FILEID", docs)));
	}

	@Test
	public void countsPropertiesAtEveryDepth() throws Exception {
		String inner = box.add(docs, "inner", null);
		box.add(docs, "a.txt", new byte[3]);
		box.add(inner, "b.txt", new byte[4]);
		// docs' totals are one subfolder, inner (docs itself is not counted), the files a.txt and
		// b.txt, and 3 + 4 = 7 bytes. ENTRY_NO comes back unchanged.
		Intent answer = ok(1010, "FILEID", docs, "ENTRY_NO", 5);
		assertEquals(1, answer.getIntExtra(E + "FOLDER_COUNT", -1));
		assertEquals(2, answer.getIntExtra(E + "FILE_COUNT", -1));
		assertEquals(7, answer.getLongExtra(E + "SIZE", -1));
		assertEquals(5, answer.getIntExtra(E + "ENTRY_NO", -1));
	}

	@Test
	public void staleAccessTokenIsRefreshedOnce() throws Exception {
		access = "stale";
		// The stale token gets 401, call() refreshes with the real refresh token, and the answer's
		// AUTHTOKEN1 is kept so the second request uses the new token.
		access = ok(1009, "FILEID", docs).getStringExtra(E + "AUTHTOKEN1");
		ok(1009, "FILEID", docs);
	}

	@Test
	public void requestsRunOneAtATimeWithTheirOwnTokens() throws Exception {
		String folder = docs;
		for (int i = 0; i < 30; i++)
			folder = box.add(folder, "f", null);
		// Thirty nested folders keep request 1010 busy; it is started without waiting, then the
		// tokens are changed for request 1009. Start ids are 1 for signIn and 2 and 3 here, so
		// stopSelf id 3 means both ended. sent.get(1) is the 1010 answer, counting all 30 folders
		// with its own tokens, and sent.get(2) is the 1009 answer, refused with "other".
		service.onStartCommand(request(1010, "FILEID", docs), 0, ++startId);
		access = refresh = "other";
		send(1009, "FILEID", docs);
		assertEquals(3, shadowOf(service).getStopSelfId());
		assertEquals(30, sent.get(1).getIntExtra(E + "FOLDER_COUNT", -1));
		assertEquals(4001, result(sent.get(2)));
	}

	@Test
	public void errorAnswers() throws Exception {
		// A null intent still gets an answer, with REQUEST -1 and 4001; the unknown code 1099
		// answers 4001, while 1008 sends no broadcast at all.
		Intent answer = send(null);
		assertEquals(-1, answer.getIntExtra(E + "REQUEST", 0));
		assertEquals(4001, result(answer));
		assertEquals(4001, result(send(1099)));
		assertNull(send(1008));
	}
}
