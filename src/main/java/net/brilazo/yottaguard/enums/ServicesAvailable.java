/*
 * Integer service codes; 0 to 2 equal the first three YottaServicesAvailable indices.
 */
package net.brilazo.yottaguard.enums;

public class ServicesAvailable {
    //the service available are
    public static final int YOTTA_INSPECTION = 0;
    public static final int YOTTA_WORKORDER = 1;
    public static final int YOTTA_TEMPLATE_WO = 2;

}
