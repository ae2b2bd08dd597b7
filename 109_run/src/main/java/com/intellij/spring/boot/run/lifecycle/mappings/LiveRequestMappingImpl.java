/*
 * Holds one live request mapping: the raw mapping string, its path, an optional bean and handler
 * method, and lists parsed out of the mapping string once at construction. The constructor runs
 * parsePartValues once per section (methods, headers, produces, consumes and params), so the lists
 * never change afterwards. Header and param entries pass through parseKeyValuePair to become
 * key/value pairs. Equality and hashing use only the raw mapping, path, bean and method, since the
 * parsed lists are derived from the mapping.
 */
package com.intellij.spring.boot.run.lifecycle.mappings;

import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Pair;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LiveRequestMappingImpl implements LiveRequestMapping {
  private static final String REQUEST_METHODS = "methods";
  private static final String PRODUCES = "produces";
  private static final String CONSUMES = "consumes";
  private static final String HEADERS = "headers";
  private static final String PARAMS = "params";
  /**
   * Formatted with a section name, so "methods" gives ",methods=[". A section at the very start of
   * the mapping string, with no leading comma, is therefore not found and yields an empty list.
   */
  private static final String PART_PATTERN = ",%s=[";

  @NotNull
  private final String myMapping;
  @NotNull
  private final String myPath;
  @Nullable
  private final String myBean;
  @Nullable
  private final LiveHandlerMethod myMethod;
  @NotNull
  private final List<String> myRequestMethods;
  @NotNull
  private final List<Pair<String, String>> myHeaders;
  @NotNull
  private final List<String> myProduces;
  @NotNull
  private final List<String> myConsumes;
  @NotNull
  private final List<Pair<String, String>> myParams;

  LiveRequestMappingImpl(@NotNull final String mapping, @NotNull final String path,
                         @Nullable final String bean, @Nullable final String method) {
    myMapping = mapping;
    myPath = path;
    myBean = bean;
    // The handler method is wrapped only when a method string is given; a null here makes
    // canNavigate return false.
    myMethod = (method != null) ? new LiveHandlerMethodImpl(method) : null;
    // Request methods and media types are alternatives joined by "||", while headers and params
    // are conditions joined by "&&".
    myRequestMethods = parsePartValues(mapping, REQUEST_METHODS, "||", Function.identity());
    myHeaders = parsePartValues(mapping, HEADERS, "&&", LiveRequestMappingImpl::parseKeyValuePair);
    myProduces = parsePartValues(mapping, PRODUCES, "||", Function.identity());
    myConsumes = parsePartValues(mapping, CONSUMES, "||", Function.identity());
    myParams = parsePartValues(mapping, PARAMS, "&&", LiveRequestMappingImpl::parseKeyValuePair);
  }

  @Override
  @NotNull
  public String getMapping() {
    return myMapping;
  }

  @NotNull
  @Override
  public String getPath() {
    return myPath;
  }

  @NotNull
  @Override
  public List<String> getRequestMethods() {
    // Each getter returns a read-only view, so callers cannot change the parsed lists.
    return Collections.unmodifiableList(myRequestMethods);
  }

  @NotNull
  public List<Pair<String, String>> getHeaders() {
    return Collections.unmodifiableList(myHeaders);
  }

  @NotNull
  public List<String> getProduces() {
    return Collections.unmodifiableList(myProduces);
  }

  @NotNull
  public List<String> getConsumes() {
    return Collections.unmodifiableList(myConsumes);
  }

  @NotNull
  public List<Pair<String, String>> getParams() {
    return Collections.unmodifiableList(myParams);
  }

  @Nullable
  @Override
  public String getBean() {
    return myBean;
  }

  @Nullable
  @Override
  public LiveHandlerMethod getMethod() {
    return myMethod;
  }

  @Override
  public boolean canNavigate() {
    // An empty methods list is treated like one that includes GET, so only mappings limited to
    // other verbs, or lacking a handler method, are excluded.
    return myMethod != null && (myRequestMethods.isEmpty() || myRequestMethods.contains("GET"));
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof LiveRequestMappingImpl) {
      final LiveRequestMappingImpl liveMapping = (LiveRequestMappingImpl)obj;
      return myMapping.equals(liveMapping.myMapping)
             && myPath.equals(liveMapping.myPath)
             && Comparing.equal(myBean, liveMapping.myBean)
             && Comparing.equal(myMethod, liveMapping.myMethod);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Combines the same four fields that equals compares, so equal objects get equal hashes; a
    // null bean or method contributes 0.
    int result = 17;
    result = 31 * result + myMapping.hashCode();
    result = 31 * result + myPath.hashCode();
    result = 31 * result + (myBean != null ? myBean.hashCode() : 0);
    result = 31 * result + (myMethod != null ? myMethod.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return myMapping;
  }

  // Extracts the values of a ",part=[...]" section of the mapping, split by the given separator.
  @NotNull
  private static <P> List<P> parsePartValues(final String mapping, final String part, final String separator,
                                             final Function<String, P> mapper) {
    final String partPrefix = String.format(PART_PATTERN, part);
    final int partIndex = mapping.indexOf(partPrefix);
    if (partIndex >= 0) {
      // For example, with "{[/a],methods=[GET || POST]}" and part "methods", the text between the
      // prefix and the first ']' is "GET || POST", which splits and trims to ["GET", "POST"].
      final int end = mapping.indexOf(']', partIndex);
      if (end > partIndex) {
        final String values = mapping.substring(partIndex + partPrefix.length(), end);
        // Pattern.quote is needed because '|' is a regex metacharacter. An empty section "[]"
        // splits into a single empty string, giving a one-element list.
        return Arrays.stream(values.split(Pattern.quote(separator)))
                     .map(String::trim)
                     .map(mapper)
                     .collect(Collectors.toList());
      }
    }
    return Collections.emptyList();
  }

  private static Pair<String, String> parseKeyValuePair(final String keyValue) {
    final int separatorIndex = keyValue.indexOf("=");
    if (separatorIndex >= 0) {
      // The "!=" form marks a negated condition. Its '!' is moved from the key to the front of the
      // value, so "X-Id!=5" becomes ("X-Id", "!5") and "X-Id=5" becomes ("X-Id", "5").
      final boolean negative = separatorIndex > 0 && keyValue.charAt(separatorIndex - 1) == '!';
      final String key = negative ? keyValue.substring(0, separatorIndex - 1) : keyValue.substring(0, separatorIndex);
      // A trailing '=' gives an empty value, e.g. "debug=" becomes ("debug", "").
      String value = (separatorIndex < keyValue.length() - 1) ? keyValue.substring(separatorIndex + 1, keyValue.length()) : "";
      if (negative) {
        value = '!' + value;
      }
      return Pair.create(key, value);
    }
    // Without '=', the whole entry becomes the key and the value is empty. A "!debug" entry
    // therefore keeps its '!' in the key.
    return Pair.create(keyValue, "");
  }

}
