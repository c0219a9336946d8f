/*
 * Unit tests, run under Robolectric to get an Android context, for a set of helper classes. They
 * cover a block cipher with hex helpers, bounded binary search and array sizing, and an
 * access-ordered cache. They also cover library version reporting assembled through a Firebase
 * component runtime, and a trust manager that falls back to certificates bundled with the app.
 * Each test builds its own objects. The only shared state is the application context, which the
 * version and trust tests use to reach the package name and raw resources.
 */
package app.util;

import android.app.Application;
import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.audit.AesCipher;
import app.security.FallbackTrustManager;
import app.version.LibraryInfo;
import app.version.LibraryInfoProvider;
import app.version.LibraryVersion;
import app.version.VersionComponents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /**
     * Robolectric's application, used as the Context the component runtime exposes and as the
     * source of bundled certificate resources.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void aesCipherDecryptsWhatItEncryptsPaddedToABlock() throws Exception {
        // An empty anonymous subclass, overriding nothing, is enough to get an instance to test.
        AesCipher cipher = new AesCipher() {
        };
        // Eight ASCII bytes encrypt to one 16-byte block, so short input is padded up to the block
        // size.
        byte[] secret = cipher.encrypt("stock 42");
        assertEquals(16, secret.length);
        // Decryption takes hex text, not bytes, so the cipher output goes through bytesToHex
        // first; the padding comes back as eight trailing spaces, since 8 + 8 = 16.
        assertEquals("stock 42        ", new String(cipher.decrypt(AesCipher.bytesToHex(secret)), StandardCharsets.US_ASCII));
        // Input that is already 16 bytes long still gains a second block: 16 bytes in, 32 out.
        assertEquals(32, cipher.encrypt("0123456789abcdef").length);
        // padded by bytes: five Cyrillic letters are ten bytes
        assertEquals("склад      ", new String(cipher.decrypt(AesCipher.bytesToHex(cipher.encrypt("склад"))), StandardCharsets.UTF_8));
        // Hex parsing accepts upper case, while bytesToHex writes lower case.
        assertEquals("00ff10", AesCipher.bytesToHex(AesCipher.hexToBytes("00FF10")));
        // An odd number of hex digits gives null rather than an exception.
        assertEquals(null, AesCipher.hexToBytes("0"));
        // Empty input is refused in both directions.
        assertThrows(Exception.class, () -> cipher.encrypt(""));
        assertThrows(Exception.class, () -> cipher.decrypt(""));
    }

    @Test
    public void arrayUtilsSearchWithinUntilAndRoundSizes() {
        // Each search looks only at the first that-many elements and returns the index on a hit,
        // or minus the insertion point minus one on a miss.
        int[] ints = {1, 3, 5, 7};
        assertEquals(1, ArrayUtils.binarySearchInts(ints, 3, 3));
        // Within {1, 3, 5}, 4 would go at index 2, so the result is -2 - 1 = -3.
        assertEquals(-3, ArrayUtils.binarySearchInts(ints, 3, 4));
        // 7 lies beyond the searched prefix {1, 3, 5}, so its insertion point is 3 and the result
        // is -4, even though the full array holds 7.
        assertEquals(-4, ArrayUtils.binarySearchInts(ints, 3, 7));
        // A zero length searches nothing: insertion point 0, result -1.
        assertEquals(-1, ArrayUtils.binarySearchInts(ints, 0, 1));
        assertEquals(2, ArrayUtils.binarySearchLongs(new long[]{2, 4, 6}, 3, 6));
        // 1 would go before 2 at index 0, so the result is -1.
        assertEquals(-1, ArrayUtils.binarySearchLongs(new long[]{2, 4, 6}, 3, 1));
        // The expected sizes fit powers of two minus 12: 20 is 32 - 12 and stays, while 21 rounds
        // up to 64 - 12 = 52.
        assertEquals(20, ArrayUtils.idealByteArraySize(20));
        assertEquals(52, ArrayUtils.idealByteArraySize(21));
        // Six ints are 24 bytes, which round up to 52 bytes, or 13 ints.
        assertEquals(13, ArrayUtils.idealIntArraySize(6));
        // A size too large to round up is returned unchanged instead of overflowing.
        assertEquals(Integer.MAX_VALUE, ArrayUtils.idealByteArraySize(Integer.MAX_VALUE));
        // contentEquals returns false, not an exception, when one side is null.
        assertTrue(ArrayUtils.contentEquals("a", "a"));
        assertFalse(ArrayUtils.contentEquals("a", null));
        assertThrows(NullPointerException.class, () -> ArrayUtils.binarySearchInts(null, 0, 1));
    }

    @Test
    public void lruCacheKeepsAccessOrder() {
        // Only three entries are stored, so this checks ordering, not eviction.
        LruCache cache = new LruCache(4, 0.75f);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);
        // Reading a moves it to the most recent end, turning a, b, c into b, c, a.
        assertEquals(1, cache.get("a"));
        // remove returns the removed value and leaves c, a.
        assertEquals(2, cache.remove("b"));
        List<Object> keys = new ArrayList<>();
        for (Object entry : cache.getEntries()) {
            keys.add(((Map.Entry) entry).getKey());
        }
        // getEntries yields entries from least to most recently used.
        assertEquals(Arrays.asList("c", "a"), keys);
        // Null values are refused.
        assertThrows(NullPointerException.class, () -> cache.put("d", null));
    }

    @Test
    public void versionComponentsAreDescribedAsNameVersionPairs() {
        // The runtime runs work on the calling thread and gets no registrars. The components are
        // passed in directly: the Context instance, a fixed library version, one whose version is
        // read from the Context, and the provider that gathers them into a LibraryInfo.
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(context, Context.class),
                VersionComponents.forLibrary("app", "1.0"),
                VersionComponents.forLibraryWithExtractor("host", o -> ((Context) o).getPackageName()),
                LibraryInfoProvider.component());
        // describe joins name/version pairs with spaces in no fixed order, so the pairs are sorted
        // before comparing.
        List<String> pairs = Arrays.asList(runtime.get(LibraryInfo.class).describe().split(" "));
        Collections.sort(pairs);
        // The extractor-based entry reports the app's package name as its version.
        assertEquals(Arrays.asList("app/1.0", "host/ixneza.revisor.free"), pairs);
        // LibraryVersion reports the Kotlin runtime's version string.
        assertEquals(kotlin.KotlinVersion.CURRENT.toString(), LibraryVersion.getVersion());
    }

    /**
     * Parses a single PEM-encoded X.509 certificate from ASCII text.
     */
    private static X509Certificate certificate(String pem) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void trustFallsBackToTheBundledCertificatesAndFailsWhenBothRefuse() throws Exception {
        // Built from the app's bundled certificate resources, it accepts exactly two issuers.
        X509TrustManager bundled = FallbackTrustManager.buildCertificateTrustManager(context);
        assertEquals(2, bundled.getAcceptedIssuers().length);
        // Read from a raw resource file by a path relative to the module directory the tests run
        // from; the chain check below passes only because the bundled manager accepts this
        // certificate.
        X509Certificate placeholder = certificate(new String(
                java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/raw/letsencryptr3.pem")), StandardCharsets.US_ASCII));
        // A default manager that rejects every server chain, which forces the fallback path.
        X509TrustManager refusing = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("default refuses");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        FallbackTrustManager trust = new FallbackTrustManager(refusing, bundled);
        // No exception is thrown: the first manager refuses and the bundled one accepts.
        trust.checkServerTrusted(new X509Certificate[]{placeholder}, "RSA");
        // An inline certificate that neither manager trusts.
        X509Certificate untrusted = certificate("-----BEGIN CERTIFICATE-----\nMIIBhzCCAS2gAwIBAgIUZIHhN0AhIgVel/Yut8y5+5xOrK0wCgYIKoZIzj0EAwIw\nGTEXMBUGA1UEAwwOdW50cnVzdGVkIHRlc3QwHhcNMjYxMjE2MTcxMzM5WhcNMzYx\nMjEzMTcxMzM5WjAZMRcwFQYDVQQDDA51bnRydXN0ZWQgdGVzdDBZMBMGByqGSM49\nAgEGCCqGSM49AwEHA0IABAOT2QaRx+0SM8jwC2DgBajGUi5+jpBC+Qm4cjjusanz\nK0zoyxShRUc4pOOLLBRFcjGeYpaMXSabHA1V6Vgb7RKjUzBRMB0GA1UdDgQWBBTT\nD4vbvwcChJ6qfxKmSwwHidqoWzAfBgNVHSMEGDAWgBTTD4vbvwcChJ6qfxKmSwwH\nidqoWzAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIQCsCEd9c2hI\n+dWzNqR2bn4pS9ZGOHJvQMas0ZMVlT98dQIgd1rG08Tu0+QjDwgpZlmfvgmYtCkA\nOq/NQnshgX6X+Ws=\n-----END CERTIFICATE-----");
        CertificateException refused = assertThrows(CertificateException.class,
                () -> trust.checkServerTrusted(new X509Certificate[]{untrusted}, "ECDHE_ECDSA"));
        // The exception that escapes is not the first manager's, so the failure reported comes
        // from the fallback check.
        assertFalse("default refuses".equals(refused.getMessage()));
        // The accepted issuers here match the first manager's empty list, not the bundled two.
        assertArrayEquals(new X509Certificate[0], trust.getAcceptedIssuers());
        // A socket factory can be created from the context alone.
        assertNotNull(FallbackTrustManager.createSslSocketFactory(context));
    }
}
