/* Stand-in for the platform: replacement of the sibling module fi-bd's assist (auxiliary
 * accounting) row of a cash flow item: its assist type and whether a value is required. */
package kd.fi.bd.business.vo;

public class AssistEntryVO {
    private final long assistTypeId;
    private final boolean require;

    public AssistEntryVO(long assistTypeId, boolean require) {
        this.assistTypeId = assistTypeId;
        this.require = require;
    }

    /** The pk of the bd_asstacttype record. */
    public long getAssistTypeId() {
        return assistTypeId;
    }

    public boolean isRequire() {
        return require;
    }
}
