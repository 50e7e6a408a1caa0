/*
 * Tests RetrofitClient's pinned HTTPS client against a MockWebServer that presents a freshly
 * generated certificate, and tests FingerprintManager directly on hand-built chains.
 * RetrofitClient is configured through static setters, so each test sets its fingerprint list, and
 * where needed a timeout, before calling getClient. setUp resets the timeout because that setting
 * outlives a test. Fingerprints are lowercase hex SHA-1 digests of a certificate's DER encoding,
 * as computed by sha1.
 */
package com.pelnetix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;

/** RetrofitClient against a local HTTPS server, and FingerprintManager's rules. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RetrofitClientTest {

    /**
     * One GET to the relative path "greeting", with its JSON body read into a string map.
     */
    interface Api {
        @GET("greeting")
        Call<Map<String, String>> greeting();
    }

    /**
     * As a JUnit rule the server is started before and shut down after every test.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();
    private HeldCertificate certificate;

    @Before
    public void setUp() {
        // The subject alternative name matches the server's host so hostname verification passes;
        // only the fingerprint decides trust.
        certificate = new HeldCertificate.Builder().addSubjectAlternativeName(server.getHostName()).build();
        // false means no proxy tunnel: the server speaks HTTPS directly.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        RetrofitClient.setTimeoutLimitInSeconds(10);
    }

    private static String sha1(HeldCertificate held) throws Exception {
        return ByteString.of(held.certificate().getEncoded()).sha1().hex();
    }

    private Api api(Retrofit retrofit) {
        // newBuilder keeps RetrofitClient's call factory and converters and changes only the base
        // URL to the mock server's root.
        return retrofit.newBuilder().baseUrl(server.url("/")).build().create(Api.class);
    }

    @Test
    public void callSucceedsOnlyWhenTheServerFingerprintIsConfigured() throws Exception {
        RetrofitClient.setFingerprint(new JSONArray().put(sha1(certificate)));
        Retrofit retrofit = RetrofitClient.getClient();
        // The client's first connection spec must allow TLS 1.2 and nothing else.
        ConnectionSpec tls12 = ((OkHttpClient) retrofit.callFactory()).connectionSpecs().get(0);
        assertEquals(Collections.singletonList(TlsVersion.TLS_1_2), tls12.tlsVersions());
        server.enqueue(new MockResponse().setBody("{\"hello\": \"world\"}"));
        assertEquals("world", api(retrofit).greeting().execute().body().get("hello"));

        // "00:11:22" matches no real certificate, so the next handshake must be refused.
        RetrofitClient.setFingerprint(new JSONArray().put("00:11:22"));
        try {
            api(RetrofitClient.getClient()).greeting().execute();
            fail();
        } catch (IOException e) {
            assertTrue(e.toString(), e instanceof SSLHandshakeException);
        }
        // Besides the exception, the manager records that no configured fingerprint matched.
        assertTrue(RetrofitClient.getFingerprintManager().isNoFingerprintMatch());
    }

    @Test
    public void timeoutBoundsACallToAServerThatDoesNotAnswer() throws Exception {
        RetrofitClient.setFingerprint(new JSONArray().put(sha1(certificate)));
        RetrofitClient.setTimeoutLimitInSeconds(1);
        // NO_RESPONSE keeps the connection open without ever answering, so only the read timeout
        // ends the call.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        long start = System.nanoTime();
        try {
            api(RetrofitClient.getClient()).greeting().execute();
            fail();
        } catch (SocketTimeoutException expected) {
            // 5 s in nanoseconds; with setUp's 10 s limit still in force the call would last about
            // 10 s and this assertion would fail.
            assertTrue(System.nanoTime() - start < 5_000_000_000L);
        }
    }

    /** Under Conscrypt, OkHttp cannot read the trust manager out of the wrapping socket factory. */
    @Test(expected = IllegalStateException.class)
    @ConscryptMode(ConscryptMode.Mode.ON)
    public void noClientIsBuiltWhenThePinnedSocketFactoryCannotBeInstalled() {
        // Any fingerprint will do; getClient must throw before any call is made.
        RetrofitClient.setFingerprint(new JSONArray().put("00:11:22"));
        RetrofitClient.getClient();
    }

    @Test
    public void fingerprintRulesForTheLeadingLinkedRunOfTheChain() throws Exception {
        // With path length 0, intermediate may sign leaf but nothing below it. unrelated is
        // self-signed and third in the chain, so the leading linked run is leaf then intermediate.
        HeldCertificate intermediate = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate leaf = new HeldCertificate.Builder().signedBy(intermediate).build();
        HeldCertificate unrelated = new HeldCertificate.Builder().build();
        X509Certificate[] chain = {leaf.certificate(), intermediate.certificate(), unrelated.certificate()};

        // Pinning the intermediate suffices; the leaf's own fingerprint need not be listed.
        new FingerprintManager(new JSONArray().put(sha1(intermediate))).checkServerTrusted(chain, "ECDHE_ECDSA");
        // unrelated is in the chain but outside the linked run, so pinning it must fail.
        FingerprintManager refusing = new FingerprintManager(new JSONArray().put(sha1(unrelated)));
        try {
            refusing.checkServerTrusted(chain, "ECDHE_ECDSA");
            fail();
        } catch (CertificateException expected) {
            assertTrue(refusing.isNoFingerprintMatch());
        }

        String hex = sha1(leaf);
        // Groups pairs of hex digits, e.g. "ab12cd" becomes "AB:12:CD"; the lookahead leaves no
        // separator after the last pair.
        String colons = hex.toUpperCase().replaceAll("(..)(?!$)", "$1:");
        String spaces = hex.replaceAll("(..)(?!$)", "$1 ");
        // The non-matching "0000" ahead of it does not matter: one matching entry is enough, and
        // case and colons are ignored.
        new FingerprintManager(new JSONArray().put("0000").put(colons)).checkServerTrusted(chain, "ECDHE_ECDSA");
        // Lowercase pairs separated by spaces, e.g. "ab 12 cd", are accepted too.
        new FingerprintManager(new JSONArray().put(spaces)).checkServerTrusted(chain, "ECDHE_ECDSA");
    }
}
