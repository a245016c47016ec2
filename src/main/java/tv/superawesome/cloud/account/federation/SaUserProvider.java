/*
 * Serves Keycloak's user lookups, searches, creation, deletion and password checks from the
 * federation database. Each request reaches the database through JPA named queries and turns rows
 * into UserAdapter objects. The adapters share this bean's session, component model and entity
 * manager, so setModel and setSession must run before any lookup. Password writes go through
 * adapterForUpdate, which swaps a cached user for a freshly loaded adapter. onCache copies the
 * stored hash into Keycloak's user cache.
 */
package tv.superawesome.cloud.account.federation;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.Local;
import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.keycloak.component.ComponentModel;
import org.keycloak.credential.CredentialInput;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.cache.CachedUserModel;
import org.keycloak.models.credential.PasswordCredentialModel;
import org.keycloak.storage.StorageId;

/**
 * The user storage provider: a stateful bean, one per Keycloak request,
 * over the users and companies of the federation database.
 */
@Stateful
@Local(ISaUserProvider.class)
public class SaUserProvider implements ISaUserProvider {

    /**
     * Maps Keycloak attribute names to UserEntity fields; only these values are ever placed into
     * the attribute query's text, and "userId" maps to the numeric id column.
     */
    private static final Map<String, String> ATTRIBUTE_FIELDS = Map.of(
            "phone", "phone", "userId", "id", "firstName", "firstName", "lastName", "lastName", "email", "email");

    /**
     * The container manages this entity manager; it is handed to every adapter so that profile
     * edits write through to the same persistence context.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Null until setModel runs; adapter() passes it into every UserAdapter, so lookups need it set
     * first.
     */
    private ComponentModel model;
    private KeycloakSession session;

    @Override
    public void setModel(ComponentModel model) {
        this.model = model;
    }

    @Override
    public void setSession(KeycloakSession session) {
        this.session = session;
    }

    /**
     * Ends the stateful bean's life when Keycloak closes the provider; there is nothing else to
     * release.
     */
    @Remove
    @Override
    public void close() {
    }

    /**
     * Turns a null entity into a null user, which Keycloak reads as "not found".
     */
    private UserModel adapter(RealmModel realm, UserEntity entity) {
        return entity == null ? null : new UserAdapter(session, realm, model, entity, em);
    }

    /**
     * A negative bound means no limit, and the unpaged overloads pass -1 for that; for example
     * firstResult 20 and maxResults 10 return rows 21 to 30 of the query's order.
     */
    private List<UserModel> adapters(RealmModel realm, TypedQuery<UserEntity> query, int firstResult, int maxResults) {
        if (firstResult >= 0) query.setFirstResult(firstResult);
        if (maxResults >= 0) query.setMaxResults(maxResults);
        return query.getResultStream().map(entity -> adapter(realm, entity)).collect(Collectors.toList());
    }

    /**
     * Fetches every match and keeps the first, giving null when there is none.
     */
    private UserModel first(RealmModel realm, String queryName, String parameter, String value) {
        List<UserModel> users = adapters(realm, em.createNamedQuery(queryName, UserEntity.class).setParameter(parameter, value), -1, -1);
        return users.isEmpty() ? null : users.get(0);
    }

    @Override
    public UserModel getUserById(String id, RealmModel realm) {
        return adapter(realm, find(id));
    }

    /**
     * StorageId.externalId drops the "f:<component id>:" prefix; for example "f:abc:42" becomes
     * 42. Long.valueOf throws if what remains is not a number.
     */
    private UserEntity find(String id) {
        return em.find(UserEntity.class, Long.valueOf(StorageId.externalId(id)));
    }

    @Override
    public UserModel getUserByUsername(String username, RealmModel realm) {
        return first(realm, "getUserByUsername", "username", username);
    }

    @Override
    public UserModel getUserByEmail(String email, RealmModel realm) {
        return first(realm, "getUserByEmail", "email", email);
    }

    /**
     * The username is stored in the email column too, so the email-based queries can find the new
     * user; IDENTITY generation lets the database assign the id on persist.
     */
    @Override
    public UserModel addUser(RealmModel realm, String username) {
        UserEntity entity = new UserEntity();
        entity.setUsername(username);
        entity.setEmail(username);
        em.persist(entity);
        return adapter(realm, entity);
    }

    @Override
    public boolean removeUser(RealmModel realm, UserModel user) {
        // Returns false, with no change, when the row is already gone.
        UserEntity entity = find(user.getId());
        if (entity == null) return false;
        em.remove(entity);
        return true;
    }

    @Override
    public int getUsersCount(RealmModel realm) {
        // The count query yields a Long, which is narrowed to int.
        return em.createNamedQuery("getUserCount", Long.class).getSingleResult().intValue();
    }

    @Override
    public List<UserModel> getUsers(RealmModel realm) {
        return getUsers(realm, -1, -1);
    }

    @Override
    public List<UserModel> getUsers(RealmModel realm, int firstResult, int maxResults) {
        return adapters(realm, em.createNamedQuery("getAllUsers", UserEntity.class), firstResult, maxResults);
    }

    @Override
    public List<UserModel> searchForUser(String search, RealmModel realm) {
        return searchForUser(search, realm, -1, -1);
    }

    /**
     * The search is lowercased and wrapped in %, matching a substring of the lowercased email,
     * first or last name; for example "LEEx7QUERY" becomes "%leex7query%" and matches last names
     * "Leex7query1" and "Leex7query2". A null search throws here.
     */
    @Override
    public List<UserModel> searchForUser(String search, RealmModel realm, int firstResult, int maxResults) {
        TypedQuery<UserEntity> query = em.createNamedQuery("searchForUser", UserEntity.class)
                .setParameter("search", "%" + search.toLowerCase() + "%");
        return adapters(realm, query, firstResult, maxResults);
    }

    @Override
    public List<UserModel> searchForUser(Map<String, String> params, RealmModel realm) {
        return searchForUser(params, realm, -1, -1);
    }

    @Override
    public List<UserModel> searchForUser(Map<String, String> params, RealmModel realm, int firstResult, int maxResults) {
        // Keycloak's username key is matched against the email column, as addUser stores the
        // username there too.
        TypedQuery<UserEntity> query = em.createNamedQuery("searchForUserByFields", UserEntity.class);
        for (String key : new String[]{UserModel.USERNAME, UserModel.EMAIL, UserModel.FIRST_NAME, UserModel.LAST_NAME}) {
            String value = params.get(key);
            // An absent key becomes "%", and the query coalesces null columns to '', so that key
            // matches every row; for example only firstName "query2" filters on first name alone.
            query.setParameter(key, value == null ? "%" : "%" + value.toLowerCase() + "%");
        }
        return adapters(realm, query, firstResult, maxResults);
    }

    @Override
    public List<UserModel> searchForUserByUserAttribute(String attrName, String attrValue, RealmModel realm) {
        // An unknown attribute name yields an empty list without touching the database.
        String field = ATTRIBUTE_FIELDS.get(attrName);
        if (field == null) return Collections.emptyList();
        // str() turns the column into text, so the string value can also be compared with the
        // numeric id.
        TypedQuery<UserEntity> query = em.createQuery(
                "select u from UserEntity u where str(u." + field + ") = :value order by u.id", UserEntity.class);
        return adapters(realm, query.setParameter("value", attrValue), -1, -1);
    }

    @Override
    public List<UserModel> getGroupMembers(RealmModel realm, GroupModel group) {
        return Collections.emptyList();
    }

    /**
     * The page bounds are ignored; there are never any members to page.
     */
    @Override
    public List<UserModel> getGroupMembers(RealmModel realm, GroupModel group, int firstResult, int maxResults) {
        return getGroupMembers(realm, group);
    }

    @Override
    public boolean supportsCredentialType(String credentialType) {
        return PasswordCredentialModel.TYPE.equals(credentialType);
    }

    @Override
    public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
        // True only for the password type and only when a hash is stored for the user.
        return supportsCredentialType(credentialType) && PasswordUtil.getPassword(user) != null;
    }

    @Override
    public boolean isValid(RealmModel realm, UserModel user, CredentialInput input) {
        String password = PasswordUtil.getPassword(user);
        // A user with no stored hash never validates; otherwise PasswordComparer checks the
        // challenge response against the stored hash.
        return supportsCredentialType(input.getType()) && password != null
                && new PasswordComparer(password, input.getChallengeResponse()).isValid();
    }

    @Override
    public boolean updateCredential(RealmModel realm, UserModel user, CredentialInput input) {
        // Other credential types return false, which leaves them to Keycloak.
        if (!supportsCredentialType(input.getType())) return false;
        try {
            // A fresh hash is written through the entity; any exception from hashing is rethrown
            // unchecked, so the caller sees the failure rather than a false result.
            adapterForUpdate(realm, user).setPassword(PasswordUtil.generate(input.getChallengeResponse()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    @Override
    public void disableCredentialType(RealmModel realm, UserModel user, String credentialType) {
        // Clearing the hash makes isConfiguredFor and isValid false for this user.
        if (supportsCredentialType(credentialType)) adapterForUpdate(realm, user).setPassword(null);
    }

    @Override
    public Set<String> getDisableableCredentialTypes(RealmModel realm, UserModel user) {
        // Offers password for disabling only when a hash is stored.
        return PasswordUtil.getPassword(user) != null ? Set.of(PasswordCredentialModel.TYPE) : Collections.emptySet();
    }

    // The cached user's getDelegateForUpdate() would re-enter this bean, which the container logs as an error.
    private UserAdapter adapterForUpdate(RealmModel realm, UserModel user) {
        // A user that is not cached is already this provider's UserAdapter.
        if (!(user instanceof CachedUserModel)) return (UserAdapter) user;
        // Loads a fresh adapter and evicts the cached copy so the next read sees the new password.
        UserAdapter adapter = (UserAdapter) getUserById(user.getId(), realm);
        session.userCache().evict(realm, adapter);
        return adapter;
    }

    @Override
    public void onCache(RealmModel realm, CachedUserModel user, UserModel delegate) {
        // The delegate's hash is kept with the cached user under PasswordUtil's cache key; users
        // with no hash store nothing.
        String password = PasswordUtil.getPassword(delegate);
        if (password != null) user.getCachedWith().put(PasswordUtil.PASSWORD_CACHE_KEY, password);
    }
}
