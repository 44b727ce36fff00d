/*
 * Sends one protobuf request to an IamServer and returns the raw reply bytes. Each call first
 * resolves the address by reading the clusters file afresh, matching the cluster name or, for no
 * name, taking the first well-formed line. It then opens a new socket for that single exchange,
 * writes the frame, reads one length-prefixed reply and closes the socket. No connection is kept
 * between calls, so a changed clusters file or property takes effect on the next request.
 */
package com.galvitor.baseutils.iamserverutils;

import com.google.protobuf.MessageLite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Carries requests to a cluster's IamServer over TCP. The clusters file, whose path the system
 * property iamserver.clusters gives, holds one line a cluster, "clusterName host:port"; the first
 * line is the default cluster. A request goes as the proc number, the byte count and the
 * serialized request; the reply comes back as its byte count and the serialized response.
 */
public class IamServerRpcCommonUtils {
    public static final String CLUSTERS_FILE_PROPERTY = "iamserver.clusters";

    /**
     * One shared instance; it holds no fields, so every caller can use it.
     */
    private static final IamServerRpcCommonUtils instance = new IamServerRpcCommonUtils();

    public static IamServerRpcCommonUtils getInstance() {
        return instance;
    }

    /**
     * Returns the reply's bytes, for the caller to parse as responseClass, or null when no server
     * accepts the connection.
     */
    public byte[] sendRequestToIamServer(String clusterName, int procId, MessageLite request,
                                         Class<? extends MessageLite> responseClass) throws IOException {
        return send(findIamServer(clusterName), procId, request);
    }

    /**
     * The same as above, for the default cluster.
     */
    public byte[] sendRequestToIamServer(int procId, MessageLite request,
                                         Class<? extends MessageLite> responseClass) throws IOException {
        // A null name makes findIamServer take the first line of the clusters file that has
        // exactly two fields.
        return send(findIamServer(null), procId, request);
    }

    private InetSocketAddress findIamServer(String clusterName) throws IOException {
        String path = System.getProperty(CLUSTERS_FILE_PROPERTY);
        if (path == null) {
            throw new IOException("No clusters file: set the system property " + CLUSTERS_FILE_PROPERTY);
        }
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2 && (clusterName == null || clusterName.equals(fields[0]))) {
                int colon = fields[1].lastIndexOf(':');
                return new InetSocketAddress(fields[1].substring(0, colon),
                        Integer.parseInt(fields[1].substring(colon + 1)));
            }
        }
        // Reached when no line matches, including an empty file, and also for the default cluster.
        throw new IOException("Cluster " + (clusterName == null ? "(default)" : clusterName)
                + " is not in the clusters file " + path);
    }

    private byte[] send(InetSocketAddress iamServer, int procId, MessageLite request) throws IOException {
        try (Socket socket = new Socket()) {
            try {
                // A failed connect returns null rather than throwing, so callers must tell "no
                // server" apart from a reply; failures after the connection is made still throw
                // IOException.
                socket.connect(iamServer);
            } catch (IOException exp) {
                return null;
            }
            byte[] body = request.toByteArray();
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // Frame: a 4-byte big-endian proc id, a 4-byte big-endian length, then the body, so a
            // 10-byte request goes out as 18 bytes.
            out.writeInt(procId);
            out.writeInt(body.length);
            out.write(body);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The reply's length prefix sizes the buffer, and readFully blocks until that many
            // bytes arrive, or throws EOFException if the server closes first.
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            return reply;
        }
    }
}
