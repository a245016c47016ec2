/*
 * Exposes one UserEntity row to Keycloak as a federated user, with profile getters and setters
 * reading and writing the entity fields. The id is a Keycloak storage id built from the component
 * model and the entity id. Groups come from a named JPA query, with each result wrapped as a
 * CompanyGroupModel. Attributes merge federated-storage values with entity fields, and entity
 * values take precedence. Writes to email, firstName, lastName and phone go to the entity and
 * also, like every other attribute write, to federated storage through the superclass.
 */
package tv.superawesome.cloud.account.federation;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;
import org.keycloak.common.util.MultivaluedHashMap;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.storage.StorageId;
import org.keycloak.storage.adapter.AbstractUserAdapterFederatedStorage;

/**
 * This class acts as a model for mapping information
 * from a UserEntity instance (JPA).
 * <p>
 * Its purpose is to offer the required methods
 * for whatever Keycloak requires.
 */
public class UserAdapter extends AbstractUserAdapterFederatedStorage {

    private static final Logger logger = Logger.getLogger(UserAdapter.class);

    private UserEntity entity;
    /**
     * Computed once in the constructor, so getId and the federated-storage lookups keyed by it
     * stay the same for this adapter's lifetime.
     */
    private String keycloakId;

    @PersistenceContext
    private EntityManager em;

    public UserAdapter(KeycloakSession session, RealmModel realm, ComponentModel model, UserEntity entity, EntityManager em) {
        super(session, realm, model);
        this.entity = entity;
        this.em = em;
        // Builds Keycloak's "f:<component id>:<external id>" form, which routes later lookups by
        // this id back to this storage provider.
        this.keycloakId = StorageId.keycloakId(model, String.valueOf(entity.getId()));
    }

    // ====================================================================================
    // Standard info about a user
    // ====================================================================================

    public String getPassword() {
        return entity.getPassword();
    }

    public void setPassword(String password) {
        this.entity.setPassword(password);
    }

    public String getUsername() {
        // The username is the email. setUsername and setEmail both write one value into the
        // entity's username and email fields, so changing either changes both.
        return this.getEmail();
    }

    public void setUsername(String username) {
        this.setEmail(username);
    }

    public void setEmail(String email) {
        this.entity.setUsername(email);
        this.entity.setEmail(email);
    }

    public String getEmail() {
        return this.entity.getEmail();
    }

    @Override
    public String getId() {
        return this.keycloakId;
    }

    public String getFirstName() {
        return this.entity.getFirstName();
    }

    public void setFirstName(String firstName) {
        this.entity.setFirstName(firstName);
    }

    public String getLastName() {
        return this.entity.getLastName();
    }

    public void setLastName(String lastName) {
        this.entity.setLastName(lastName);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.entity.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        // A null enabled flag in the entity counts as disabled.
        if (this.entity.getEnabled() == null) return false;
        return this.entity.getEnabled();
    }

    @Override
    public Map<String, List<String>> getAttributes() {
        // Starts from the federated-storage attributes. Each putSingle then replaces its key with
        // a one-element list, so entity values win. For example, a stored "phone" of ["1"] is
        // replaced by the entity's phone, even when that value is null.
        Map<String, List<String>> attrs = super.getAttributes();
        MultivaluedHashMap<String, String> all = new MultivaluedHashMap<>();
        all.putAll(attrs);
        all.putSingle("phone", this.entity.getPhone());
        all.putSingle("userId", String.valueOf(this.entity.getId()));
        all.putSingle("firstName", this.entity.getFirstName());
        all.putSingle("lastName", this.entity.getLastName());
        all.putSingle("email", this.entity.getEmail());
        return all;
    }

    @Override
    protected Set<GroupModel> getGroupsInternal() {
        HashSet<GroupModel> set = new HashSet<>();
        // Each company the query returns for this user's entity id becomes a separate group. The
        // set is rebuilt on every call.
        TypedQuery<CompanyEntity> companiesForUser = em.createNamedQuery("getCompaniesForUser", CompanyEntity.class);
        companiesForUser.setParameter("userId", this.entity.getId()).getResultList().forEach(companyEntity -> set.add(new CompanyGroupModel(companyEntity)));
        return set;
    }

    @Override
    public String getFirstAttribute(String name) {
        // Returns the first value from the merged map when the name is present with at least one
        // value. Otherwise it falls back to a direct federated-storage read, which gives null when
        // nothing is stored.
        if (this.getAttributes().containsKey(name) && this.getAttributes().get(name).size() > 0) {
            return this.getAttributes().get(name).get(0);
        }
        return getFederatedStorage().getAttributes(realm, getId()).getFirst(name);
    }

    @Override
    public List<String> getAttribute(String name) {
        if (this.getAttributes().containsKey(name)) {
            return this.getAttributes().get(name);
        }
        List<String> attributes = getFederatedStorage().getAttributes(realm, getId()).get(name);
        // Unknown names yield an empty list rather than null.
        return attributes != null ? attributes : Collections.emptyList();
    }

    @Override
    public void setAttribute(String name, List<String> values) {
        // The four entity-backed names use only the first value, so an empty list throws
        // IndexOutOfBoundsException. Any other name reaches federated storage only.
        switch (name) {
            case "email":
                this.setEmail(values.get(0));
                break;
            case "firstName":
                this.setFirstName(values.get(0));
                break;
            case "lastName":
                this.setLastName(values.get(0));
                break;
            case "phone":
                this.entity.setPhone(values.get(0));
                break;
        }
        // The value is also written to federated storage for every name, including entity-backed
        // ones, though getAttributes later overrides those with the entity values.
        super.setAttribute(name, values);
    }

    @Override
    public void setSingleAttribute(String name, String value) {
        List<String> values = new LinkedList<>();
        values.add(value);
        // Routes through setAttribute so that entity-backed fields update. The superclass call
        // that follows then writes the same single value to federated storage again.
        this.setAttribute(name, values);
        super.setSingleAttribute(name, value);
    }
}
