/* Stand-in for the platform: runs a conversion rule botp/<ruleId>.properties (source, target, plugins,
   optional merge and mapping lines): same-named fields copied, then the mapping lines, then
   afterFieldMapping; targets saved or held under a cache page id.
   merge=true: every source bill goes into one target bill (its header from the first source, its
   entries with the rows of all).
   map.<target field>=<source field>: a header field of the target takes that field of the (first)
   source; the fields one rule maps into an entry make one new row of that entry per source bill. A
   source field is a field of the source's header (a dotted path walks references, id is the pk). */
package kd.bos.entity.botp.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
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
        boolean merge = Boolean.parseBoolean(rule.getProperty("merge", "false").trim());
        Map<String, String> mappings = new TreeMap<>();
        for (String key : rule.stringPropertyNames()) {
            if (key.startsWith("map.")) {
                mappings.put(key.substring("map.".length()), rule.getProperty(key).trim());
            }
        }
        List<DynamicObject> targets = new ArrayList<>();
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (Object pk : pks) {
            DynamicObject src = BusinessDataServiceHelper.loadSingle(pk, source);
            if (src == null) {
                result.setMessage("no " + source + " record with id " + pk);
                return result;
            }
            boolean first = !merge || targets.isEmpty();
            DynamicObject tgt = first ? BusinessDataServiceHelper.newDynamicObject(target) : targets.get(0);
            copyFields(src, tgt, first);
            map(mappings, src, tgt, first);
            if (first) {
                if (tgt.getDataEntityType().getProperties().containsKey("creator")) {
                    tgt.set("creator", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
                }
                set.add(target, new ExtendedDataEntity(tgt, targets.size(), 0));
                targets.add(tgt);
            }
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

    /**
     * Copies the source's same-named fields into the target (header fields only when {@code header}),
     * and appends the rows of same-named entries.
     */
    private static void copyFields(DynamicObject src, DynamicObject tgt, boolean header) {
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
            } else if (header && (!(p instanceof Metadata.Prop) || ((Metadata.Prop) p).isField())) {
                tgt.values().put(name, value);
            }
        }
    }

    /**
     * Applies the mapping lines (target field to source field): header fields only when {@code header},
     * and one new row per target entry that the lines name.
     */
    private static void map(Map<String, String> mappings, DynamicObject src, DynamicObject tgt, boolean header) {
        Map<String, DynamicObject> newRows = new LinkedHashMap<>();
        for (Map.Entry<String, String> line : mappings.entrySet()) {
            String to = line.getKey();
            int dot = to.indexOf('.');
            Object value = "id".equals(line.getValue()) ? src.getPkValue() : src.get(line.getValue());
            if (dot < 0) {
                if (header) {
                    setTyped(tgt, to, value);
                }
            } else {
                DynamicObject row = newRows.computeIfAbsent(to.substring(0, dot), e -> tgt.getDynamicObjectCollection(e).addNew());
                setTyped(row, to.substring(dot + 1), value);
            }
        }
    }

    /** Sets a field as its type holds it: a text field the text (a record's pk), a basedata field the record. */
    private static void setTyped(DynamicObject obj, String field, Object value) {
        Metadata.Prop prop = (Metadata.Prop) obj.getDataEntityType().getProperties().get(field);
        if (prop.baseEntity != null) {
            value = prop.reference(value);
        } else if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if ("text".equals(prop.type)) {
            value = value == null ? prop.defaultValue() : String.valueOf(value);
        }
        obj.values().put(field, value);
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
