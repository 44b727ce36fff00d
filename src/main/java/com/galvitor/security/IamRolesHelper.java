/*
 * Translates between role ids and role names through two TTL caches kept in step, asking an IAM
 * server over RPC only for misses, and fetches the roles mapped to a single user or group
 * identity. Batch lookups gather every miss, send one request, require exactly one answer per miss
 * in the same order, store each pair in both caches and then build the result from the caches.
 * Single lookups return null on any failure, while batch and mapping calls log and rethrow a plain
 * Exception. Every request passes through sendRequestToIamServer, which picks the response class
 * by proc number and routes by cluster name when one is set.
 */
package com.galvitor.security;

import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.iamserverutils.IamServerRpcCommonUtils;
import com.galvitor.baseutils.utils.TTLCache;
import com.galvitor.fs.proto.IAMServerProto;
import com.galvitor.fs.proto.PolicyServerProto.IdentityInfoMsg;
import com.galvitor.fs.proto.PolicyServerProto.IdentityType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IamRolesHelper {
   private static final Logger LOG = LoggerFactory.getLogger(IamRolesHelper.class);

   /**
    * When null or empty, requests go out through the overload of the RPC utility that takes no
    * cluster name; otherwise this name is passed on each call.
    */
   private String strClusterName = null;

   /**
    * Both caches are built with this same TTL, and addRole writes a pair into both at once.
    */
   private static final int TTL_CACHE_TIMEOUT = 3600;

   /**
    * Each instance has its own two maps, so a role cached for one cluster never answers for another.
    */
   private TTLCache<String, Integer> mapRoleNameToRoleId = null;
   private TTLCache<Integer, String> mapRoleIdToRoleName = null;

   /**
    * The cluster name may be null; both caches start empty, so the first lookup of anything goes
    * to the server.
    */
   public IamRolesHelper(String strClusterName) {
      this.strClusterName = strClusterName;
      mapRoleNameToRoleId = new TTLCache<String, Integer>(TTL_CACHE_TIMEOUT);
      mapRoleIdToRoleName = new TTLCache<Integer, String>(TTL_CACHE_TIMEOUT);
   }

   /**
    * Writes both directions so a later lookup by either key hits. Adding an existing name with a
    * new id repoints the name, but the old id still maps to that name until removed or expired.
    */
   public void addRole(int roleId, String roleName){
      mapRoleIdToRoleName.put(roleId, roleName);
      mapRoleNameToRoleId.put(roleName, roleId);
   }

   /**
    * Each map is cleared by its own key, so the caller must pass a matching pair; a mismatched
    * pair leaves one direction behind.
    */
   public void removeRole(int roleId, String roleName){
      mapRoleIdToRoleName.remove(roleId);
      mapRoleNameToRoleId.remove(roleName);
   }


   /**
    * Returns the names for the given ids, an empty set for null or empty input without any RPC.
    * For input {3, 7} with 3 cached, only [7] is requested, the one name returned is cached under
    * 7, and both names are then read back from the cache. Ids whose cached name is null or empty
    * are left out of the result rather than failing the call.
    */
   public HashSet<String> getRolenames(HashSet<Integer> roleIds) throws Exception{
       HashSet<String> roleNames = new HashSet<String>();
       if(roleIds == null || roleIds.isEmpty()){
           return roleNames;
       }

       // Create a list to make the call to IamServer
       List<Integer> ids = new ArrayList<Integer>();
       // Misses are listed in the set's iteration order; this list order is what the response is
       // later matched against by index.
       for (Integer roleId : roleIds)
       {
          if (mapRoleIdToRoleName.get(roleId) == null)
             ids.add(roleId);
       }

       try {
           // Request is to be sent to IamServer, only if any id is missing from the cache.
           if (!ids.isEmpty()) {
               IAMServerProto.GetRoleNameFromRoleIdRequest request =
                       IAMServerProto.GetRoleNameFromRoleIdRequest.newBuilder()
                               .addAllRoleId(ids).build();
               byte[] data = sendRequestToIamServer(
                       IAMServerProto.IAMRoleProc.GetRoleNameProc.getNumber(),
                       request);
               IAMServerProto.GetRoleNameFromRoleIdResponse response =
                       IAMServerProto.GetRoleNameFromRoleIdResponse.parseFrom(data);
               // Pairing is purely positional, so any count other than one name per requested id
               // fails the whole call, even if some names came back.
               if (response.getStatus() != 0 || response.getRoleNameCount() != ids.size()) {
                   LOG.error("getRoleNames failed for {} with err {}, msg {}",
                               ids.toString(), response.getStatus(), response.getErrMsg());
                   // This throw lands in the catch below, which logs a second time and rethrows
                   // with the same message.
                   throw new Exception(response.getErrMsg());
               }
               List<String> names = response.getRoleNameList();
               // The idx-th returned name is taken as the name of the idx-th requested id.
               for (int idx = 0; idx < response.getRoleNameCount(); ++idx) {
                   addRole(ids.get(idx), names.get(idx));
               }
           }
           // At this point, we have id, names in our cache.
           // Let's go through the input ids and create the output set
           for (Integer roleId : roleIds)
           {
               // Results come from the cache, not the response, so earlier hits and fresh answers
               // merge in one pass.
               String roleName = mapRoleIdToRoleName.get(roleId);
               if (roleName != null && !roleName.isEmpty()) {
                   roleNames.add(roleName);
               }
           }
       }
       catch(Exception exp){
           LOG.error("getRoleNames failed for {} with exception {}",
                   ids.toString(), exp.getMessage());
           // Only the message is kept; the original exception type and stack are dropped from what
           // the caller receives.
           throw new Exception(exp.getMessage());
       }
       return roleNames;
   }

   /**
    * Mirror of getRolenames for names to ids: null or empty input yields an empty set, only
    * uncached names are requested in one batch, and the answer is cached and then read back per
    * input name.
    */
   public HashSet<Integer> getRoleIds(HashSet<String> roleNames) throws Exception{
       HashSet<Integer> roleIds = new HashSet<Integer>();
       if(roleNames == null || roleNames.isEmpty()){
           return roleIds;

       }

       // Create a list to make the call to IamServer
       List<String> names = new ArrayList<String>();
       for (String roleName : roleNames)
       {
           if (mapRoleNameToRoleId.get(roleName) == null)
               names.add(roleName);
       }

       try {
           // Request is to be sent to IamServer, only if any name is missing from the cache.
           if (!names.isEmpty()) {
               IAMServerProto.GetRoleIdFromRoleNameRequest request =
                       IAMServerProto.GetRoleIdFromRoleNameRequest.newBuilder()
                               .addAllRoleName(names).build();
               byte[] data = sendRequestToIamServer(
                       IAMServerProto.IAMRoleProc.GetRoleIdProc.getNumber(),
                       request);
               IAMServerProto.GetRoleIdFromRoleNameResponse response =
                       IAMServerProto.GetRoleIdFromRoleNameResponse.parseFrom(data);
               // As in getRolenames, ids are matched to names by position, so the count must equal
               // the number of names requested.
               if (response.getStatus() != 0 || response.getRoleIdCount() != names.size()) {
                   LOG.error("getRoleIds failed for {} with err {}, msg {}",
                                names.toString(), response.getStatus(), response.getErrMsg());
                   throw new Exception(response.getErrMsg());
               }
               List<Integer> ids = response.getRoleIdList();
               // The idx-th returned id belongs to the idx-th requested name; addRole stores it
               // under both keys.
               for (int idx = 0; idx < response.getRoleIdCount(); ++idx) {
                   addRole(ids.get(idx), names.get(idx));
               }
           }
           // At this point, we have id, names in our cache.
           // Let's go through the input names and create the output set
           for (String roleName : roleNames)
           {
               // Names with no cached id after the request are skipped, so the result can be
               // smaller than the input.
               Integer roleId = mapRoleNameToRoleId.get(roleName);
               if (roleId != null) {
                   roleIds.add(roleId);
               }
           }
       }
       catch(Exception exp){
           LOG.error("getRoleIds failed for {} with exception {}",
                   names.toString(), exp.getMessage());
           throw new Exception(exp.getMessage());
       }
       return roleIds;
   }

   /**
    * A cached non-empty name is returned at once; a cached empty string counts as a miss and
    * triggers a fresh request. Unlike the batch form, this never throws: a non-zero status, an
    * empty reply or any exception all give null.
    */
   public String getRolename(int roleId){
        String roleName = mapRoleIdToRoleName.get(roleId);
        if (roleName != null && !roleName.isEmpty()) {
            return roleName;
        }

       try{
           IAMServerProto.GetRoleNameFromRoleIdRequest request =
                   IAMServerProto.GetRoleNameFromRoleIdRequest.newBuilder()
                           .addRoleId(roleId).build();

           byte[] data = sendRequestToIamServer(
                   IAMServerProto.IAMRoleProc.GetRoleNameProc.getNumber(),
                   request);

           IAMServerProto.GetRoleNameFromRoleIdResponse response =
                   IAMServerProto.GetRoleNameFromRoleIdResponse.parseFrom(data);

           // Only the first name is used, since exactly one id was sent; it is cached before
           // returning so the next call hits.
           if (response.getStatus() == 0 && !response.getRoleNameList().isEmpty()){
               roleName = response.getRoleNameList().get(0);
               addRole(roleId, roleName);
               return roleName;
           }
           else{
               LOG.error("getRoleNameFromId failed for {} with err {}, msg {}", roleId,
                           response.getStatus(),response.getErrMsg());
               return null;
            }
       }
       catch(Exception exp){
           LOG.error("getRoleNameFromId failed for {} with exception {}",
                    roleId, exp.getMessage());
           return null;
       }
    }

    /**
     * Same flow as getRolename in the other direction: cache hit first, otherwise a one-name
     * request whose first id is cached and returned, and null on any failure.
     */
    public Integer getRoleId(String roleName){
        Integer roleId = mapRoleNameToRoleId.get(roleName);
        if (roleId != null) {
            return roleId;
        }

        try{
            IAMServerProto.GetRoleIdFromRoleNameRequest request =
                    IAMServerProto.GetRoleIdFromRoleNameRequest.newBuilder()
                            .addRoleName(roleName).build();

            byte[] data = sendRequestToIamServer(
                    IAMServerProto.IAMRoleProc.GetRoleIdProc.getNumber(),
                    request);

            IAMServerProto.GetRoleIdFromRoleNameResponse response =
                    IAMServerProto.GetRoleIdFromRoleNameResponse.parseFrom(data);

            if (response.getStatus() == 0 && !response.getRoleIdList().isEmpty()){
                roleId = response.getRoleIdList().get(0);
                addRole(roleId, roleName);
                return roleId;
            }
            else{
                LOG.error("getRoleIdFromName failed for {} with err {}, msg {}", roleName,
                            response.getStatus(),response.getErrMsg());
                return null;
            }
        }
        catch(Exception exp){
            LOG.error("getRoleIdFromName failed for {} with exception {}",
                    roleName, exp.getMessage());
            return null;
        }

    }

   /**
    * Sends the single user identity in one mappings request and returns the roles of the first
    * mapping in the reply. A null reply, a non-zero status or any parsing error all surface as a
    * plain Exception carrying only the message.
    */
   public HashSet<IdentityInfoMsg> getUserToRoles(IdentityInfoMsg user) throws Exception{

       HashSet<IdentityInfoMsg> roles = new HashSet<IdentityInfoMsg>();
       try{
           HashSet<IdentityInfoMsg> identities = new HashSet<IdentityInfoMsg>();
           identities.add(user);

           IAMServerProto.IamRoleMappingsRequest request =
                   IAMServerProto.IamRoleMappingsRequest.newBuilder()
                           .addAllIdentities(identities).build();

           byte[] data = sendRequestToIamServer(
                   IAMServerProto.IAMRoleProc.RoleMappingsProc.getNumber(),
                   request);
           if(data == null){
               LOG.error("Couldn't connect to the IamServer. Check if IamServer is up and running.");
               // Thrown inside the try, so it is logged again by the catch below before being
               // rethrown.
               throw new Exception("Couldn't connect to the IamServer. Check if IamServer is up and running.");
           }

           IAMServerProto.IamRoleMappingsResponse response =
                   IAMServerProto.IamRoleMappingsResponse.parseFrom(data);

           if (response.getStatus() == 0 ){
               List<IAMServerProto.IdentityToRoles> mappings = response.getMappingsList();
               // One identity was sent, so the first mapping is taken as the answer for it.
               roles.addAll(mappings.get(0).getRolesList());
               return roles;
           }
           else{
               LOG.error("getUserToRoles failed for {} with err {}, msg {}", user,
                               response.getStatus(),response.getErrMsg());
               throw new Exception(response.getErrMsg());
            }

       }
       catch(Exception exp){
           LOG.error("getUserToRoles failed for {} with exception {}",
                   user, exp.getMessage());
           throw new Exception(exp.getMessage());
       }
   }

   /**
    * Same request and handling as getUserToRoles, sent for one group identity; only the log labels
    * differ.
    */
   public HashSet<IdentityInfoMsg> getGroupToRoles(IdentityInfoMsg group) throws Exception{

       HashSet<IdentityInfoMsg> roles = new HashSet<IdentityInfoMsg>();
       try{
           HashSet<IdentityInfoMsg> identities = new HashSet<IdentityInfoMsg>();
           identities.add(group);

           IAMServerProto.IamRoleMappingsRequest request =
                   IAMServerProto.IamRoleMappingsRequest.newBuilder()
                           .addAllIdentities(identities).build();

           byte[] data = sendRequestToIamServer(
                   IAMServerProto.IAMRoleProc.RoleMappingsProc.getNumber(),
                   request);
           if(data == null){
               LOG.error("Couldn't connect to the IamServer. Check if IamServer is up and running.");
               throw new Exception("Couldn't connect to the IamServer. Check if IamServer is up and running.");
           }

           IAMServerProto.IamRoleMappingsResponse response =
                   IAMServerProto.IamRoleMappingsResponse.parseFrom(data);

           if (response.getStatus() == 0 ){
               List<IAMServerProto.IdentityToRoles> mappings = response.getMappingsList();
               roles.addAll(mappings.get(0).getRolesList());
               return roles;
           }
           else{
               LOG.error("getGroupToRoles failed for {} with err {}, msg {}", group,
                           response.getStatus(),response.getErrMsg());
               throw new Exception(response.getErrMsg());
            }

       }
       catch(Exception exp){
           LOG.error("getGroupToRoles failed for {} with exception {}",
                   group, exp.getMessage());
           throw new Exception(exp.getMessage());
       }
   }


   /**
    * Builds one message per id, all of the given type; a fresh builder each pass keeps messages
    * from sharing state. idList must not be null, and a null element fails when unboxed to int.
    */
   public static final HashSet<IdentityInfoMsg> getIdentities(HashSet<Integer> idList,
                                                                IdentityType idType) {
       HashSet<IdentityInfoMsg> identities = new HashSet<IdentityInfoMsg>();
       IdentityInfoMsg.Builder identityInfo = null;

       for (int idItem : idList) {
           identityInfo = IdentityInfoMsg.newBuilder();
           identityInfo.setType(idType);
           identityInfo.setId(idItem);
           identities.add(identityInfo.build());
       }

       return identities;
   }

   /**
    * Returns the raw reply bytes for the caller to parse with the matching response class.
    */
   private byte[] sendRequestToIamServer(int procId, MessageLite request) throws Exception{
       Class<? extends MessageLite> response = null;
       byte[] data = null;

       // Pick the response type expected for the proc number
       switch(procId) {
           // An unmatched number is only logged and returns null without sending anything.
           case IAMServerProto.IAMRoleProc.RoleMappingsProc_VALUE:
               response = IAMServerProto.IamRoleMappingsResponse.class;
               break;
           case IAMServerProto.IAMRoleProc.GetRoleIdProc_VALUE:
               response = IAMServerProto.GetRoleIdFromRoleNameResponse.class;
               break;
           case IAMServerProto.IAMRoleProc.GetRoleNameProc_VALUE:
               response = IAMServerProto.GetRoleNameFromRoleIdResponse.class;
               break;
           default:
               LOG.error("Unsupported proc {}", procId);
               return data;
       }

       try {
           // A non-empty cluster name selects the cluster-specific call; otherwise the call
           // without a cluster is used.
           if((this.strClusterName != null) && (!this.strClusterName.isEmpty())) {
               data = IamServerRpcCommonUtils.getInstance().sendRequestToIamServer(this.strClusterName,
                       procId, request, response);
           } else {
               data = IamServerRpcCommonUtils.getInstance().sendRequestToIamServer(procId,
                       request, response);
           }

           return data;
       }
       catch (Exception exp){
           LOG.error("sendRequestToIamServer failed with exception {}", exp.getMessage());
           // Here the cause is wrapped, so its message becomes the cause's toString, class name
           // included; the public methods then pass that text on as their own message.
           throw new Exception(exp);
       }
   }

}
