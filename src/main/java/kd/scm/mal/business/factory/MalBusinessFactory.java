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

    private static Object create(Class<?> type) {
        String impl = type.getPackage().getName() + ".impl." + type.getSimpleName() + "Impl";
        try {
            return Class.forName(impl).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No implementation " + impl + " of " + type.getName(), e);
        }
    }
}
