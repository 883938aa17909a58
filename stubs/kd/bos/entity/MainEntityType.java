/* Stand-in for the platform: the type of a bill or base-data entity, built from its metadata file. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    private final String inheritPath;

    public MainEntityType(String name, String inheritPath) {
        super(name);
        this.inheritPath = inheritPath;
    }

    /** The ids of the entities this one inherits from, comma separated, nearest first. */
    public String getInheritPath() {
        return inheritPath;
    }
}
