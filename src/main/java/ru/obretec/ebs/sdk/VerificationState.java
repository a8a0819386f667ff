package ru.obretec.ebs.sdk;

/**
 * Verification state.
 */
public enum VerificationState {

    /**
     * Verification successfully completed.
     */
    SUCCESS(0),

    /**
     * An error occurred.
     */
    FAILURE(1),

    /**
     * The operation was canceled.
     */
    CANCEL(2),

    REPEAT(3);

    /**
     * Unique code.
     */
    private int code;

    /**
     * Unique value.
     */
    public int getCode() {
        // Codes are fixed per constant, so reordering constants changes ordinal() but not
        // getCode(). SUCCESS is 0 and REPEAT is 3.
        return code;
    }

    /**
     * Create instance.
     */
    private VerificationState(int code) {
        this.code = code;
    }
}
