/*
 * Calls a method by name on a service instance taken from ServiceFactory. It picks by reflection
 * the first public method whose name matches and whose parameter types accept the given arguments;
 * accepts does that matching. Runtime exceptions thrown inside the called method are rethrown
 * unchanged, while checked ones and access failures become KDBizException carrying their message.
 */
package kd.bos.nocode.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.ClassUtils;

/**
 * 无代码服务调用：按服务名和方法名调用服务工厂中的服务
 */
public class DispatchApiServiceHelper {

    private DispatchApiServiceHelper() {
        throw new IllegalStateException("DispatchApiServiceHelper class");
    }

    /**
     * 调用服务的方法，服务方法抛出的运行时异常原样抛出
     *
     * @param packageName 服务工厂所在的包
     * @param appId       服务所属应用
     * @param serviceName 服务名
     * @param methodName  方法名
     * @param args        参数
     * @return 方法的返回值
     */
    public static Object invokeApiService(String packageName, String appId, String serviceName, String methodName, Object[] args) {
        Object service = ServiceFactory.getService(serviceName);
        // A null argument array is treated as no arguments, so it matches only a method without
        // parameters.
        Object[] params = args == null ? new Object[0] : args;
        // getMethods includes inherited public methods, and its order is unspecified, so when
        // overloads accept the same arguments the chosen one is not fixed.
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), params)) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new KDBizException(e.getCause().getMessage());
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        // Reached when no method has this name or none takes these arguments, including a wrong
        // argument count.
        throw new KDBizException(ResManager.loadKDString("服务%1$s没有方法%2$s", "DispatchApiServiceHelper_0", "bos-nocode-formplugin", serviceName, methodName));
    }

    private static boolean accepts(Class<?>[] types, Object[] params) {
        if (types.length != params.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // Boxing is allowed, so an Integer argument fits an int parameter; a null argument
            // fails for int but fits String.
            if (params[i] == null ? types[i].isPrimitive() : !ClassUtils.isAssignable(params[i].getClass(), types[i], true)) {
                return false;
            }
        }
        return true;
    }
}
