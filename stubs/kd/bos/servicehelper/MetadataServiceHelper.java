/* Stand-in for the platform: entity types from the metadata files. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.host.Metadata;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        Metadata.Form form = Metadata.get(entity);
        if (form == null) {
            throw new KDException("no metadata for " + entity);
        }
        return form.type();
    }
}
