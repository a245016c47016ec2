/*
 * Presents a company record as a flat Keycloak group. Its id and name come from the wrapped
 * CompanyEntity, and renaming writes through to that entity. The only attribute is "companyId".
 * Hierarchy, role and attribute-write methods do nothing or return empty sets, null parents or
 * false, so the group has no parent, no children and no roles. UserAdapter.getGroupsInternal
 * builds one instance per company it finds for a user.
 */
package tv.superawesome.cloud.account.federation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.keycloak.models.ClientModel;
import org.keycloak.models.GroupModel;
import org.keycloak.models.RoleModel;

public class CompanyGroupModel implements GroupModel {

    private CompanyEntity company;

    public CompanyGroupModel(CompanyEntity company) {
        this.company = company;
    }

    @Override
    public String getId() {
        // The group id is the company id in decimal string form; for example, id 42 gives "42".
        return String.valueOf(company.getId());
    }

    @Override
    public String getName() {
        return company.getName();
    }

    @Override
    public void setName(String name) {
        company.setName(name);
    }

    @Override
    public void setSingleAttribute(String name, String value) {

    }

    @Override
    public void setAttribute(String name, List<String> values) {

    }

    @Override
    public void removeAttribute(String name) {

    }

    @Override
    public String getFirstAttribute(String name) {
        List<String> list = getAttributes().getOrDefault(name, Collections.emptyList());
        // Returns an empty string rather than null when the name is absent. Only "companyId" ever
        // has a value.
        return list.size() > 0 ? list.get(0) : "";
    }

    @Override
    public List<String> getAttribute(String name) {
        return getAttributes().getOrDefault(name, Collections.emptyList());
    }

    @Override
    public Map<String, List<String>> getAttributes() {
        // A fresh map is built on each call, so editing the returned map or lists never changes
        // what later calls see.
        Map<String, List<String>> attributes = new HashMap<>();
        // This double-brace initializer is an anonymous ArrayList subclass that holds the single
        // company id string.
        attributes.put("companyId", new ArrayList<String>(){{
            add(String.valueOf(company.getId()));
        }});
        return attributes;
    }

    @Override
    public GroupModel getParent() {
        return null;
    }

    @Override
    public String getParentId() {
        return null;
    }

    @Override
    public Set<GroupModel> getSubGroups() {
        return new HashSet<>();
    }

    @Override
    public void setParent(GroupModel group) {

    }

    @Override
    public void addChild(GroupModel subGroup) {

    }

    @Override
    public void removeChild(GroupModel subGroup) {

    }

    @Override
    public Set<RoleModel> getRealmRoleMappings() {
        return new HashSet<>();
    }

    @Override
    public Set<RoleModel> getClientRoleMappings(ClientModel app) {
        return new HashSet<>();
    }

    @Override
    public boolean hasRole(RoleModel role) {
        return false;
    }

    @Override
    public void grantRole(RoleModel role) {

    }

    @Override
    public Set<RoleModel> getRoleMappings() {
        return new HashSet<>();
    }

    @Override
    public void deleteRoleMapping(RoleModel role) {

    }
}
