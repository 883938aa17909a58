/*
 * Adjusts each manual tally bill produced by a bill conversion once field mapping has run.
 * afterFieldMapping finds the target entities keyed fr_manualtallybill and, for each one, first
 * resets the business date and then overwrites applicant, creator, position, company and
 * organization from the current user. The date step reads a system parameter under the root
 * parameter org; the applicant step looks up the user's main job and main organization.
 */
package kd.fi.fr.formplugin.push;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.iep.util.DateUtil;

public class ManualTallyBillWriteOffPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // Only fr_manualtallybill entities are changed; any other target entity keeps its mapped
        // values.
        ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey("fr_manualtallybill");
        for(ExtendedDataEntity extendedDataEntity : extendedDataEntities){
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            //设置业务日期
            resetWriteOffBizDate(dataEntity);
            //设置申请人基础信息
            resetWriteOffApplierBaseInfo(dataEntity);
        }
    }

    private void resetWriteOffBizDate(DynamicObject dataEntity) {
        // Defaults to false, so the date is reset to today unless the parameter is explicitly
        // true.
        boolean writeOffSrcBillBizDate = false;
        // 获取系统参数 冲销生成的红冲单复制原单业务日期
        IParameterHelperService parameterHelperSrv = (IParameterHelperService) ServiceSvcFactory
                .getService(IParameterHelperService.class);
        Object writeOffSrcBillBizDateObj = BaseDataHelper
                .getFrParam("writeoffsrcbillbizdate",
                        parameterHelperSrv.getParamRootOrgId());
        // A null or non-Boolean parameter value fails this check and keeps the false default.
        if (writeOffSrcBillBizDateObj instanceof Boolean) {
            writeOffSrcBillBizDate = (Boolean) writeOffSrcBillBizDateObj;
        }
        //不复制原单的业务日期，改为当前日期的0点
        if(!writeOffSrcBillBizDate){
            dataEntity.set("bizdate", DateUtil.getCurrentDayStart(new Date()));
        }
    }
    private void resetWriteOffApplierBaseInfo(DynamicObject dataEntity) {
        //申请人
        Long createUserId = Long.valueOf(RequestContext.get().getUserId());
        dataEntity.set("creator_id",createUserId);
        dataEntity.set("applier_id",createUserId);
        String position = UserServiceHelper.getUserMainJob(createUserId);
        dataEntity.set("applierposition",position);
        //组织
        long departmentid = UserServiceHelper.getUserMainOrgId(createUserId);
        // When the main org id is not positive, company_id and org_id keep their mapped values.
        if(departmentid>0){
            //公司
            Map<String, Object> companyInfo = OrgUnitServiceHelper.getCompanyfromOrg(departmentid);
            // The company id is taken from the "id" entry of the map returned for the user's
            // organization.
            Object companyid = companyInfo.get("id");
            dataEntity.set("company_id",companyid);
            dataEntity.set("org_id",departmentid);
        }
    }
}
