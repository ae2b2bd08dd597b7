// Stand-in for the host: collection helpers.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContainerUtilRt {
  public static @NotNull <T> ArrayList<T> newArrayList() {
    return new ArrayList<>();
  }

  public static @NotNull <T, V> List<V> map2List(@NotNull Collection<? extends T> collection,
                                                 @NotNull com.intellij.util.Function<? super T, ? extends V> mapper) {
    List<V> result = new ArrayList<>(collection.size());
    for (T t : collection) result.add(mapper.fun(t));
    return result;
  }
}
