/*
 * Extension point of the export of a manual tally bill to a template. Before the export, each
 * registered extension may name the custom fields the target entity cannot take (a non-empty list
 * stops the export with a message); then each copies its custom header and entry fields from the
 * bill to the template. The platform hands extensions in through PluginProxy.
 */
package kd.sdk.fi.fr.extpoint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 人工记账单自定义字段扩展
 */
public interface IManualTallyCustomFieldExtension {

    /**
     * 导出前校验，返回目标实体不兼容的自定义字段，没有时返回空列表或null
     */
    List<String> validateOnExport(String targetEntityNumber);

    /**
     * 导出时复制表头自定义字段
     */
    void copyHeadFieldsOnExport(DynamicObject source, DynamicObject target);

    /**
     * 导出时复制分录自定义字段
     */
    void copyEntryFieldsOnExport(DynamicObjectCollection sourceEntries, DynamicObjectCollection targetEntries);
}
