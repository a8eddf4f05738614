package app.fleet;

public enum PowerState {

    NORMAL(0),
    SLEEP(1),
    OFF(2),
    UNKNOWN(-1);

    private int code;

    PowerState(int i) {
        this.code = i;
    }

    /**
     * Returns {@link app.fleet.PowerState} enum by the given code.
     *
     * @param serverCode - numeric power state code
     * @return - the matching {@link app.fleet.PowerState}, or UNKNOWN if none matches
     */
    public static PowerState fromCode(int serverCode) {

        // UNKNOWN's own code, -1, falls to the default branch too, so fromCode(UNKNOWN.getCode())
        // still returns UNKNOWN.
        switch (serverCode) {
            case 0:
                return NORMAL;
            case 1:
                return SLEEP;
            case 2:
                return OFF;
            default:
                return UNKNOWN;

        }
    }

    public int getCode() {
        return code;
    }


}
