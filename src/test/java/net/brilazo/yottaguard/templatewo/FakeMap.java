package net.brilazo.yottaguard.templatewo;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Google's map renderer can't run here: this is the map it would hand to the app once loaded. It
 * keeps the markers the app adds, so a test sees what the map would draw.
 */
final class FakeMap {
    final List<MarkerOptions> markers = new ArrayList<>();
    final GoogleMap map;

    FakeMap() {
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) inert(ICameraUpdateFactoryDelegate.class));
        map = new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addMarker")) {
                        markers.add((MarkerOptions) args[0]);
                        return null;
                    } else if (method.getName().equals("clear")) {
                        markers.clear();
                    }
                    return answer(method.getReturnType());
                }));
    }

    /**
     * Hands the map to the callbacks waiting in a MapView or a SupportMapFragment, as the renderer
     * does once it has loaded.
     */
    FakeMap readyIn(Object mapHolder) throws ReflectiveOperationException {
        for (Field field : mapHolder.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            Object helper = field.get(mapHolder);
            for (Class<?> type = helper == null ? null : helper.getClass(); type != null; type = type.getSuperclass()) {
                for (Field inner : type.getDeclaredFields()) {
                    inner.setAccessible(true);
                    Object value = inner.get(helper);
                    if (value instanceof List) {
                        for (Object callback : new ArrayList<>((List<?>) value)) {
                            if (callback instanceof OnMapReadyCallback) {
                                ((OnMapReadyCallback) callback).onMapReady(map);
                            }
                        }
                    }
                }
            }
        }
        return this;
    }

    private static Object inert(Class<?> type) {
        return Proxy.newProxyInstance(FakeMap.class.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> answer(method.getReturnType()));
    }

    private static Object answer(Class<?> type) {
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
            return inert(type);
        }
        return null;
    }
}
