// Stand-in for the host: array helpers.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public final class ArrayUtil {
  public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
  public static final String[] EMPTY_STRING_ARRAY = new String[0];
  public static final java.io.File[] EMPTY_FILE_ARRAY = new java.io.File[0];

  public static <T> T @org.jetbrains.annotations.NotNull [] copyOf(T @org.jetbrains.annotations.NotNull [] original) {
    return java.util.Arrays.copyOf(original, original.length);
  }

  private ArrayUtil() {
  }

  public static Object @NotNull [] toObjectArray(@NotNull Collection<?> collection) {
    return collection.toArray();
  }

  public static String @NotNull [] toStringArray(@NotNull Collection<String> collection) {
    return collection.toArray(EMPTY_STRING_ARRAY);
  }

  @SuppressWarnings("unchecked")
  public static <T> T @NotNull [] toObjectArray(@NotNull Collection<? extends T> collection, @NotNull Class<T> aClass) {
    return collection.toArray((T[])java.lang.reflect.Array.newInstance(aClass, collection.size()));
  }

  /** A copy of the array with the element added at the end. */
  public static <T> T @NotNull [] append(T @NotNull [] src, T element) {
    T[] result = java.util.Arrays.copyOf(src, src.length + 1);
    result[src.length] = element;
    return result;
  }

  public static <T> boolean contains(T o, T @NotNull ... objects) {
    return java.util.Arrays.asList(objects).contains(o);
  }

  @SuppressWarnings("unchecked")
  public static <T> T @NotNull [] prepend(T element, T @NotNull [] array) {
    T[] result = (T[])java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), array.length + 1);
    result[0] = element;
    System.arraycopy(array, 0, result, 1, array.length);
    return result;
  }

  @SafeVarargs
  public static <T> T @NotNull [] mergeArrays(T @NotNull [] a1, T @NotNull ... a2) {
    T[] result = java.util.Arrays.copyOf(a1, a1.length + a2.length);
    System.arraycopy(a2, 0, result, a1.length, a2.length);
    return result;
  }

  public static String @NotNull [] mergeArrays(String @NotNull [] a1, String @NotNull ... a2) {
    String[] result = java.util.Arrays.copyOf(a1, a1.length + a2.length);
    System.arraycopy(a2, 0, result, a1.length, a2.length);
    return result;
  }

  public static <T> T getFirstElement(T @org.jetbrains.annotations.Nullable [] array) {
    return array == null || array.length == 0 ? null : array[0];
  }

  public static <T> T getLastElement(T @org.jetbrains.annotations.Nullable [] array) {
    return array == null || array.length == 0 ? null : array[array.length - 1];
  }

  public static <T> int find(T @NotNull [] objects, T object) {
    return indexOf(objects, object);
  }

  public static <T> int indexOf(T @NotNull [] objects, T object) {
    for (int i = 0; i < objects.length; i++) {
      if (java.util.Objects.equals(objects[i], object)) return i;
    }
    return -1;
  }

  public static boolean isEmpty(Object @org.jetbrains.annotations.Nullable [] array) {
    return array == null || array.length == 0;
  }
}
