// Stand-in for the host's service factory: a service interface is served by the class of the same
// name with the suffix "Impl", as the platform's service configuration names it.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    public static synchronized <T> T getService(Class<T> serviceClass) {
        return (T) SERVICES.computeIfAbsent(serviceClass, c -> {
            try {
                return Class.forName(c.getName() + "Impl").getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no service " + c.getName(), e);
            }
        });
    }
}
