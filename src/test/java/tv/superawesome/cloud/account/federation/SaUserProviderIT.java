/*
 * Runs end to end against a live Keycloak server and its H2 database. The class setup recreates
 * the "sa-it" realm and attaches the "superawesome" storage component. Tests write rows straight
 * into the database over JDBC and then observe them through the admin API and password sign-ins,
 * or the reverse. Names carry a per-run suffix so that rows left by earlier runs never match.
 */
package tv.superawesome.cloud.account.federation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.core.Response;

import org.junit.BeforeClass;
import org.junit.Test;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.resource.RealmResource;
import org.keycloak.representations.idm.ComponentRepresentation;
import org.keycloak.representations.idm.CredentialRepresentation;
import org.keycloak.representations.idm.UserRepresentation;

/** The jobs, tried against the Keycloak that `./run.sh test` starts and the plug-in's database. */
public class SaUserProviderIT {

    private static final String URL = "http://127.0.0.1:8080/auth";
    /**
     * AUTO_SERVER lets this test open the H2 file while the running server also has it open.
     */
    private static final String DB = "jdbc:h2:./target/keycloak-12.0.4/standalone/data/sa-users;AUTO_SERVER=TRUE";
    // "secret", hashed with Python's hashlib.pbkdf2_hmac('sha256', ..., 'NaCl2020', 12000).
    private static final String SECRET = "pbkdf2_sha256$12000$NaCl2020$Wo6rXKEKivfJW2/c/6ikFjzvQCWwAmL/j1OUYgbhw1k=";
    /**
     * A base-36 timestamp suffix that keeps each run's emails and names apart from rows left by
     * earlier runs.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    private static final Keycloak ADMIN = Keycloak.getInstance(URL, "master", "admin", "admin", "admin-cli");

    private static RealmResource realm;
    private static String componentId;

    @BeforeClass
    public static void addProviderToRealm() {
        // Removes any realm left by an earlier run so that creating it again succeeds.
        ADMIN.realms().findAll().stream().filter(r -> r.getRealm().equals("sa-it")).forEach(r -> ADMIN.realm("sa-it").remove());
        var rep = new org.keycloak.representations.idm.RealmRepresentation();
        rep.setRealm("sa-it");
        rep.setEnabled(true);
        ADMIN.realms().create(rep);
        realm = ADMIN.realm("sa-it");
        ComponentRepresentation component = new ComponentRepresentation();
        component.setName("sa-db");
        component.setProviderId("superawesome");
        component.setProviderType("org.keycloak.storage.UserStorageProvider");
        // Parenting the component to the realm attaches the provider to that realm.
        component.setParentId(realm.toRepresentation().getId());
        componentId = created(realm.components().add(component));
    }

    /**
     * Asserts 201 Created and takes the last path segment of the Location header as the new id.
     */
    private static String created(Response response) {
        assertEquals(201, response.getStatus());
        return response.getLocation().getPath().replaceAll(".*/", "");
    }

    /** The first row of the statement's result or generated keys, or null. */
    private static Object[] row(String sql, Object... params) throws Exception {
        // Opens a new connection for each call, so every statement commits on its own.
        try (var db = DriverManager.getConnection(DB, "sa", "sa");
             var statement = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) statement.setObject(i + 1, params[i]);
            // execute is true for a select; for an insert, the generated keys give the new row's
            // id.
            var result = statement.execute() ? statement.getResultSet() : statement.getGeneratedKeys();
            if (!result.next()) return null;
            Object[] values = new Object[result.getMetaData().getColumnCount()];
            for (int i = 0; i < values.length; i++) values[i] = result.getObject(i + 1);
            return values;
        }
    }

    private static String mail(String name) {
        return name + "-" + RUN + "@example.com";
    }

    /** A user row with a hash made elsewhere; returns Keycloak's id for it. */
    private static String insertUser(String name) throws Exception {
        // Builds Keycloak's "f:<component id>:<row id>" form; for example, name "query1" gets the
        // last name "Lee<run>query1", which is unique per run.
        return "f:" + componentId + ":" + row("insert into users(username, email, password, firstName, lastName, enabled, phone)"
                + " values(?, ?, ?, ?, ?, true, ?)", mail(name), mail(name), SECRET, name, "Lee" + RUN + name, "555-" + name)[0];
    }

    private static Object[] dbRow(String id) throws Exception {
        // Strips the prefix, leaving the row id.
        return row("select email, firstName, lastName, phone, enabled, password from users where id = ?", id.replaceAll(".*:", ""));
    }

    private static void signIn(String name, String password) {
        // A password grant for the user on the test realm; wrong credentials throw
        // NotAuthorizedException.
        Keycloak.getInstance(URL, "sa-it", mail(name), password, "admin-cli").tokenManager().getAccessTokenString();
    }

    @Test
    public void providerIsRegisteredAndServesTheDatabase() throws Exception {
        // The provider must be listed under its id with its help text.
        assertTrue(ADMIN.serverInfo().getInfo().getComponentTypes().get("org.keycloak.storage.UserStorageProvider").stream()
                .anyMatch(type -> type.getId().equals("superawesome") && type.getHelpText().equals("SuperAwesome federation database")));
        assertEquals(insertUser("deploy"), realm.users().search(mail("deploy"), null, null, null, 0, 10).get(0).getId());
    }

    @Test
    public void signInChecksTheStoredHashAlsoOnceCached() throws Exception {
        insertUser("signin");
        // The second good sign-in runs after the user has been cached, so the cached hash is
        // checked.
        signIn("signin", "secret");
        assertThrows(NotAuthorizedException.class, () -> signIn("signin", "wrong"));
        signIn("signin", "secret");
    }

    @Test
    public void lookUpByIdUsernameAndEmail() throws Exception {
        String id = insertUser("lookup");
        var user = realm.users().get(id).toRepresentation();
        // The username comes back as the email, since insertUser stores the same value in both.
        assertEquals(List.of(mail("lookup"), "lookup", "Lee" + RUN + "lookup", true),
                List.of(user.getUsername(), user.getFirstName(), user.getLastName(), user.isEnabled()));
        // userId reads back as the bare row id.
        assertEquals(List.of(List.of("555-lookup"), List.of(id.replaceAll(".*:", ""))),
                List.of(user.getAttributes().get("phone"), user.getAttributes().get("userId")));
        assertEquals(id, realm.users().search(null, null, null, mail("lookup"), 0, 10).get(0).getId());
    }

    @Test
    public void countListAndSearch() throws Exception {
        insertUser("query1");
        String second = insertUser("query2");
        // Counts every row, including those left by other tests and runs.
        assertEquals(((Number) row("select count(*) from users")[0]).intValue(), (int) realm.users().count());
        // An uppercase search still finds both users, as matching is on lowercased text.
        assertEquals(2, realm.users().search("LEE" + RUN.toUpperCase() + "QUERY", 0, 10).size());
        var found = realm.users().search(null, "query2", "lee" + RUN, null, 0, 10);
        assertEquals(List.of(second), List.of(found.get(0).getId()));
        // A last name that no row has leaves the result empty.
        assertTrue(realm.users().search(null, "query1", "nobody", null, 0, 10).isEmpty());
    }

    @Test
    public void createAndDeleteWriteTheDatabase() throws Exception {
        UserRepresentation rep = new UserRepresentation();
        rep.setUsername(mail("created"));
        rep.setEnabled(true);
        // The admin API's create goes through addUser, so the row is written at once.
        String id = created(realm.users().create(rep));
        assertEquals(mail("created"), dbRow(id)[0]);
        realm.users().delete(id).close();
        assertNull(dbRow(id));
    }

    @Test
    public void profileEditsReachTheDatabase() throws Exception {
        var user = realm.users().get(insertUser("edit"));
        var rep = user.toRepresentation();
        rep.setEmail(mail("edited"));
        rep.setFirstName("Edi");
        rep.setLastName("Ted");
        rep.setEnabled(false);
        // phone maps to its own column, while color has none and is kept by Keycloak.
        rep.setAttributes(Map.of("phone", List.of("555-0"), "color", List.of("blue")));
        user.update(rep);
        // Only the first five columns are compared, leaving the password out.
        assertArrayEquals(new Object[]{mail("edited"), "Edi", "Ted", "555-0", false}, Arrays.copyOf(dbRow(rep.getId()), 5));
        rep = user.toRepresentation();
        // The username now follows the new email, and the color attribute survives the round trip.
        assertEquals(List.of(mail("edited"), List.of("blue")), List.of(rep.getUsername(), rep.getAttributes().get("color")));
    }

    @Test
    public void resetPasswordThenDisableIt() throws Exception {
        String id = insertUser("password");
        signIn("password", "secret");
        CredentialRepresentation password = new CredentialRepresentation();
        password.setType(CredentialRepresentation.PASSWORD);
        password.setValue("n3w-pass");
        realm.users().get(id).resetPassword(password);
        // The reset stores a new PBKDF2 hash made by the plug-in.
        assertTrue(((String) dbRow(id)[5]).startsWith("pbkdf2_sha256$12000$"));
        signIn("password", "n3w-pass");
        // After the reset, the old password no longer signs in.
        assertThrows(NotAuthorizedException.class, () -> signIn("password", "secret"));
        realm.users().get(id).disableCredentialType(List.of(CredentialRepresentation.PASSWORD));
        // Disabling the password clears the column, so no password signs in.
        assertNull(dbRow(id)[5]);
        assertThrows(NotAuthorizedException.class, () -> signIn("password", "n3w-pass"));
    }

    @Test
    public void companiesShowAsGroups() throws Exception {
        String id = insertUser("company");
        Object company = row("insert into companies(name) values(?)", "Acme " + RUN)[0];
        // The user links to the company only through the join table row.
        row("insert into user_companies(user_id, company_id) values(?, ?)", id.replaceAll(".*:", ""), company);
        var groups = realm.users().get(id).groups(null, null, false);
        assertEquals(List.of("Acme " + RUN), List.of(groups.get(0).getName()));
        // The group carries the company's row id as its companyId attribute.
        assertEquals(List.of(company.toString()), groups.get(0).getAttributes().get("companyId"));
    }
}
