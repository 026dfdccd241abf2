package fr.galvirio.flegtWatch.app.utils.net;

import android.content.Context;

import fr.galvirio.flegtWatch.app.utils.Tools;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class MyRetrofit {


    private static MyRetrofit instance = null;
    private final int cacheSize = 100 * 1024 * 1024;// 100 MB
    private Retrofit retrofit;
    private final WeakReference<Context> context;//we want to avoid memory leak
    private SharedPreferencesManager manager;

    private MyRetrofit(Context context, SharedPreferencesManager manager) {
        this.manager = manager;
        this.context = new WeakReference<>(context);

        // CACHE
        ConnectionPool connectionPool = new ConnectionPool();
        Cache cache = new Cache(context.getCacheDir(), cacheSize);

        // DEFINE INTERCTPTOR FOR COOKIES
        FWInterceptor interceptor = new FWInterceptor();

        // SET OKHTTPCLIENT
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .cache(cache)
                .connectionPool(connectionPool)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true);

        OkHttpClient okHttpClient = builder.build();


        // RETROFIT OBJECT
        retrofit = new Retrofit.Builder()
                .baseUrl("https://app-server.example/FlegtWatch/")//must end by /
                .addConverterFactory(ScalarsConverterFactory.create())//convert string
                .addConverterFactory(GsonConverterFactory.create())//convert json to object
                .client(okHttpClient)
                .build();
    }

    /**
     * Get the an instance of MyRetrofit
     * @param context the context
     * @param manager SharedPreferencesManager
     * @return instance of MyRetrofit
     */
    public static MyRetrofit getInstance(Context context, SharedPreferencesManager manager) {
        if (instance == null) {
            instance = new MyRetrofit(context, manager);
        }
        return instance;
    }

    /**
     * Set up a Retrofit service interface.
     *
     * @param service Retrofit service interface.
     * @return A service instance for a specific service interface.
     */
    public <T> T create(final Class<T> service) {
        return retrofit.create(service);
    }

    private class FWInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            String cookie = manager.getCookie();
            Request.Builder builder = chain.request().newBuilder();
            if (cookie != null) {
                builder.addHeader("Cookie", cookie);
            }
            if (context.get() != null && !Tools.isInternetConnected(context.get())) {// no network
                builder.cacheControl(CacheControl.FORCE_CACHE);
            }

            return chain.proceed(builder.build());
        }
    }

    /**
     * Check the http response code status
     *
     * @param code http response code
     * @return True is the code is in [200:399], False otherwise
     */
    public static boolean isResponseOk(int code) {
        return code >= 200 && code < 400;
    }


}
