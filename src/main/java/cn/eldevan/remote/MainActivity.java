/*
 * Builds the owner's screen in code from the state of the shared RelayClient, and redraws it
 * whenever the client notifies. Before pairing it shows fields for the relay address, pairing code
 * and phone name, with a pair button. After pairing it shows the connection status, a choice to
 * accept or decline a requested session, and an end button while sharing. When a session awaits
 * capture, it opens Android's capture prompt. A grant marks the client authorized and starts
 * ScreenShareService with the grant; a refusal ends the session.
 */
package cn.eldevan.remote;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private RelayClient relay;
    private LinearLayout screen;
    private EditText address, code, name;
    private String asked;

    protected void onCreate(Bundle state) {
        super.onCreate(state);
        relay = FamilyApplication.get().relay;
        screen = new LinearLayout(this); screen.setOrientation(LinearLayout.VERTICAL); setContentView(screen);
        // The fields are made once and kept, so show() puts the same views back on each redraw and
        // any typed text survives it.
        address = field(BuildConfig.SERVICE_URL, "家庭中继地址"); code = field("", "配对码"); name = field(new SecureSettings(this).name(), "手机名称");
    }

    /**
     * The listener is set only while the activity is resumed, so the client never redraws a paused
     * screen; the direct show() picks up changes made while paused.
     */
    protected void onResume() { super.onResume(); relay.listener = this::show; show(); }

    protected void onPause() { relay.listener = null; super.onPause(); }

    private void show() {
        screen.removeAllViews();
        if (relay.token == null) {
            screen.addView(address); screen.addView(code); screen.addView(name);
            button("配对", v -> relay.pair(address.getText().toString().trim(), code.getText().toString().trim(), name.getText().toString().trim()));
        } else {
            text(relay.online ? "已连接家庭中继" : "未连接家庭中继");
            JSONObject session = relay.session; String status = session == null ? "" : session.optString("status");
            if (status.equals("requested")) { text("家人请求帮助您操作手机"); button("同意", v -> relay.accept()); button("拒绝", v -> relay.end()); }
            // Android asks the owner for screen capture once per session.
            if (status.equals("awaiting_capture") && !session.optString("id").equals(asked)) {
                // The id is stored before the prompt opens, so later polls that report the same
                // session do not prompt again, and onActivityResult knows which session was
                // granted.
                asked = session.optString("id");
                startActivityForResult(((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(), 1);
            }
            if (relay.sharing) button("结束帮助", v -> relay.end());
        }
        if (relay.message != null) text(relay.message);
    }

    protected void onActivityResult(int request, int result, Intent data) {
        if (result != RESULT_OK) { relay.message = "您未同意屏幕共享，帮助已结束"; relay.end(); return; }
        // Both values are set before the service starts, because frame() sends only while
        // captureAuthorized holds and tags each frame with captureSessionId.
        relay.captureSessionId = asked; relay.captureAuthorized = true;
        startForegroundService(new Intent(this, ScreenShareService.class).putExtra("sessionId", asked)
            .putExtra("resultCode", result).putExtra("captureData", data));
    }

    private EditText field(String value, String hint) { EditText field = new EditText(this); field.setText(value); field.setHint(hint); return field; }

    private void text(String value) { TextView text = new TextView(this); text.setText(value); screen.addView(text); }

    private void button(String label, View.OnClickListener click) {
        Button button = new Button(this); button.setText(label); button.setOnClickListener(click); screen.addView(button);
    }
}
