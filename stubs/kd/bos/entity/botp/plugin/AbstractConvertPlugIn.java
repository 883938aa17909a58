/* Stand-in for the platform: base of conversion plug-ins. */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public class AbstractConvertPlugIn {
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }
}
