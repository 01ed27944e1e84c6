/*
 * Generic outcome holder that carries a success flag, a reason, an optional throwable and content.
 * It defaults to success with empty reason.
 */
package com.cyletor.screenrecording.data;

public class Result<T> {

    public boolean Succeeded = true;
    public String Reason = "";
    public Throwable Throwable = null;
    public T Content = null;

    public Result() { }

    /**
     * Returns an empty string rather than null when no throwable was recorded.
     */
    public String getError() {
        return Throwable != null ? Throwable.toString() : "";
    }
}
