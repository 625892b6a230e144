/*
 * Stand-in for the client of the push / instance-id service that registers this device. That
 * service can't be had here, so every fetch reports through its callback that the service is not
 * available, and SplashActivity saves nothing.
 */
package lib.device.info.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class DeviceInfoClient {

    /** What the service reports for this device. */
    public static class Info {
        public String token;
        public String instanceId;
        public String appId;
        public String sender;
        private String apiKey;

        public String getApiKey() {
            return apiKey;
        }
    }

    public interface Callback {
        void onResult(Info info, Exception e);
    }

    private static DeviceInfoClient instance;

    private DeviceInfoClient() {
    }

    public static synchronized DeviceInfoClient getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfoClient();
        }
        return instance;
    }

    /** Answers later on the main thread, as the service would: with no info and the reason. */
    public void fetch(Callback callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onResult(null, new IllegalStateException("The push service is not available")));
    }
}
