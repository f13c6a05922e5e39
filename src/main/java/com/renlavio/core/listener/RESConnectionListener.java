/*
 * Hears how a live (RTMP) connection goes; the calls come on the main thread.
 */
package com.renlavio.core.listener;

public interface RESConnectionListener {
    /** 0 once publishing, non-zero when the server can't be reached (-1) or refuses (-2). */
    void onOpenConnectionResult(int result);

    /** Sending failed; errno names the failure (9 EBADF, 32 EPIPE, 104 ECONNRESET, 5 EIO otherwise). */
    void onWriteError(int errno);

    /** The connection was closed: 0 when it had been publishing, -1 when it never was. */
    void onCloseConnectionResult(int result);
}
