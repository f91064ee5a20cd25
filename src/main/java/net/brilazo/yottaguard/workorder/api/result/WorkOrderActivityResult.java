/*
 * Result type that adds nothing to the base result; its class alone matters.
 */
package net.brilazo.yottaguard.workorder.api.result;

import net.brilazo.yottaguard.api.result.BaseResult;

public class WorkOrderActivityResult extends BaseResult {
}
