/*
 * Stand-in for a cluster's IamServer, which cannot be had here. It listens on a loopback port,
 * speaks the framing of IamServerRpcCommonUtils and answers the role procs from a plain text data
 * file, one entry a line:
 *   role <id> <name>
 *   user <uid> <role id>...
 *   group <gid> <role id>...
 * Run: IamServerStandIn <port> <data file>
 */
package com.galvitor.iamserver;

import com.galvitor.fs.proto.IAMServerProto.*;
import com.galvitor.fs.proto.PolicyServerProto.IdentityInfoMsg;
import com.galvitor.fs.proto.PolicyServerProto.IdentityType;
import com.google.protobuf.MessageLite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IamServerStandIn {
    private static final int ENOENT = 2;
    private static final int EINVAL = 22;

    private final Map<Integer, String> roleNames = new HashMap<>();
    private final Map<String, Integer> roleIds = new HashMap<>();
    private final Map<String, List<Integer>> identityRoles = new HashMap<>();
    private final ServerSocket serverSocket;
    private Thread thread;

    public IamServerStandIn(int port, String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields[0].equals("role")) {
                roleNames.put(Integer.parseInt(fields[1]), fields[2]);
                roleIds.put(fields[2], Integer.parseInt(fields[1]));
            } else if (fields[0].equals("user") || fields[0].equals("group")) {
                List<Integer> roles = new ArrayList<>();
                for (int idx = 2; idx < fields.length; ++idx) {
                    roles.add(Integer.parseInt(fields[idx]));
                }
                identityRoles.put(fields[0].toUpperCase() + " " + fields[1], roles);
            }
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        IamServerStandIn server = new IamServerStandIn(Integer.parseInt(args[0]), args[1]);
        System.out.println("IamServer stand-in listening on port " + server.getPort());
        server.serve();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
    }

    /** Returns once the port is shut: close() alone can leave a blocked accept() taking one more call. */
    public void stop() throws IOException, InterruptedException {
        serverSocket.close();
        thread.join();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                int procId = in.readInt();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                byte[] reply = answer(procId, body).toByteArray();
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeInt(reply.length);
                out.write(reply);
                out.flush();
            } catch (IOException exp) {
                if (!serverSocket.isClosed()) {
                    System.err.println("IamServer stand-in: " + exp);
                }
            }
        }
    }

    private MessageLite answer(int procId, byte[] body) throws IOException {
        switch (procId) {
            case IAMRoleProc.GetRoleIdProc_VALUE: {
                GetRoleIdFromRoleNameResponse.Builder reply = GetRoleIdFromRoleNameResponse.newBuilder();
                for (String name : GetRoleIdFromRoleNameRequest.parseFrom(body).getRoleNameList()) {
                    Integer id = roleIds.get(name);
                    if (id == null) {
                        return reply.clear().setStatus(ENOENT).setErrMsg("No role named " + name).build();
                    }
                    reply.addRoleId(id);
                }
                return reply.setStatus(0).build();
            }
            case IAMRoleProc.GetRoleNameProc_VALUE: {
                GetRoleNameFromRoleIdResponse.Builder reply = GetRoleNameFromRoleIdResponse.newBuilder();
                for (int id : GetRoleNameFromRoleIdRequest.parseFrom(body).getRoleIdList()) {
                    String name = roleNames.get(id);
                    if (name == null) {
                        return reply.clear().setStatus(ENOENT).setErrMsg("No role with id " + id).build();
                    }
                    reply.addRoleName(name);
                }
                return reply.setStatus(0).build();
            }
            case IAMRoleProc.RoleMappingsProc_VALUE: {
                IamRoleMappingsResponse.Builder reply = IamRoleMappingsResponse.newBuilder();
                for (IdentityInfoMsg identity : IamRoleMappingsRequest.parseFrom(body).getIdentitiesList()) {
                    if (identity.getType() == IdentityType.ROLE) {
                        return reply.clear().setStatus(EINVAL)
                                .setErrMsg("Role " + identity.getId() + " is not a user or a group").build();
                    }
                    IdentityToRoles.Builder mapping = IdentityToRoles.newBuilder().setIdentity(identity);
                    List<Integer> roles = identityRoles.get(identity.getType() + " " + identity.getId());
                    for (int roleId : roles == null ? new ArrayList<Integer>() : roles) {
                        mapping.addRoles(IdentityInfoMsg.newBuilder().setType(IdentityType.ROLE).setId(roleId));
                    }
                    reply.addMappings(mapping);
                }
                return reply.setStatus(0).build();
            }
            default:
                return IamRoleMappingsResponse.newBuilder().setStatus(EINVAL)
                        .setErrMsg("Unsupported proc " + procId).build();
        }
    }
}
