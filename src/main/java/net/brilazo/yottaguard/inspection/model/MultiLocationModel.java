/*
 * Pairs a map coordinate, a Google Maps LatLng, with free-text notes.
 */
package net.brilazo.yottaguard.inspection.model;

import com.google.android.gms.maps.model.LatLng;

public class MultiLocationModel {
    public LatLng location;
    public String notes;
}
