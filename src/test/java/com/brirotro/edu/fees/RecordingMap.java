package com.brirotro.edu.fees;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the Maps SDK needs Google Play services, which Robolectric lacks, so MapFragment
 * never calls onMapReady. The tests hand the screen a GoogleMap (the real class) over this
 * delegate, which draws nothing and records the markers the screen adds.
 */
final class RecordingMap implements InvocationHandler {

    final List<MarkerOptions> markers = new ArrayList<>();
    /** The markers as drawn, in the order of markers: position and tag follow the screen's changes. */
    final List<com.google.android.gms.maps.model.Marker> drawn = new ArrayList<>();
    /** The camera positions the screen moved to; the camera reports the last. */
    final List<CameraPosition> camera = new ArrayList<>();

    /** A GoogleMap recording into a new RecordingMap; also readies the camera and icon factories. */
    static GoogleMap create(RecordingMap recorder) throws Exception {
        for (Class<?> factory : new Class<?>[]{CameraUpdateFactory.class, BitmapDescriptorFactory.class}) {
            for (Field f : factory.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType().isInterface()) {
                    f.setAccessible(true);
                    f.set(null, recorder.proxy(f.getType()));
                }
            }
        }
        return new GoogleMap((IGoogleMapDelegate) recorder.proxy(IGoogleMapDelegate.class));
    }

    private Object proxy(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("addMarker")) {
            markers.add((MarkerOptions) args[0]);
            Object[] state = {((MarkerOptions) args[0]).getPosition(), null};
            Object marker = Proxy.newProxyInstance(method.getReturnType().getClassLoader(), new Class<?>[]{method.getReturnType()}, (p, m, a) ->
                    m.getName().equals("setPosition") ? state[0] = a[0] : m.getName().equals("getPosition") ? state[0]
                            : m.getName().equals("zze") ? state[1] = a[0] : m.getName().equals("zzk") ? state[1] : invoke(p, m, a));
            drawn.add(new com.google.android.gms.maps.model.Marker((com.google.android.gms.internal.maps.zzt) marker));
            return marker;
        }
        if (method.getName().equals("newCameraPosition")) {
            camera.add((CameraPosition) args[0]);
        }
        Class<?> type = method.getReturnType();
        if (method.getName().equals("equals")) {
            return proxy == args[0];
        } else if (type == CameraPosition.class) {
            return camera.isEmpty() ? new CameraPosition(new LatLng(0, 0), 12f, 0f, 0f) : camera.get(camera.size() - 1);
        } else if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return 0;
        } else if (type == float.class) {
            return 0f;
        } else if (type == double.class) {
            return 0d;
        } else if (type == long.class) {
            return 0L;
        } else if (type == String.class) {
            return "";
        }
        return type.isInterface() ? proxy(type) : null;
    }
}
