/*
 * Serves as the home screen, starting the wallet, market, tip and settings screens from its
 * buttons. When the class loads, a static block fills the shared category tree and name map from a
 * raw JSON resource and reads the own seller profile from the default preferences. Notification
 * intents arriving through onCreate or onNewIntent go to handleIntent, which opens the wallet or a
 * chat.
 */
package com.misatix.android.get2coin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The home screen: the app's functions (wallet, finding a service, selling one's services, tips,
 * settings). It also holds the service categories and the own seller profile that the market
 * screens share, and opens what a notification points at.
 */
public class FunctionChoiceActivity extends AppCompatActivity {

    /** The category tree of res/raw/categories: top-level keys such as "3", their children "3/7". */
    public static Category categories;
    /** Every category key, of both levels, to its name. */
    public static Map<String, String> catNames = new HashMap<>();
    /** The own seller profile, as SellerActivity saved it in the preference "sellerProfile". */
    public static JSONObject sellerProfile;

    static {
        // Runs once per process, when the class is first used, so every market screen sees the
        // same tree and names.
        categories = loadCategories(catNames);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        try {
            // A missing preference parses as the empty object "{}"; an unparsable one falls back
            // to an empty profile.
            sellerProfile = new JSONObject(prefs.getString("sellerProfile", "{}"));
        } catch (Exception e) {
            sellerProfile = new JSONObject();
        }
    }

    /**
     * Builds a two-level tree under a root with empty key and value, and fills names with every
     * key. A key without a slash is a top-level category; otherwise the part before the first
     * slash picks its parent, e.g. "3/7" and "3/7/1" both go under "3". A child whose top key has
     * not been seen yet is put only in the name map, not in the tree. On a read or parse error the
     * error is logged and the root is returned with whatever was built.
     */
    static Category loadCategories(Map<String, String> names) {
        Category root = new Category();
        root.key = "";
        root.val = "";
        root.children = new ArrayList<>();
        try (InputStream in = App.getContext().getResources().openRawResource(R.raw.categories)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Copies the resource in 8 KB chunks until read returns -1, so a file of any length is
            // read whole.
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            Map<String, Category> tops = new HashMap<>();
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                Category cat = new Category();
                cat.key = key;
                cat.val = json.getString(key);
                cat.children = new ArrayList<>();
                names.put(key, cat.val);
                int slash = key.indexOf('/');
                Category parent = slash < 0 ? root : tops.get(key.substring(0, slash));
                if (parent != null)
                    parent.children.add(cat);
                if (slash < 0)
                    tops.put(key, cat);
            }
        } catch (Exception e) {
            XMPPTransfer.writeToLogFile("FunctionChoiceActivity: categories unreadable: " + e);
        }
        return root;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_choice);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest notification.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
    }

    /** A notification's extras: a chat to open, or the wallet after new bitcoins (clearance). */
    void handleIntent(Intent intent) {
        String chatWith = intent.getStringExtra("EXTRA_CHAT_WITH");
        // The clearance flag wins over a chat extra; the wallet screen opens even when there is no
        // wallet to clear.
        if (intent.getBooleanExtra("clearance", false)) {
            if (App.wallet != null)
                App.wallet.clearance();
            startActivity(new Intent(this, OmegaActivity.class).putExtra("currency", 0));
        } else if (chatWith != null && !chatWith.isEmpty()) {
            Intent chat = new Intent(this, ChatViewActivity.class);
            chat.putExtra("EXTRA_CHAT_WITH", chatWith);
            // -1 stands for a missing EXTRA_ID.
            chat.putExtra("EXTRA_ID", intent.getIntExtra("EXTRA_ID", -1));
            startActivity(chat);
        }
    }

    public void onWallet(View v) {
        startActivity(new Intent(this, OmegaActivity.class).putExtra("currency", 0));
    }

    public void onFindService(View v) {
        startActivity(new Intent(this, FindServiceActivity.class));
    }

    public void onSeller(View v) {
        startActivity(new Intent(this, SellerActivity.class));
    }

    public void onTip(View v) {
        startActivity(new Intent(this, TipActivity.class));
    }

    public void onSettings(View v) {
        startActivity(new Intent(this, MoreSettingsActivity.class));
    }
}
