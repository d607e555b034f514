/*
 * Runs the app's screens on the JVM under Robolectric against a MockWebServer that answers like
 * the eCampus server. setUp makes AsyncTask work run inline and installs a dispatcher that replies
 * by path. Helpers log in, drain recorded requests, press Back and build the main screen. Tests
 * then check recorded requests, toasts, saved preferences and started intents. Tests that need
 * unreachable hostnames send them to the mock server through a JVM-wide proxy, which tearDown
 * restores.
 */
package android.mobile.ais.ecampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.mobile.ais.ecampus.action.ELearning;
import android.mobile.ais.ecampus.model.User;
import android.mobile.ais.ecampus.util.Constants;
import android.mobile.ais.ecampus.util.Preferences;
import android.mobile.ais.umj.R;
import android.mobile.ais.umj.SplashActivity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EcampusTest {

    /**
     * As a JUnit rule the server starts before each test and shuts down after it, so each test
     * gets a fresh port and request queue.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    /**
     * Read once, before any test replaces it, so tearDown can restore the JVM-wide default that
     * proxyToServer changes.
     */
    static final ProxySelector DEFAULT_PROXY = ProxySelector.getDefault();

    Context context = RuntimeEnvironment.getApplication();
    Preferences pref = new Preferences();
    String site;

    @Before
    public void setUp() {
        // Background work now runs on the calling thread inside execute(). onPostExecute is still
        // posted to the paused main looper, which is why tests call idle() after a click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        site = server.url("/site").toString();
        // Rules are checked in order, so the specific login paths must come before the generic
        // /masuk/ rule. Every other path, including index.jsp, icons and the save paths, gets a
        // 200 with the text Berhasil disimpan.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // A client sends CONNECT to tunnel HTTPS through a proxy. Refusing it lets
                // serverSetupKeepsTheSecureScheme see the tunnel request without any TLS.
                if (request.getMethod().equals("CONNECT")) return new MockResponse().setResponseCode(403);
                if (path.endsWith("/masuk/andi/rahasia")) {
                    // info10 holds the menu list as a JSON array inside a JSON string, hence the
                    // double escaping. The entries mix relative and absolute icon and page values,
                    // group 3 has no url, entry 2 has no parent, and entry 4 sits under parent 3.
                    return new MockResponse().setBody("{\"info1\":\"Andi\",\"info5\":\"andi@kampus.example,andi@mail.example\","
                            + "\"info6\":\"" + site + "/andi.png\",\"info10\":\"["
                            + "{\\\"kode\\\":1,\\\"nama\\\":\\\"E-Learning\\\",\\\"icon\\\":\\\"/1.png\\\",\\\"url\\\":\\\"/e.html\\\",\\\"parent\\\":0},"
                            + "{\\\"kode\\\":2,\\\"nama\\\":\\\"Pengumuman\\\",\\\"icon\\\":\\\"/2.png\\\",\\\"url\\\":\\\"" + site + "/p.html\\\"},"
                            + "{\\\"kode\\\":3,\\\"nama\\\":\\\"Akademik\\\",\\\"icon\\\":\\\"/3.png\\\",\\\"parent\\\":0},"
                            + "{\\\"kode\\\":4,\\\"nama\\\":\\\"Jadwal\\\",\\\"icon\\\":\\\"" + site + "/4.png\\\",\\\"url\\\":\\\"/j.html\\\",\\\"parent\\\":3}]\"}");
                }
                // The socket closes once the request is read, so the client fails with an I/O
                // error.
                if (path.endsWith("/masuk/andi/putus")) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                if (path.endsWith("/masuk/andi/html")) return new MockResponse().setBody("<html><body>eCampus</body></html>");
                if (path.contains("/masuk/")) return new MockResponse().setBody("Login gagal dilakukan");
                return new MockResponse().setBody("Berhasil disimpan");
            }
        });
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(DEFAULT_PROXY);
    }

    // Sends every request, whatever its host, to the test's server.
    void proxyToServer() {
        // Clients that set no proxy of their own use this default selector. Even requests to the
        // app's built-in server name therefore arrive here as plain HTTP, with the full URL in the
        // request line.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(server.getHostName(), server.getPort())));
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent next(Activity activity) {
        // Returns and removes the next intent the activity started, or null if it started none, so
        // each call sees a later one.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The server is saved before the screen is built, so the login request goes to the mock
     * server. The activity is returned so callers can read the intent it started.
     */
    LoginActivity login(String username, String password) {
        pref.setServer(context, site);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.editTextUsername.setText(username);
        activity.editTextPassword.setText(password);
        activity.buttonLogin.performClick();
        idle();
        return activity;
    }

    String lastPath() throws InterruptedException {
        String path = null;
        // A zero timeout polls without waiting and gives null once the queue is empty. This loop
        // therefore drains every recorded request and returns the last path, or null; later calls
        // see only newer requests.
        for (RecordedRequest request; (request = server.takeRequest(0, TimeUnit.SECONDS)) != null; ) path = request.getPath();
        return path;
    }

    WebView webView(MainActivity main) {
        return (WebView) main.findViewById(R.id.webView);
    }

    void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Path of the last request the drawer's background task made before the main looper ran; the
     * drawer test expects the profile photo.
     */
    String fetchedBeforeMainThreadRan;

    // The main screen loads its drawer on a thread of its own, as on a device.
    MainActivity main() throws InterruptedException {
        // Logging in first yields the intent that carries the parsed user into MainActivity.
        Intent intent = next(login("andi", "rahasia"));
        List<Runnable> loadIcons = new ArrayList<>();
        // Tasks are collected instead of run, so setup returns with the drawer's work still
        // pending.
        ShadowPausedAsyncTask.overrideExecutor(loadIcons::add);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Only the first queued task runs, on a real thread that is joined. If setup queued none,
        // get(0) throws and the test fails.
        Thread thread = new Thread(loadIcons.get(0));
        thread.start();
        thread.join();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        fetchedBeforeMainThreadRan = lastPath();
        idle();
        return main;
    }

    @Test
    public void startWithoutServerChecksTheDefaultOne() throws Exception {
        proxyToServer();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        assertEquals("GET http://portal.example/site/index.jsp HTTP/1.1", server.takeRequest().getRequestLine());
        assertEquals("http://portal.example/site", pref.getServer(context));
        assertEquals(LoginActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void startWithServerOpensLoginOrSignsInAgain() throws Exception {
        pref.setServer(context, site);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), next(splash).getComponent().getClassName());

        pref.setUserNamePassword(context, "andi", "rahasia");
        pref.setLogin(context, true);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        assertEquals("/site/resources/elearning/masuk/andi/rahasia", server.takeRequest().getPath());
        Intent main = next(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Andi", ((User) main.getParcelableExtra(Constants.KEY_USER)).getNama());
    }

    @Test
    public void failedSignInAgainStaysOnSplash() throws Exception {
        pref.setServer(context, site);
        pref.setLogin(context, true);
        for (String password : new String[]{"salah#1", "putus", "html"}) {
            ShadowToast.reset();
            pref.setUserNamePassword(context, "andi", password);
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            idle();
            assertEquals("Proses gagal dilakukan", ShadowToast.getTextOfLatestToast());
            assertNull(next(splash));
        }
        assertEquals("/site/resources/elearning/masuk/andi/salah%231", server.takeRequest().getPath());
    }

    @Test
    public void serverSetupSavesTheCheckedServer() throws Exception {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        startup.editTextServer.setText(site.replace("http://", ""));
        startup.buttonOk.performClick();
        idle();
        assertEquals("/site/index.jsp", server.takeRequest().getPath());
        assertEquals(site, pref.getServer(context));
        assertEquals(LoginActivity.class.getName(), next(startup).getComponent().getClassName());
    }

    @Test
    public void serverSetupKeepsTheSecureScheme() throws Exception {
        proxyToServer();
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        startup.editTextServer.setText("https://portal.example/site");
        startup.buttonOk.performClick();
        idle();
        // Through the proxy, an https server is reached by a CONNECT tunnel to port 443, which
        // shows the scheme was not replaced with http.
        assertEquals("CONNECT portal.example:443 HTTP/1.1", server.takeRequest().getRequestLine());
    }

    @Test
    public void serverSetupRefusesEmptyOrUnreachableServer() throws Exception {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        startup.buttonOk.performClick();
        assertEquals("Harap isi kolom Server", ShadowToast.getTextOfLatestToast());

        // Starting and then shutting down a server leaves a URL whose port has nothing listening,
        // so the check fails to connect.
        MockWebServer closed = new MockWebServer();
        closed.start();
        closed.shutdown();
        startup.editTextServer.setText(closed.url("/site").toString());
        startup.buttonOk.performClick();
        idle();
        assertEquals("Server salah, harap periksa kembali", ShadowToast.getTextOfLatestToast());
        assertNull(pref.getServer(context));
        assertNull(next(startup));
    }

    @Test
    public void loginSendsCredentialsAndOpensMainScreen() throws Exception {
        Intent main = next(login("andi", "rahasia"));
        assertEquals("/site/resources/elearning/masuk/andi/rahasia", server.takeRequest().getPath());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(pref.getLogin(context));
        assertEquals("andi", pref.getUserNamePassword(context)[0]);
    }

    @Test
    public void refusedOrFailedLoginShowsFailure() {
        for (String password : new String[]{"salah", "putus", "html"}) {
            ShadowToast.reset();
            LoginActivity activity = login("andi", password);
            assertEquals("Proses gagal dilakukan", ShadowToast.getTextOfLatestToast());
            assertNull(next(activity));
            assertFalse(pref.getLogin(context));
        }
    }

    @Test
    public void mainScreenShowsServerMenusAndPages() throws Exception {
        MainActivity main = main();
        // The last request of the drawer's background task was the profile photo.
        assertEquals("/site/andi.png", fetchedBeforeMainThreadRan);
        Menu menu = main.navigationView.getMenu();
        // Menu item ids equal the menu codes, and group 3 holds entry 4 in its submenu. The header
        // shows only the first of the comma-separated e-mail addresses.
        assertNotNull(menu.findItem(1).getIcon());
        assertEquals("Jadwal", menu.findItem(3).getSubMenu().findItem(4).getTitle().toString());
        View header = main.navigationView.getHeaderView(0);
        assertEquals("Andi", ((TextView) header.findViewById(R.id.username_info)).getText().toString());
        assertEquals("andi@kampus.example", ((TextView) header.findViewById(R.id.textViewEmail)).getText().toString());
        assertNotNull(((ImageView) header.findViewById(R.id.imageViewProfile)).getDrawable());
        // The first entry opens by default, with its relative page URL resolved against the saved
        // server.
        assertEquals("E-Learning", main.getSupportActionBar().getTitle());
        assertEquals(site + "/e.html", webView(main).getUrl());

        menu.performIdentifierAction(2, 0);
        idle();
        assertEquals("Pengumuman", main.getSupportActionBar().getTitle());
        WebView page = webView(main);
        assertEquals(site + "/p.html", page.getUrl());
        // Two history entries let the WebView go back once: the first Back steps back in the page,
        // the second finishes the activity.
        shadowOf(page).pushEntryToHistory(site + "/p.html");
        shadowOf(page).pushEntryToHistory(site + "/j.html");
        back(main);
        assertEquals(site + "/p.html", page.getUrl());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutClearsLoginAndOpensLogin() throws Exception {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_logout);
        assertFalse(pref.getLogin(context));
        assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void pageAttendanceIsSavedAtTheServer() throws Exception {
        MainActivity main = main();
        ((ELearning) shadowOf(webView(main)).getJavascriptInterface("Android")).absen("3");
        // Built from the intent that the page call made MainActivity start. The button then saves
        // attendance for meeting 3 and toasts the dispatcher's reply.
        AbsenPertemnuanActivity absen = Robolectric.buildActivity(AbsenPertemnuanActivity.class, next(main)).setup().get();
        absen.findViewById(R.id.buttonAbsen).performClick();
        idle();
        assertEquals("/site/resources/elearning/simpan_absen/andi/3", lastPath());
        assertEquals("Berhasil disimpan", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void broadcasterStartsAndStopsLive() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.buttonBroadcaster).performClick();
        LiveVideoBroadcasterActivity live = Robolectric.buildActivity(LiveVideoBroadcasterActivity.class, next(main)).setup().get();
        live.editTextStream.setText("kelas-a");
        live.buttonLive.performClick();
        idle();
        assertEquals("rtmp://live.campus.example/live/kelas-a", live.broadcaster.getUrl());
        assertEquals("/site/resources/elearning/simpan_live/andi/kelas-a", lastPath());
        assertEquals("Berhasil disimpan", ShadowToast.getTextOfLatestToast());

        live.buttonLive.performClick();
        idle();
        assertFalse(live.broadcaster.isPublishing());
        assertEquals("/site/resources/elearning/stop_live/andi/kelas-a", lastPath());
    }

    @Test
    public void playerPlaysTheStream() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.buttonPlayer).performClick();
        LiveVideoPlayerActivity player = Robolectric.buildActivity(LiveVideoPlayerActivity.class, next(main)).setup().get();
        player.editTextStream.setText("kelas-a");
        player.findViewById(R.id.buttonLive).performClick();
        assertEquals("rtmp://live.campus.example/live/kelas-a", player.player.getUrl());
    }

    @Test
    public void emptyStreamNameStartsNothing() {
        // Built with no intent and no login. An empty stream name must neither publish nor send
        // any request.
        LiveVideoBroadcasterActivity live = Robolectric.buildActivity(LiveVideoBroadcasterActivity.class).setup().get();
        live.buttonLive.performClick();
        assertEquals("Harap isi kolom Nama Stream", ShadowToast.getTextOfLatestToast());
        assertFalse(live.broadcaster.isPublishing());
        assertEquals(0, server.getRequestCount());
    }
}
