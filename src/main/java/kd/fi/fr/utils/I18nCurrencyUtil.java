/*
 * Writes an amount for display with its currency sign, e.g. "¥1,234.57": the sign, then the
 * amount with thousands separators and exactly the amount's own decimals (0.0 stays "0.0"). A
 * negative amount puts the minus before the sign.
 */
package kd.fi.fr.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class I18nCurrencyUtil {
    private I18nCurrencyUtil() {
    }

    /**
     * A null sign shows no sign, a null amount shows as 0.
     */
    public static String getI18nCurrencyDisplayName(String sign, BigDecimal amount) {
        BigDecimal value = amount == null ? BigDecimal.ZERO : amount;
        int scale = Math.max(value.scale(), 0);
        DecimalFormat format = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        format.setMinimumFractionDigits(scale);
        format.setMaximumFractionDigits(scale);
        format.setRoundingMode(RoundingMode.HALF_UP);
        String text = format.format(value.abs());
        String prefix = sign == null ? "" : sign;
        return (value.signum() < 0 ? "-" : "") + prefix + text;
    }
}
