/* Stand-in for the platform: replacement of the sibling module fi-bd's cash flow item version
 * (one bd_cashflowitem record) with its assist rows. */
package kd.fi.bd.business.vo;

import java.util.List;

public class CashFlowItemVO {
    private final Long id;
    private final String number;
    private final boolean leaf;
    private final List<AssistEntryVO> assistEntryVOS;

    public CashFlowItemVO(Long id, String number, boolean leaf, List<AssistEntryVO> assistEntryVOS) {
        this.id = id;
        this.number = number;
        this.leaf = leaf;
        this.assistEntryVOS = assistEntryVOS;
    }

    /** The pk of this version's record. */
    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public boolean getLeaf() {
        return leaf;
    }

    public List<AssistEntryVO> getAssistEntryVOS() {
        return assistEntryVOS;
    }
}
