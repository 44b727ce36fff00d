/*
 * Tests IamRolesHelper end to end against three local IAM servers on loopback ports. They are
 * listed as the clusters main, other and stopping in a temporary clusters file that the system
 * property points to. main and stopping answer from the same role table, while other maps id 1 to
 * a different name. The tests cover both lookup directions, routing by cluster, error messages,
 * caching, and behaviour once a server is gone.
 */
package com.galvitor.security;

import com.galvitor.baseutils.iamserverutils.IamServerRpcCommonUtils;
import com.galvitor.fs.proto.PolicyServerProto.IdentityInfoMsg;
import com.galvitor.fs.proto.PolicyServerProto.IdentityType;
import com.galvitor.iamserver.IamServerStandIn;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;

public class IamRolesHelperTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static IamServerStandIn stoppingServer;

    @BeforeClass
    public static void startIamServers() throws Exception {
        // In this data, user 1000 has roles 1 and 2, user 1001 has none, and group 500 has role 3.
        String roles = "role 1 admin\nrole 2 developer\nrole 3 auditor\nuser 1000 1 2\nuser 1001\ngroup 500 3\n";
        // Line order matters: main is written first, so it is the default cluster that an empty or
        // null name resolves to.
        String clusters = "main 127.0.0.1:" + startIamServer(roles).getPort() + "\n"
                + "other 127.0.0.1:" + startIamServer("role 1 operator\n").getPort() + "\n";
        // Kept in a field so that cachedRolesOutliveTheIamServer can stop this one server alone;
        // it serves the same data as main.
        stoppingServer = startIamServer(roles);
        clusters += "stopping 127.0.0.1:" + stoppingServer.getPort() + "\n";
        File clustersFile = folder.newFile();
        Files.write(clustersFile.toPath(), clusters.getBytes("UTF-8"));
        // The request path reads this property again on every request, so it must be set before
        // any test sends one.
        System.setProperty(IamServerRpcCommonUtils.CLUSTERS_FILE_PROPERTY, clustersFile.getPath());
    }

    private static IamServerStandIn startIamServer(String data) throws Exception {
        File dataFile = folder.newFile();
        Files.write(dataFile.toPath(), data.getBytes("UTF-8"));
        // Port 0 lets the system pick a free port, which getPort then reads back for the clusters
        // file.
        IamServerStandIn server = new IamServerStandIn(0, dataFile.getPath());
        server.start();
        return server;
    }

    private static <T> HashSet<T> set(T... items) {
        return new HashSet<T>(Arrays.asList(items));
    }

    private static IdentityInfoMsg identity(IdentityType type, int id) {
        return IdentityInfoMsg.newBuilder().setType(type).setId(id).build();
    }

    @Test
    public void batchLookupsGoBothWays() throws Exception {
        IamRolesHelper helper = new IamRolesHelper("main");
        assertEquals(set("admin", "auditor"), helper.getRolenames(set(1, 3)));
        assertEquals(set(2, 3), helper.getRoleIds(set("developer", "auditor")));
    }

    @Test
    public void emptyBatchesAskNoServer() throws Exception {
        IamRolesHelper helper = new IamRolesHelper("no-such-cluster");
        assertTrue(helper.getRolenames(null).isEmpty());
        assertTrue(helper.getRolenames(new HashSet<Integer>()).isEmpty());
        assertTrue(helper.getRoleIds(null).isEmpty());
        assertTrue(helper.getRoleIds(new HashSet<String>()).isEmpty());
    }

    @Test
    public void singleLookupsGoBothWays() {
        IamRolesHelper helper = new IamRolesHelper("main");
        assertEquals("developer", helper.getRolename(2));
        assertEquals(Integer.valueOf(3), helper.getRoleId("auditor"));
    }

    @Test
    public void unknownRoleThrowsInABatchButGivesNullAlone() {
        IamRolesHelper helper = new IamRolesHelper("main");
        // A batch lookup is expected to throw with the missing id or name in its message, while
        // the single lookups below return null for the same misses.
        try {
            helper.getRolenames(set(1, 99));
            fail();
        } catch (Exception exp) {
            assertTrue(exp.getMessage().contains("99"));
        }
        try {
            helper.getRoleIds(set("admin", "nobody"));
            fail();
        } catch (Exception exp) {
            assertTrue(exp.getMessage().contains("nobody"));
        }
        assertNull(helper.getRolename(99));
        assertNull(helper.getRoleId("nobody"));
    }

    @Test
    public void usersAndGroupsGetTheirRoles() throws Exception {
        IamRolesHelper helper = new IamRolesHelper("main");
        // The roles 1 and 2 of user 1000 should come back as ROLE identity messages, the same set
        // getIdentities builds; user 1001 has no roles and gets an empty set.
        assertEquals(IamRolesHelper.getIdentities(set(1, 2), IdentityType.ROLE),
                helper.getUserToRoles(identity(IdentityType.USER, 1000)));
        assertTrue(helper.getUserToRoles(identity(IdentityType.USER, 1001)).isEmpty());
        assertEquals(set(identity(IdentityType.ROLE, 3)), helper.getGroupToRoles(identity(IdentityType.GROUP, 500)));
    }

    @Test
    public void nonZeroStatusThrowsItsMessage() {
        try {
            // The server refuses a ROLE identity with EINVAL, and the helper is expected to throw
            // with the server's errMsg unchanged.
            new IamRolesHelper("main").getUserToRoles(identity(IdentityType.ROLE, 1));
            fail();
        } catch (Exception exp) {
            assertEquals("Role 1 is not a user or a group", exp.getMessage());
        }
    }

    @Test
    public void getIdentitiesGivesOneMessageOfTheTypePerId() {
        assertEquals(set(identity(IdentityType.GROUP, 7), identity(IdentityType.GROUP, 8)),
                IamRolesHelper.getIdentities(set(7, 8), IdentityType.GROUP));
    }

    @Test
    public void addedRolesAreCachedAndRemovedOnesAskedAgain() {
        IamRolesHelper helper = new IamRolesHelper("main");
        // addRole is expected to override the server in both directions, and removeRole to drop
        // that override, so id 1 is asked again and reads admin while the server knows no role
        // named renamed.
        helper.addRole(1, "renamed");
        assertEquals("renamed", helper.getRolename(1));
        assertEquals(Integer.valueOf(1), helper.getRoleId("renamed"));
        helper.removeRole(1, "renamed");
        assertEquals("admin", helper.getRolename(1));
        assertNull(helper.getRoleId("renamed"));
    }

    @Test
    public void eachClusterAsksItsOwnIamServer() throws Exception {
        IamRolesHelper main = new IamRolesHelper("main");
        IamRolesHelper other = new IamRolesHelper("other");
        assertEquals("admin", main.getRolename(1));
        assertEquals("operator", other.getRolename(1));
        assertNull(other.getRoleId("admin"));
        // An empty name and a null name are both expected to act as the default cluster, main.
        assertEquals("admin", new IamRolesHelper("").getRolename(1));
        assertEquals("admin", new IamRolesHelper(null).getRolename(1));
        IamRolesHelper unknown = new IamRolesHelper("no-such-cluster");
        // With no address for the cluster, a single lookup is expected to give null, but a batch
        // lookup to throw an error that names the cluster.
        assertNull(unknown.getRolename(1));
        try {
            unknown.getRolenames(set(1));
            fail();
        } catch (Exception exp) {
            assertTrue(exp.getMessage().contains("no-such-cluster"));
        }
    }

    @Test
    public void cachedRolesOutliveTheIamServer() throws Exception {
        IamRolesHelper helper = new IamRolesHelper("stopping");
        assertEquals(set("admin", "developer"), helper.getRolenames(set(1, 2)));
        // stop waits for the serving thread, so from here the port refuses connections and only
        // the helper's cache can answer.
        stoppingServer.stop();
        // The assertions below expect that creating a helper for another cluster leaves the roles
        // cached for stopping in place.
        new IamRolesHelper("main");
        assertEquals(set("admin", "developer"), helper.getRolenames(set(1, 2)));
        // The reverse lookup is expected to come from the cache filled by the batch name lookup
        // above; role 3 was never fetched, so it gives null, and the mapping call fails with a
        // connect error.
        assertEquals(set(1, 2), helper.getRoleIds(set("admin", "developer")));
        assertNull(helper.getRolename(3));
        try {
            helper.getUserToRoles(identity(IdentityType.USER, 1000));
            fail();
        } catch (Exception exp) {
            assertTrue(exp.getMessage().startsWith("Couldn't connect to the IamServer"));
        }
    }
}
