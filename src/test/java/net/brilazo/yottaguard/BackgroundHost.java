package net.brilazo.yottaguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Plays the parts of the Android host that Robolectric leaves out for background work: it runs
 * the services the app starts, and it stands in for Google Play services' geofencing and last
 * location (no Play services app runs here; not the real service). The shadows below take the
 * app's geofence registrations (GeofencingClient, GeofencingApi over a GoogleApiClient that
 * connects), keep them per PendingIntent as Play services does, and {@link #transition} sends a
 * registered PendingIntent with the extras Play services fills in; FusedLocationApi and
 * FusedLocationProviderClient answer the last location from the host's LocationManager. Every
 * run has them (robolectric.properties).
 */
public final class BackgroundHost {

    /** Registered fences by the PendingIntent they report to; cleared by a reboot. */
    private static final Map<PendingIntent, Map<String, Geofence>> FENCES = new LinkedHashMap<>();

    private BackgroundHost() {
    }

    /** Geofence registrations do not survive a reboot (nor a new test). */
    public static void reboot() {
        FENCES.clear();
    }

    /** The host's position fix, as its GPS reports it to Android's LocationManager. */
    public static void moveHostTo(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The request ids of every registered fence. */
    public static List<String> registeredFences() {
        List<String> ids = new ArrayList<>();
        for (Map<String, Geofence> fences : FENCES.values()) {
            ids.addAll(fences.keySet());
        }
        return ids;
    }

    /**
     * Reports a transition of the registered fence with this request id the way Play services
     * does: it sends the fence's PendingIntent, filling in the transition and the triggering
     * fences.
     */
    public static void transition(int transition, String requestId) {
        for (PendingIntent intent : FENCES.keySet()) {
            if (FENCES.get(intent).containsKey(requestId)) {
                try {
                    intent.send(RuntimeEnvironment.getApplication(), 0, event(transition, requestId));
                } catch (PendingIntent.CanceledException e) {
                    throw new AssertionError(e);
                }
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no fence " + requestId + " is registered");
    }

    /** The extras Play services fills into the PendingIntent of a registered fence for a transition. */
    public static Intent event(int transition, String requestId) {
        for (Map<String, Geofence> fences : FENCES.values()) {
            Geofence fence = fences.get(requestId);
            if (fence != null) {
                ArrayList<byte[]> triggering = new ArrayList<>();
                triggering.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence));
                return new Intent()
                        .putExtra("com.google.android.location.intent.extra.transition", transition)
                        .putExtra("com.google.android.location.intent.extra.geofence_list", triggering);
            }
        }
        throw new AssertionError("no fence " + requestId + " is registered");
    }

    /**
     * Waits for the app to start this service and runs it (Robolectric only records the start) as
     * Android would: created, then given the start command. Other services started before it are
     * passed over.
     */
    public static <S extends Service> S runNextService(Class<S> service) {
        Intent[] started = new Intent[1];
        TestApp.waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && service.getName().equals(started[0].getComponent().getClassName()));
        return Robolectric.buildService(service, started[0]).create().startCommand(0, 1).get();
    }

    /**
     * Android refuses a PendingIntent without a mutability flag (target 31+), and Play services
     * can only fill in a mutable one.
     */
    private static void register(GeofencingRequest request, PendingIntent intent) {
        if ((shadowOf(intent).getFlags() & PendingIntent.FLAG_MUTABLE) == 0) {
            throw new IllegalArgumentException("a geofence PendingIntent must be FLAG_MUTABLE");
        }
        Map<String, Geofence> fences = FENCES.computeIfAbsent(intent, key -> new LinkedHashMap<>());
        for (Geofence fence : request.getGeofences()) {
            fences.put(fence.getRequestId(), fence);
        }
    }

    @Implements(GeofencingClient.class)
    public static class GeofencingClientShadow {
        @Implementation
        protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
            register(request, intent);
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeGeofences(PendingIntent intent) {
            FENCES.remove(intent);
            return Tasks.forResult(null);
        }
    }

    @Implements(className = "com.google.android.gms.internal.location.zzaf")
    public static class GeofencingApiShadow {
        @Implementation
        protected PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
            register(request, intent);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Implementation
        protected PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
            FENCES.remove(intent);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    }

    /** The newest fix the host's LocationManager has, or null while it has none. */
    private static Location hostPosition() {
        LocationManager host = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        return host.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
    }

    /** The last location over a connected client: the host's position. */
    @Implements(className = "com.google.android.gms.internal.location.zzq")
    public static class FusedLocationApiShadow {
        @Implementation
        protected Location getLastLocation(GoogleApiClient client) {
            return client.isConnected() ? hostPosition() : null;
        }
    }

    /** The last location as a task, as FusedLocationProviderClient gives it: the host's position. */
    @Implements(FusedLocationProviderClient.class)
    public static class FusedLocationClientShadow {
        @Implementation
        protected Task<Location> getLastLocation() {
            return Tasks.forResult(hostPosition());
        }
    }

    /** A GoogleApiClient that connects, as it does on a device with Play services. */
    @Implements(GoogleApiClient.Builder.class)
    public static class ApiClientBuilderShadow {
        @RealObject
        private GoogleApiClient.Builder real;
        private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

        @Implementation
        protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callback) {
            callbacks.add(callback);
            return real;
        }

        @Implementation
        protected GoogleApiClient build() {
            return new ConnectingClient(callbacks);
        }
    }

    private static final class ConnectingClient extends GoogleApiClient {
        private final List<ConnectionCallbacks> callbacks;
        private boolean connected;

        ConnectingClient(List<ConnectionCallbacks> callbacks) {
            this.callbacks = new ArrayList<>(callbacks);
        }

        @Override
        public void connect() {
            connected = true;
            for (ConnectionCallbacks callback : callbacks) {
                new android.os.Handler(Looper.getMainLooper()).post(() -> callback.onConnected((Bundle) null));
            }
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public ConnectionResult blockingConnect() {
            connect();
            return ConnectionResult.RESULT_SUCCESS;
        }

        @Override
        public ConnectionResult blockingConnect(long time, TimeUnit unit) {
            return blockingConnect();
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            return ConnectionResult.RESULT_SUCCESS;
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public void reconnect() {
            connect();
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            return connected;
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callback) {
            return callbacks.contains(callback);
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.remove(callback);
        }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
            return false;
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public void stopAutoManage(androidx.fragment.app.FragmentActivity activity) {
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }
    }
}
