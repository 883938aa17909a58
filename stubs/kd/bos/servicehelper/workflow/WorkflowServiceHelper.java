/*
 * Stand-in for the platform: workflow, records wf_task (businesskey: the bill pk as text, handler: a
 * bos_user, pending: true while unhandled). Flowcharts asked for are kept for the host's part to read.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class WorkflowServiceHelper {
    private static final List<String[]> FLOWCHARTS = new ArrayList<>();

    private WorkflowServiceHelper() {
    }

    /** Shows the workflow chart of a bill in the page. */
    public static void viewFlowchart(String pageId, Object billId) {
        FLOWCHARTS.add(new String[] {pageId, String.valueOf(billId)});
    }

    /** The charts shown, as {pageId, billId} (the host's part reads them). */
    public static List<String[]> getViewedFlowcharts() {
        return FLOWCHARTS;
    }

    /** For each bill with pending tasks, the ids of those tasks' handlers in task order. */
    public static Map<String, List<Long>> getPendingHandlerIds(List<String> billIds) {
        Map<String, List<Long>> handlers = new LinkedHashMap<>();
        for (DynamicObject task : Store.load("wf_task", new QFilter[] {new QFilter("businesskey", "in", billIds),
            new QFilter("pending", "=", Boolean.TRUE)})) {
            handlers.computeIfAbsent(task.getString("businesskey"), k -> new ArrayList<>()).add(task.getLong("handler"));
        }
        return handlers;
    }
}
