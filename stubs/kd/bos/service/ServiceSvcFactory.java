/* Stand-in for the platform: hands out platform services. */
package kd.bos.service;

import kd.bos.context.RequestContext;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.param.service.IParameterHelperService;

public final class ServiceSvcFactory {
    private ServiceSvcFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IParameterHelperService.class) {
            // The root org is the org that has no parent, else the current org.
            return (T) (IParameterHelperService) () -> {
                for (kd.bos.dataentity.entity.DynamicObject org : Store.load("bos_org", new QFilter[] {new QFilter("parent", "is null", null)})) {
                    return org.getLong("id");
                }
                return RequestContext.get().getOrgId();
            };
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
