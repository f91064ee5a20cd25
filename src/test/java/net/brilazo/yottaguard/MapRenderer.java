package net.brilazo.yottaguard;

import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's map renderer for tests. Google's renderer is a Play services module the host here
 * does not have, so the maps library (SupportMapFragment, MapView, GoogleMap) is given this one:
 * each map is handed to its getMapAsync callback at once, keeps the markers and camera it is given,
 * and a test taps it as a finger would. Nothing is drawn.
 */
public final class MapRenderer {

    /** One map the library asked for. */
    public static final class Map {
        public final List<MarkerOptions> markers = new ArrayList<>();
        public LatLng camera;
        private Object clickListener;

        /** A tap on the map at this point, as the renderer reports it to the map's click listener. */
        public void tap(LatLng point) throws Exception {
            call(clickListener, point);
        }
    }

    private static MapRenderer current;
    public final List<Map> maps = new ArrayList<>();

    /** Gives the maps library this renderer in place of Google's. */
    public static MapRenderer install() throws Exception {
        current = new MapRenderer();
        setCreator(true);
        return current;
    }

    /** Takes it back (the library keeps it for the JVM), so later tests find no renderer, as the host has none. */
    public static void uninstall() throws Exception {
        setCreator(false);
    }

    private static void setCreator(boolean installed) throws Exception {
        Class<?> loader = Class.forName("com.google.android.gms.maps.internal.zzca");
        for (Field field : loader.getDeclaredFields()) {
            if (field.getType().getName().equals("com.google.android.gms.maps.internal.zzf")) {
                field.setAccessible(true);
                field.set(null, installed ? proxy(field.getType(), null) : null);
            }
        }
    }

    public Map newest() {
        return maps.get(maps.size() - 1);
    }

    /** Calls the one-argument method of the callback's interface that takes this argument. */
    private static void call(Object callback, Object argument) throws Exception {
        for (Class<?> type = callback.getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> callbackInterface : type.getInterfaces()) {
                for (Method method : callbackInterface.getMethods()) {
                    if (method.getParameterTypes().length == 1 && method.getParameterTypes()[0].isInstance(argument)) {
                        method.invoke(callback, argument);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("the map has no such callback");
    }

    /** Answers every delegate interface: views and maps where asked, markers and camera recorded. */
    private static Object proxy(Class<?> type, Map map) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            String name = method.getName();
            Class<?> returns = method.getReturnType();
            if (name.equals("getView") || name.equals("onCreateView")) {
                return ObjectWrapper.wrap(new View(RuntimeEnvironment.getApplication()));
            }
            if (name.equals("getMapAsync")) {
                Map created = new Map();
                current.maps.add(created);
                Object googleMap = proxy(Class.forName("com.google.android.gms.maps.internal.IGoogleMapDelegate"), created);
                call(args[0], googleMap);
                return null;
            }
            if (map != null && name.equals("addMarker")) {
                map.markers.add((MarkerOptions) args[0]);
            } else if (map != null && name.equals("clear")) {
                map.markers.clear();
            } else if (map != null && name.equals("setOnMapClickListener")) {
                map.clickListener = args[0];
            } else if (map != null && (name.equals("moveCamera") || name.equals("animateCamera"))) {
                map.camera = (LatLng) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
            } else if (returns == IObjectWrapper.class && args != null && args.length > 0) {
                // A camera update: kept as the point it moves to.
                return ObjectWrapper.wrap(args[0] instanceof CameraPosition ? ((CameraPosition) args[0]).target : args[0]);
            }
            if (returns == boolean.class) {
                return name.equals("isReady");
            } else if (returns == int.class || returns == float.class || returns == long.class || returns == double.class) {
                return returns == int.class ? (Object) 0 : returns == float.class ? (Object) 0f : returns == long.class ? (Object) 0L : (Object) 0d;
            } else if (returns.isInterface() && !name.equals("asBinder")) {
                return proxy(returns, map);
            }
            return null;
        });
    }
}
