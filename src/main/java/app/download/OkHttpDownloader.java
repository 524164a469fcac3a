package app.download;

import android.net.Uri;

import b.h.a.j;
import b.h.a.q;

import e.b0;
import e.c0;
import e.d_2;
import e.e_2;
import e.w;
import e.z;

import java.io.IOException;

public final class OkHttpDownloader implements j {
	private final e_2.a_2 client;

	public OkHttpDownloader(w client) {
		this.client = client;
		client.b();
	}


	@Override
	public a_2 a(Uri uri, int networkPolicy) throws IOException {
		// Translate the network policy into a cache control, if any
		d_2 cacheControl = null;
		// A policy of 0 leaves cacheControl null, so the request is built without one.
		if (networkPolicy != 0) {
			if (q.a(networkPolicy)) {
				cacheControl = d_2.m;
			} else {
				d_2.b_2 builder = new d_2.b_2();

				if (!q.b(networkPolicy)) {
					builder.b();
				}
				if (!q.c(networkPolicy)) {
					builder.c();
				}

				cacheControl = builder.a();
			}
		}

		z.b_2 builder = new z.b_2();
		builder.b(uri.toString());
		// Only a non-null cacheControl is attached. Passing null here is never attempted.
		if (cacheControl != null) {
			builder.a(cacheControl);
		}

		b0 response = client.a(builder.a()).l();
		int responseCode = response.o();
		// Every code of 300 or above is treated as a failure, so any 3xx response that gets this
		// far throws too.
		if (responseCode >= 300) {
			// The body is closed before throwing because it is never handed to the caller on this
			// path.
			response.k().close();
			throw new b_2(responseCode + " " + response.u(), networkPolicy, responseCode);
		}

		boolean fromCache = response.n() != null;

		c0 responseBody = response.k();
		return new a_2(responseBody.k(), fromCache, responseBody.n());
	}
}
