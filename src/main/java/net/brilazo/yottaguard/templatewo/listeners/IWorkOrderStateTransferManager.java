/*
 * Callbacks for the actions that move a work order through its workflow, from loading its details
 * and starting it through submission, review, approval, rejection, return and cancellation.
 */
package net.brilazo.yottaguard.templatewo.listeners;

public interface IWorkOrderStateTransferManager {
    void getWorkOrderDetails(String workOrder);

    void deleteWo();

    void startWo();

    void updateWo();

    void submitWo();

    void resubmitWo();

    void returnWo(String workOrder);

    void approveWo();

    void reviewerReAssign();

    void sendBack(String workOrder);

    void reviewCompleteWo(String workOrder);

    void rejectWo(String workOrder);

    void cancelWo(String workOrder);
}
