/*
 * Walks through the IamRolesHelper lookups for one cluster. It maps the given role ids to names
 * and back, then looks up the first role id on its own, prints the role identities of one user and
 * one group, and ends with the build version. args[1] and args[2] are parsed as numbers, and at
 * least four arguments are needed, so a short or non-numeric argument list ends the run with an
 * exception.
 */
package com.galvitor.example;

import com.galvitor.fs.maprbuildversion.MapRBuildVersion;
import com.galvitor.fs.proto.PolicyServerProto.IdentityInfoMsg;
import com.galvitor.fs.proto.PolicyServerProto.IdentityType;
import com.galvitor.security.IamRolesHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Resolves roles through IamRolesHelper. Arguments: a cluster name ("" for the default cluster),
 * a user id, a group id and one or more role ids.
 */
public class IamRolesExample {
    public static void main(String[] args) throws Exception {
        IamRolesHelper helper = new IamRolesHelper(args[0]);
        HashSet<Integer> roleIds = new HashSet<>();
        // Every argument from index 3 on is a role id, and repeated ids collapse into one entry of
        // the set.
        for (int idx = 3; idx < args.length; ++idx) {
            roleIds.add(Integer.parseInt(args[idx]));
        }
        HashSet<String> roleNames = helper.getRolenames(roleIds);
        System.out.println("names of role ids " + roleIds + ": " + roleNames);
        System.out.println("ids of role names " + roleNames + ": " + helper.getRoleIds(roleNames));
        // args[3] is looked up alone so that the single-id path runs as well, and the name it
        // yields is then fed back to getRoleId.
        String firstName = helper.getRolename(Integer.parseInt(args[3]));
        System.out.println("role " + args[3] + " is " + firstName + ", whose id is " + helper.getRoleId(firstName));
        System.out.println("roles of user " + args[1] + ": "
                + ids(helper.getUserToRoles(identity(args[1], IdentityType.USER))));
        System.out.println("roles of group " + args[2] + ": "
                + ids(helper.getGroupToRoles(identity(args[2], IdentityType.GROUP))));
        System.out.println("build version " + MapRBuildVersion.getMapRBuildVersion()
                + ", " + MapRBuildVersion.getMapRBuildVersionId());
    }

    /**
     * Wraps one numeric id as an identity message of the given type by way of getIdentities and
     * takes the only element of the returned set.
     */
    private static IdentityInfoMsg identity(String id, IdentityType type) {
        return IamRolesHelper.getIdentities(new HashSet<>(Collections.singleton(Integer.parseInt(id))), type)
                .iterator().next();
    }

    /**
     * Turns identities into sorted "TYPE id" strings, so the roles print in a stable order
     * whatever order the returned set has.
     */
    private static Set<String> ids(Set<IdentityInfoMsg> identities) {
        Set<String> ids = new TreeSet<>();
        for (IdentityInfoMsg identity : identities) {
            ids.add(identity.getType() + " " + identity.getId());
        }
        return ids;
    }
}
