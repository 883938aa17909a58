/* Stand-in for the platform: a property (field, entry or control) of an entity. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
