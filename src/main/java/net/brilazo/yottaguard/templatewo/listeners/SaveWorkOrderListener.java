/*
 * Callback with one no-argument method that an implementer runs to save a work order.
 */
package net.brilazo.yottaguard.templatewo.listeners;

public interface SaveWorkOrderListener {
    void saveWorkOrder();
}
