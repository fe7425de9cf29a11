/*
 * Holds the one application instance and its RelayClient, which is created and started once for
 * the whole process.
 */
package cn.eldevan.remote;

import android.app.Application;

public class FamilyApplication extends Application {
    private static FamilyApplication instance;
    RelayClient relay;

    static FamilyApplication get() { return instance; }

    public void onCreate() { super.onCreate(); instance = this; relay = new RelayClient(this); relay.start(); }
}
