package sh.lilith.lilithchat.lib.http.callback;

/** The same callback as {@link sh.lilith.lilithchat.lib.network.callback.JsonCallback}, under its older package. */
public abstract class JsonCallback<T> extends sh.lilith.lilithchat.lib.network.callback.JsonCallback<T> {
}
