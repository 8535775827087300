// Stand-in for the host platform: the server's time.
package kd.bos.servicehelper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class TimeServiceHelper {
    private TimeServiceHelper() {
    }

    /** Today at midnight, in the server's time zone. */
    public static Date today() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The server's time now. */
    public static Date now() {
        return new Date();
    }
}
