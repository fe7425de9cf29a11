/*
 * Builds MainActivity as Android would launch it and prints the text of each view, or its hint
 * when empty.
 */
package cn.eldevan.remote;

import android.view.*;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

// Starts the app in Robolectric as Android does and prints what its screen shows.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() { stubs.AndroidKeyStore.install(); print(Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView()); }

    static void print(View view) {
        // Empty fields print their hint, so the unpaired form lists its labels.
        if (view instanceof TextView text) System.out.println(text.length() > 0 ? text.getText() : text.getHint());
        // Walks the children depth first; non-groups have none to visit.
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) print(group.getChildAt(i));
    }
}
