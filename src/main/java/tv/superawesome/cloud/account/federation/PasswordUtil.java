/*
 * Produces and parses stored password strings of the form "algorithm$iterations$salt$hash", where
 * the hash part is Base64. generate picks PBKDF2-SHA256 with 12000 iterations and a random salt,
 * and hash computes the encoded string for a given configuration. extractConfiguration recovers
 * that configuration so PasswordComparer can re-hash a candidate and compare. getPassword reads
 * the stored string from either a cached user or a UserAdapter.
 */
package tv.superawesome.cloud.account.federation;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.Random;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.keycloak.models.UserModel;
import org.keycloak.models.cache.CachedUserModel;

/**
 * This class hashes a user's password
 * when stored locally.
 */
class PasswordUtil {

    private static final Random RANDOM = new SecureRandom();

    /**
     * Holds the values parsed from or written into the stored string. For sha1 the iteration count
     * is recorded but plays no part in hashing.
     */
    static class PasswordConfiguration {
        Algorithm algorithm;
        String salt;
        int iterations;
    }

    /**
     * Constant names are written verbatim as the first field of the stored string and read back
     * with valueOf, so renaming a constant makes existing stored hashes unparsable.
     */
    enum Algorithm {
        pbkdf2_sha256,
        sha1
    }

    private static byte[] getNextSalt() {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return salt;
    }

    static String generate(String password) throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeySpecException {
        var config = new PasswordConfiguration();
        config.algorithm = Algorithm.pbkdf2_sha256;
        config.iterations = 12000;
        // The salt field is the Base64 text of 16 random bytes, which is 24 characters. It never
        // contains '$', so the four-way split in extractConfiguration stays intact.
        config.salt = new String(Base64.getEncoder().encode(getNextSalt()));
        return hash(password, config);
    }

    /**
     * The key under which a cached user's password string sits in getCachedWith. Whatever fills
     * the cache must use this same key.
     */
    static final String PASSWORD_CACHE_KEY = UserAdapter.class.getName() + ".password";

    static String getPassword(UserModel user) {
        String password = null;
        if (user instanceof CachedUserModel) {
            // Returns null for any other UserModel type or when the cache holds no entry.
            password = (String) ((CachedUserModel) user).getCachedWith().get(PASSWORD_CACHE_KEY);
        } else if (user instanceof UserAdapter) {
            password = ((UserAdapter) user).getPassword();
        }
        return password;
    }

    static String hash(String password, PasswordConfiguration config) throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException {
        switch (config.algorithm) {
            case sha1:
                var crypt = MessageDigest.getInstance("SHA-1");
                crypt.reset();
                // SHA-1 runs once over the password followed by the salt text.
                crypt.update((password + config.salt).getBytes("UTF-8"));
                var value = new String(Base64.getEncoder().encode(crypt.digest()));
                return buildCompleteHash(value, config);
            case pbkdf2_sha256:
                // The salt's characters are used directly as bytes in the platform default
                // charset, not decoded from Base64. The derived key is 256 bits, which is 32 bytes
                // or 44 Base64 characters.
                KeySpec spec = new PBEKeySpec(password.toCharArray(), config.salt.getBytes(), config.iterations, 256);
                var factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
                String val = new String(Base64.getEncoder().encode(factory.generateSecret(spec).getEncoded()), Charset.forName("UTF-8"));
                return buildCompleteHash(val, config);
            default:
                throw new RuntimeException("Invalid algorithm?");
        }
    }

    static PasswordConfiguration extractConfiguration(String encodedPassword) {
        // For example, "pbkdf2_sha256$12000$abc$xyz" splits into four parts. Any other count
        // throws, including an empty hash field, because split drops trailing empty strings.
        String[] split = encodedPassword.split("\\$");
        if (split.length != 4) {
            throw new RuntimeException("Invalid password format in DB");
        }
        PasswordConfiguration pc = new PasswordConfiguration();
        pc.salt = split[2];
        // A non-numeric iteration field throws NumberFormatException and an unknown algorithm name
        // throws IllegalArgumentException. Both are unchecked, so PasswordComparer does not turn
        // them into false.
        pc.iterations = Integer.valueOf(split[1]);
        pc.algorithm = Algorithm.valueOf(split[0]);
        return pc;
    }

    private static String buildCompleteHash(String hash, PasswordConfiguration pc) {
        return String.format("%s$%d$%s$%s", pc.algorithm.toString(), pc.iterations, pc.salt, hash);
    }

}
