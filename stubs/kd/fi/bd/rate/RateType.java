/* Stand-in for the platform: replacement of the sibling module fi-bd's rate type (direct or
 * indirect quotation), with the string value a bill's ratetype field stores. */
package kd.fi.bd.rate;

public enum RateType {
    /** The rate was quoted from the bill currency to the local currency. */
    DIRECT_RATE("0"),
    /** The rate was taken from the reverse quotation (local currency to bill currency). */
    INDIRECT_RATE("1");

    private final String strValue;

    RateType(String strValue) {
        this.strValue = strValue;
    }

    public String getStrValue() {
        return strValue;
    }
}
