/*
 * Holds a postal address as five plain string fields, with no checks or defaults.
 */
package net.brilazo.yottaguard.model;

public class Address {
    public String addressLine1;
    public String addressLine2;
    public String city;
    public String state;
    public String zip;
}
