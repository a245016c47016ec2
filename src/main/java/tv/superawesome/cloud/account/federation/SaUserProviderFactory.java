/*
 * Registers the federation under the id "superawesome". On each create call it fetches an
 * ISaUserProvider from JNDI under a global name made of a fixed module path plus SaUserProvider's
 * simple class name, then injects the component model and session into it. Any lookup or naming
 * failure is rethrown as an unchecked RuntimeException.
 */
package tv.superawesome.cloud.account.federation;

import javax.naming.InitialContext;

import org.jboss.logging.Logger;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.storage.UserStorageProviderFactory;

public class SaUserProviderFactory implements UserStorageProviderFactory<ISaUserProvider> {

    private static final Logger logger = Logger.getLogger(SaUserProviderFactory.class);

    @Override
    public ISaUserProvider create(KeycloakSession session, ComponentModel model) {
        try {
            InitialContext ctx = new InitialContext();
            ISaUserProvider provider =
                    (ISaUserProvider) ctx.lookup("java:global/sa-cloud-account-keycloak-federation-12.0.4/" + SaUserProvider.class.getSimpleName());
            ctx.close();
            // Model and session are set on each create call because the provider comes from the
            // container rather than being constructed here with them.
            provider.setModel(model);
            provider.setSession(session);
            return provider;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getId() {
        return "superawesome";
    }

    @Override
    public String getHelpText() {
        return "SuperAwesome federation database";
    }

    @Override
    public void close() {
        logger.info("<<<<<< Closing factory");
    }
}
