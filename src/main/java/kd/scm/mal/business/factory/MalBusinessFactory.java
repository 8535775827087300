package kd.scm.mal.business.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 业务服务工厂：接口 x.Y 的实现为 x.impl.YImpl
 */
public class MalBusinessFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private MalBusinessFactory() {
    }

    public static <T> T serviceOf(Class<T> type) {
        return type.cast(SERVICES.computeIfAbsent(type, MalBusinessFactory::create));
    }

    /**
     * 服务的一种实现：接口 x.Y 的实现 variant 为 x.impl.VariantYImpl（如 STANDARD 为 StandardYImpl）
     */
    public static <T> T serviceOf(Class<T> type, String variant) {
        String name = variant.substring(0, 1).toUpperCase() + variant.substring(1).toLowerCase() + type.getSimpleName();
        String impl = type.getPackage().getName() + ".impl." + name + "Impl";
        try {
            return type.cast(Class.forName(impl).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No implementation " + impl + " of " + type.getName(), e);
        }
    }

    private static Object create(Class<?> type) {
        String impl = type.getPackage().getName() + ".impl." + type.getSimpleName() + "Impl";
        try {
            return Class.forName(impl).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No implementation " + impl + " of " + type.getName(), e);
        }
    }
}
