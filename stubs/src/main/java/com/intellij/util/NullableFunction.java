// Stand-in for the host: a function that may answer null.
package com.intellij.util;

public interface NullableFunction<Param, Result> extends Function<Param, Result> {
}
