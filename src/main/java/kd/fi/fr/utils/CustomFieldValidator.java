/*
 * Builds localized error text naming custom fields that one bill type lacks, for export to pattern
 * bills or import from them. Both methods join the field keys with commas and put them into a
 * resource template's single %s.
 */
package kd.fi.fr.utils;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 自定义字段校验工具类
 */
public class CustomFieldValidator {

    /**
     * 构建导出错误提示信息
     *
     * @param incompatibleFields 不兼容的字段列表
     * @return 错误提示信息
     */
    public static String buildExportErrorMessage(List<String> incompatibleFields) {
        // For example, keys [a, b] become "a,b"; an empty list puts an empty string into the
        // message.
        String fieldKeys = String.join(",", incompatibleFields);
        String template = ResManager.loadKDString(
                "模式单据中没有二开字段%s，无法导出为模式单据。",
                "ManualTallyTplExportFormPlugin_customfield_0",
                "fi-fr-formplugin");
        return String.format(template, fieldKeys);
    }

    /**
     * 构建导入错误提示信息
     *
     * @param incompatibleFields 不兼容的字段列表
     * @return 错误提示信息
     */
    public static String buildImportErrorMessage(List<String> incompatibleFields) {
        String fieldKeys = String.join(",", incompatibleFields);
        // Same steps as the export message, but with its own resource key, so the two texts are
        // translated separately.
        String template = ResManager.loadKDString(
                "通用转账记账单中没有二开字段%s，无法从模式单据导入。",
                "ManualTallyFormPlugin_customfield_0",
                "fi-fr-formplugin");
        return String.format(template, fieldKeys);
    }
}
