// Stand-in for the host platform: loggers writing to standard error when -Dmal.log=true.
package kd.bos.logging;

public class LogFactory {
    private static final boolean ON = Boolean.getBoolean("mal.log");

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        String shortName = name.substring(name.lastIndexOf('.') + 1);
        return new Log() {
            @Override
            public void info(String msg, Object... args) {
                write("INFO", msg, args);
            }

            @Override
            public void warn(String msg, Object... args) {
                write("WARN", msg, args);
            }

            @Override
            public void error(String msg, Object... args) {
                write("ERROR", msg, args);
            }

            private void write(String level, String msg, Object... args) {
                if (!ON) {
                    return;
                }
                String s = String.valueOf(msg);
                for (Object a : args) {
                    s = s.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
                }
                System.err.println(level + " " + shortName + ": " + s);
            }
        };
    }
}
