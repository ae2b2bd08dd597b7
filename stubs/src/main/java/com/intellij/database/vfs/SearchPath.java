// Stand-in for the host: a search path of a console session (older form): object paths, the current one first.
package com.intellij.database.vfs;

import com.intellij.database.model.MetaModel;
import com.intellij.database.model.ObjectKind;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class SearchPath {
  private final List<ObjectPath> myElements;

  private SearchPath(@NotNull List<ObjectPath> elements) {
    myElements = elements;
  }

  public static @Nullable SearchPath of(@Nullable ObjectPath path) {
    return path == null ? null : new SearchPath(Collections.singletonList(path));
  }

  public static @Nullable SearchPath of(@Nullable List<ObjectPath> paths) {
    return paths == null || paths.isEmpty() ? null : new SearchPath(new ArrayList<>(paths));
  }

  public @NotNull ObjectPath getCurrent() {
    return myElements.get(0);
  }

  public static @NotNull List<ObjectPath> getElements(@Nullable SearchPath path) {
    return path == null ? Collections.emptyList() : path.myElements;
  }

  /** The paths in order, ";" between them, each its kind's code and names joined by "/" (each part URL-encoded). */
  public static @Nullable String serialize(@Nullable SearchPath path) {
    if (path == null) return null;
    return path.myElements.stream()
      .map(o -> Stream.concat(Stream.of(o.kind.code()), o.path.stream()).map(s -> URLEncoder.encode(s, UTF_8)).collect(Collectors.joining("/")))
      .collect(Collectors.joining(";"));
  }

  /** The search path {@link #serialize} wrote (null for none); a kind this host does not know reads as NONE. */
  public static @Nullable SearchPath deserializeList(@Nullable String text, @NotNull MetaModel metaModel) {
    if (text == null || text.isEmpty()) return null;
    List<ObjectPath> paths = new ArrayList<>();
    for (String element : text.split(";")) {
      List<String> parts = new ArrayList<>();
      for (String part : element.split("/", -1)) parts.add(URLDecoder.decode(part, UTF_8));
      paths.add(new ObjectPath(ObjectKind.ourKinds.getOrDefault(parts.get(0), ObjectKind.NONE), parts.subList(1, parts.size())));
    }
    return of(paths);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SearchPath && ((SearchPath)o).myElements.equals(myElements);
  }

  @Override
  public int hashCode() {
    return myElements.hashCode();
  }
}
