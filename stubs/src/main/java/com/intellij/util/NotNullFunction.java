// Stand-in for the host: a function that never answers null (so also one of those that may).
package com.intellij.util;

public interface NotNullFunction<Param, Result> extends NullableFunction<Param, Result> {
}
