/*
 * Wraps one Retrofit Observable and routes its outcome to a callback: request() and subscribe()
 * handle Observable<Response<T>>, while download() handles Observable<ResponseBody> and writes it
 * to disk. Every entry point first runs canRequest, which stores the callback that handleResponse
 * and handleError later use, so those two depend on it having run. Network work is subscribed on
 * Schedulers.io() and results arrive on the Android main thread, except for synchronous downloads.
 * request() and parseResponse report responses and errors to HttpSettings, and failures feed a
 * class-wide error counter that can switch on HttpDnsHelper.
 */
package com.norvarel.framework.http;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.norvarel.framework.core.common.App;
import com.norvarel.framework.core.log.Logger;
import com.norvarel.framework.core.utils.FileUtil;
import com.norvarel.framework.core.utils.JSONUtils;
import com.norvarel.framework.http.basic.DownloadWriter;
import com.norvarel.framework.http.basic.HttpSettings;
import com.norvarel.framework.http.basic.NetworkChecker;
import com.norvarel.framework.http.callback.DownloadCallback;
import com.norvarel.framework.http.callback.RequestCallback;
import com.norvarel.framework.http.callback.ResponseCallback;
import com.norvarel.framework.http.dns.HttpDnsHelper;
import com.norvarel.framework.http.download.RetryPolicy;
import com.norvarel.framework.http.model.APIStatus;
import com.norvarel.framework.http.model.DownloadTask;
import com.norvarel.framework.http.model.JFError;
import com.norvarel.framework.http.model.ResponseEvent;
import com.trello.rxlifecycle2.LifecycleProvider;
import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.trello.rxlifecycle2.android.FragmentEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.Response;

public class HttpRequest<T> {
    private RequestCallback callback;

    /**
     * 请求发起的context
     */
    private LifecycleProvider context;

    /**
     * Only one of these two is set per instance: the two-argument constructor fills
     * responseObservable, the three-argument one fills bodyObservable.
     */
    private Observable<Response<T>> responseObservable;
    private Observable<ResponseBody> bodyObservable;

    private DisposableObserver observer;

    private HttpSettings settings;

    /**
     * Static, so failures from every HttpRequest add up; handleError is the only place it changes
     * in this class, and it is not reset here.
     */
    private static int errorCount;

    /**
     * Carries no observable or context; used for parseResponse on the synchronous path.
     */
    public HttpRequest() {
        this.settings = HttpSettings.getInstance();
    }

    public HttpRequest(RequestUtils.Builder builder, Observable<Response<T>> responseObservable) {
        this.settings = HttpSettings.getInstance();
        this.context = builder.context;
        this.responseObservable = responseObservable;
    }

    public HttpRequest(RequestUtils.Builder builder, Observable<ResponseBody> responseObservable, boolean muti) {
        this.settings = HttpSettings.getInstance();
        this.context = builder.context;
        this.bodyObservable = responseObservable;
    }

    public HttpRequest request(final RequestCallback callback) {
        // A failed check returns null without subscribing, so callers chaining on the result must
        // handle null.
        if (!canRequest(callback)) {
            return null;
        }

        // With a lifecycle the callback stops being called once the owner is destroyed; without
        // one it can fire after the screen is gone.
        LifecycleTransformer<Response<T>> lifecycle = this.getLifecycle();

        if (lifecycle != null) {
            subscribeWithLifecycle(lifecycle);
        } else {
            subscribeSimple();
        }

        return this;
    }

    /**
     * 解析同步请求的响应，失败时通过 callback 回调
     */
    public <T> T parseResponse(Response<String> response, Class<T> clazz, RequestCallback callback) {
        // Outcomes, traced: a 2xx body that JSONUtils parses is returned; an empty body gives
        // failed(code); a 2xx body that parses to null gives failed(code); a 404 with error text
        // gives failed(404, text). Each failure also reports a JFError, and any exception thrown
        // inside is printed and swallowed, returning null with no callback.
        try {
            settings.reportResponse(new ResponseEvent(response));
            int code = response.code();
            String body = response.isSuccessful() ? response.body() : errorBody(response);

            if (TextUtils.isEmpty(body)) {
                settings.reportError(new JFError(response));
                callback.onFailed(APIStatus.failed(code));
                return null;
            }

            if (response.isSuccessful()) {
                T data = JSONUtils.fromJson(body, clazz);
                if (data == null) {
                    settings.reportError(new JFError(response));
                    callback.onFailed(APIStatus.failed(code));
                    return null;
                }

                return data;
            } else {
                settings.reportError(new JFError(response));
                callback.onFailed(APIStatus.failed(code, body));
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 下载文件
     */
    public HttpRequest download(DownloadTask task, DownloadCallback callback) {
        if (!canRequest(callback)) {
            return null;
        }

        this.observer = new DisposableObserver<DownloadTask>() {

            @Override
            public void onNext(DownloadTask value) {
                // The temp file is copied to savePath and then deleted together with the cache
                // file in finally, whether the copy worked or not; a copy failure reports -10000.
                File file = new File(value.tempPath);
                File targetFile = new File(value.cachePath);
                try {
                    FileUtil.copyFile(file, new File(value.savePath));
                    Logger.log("onSuccess.");
                    callback.onSuccess(value);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailed(new APIStatus<>(-10000, e));
                } finally {
                    FileUtil.deleteFile(file);
                    FileUtil.deleteFile(targetFile);
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.log("onError." + e.getMessage());
                callback.onFailed(new APIStatus<>(-10000, e));
            }

            @Override
            public void onComplete() {
                Logger.log("onComplete.");
                callback.onCompleted();
            }
        };

        // No scheduler is applied in this branch, so writing and the observer run on whichever
        // thread the source emits on.
        if (task.synchronous) { // 在当前线程执行下载
            // retryWhen sits before map, so RetryPolicy resubscribes only the network source; a
            // write error thrown in map skips it and goes straight to onError.
            bodyObservable
                    .retryWhen(new RetryPolicy())
                    .map(new Function<ResponseBody, DownloadTask>() {
                        @Override
                        public DownloadTask apply(ResponseBody responseBody) throws Exception {
                            try {
                                DownloadWriter.write(responseBody, new File(task.tempPath), task);
                            } catch (IOException e) {
                                Logger.logError(e.toString());
                                // Rethrowing as a plain Exception keeps only the message; onError
                                // then reports it with code -10000.
                                throw new Exception(e.getMessage());
                            }
                            return task;
                        }
                    })
                    .subscribe(observer);
        } else {
            // Subscription and writing use Schedulers.io(); only the observer runs on the main
            // thread.
            bodyObservable.subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .retryWhen(new RetryPolicy())
                    .observeOn(Schedulers.io())
                    .map(new Function<ResponseBody, DownloadTask>() {
                        @Override
                        public DownloadTask apply(ResponseBody responseBody) throws Exception {
                            try {
                                DownloadWriter.write(responseBody, new File(task.tempPath), task);
                            } catch (IOException e) {
                                Logger.logError(e.toString());
                                throw new Exception(e.getMessage());
                            }
                            return task;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }

        return this;
    }

    /**
     * 注册订阅者
     */
    public HttpRequest subscribe(final ResponseCallback callback) {
        // Not bound to any lifecycle. A non-2xx status fails with its error body, and errors carry
        // only their message.
        if (!canRequest(callback)) {
            return null;
        }

        this.observer = new DisposableObserver<Response<T>>() {
            @Override
            public void onNext(Response<T> value) {
                if (value.isSuccessful()) {
                    callback.onSuccess(value.body());
                } else {
                    callback.onFailed(APIStatus.failed(value.code(), errorBody(value)));
                }
            }

            @Override
            public void onError(Throwable e) {
                callback.onFailed(new APIStatus<>(-10000, e.getMessage()));
            }

            @Override
            public void onComplete() {
                callback.onCompleted();
            }
        };

        // Unlike request(), neither reportResponse nor reportError is called on this path.
        this.responseObservable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);

        return this;
    }

    private void subscribeWithLifecycle(LifecycleTransformer<Response<T>> lifecycle) {
        // onComplete is empty, so a RequestCallback hears nothing when the stream ends, including
        // when the lifecycle binding cuts it at destruction.
        this.observer = new DisposableObserver<Response<T>>() {
            @Override
            public void onError(Throwable e) {
                HttpRequest.this.handleError(e);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(Response<T> value) {
                HttpRequest.this.handleResponse(value);
            }
        };


        // The lifecycle transformer is applied after observeOn, so it filters what reaches the
        // main-thread observer.
        this.responseObservable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(lifecycle)
                .subscribe(observer);
    }

    private void subscribeSimple() {
        // Same observer as subscribeWithLifecycle, used when getLifecycle() yields null.
        this.observer = new DisposableObserver<Response<T>>() {
            @Override
            public void onError(Throwable e) {
                HttpRequest.this.handleError(e);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(Response<T> t) {
                HttpRequest.this.handleResponse(t);
            }
        };

        this.responseObservable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    private boolean canRequest(RequestCallback callback) {
        // The callback is stored before the check, so it is set even when the request is refused.
        this.callback = callback;

        return NetworkChecker.check(this.context, this.callback);
    }

    public void handleError(Throwable e) {
        e.printStackTrace();
        // Example: with httpDnsEnabled, the fifth error counted across all requests starts
        // HttpDnsHelper with the application from App.get(), and isStarted() keeps later errors
        // from starting it again.
        errorCount++;

        if (settings.httpDnsEnabled) {
            HttpDnsHelper httpDnsHelper
                    = HttpDnsHelper.getInstance(App.get());

            if (errorCount >= 5) {
                if (!httpDnsHelper.isStarted()) {
                    httpDnsHelper.start(App.get());
                }
            }
        }

        // Defaults to 500 with the message; a retrofit HttpException supplies its real status
        // code, so a 403 yields code 403.
        APIStatus status = new APIStatus<>(500, e.getMessage());
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            status = new APIStatus<>(httpException.code(), httpException.getMessage());
        }
        callback.onFailed(status);
    }


    /**
     * 处理响应内容
     */
    public boolean handleResponse(Response<T> value) {
        // On error the data is the error-body text; the unchecked cast does not convert it, so it
        // stays a String at runtime. Example: a 500 with text oops gives onFailed(failed(500,
        // oops)) and returns true; a 2xx String body goes to onSuccess, another body type to
        // onResponse; only a missing body returns false.
        settings.reportResponse(new ResponseEvent(value));
        int code = value.code();
        T data = value.isSuccessful() ? value.body() : (T) errorBody(value);

        if (data == null) {
            settings.reportError(new JFError(value));
            callback.onFailed(APIStatus.failed(code));
            return false;
        }

        if (value.isSuccessful()) {
            if (data instanceof String) {
                callback.onSuccess(data);
            } else {
                callback.onResponse(data);
            }
        } else {
            settings.reportError(new JFError(value));
            callback.onFailed(APIStatus.failed(code, data));
        }

        return true;
    }

    /** Retrofit keeps a non-2xx body in errorBody(); null when it can't be read. */
    private static String errorBody(Response<?> response) {
        try {
            // string() reads the whole body and closes it, so the error text can be obtained only
            // once per response.
            return response.errorBody().string();
        } catch (IOException e) {
            return null;
        }
    }

    private LifecycleTransformer<Response<T>> getLifecycle() {
        // Activity contexts end at DESTROY, Fragment ones at DESTROY_VIEW; any other provider, or
        // a null context, gets no binding.
        return context instanceof Activity ? context.bindUntilEvent(ActivityEvent.DESTROY) : context instanceof Fragment ? context.bindUntilEvent(FragmentEvent.DESTROY_VIEW) : null;
    }
}
