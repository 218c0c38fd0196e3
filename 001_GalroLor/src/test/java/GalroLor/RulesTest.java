/*
 * Calls the rule classes directly, with no server: HPV, LSV, the scoring checks with CheckCaller,
 * AccountGuard, FastPass and EncryptionUtils. AccountGuard and FastPass keep static state that
 * outlives a test, so each AccountGuard test uses its own account name and the FastPass test
 * clears the verified map before and after.
 */
package GalroLor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import GalroLor.AdvancedChecks.Check11;
import GalroLor.AdvancedChecks.Check15;
import GalroLor.AdvancedChecks.CheckCaller;
import GalroLor.NetworkUtils.AccountGuard;
import GalroLor.NetworkUtils.EncryptionUtils;
import GalroLor.NetworkUtils.FastPass;
import GalroLor.NetworkUtils.HPV;
import GalroLor.NetworkUtils.LSV;

import com.github.retrooper.packetevents.wrapper.handshaking.client.WrapperHandshakingClientHandshake.ConnectionIntention;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on. */
class RulesTest {

    static final Logger LOG = Logger.getLogger("test");

    @Test
    void hpvRefusesImplausibleProtocolOtherPortAndUnknownIntention() {
        // init sets the expected port to 25565; each refusal breaks one rule: 3 is under the
        // minimum 4, 5000 is over the maximum 2000, 25566 is another port, and null is an unknown
        // intention.
        HPV.init("127.0.0.1", 25565, LOG);
        assertTrue(HPV.validate(769, 25565, ConnectionIntention.LOGIN));
        assertFalse(HPV.validate(3, 25565, ConnectionIntention.LOGIN));
        assertFalse(HPV.validate(5000, 25565, ConnectionIntention.STATUS));
        assertFalse(HPV.validate(769, 25566, ConnectionIntention.LOGIN));
        assertFalse(HPV.validate(769, 25565, null));
    }

    @Test
    void lsvAcceptsAccountNamesAndParsableUuids() {
        assertTrue(LSV.validate("Notch", null));
        assertTrue(LSV.validate("a_b", UUID.randomUUID().toString()));
        // "ab" has 2 characters and "SeventeenLetters1" has 17, one on each side of 3 to 16; the
        // hyphen is outside A-Z, a-z, 0-9 and _.
        assertFalse(LSV.validate("ab", null));
        assertFalse(LSV.validate("SeventeenLetters1", null));
        assertFalse(LSV.validate("bad-name", null));
        assertFalse(LSV.validate("Notch", "not-a-uuid"));
    }

    @Test
    void syntheticWordScoreFollowsItsChecks() {
        assertEquals(0, Check11.scoreSyntheticWord("Notch"));
        // every segment fails Check13: no vowel in "Xkcdqw", a run of 4+ consonants in "brtz"
        assertEquals(20, Check11.scoreSyntheticWord("Xkcdqw_brtzo"));
        // one human segment, one synthetic one
        assertEquals(10, Check11.scoreSyntheticWord("Dragon_qwrtx"));
        // alternating vowels and consonants over the whole name (Check14), human segment aside
        assertEquals(15 + 20, Check11.scoreSyntheticWord("bababa"));
        // capitalization anomaly (Check12) on top
        assertEquals(10, Check11.scoreSyntheticWord("NOTch"));
        // Check11 splits only at a lower-to-upper change, so a leading capital adds no segment:
        // both names give the single three-letter segment.
        assertEquals(Check11.scoreSyntheticWord("bob"), Check11.scoreSyntheticWord("Bob"));
    }

    @Test
    void uuidVersionScores() {
        // A random UUID is version 4 and scores 0; nameUUIDFromBytes builds version 3, worth 20;
        // the last string's version digit, the first of its third group, is 1, so it takes the
        // other-version 30.
        assertEquals(0, Check15.scoreUUIDVersion(null));
        assertEquals(0, Check15.scoreUUIDVersion(UUID.randomUUID().toString()));
        assertEquals(20, Check15.scoreUUIDVersion(UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes()).toString()));
        assertEquals(30, Check15.scoreUUIDVersion("00000000-0000-1000-8000-000000000000"));
    }

    @Test
    void checkCallerAddsTheUuidAndSwarmScores() {
        // The v3 UUID must add exactly Check15's 20 to the same call made without a UUID. Ten
        // similar names a second apart are then passed as the recent names and times, and an
        // eleventh of the same form must score at least 100.
        String v3 = UUID.nameUUIDFromBytes("OfflinePlayer:Notch".getBytes()).toString();
        int alone = CheckCaller.evaluate("Notch", null, "10.0.0.1", "10.0.0", Map.of(), List.of(), List.of());
        assertEquals(alone + 20, CheckCaller.evaluate("Notch", v3, "10.0.0.1", "10.0.0", Map.of(), List.of(), List.of()));
        List<String> swarm = List.of("Botter01", "Botter02", "Botter03", "Botter04", "Botter05", "Botter06",
                "Botter07", "Botter08", "Botter09", "Botter10");
        List<Long> times = List.of(1000L, 2000L, 3000L, 4000L, 5000L, 6000L, 7000L, 8000L, 9000L, 10000L);
        assertTrue(CheckCaller.evaluate("Botter11", null, "10.0.0.1", "10.0.0", Map.of(), swarm, times) >= 100);
    }

    @Test
    void accountGuardTiersReconnectsAndBlock() {
        // A first evaluation scores 5 and is CLEAN; two 500 ms sessions reach CAUTION, and a third
        // leaves two gaps between three sessions, which the reasons report.
        AccountGuard.EvaluationResult first = AccountGuard.evaluate("Tiered", "10.1.0.1", "10.1.0", LOG);
        assertEquals(AccountGuard.Tier.CLEAN, first.tier());
        assertEquals(5, first.score());
        AccountGuard.recordShortSession("Tiered", 500, LOG);
        AccountGuard.recordShortSession("Tiered", 500, LOG);
        assertEquals(AccountGuard.Tier.CAUTION, AccountGuard.evaluate("Tiered", "10.1.0.1", "10.1.0", LOG).tier());
        AccountGuard.recordShortSession("Tiered", 500, LOG);
        // 65 plus 20 for two rapid reconnects
        AccountGuard.EvaluationResult third = AccountGuard.evaluate("Tiered", "10.1.0.1", "10.1.0", LOG);
        assertEquals(AccountGuard.Tier.SUSPICIOUS, third.tier());
        assertTrue(third.reasons().startsWith("rapid reconnect pattern: 2 gaps"));
        // The evaluation that moves the account to HIGH_RISK reports 0 seconds left; the next
        // reports at least 58, leaving slack for time passed since the block began.
        AccountGuard.EvaluationResult blocked = AccountGuard.evaluate("Tiered", "10.1.0.1", "10.1.0", LOG);
        assertEquals(AccountGuard.Tier.HIGH_RISK, blocked.tier());
        assertEquals(0, blocked.secondsRemaining());
        AccountGuard.EvaluationResult during = AccountGuard.evaluate("Tiered", "10.1.0.1", "10.1.0", LOG);
        assertEquals(AccountGuard.Tier.HIGH_RISK, during.tier());
        assertTrue(during.secondsRemaining() >= 58);
        // a short session for an account never evaluated creates nothing
        AccountGuard.recordShortSession("Unknown", 500, LOG);
        assertEquals(5, AccountGuard.evaluate("Unknown", "10.1.0.1", "10.1.0", LOG).score());
    }

    @Test
    void fastPassRoundTripSkipsForeignAndMalformedLines(@TempDir Path dir) throws Exception {
        FastPass.getVerified().clear();
        FastPass.load(dir.toFile());
        FastPass.verify("Alex", "10.3.0");
        FastPass.prePass("Steve");
        FastPass.save();
        FastPass.getVerified().clear();
        // The appended line is well formed, but its 40-byte token, long enough to pass the length
        // check, was not made by EncryptionUtils and fails the tag check; the three-word line is
        // not name-token. Load must keep only the two real entries.
        byte[] foreign = new byte[40];
        Files.writeString(dir.resolve("FastPass.txt"), Files.readString(dir.resolve("FastPass.txt"))
                + "Mallory " + Base64.getUrlEncoder().withoutPadding().encodeToString(foreign) + "\nbroken line here\n");
        FastPass.load(dir.toFile());
        assertEquals(Map.of("Alex", "10.3.0", "Steve", FastPass.PENDING_KEY), FastPass.getVerified());
        FastPass.getVerified().clear();
    }

    @Test
    void encryptionTokensAreSingleAndTamperProof() throws Exception {
        // No space keeps the token one field of a name-token line. Changing the first character
        // alters the IV, so the tag check fails; switching between A and B makes sure the
        // character really differs.
        String token = EncryptionUtils.encrypt("10.4.0");
        assertFalse(token.contains(" "));
        assertEquals("10.4.0", EncryptionUtils.decrypt(token));
        char[] chars = token.toCharArray();
        chars[0] = chars[0] == 'A' ? 'B' : 'A';
        assertThrows(Exception.class, () -> EncryptionUtils.decrypt(new String(chars)));
    }
}
