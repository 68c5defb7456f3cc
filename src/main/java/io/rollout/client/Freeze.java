package io.rollout.client;

/**
 * Values 1 to 3 in declaration order.
 */
public enum Freeze {
    UntilLaunch(1), UntilForeground(2), None(3);

    private final int value;

    /**
     * Private constructor
     *
     * @param freeze freeze
     */
    Freeze(int freeze) {
        this.value = freeze;
    }

    /**
     * @return freeze
     */
    public final int getFreeze() {
        return value;
    }
}
