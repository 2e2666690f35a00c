/*
 * Serves files from the served map through a loopback HttpServer, points Assets.dwlGames at it and
 * starts the app with a link carrying game 5 and password pw. The tests follow GameScreen's
 * question, myquestion and state fields from the slot question through a chunked download into
 * slot 1 to the final question. They also cover an unreachable server, a slot chosen beforehand
 * and a game number that is not a number. Changed Assets statics are restored after each test.
 */
package com.seltanix.gs1597;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.seltanix.testgame.TestGame;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/** Download of a game into a slot (appType 0) from a loopback server, asked for by an intent. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Original download base, captured so that stop can restore it.
     */
    final String dwlGames = Assets.dwlGames;
    final Map<String, byte[]> served = new HashMap<>();
    HttpServer server;
    Harness h;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which start reads back from the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // Unknown paths get 404 with no body (length -1); known ones send exactly their byte
            // count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // appType 0 selects the downloading build; stop sets it back to 1.
        Assets.appType = 0;
    }

    @After
    public void stop() {
        server.stop(0);
        Assets.appType = 1;
        Assets.dwlGames = dwlGames;
    }

    /** Starts with the query of game 5, password pw; answers the slot question with slot 1. */
    void start(int port) throws Exception {
        Assets.dwlGames = "http://127.0.0.1:" + port + "/g";
        h = new Harness(new Intent(Intent.ACTION_VIEW, Uri.parse("gs1597://open?a=5&b=pw")));
        // A stray slot 1 file that the download has to remove before writing.
        h.write("1_old.txt", new byte[1]);
        h.frames(50);
        assertEquals(2, h.gs.question);
        assertEquals("Slot?", h.gs.myquestion);
        // Answer 1 picks slot 1, as a touch on the first answer would.
        h.gs.answer = 1; // the answer touch
    }

    @Test
    public void intentQueryDownloadsEveryFileIntoChosenSlot() throws Exception {
        // A fixed seed gives repeatable data; at 10000 bytes the image cannot finish within 40 ms,
        // so a partial file can be seen.
        Random random = new Random(5);
        byte[] scr = new byte[10000], snd = new byte[4100];
        random.nextBytes(scr);
        random.nextBytes(snd);
        // Request paths are "/g", the game number, the password, then the file name.
        served.put("/g5/pwscr1.bin", scr);
        served.put("/g5/pwsnd1.bin", snd);
        start(server.getAddress().getPort());
        // slot 1's images, texts and music are served too: the game goes on drawing from them
        StringBuilder list = new StringBuilder("scr1.bin" + Harness.D3 + "snd1.bin");
        // Serves each slot 1 file that Harness wrote, except the stray one, under its name without
        // the "1_" prefix, and adds it to the list.
        for (String name : h.dir.list((folder, name) -> name.startsWith("1_") && !name.equals("1_old.txt"))) {
            served.put("/g5/pw" + name.substring(2), Files.readAllBytes(new File(h.dir, name).toPath()));
            list.append(Harness.D3).append(name.substring(2));
        }
        // gamedwl.txt lists every file to fetch, separated by D3.
        served.put("/g5/pwgamedwl.txt", list.toString().getBytes());
        h.frames(40);
        assertEquals(GameScreen.GameState.Download, h.gs.state);
        assertFalse(new File(h.dir, "1_old.txt").exists()); // the slot is cleaned first
        assertTrue(new File(h.dir, "1_scr1.bin").length() < scr.length); // a chunk per frame
        h.frames(2000);
        assertEquals(4, h.gs.question);
        assertEquals("Done", h.gs.myquestion);
        assertArrayEquals(scr, Files.readAllBytes(new File(h.dir, "1_scr1.bin").toPath()));
        assertArrayEquals(snd, Files.readAllBytes(new File(h.dir, "1_snd1.bin").toPath()));
        assertEquals(1, Assets.InAssets);
        assertEquals(TestGame.de(), Assets.LoadLangData(h.activity, "de")); // read back from the slot
        assertEquals(1, h.gs.havegames);
        assertEquals("1,1,1,1,", h.read("gmsettgs.txt"));
    }

    @Test
    public void unreachableServerEndsInErrorQuestion() throws Exception {
        // Binds and closes a loopback socket to get a port with nothing listening, so the
        // connection fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        start(closed.getLocalPort());
        h.frames(100);
        assertEquals(5, h.gs.question);
        assertEquals("Error", h.gs.myquestion);
        assertEquals(GameScreen.GameState.Menu, h.gs.state);
    }

    @Test
    public void linkForTheChosenSlotOpensTheMenuOnItsQuestion() throws Exception {
        h = new Harness(new Intent(Intent.ACTION_VIEW, Uri.parse("gs1597://open?a=5&b=pw")));
        // Set before any frame, so the link is taken as meant for slot 1 and the overwrite
        // question opens in the menu.
        h.gs.loadslot = 1; // a slot button sent the player to the site; the menu was closed since
        h.frames(50);
        assertEquals("Overwrite? 1?", h.gs.myquestion);
        assertTrue(h.gs.state == GameScreen.GameState.Menu && h.gs.menuopen);
    }

    @Test
    public void queryWithAGameNumberThatIsNotANumberIsIgnored() throws Exception {
        // "x5" is not a number, so the query is ignored and the game keeps running from slot 1.
        h = new Harness(new Intent(Intent.ACTION_VIEW, Uri.parse("gs1597://open?a=x5&b=pw")));
        h.frames(50);
        assertEquals(0, h.gs.question);
        assertEquals(GameScreen.GameState.Running, h.gs.state);
        assertEquals(1, Assets.InAssets);
    }
}
