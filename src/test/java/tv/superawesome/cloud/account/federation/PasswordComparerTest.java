/*
 * Checks PasswordComparer against hashes made outside Java and checks that PasswordUtil's new
 * hashes are salted and verify. Stored hashes have four parts joined by "$".
 */
package tv.superawesome.cloud.account.federation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordComparerTest {

    // Made with Python's hashlib: pbkdf2_hmac('sha256', password, salt, 12000) and sha1(password + salt), in base64.
    private static final String PBKDF2 = "pbkdf2_sha256$12000$pepper42$oP3cOtGN9I9u17TsQLf2D2gKPPgZ4Sv4wVldAsSwwZY=";
    private static final String SHA1 = "sha1$1$pepper42$xtUJy9XrdIQemnvu3OjBCw+t7u4=";

    @Test
    public void hashesMadeElsewhereValidateOnlyTheirPassword() {
        // The exact password is accepted under both algorithms.
        assertTrue(new PasswordComparer(PBKDF2, "correct horse").isValid());
        assertTrue(new PasswordComparer(SHA1, "correct horse").isValid());
        // One extra character and one changed letter case must each fail.
        assertFalse(new PasswordComparer(PBKDF2, "correct horse!").isValid());
        assertFalse(new PasswordComparer(SHA1, "Correct horse").isValid());
    }

    @Test
    public void generatedHashIsSaltedPbkdf2AndRoundTrips() throws Exception {
        String hash = PasswordUtil.generate("s3cret");
        assertTrue(hash.startsWith("pbkdf2_sha256$12000$"));
        // Two hashes of the same password differ, which shows a fresh salt each time.
        assertFalse(hash.equals(PasswordUtil.generate("s3cret")));
        assertTrue(new PasswordComparer(hash, "s3cret").isValid());
        assertFalse(new PasswordComparer(hash, "s3cre").isValid());
    }

    @Test
    public void hashNotOfFourPartsIsRefused() {
        // A hash with only three parts throws instead of returning false.
        assertThrows(RuntimeException.class, () -> new PasswordComparer("pbkdf2_sha256$12000$pepper42", "x").isValid());
    }
}
