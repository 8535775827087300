// Stand-in for the host platform: the platform's runtime exception, with an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final transient ErrorCode errorCode;

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
    }

    private static String format(ErrorCode code, Object... args) {
        String msg = code == null ? "" : code.getMessage();
        if (args != null && args.length > 0) {
            if (msg == null || !msg.contains("%")) {
                return String.valueOf(args[args.length - 1]);
            }
            return String.format(msg, args);
        }
        return msg;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
