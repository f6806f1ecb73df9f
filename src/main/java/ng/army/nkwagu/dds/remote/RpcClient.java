package ng.army.nkwagu.dds.remote;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.channels.ClosedChannelException;
import java.time.Duration;
import java.util.Locale;

import javax.net.ssl.SSLException;

import ng.army.nkwagu.dds.service.AccessDeniedException;

/**
 * The client side of the wire.
 *
 * <p>One instance reaches one server. It carries the session token between calls and turns
 * low-level failures into messages an ordinary user can act on.
 *
 * <h2>Transport security</h2>
 *
 * <ol>
 *   <li>{@code https://} is used and its certificate must validate against the default trust
 *       store. There is no "accept any certificate" switch in this class.</li>
 *   <li>Plain {@code http://} is permitted <em>only</em> to loopback.</li>
 *   <li>Anything else is refused with instructions, before a credential is ever sent.</li>
 * </ol>
 *
 * <p>Redirects are refused, so the session token is never carried to another address.
 */
public final class RpcClient implements AutoCloseable {

    /** Header carrying a newly issued session token. */
    public static final String TOKEN_HEADER = "X-Session-Token";

    /** The generic failure message shown to the user. */
    public static final String GENERIC_FAILURE =
            "Something went wrong on the server. If it keeps happening, tell the administrator.";

    private final URI base;
    private final HttpClient http;

    /** Empty until the first successful sign-in; sent as a Bearer token on every call after. */
    private volatile String token;

    /** Code sent with the first-administrator request; see {@link #setupCode}. */
    private volatile String setupCode;

    public RpcClient(URI base) {
        // The address is checked before the client is built, so an unacceptable address never
        // yields an instance.
        this.base = requireSecure(base);
        // With redirects off, a 3xx reply reaches call() as a non-200 status and is treated as a
        // failure. The 15-second connect timeout is separate from each request's own timeout.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NEVER)
                .version(HttpClient.Version.HTTP_1_1)
                .build();
    }

    /**
     * Accepts the address only if it can be reached without sending credentials over the open
     * internet. Trailing slashes are removed.
     *
     * @throws IllegalArgumentException with a sentence a non-technical user can act on
     */
    public static URI requireSecure(URI uri) {
        // The scheme is compared case-insensitively. Text without a scheme, such as
        // dds.example.ng, parses with no host and is rejected here.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost();
        if (host == null || !(scheme.equals("https") || scheme.equals("http"))) {
            throw new IllegalArgumentException(
                    "Enter the server address, for example https://dds.example.ng");
        }
        // URI.getHost returns an IPv6 literal in brackets, so both forms of ::1 are listed. Only
        // these exact names count as loopback.
        boolean loopback = host.equals("localhost") || host.equals("127.0.0.1")
                || host.equals("[::1]") || host.equals("::1");
        if (scheme.equals("http") && !loopback) {
            throw new IllegalArgumentException(
                    "The server address must start with https:// so the connection is encrypted.");
        }
        String s = uri.toString();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return URI.create(s);
    }

    public URI base() {
        return base;
    }

    /** True while a session token is held. */
    public boolean signedIn() {
        // Reflects only the local token, not whether the server still accepts it.
        return token != null;
    }

    /**
     * Supplies the code sent as {@code X-Setup-Code} when creating the first administrator.
     */
    public void setupCode(String code) {
        this.setupCode = code;
    }

    /** Ends the session on the server and forgets the credential. Never throws. */
    public void logout() {
        // The token is cleared before the request, so it is gone locally even if the request fails
        // or hangs.
        String t = this.token;
        token = null;
        if (t == null) return;
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/logout"))
                .timeout(Duration.ofSeconds(10))
                .header("Authorization", "Bearer " + t)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        try {
            // The reply status is ignored.
            http.send(req, HttpResponse.BodyHandlers.discarding());
        } catch (IOException ignored) {
            // The credential is gone locally either way.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Forgets the credential without telling the server. */
    public void forgetToken() {
        this.token = null;
    }

    /**
     * Reaches the server's health endpoint. Returns the server's name so the connect screen can
     * say who it talked to.
     *
     * @throws IllegalStateException with a message fit for the user's eyes
     */
    public String ping() {
        // No Authorization header is sent, so ping works before sign-in.
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/health"))
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();
        try {
            HttpResponse<byte[]> res = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
            if (res.statusCode() != 200) {
                throw new IllegalStateException(
                        "That address did not answer like a Nkwagu DDS server (HTTP " + res.statusCode() + ").");
            }
            JsonNode n = Codec.mapper().readTree(res.body());
            if (!"nkwagu-dds".equals(n.path("app").asText())) {
                throw new IllegalStateException("That address is not a Nkwagu DDS server.");
            }
            // A missing protocol reads as -1. Only exactly 1 is accepted; anything else counts as
            // out of date.
            int proto = n.path("protocol").asInt(-1);
            if (proto != 1) {
                throw new IllegalStateException(
                        "This copy of the app is out of date for that server. Download the latest installer.");
            }
            return n.path("name").asText("Nkwagu DDS");
        } catch (IOException e) {
            throw new IllegalStateException("Could not reach the server: " + describe(e), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while contacting the server.", e);
        }
    }

    /**
     * Performs one remote call and returns its result, rethrowing server-side exceptions.
     *
     * @param returnType the method's generic return type — {@code void} where there is none
     */
    public Object call(String service, String method, Type returnType, Object[] args, Duration timeout) {
        final byte[] body;
        try {
            // Proxy passes null for a no-argument method; it is sent as an empty JSON array.
            body = Codec.mapper().writeValueAsBytes(args == null ? new Object[0] : args);
        } catch (IOException e) {
            throw new IllegalStateException("Could not prepare the request: " + e.getMessage(), e);
        }

        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(base + "/rpc/" + service + "/" + method))
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body));
        // The volatile field is read once so the header uses a single value.
        String t = this.token;
        if (t != null) rb.header("Authorization", "Bearer " + t);
        // The setup code goes only with the first-administrator request.
        String sc = this.setupCode;
        // The setup code is sent with that one request only, never with any other.
        if (sc != null && service.equals("auth") && method.equals("createFirstAdministrator")) {
            rb.header("X-Setup-Code", sc);
        }

        HttpResponse<byte[]> res;
        try {
            res = http.send(rb.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("Could not reach the server: " + describe(e), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while contacting the server.", e);
        }

        // Any reply may carry a newly issued token; it replaces the current one.
        String issued = res.headers().firstValue(TOKEN_HEADER).orElse(null);
        if (issued != null && !issued.isBlank()) this.token = issued;

        try {
            if (res.statusCode() != 200) {
                RpcError err;
                try {
                    err = Codec.mapper().readValue(res.body(), RpcError.class);
                } catch (IOException notJson) {
                    // Not an error body from the server (e.g. a proxy's page). Do not show it to a user.
                    if (res.statusCode() == 502 || res.statusCode() == 503) {
                        throw new IllegalStateException("The server is temporarily unavailable. Try again in a moment.");
                    }
                    throw new IllegalStateException(GENERIC_FAILURE);
                }
                // The inner IllegalStateExceptions are not IOExceptions, so the outer catch does
                // not rewrap them.
                throw translate(err);
            }

            JavaType jt = Codec.mapper().constructType(returnType);
            Class<?> raw = jt.getRawClass();
            // A void reply body is never parsed, so it may be empty.
            if (raw == void.class || raw == Void.class) return null;
            return Codec.mapper().readValue(res.body(), jt);
        } catch (IOException e) {
            throw new IllegalStateException("The server's reply could not be read: " + e.getMessage(), e);
        }
    }

    /**
     * Maps a server-reported error back to the exception a local call would have thrown.
     *
     * <p>This mapping is the difference between {@code SessionExpiredException} (re-show the login
     * page) and anything else (show the server's sentence and stay where the user is).
     */
    private RuntimeException translate(RpcError e) {
        // A blank server message is replaced by the generic sentence.
        String m = (e.message() == null || e.message().isBlank()) ? GENERIC_FAILURE : e.message();
        String kind = e.kind() == null ? "" : e.kind();
        return switch (kind) {
            case RpcError.ACCESS_DENIED -> new AccessDeniedException(m);
            case RpcError.INVALID -> new IllegalArgumentException(m);
            case RpcError.UNAUTHENTICATED -> {
                // After this, signedIn() is false, even if this same reply carried a token header.
                token = null; // the server no longer accepts it; drop it locally too
                yield new SessionExpiredException(m);
            }
            case RpcError.STATE, RpcError.RATE_LIMITED -> new IllegalStateException(m);
            // SERVER, NOT_FOUND and unknown kinds all show the generic sentence; the server's own
            // message is dropped.
            default -> new RemoteFailureException(GENERIC_FAILURE);
        };
    }

    /** Turns a transport failure into something a user can act on. */
    private static String describe(IOException e) {
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        if (t instanceof UnknownHostException) {
            return "that server name was not found. Check the address and your internet connection.";
        }
        if (t instanceof SSLException) {
            return "the secure connection could not be made (" + t.getMessage() + ").";
        }
        // HttpConnectTimeoutException is an HttpTimeoutException, so connect timeouts read as
        // slow, not unreachable. This test must stay before the SocketException one.
        if (t instanceof HttpTimeoutException
                || t instanceof SocketTimeoutException) {
            return "the server took too long to answer. Try again.";
        }
        if (t instanceof ConnectException
                || t instanceof ClosedChannelException
                || t instanceof SocketException) {
            return "nothing answered at that address. Check it, and your internet connection.";
        }
        String m = t.getMessage();
        // Falls back to the class name when there is no message.
        return (m == null || m.isBlank()) ? t.getClass().getSimpleName() : m;
    }

    @Override
    public void close() {
        // Does not contact the server; logout() does that.
        token = null;
    }
}
