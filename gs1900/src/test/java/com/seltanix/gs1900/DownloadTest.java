/*
 * Tests the download path of appType 0 against an HttpServer on the loopback address. A VIEW
 * intent carries a game number and a password. The screen asks which slot, the test answers slot
 * 1, and the files listed in gamedwl.txt are fetched into "1_"-prefixed files a chunk at a time.
 * appType and dwlGames are static, so stop() restores both after each test. Other tests cover a
 * refused connection, a link arriving while a slot is already chosen, and a game number that is
 * not a number.
 */
package com.seltanix.gs1900;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.seltanix.testgame.TestGame;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.*;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/** Download of a game into a slot (appType 0), from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The download base as loaded, kept so stop() can put it back after a test replaces it.
     */
    static final String DWL = Assets.dwlGames;
    static final String[] NAMES = {"scr1.jpg", "itm1.png", "snd1.ogg"};
    /**
     * Maps request path to body; any path not in the map is answered with 404.
     */
    final Map<String, byte[]> served = new HashMap<>();
    HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
        Assets.appType = 1;
        Assets.dwlGames = DWL;
    }

    /** Opened with the query of game 5, password pw: which slot? The answer is slot 1. */
    Harness slotQuestion(int port) throws IOException {
        Assets.appType = 0;
        // Requests then arrive as /g5/pw followed by the file name, which is how the served map is
        // keyed.
        Assets.dwlGames = "http://127.0.0.1:" + port + "/g";
        Harness h = new Harness(new Intent(Intent.ACTION_VIEW, Uri.parse("gs1900://open?a=5&b=pw"))).install();
        // 50 ms is enough for the intent to be handled and question 2 to appear.
        h.frames(50);
        assertEquals(2, h.screen.question);
        assertEquals("Slot?", h.screen.myquestion);
        h.screen.answer = 1; // the answer buttons are menu touches (InitSpc(1))
        return h;
    }

    @Test
    public void intentQueryDownloadsEveryFileWholeIntoTheChosenSlot() throws IOException {
        // A fixed seed keeps the bodies reproducible: 10000, 9000 and 8000 bytes.
        Random random = new Random(1900);
        for (int i = 0; i < NAMES.length; i++) {
            byte[] content = new byte[10000 - 1000 * i];
            random.nextBytes(content);
            served.put("/g5/pw" + NAMES[i], content);
        }
        // Port 0 lets the system choose a free port, which the intent's address then uses.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] content = served.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer there is no body.
            exchange.sendResponseHeaders(content == null ? 404 : 200, content == null ? -1 : content.length);
            if (content != null) exchange.getResponseBody().write(content);
            exchange.close();
        });
        server.start();
        Harness h = slotQuestion(server.getAddress().getPort());
        // slot 1's images, texts and music are served too: the game goes on drawing from them
        StringBuilder list = new StringBuilder(String.join(Assets.DIVIDER3, NAMES));
        for (String name : h.activity.getFilesDir().list((folder, name) -> name.startsWith("1_"))) {
            served.put("/g5/pw" + name.substring(2), Files.readAllBytes(h.file(name).toPath()));
            list.append(Assets.DIVIDER3).append(name.substring(2));
        }
        // The list joins the names with DIVIDER3 and is served as gamedwl.txt.
        served.put("/g5/pwgamedwl.txt", list.toString().getBytes());
        // The map is filled before frames run, so the list is there when the download asks for it.
        h.frames(20);
        assertEquals(GameScreen.GameState.Download, h.screen.state);
        h.frames(16);
        long first = h.file("1_" + NAMES[0]).length();
        assertTrue(first > 0 && first < 10000); // a chunk per frame
        // Waits up to 100 frames of 16 ms for the next question. Question 4 is what a finished
        // download brings.
        for (int i = 0; i < 100 && h.screen.question == 0; i++) h.frames(16);

        assertEquals(4, h.screen.question);
        for (String name : NAMES)
            assertArrayEquals(served.get("/g5/pw" + name), Files.readAllBytes(h.file("1_" + name).toPath()));
        assertEquals(1, Assets.InAssets);
        assertEquals(TestGame.de(), Assets.LoadLangData(h.activity, "de")); // read back from the slot
        assertEquals(1, h.screen.havegames);
        // The settings file as the finished download leaves it.
        assertEquals("1,1,1,1,", Assets.LoadSavedGame(h.activity, "gmsettgs.txt"));
    }

    @Test
    public void unreachableServerEndsInErrorQuestion() throws IOException {
        int port;
        // The socket is bound and then closed, so nothing listens on the port and connections are
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        Harness h = slotQuestion(port);
        h.frames(50);
        // The failure brings question 5 and the menu, and no game is counted.
        assertEquals(5, h.screen.question);
        assertEquals(GameScreen.GameState.Menu, h.screen.state);
        assertEquals(0, h.screen.havegames);
    }

    @Test
    public void linkForTheChosenSlotOpensTheMenuOnItsQuestion() throws IOException {
        Assets.appType = 0;
        Harness h = new Harness(new Intent(Intent.ACTION_VIEW, Uri.parse("gs1900://open?a=5&b=pw"))).install();
        h.screen.loadslot = 1; // a slot button sent the player to the site; the menu was closed since
        h.frames(50);
        // With loadslot already set, the intent goes straight to the overwrite question for that
        // slot.
        assertEquals("Overwrite? 1?", h.screen.myquestion);
        assertTrue(h.screen.state == GameScreen.GameState.Menu && h.screen.menuopen);
    }

    @Test
    public void queryWithAGameNumberThatIsNotANumberIsIgnored() throws IOException {
        Assets.appType = 0;
        // "x5" does not parse as a number, so the query is dropped and the game keeps running from
        // the assets slot.
        Harness h = new Harness(new Intent(Intent.ACTION_VIEW, Uri.parse("gs1900://open?a=x5&b=pw"))).install();
        h.frames(50);
        assertEquals(0, h.screen.question);
        assertEquals(GameScreen.GameState.Running, h.screen.state);
        assertEquals(1, Assets.InAssets);
    }
}
