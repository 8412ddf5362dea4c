/*
 * Maps a fixed set of service names to implementation class names and hands out one lazily created
 * instance per name. getService first rejects unknown names. The first time a name is requested,
 * it builds the instance through the class's no-argument constructor and caches it, so later and
 * concurrent callers share the same object.
 */
package kd.bos.nocode.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 无代码服务工厂：按服务名取服务实例
 */
public class ServiceFactory {

    /**
     * 服务名 -> 实现类
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    /**
     * Instance cache keyed by service name; ConcurrentHashMap.computeIfAbsent makes each name's
     * instance be created at most once.
     */
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        // Filled only during class initialization and only read afterwards; a name not put here
        // makes getService throw.
        SERVICE_MAP.put("NoCodeDesignMetadataService", "kd.bos.nocode.mservice.NoCodeDesignMetadataService");
        SERVICE_MAP.put("NoCodeRuleService", "kd.bos.nocode.mservice.NoCodeRuleService");
        SERVICE_MAP.put("NoCodeWfRecordApiService", "kd.bos.nocode.wf.NoCodeWfRecordApiService");
        SERVICE_MAP.put("RestApiWrap", "kd.bos.nocode.restapi.RestApiWrap");
    }

    private ServiceFactory() {
        throw new IllegalStateException("ServiceFactory class");
    }

    /**
     * 取服务实例，每个服务只创建一次
     *
     * @param serviceName 服务名
     * @return 服务实例
     */
    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            throw new KDBizException(ResManager.loadKDString("服务%s不存在", "ServiceFactory_0", "bos-nocode-formplugin", serviceName));
        }
        // If construction fails, the KDBizException leaves computeIfAbsent without storing
        // anything, so the next call tries again.
        return SERVICES.computeIfAbsent(serviceName, k -> {
            try {
                return Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDBizException(ResManager.loadKDString("服务%s创建失败", "ServiceFactory_1", "bos-nocode-formplugin", serviceName));
            }
        });
    }
}
