// Stand-in for the Ruby plug-in: an optional pair; present when the first value is there (the second may be null).
package org.jetbrains.plugins.ruby.util;

import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

public final class BiOptional<A, B> {
  private static final BiOptional<?, ?> EMPTY = new BiOptional<>(null, null);

  private final @Nullable A myFirst;
  private final @Nullable B mySecond;

  private BiOptional(@Nullable A first, @Nullable B second) {
    myFirst = first;
    mySecond = second;
  }

  @SuppressWarnings("unchecked")
  public static <A, B> @NotNull BiOptional<A, B> empty() {
    return (BiOptional<A, B>)EMPTY;
  }

  public static <A, B> @NotNull BiOptional<A, B> of(@NotNull A first, @Nullable B second) {
    return new BiOptional<>(first, second);
  }

  public boolean isEmpty() {
    return myFirst == null;
  }

  public boolean isPresent() {
    return myFirst != null;
  }

  public @NotNull Pair<A, B> get() {
    if (myFirst == null) throw new NoSuchElementException("No value present");
    return Pair.create(myFirst, mySecond);
  }

  public <R> @NotNull Optional<R> map(@NotNull BiFunction<? super A, ? super B, ? extends R> mapper) {
    return myFirst == null ? Optional.empty() : Optional.ofNullable(mapper.apply(myFirst, mySecond));
  }

  public <C, D> @NotNull BiOptional<C, D> flatMap(@NotNull BiFunction<? super A, ? super B, BiOptional<C, D>> mapper) {
    return myFirst == null ? empty() : mapper.apply(myFirst, mySecond);
  }

  public void ifPresent(@NotNull BiConsumer<? super A, ? super B> consumer) {
    if (myFirst != null) consumer.accept(myFirst, mySecond);
  }
}
