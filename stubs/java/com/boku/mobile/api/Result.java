// Plain stand-in for the Boku SDK: the result codes and messages that its payment screen
// ends with. No real billing service is behind it.
package com.boku.mobile.api;

import android.app.Activity;

/**
 * A payment result: the activity result code and a message for the user.
 */
public final class Result {
    /** The payment was made. */
    public static final Result OK = new Result(Activity.RESULT_OK, "Payment made.");
    /** The user left before paying; also what Android delivers for an activity without a result. */
    public static final Result Cancelled = new Result(Activity.RESULT_CANCELED, "Payment cancelled.");
    /** The stand-in's only answer to a payment. */
    public static final Result NotCharged = new Result(Activity.RESULT_FIRST_USER,
            "No payment was made: this is a stand-in for Boku's billing.");

    private final int code;
    private final String message;

    private Result(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * @return true if the code is one of the error results'
     */
    public static boolean isError(int code) {
        return code == NotCharged.code;
    }
}
