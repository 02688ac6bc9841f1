/*
 * Models an outcome that is either an error of type Err or a value of type R, held by the nested
 * Error or Value subclass. Callers branch with isError or isOk, collapse both cases with fold,
 * chain with map and flatMap, or run side effects with ifError and ifOk, which return the same
 * instance for chaining. Neither variant accepts null.
 */
package com.amazonaws.ivs.broadcast;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class Result<Err, R> {

    public static <Err, R> Result<Err, R> error(Err error) {
        Objects.requireNonNull(error);
        return new Error<>(error);
    }

    /**
     * value(null) throws NullPointerException, so a map whose mapper returns null throws as well.
     */
    public static <Err, R> Result<Err, R> value(R value) {
        Objects.requireNonNull(value);
        return new Value<>(value);
    }

    public abstract boolean isError();

    public abstract boolean isOk();

    /**
     * These defaults throw NoSuchElementException. Error overrides only getError and Value only
     * getValue, so asking for the wrong side throws.
     */
    public Err getError() {
        throw new NoSuchElementException();
    }

    public R getValue() {
        throw new NoSuchElementException();
    }

    /**
     * Works through fold: an Error yields otherValue and a Value yields its own value, so
     * value(5).getOr(0) is 5 and error(e).getOr(0) is 0.
     */
    R getOr(R otherValue) {
        return fold(err -> otherValue, value -> getValue());
    }

    abstract void run(Consumer<Err> ifError, Consumer<R> ifValue);

    public abstract <U> Result<Err, U> flatMap(Function<R, Result<Err, U>> mapper);

    public abstract <U> U fold(Function<Err, U> ifError, Function<R, U> ifValue);

    abstract <U> Result<Err, U> map(Function<R, U> mapper);

    public abstract Result<Err, R> ifError(Consumer<Err> error);

    public abstract Result<Err, R> ifOk(Consumer<R> run);

    static class Error<Err, R> extends Result<Err, R> {
        private final Err error;

        Error(Err error) {
            Objects.requireNonNull(error);
            this.error = error;
        }

        @Override
        public boolean isError() {
            return true;
        }

        @Override
        public boolean isOk() {
            return false;
        }

        @Override
        public Err getError() {
            return error;
        }

        @Override
        void run(Consumer<Err> ifError, Consumer<R> ifValue) {
            ifError.accept(error);
        }

        @Override
        public <U> Result<Err, U> flatMap(Function<R, Result<Err, U>> mapper) {
            // Builds a new Error with the same error object, retyped to U; the mapper is never
            // called.
            return Result.error(error);
        }

        @Override
        public <U> U fold(Function<Err, U> ifError, Function<R, U> ifValue) {
            return ifError.apply(error);
        }

        @Override
        public Result<Err, R> ifError(Consumer<Err> action) {
            // Runs the action, then returns this so that ifOk can follow in the same chain.
            action.accept(error);
            return this;
        }

        @Override
        public Result<Err, R> ifOk(Consumer<R> action) {
            return this;
        }

        @Override
        <U> Result<Err, U> map(Function<R, U> mapper) {
            return Result.error(error);
        }
    }

    static final class Value<Err, R> extends Result<Err, R> {
        private final R value;

        Value(R value) {
            Objects.requireNonNull(value);
            this.value = value;
        }

        @Override
        public boolean isError() {
            return false;
        }

        @Override
        public boolean isOk() {
            return true;
        }

        @Override
        public R getValue() {
            return value;
        }

        @Override
        void run(Consumer<Err> ifError, Consumer<R> ifValue) {
            ifValue.accept(value);
        }

        @Override
        public <U> Result<Err, U> flatMap(Function<R, Result<Err, U>> mapper) {
            // Returns the mapper's Result as it is, so a mapper that returns an Error turns this
            // Value into that Error.
            return mapper.apply(value);
        }

        @Override
        public <U> U fold(Function<Err, U> ifError, Function<R, U> ifValue) {
            return ifValue.apply(value);
        }

        @Override
        public Result<Err, R> ifError(Consumer<Err> error) {
            return this;
        }

        @Override
        public Result<Err, R> ifOk(Consumer<R> run) {
            run.accept(value);
            return this;
        }

        @Override
        <U> Result<Err, U> map(Function<R, U> mapper) {
            // For example, value(3).map(x -> x * 2) gives value(6).
            return Result.value(mapper.apply(value));
        }
    }
}
