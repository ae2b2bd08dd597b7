// Stand-in for the host: a character sink.
package com.intellij.database.util;

import org.jetbrains.annotations.NotNull;

public interface CharOut {
  @NotNull CharOut append(@NotNull CharSequence s);

  final class Util {
    private Util() {
    }

    /** A sink writing into the builder; its toString is the text written. */
    public static @NotNull CharOut newSink(@NotNull StringBuilder sb) {
      return new CharOut() {
        @Override
        public @NotNull CharOut append(@NotNull CharSequence s) {
          sb.append(s);
          return this;
        }

        @Override
        public String toString() {
          return sb.toString();
        }
      };
    }
  }
}
