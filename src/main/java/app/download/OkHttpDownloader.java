/*
 * Serves Picasso image loads through an OkHttp client. load maps Picasso's network-policy bit
 * flags to an OkHttp cache directive, runs the request synchronously and wraps the body stream,
 * and shutdown closes the client's cache.
 */
package app.download;

import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import java.io.IOException;

public final class OkHttpDownloader implements Downloader {
	/**
	 * Kept only as a call factory, since load needs nothing beyond newCall.
	 */
	private final Call.Factory client;
	/**
	 * Null when the client was built without a cache, which shutdown checks.
	 */
	private final Cache cache;

	public OkHttpDownloader(OkHttpClient client) {
		this.client = client;
		this.cache = client.cache();
	}


	@Override
	public Response load(Uri uri, int networkPolicy) throws IOException {
		// Translate the network policy into a cache control, if any
		CacheControl cacheControl = null;
		// A policy of 0 sets no flags, so the request is sent with no cache directive and OkHttp's
		// normal caching applies.
		if (networkPolicy != 0) {
			if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
				// Offline-only takes precedence over the other flags; on a cache miss OkHttp
				// answers 504, which the check below turns into a ResponseException.
				cacheControl = CacheControl.FORCE_CACHE;
			} else {
				CacheControl.Builder builder = new CacheControl.Builder();

				if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
					builder.noCache();
				}
				if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
					builder.noStore();
				}

				cacheControl = builder.build();
			}
		}

		Request.Builder builder = new Request.Builder();
		builder.url(uri.toString());
		if (cacheControl != null) {
			builder.cacheControl(cacheControl);
		}

		okhttp3.Response response = client.newCall(builder.build()).execute();
		int responseCode = response.code();
		if (responseCode >= 300) {
			// Closes the body so the connection is released before the exception carrying the
			// status code is thrown.
			response.body().close();
			throw new ResponseException(responseCode + " " + response.message(), networkPolicy, responseCode);
		}

		// True when OkHttp answered at least partly from its cache, including a cached response
		// revalidated with the server.
		boolean fromCache = response.cacheResponse() != null;

		ResponseBody responseBody = response.body();
		// contentLength is -1 when the length is unknown; the stream stays open for the caller to
		// read and close.
		return new Response(responseBody.byteStream(), fromCache, responseBody.contentLength());
	}

	@Override
	public void shutdown() {
		if (cache != null) {
			try {
				// An IOException while closing is ignored, so shutdown never throws.
				cache.close();
			} catch (IOException ignored) {
			}
		}
	}
}
