/*
 * Robolectric tests that drive MainActivity and Poll against a local HTTP server, started once per
 * JVM and reached as the JVM's HTTP proxy so the app's fixed hostnames land on it. Before acting,
 * each test fixes what the server will answer: startServer writes the news list and copies
 * pictures into a temp folder, and clock shifts the default time zone to a chosen time of day and
 * writes that date's match. Helpers then open or vote in Poll and run the main looper until
 * Volley's callbacks land. hold pauses a chosen request so the app can be checked while it waits,
 * and votes reads stored votes back through the duplicate_vote endpoint.
 */
package com.solnenex.deshisports.deshisports_v2.Activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.solnenex.deshisports.deshisports_v2.Class.Save;
import com.solnenex.deshisports.deshisports_v2.R;

import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs through its activities, with the stand-in of stubs/server as the HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Shared by all tests; it is null only before the first startServer, so later tests reuse the
     * same server and its in-memory votes.
     */
    static Path data;

    @Before
    public void startServer() throws Exception {
        if (data == null) {
            data = Files.createTempDirectory("api");
            // Picture requests are answered by file name from this folder.
            for (Path picture : Files.newDirectoryStream(Paths.get("stubs/data"), "*.png")) {
                Files.copy(picture, data.resolve(picture.getFileName()));
            }
            Files.write(data.resolve("news.txt"), "First|news_cricket.png\nSecond|news_football.png\n".getBytes());
            int port;
            // Port 0 lets the OS pick a free port; the socket is closed so the server can bind
            // that number next.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            // Called by reflection because ApiServer is in the default package, which a named
            // package cannot import; main returns after starting its accept thread.
            Class.forName("ApiServer").getMethod("main", String[].class).invoke(null, (Object) new String[] {"" + port, "" + data});
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + port);
        }
    }

    /** Sets the default time zone so that it is hour:minute there now; returns that date, with a match on it. */
    static String clock(int hour, int minute) throws Exception {
        long day = 86_400_000L;
        // Milliseconds to add to UTC so local time reads hour:minute, kept in [0, day) by
        // floorMod. Example: UTC 08:00 and target 10:00 give 36,000,000 − 28,800,000 = 7,200,000,
        // a zone of UTC+2.
        long offset = Math.floorMod((hour * 60 + minute) * 60_000L - System.currentTimeMillis(), day);
        // Offsets past 12 hours become negative: target 20:00 at UTC 02:00 gives floorMod 18 h,
        // used as −6 h, which reads 20:00 on the previous day.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Test"));
        // Today's date in the zone just set; matches.txt is overwritten with one match on it,
        // which the server finds only by exact match against the request's Date.
        String date = new SimpleDateFormat("MMM d,EEE").format(new Date());
        Files.write(data.resolve("matches.txt"), (date + "|Tigers|Lions|bangladesh.png|india.png\n").getBytes());
        return date;
    }

    /** Runs the main looper in real time until Volley has delivered what the condition waits for. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of about 20 ms: idle runs the tasks Volley posted to the main looper,
        // and the sleep gives its network threads real time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Holds the first request whose URL has this part, as a slow network would, until the test counts down too. */
    static CountDownLatch hold(String part) {
        // Count 2: the proxy lookup takes one count and spins until the test's own countDown makes
        // zero, so the request thread is blocked before it connects.
        CountDownLatch reply = new CountDownLatch(2);
        ProxySelector proxy = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (uri.toString().contains(part)) {
                    // Once the count is zero, countDown does nothing and the loop exits at once,
                    // so matching requests after the first pass unheld.
                    for (reply.countDown(); reply.getCount() > 0; ) {
                        Thread.onSpinWait();
                    }
                }
                // Each hold wraps whatever selector was default, so selectors from earlier holds
                // stay in the chain beneath this one.
                return proxy.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return reply;
    }

    static void later(int millis) {
        // Runs the tasks due within millis of simulated looper time; no real time passes, so
        // network replies still need waitFor.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starts whichever activity the manifest marks as launcher instead of naming MainActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup().get();
    }

    static Poll loaded(Poll poll) throws InterruptedException {
        waitFor(() -> !poll.progressDialog.isShowing());
        return poll;
    }

    static Poll open(int hour, int minute) throws Exception {
        clock(hour, minute);
        return loaded(Robolectric.buildActivity(Poll.class).setup().get());
    }

    static Poll vote(int hour, int minute, int team) throws Exception {
        Poll poll = open(hour, minute);
        // team 0 clicks no team, to try a vote with nothing picked; otherwise team is a view id
        // such as R.id.team1.
        if (team > 0) {
            poll.findViewById(team).performClick();
        }
        poll.findViewById(R.id.vote).performClick();
        return poll;
    }

    static String votes(String date) throws Exception {
        // Only spaces are encoded by hand; the server URL-decodes and trims the value, and drops
        // quotes around it, before comparing dates.
        URL url = new URL("http://matchpoll.example/API/duplicate_vote.php?date_of_match=" + date.replace(" ", "%20"));
        return new String(url.openStream().readAllBytes());
    }

    static void assertDialogOpensMain(Activity activity, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message + "\nThank You...", shadowOf(dialog).getMessage().toString());
        // The neutral button has to start MainActivity; idle lets posted work run before the
        // started intent is read.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherListsTheNewsInOrder() throws Exception {
        ListView list = launch().findViewById(R.id.news);
        // Two rows, one for each line of news.txt.
        waitFor(() -> list.getChildCount() == 2);
        String[] titles = {"First", "Second"};
        for (int row = 0; row < titles.length; row++) {
            assertEquals(titles[row], ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText());
        }
    }

    @Test
    public void launcherOpensPollWithTheDaysTeams() throws Exception {
        // Set before launch so matches.txt holds today's match by the time Poll asks.
        clock(10, 0);
        Activity main = launch();
        main.findViewById(R.id.poll).performClick();
        // Installed before Poll is built, so its match request is held and the loading dialog can
        // be checked while the reply is outstanding.
        CountDownLatch data = hold("match.php");
        Poll poll = Robolectric.buildActivity(Poll.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(poll.findViewById(R.id.adView) instanceof AdView);
        assertEquals("Loading...", shadowOf(poll.progressDialog).getMessage());
        assertTrue(poll.progressDialog.isShowing());

        // The dialog must still be showing after 3 s of simulated time with the request held; only
        // then is it released.
        later(3000);
        data.countDown();
        loaded(poll);
        assertEquals("Tigers", ((TextView) poll.findViewById(R.id.N_team1)).getText().toString());
        assertEquals("Lions", ((TextView) poll.findViewById(R.id.N_team2)).getText().toString());
        ImageView team1 = poll.findViewById(R.id.team1);
        ImageView team2 = poll.findViewById(R.id.team2);
        // Team pictures arrive after the names; up to 200 rounds of 50 ms simulated and 10 ms real
        // time.
        for (int i = 0; i < 200 && (team1.getDrawable() == null || team2.getDrawable() == null); i++) {
            later(50);
            Thread.sleep(10);
        }
        assertNotNull(team1.getDrawable());
        assertNotNull(team2.getDrawable());
    }

    @Test
    public void pickingATeamWhitensItsPicture() throws Exception {
        Poll poll = open(10, 0);
        ImageView team1 = poll.findViewById(R.id.team1);
        ImageView team2 = poll.findViewById(R.id.team2);
        // Clicks team2, then team1: each click turns the clicked picture white and sets the other
        // back to #37474F.
        for (ImageView[] picked : new ImageView[][] {{team2, team1}, {team1, team2}}) {
            picked[0].performClick();
            assertEquals(Color.WHITE, ((ColorDrawable) picked[0].getBackground()).getColor());
            assertEquals(Color.parseColor("#37474F"), ((ColorDrawable) picked[1].getBackground()).getColor());
        }
    }

    @Test
    public void aNumberVotesOnceADay() throws Exception {
        // The assertion on the stored vote expects this number as C_number.
        Save.setP_number("01700000001");
        CountDownLatch sent = hold("/vote.php");
        Poll lost = vote(10, 0, R.id.team1);
        // Count 1 means the vote request has reached the proxy lookup and is blocked there.
        waitFor(() -> sent.getCount() == 1);
        // Port 1, where nothing listens, makes the released request fail; the old port is restored
        // once the failure has been handled.
        String port = System.setProperty("http.proxyPort", "1");
        sent.countDown();
        waitFor(() -> !lost.progressDialog.isShowing());
        System.setProperty("http.proxyPort", port);
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the progress dialog, so a failed vote opens no result dialog.
        assertSame(lost.progressDialog, ShadowAlertDialog.getLatestAlertDialog());

        // A second Poll on the same day votes for team2; the server's reply begins with Vote
        // recorded.
        Poll poll = vote(10, 0, R.id.team2);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Vote recorded"));
        assertDialogOpensMain(poll, "Your vote is submitted.");
        assertEquals("[{\"C_number\":\"01700000001\",\"date_of_match\":\"" + poll.Date
                + "\",\"Team_name\":\"Lions\",\"Match_time\":\"5:30 PM\"}]", votes(poll.Date));

        // The duplicate check is held through 2 s of simulated time before it may answer.
        CountDownLatch check = hold("duplicate_vote");
        Poll again = vote(10, 0, R.id.team1);
        later(2000);
        check.countDown();
        // Already_Vote becomes 1 once the check found this number's earlier vote.
        waitFor(() -> again.Already_Vote == 1);
        assertDialogOpensMain(again, "Sorry you have already done voting.");
        later(3000);
        // split gives one piece more than the matches of C_number, hence minus one; a single
        // stored vote means the refused vote posted nothing, even 3 s later.
        assertEquals(1, votes(again.Date).split("C_number").length - 1);
    }

    @Test
    public void votingClosesAtHalfPastFive() throws Exception {
        // 12:15 and 17:15 are before voting closes, so voting with no team only shows the toast.
        for (int[] time : new int[][] {{12, 15}, {17, 15}}) {
            // Read first, so the comparison after 5 s shows that no vote was stored.
            String before = votes(clock(time[0], time[1]));
            Poll poll = vote(time[0], time[1], 0);
            assertEquals("Please select a team.", ShadowToast.getTextOfLatestToast());
            later(5000);
            assertEquals(before, votes(poll.Date));
        }
        // 17:45 and 20:00 are after closing, so even with a team picked Poll shows the
        // not-eligible dialog.
        for (int[] time : new int[][] {{17, 45}, {20, 0}}) {
            assertDialogOpensMain(vote(time[0], time[1], R.id.team1), "You are not eligible for voting in this time.");
        }
    }
}
