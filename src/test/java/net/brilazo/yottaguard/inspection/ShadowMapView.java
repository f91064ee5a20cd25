package net.brilazo.yottaguard.inspection;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Proxy;

/**
 * Test stand-in for the map renderer that Google Play services provides on a device (absent under
 * Robolectric): a MapView's map becomes ready as on a device, backed by a renderer that draws
 * nothing. Written from the calls the question views make; not the real library.
 */
@Implements(MapView.class)
public class ShadowMapView extends ShadowViewGroup {

    static {
        CameraUpdateFactory.zza(renderer(ICameraUpdateFactoryDelegate.class));
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        GoogleMap map = new GoogleMap(renderer(IGoogleMapDelegate.class));
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** Answers every call with nothing: no value, zero, false, or another such renderer part. */
    private static <T> T renderer(Class<T> part) {
        return part.cast(Proxy.newProxyInstance(part.getClassLoader(), new Class<?>[]{part}, (proxy, method, args) -> {
            Class<?> type = method.getReturnType();
            if (type == boolean.class) {
                return false;
            } else if (type == int.class) {
                return 0;
            } else if (type == float.class) {
                return 0f;
            } else if (type == double.class) {
                return 0d;
            } else if (type == long.class) {
                return 0L;
            } else if (type.isInterface()) {
                return renderer(type);
            } else if (method.getName().equals("toString")) {
                return part.getSimpleName();
            }
            return null;
        }));
    }
}
