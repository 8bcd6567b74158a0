/*
 * An RxJava Observer that forwards each event to Kotlin lambdas and keeps its upstream Disposable
 * in itself, since it extends AtomicReference. The reference starts null. onSubscribe stores the
 * upstream once, and onComplete or onError replace it with the DISPOSED sentinel, so later events
 * are dropped. Observers linked through append form a chain. onNext and onError run the head's
 * action and then each linked observer's action in order. onComplete and onSubscribe run only the
 * head's action. Only the head's disposed state decides whether an event is delivered.
 */
package app.valromex;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.plugins.RxJavaPlugins;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.concurrent.atomic.AtomicReference;

public final class LinkedLambdaObserver<T> extends AtomicReference<Disposable> implements Disposable, Observer<T> {

    /**
     * Only returned by getSigner; event handling never reads it.
     */
    private final String signer;
    private final Function1<T, Unit> onNextAction;
    private final Function1<Throwable, Unit>  onErrorAction;
    private final Function0<Unit> onCompleteAction;
    private final Function1<Disposable, Unit> onSubscribeAction;
    // further observers that also receive onNext / onError events
    private LinkedLambdaObserver<T> next;

    /**
     * The wildcard-typed lambdas are cast to exact types so they can be stored; each is only
     * invoked with values of the matching kind.
     */
    public LinkedLambdaObserver(Function1<? super T, Unit> doNext,
            Function1<? super Throwable, Unit> doError, Function0<Unit> doComplete,
            Function1<? super Disposable, Unit> doSubscribe, String signer) {
        this.onNextAction = (Function1<T, Unit>) doNext;
        this.onErrorAction = (Function1<Throwable, Unit>) doError;
        this.onCompleteAction = doComplete;
        this.onSubscribeAction = (Function1<Disposable, Unit>) doSubscribe;
        this.signer = signer;
    }

    @Override
    public void onNext(T value) {
        // Events that arrive after dispose, onComplete or onError are dropped here.
        if (!this.isDisposed()) {
            try {
                this.onNextAction.invoke(value);
                // Linked observers get the value after the head, and their own disposed state is
                // not checked. If any action throws, the loop stops, so observers later in the
                // chain miss that value.
                LinkedLambdaObserver<T> local = next;
                while(local != null) {
                    local.onNextAction.invoke(value);
                    local = local.next;
                }

            } catch (Throwable th) {
                Exceptions.throwIfFatal(th);
                // This disposes the upstream held in the reference but does not store DISPOSED.
                // isDisposed therefore still reports false, and the onError call below still runs
                // and marks this observer terminal.
                this.get().dispose();
                this.onError(th);
            }
        }
    }

    @Override
    public void dispose() {
        // Atomically swaps in DISPOSED and disposes the previous upstream. A repeated call finds
        // the sentinel already set and does nothing more.
        DisposableHelper.dispose((AtomicReference) this);
    }

    @Override
    public String toString() {
        return "LinkedLambdaObserver " + this.hashCode();
    }

    @Override
    public boolean isDisposed() {
        // A null reference, as before onSubscribe, counts as not disposed.
        boolean isNull = this.get() == DisposableHelper.DISPOSED;
        return isNull;
    }

    public final String getSigner() {
        return this.signer;
    }

    @Override
    public void onComplete() {
        if (!this.isDisposed()) {
            // The observer is marked terminal before the callback runs, so any onNext, onError or
            // onComplete that follows is ignored. The upstream is not disposed here because it has
            // already finished.
            this.lazySet(DisposableHelper.DISPOSED);

            try {
                this.onCompleteAction.invoke();
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                // There is no downstream to receive a failure from the completion action, so it
                // goes to the global RxJava error handler.
                RxJavaPlugins.onError(e);
            }

        }
    }

    /**
     * Walks to the tail and links the new observer there, so each append costs time linear in the
     * chain length. An observer already in the chain must not be appended again: the link would
     * form a cycle, and the onNext and onError loops would never end.
     */
    public final void append(LinkedLambdaObserver<T> next) {
        LinkedLambdaObserver<T> current = this;
        while (!(current.next == null)){
            current = current.next;
        }
       current.next = next;
    }

    @Override
    public void onSubscribe(Disposable s) {
        // setOnce stores only the first Disposable. If one is already set, it disposes the new one
        // and reports the protocol violation to RxJavaPlugins. The subscribe action receives this
        // observer rather than the raw upstream, so disposing it goes through dispose().
        if (DisposableHelper.setOnce((AtomicReference) this, s)) {
            try {
                this.onSubscribeAction.invoke(this);
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                s.dispose();
                this.onError(ex);
            }
        }

    }

    @Override
    public void onError(Throwable t) {
        if (!this.isDisposed()) {
            // The observer is marked terminal before the error actions run, so a second onError or
            // a late onComplete is ignored.
            this.lazySet(DisposableHelper.DISPOSED);

            try {
                this.onErrorAction.invoke(t);
                LinkedLambdaObserver<T> local = next;
                while(local != null) {
                    local.onErrorAction.invoke(t);
                    local = local.next;
                }
            } catch (Throwable th) {
                Exceptions.throwIfFatal(th);
                // The original error and the failure from an error action are bundled into one
                // CompositeException for the global handler. Observers after the failing one in
                // the chain never see the error.
                Throwable[] exceptions = new Throwable[]{t, th};
                Throwable composite = (Throwable) (new CompositeException(exceptions));
                RxJavaPlugins.onError(composite);
            }
        }
    }
}
