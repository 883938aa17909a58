/* Stand-in for the platform: replacement of the sibling module fi-bd's cash flow item loader,
 * reading the versions of bd_cashflowitem from the store.
 * Record bd_cashflowitem: number, name, isleaf (Boolean), createorg (bos_org; empty = shared by
 * every org), begindate / enddate (Date; empty = unbounded), entry asstentry with rows
 * asstactitem (bd_asstacttype) and isrequire (Boolean). Several records may share a number, one per
 * version. */
package kd.fi.bd.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.vo.AssistEntryVO;
import kd.fi.bd.business.vo.CashFlowItemVO;

public class CashFlowItemHelper {
    private static final String ENTITY = "bd_cashflowitem";

    private CashFlowItemHelper() {
    }

    /**
     * The version of each numbered item valid on the date for the org (its own or a shared one),
     * passing the filter, keyed by number. An org's own version wins over a shared one, then the
     * version that began last. Numbers without such a version are absent.
     */
    public static Map<String, CashFlowItemVO> loadForVersion(String[] numbers, Long orgId, Date date,
            Predicate<CashFlowItemVO> filter) {
        Map<String, CashFlowItemVO> result = new HashMap<>(16);
        Map<String, DynamicObject> chosen = new HashMap<>(16);
        if (numbers == null || numbers.length == 0) {
            return result;
        }
        DynamicObject[] items = BusinessDataServiceHelper.load(ENTITY,
                "id,number,name,isleaf,createorg,begindate,enddate,asstentry",
                new QFilter[] {new QFilter("number", "in", numbers)});
        for (DynamicObject item : items) {
            long itemOrg = item.getLong("createorg");
            if (itemOrg != 0L && (orgId == null || itemOrg != orgId)) {
                continue;
            }
            if (!isValidOn(item, date)) {
                continue;
            }
            CashFlowItemVO vo = toVO(item);
            if (filter != null && !filter.test(vo)) {
                continue;
            }
            DynamicObject old = chosen.get(vo.getNumber());
            if (old == null || isBetter(item, old)) {
                chosen.put(vo.getNumber(), item);
                result.put(vo.getNumber(), vo);
            }
        }
        return result;
    }

    private static boolean isValidOn(DynamicObject item, Date date) {
        if (date == null) {
            return true;
        }
        Date begin = item.getDate("begindate");
        Date end = item.getDate("enddate");
        return (begin == null || !begin.after(date)) && (end == null || !end.before(date));
    }

    private static boolean isBetter(DynamicObject item, DynamicObject old) {
        boolean own = item.getLong("createorg") != 0L;
        boolean oldOwn = old.getLong("createorg") != 0L;
        if (own != oldOwn) {
            return own;
        }
        Date begin = item.getDate("begindate");
        Date oldBegin = old.getDate("begindate");
        return begin != null && (oldBegin == null || begin.after(oldBegin));
    }

    private static CashFlowItemVO toVO(DynamicObject item) {
        List<AssistEntryVO> assists = new ArrayList<>();
        for (DynamicObject row : item.getDynamicObjectCollection("asstentry")) {
            long typeId = row.getLong("asstactitem");
            if (typeId != 0L) {
                assists.add(new AssistEntryVO(typeId, row.getBoolean("isrequire")));
            }
        }
        return new CashFlowItemVO(item.getLong("id"), item.getString("number"), item.getBoolean("isleaf"), assists);
    }
}
