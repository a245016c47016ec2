/*
 * Declares the contract that SaUserProviderFactory fetches from JNDI. The factory hands over the
 * component model and the session through setModel and setSession right after the lookup, before
 * returning the provider to Keycloak.
 */
package tv.superawesome.cloud.account.federation;

import org.keycloak.component.ComponentModel;
import org.keycloak.credential.CredentialInputUpdater;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.cache.OnUserCache;
import org.keycloak.storage.UserStorageProvider;
import org.keycloak.storage.user.UserLookupProvider;
import org.keycloak.storage.user.UserQueryProvider;
import org.keycloak.storage.user.UserRegistrationProvider;

/**
 * Combines the Keycloak user storage interfaces so the provider
 * can be looked up via JNDI.
 */
public interface ISaUserProvider extends
        UserStorageProvider,
        UserLookupProvider,
        UserRegistrationProvider,
        UserQueryProvider,
        CredentialInputUpdater,
        CredentialInputValidator,
        OnUserCache {

    void setModel(ComponentModel model);

    void setSession(KeycloakSession session);
}
