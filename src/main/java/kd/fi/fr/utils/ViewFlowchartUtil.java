/*
 * Workflow helpers for lists. getNextAuditor gives, for each bill id, the names of the users who
 * hold its pending workflow tasks (its next handlers), joined with commas in the order the
 * workflow service lists them. The workflow service gives the handlers' user ids; their names are
 * read from bos_user. A bill with no pending task, or whose handlers have no user record, is left
 * out, and the map is never null.
 */
package kd.fi.fr.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 流程图工具类
 */
public class ViewFlowchartUtil {

    private ViewFlowchartUtil() {
    }

    /**
     * 获取单据的下一处理人
     *
     * @param billIds 单据id集合
     * @return 单据id -> 处理人名称（逗号分隔）
     */
    public static Map<String, String> getNextAuditor(List<String> billIds) {
        Map<String, String> nextAuditor = new HashMap<>(16);
        if (billIds == null || billIds.isEmpty()) {
            return nextAuditor;
        }
        Map<String, List<Long>> handlerIds = WorkflowServiceHelper.getPendingHandlerIds(billIds);
        if (handlerIds == null || handlerIds.isEmpty()) {
            return nextAuditor;
        }
        // One bos_user query covers the handlers of every bill on the page.
        Set<Long> userIds = new LinkedHashSet<>();
        handlerIds.values().forEach(ids -> {
            if (ids != null) {
                userIds.addAll(ids);
            }
        });
        Map<Long, String> userNames = new HashMap<>(userIds.size());
        if (!userIds.isEmpty()) {
            DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id,name",
                    new QFilter[] { new QFilter("id", "in", new ArrayList<>(userIds)) });
            for (DynamicObject user : users) {
                userNames.put(user.getLong("id"), user.getString("name"));
            }
        }
        // A user holding two tasks of the same bill is named once.
        for (Map.Entry<String, List<Long>> entry : handlerIds.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            Set<String> names = new LinkedHashSet<>();
            for (Long userId : entry.getValue()) {
                String name = userNames.get(userId);
                if (name != null && !name.isEmpty()) {
                    names.add(name);
                }
            }
            if (!names.isEmpty()) {
                nextAuditor.put(entry.getKey(), String.join(",", names));
            }
        }
        return nextAuditor;
    }
}
