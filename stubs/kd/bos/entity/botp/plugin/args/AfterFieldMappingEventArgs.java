/* Stand-in for the platform: after a conversion copied the fields into the target records. */
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public AfterFieldMappingEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}
