package org.htmlunit.websocket;

import java.io.IOException;
import java.net.URI;
import java.util.List;

/**
 * An adapter for WebSocket implementations.
 * {@link #start()} - start the client
 * {@link #connect(URI)} - connect to the specified URL
 * {@link #connect(URI, List)} - connect to the specified URL with protocols
 * {@link #getSelectedProtocol()} - get the selected protocol
 * {@link #send(Object)} - send data
 * {@link #closeIncomingSession()} - close the incoming session
 * {@link #closeOutgoingSession()} - close the outgoing session
 * {@link #closeClient()} - close the client
 *
 */
public interface WebSocketAdapter {

    void start() throws Exception;

    void connect(URI url) throws Exception;

    /**
     * Implementations supporting subprotocols must override this together with
     * getSelectedProtocol().
     */
    default void connect(URI url, List<String> protocols) throws Exception {
        // protocols are ignored by default
        connect(url);
    }

    default String getSelectedProtocol() {
        // Matches the default connect, which never negotiates a protocol.
        return "";
    }

    void send(Object data) throws IOException;

    void closeIncomingSession() throws Exception;

    void closeOutgoingSession() throws Exception;

    /**
     * By default the status code and reason are dropped and a plain close is sent.
     */
    default void closeOutgoingSession(final int statusCode, final String reason) throws Exception {
        closeOutgoingSession();
    }

    void closeClient() throws Exception;
}
