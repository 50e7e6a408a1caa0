/*
 * Builds Retrofit instances for a fixed base URL whose HTTP client pins the server through
 * FingerprintManager over a TLS 1.2 context. The state is static and shared, so setFingerprint and
 * setTimeoutLimitInSeconds must be called before getClient. Each getClient call builds a fresh
 * OkHttpClient from their current values. It also creates a new FingerprintManager, which replaces
 * the one that getFingerprintManager returns.
 */
package com.pelnetix.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import org.json.JSONArray;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    private static Retrofit retrofit = null;
    private static final String BASE_URL = "https://api.vendor.example/";
    /**
     * A single builder is reused: each getClient call sets a new client on it and builds from it.
     */
    private static Retrofit.Builder builder = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create());
    private static JSONArray FINGERPRINT;
    private static int timeoutLimitInSeconds = 10;
    private static FingerprintManager fingerprintManager;

    private static OkHttpClient getNewHttpClient() {
        OkHttpClient.Builder client =
                new OkHttpClient.Builder()
                        .followRedirects(true)
                        .followSslRedirects(true)
                        .retryOnConnectionFailure(true)
                        .cache(null)
                        .connectTimeout(timeoutLimitInSeconds, TimeUnit.SECONDS)
                        .writeTimeout(timeoutLimitInSeconds, TimeUnit.SECONDS)
                        .readTimeout(timeoutLimitInSeconds, TimeUnit.SECONDS);
        enableTls12OnPreLollipop(client);

        return client.build();
    }

    private static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        FingerprintManager trustManager;
        TrustManager[] trustManagers;

        trustManager = new FingerprintManager(FINGERPRINT);
        trustManagers = new TrustManager[]{trustManager};
        // Kept so that callers can ask, after a failed request, whether pinning rejected it; it
        // refers to the manager of the latest client.
        fingerprintManager = trustManager;

        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagers, null);
            client.sslSocketFactory(new Tls12SocketFactory(sslContext.getSocketFactory()));


            // Connection specs are tried in order: TLS 1.2 with modern ciphers first, then the
            // compatible TLS set, then plain HTTP.
            ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build();

            List<ConnectionSpec> specs = new ArrayList<>();
            specs.add(cs);
            specs.add(ConnectionSpec.COMPATIBLE_TLS);
            specs.add(ConnectionSpec.CLEARTEXT);
            client.connectionSpecs(specs);
        } catch (Exception exc) {
            // No client is built without the pinned socket factory and its TLS settings.
            throw new IllegalStateException("Cannot install the pinned TLS socket factory", exc);
        }

        return client;
    }

    public static Retrofit getClient() {
        builder.client(getNewHttpClient());
        retrofit = builder.build();
        return retrofit;
    }

    public static void setFingerprint(JSONArray fingerprintArray) {
        FINGERPRINT = fingerprintArray;
    }

    public static void setTimeoutLimitInSeconds(int seconds) {
        timeoutLimitInSeconds = seconds;
    }

    /**
     * Null until getClient has run once.
     */
    public static FingerprintManager getFingerprintManager() {
        return fingerprintManager;
    }
}
