/* Stand-in for Google Nearby Connections' client: see com.google.android.gms.nearby.Nearby. */
package com.google.android.gms.nearby.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class ConnectionsClient {

    /** A phone in the air: what it advertises, its callbacks, and the endpoint it is connected to. */
    static class Phone {
        final Context context;
        final String id;
        String name, serviceId, discovering;
        ConnectionLifecycleCallback lifecycle;
        EndpointDiscoveryCallback discovery;
        PayloadCallback payloads;
        Phone peer;
        boolean accepted;

        Phone(Context context, String id) {
            this.context = context;
            this.id = id;
        }
    }

    static final List<Phone> PHONES = new ArrayList<>();
    static final Handler AIR = new Handler(Looper.getMainLooper());

    private final Context context;

    public ConnectionsClient(Context context) {
        this.context = context;
    }

    /** This client's phone, known by its context, or else by the callback it registered. */
    private Phone phone(ConnectionLifecycleCallback lifecycle) {
        synchronized (PHONES) {
            for (Phone p : PHONES)
                if ((context != null && p.context == context) || (lifecycle != null && p.lifecycle == lifecycle))
                    return p;
            if (context == null)
                return null;
            Phone p = new Phone(context, "endpoint" + (PHONES.size() + 1));
            PHONES.add(p);
            return p;
        }
    }

    private static Phone byId(String id) {
        synchronized (PHONES) {
            for (Phone p : PHONES)
                if (p.id.equals(id))
                    return p;
            return null;
        }
    }

    /** Every discovering phone finds every other phone that advertises its service. */
    private static void meet() {
        synchronized (PHONES) {
            for (final Phone seeker : PHONES)
                for (final Phone other : PHONES)
                    if (seeker != other && seeker.discovering != null && seeker.discovering.equals(other.serviceId))
                        AIR.post(() -> seeker.discovery.onEndpointFound(other.id, new DiscoveredEndpointInfo()));
        }
    }

    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback,
                                       AdvertisingOptions options) {
        Phone me = phone(callback);
        me.name = name;
        me.serviceId = serviceId;
        me.lifecycle = callback;
        meet();
        return Tasks.forResult(null);
    }

    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        Phone me = phone(null);
        me.discovering = serviceId;
        me.discovery = callback;
        meet();
        return Tasks.forResult(null);
    }

    /** Both sides are told of the connection, which each must accept. */
    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        final Phone me = phone(callback), other = byId(endpointId);
        if (me == null || other == null)
            return Tasks.forException(new Exception("ENDPOINT_UNKNOWN"));
        if (me.peer == other)
            return Tasks.forException(new Exception("ALREADY_CONNECTED"));
        me.peer = other;
        other.peer = me;
        me.accepted = other.accepted = false;
        AIR.post(() -> {
            other.lifecycle.onConnectionInitiated(me.id, new ConnectionInfo(name, "0000"));
            callback.onConnectionInitiated(other.id, new ConnectionInfo(other.name, "0000"));
        });
        return Tasks.forResult(null);
    }

    /** The side whose peer has this endpoint accepts; once both have, both are connected. */
    public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
        final Phone other = byId(endpointId);
        final Phone me = other == null ? null : other.peer;
        if (me == null)
            return Tasks.forException(new Exception("ENDPOINT_UNKNOWN"));
        me.payloads = callback;
        me.accepted = true;
        if (other.accepted)
            AIR.post(() -> {
                me.lifecycle.onConnectionResult(other.id, new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_OK)));
                other.lifecycle.onConnectionResult(me.id, new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_OK)));
            });
        return Tasks.forResult(null);
    }

    /**
     * The payload reaches the connected phone with this endpoint, from its peer, if the two are still in reach
     * when it arrives; the sender is told of the transfer's end either way.
     */
    public Task<Void> sendPayload(String endpointId, Payload payload) {
        final Phone to = byId(endpointId);
        if (to == null || to.peer == null || !to.accepted || !to.peer.accepted)
            return Tasks.forException(new Exception("ENDPOINT_UNKNOWN"));
        final Phone from = to.peer;
        AIR.post(() -> {
            boolean reached = to.accepted && from.accepted;
            if (reached)
                to.payloads.onPayloadReceived(from.id, payload);
            from.payloads.onPayloadTransferUpdate(to.id, new PayloadTransferUpdate(payload.getId(),
                    reached ? PayloadTransferUpdate.Status.SUCCESS : PayloadTransferUpdate.Status.FAILURE));
        });
        return Tasks.forResult(null);
    }
}
