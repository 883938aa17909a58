/* Stand-in for the platform: runs a conversion rule botp/<ruleId>.properties (source, target, plugins):
   same-named fields copied, then afterFieldMapping; targets saved or held under a cache page id. */
package kd.bos.entity.botp.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Metadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class ConvertEngine {
    /** Fields a conversion never copies: the target is a new bill of the current user. */
    private static final Set<String> NOT_COPIED = new LinkedHashSet<>(Arrays.asList("id", "billno", "billstatus",
            "creator", "createtime", "modifier", "modifytime", "auditor", "auditdate"));
    private static final Map<String, DynamicObject> CACHE = new ConcurrentHashMap<>();

    private ConvertEngine() {
    }

    /** The converted record held under a cache page id (by a push without auto save), or null. */
    public static DynamicObject cached(String pageId) {
        return pageId == null ? null : CACHE.get(pageId);
    }

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        Properties rule = rule(args.getRuleId());
        if (rule == null) {
            result.setMessage("no conversion rule " + args.getRuleId());
            return result;
        }
        String source = rule.getProperty("source", args.getSourceEntityNumber());
        String target = rule.getProperty("target", args.getTargetEntityNumber());
        result.setSourceEntityNumber(source);
        result.setTargetEntityNumber(target);
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            pks.add(row.getPrimaryKeyValue());
        }
        if (pks.isEmpty()) {
            result.setMessage("no source bill selected");
            return result;
        }
        List<DynamicObject> targets = new ArrayList<>();
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (Object pk : pks) {
            DynamicObject src = BusinessDataServiceHelper.loadSingle(pk, source);
            if (src == null) {
                result.setMessage("no " + source + " record with id " + pk);
                return result;
            }
            DynamicObject tgt = BusinessDataServiceHelper.newDynamicObject(target);
            copyFields(src, tgt);
            if (tgt.getDataEntityType().getProperties().containsKey("creator")) {
                tgt.set("creator", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
            }
            set.add(target, new ExtendedDataEntity(tgt, targets.size(), 0));
            targets.add(tgt);
            result.getDataMutexSrcBillIds().add(String.valueOf(pk));
        }
        for (String className : rule.getProperty("plugins", "").split(",")) {
            if (!className.trim().isEmpty()) {
                newPlugin(className.trim()).afterFieldMapping(new AfterFieldMappingEventArgs(set));
            }
        }
        if (args.isAutoSave()) {
            SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
            targets.forEach(t -> result.getTargetBillIds().add(t.getPkValue()));
        } else {
            for (DynamicObject t : targets) {
                String pageId = UUID.randomUUID().toString().replace("-", "");
                CACHE.put(pageId, t);
                result.getCachePageIds().add(pageId);
            }
        }
        result.getTargetDataObjects().addAll(targets);
        result.setSuccess(true);
        return result;
    }

    /** Copies the source's same-named fields into the target, and the rows of same-named entries. */
    private static void copyFields(DynamicObject src, DynamicObject tgt) {
        DynamicObjectType type = tgt.getDataEntityType();
        for (IDataEntityProperty p : type.getProperties().values()) {
            String name = p.getName();
            if (NOT_COPIED.contains(name) || !src.values().containsKey(name)) {
                continue;
            }
            Object value = src.values().get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = tgt.getDynamicObjectCollection(name);
                for (DynamicObject srcRow : (DynamicObjectCollection) value) {
                    DynamicObject row = rows.addNew();
                    for (Map.Entry<String, Object> e : srcRow.values().entrySet()) {
                        if (!"id".equals(e.getKey()) && row.getDataEntityType() != null
                                && row.getDataEntityType().getProperties().containsKey(e.getKey())) {
                            row.values().put(e.getKey(), e.getValue());
                        }
                    }
                }
            } else if (!(p instanceof Metadata.Prop) || ((Metadata.Prop) p).isField()) {
                tgt.values().put(name, value);
            }
        }
    }

    private static Properties rule(String ruleId) {
        try (InputStream in = ConvertEngine.class.getResourceAsStream("/botp/" + ruleId + ".properties")) {
            if (in == null) {
                return null;
            }
            Properties p = new Properties();
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return p;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static AbstractConvertPlugIn newPlugin(String className) {
        try {
            return (AbstractConvertPlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create convert plug-in " + className, e);
        }
    }
}
