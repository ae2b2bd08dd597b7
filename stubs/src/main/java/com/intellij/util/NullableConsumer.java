// Stand-in for the host: takes a value that may be null.
package com.intellij.util;

@FunctionalInterface
public interface NullableConsumer<T> extends Consumer<T> {
}
