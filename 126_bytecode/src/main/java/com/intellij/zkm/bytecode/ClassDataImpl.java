/*
 * Holds what was gathered for one class: a name, a source file name and method signatures grouped
 * by method name. Signatures are stored as added, and on reading their return and parameter types
 * are rewritten through the shared class map. A non-primitive type whose class name keys an entry
 * reporting a different, non-null name is replaced by that name.
 */
package com.intellij.zkm.bytecode;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ClassDataImpl implements ClassData {
  /**
   * Held by reference and consulted only when types are rewritten on read, so entries added later
   * still take effect.
   */
  private final Map<String, ? extends ClassData> myClasses;
  private String myClassName;
  private String mySourceFile;
  private Map<String, Set<Signature>> mySignatures;

  ClassDataImpl(@NotNull Map<String, ? extends ClassData> classes) {
    mySignatures = new HashMap<>();
    myClasses = classes;
  }

  @Override
  public @Nullable String getClassName() {
    return myClassName;
  }

  void setClassName(@Nullable String originalName) {
    myClassName = originalName;
  }

  @Override
  public @Nullable String getSourceFile() {
    return mySourceFile;
  }

  void setSourceFile(@Nullable String sourceFile) {
    mySourceFile = sourceFile;
  }

  @Override
  public @NotNull Set<Signature> getSignatures(@NotNull String methodName) {
    Set<Signature> signatures = mySignatures.get(methodName);
    if (signatures != null) {
      // Rewriting runs on every call and builds a new set each time; the stored set is never
      // changed.
      signatures = translate(signatures);
    }
    // A method name with nothing added gives an empty set, not null.
    return signatures == null ? Collections.emptySet() : Collections.unmodifiableSet(signatures);
  }

  void add(@NotNull String methodName, @NotNull Signature signature) {
    Set<Signature> signatures = mySignatures.get(methodName);
    if (signatures == null) {
      signatures = new HashSet<>();
      mySignatures.put(methodName, signatures);
    }
    signatures.add(signature);
  }

  private Set<Signature> translate(Set<Signature> signatures) {
    return signatures
        .stream()
        .map(
            s ->
                new Signature(
                    s.getModifiers(),
                    translate(s.getReturnType()),
                    s.getName(),
                    s.getParameterTypes().stream().map(this::translate).collect(Collectors.toList())))
        .collect(Collectors.toSet());
  }

  private Type translate(Type type) {
    if (type.isPrimitive()) {
      return type;
    }

    ClassData classData = myClasses.get(type.getClassName());
    // For example, a type whose class name keys an entry reporting another name becomes a type of
    // that name with the same array flag; a missing entry, a null name or an equal name leaves the
    // type as it was.
    if (classData != null
        && classData.getClassName() != null
        && !type.getClassName().equals(classData.getClassName())) {
      return new Type(classData.getClassName(), type.isArray());
    }

    return type;
  }

  @Override
  public int getLineNumber(int lineNumber) {
    return lineNumber;
  }

  boolean isEmpty() {
    // True only when no name, no source file and no signature has been set.
    return myClassName == null && mySourceFile == null && mySignatures.isEmpty();
  }
}
