/* Stand-in for the platform: metadata lookups; in this stand-in an entity's id is its number. */
package kd.bos.metadata.dao;

import kd.bos.host.Metadata;

public final class MetadataDao {
    private MetadataDao() {
    }

    public static String getEntityNumberById(String id) {
        Metadata.Form form = Metadata.get(id);
        return form == null ? null : form.entity;
    }
}
