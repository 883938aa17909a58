/* Stand-in for the platform: what to push (source rows, source and target entities, rule, auto save). */
package kd.bos.entity.botp.runtime;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class PushArgs {
    private String ruleId;
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private boolean autoSave;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }
}
