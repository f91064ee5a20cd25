/*
 * Declares an empty public class with no fields, constructors beyond the default, or methods.
 */
package net.brilazo.yottaguard.common.geofence;

public class GeoFenceManager {

}
