/*
 * Maps numeric send-status codes to enum values. fromCode turns null and any unlisted code,
 * including -1, into ERROR, so it never returns null.
 */
package app.fleet;

public enum SendStatus {

    NO_ACCESS(-2), // no access
    ERROR(-1), //error
    NOT_SENT(0), //not sent
    SENT(1);

    private final int code;

    SendStatus(int code) {
        this.code = code;
    }

    public static SendStatus fromCode(Integer sendStatus) {

        if (sendStatus  == null) {
            return ERROR;
        }

        switch (sendStatus) {
            case -2: //no access
                return NO_ACCESS;

            case 0:
                return NOT_SENT;

            case 1:
                return SENT;

            default:
                return ERROR;

        }
    }
}
