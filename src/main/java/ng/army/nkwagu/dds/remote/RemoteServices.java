package ng.army.nkwagu.dds.remote;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * Builds client-side proxies for the server-side service beans.
 *
 * <p>A proxy stands in for the bean: a call on it is carried over to the server and the result
 * (or the thrown exception) comes back the way a local call would have produced it.
 *
 * <p>{@code toString}, {@code equals} and {@code hashCode} are answered locally. Everything else is
 * treated as a request to the server.
 */
public final class RemoteServices {

    /** Timeout for ordinary calls. */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(60);
    /** Timeout for backup and restore. */
    private static final Duration LONG_TIMEOUT = Duration.ofMinutes(15);

    private RemoteServices() {}

    public static <T> T proxy(Class<T> type, String name, RpcClient client) {
        InvocationHandler h = (self, method, args) -> {
            // Proxy routes only toString, hashCode and equals from Object. Answering these by
            // identity keeps logging and collections off the network.
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "toString" -> "remote:" + name;
                    case "hashCode" -> System.identityHashCode(self);
                    case "equals" -> self == args[0];
                    default -> throw new UnsupportedOperationException(method.getName());
                };
            }
            Object out = client.call(name, method.getName(), method.getGenericReturnType(),
                    args, timeoutFor(method));
            // Unboxing null into a primitive return would throw NullPointerException. It is
            // reported as a server failure instead.
            if (out == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
                throw new RemoteFailureException(RpcClient.GENERIC_FAILURE);
            }
            return out;
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, h));
    }

    /** Backup and restore get the long timeout, decided by the method name. */
    private static Duration timeoutFor(Method m) {
        // Matched by name alone, so a method called backup or restore on any service gets 15
        // minutes.
        return (m.getName().equals("backup") || m.getName().equals("restore")) ? LONG_TIMEOUT : DEFAULT_TIMEOUT;
    }
}
