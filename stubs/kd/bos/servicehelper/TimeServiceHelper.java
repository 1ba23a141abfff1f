package kd.bos.servicehelper;

import java.util.Date;

/**
 * Stand-in for the platform's kd.bos.servicehelper.TimeServiceHelper: the server's time.
 */
public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
