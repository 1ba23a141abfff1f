package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the platform's kd.bos.servicehelper.DispatchServiceHelper: a call into another app's service.
 * The other app is not here, so the call is only logged.
 */
public class DispatchServiceHelper {

    private static final Log log = LogFactory.getLog(DispatchServiceHelper.class);

    public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName,
                                          Object... params) {
        log.info("invokeBizService " + cloudId + "/" + appId + "/" + serviceName + "." + methodName, Arrays.toString(params));
        // Always null here; the platform returns the called service's result.
        return null;
    }
}
