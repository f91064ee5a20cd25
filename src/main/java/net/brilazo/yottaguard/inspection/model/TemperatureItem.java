/*
 * A plain pair of string key and value, both set by the constructor and publicly writable.
 */
package net.brilazo.yottaguard.inspection.model;

public class TemperatureItem {

    public String key;
    public String value;

    public TemperatureItem(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
