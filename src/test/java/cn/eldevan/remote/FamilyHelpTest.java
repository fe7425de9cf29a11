/*
 * Drives the app end to end under Robolectric against an in-memory FamilyRelay on a free local
 * port, with the stub key store installed before each test. Each test plays both sides: family()
 * calls the relay as the family app would, while pair, ask, start and share walk the owner's path
 * through MainActivity's buttons, the capture prompt and ScreenShareService. The client works on
 * its own thread over real HTTP, so waitFor alternates running the paused main looper with short
 * real sleeps until a condition holds. The RelayClient under test is the one FamilyApplication
 * created, so its state carries across the steps of a test.
 */
package cn.eldevan.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import stubs.*;

// The app's jobs against the relay stand-in, with the device stand-ins in place.
@RunWith(RobolectricTestRunner.class)
public class FamilyHelpTest {
    final SecureSettings settings = new SecureSettings(RuntimeEnvironment.getApplication());
    /**
     * This is the app's own client, already started in onCreate, not a fresh one.
     */
    final RelayClient relay = FamilyApplication.get().relay;
    FamilyRelay family;
    String url;
    MainActivity activity;
    ServiceController<ScreenShareService> service;

    @Before public void startRelay() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back to build url.
        AndroidKeyStore.install(); family = FamilyRelay.start(0); url = "http://127.0.0.1:" + family.server.getAddress().getPort();
    }

    @After public void stopRelay() { family.server.stop(0); }

    @Test public void pairsWithTheRelaysCodeOnly() {
        // The code plus a trailing 0 never matches, so the relay answers 403. Port 1 has nothing
        // listening, so the connection fails. Neither attempt saves a token.
        family("code"); relay.pair(url, family.code + "0", "手机"); waitFor(() -> "配对码不正确".equals(relay.message));
        relay.pair("http://127.0.0.1:1", family.code, "手机"); waitFor(() -> relay.message.startsWith("无法连接")); assertNull(settings.token());
        pair(); assertEquals(family.token, settings.token()); assertNull(relay.message);
    }

    @Test public void aDeclinedRequestEndsOnTheRelay() {
        // Declining goes through relay.end(), which sends end with the requested session's id.
        pair(); family("help"); waitFor(() -> view("拒绝") != null); view("拒绝").performClick(); endedOnTheRelay();
    }

    @Test public void aSessionEndedByTheFamilyEndsHere() {
        // After the family ends it, poll reports no session, and ask then stops
        // ScreenShareService, which the shadow application records.
        pair(); family("help"); waitFor(() -> relay.session != null); family("end"); waitFor(() -> relay.session == null);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test public void aRefusedTokenEndsThePairing() throws Exception {
        // The relay never issued the token "unknown", so the first poll gets a 401, which clears
        // the saved pairing.
        settings.save(url, "手机", "unknown"); relay.start(); waitFor(() -> relay.message != null); assertNull(settings.token());
    }

    @Test public void grantedCaptureSharesTheSession() {
        // The height comes from the ready request that turned relay.sharing true.
        share(); assertEquals(470, family.height);
        // Checks that the service went to the foreground with an end action as its first
        // notification action.
        assertEquals(41, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("结束帮助", shadowOf(service.get()).getLastForegroundNotification().actions[0].title);
    }

    @Test public void refusedCaptureEndsTheSession() {
        // The refusal message is also shown on the screen.
        pair(); ask(Activity.RESULT_CANCELED); endedOnTheRelay(); assertNotNull(view(relay.message));
    }

    @Test public void aStartForAnotherSessionOrOfflineEndsIt() {
        // First the grant is given for a session id the relay does not know, then a grant arrives
        // while the client thinks it is offline; the test expects ScreenShareService to end the
        // session both times.
        pair(); start(ask(Activity.RESULT_OK).putExtra("sessionId", "other")); endedOnTheRelay();
        Intent grant = ask(Activity.RESULT_OK); relay.online = false; start(grant); endedOnTheRelay();
    }

    /**
     * A larger display than Robolectric's default, so the reported width and frame height differ
     * from the other tests.
     */
    @Config(qualifiers = "w1080dp-h2400dp")
    @Test public void framesOfTheScreenReachTheRelayAtMostEvery125ms() throws Exception {
        share(); assertEquals(648, family.width);
        // Two paints without moving the shadow clock yield one frame, even after 1.5 s of real
        // time, so the limit follows SystemClock rather than wall time.
        Device.paint(activity); Device.paint(activity); Thread.sleep(1500); assertEquals(1, family.frames);
        Bitmap frame = BitmapFactory.decodeByteArray(family.frame, 0, family.frame.length);
        // Decodes the JPEG the relay received and checks its height and one pixel of the painted
        // activity.
        assertEquals(1440, frame.getHeight()); assertTrue(Color.red(frame.getPixel(10, 700)) > 200);
        // Moving the shadow clock forward 125 ms lets the next paint through as a second frame.
        ShadowSystemClock.advanceBy(Duration.ofMillis(125)); Device.paint(activity); waitFor(() -> family.frames == 2);
    }

    @Test public void aDisplaySizeChangeReachesTheRelay() {
        // The new display size should reach the relay through a screen request.
        share(); ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w470dp-h320dp"); waitFor(() -> family.width == 470);
    }

    @Test public void theNotificationsActionEndsSharing() {
        // Replays the intent saved in the notification action's PendingIntent as a second start
        // command to the same service.
        share(); service.withIntent(shadowOf(shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        ended();
    }

    /**
     * Stopping the stub projection calls the service's onStop callback, as the system's UI would.
     */
    @Test public void theProjectionsStopEndsSharing() { share(); Device.projection.stop(); ended(); }

    @Test public void sharingEndsAfterThirtyMinutes() {
        // 29 minutes of main-looper time leave the session running; one more minute should end it.
        share(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertNotNull(relay.session); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); ended();
    }

    /**
     * The relay's status, not the phone's, shows that the session ended.
     */
    void endedOnTheRelay() { waitFor(() -> "ended".equals(family.status)); }

    // What the family member's app does.
    void family(String path) { family.act(path, Map.of("id", String.valueOf(family.id)), null, null); }

    // The owner pairs the phone on its screen with the code that the family side handed out.
    void pair() {
        // setup() runs onCreate and onResume, so the pairing form is on screen; family("code")
        // then issues a fresh code that the relay accepts once.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get(); family("code");
        // In show(), the address and code fields are the first two children of the form, and the
        // name keeps its default.
        ViewGroup form = (ViewGroup) view("配对").getParent();
        ((TextView) form.getChildAt(0)).setText(url); ((TextView) form.getChildAt(1)).setText(family.code); view("配对").performClick();
        // Waits until a poll has succeeded with the new token.
        waitFor(() -> view("已连接家庭中继") != null);
    }

    // A family member asks to help; the owner agrees and answers Android's capture prompt.
    Intent ask(int result) {
        family("help"); waitFor(() -> view("同意") != null); view("同意").performClick();
        // The prompt opens only after a poll reports awaiting_capture.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The empty Intent counts as non-null capture data, so the stub manager grants a
        // projection when the result is RESULT_OK.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, new Intent());
        // After a refusal no service was started, so this is null there.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Starts the service with the grant intent, flags 0 and start id 1.
     */
    void start(Intent intent) { service = Robolectric.buildService(ScreenShareService.class, intent).create().startCommand(0, 1); }

    void share() { pair(); start(ask(Activity.RESULT_OK)); waitFor(() -> relay.sharing); }

    // The relay's session ends; once Android destroys the stopped service, so does the capture state.
    void ended() {
        endedOnTheRelay(); assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        // The test expects destroying the service to clear the client's capture state.
        service.destroy(); assertFalse(relay.captureAuthorized || relay.sharing); assertNull(relay.captureSessionId);
    }

    TextView view(String text) {
        ArrayList<View> found = new ArrayList<>(); activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    // Runs the main looper in steps of 100 ms until done.
    static void waitFor(BooleanSupplier done) {
        // At most 300 rounds, about 30 s of looper time. The 5 ms real pause gives the network
        // thread and the relay time to answer.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); LockSupport.parkNanos(5000000);
        }
        // Fails the test if the condition never came true.
        assertTrue(done.getAsBoolean());
    }
}
