/* Stand-in for the platform: the parameter service. */
package kd.bos.param.service;

public interface IParameterHelperService {
    /** The root org under which parameters are kept. */
    long getParamRootOrgId();
}
