/*
 * Holds the process-wide default OkHttpClient and derives from it clients that report transfer
 * progress to a RequestCallback. The download client wraps each response body in a counting
 * source, so bytes are counted as the caller reads them; the upload client wraps each request
 * body, so bytes are counted as OkHttp writes them. Both are built with newBuilder from the
 * default client and share its settings, so setDefaultClient must have been called before either
 * getter.
 */
package com.norvarel.framework.http.basic;

import com.norvarel.framework.http.callback.RequestCallback;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.ForwardingSource;
import okio.Okio;

public class ClientProvider {
    private static final ClientProvider instance = new ClientProvider();

    /**
     * Null until setDefaultClient, which RequestUtils.init calls.
     */
    private OkHttpClient defaultClient;

    public static ClientProvider getInstance() {
        return instance;
    }

    public OkHttpClient getDefaultClient() {
        return defaultClient;
    }

    public void setDefaultClient(OkHttpClient client) {
        this.defaultClient = client;
    }

    /** The default client, reporting response bytes read to callback.onProgress. */
    public OkHttpClient getDownloadClient(final RequestCallback callback) {
        // Added with addInterceptor, so it wraps the final response the call returns.
        return defaultClient.newBuilder().addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            final ResponseBody body = response.body();
            final BufferedSource source = Okio.buffer(new ForwardingSource(body.source()) {
                // Lives in the wrapping source, so each response keeps its own running total
                // starting at 0.
                long bytes;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // -1 marks the end of the body and is not added, so a 9-byte body ends with
                    // onProgress(9, 9) and no further report.
                    if (read != -1) {
                        bytes += read;
                        callback.onProgress(bytes, body.contentLength());
                    }
                    return read;
                }
            });
            // The new body keeps the original type and length but reads through the counting
            // source; progress is reported only as the caller consumes the body.
            return response.newBuilder().body(ResponseBody.create(body.contentType(), body.contentLength(), source)).build();
        }).build();
    }

    /** The default client, reporting request bytes written to callback.onProgress. */
    public OkHttpClient getUploadClient(final RequestCallback callback) {
        return defaultClient.newBuilder().addInterceptor(chain -> {
            final Request request = chain.request();
            final RequestBody body = request.body();
            // The method and headers are kept and only the body is swapped for a counting wrapper
            // that delegates to the original.
            return chain.proceed(request.newBuilder().method(request.method(), new RequestBody() {
                @Override
                public MediaType contentType() {
                    return body.contentType();
                }

                @Override
                public long contentLength() throws IOException {
                    return body.contentLength();
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // Read once before writing, so every report uses the same total; a 5-byte body
                    // gives 1..5 of 5 and ends at 5/5.
                    final long total = contentLength();
                    BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                        // A new counter per writeTo call, so a body written a second time counts
                        // again from 0.
                        long bytes;

                        @Override
                        public void write(Buffer source, long byteCount) throws IOException {
                            // Counted only after the write returns, so bytes from a failed write
                            // are not reported.
                            super.write(source, byteCount);
                            bytes += byteCount;
                            callback.onProgress(bytes, total);
                        }
                    });
                    body.writeTo(counting);
                    // The counting sink has its own buffer; without this flush the last bytes
                    // would stay in it, never reaching sink or the count.
                    counting.flush();
                }
            }).build());
        }).build();
    }
}
