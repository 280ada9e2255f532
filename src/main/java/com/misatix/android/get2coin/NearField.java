/*
 * Runs a device-to-device coin exchange over Nearby Connections, with every coin encrypted by
 * libsodium crypto_box between the two wallets' key pairs. startStuff checks permissions,
 * Bluetooth and location, then both advertises and discovers under one service id; found endpoints
 * are connected and accepted, and connectedPeers maps each peer's endpoint name to its endpoint
 * id. sendStuff sends App.confirmCoin to a peer, and the payload callback either approves a
 * matching wallet coin or replies with a marked copy. A replied coin is held in handedCoins by
 * payload id and removed from the wallet only when its transfer update reports success.
 */
package com.misatix.android.get2coin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;
import com.goterl.lazysodium.Sodium;
import com.goterl.lazysodium.SodiumAndroid;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NearField {

    private static final String TAG = NearField.class.getCanonicalName();

    /**
     * Chosen once at class load from the SDK level: Android 13+ asks for the Bluetooth runtime
     * permissions plus NEARBY_WIFI_DEVICES and no location; Android 12 asks for the same Bluetooth
     * permissions plus both location permissions; Android 10 and 11 use the legacy Bluetooth
     * permissions with both location permissions; older versions ask only for coarse location.
     */
    private static String[] REQUIRED_PERMISSIONS;
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            REQUIRED_PERMISSIONS =
                    new String[] {
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.NEARBY_WIFI_DEVICES,
                    };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            REQUIRED_PERMISSIONS =
                    new String[] {
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                    };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            REQUIRED_PERMISSIONS =
                    new String[] {
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                    };
        } else {
            REQUIRED_PERMISSIONS =
                    new String[] {
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                    };
        }
    };

    /** The connection strategy used for Nearby Connections. */
    private static final Strategy STRATEGY = Strategy.P2P_POINT_TO_POINT;

    // Callbacks for receiving payloads
    private final PayloadCallback mPayloadCallback =
            new PayloadCallback() {
                @Override
                public void onPayloadReceived(String endpointId, Payload payload) {
                    if (payload.getType() == Payload.Type.BYTES) {
                        byte[] payloadBytes = payload.asBytes();
                        // The length must exceed 72, which is the 32-byte key, the 24-byte nonce
                        // and the 16-byte authentication tag. For example, a 73-byte payload would
                        // decrypt to only 1 byte and then be dropped by the 144-byte check, so in
                        // practice a payload must be at least 216 bytes.
                        if (payloadBytes.length > 72) {
                            // Layout: sender public key (32) | nonce (24) | boxed coin
                            byte[] senderPubKey = Arrays.copyOf(payloadBytes, 32);
                            byte[] nonce = Arrays.copyOfRange(payloadBytes, 32, 56);
                            byte[] cipherText = Arrays.copyOfRange(payloadBytes, 56, payloadBytes.length);
                            // crypto_box_easy output is the plaintext plus a 16-byte tag, so the
                            // plaintext buffer is 16 bytes shorter than the ciphertext.
                            byte[] plainText = new byte[cipherText.length - 16];
                            Sodium sodium = new SodiumAndroid();
                            // The authenticated open returns nonzero when the tag does not verify
                            // for this sender key and our private key; such payloads are silently
                            // ignored.
                            if (sodium.crypto_box_open_easy(plainText, cipherText, cipherText.length, nonce,
                                    senderPubKey, App.wallet.privKey) == 0) {
                                // The coin must reach at least up to byte 143, which is compared below
                                if (plainText.length < 144) {
                                    return;
                                }
                                // App.confirmCoin is assigned before the wallet lookup, so it
                                // holds the decrypted coin even when one of the returns below is
                                // taken.
                                App.confirmCoin = plainText;
                                int coinIndex = -1;
                                // Scans from the last wallet coin to the first and compares only
                                // the first COINSIZE bytes. If several coins match, the one
                                // nearest the end of the list is used.
                                for (int i = App.wallet.cashCoins.size() - 1; i >= 0; i--) {
                                    if (Arrays.equals(Arrays.copyOfRange(App.confirmCoin, 0, Wallet.COINSIZE),
                                            Arrays.copyOfRange(App.wallet.cashCoins.get(i), 0, Wallet.COINSIZE))) {
                                        coinIndex = i;
                                        break;
                                    }
                                }
                                if (coinIndex == -1) {
                                    return;
                                }
                                // Count positions where bytes 0..15 equal bytes 128..143
                                byte[] confirmCoin = App.confirmCoin;
                                int confirmMatches = 0;
                                // A coin counts as marked when all 16 bytes at 128..143 equal
                                // bytes 0..15; the same count is then made on the wallet's own
                                // copy.
                                for (int i = 0; i < 16; i++) {
                                    if ((byte) (confirmCoin[i] ^ confirmCoin[i + 128]) == 0) {
                                        confirmMatches++;
                                    }
                                }
                                byte[] ownCoin = App.wallet.cashCoins.get(coinIndex);
                                int ownMatches = 0;
                                for (int i = 0; i < 16; i++) {
                                    if ((byte) (ownCoin[i + 128] ^ ownCoin[i]) == 0) {
                                        ownMatches++;
                                    }
                                }
                                // Approval path: the incoming coin is marked and the wallet copy
                                // is not. It clears confirmCoin, resets the coin's show time and
                                // saves the wallet. It then brings CashActivity forward, where
                                // NEW_TASK is needed because the start comes from the application
                                // context.
                                if (confirmMatches == 16 && ownMatches < 16) {
                                    App.confirmCoin = null;
                                    App.wallet.setCoinShowTime(coinIndex, null, 0L);
                                    App.wallet.save();
                                    Toast.makeText(App.getContext(), App.getContext().getString(R.string.coinApproved),
                                            Toast.LENGTH_SHORT).show();
                                    App.wallet.silentCashcoinVerify();
                                    Intent intent = new Intent(App.getContext(), CashActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    App.getContext().startActivity(intent);
                                    return;
                                }
                                // The handed-over copy; the coin stays in the wallet until it is sent
                                byte[] handedCoin = ownCoin.clone();
                                for (int i = 0; i < 16; i++) {
                                    handedCoin[i + 128] = handedCoin[i];
                                }
                                // Each reply uses a fresh random 24-byte nonce.
                                byte[] replyNonce = new byte[24];
                                sodium.randombytes_buf(replyNonce, 24);
                                byte[] replyCipher = new byte[handedCoin.length + 16];
                                if (sodium.crypto_box_easy(replyCipher, handedCoin, handedCoin.length, replyNonce,
                                        senderPubKey, App.wallet.privKey) == 0) {
                                    // The reply uses the same layout that is parsed above: 32-byte
                                    // public key, 24-byte nonce, then ciphertext of coin length
                                    // plus 16, which totals the coin length plus 72.
                                    byte[] reply = new byte[handedCoin.length + 72];
                                    System.arraycopy(App.wallet.pubKey, 0, reply, 0, 32);
                                    System.arraycopy(replyNonce, 0, reply, 32, 24);
                                    System.arraycopy(replyCipher, 0, reply, 56, replyCipher.length);
                                    Payload replyPayload = Payload.fromBytes(reply);
                                    // The mapping is stored before sending so that
                                    // onPayloadTransferUpdate can find it. The value is the
                                    // wallet's own array, and a failed send drops the entry again.
                                    handedCoins.put(replyPayload.getId(), ownCoin);
                                    Nearby.getConnectionsClient(App.getContext()).sendPayload(endpointId, replyPayload)
                                            .addOnFailureListener((Exception e) -> handedCoins.remove(replyPayload.getId()));
                                }
                            }
                        }
                    }
                }

                @Override
                public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
                    // A handed-over coin leaves the wallet once its reply has reached the peer
                    byte[] ownCoin = update.getStatus() == PayloadTransferUpdate.Status.IN_PROGRESS ? null
                            : handedCoins.remove(update.getPayloadId());
                    if (ownCoin != null && update.getStatus() == PayloadTransferUpdate.Status.SUCCESS) {
                        // List.remove(Object) compares arrays by reference. This finds the coin
                        // because the stored array is the same instance that was taken from
                        // cashCoins.
                        App.wallet.cashCoins.remove(ownCoin);
                        App.wallet.save();
                        Toast.makeText(App.getContext(), App.getContext().getString(R.string.cashcoinOwnerChanged),
                                Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(App.getContext(), CashActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        App.getContext().startActivity(intent);
                    }
                }
            };

    /** The coins handed over by payloads still on their way, by payload id. */
    private final HashMap<Long, byte[]> handedCoins = new HashMap<>();

    /**
     * The key is the remote endpoint name, which is the peer's XMPP user id when the peer runs
     * this code, and the value is the Nearby endpoint id that sendStuff needs.
     */
    public HashMap<String,String> connectedPeers = new HashMap<>();
    private final ConnectionLifecycleCallback connectionLifecycleCallback =
            new ConnectionLifecycleCallback() {
                @Override
                public void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo) {
                    // The entry is added before the connection outcome is known;
                    // onConnectionResult removes it again if the connection fails.
                    connectedPeers.put(connectionInfo.getEndpointName(), endpointId);
                    // Accept the connection immediately.
                    connectionInfo.getAuthenticationDigits();
                    // Accepting registers mPayloadCallback, so all byte payloads and transfer
                    // updates from this endpoint go to the handlers above.
                    Nearby.getConnectionsClient(App.getContext()).acceptConnection(endpointId, mPayloadCallback);
                }

                @Override
                public void onConnectionResult(String endpointId, ConnectionResolution result) {
                    // The connection failed: forget this endpoint.
                    if (result.getStatus().getStatusCode() != ConnectionsStatusCodes.STATUS_OK) {
                        // The loop stops right after the removal, because continuing to iterate
                        // after a remove would throw ConcurrentModificationException. Only the
                        // first entry mapped to this endpoint id is removed.
                        for (Map.Entry<String, String> entry : connectedPeers.entrySet()) {
                            if (entry.getValue().equals(endpointId)) {
                                connectedPeers.remove(entry.getKey());
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onDisconnected(String endpointId) {
                }
            };

    /** Starts advertising this device via Nearby Connections. */
    private void startAdvertising(Activity activity) {
        // The advertised name is our XMPP user id, which peers then see as the endpoint name. The
        // strategy and service id must match those used in startDiscovery, or the devices never
        // see each other.
        AdvertisingOptions.Builder advertisingOptions = new AdvertisingOptions.Builder();
        advertisingOptions.setStrategy(STRATEGY);
        Nearby.getConnectionsClient(activity)
                .startAdvertising(
                        /* endpointName= */ App.XMPPGlobals.getMyXmppUserid(),
                        /* serviceId= */ "com.misatix.android.get2coin",
                        connectionLifecycleCallback,
                        advertisingOptions.build())
                .addOnSuccessListener(
                        (Void unused) -> {
                        })
                .addOnFailureListener(
                        (Exception e) -> {
                        });
    }

    /** Called when an endpoint is discovered. */
    private final EndpointDiscoveryCallback endpointDiscoveryCallback =
            new EndpointDiscoveryCallback() {
                // Requests a connection under our XMPP user id. Any failure whose message does not
                // contain ALREADY_CONNECTED starts a thread that waits 8 seconds and calls this
                // method again, so retries continue until a request succeeds or the peer is
                // already connected.
                @Override
                public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                    // An endpoint was found. We request a connection to it.
                    Nearby.getConnectionsClient(App.getContext())
                            .requestConnection(
                                    App.XMPPGlobals.getMyXmppUserid(),
                                    endpointId,
                                    connectionLifecycleCallback)
                            .addOnSuccessListener(
                                    (Void unused) -> {
                                        // We successfully requested a connection. Now both sides
                                        // must accept before the connection is established.
                                    })
                            .addOnFailureListener(
                                    (Exception e) -> {
                                        // Retry later unless already connected.
                                        if (!e.getMessage().contains("ALREADY_CONNECTED")) {
                                            // The wait runs on its own thread so that the 8-second
                                            // sleep does not hold up the thread that delivered the
                                            // failure.
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    try {Thread.sleep(8000);} catch (InterruptedException ignored) {}
                                                    onEndpointFound(endpointId, info);
                                                }
                                            }).start();
                                        }
                                    });
                }

                @Override
                public void onEndpointLost(String endpointId) {
                    // A previously discovered endpoint has gone away.
                }
            };

    /** Starts looking for other devices using Nearby Connections. */
    private void startDiscovery(Activity activity) {
        // Discovery failures are ignored.
        DiscoveryOptions.Builder discoveryOptions = new DiscoveryOptions.Builder();
        // Uses the same strategy and service id as advertising.
        discoveryOptions.setStrategy(STRATEGY);
        Nearby.getConnectionsClient(activity)
                .startDiscovery(
                        /* serviceId= */ "com.misatix.android.get2coin",
                        endpointDiscoveryCallback,
                        discoveryOptions.build())
                .addOnSuccessListener(
                        (Void unused) -> {
                        })
                .addOnFailureListener(
                        (Exception e) -> {
                        });
    }


    /**
     * Checks each permission against App.getContext() rather than the passed context, and returns
     * false at the first one not granted. An empty list yields true.
     */
    public boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (App.getContext().checkSelfPermission(permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rate-limits the prompts by storing a counter and the time of the last allowed attempt. From
     * a fresh start, the first call resets the count to 0, calls more than 30 seconds apart raise
     * it to 1 and then 2, and the fourth such call within 24 hours returns false. Calls within 30
     * seconds of the last one return true without counting.
     */
    boolean nextPermissionAttemptNow() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        long backchannelPermissionLast = prefs.getLong("backchannelPermissionLast", 0L);
        // Time is kept in seconds, corrected by the server-versus-local offset, and is stored in
        // that same form.
        long now = System.currentTimeMillis() / 1000L + App.mDiffNosServerTimeVsLocalTime;
        int backchannelPermissionCount = prefs.getInt("backchannelPermissionCount", 0);
        boolean withinDay = now <= backchannelPermissionLast + 24*3600;
        boolean afterGrace = now >= backchannelPermissionLast + 30;
        // Limit attempts per day; attempts within 30 seconds of the last one are not counted
        if (withinDay && backchannelPermissionCount >= 2 && afterGrace) {
            return false;
        }
        // Once more than 24 hours have passed since the last allowed attempt, the count restarts
        // at 0.
        if (!withinDay) {
            backchannelPermissionCount = 0;
        } else if (afterGrace) {
            ++backchannelPermissionCount;
        }
        // The last time is rewritten on every allowed call, so the 24-hour window slides forward.
        // Blocked calls write nothing.
        prefs.edit().putInt("backchannelPermissionCount", backchannelPermissionCount).
                putLong("backchannelPermissionLast", now).apply();
        return true;
    }

    /**
     * Returns true only when advertising and discovery were started. The checks run in order:
     * permissions, then Bluetooth, then location. A prompt is shown only when firstCall is true,
     * and because && short-circuits, the limiter counter changes only on first calls. Otherwise
     * App.nearField is set to null.
     */
    public boolean startStuff(Activity activity, boolean firstCall) {
        boolean ret = false;

        // Check permissions
        if (!hasPermissions(App.getContext(), REQUIRED_PERMISSIONS)) {
            if (firstCall && nextPermissionAttemptNow()) {
                // The permission result arrives at the activity under request code 1.
                activity.requestPermissions(REQUIRED_PERMISSIONS, 1);
            } else {
                App.nearField = null;
            }
            return ret;
        }

        // Check bluetooth
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager)App.getContext()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A null adapter (no Bluetooth hardware) or a disabled adapter skips this block and falls
        // through to the Bluetooth dialog below.
        if (!(bluetoothAdapter == null || !bluetoothAdapter.isEnabled())) {

            // Check location
            LocationManager lm = (LocationManager)App.getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;
            // An exception from either provider check leaves that provider counted as disabled.
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ignored) {}
            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch(Exception ignored) {}

            // Only when both the GPS and network providers are off is the user prompted to enable
            // location.
            if(!gps_enabled && !network_enabled) {
                // notify user
                if (firstCall && nextPermissionAttemptNow()) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setTitle(R.string.enableLocation)
                            .setMessage(R.string.nearbyReason)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface paramDialogInterface) {
                                    App.nearField = null;
                                }
                            })
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // The settings screen returns to the activity with request
                                    // code 719; the Bluetooth prompt uses 718.
                                    activity.startActivityForResult(intent, 719);
                                }
                            });
                    Runnable showDialog = new Runnable() {
                        public void run() {
                            AlertDialog alert = dialog.create();
                            alert.show();
                            App.fixDlgStyle(alert);
                        }
                    };
                    // The dialog is created and shown on the UI thread, so startStuff can be
                    // called from any thread.
                    activity.runOnUiThread(showDialog);
                } else {
                    App.nearField = null;
                }
                return ret;
            }

            // Both advertising and discovery are started, so either device can find the other.
            ret = true;
            startAdvertising(activity);
            startDiscovery(activity);
            return ret;
        }


        // This point is reached only when Bluetooth is missing or disabled; cancelling the dialog
        // drops App.nearField.
        if (firstCall && nextPermissionAttemptNow()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(R.string.enableBluetooth)
                    .setMessage(R.string.nearbyReason)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface paramDialogInterface) {
                            App.nearField = null;
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                            activity.startActivityForResult(intent, 718);
                        }
                    });
            Runnable showDialog = new Runnable() {
                public void run() {
                    AlertDialog alert = dialog.create();
                    alert.show();
                    App.fixDlgStyle(alert);
                }
            };
            activity.runOnUiThread(showDialog);
        } else {
            App.nearField = null;
        }

        return ret;
    }

    // Send the confirmed coin encrypted to the given peer
    public boolean sendStuff(String foundPeer) {
        // Returns false when the peer name is not in connectedPeers or App.showerPubkey is null. A
        // true result means only that sendPayload was issued, not that the payload arrived.
        boolean ret = false;
        String epID = connectedPeers.get(foundPeer);
        if (epID != null && App.showerPubkey != null) {
            Sodium sodium = new SodiumAndroid();
            byte[] nonce = new byte[24];
            sodium.randombytes_buf(nonce, nonce.length);
            // The ciphertext carries a 16-byte tag, so the buffer is the coin length plus 16.
            byte[] encryptedMessage = new byte[App.confirmCoin.length + 16];
            if (sodium.crypto_box_easy(encryptedMessage, App.confirmCoin, App.confirmCoin.length, nonce,
                    App.showerPubkey, App.wallet.privKey) == 0) {
                // The message uses the layout that onPayloadReceived parses: our public key, the
                // nonce, then the ciphertext.
                byte[] msgbytes = new byte[encryptedMessage.length + 32 + 24];
                System.arraycopy(App.wallet.pubKey, 0, msgbytes, 0, 32);
                System.arraycopy(nonce, 0, msgbytes, 32, 24);
                System.arraycopy(encryptedMessage, 0, msgbytes, 56, encryptedMessage.length);
                Payload payload = Payload.fromBytes(msgbytes);
                Nearby.getConnectionsClient(App.getContext()).sendPayload(epID, payload);
                ret = true;
            }
        }
        return ret;
    }
}
