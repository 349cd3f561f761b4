package sh.lilith.lilithchat.lib.network.callback;

/**
 * Receives the JSON reply of a chat server call on the main thread.
 *
 * fromCache tells a locally kept reply from a fresh one, statusCode is the HTTP status (0 when
 * none came), code is the server's result (0 = ok) and message its info.
 */
public abstract class JsonCallback<T> {
    public abstract void onResult(T data, boolean fromCache, int statusCode, int code, String message);
}
