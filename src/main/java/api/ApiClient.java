/*
 * Builds Retrofit SchoolApiService instances over OkHttp clients, with one shared ApiClient
 * reached through getInstance. The constructor prepares a TLS 1.2 connection spec limited to three
 * AES-128-GCM cipher suites. createService puts that spec into a client that stamps an APP header
 * on each request and gives up on reads after 15 seconds, then keeps the resulting service so
 * getService can return it on later calls. createServiceWithoutCache builds its own client with no
 * read timeout and no header, and returns a service it does not keep.
 */
package api;

import android.os.Build;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

import retrofit2.Retrofit;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class ApiClient {

    /**
     * Built once per ApiClient and reused by every client that createService builds.
     */
    private ConnectionSpec connectionSpec;

    /**
     * Created lazily by getInstance; nothing here clears it, so the first instance is kept from
     * then on.
     */
    private static ApiClient instance;

    /**
     * Null until createService runs; each createService call replaces it.
     */
    private SchoolApiService service;

    public ApiClient() {
        ConnectionSpec.Builder specBuilder = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);
        specBuilder.tlsVersions(new TlsVersion[]{TlsVersion.TLS_1_2});
        specBuilder.cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256);
        connectionSpec = specBuilder.build();
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Builds a new OkHttpClient and Retrofit on every call and stores the new service, replacing
     * any earlier one; getService is the way to reuse it.
     */
    public SchoolApiService createService() {
        OkHttpClient okHttpClient;
        // The TLS 1.2 connection spec is only applied from Lollipop on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    // Sets the APP header on every outgoing request, replacing any existing value,
                    // before passing the request down the chain.
                    Request request = chain.request().newBuilder().header("APP", "com.example.app").build();
                    return chain.proceed(request);
                }
            });
            clientBuilder.connectionSpecs(Collections.singletonList(connectionSpec));
            // A read that stalls for 15 seconds raises SocketTimeoutException, the case
            // ApiCallback retries.
            clientBuilder.readTimeout(15, TimeUnit.SECONDS);
            okHttpClient = clientBuilder.build();
        } else {
            // Below Lollipop the builder keeps OkHttp's default connection specs.
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request request = chain.request().newBuilder().header("APP", "com.example.app").build();
                    return chain.proceed(request);
                }
            });
            clientBuilder.readTimeout(15, TimeUnit.SECONDS);
            okHttpClient = clientBuilder.build();
        }

        Retrofit.Builder builder = new Retrofit.Builder();
        // The base URL can be overridden through the api.base.url system property; otherwise the
        // default address is used.
        builder.baseUrl(System.getProperty("api.base.url", "https://api.service.example"));
        builder.client(okHttpClient);
        service = builder.build().create(SchoolApiService.class);
        return service;
    }

    /**
     * Returns the stored service, building it only when none has been created yet.
     */
    public SchoolApiService getService() {
        if (service == null) {
            return createService();
        } else {
            return service;
        }
    }

    /**
     * Builds its spec locally rather than reading the field, and adds no interceptor, so these
     * requests carry no APP header.
     */
    public SchoolApiService createServiceWithoutCache() {
        ConnectionSpec.Builder specBuilder = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);
        specBuilder.tlsVersions(new TlsVersion[]{TlsVersion.TLS_1_2});
        specBuilder.cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256);
        ConnectionSpec spec = specBuilder.build();
        OkHttpClient okHttpClient;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectionSpecs(Collections.singletonList(spec));
            // A read timeout of 0 means OkHttp never times out reads, so slow reads here never
            // produce the timeout that ApiCallback retries.
            clientBuilder.readTimeout(0, TimeUnit.SECONDS);
            okHttpClient = clientBuilder.build();
        } else {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.readTimeout(0, TimeUnit.SECONDS);
            okHttpClient = clientBuilder.build();
        }
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(System.getProperty("api.base.url", "https://api.service.example"));
        builder.client(okHttpClient);
        // The service is returned without being stored, so each call yields a new client and
        // service.
        return builder.build().create(SchoolApiService.class);
    }
}
