package xyz.belretra.collection;

/**
 * A function of one argument.
 * @param <R> result type
 * @param <A> argument type
 */
public interface Func1<R, A> {
    R apply(A a);
}
