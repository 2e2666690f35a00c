/*
 * Robolectric tests for the download of a game into slot 1 when the app is in appType 0 and is
 * opened by a link whose query is a=5&b=pw. A loopback HttpServer serves a file list and the
 * files. Each test answers the slot question by setting the screen's answer field, as a button
 * would, then steps frames through Harness. It then checks the slot's files, the question number
 * and text, and the saved settings. Assets fields are static, so tearDown puts appType and
 * dwlGames back and stops the server.
 */
package com.seltanix.gs1324;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.seltanix.testgame.TestGame;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** Download of a game into a slot (appType 0) from a loopback server, started by an intent query. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Captured when the test object is built, so tearDown can restore the static value after a
	 * test changes it.
	 */
	final String dwlGames = Assets.dwlGames;
	HttpServer server;
	Harness h;

	@After
	public void tearDown() {
		Assets.appType = 1;
		Assets.dwlGames = dwlGames;
		if (server != null) server.stop(0);
	}

	/** Starts the app with the query "a=5&b=pw" (game 5, password pw) and the server at base. */
	private void start(String base) throws IOException {
		Assets.appType = 0;
		Assets.dwlGames = base;
		h = new Harness(new Intent(Intent.ACTION_VIEW, Uri.parse("gs1324://load?a=5&b=pw"))).play();
		// Before any answer, the query must have led to the slot question.
		assertEquals(2, h.screen.question);
		assertEquals("Slot?", h.screen.myquestion);
		assertEquals("Slot 1", h.screen.answer1);
	}

	/** Serves files under base + "5/pw" on loopback; returns base. */
	private String serve(Map<String, byte[]> files) throws IOException {
		// Port 0 takes any free port, and the server listens on loopback only.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/g/5/pw", exchange -> {
			// substring(7) drops the seven-character context path "/g/5/pw", so a request for
			// "/g/5/pwa.bin" looks up "a.bin".
			byte[] body = files.get(exchange.getRequestURI().getPath().substring(7));
			// Unknown names get a 404 response; a length of -1 means no body is sent.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/g/";
	}

	/**
	 * A seeded Random gives the same bytes on every run, so the downloaded files can be compared
	 * byte for byte.
	 */
	private static byte[] content(int length, int seed) {
		byte[] data = new byte[length];
		new Random(seed).nextBytes(data);
		return data;
	}

	@Test
	public void intentQueryAndSlotAnswerDownloadEveryFileChunkByChunk() throws Exception {
		// Both files are larger than 8192 bytes, so file a must pass through 4096 and 8192 bytes
		// while it grows, which the sizes check below expects.
		byte[] a = content(10000, 7), b = content(9000, 13);
		// Copied into a HashMap because Map.of is immutable and more entries are put below.
		Map<String, byte[]> files = new HashMap<>(Map.of("a.bin", a, "b.bin", b));
		start(serve(files));
		File dir = h.activity.getFilesDir(), fileA = new File(dir, "1_a.bin");
		// slot 1's images, texts and music are served too: the game goes on drawing from them
		StringBuilder list = new StringBuilder("a.bin" + Assets.DIVIDER3 + "b.bin");
		// Slot files carry the prefix "1_"; substring(2) strips it to give the name that is
		// served.
		for (String name : dir.list((folder, name) -> name.startsWith("1_"))) {
			files.put(name.substring(2), Files.readAllBytes(new File(dir, name).toPath()));
			list.append(Assets.DIVIDER3).append(name.substring(2));
		}
		// The list names every file served, joined by DIVIDER3.
		files.put("gamedwl.txt", list.toString().getBytes());
		// A stale slot file, which the download must remove.
		h.write("1_old.bin", new byte[1]);
		h.screen.answer = 1; // the first answer button's job
		Set<Long> sizes = new HashSet<>();
		// Each polled frame records the current length of file a, until the screen reaches
		// question 4.
		assertTrue(h.until(() -> {
			sizes.add(fileA.length());
			return h.screen.question == 4;
		}, 3000));
		assertTrue("sizes " + sizes, sizes.contains(4096L) && sizes.contains(8192L));
		assertArrayEquals(a, Files.readAllBytes(fileA.toPath()));
		assertArrayEquals(b, Files.readAllBytes(new File(dir, "1_b.bin").toPath()));
		assertFalse(new File(dir, "1_old.bin").exists());
		assertEquals("Done", h.screen.myquestion);
		assertEquals(1, Assets.InAssets);
		assertEquals(TestGame.de(), Assets.LoadLangData(h.activity, "de")); // read back from the slot
		assertEquals(1, h.screen.havegames);
		// After a successful download the second settings value follows havegames, which is now 1.
		assertEquals("1,1,1,1,", Assets.LoadSavedGame(h.activity, "gmsettgs.txt"));
	}

	@Test
	public void unreachableServerEndsInQuestionFive() throws Exception {
		// The socket is closed right after its port is read, so the connection to that port is
		// refused.
		int port;
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		start("http://127.0.0.1:" + port + "/g/");
		h.screen.answer = 2;
		h.frames(50);
		assertEquals(5, h.screen.question);
		assertEquals("Error", h.screen.myquestion);
		assertEquals(0, h.screen.havegames);
		// After the failed download the first settings value is 0, as is havegames.
		assertEquals("0,0,1,1,", Assets.LoadSavedGame(h.activity, "gmsettgs.txt"));
	}

	@Test
	public void linkForTheChosenSlotOpensTheMenuOnItsQuestion() throws Exception {
		Assets.appType = 0;
		h = new Harness(new Intent(Intent.ACTION_VIEW, Uri.parse("gs1324://load?a=5&b=pw")));
		// Set before play, so the first frames already see slot 1 as the chosen one.
		h.screen.loadslot = 1; // a slot button sent the player to the site; the menu was closed since
		h.play();
		assertEquals("Overwrite? 1?", h.screen.myquestion);
		assertTrue(h.screen.state == GameScreen.GameState.Menu && h.screen.menuopen);
	}

	@Test
	public void queryWithAGameNumberThatIsNotANumberIsIgnored() throws Exception {
		Assets.appType = 0;
		// The game number "x5" is not a number, so the query leaves the game running with no
		// question.
		h = new Harness(new Intent(Intent.ACTION_VIEW, Uri.parse("gs1324://load?a=x5&b=pw"))).play();
		assertEquals(0, h.screen.question);
		assertEquals(GameScreen.GameState.Running, h.screen.state);
		assertEquals(1, Assets.InAssets);
	}
}
