// Stand-in for the host platform: calls a service of another application. Implementations are
// listed by app and service name ("app/Service=class") in dispatch.properties files on the class
// path, or registered; an unlisted one fails plainly.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    public static void register(String appId, String serviceName, Object implementation) {
        SERVICES.put(appId + "/" + serviceName, implementation);
    }

    private static Object lookup(String appId, String serviceName) {
        String key = appId + "/" + serviceName;
        return SERVICES.computeIfAbsent(key, k -> {
            try {
                Enumeration<URL> files = DispatchServiceHelper.class.getClassLoader().getResources("dispatch.properties");
                while (files.hasMoreElements()) {
                    Properties props = new Properties();
                    try (InputStream in = files.nextElement().openStream()) {
                        props.load(in);
                    }
                    if (props.getProperty(k) != null) {
                        return Class.forName(props.getProperty(k).trim()).getDeclaredConstructor().newInstance();
                    }
                }
                return null;
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * The platform uses cloudId together with appId to find the service, but this stub ignores
     * cloudId and looks the service up by app and service name alone.
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object service = lookup(appId, serviceName);
        if (service == null) {
            throw new KDBizException("No service " + serviceName + " of app " + appId + " is registered");
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    return (T) m.invoke(service, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDBizException("Service " + serviceName + " of app " + appId + " has no method " + methodName);
    }
}
