/*
 * Stand-in for the platform: reads the plain metadata files (metadata/<id>.properties) that stand in
 * for the designer's metadata: plug-ins, fields, entries, controls and an optional table.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Parses each metadata resource once into a Form and caches it per id, with a NONE marker for ids
 * that have no file. It builds the entity type lazily from the parsed props: header fields go on
 * the main type and entry fields go on the row type of their entry.
 */
public final class Metadata {
    private static final Map<String, Form> FORMS = new ConcurrentHashMap<>();
    private static final Form NONE = new Form(null);

    private Metadata() {
    }

    /** The parsed metadata of a form or entity, or null when it has none. */
    public static Form get(String id) {
        if (id == null) {
            return null;
        }
        Form form = FORMS.computeIfAbsent(id, Metadata::read);
        return form == NONE ? null : form;
    }

    /** A new record of an entity: typed with defaults when it has metadata, else an empty record. */
    public static DynamicObject newObject(String entity) {
        Form form = get(entity);
        return form == null ? new DynamicObject(new DynamicObjectType(entity)) : form.type().newObject();
    }

    private static Form read(String id) {
        try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + id + ".properties")) {
            if (in == null) {
                return NONE;
            }
            Form form = new Form(id);
            // Read line by line to keep the file's order of fields and controls.
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#") || eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                switch (key) {
                    case "plugins":
                        form.plugins.addAll(split(value));
                        break;
                    case "entity":
                        form.entity = value;
                        break;
                    case "table":
                        form.table = value;
                        break;
                    case "inherit":
                        form.inherit = value;
                        break;
                    default:
                        form.add(key, value);
                }
            }
            return form;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> split(String value) {
        List<String> list = new ArrayList<>();
        for (String s : value.split(",")) {
            if (!s.trim().isEmpty()) {
                list.add(s.trim());
            }
        }
        return list;
    }

    /** A form's or entity's metadata. */
    public static final class Form implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String id;
        public String entity;
        public String table;
        public String inherit;
        public final List<String> plugins = new ArrayList<>();
        public final LinkedHashMap<String, Prop> props = new LinkedHashMap<>();
        private MainEntityType type;

        Form(String id) {
            this.id = id;
            this.entity = id;
        }

        public Prop prop(String key) {
            return props.get(key);
        }

        private void add(String key, String value) {
            int dot = key.lastIndexOf('.');
            String[] spec = value.split("\\s+", 2);
            Prop p = new Prop(dot < 0 ? key : key.substring(dot + 1), spec[0], dot < 0 ? null : key.substring(0, dot),
                    spec.length > 1 ? spec[1] : null);
            props.put(p.name, p);
        }

        /** The entity type: header fields and entries, each entry with the type of its rows. */
        public synchronized MainEntityType type() {
            if (type == null) {
                String path = inherit == null ? entity : entity + "," + inherit;
                type = new MainEntityType(entity, path);
                Map<String, DynamicObjectType> rowTypes = new LinkedHashMap<>();
                for (Prop p : props.values()) {
                    if ("entry".equals(p.type)) {
                        p.rowType = new DynamicObjectType(p.name);
                        rowTypes.put(p.name, p.rowType);
                    }
                }
                for (Prop p : props.values()) {
                    if (!p.isField() && p.rowType == null) {
                        continue;
                    }
                    DynamicObjectType owner = p.entry == null ? type : rowTypes.get(last(p.entry));
                    if (owner != null) {
                        owner.addProperty(p);
                    }
                }
            }
            return type;
        }

        private static String last(String path) {
            return path.substring(path.lastIndexOf('.') + 1);
        }
    }

    /** A field, entry or control of a form. */
    public static final class Prop implements IDataEntityProperty, Serializable {
        private static final long serialVersionUID = 1L;
        private static final List<String> FIELD_TYPES = Arrays.asList("text", "decimal", "integer", "long", "boolean", "date");
        public final String name;
        public final String type;
        public final String baseEntity;
        public final String entry;
        public final String defaultText;
        public DynamicObjectType rowType;

        Prop(String name, String type, String entry, String defaultText) {
            this.name = name;
            this.baseEntity = type.startsWith("basedata:") ? type.substring("basedata:".length()) : null;
            this.type = baseEntity == null ? type : "basedata";
            this.entry = entry == null ? null : entry.substring(entry.lastIndexOf('.') + 1);
            this.defaultText = defaultText;
        }

        @Override
        public String getName() {
            return name;
        }

        public boolean isField() {
            return baseEntity != null || FIELD_TYPES.contains(type);
        }

        /** The record a basedata field holds for an id (or the record itself); null for an empty id. */
        public DynamicObject reference(Object value) {
            if (value == null || value instanceof DynamicObject) {
                return (DynamicObject) value;
            }
            if ("".equals(value) || "0".equals(value.toString())) {
                return null;
            }
            return BusinessDataServiceHelper.loadSingle(value, baseEntity);
        }

        /** The field's default: decimal 0, boolean false, text "", or the file's default. */
        public Object defaultValue() {
            switch (type) {
                case "text":
                    return defaultText == null ? "" : defaultText;
                case "decimal":
                    return defaultText == null ? BigDecimal.ZERO : new BigDecimal(defaultText);
                case "integer":
                    return defaultText == null ? 0 : Integer.valueOf(defaultText);
                case "long":
                    return defaultText == null ? 0L : Long.valueOf(defaultText);
                case "boolean":
                    return Boolean.valueOf(defaultText);
                default:
                    return null;
            }
        }
    }
}
