/*
 * Account book, exchange rate and voucher lookups shared by the bill plug-ins. Every answer is
 * read from the store through QueryServiceHelper; nothing is cached.
 * Records read:
 * - gl_accountbook: org (bos_org), booktype (bd_accountbookstype), ismainbook (Boolean, the org's
 *   main book), basecurrency (bd_currency), exratetable (bd_exratetable), curperiod (bd_period).
 * - bd_exrate_tree (one quotation of a rate table): exctable (bd_exratetable), orgcur and cur
 *   (bd_currency), excval (1 orgcur = excval cur), indirectexrate (1 cur = indirectexrate orgcur),
 *   effectdate / expirydate (Date; empty = unbounded), precision (Integer, 0 = not given).
 * - gl_voucher: sourcebillid (Long), the pk of the bill the voucher was generated from.
 * - bos_org: parent (bos_org), walked upward; the accounting function (view type "10" in
 *   functions) is asked of OrgUnitServiceHelper.checkOrgFunction.
 */
package kd.fi.fr.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateType;
import kd.fi.iep.util.DateUtil;

public class AccountBookUtil {
    private static final String ACCOUNT_BOOK = "gl_accountbook";
    private static final String EXRATE = "bd_exrate_tree";
    private static final String VOUCHER = "gl_voucher";
    private static final String ORG = "bos_org";
    /** Scale of a rate derived by division when the reverse quotation gives no indirect rate. */
    private static final int DERIVED_RATE_SCALE = 10;

    private AccountBookUtil() {
    }

    /**
     * The accounting org of a new bill: the user's main org, or the nearest org above it, that has
     * the accounting function; its id as a string. Null when the user has no main org or no org on
     * the way up is an accounting org. appId and entityId name the bill being created.
     */
    public static String getAccountingOrgWhenNew(Long userId, String appId, String entityId) {
        if (userId == null) {
            return null;
        }
        Long orgId = UserServiceHelper.getUserMainOrgId(userId);
        Set<Long> visited = new HashSet<>();
        // The visited set stops a parent chain that loops back on itself.
        while (orgId != null && orgId > 0L && visited.add(orgId)) {
            if (OrgUnitServiceHelper.checkOrgFunction(orgId, OrgViewTypeEnum.IS_ACCOUNTING.getViewType())) {
                return String.valueOf(orgId);
            }
            DynamicObject org = QueryServiceHelper.queryOne(ORG, "id,parent", new QFilter[] {new QFilter("id", "=", orgId)});
            orgId = org == null ? null : org.getLong("parent");
        }
        return null;
    }

    /**
     * The book type of the org's main account book; 0 when the org has no main book.
     */
    public static Long getMainAccountBookType(Long orgId) {
        DynamicObject book = getMainBook(orgId, "booktype");
        return book == null ? 0L : book.getLong("booktype");
    }

    /**
     * The current period of the org's book of that type under key "currentPeriod"; the map is
     * empty (never null) when there is no such book or it has no current period.
     */
    public static Map<String, Long> getCurPriodWithBook(Long orgId, Long bookTypeId) {
        Map<String, Long> periodMap = new HashMap<>(2);
        if (orgId == null || bookTypeId == null) {
            return periodMap;
        }
        DynamicObject book = QueryServiceHelper.queryOne(ACCOUNT_BOOK, "curperiod",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)});
        if (book != null && book.getLong("curperiod") != 0L) {
            periodMap.put("currentPeriod", book.getLong("curperiod"));
        }
        return periodMap;
    }

    /**
     * "baseCurrency" and "exratetable" of the org's main account book. The map is empty (never
     * null) when the org has no main book or the book lacks either value.
     */
    public static Map<String, Long> getCurrencyAndExRateTabByOrg(Long orgId) {
        Map<String, Long> result = new HashMap<>(2);
        DynamicObject book = getMainBook(orgId, "basecurrency,exratetable");
        if (book != null && book.getLong("basecurrency") != 0L && book.getLong("exratetable") != 0L) {
            result.put("baseCurrency", book.getLong("basecurrency"));
            result.put("exratetable", book.getLong("exratetable"));
        }
        return result;
    }

    /**
     * The rate that turns an amount in fromCurrency into toCurrency on the date, from the rate
     * table: the table's quotation fromCurrency to toCurrency gives its excval as a direct rate,
     * otherwise the reverse quotation gives its indirectexrate (or 1 / excval) as an indirect rate.
     * The same currency gives 1. Null when an input is null or the table has no quotation valid on
     * that date.
     */
    public static ExchangeRate getExchangeRateFromBd(Long exRateTableId, Long fromCurrency, Long toCurrency, Date date) {
        if (exRateTableId == null || fromCurrency == null || toCurrency == null || date == null) {
            return null;
        }
        if (fromCurrency.equals(toCurrency)) {
            return new ExchangeRate(BigDecimal.ONE, RateType.DIRECT_RATE);
        }
        DynamicObject direct = findQuotation(exRateTableId, fromCurrency, toCurrency, date);
        if (direct != null && direct.getBigDecimal("excval").signum() != 0) {
            return new ExchangeRate(direct.getBigDecimal("excval"), RateType.DIRECT_RATE);
        }
        DynamicObject reverse = findQuotation(exRateTableId, toCurrency, fromCurrency, date);
        if (reverse == null) {
            return null;
        }
        BigDecimal indirect = reverse.getBigDecimal("indirectexrate");
        if (indirect.signum() == 0) {
            BigDecimal excval = reverse.getBigDecimal("excval");
            if (excval.signum() == 0) {
                return null;
            }
            int scale = reverse.getInt("precision") > 0 ? reverse.getInt("precision") : DERIVED_RATE_SCALE;
            indirect = BigDecimal.ONE.divide(excval, scale, RoundingMode.HALF_UP);
        }
        return new ExchangeRate(indirect, RateType.INDIRECT_RATE);
    }

    /**
     * The precision of the quotation that getExchangeRateFromBd uses for the same inputs; 0 when
     * none is given or found.
     */
    public static int getExRatePrecision(Long exRateTableId, Long fromCurrency, Long toCurrency, Date date) {
        if (exRateTableId == null || fromCurrency == null || toCurrency == null || date == null) {
            return 0;
        }
        DynamicObject quotation = findQuotation(exRateTableId, fromCurrency, toCurrency, date);
        if (quotation == null) {
            quotation = findQuotation(exRateTableId, toCurrency, fromCurrency, date);
        }
        return quotation == null ? 0 : quotation.getInt("precision");
    }

    /**
     * Whether a voucher was generated from the bill; false for an unsaved bill (null or 0 id).
     */
    public static boolean isGenerateVoucher(Object billId) {
        if (billId == null || "0".equals(billId.toString()) || billId.toString().isEmpty()) {
            return false;
        }
        return QueryServiceHelper.exists(VOUCHER, new QFilter[] {new QFilter("sourcebillid", "=", billId)});
    }

    private static DynamicObject getMainBook(Long orgId, String fields) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne(ACCOUNT_BOOK, fields,
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", Boolean.TRUE)});
    }

    /**
     * The quotation of the table from orgCur to cur valid on the date: begun on or before the
     * date and not expired before that day. Of several, the one that began last.
     */
    private static DynamicObject findQuotation(Long tableId, Long orgCur, Long cur, Date date) {
        DynamicObjectCollection rows = QueryServiceHelper.query(EXRATE,
                "excval,indirectexrate,effectdate,expirydate,precision",
                new QFilter[] {new QFilter("exctable", "=", tableId), new QFilter("orgcur", "=", orgCur),
                        new QFilter("cur", "=", cur)});
        Date dayStart = DateUtil.getCurrentDayStart(date);
        DynamicObject best = null;
        for (DynamicObject row : rows) {
            Date effect = row.getDate("effectdate");
            Date expiry = row.getDate("expirydate");
            if ((effect != null && effect.after(date)) || (expiry != null && expiry.before(dayStart))) {
                continue;
            }
            if (best == null || (effect != null && (best.getDate("effectdate") == null || effect.after(best.getDate("effectdate"))))) {
                best = row;
            }
        }
        return best;
    }
}
