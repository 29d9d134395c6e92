/*
 * Groups a reflected method with its receiver and a callback, all set once by the constructor.
 */
package unnamed;

import java.lang.reflect.Method;

public final class ListenerMethod {
    public Method method;
    public Receiver owner;
    public Callback handler;
    public ListenerMethod(Receiver receiver, Method method, Callback handler) {
        this.owner = receiver;
        this.method = method;
        this.handler = handler;
    }
}
