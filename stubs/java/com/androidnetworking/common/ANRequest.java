/*
 * Unlike Fast Android Networking, which orders its queue by the priority a builder sets, this stub
 * stores the priority but never reads it. Every request goes straight to one shared pool of daemon
 * threads, which grows as needed.
 */
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Fast Android Networking's ANRequest (com.amitshekhar.android:android-networking,
 * not served here). It does the real HTTP through OkHttp 3, with the builder's client: a GET with
 * query parameters, or a POST with form body parameters, plus headers, User-Agent and tag. Each
 * getAs... call sends the request on a background thread and tells its listener on the main
 * thread: the reply read as JSON, Bitmap or text; or an ANError with the HTTP status for a reply
 * of 400 or more, or code 0 when the connection fails or the reply cannot be read.
 */
public class ANRequest {
    private static final OkHttpClient DEFAULT_CLIENT = new OkHttpClient();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ANRequest");
        thread.setDaemon(true);
        return thread;
    });

    private final String method;
    private final String url;
    private final OkHttpClient client;
    private final String userAgent;
    private final Map<String, String> headers;
    private final Map<String, String> queryParameters;
    private final Map<String, String> bodyParameters;
    private final Object tag;
    private final Priority priority;

    private ANRequest(String method, String url, OkHttpClient client, String userAgent, Map<String, String> headers,
                      Map<String, String> queryParameters, Map<String, String> bodyParameters, Object tag, Priority priority) {
        this.method = method;
        this.url = url;
        this.client = client != null ? client : DEFAULT_CLIENT;
        this.userAgent = userAgent;
        this.headers = headers;
        this.queryParameters = queryParameters;
        this.bodyParameters = bodyParameters;
        this.tag = tag;
        this.priority = priority;
    }

    /** Reads a reply body; throws ANError with code 0 and "parseError" when it cannot. */
    private interface Parser<R> {
        R parse(Response response) throws IOException, ANError;
    }

    /** Tells the listener of the parsed reply or of the error. */
    private interface Delivery<R> {
        void deliver(R response, ANError error);
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        execute(response -> {
            try {
                return new JSONObject(response.body().string());
            } catch (JSONException e) {
                throw new ANError(0, "parseError", e);
            }
        }, (response, error) -> {
            if (error != null) {
                listener.onError(error);
            } else {
                listener.onResponse(response);
            }
        });
    }

    public void getAsBitmap(BitmapRequestListener listener) {
        execute(response -> {
            byte[] bytes = response.body().bytes();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                throw new ANError(0, "parseError", null);
            }
            return bitmap;
        }, (response, error) -> {
            if (error != null) {
                listener.onError(error);
            } else {
                listener.onResponse(response);
            }
        });
    }

    public void getAsString(StringRequestListener listener) {
        execute(response -> response.body().string(), (response, error) -> {
            if (error != null) {
                listener.onError(error);
            } else {
                listener.onResponse(response);
            }
        });
    }

    private <R> void execute(Parser<R> parser, Delivery<R> delivery) {
        EXECUTOR.execute(() -> {
            R result = null;
            ANError error = null;
            try (Response response = client.newCall(buildRequest()).execute()) {
                if (response.code() >= 400) {
                    error = new ANError(response.code(), "responseFromServerError", null);
                } else {
                    result = parser.parse(response);
                }
            } catch (ANError e) {
                error = e;
            } catch (IOException | RuntimeException e) {
                error = new ANError(0, "connectionError", e);
            }
            R finalResult = result;
            ANError finalError = error;
            new Handler(Looper.getMainLooper()).post(() -> delivery.deliver(finalResult, finalError));
        });
    }

    private Request buildRequest() {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> parameter : queryParameters.entrySet()) {
            urlBuilder.addQueryParameter(parameter.getKey(), parameter.getValue());
        }
        Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build()).tag(tag);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            requestBuilder.addHeader(header.getKey(), header.getValue());
        }
        if (userAgent != null) {
            requestBuilder.header("User-Agent", userAgent);
        }
        if (method.equals("POST")) {
            FormBody.Builder body = new FormBody.Builder();
            for (Map.Entry<String, String> parameter : bodyParameters.entrySet()) {
                body.add(parameter.getKey(), parameter.getValue());
            }
            requestBuilder.post(body.build());
        }
        return requestBuilder.build();
    }

    /** The settings both builders share. */
    public abstract static class RequestBuilder<T> {
        private final String method;
        private final String url;
        private OkHttpClient client;
        private String userAgent;
        private final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> queryParameters = new LinkedHashMap<>();
        final Map<String, String> bodyParameters = new LinkedHashMap<>();
        private Object tag;
        private Priority priority = Priority.HIGH;

        RequestBuilder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        @SuppressWarnings("unchecked")
        T self() {
            return (T) this;
        }

        public T setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return self();
        }

        public T setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return self();
        }

        public T addHeaders(String key, String value) {
            headers.put(key, value);
            return self();
        }

        public T setTag(Object tag) {
            this.tag = tag;
            return self();
        }

        public T setPriority(Priority priority) {
            this.priority = priority;
            return self();
        }

        public ANRequest build() {
            return new ANRequest(method, url, client, userAgent, headers, queryParameters, bodyParameters, tag, priority);
        }
    }

    public static class GetRequestBuilder<T extends GetRequestBuilder> extends RequestBuilder<T> {
        public GetRequestBuilder(String url) {
            super("GET", url);
        }

        public T addQueryParameter(String key, String value) {
            queryParameters.put(key, value);
            return self();
        }
    }

    public static class PostRequestBuilder<T extends PostRequestBuilder> extends RequestBuilder<T> {
        public PostRequestBuilder(String url) {
            super("POST", url);
        }

        public T addBodyParameter(String key, String value) {
            bodyParameters.put(key, value);
            return self();
        }
    }
}
