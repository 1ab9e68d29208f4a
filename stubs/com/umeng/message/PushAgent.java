// Stand-in for the push service's SDK (not served; no push server here): register() answers with a
// device token made once for this install and kept in SharedPreferences.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushAgent {

    private static PushAgent instance;
    private final Context context;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void register(IUmengRegisterCallback callback) {
        SharedPreferences preferences = context.getSharedPreferences("push_agent", Context.MODE_PRIVATE);
        String token = preferences.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("device_token", token).apply();
        }
        // onSuccess runs synchronously before register returns, and onFailure is never called; the
        // Umeng SDK answers later, after registering with its push servers.
        callback.onSuccess(token);
    }

    /**
     * This empty body does nothing here; in the Umeng SDK it records the app start for push
     * statistics.
     */
    public void onAppStart() {
    }
}
