/*
 * Turns the error stream from retryWhen into retry signals, using one counter on the instance.
 */
package com.norvarel.framework.http.download;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

/**
 * For retryWhen: resubscribes at once after an error, at most MAX_RETRIES times, then lets the
 * error through.
 */
public class RetryPolicy implements Function<Observable<Throwable>, ObservableSource<?>> {
    private static final int MAX_RETRIES = 3;

    /**
     * Never reset, so one instance grants three retries over its whole life.
     */
    private int retries;

    @Override
    public ObservableSource<?> apply(Observable<Throwable> errors) {
        // Errors 1 to 3 are re-emitted as retry signals and the 4th is passed on, so a request
        // runs at most four times; four 500 responses in a row end in failure.
        return errors.flatMap(error -> ++retries > MAX_RETRIES ? Observable.error(error) : Observable.just(error));
    }
}
