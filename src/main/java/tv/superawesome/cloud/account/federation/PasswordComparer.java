/*
 * Checks a plain password against a stored hash string. It re-hashes the password with the
 * algorithm, iteration count and salt parsed from that string, then compares the full encoded
 * results.
 */
package tv.superawesome.cloud.account.federation;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

class PasswordComparer {
    private String hashedPassword;
    private String password;

    PasswordComparer(String hashedPassword, String password) {
        this.hashedPassword = hashedPassword;
        this.password = password;
    }

    boolean isValid() {
        var passwordConfiguration = PasswordUtil.extractConfiguration(hashedPassword);
        try {
            String hash = PasswordUtil.hash(password, passwordConfiguration);
            // The whole "algorithm$iterations$salt$hash" string is compared, so any configuration
            // difference also fails the check. A crypto setup error yields false, while a
            // malformed stored string throws from extractConfiguration, which runs before the try.
            return hash.equals(hashedPassword);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | UnsupportedEncodingException e) {
            return false;
        }
    }

}
