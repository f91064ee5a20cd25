/*
 * Result type with no fields beyond BaseResult; status-change requests in the controller parse
 * replies into it.
 */
package net.brilazo.yottaguard.templatewo.api.result;

import net.brilazo.yottaguard.api.result.BaseResult;

public class WorkOrderActivityResult extends BaseResult {
}
