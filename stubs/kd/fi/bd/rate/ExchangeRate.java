/* Stand-in for the platform: replacement of the sibling module fi-bd's exchange rate, a value
 * (multiplier from the source to the target currency) with the rate type it was quoted in. */
package kd.fi.bd.rate;

import java.math.BigDecimal;

public class ExchangeRate {
    private final BigDecimal value;
    private final RateType rateType;

    public ExchangeRate(BigDecimal value, RateType rateType) {
        this.value = value;
        this.rateType = rateType;
    }

    public BigDecimal getValue() {
        return value;
    }

    public RateType getRateType() {
        return rateType;
    }
}
