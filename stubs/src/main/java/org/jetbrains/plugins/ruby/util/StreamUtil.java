// Stand-in for the Ruby plug-in: stream helpers.
package org.jetbrains.plugins.ruby.util;

import org.jetbrains.annotations.NotNull;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class StreamUtil {
  private StreamUtil() {
  }

  /** For {@code Stream.mapMulti}: passes on the elements that are instances of the class, cast to it. */
  public static <T> @NotNull BiConsumer<Object, Consumer<T>> select(@NotNull Class<T> clazz) {
    return (element, consumer) -> {
      if (clazz.isInstance(element)) {
        consumer.accept(clazz.cast(element));
      }
    };
  }
}
