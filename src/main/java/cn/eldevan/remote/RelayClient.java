/*
 * Talks to the family relay over HTTP. It pairs with a code to get a token, then asks once a
 * second for this phone's session, and sends accept, ready, screen size, frames and end. Requests
 * run in order on one network thread, except frame, which runs on its caller's thread. Answers are
 * applied on the main thread, which owns the state fields and calls the listener. A 401 or 403
 * while polling clears the stored pairing and stops polling. A session that disappears or changes
 * id stops ScreenShareService.
 */
package cn.eldevan.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RelayClient {
    final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Posted on the main handler, it moves to the network thread, and ask posts it again after
     * each answer, which keeps polls one second apart.
     */
    private final Runnable poll = () -> network.execute(this::ask);
    private final SecureSettings settings;
    private volatile String address;
    volatile String token;
    volatile JSONObject session;
    volatile boolean online, sharing, captureAuthorized;
    volatile String message, captureSessionId;
    Runnable listener;

    RelayClient(Context context) { settings = new SecureSettings(context); }

    /**
     * Reloads the saved address and token. With no token nothing is polled, until a successful
     * pair calls this again.
     */
    void start() { address = settings.url(); token = settings.token(); if (token != null) main.post(poll); }

    void pair(String url, String code, String name) {
        network.execute(() -> {
            String error = null;
            // A wrong code gives a 403, whose message comes out through the generic catch; failing
            // to connect at all is an IOException. Only a 200 reply with a token saves anything.
            try { settings.save(url, name, call(url, "pair?code=" + URLEncoder.encode(code, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8"), null).getString("token")); }
            catch (IOException e) { error = "无法连接家庭中继"; } catch (Exception e) { error = e.getMessage(); }
            // The error is copied into a final local so the main-thread lambda can read it.
            String why = error;
            main.post(() -> { message = why; if (why == null) start(); notifyUi(); });
        });
    }

    /**
     * The session is read once because the main thread may replace it. The accept reply is not
     * applied; the next poll reports the new status.
     */
    void accept() { JSONObject asked = session; if (asked != null) send("accept?id=" + asked.optString("id"), null); }

    void end() {
        // The session is cleared here before the request is sent, so the screen stops offering it
        // at once; end is sent only if there was a session.
        JSONObject ended = session; session = null; stopSharing();
        if (ended != null) send("end?id=" + ended.optString("id"), null);
        notifyUi();
    }

    /**
     * sharing becomes true only after the relay answers 200, and only on the main thread.
     */
    void ready(String id, int width, int height) { send("ready?id=" + id + "&width=" + width + "&height=" + height, () -> sharing = true); }

    void screen(int width, int height) { send("screen?id=" + captureSessionId + "&width=" + width + "&height=" + height, null); }

    // On the capture thread: frames are dropped, not queued, while the relay is slow.
    void frame(byte[] jpeg) { if (captureAuthorized) try { call(address, "frame?id=" + captureSessionId, jpeg); } catch (Exception ignored) {} }

    void notifyUi() { if (listener != null) listener.run(); }

    // Asks the relay for this phone's session, then again a second later while the phone stays paired.
    private void ask() {
        JSONObject answer = null; String refused = null;
        // Timeouts, other error statuses and unreadable replies leave answer null. That marks the
        // phone offline but keeps polling.
        try { answer = call(address, "poll", null); } catch (SecurityException e) { refused = e.getMessage(); } catch (Exception ignored) {}
        JSONObject reply = answer; String why = refused;
        main.post(() -> {
            // The return skips the repost, so polling stops until pair succeeds and calls start
            // again.
            if (why != null) { settings.clear(); token = null; online = false; session = null; message = why; stopSharing(); notifyUi(); return; }
            // online is set to whether a reply arrived; when offline, the last known session is
            // kept.
            if (online = reply != null) {
                // A session that is gone or replaced was ended by the family side.
                JSONObject was = session; session = reply.optJSONObject("session");
                if (was != null && (session == null || !was.optString("id").equals(session.optString("id")))) stopSharing();
            }
            // With the relay unreachable, each round takes up to the 5 s connect timeout plus this
            // 1 s delay.
            notifyUi(); main.postDelayed(poll, 1000);
        });
    }

    private void stopSharing() { FamilyApplication app = FamilyApplication.get(); app.stopService(new Intent(app, ScreenShareService.class)); }

    private void send(String path, Runnable done) {
        network.execute(() -> { try { call(address, path, null); if (done != null) main.post(() -> { done.run(); notifyUi(); }); } catch (Exception ignored) {} });
    }

    private JSONObject call(String url, String path, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + path).openConnection();
        connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
        if (token != null) connection.setRequestProperty("Token", token);
        if (body != null) { connection.setDoOutput(true); connection.getOutputStream().write(body); }
        int status = connection.getResponseCode();
        // Both refusals are thrown as SecurityException so that ask can tell them apart from other
        // failures.
        if (status == 401) throw new SecurityException("配对已失效，请重新配对");
        if (status == 403) throw new SecurityException("配对码不正确");
        if (status != 200) throw new IllegalStateException("请求被拒绝：" + status);
        // Only the first line is parsed, so each reply must be JSON on a single line.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) { return new JSONObject(in.readLine()); }
    }
}
