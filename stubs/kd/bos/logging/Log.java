package kd.bos.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the platform's kd.bos.logging.Log: writes to java.util.logging at FINE level.
 */
public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String message, Object... args) {
        logger.log(Level.FINE, () -> message + (args.length == 0 ? "" : " " + Arrays.toString(args)));
    }
}
