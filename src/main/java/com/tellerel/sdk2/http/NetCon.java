/*
 * Builds a Retrofit service that streams files from the backend host, with RxJava 2 Observables as
 * the call type.
 */
package com.tellerel.sdk2.http;

import com.tellerel.sdk2.base.KyzhSpDatas;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class NetCon {

    public interface DownloadApi {
        @Streaming
        @GET
        Observable<ResponseBody> download(@Url String url);
    }

    public static DownloadApi HttpDownload() {
        // A new Retrofit is built on every call, and the appended slash is needed because Retrofit
        // rejects base URLs whose path does not end in '/'.
        return new Retrofit.Builder()
                .baseUrl(KyzhSpDatas.BASEURL + "/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(DownloadApi.class);
    }
}
