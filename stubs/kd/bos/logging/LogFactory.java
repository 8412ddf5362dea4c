// Stand-in for the host's log factory: info, warn and error lines go to standard error, so that
// standard output keeps only what the host sends to the client; debug lines are dropped.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log() {
            @Override
            public void debug(String msg, Object... args) {
            }

            @Override
            public void info(String msg, Object... args) {
                print("INFO", msg, args);
            }

            @Override
            public void warn(String msg, Object... args) {
                print("WARN", msg, args);
            }

            @Override
            public void warn(Throwable e) {
                print("WARN", String.valueOf(e));
            }

            @Override
            public void error(String msg, Object... args) {
                print("ERROR", msg, args);
            }

            @Override
            public void error(Throwable e) {
                print("ERROR", String.valueOf(e));
            }

            private void print(String level, String msg, Object... args) {
                StringBuilder sb = new StringBuilder(String.valueOf(msg));
                for (Object arg : args) {
                    int at = sb.indexOf("{}");
                    if (at < 0) {
                        break;
                    }
                    sb.replace(at, at + 2, String.valueOf(arg));
                }
                System.err.println(level + " " + clazz.getSimpleName() + " " + sb);
            }
        };
    }
}
