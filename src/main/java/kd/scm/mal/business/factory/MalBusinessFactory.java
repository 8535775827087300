/*
 * Hands out one shared instance per service interface, or per interface and key, building it by
 * reflection from a class name derived from the interface on first request; a failed load is not
 * cached, so later calls retry.
 */
package kd.scm.mal.business.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 业务服务工厂：接口 x.Y 的实现为 x.impl.YImpl；按键区分的实现（如 "ZJ"、"STANDARD"）为 x.impl.KeyYImpl（键首字母大写，余下小写）
 */
public class MalBusinessFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();
    private static final Map<String, Object> KEYED_SERVICES = new ConcurrentHashMap<>();

    private MalBusinessFactory() {
    }

    public static <T> T serviceOf(Class<T> type) {
        return type.cast(SERVICES.computeIfAbsent(type, MalBusinessFactory::create));
    }

    /**
     * 按键取实现，没有该实现时抛出异常
     */
    public static <T> T getServiceThrowable(Class<T> type, String key) {
        // Normalizes the key, for example "ZJ" and "zj" both become "Zj", so keys differing only
        // in case share one instance; an empty key makes substring throw.
        String prefix = key.substring(0, 1).toUpperCase() + key.substring(1).toLowerCase();
        return type.cast(KEYED_SERVICES.computeIfAbsent(type.getName() + "#" + prefix, k -> create(type, prefix)));
    }

    /**
     * 按键取实现，同 getServiceThrowable
     */
    public static <T> T serviceOf(Class<T> type, String key) {
        return getServiceThrowable(type, key);
    }

    private static Object create(Class<?> type) {
        return create(type, "");
    }

    private static Object create(Class<?> type, String prefix) {
        String impl = type.getPackage().getName() + ".impl." + prefix + type.getSimpleName() + "Impl";
        try {
            return Class.forName(impl).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Covers a missing class, a missing no-argument constructor and a constructor that
            // throws.
            throw new IllegalStateException("No implementation " + impl + " of " + type.getName(), e);
        }
    }
}
