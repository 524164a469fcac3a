package api;

import android.os.Build;

import e.b0;
import e.e0;
import e.h;
import e.k;
import e.t;
import e.w;
import e.z;

import g.m;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class ApiClient {

    private k httpClient;

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ApiClient instance;

    private SchoolApiService service;

    public ApiClient() {
        k.b_2 specBuilder = new k.b_2(k.f);
        // Limits the connection spec to TLS 1.2, and the next line narrows it to three cipher
        // suites.
        specBuilder.a(new e0[]{e0.TLS_1_2});
        specBuilder.a(h.n, h.o, h.i);
        httpClient = specBuilder.a();
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Each call builds a new client and replaces the stored service, so callers that only need one
     * should use getService.
     */
    public SchoolApiService createService() {
        w okHttpClient;
        // The TLS 1.2 connection spec is only applied from Lollipop on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            w.b_2 clientBuilder = new w.b_2();
            clientBuilder.a(new t() {
                @Override
                public b0 a(t.a_2 chain) throws IOException {
                    // Every request sent through this client carries the header APP with the
                    // package name.
                    z request = chain.a().f().a("APP", "com.example.app").a();
                    return chain.a(request);
                }
            });
            // The restricted spec list is only set here. Below Lollipop the builder keeps its own
            // default specs.
            clientBuilder.a(Collections.singletonList(httpClient));
            // Uses 15 seconds, where createServiceWithoutCache passes 0.
            clientBuilder.a(15, TimeUnit.SECONDS);
            okHttpClient = clientBuilder.a();
        } else {
            w.b_2 clientBuilder = new w.b_2();
            clientBuilder.a(new t() {
                @Override
                public b0 a(t.a_2 chain) throws IOException {
                    z request = chain.a().f().a("APP", "com.example.app").a();
                    return chain.a(request);
                }
            });
            clientBuilder.a(15, TimeUnit.SECONDS);
            okHttpClient = clientBuilder.a();
        }

        m.b_2 builder = new m.b_2();
        builder.a("https://api.service.example");
        builder.a(okHttpClient);
        // Stored so that getService can return the same instance later.
        service = builder.a().a(SchoolApiService.class);
        return service;
    }

    public SchoolApiService getService() {
        // Builds the service only the first time. After that the stored instance is returned.
        if (service == null) {
            return createService();
        } else {
            return service;
        }
    }

    /**
     * Unlike createService, this adds no APP header and does not store the result. Every call
     * returns a new service.
     */
    public SchoolApiService createServiceWithoutCache() {
        k.b_2 specBuilder = new k.b_2(k.f);
        specBuilder.a(new e0[]{e0.TLS_1_2});
        specBuilder.a(h.n, h.o, h.i);
        k spec = specBuilder.a();
        w okHttpClient;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            w.b_2 clientBuilder = new w.b_2();
            clientBuilder.a(Collections.singletonList(spec));
            // The same builder method takes 0 here in place of 15.
            clientBuilder.a(0, TimeUnit.SECONDS);
            okHttpClient = clientBuilder.a();
        } else {
            w.b_2 clientBuilder = new w.b_2();
            clientBuilder.a(0, TimeUnit.SECONDS);
            okHttpClient = clientBuilder.a();
        }
        m.b_2 builder = new m.b_2();
        builder.a("https://api.service.example");
        builder.a(okHttpClient);
        return builder.a().a(SchoolApiService.class);
    }
}
