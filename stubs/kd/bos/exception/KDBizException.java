package kd.bos.exception;

/**
 * Stand-in for the platform's kd.bos.exception.KDBizException: a business error.
 */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
