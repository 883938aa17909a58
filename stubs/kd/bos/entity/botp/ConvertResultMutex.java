/* Stand-in for the platform: the source bills a converted bill keeps locked until it is submitted. */
package kd.bos.entity.botp;

import java.util.LinkedHashSet;
import java.util.Set;

public class ConvertResultMutex {
    private String sourceEntityNumber;
    private Set<String> srcBillIds = new LinkedHashSet<>();

    public ConvertResultMutex() {
    }

    public ConvertResultMutex(String sourceEntityNumber, Set<String> srcBillIds) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.srcBillIds = srcBillIds;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }
}
