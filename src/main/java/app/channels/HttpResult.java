/*
 * An immutable pair of an HTTP status code and a response body, both set only in the constructor.
 */
package app.channels;

/** An API response: status code and body. */
public final class HttpResult {
    public final int code;
    public final byte[] body;

    public HttpResult(int code, byte[] body) {
        this.code = code;
        this.body = body;
    }
}
