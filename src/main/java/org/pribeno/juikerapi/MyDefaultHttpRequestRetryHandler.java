/*
 * Apache HttpClient retry policy. After a fixed one-second pause, it refuses retries past the
 * configured count and on timeouts, unknown hosts, refused connections and SSL handshake failures.
 * It always retries when no response came; otherwise it retries only if the request was not fully
 * sent or sent-request retries are enabled. JuikerApi.Client installs one with five retries and
 * sent-request retries on.
 */
package org.pribeno.juikerapi;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Retry handler that waits one second before deciding whether a failed request is retried.
 *
 */
public class MyDefaultHttpRequestRetryHandler implements HttpRequestRetryHandler {

    /**
     * Number of retries
     */
    private final int retryCount;

    /**
     * True if it's OK to retry non-idempotent requests that failed
     */
    private final boolean requestSentRetryEnabled;

    /**
     * retryCount caps the executionCount passed in. requestSentRetryEnabled decides whether fully
     * sent requests may be repeated.
     */
    public MyDefaultHttpRequestRetryHandler(int retryCount, boolean requestSentRetryEnabled) {
        super();
        this.retryCount = retryCount;
        this.requestSentRetryEnabled = requestSentRetryEnabled;
    }

    /**
     * The default keeps five retries but does not repeat requests that were fully sent.
     */
    public MyDefaultHttpRequestRetryHandler() {
        this(5, false);
    }

    /* (non-Javadoc)
     * @see org.apache.http.client.HttpRequestRetryHandler#retryRequest(java.io.IOException, int, org.apache.http.protocol.HttpContext)
     */
    public boolean retryRequest(
            final IOException exception,
            int executionCount,
            final HttpContext context) {

        try
        {
            // The pause runs before any check, so even a refused retry costs one second of the
            // calling thread.
            Thread.sleep(1000);
        }
        catch(InterruptedException e)
        {
            // Cancelled: keep the thread's interrupt and do not retry.
            Thread.currentThread().interrupt();
            return false;
        }

        // The argument checks come after the sleep, so a null exception or context still waits one
        // second before throwing.
        if (exception == null) {
            throw new IllegalArgumentException("Exception parameter may not be null");
        }
        if (context == null) {
            throw new IllegalArgumentException("HTTP context may not be null");
        }

        // executionCount counts attempts made so far. With retryCount 5, failures on attempts 1 to
        // 5 may be retried and the sixth failure is refused, so there are at most six executions.
        if (executionCount > this.retryCount) {
            // Do not retry if over max retry count
            return false;
        }
        if (exception instanceof InterruptedIOException) {
            // Timeout
            return false;
        }

        if (exception instanceof UnknownHostException) {
            // Unknown host
            return false;
        }

        if (exception instanceof ConnectException) {
            // Connection refused
            return false;
        }
        if (exception instanceof SSLHandshakeException) {
            // SSL handshake exception
            return false;
        }

        // This check comes before the sent check, so a request that got no response is retried
        // even when it was fully sent and requestSentRetryEnabled is false.
        if (exception instanceof NoHttpResponseException) {
            // No response
            return true;
        }

        // HTTP_REQ_SENT may be absent from the context; absence counts as not sent, which allows a
        // retry.
        Boolean b = (Boolean) context.getAttribute(ExecutionContext.HTTP_REQ_SENT);
        boolean sent = (b != null && b.booleanValue());
        if (!sent || this.requestSentRetryEnabled) {
            // Retry if the request has not been sent fully or
            // if it's OK to retry methods that have been sent
            return true;
        }

        return false;
    }

    /**
     * @return <code>true</code> if this handler will retry methods that have
     *         successfully sent their request, <code>false</code> otherwise
     */
    public boolean isRequestSentRetryEnabled() {
        return requestSentRetryEnabled;
    }

    /**
     * @return the maximum number of times a method will be retried
     */
    public int getRetryCount() {
        return retryCount;
    }

}
