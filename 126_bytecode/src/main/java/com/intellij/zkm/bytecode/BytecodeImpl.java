/*
 * Answers line-based signature and invocation queries for classes, reading class bytes from the
 * class provider on first need and caching results per class name. Signatures for a whole class
 * are read in one pass and kept as a list indexed by source line, while invocations are read one
 * line at a time into a per-class list padded with nulls. Every read opens a new buffered stream,
 * which is closed once the reader returns.
 */
package com.intellij.zkm.bytecode;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class BytecodeImpl implements Bytecode {
  private final ClassProvider myClassProvider;
  private final SignatureReader mySignatureReader;
  private final InvocationReader myInvocationReader;
  /**
   * Per class, the signature sets indexed by source line, filled once by a whole-class read.
   */
  private final Map<String, List<Set<Signature>>> mySignaturesCache;
  /**
   * Per class, invocation maps indexed by line; a null slot or an index past the end marks a line
   * not read yet.
   */
  private final Map<String, ArrayList<Map<Signature, Set<Invocation>>>> myInvocationsCache;

  BytecodeImpl(
      @NotNull ClassProvider classProvider,
      @NotNull SignatureReader signatureReader,
      @NotNull InvocationReader invocationReader)
      throws IOException {
    mySignaturesCache = new HashMap<>();
    myInvocationsCache = new HashMap<>();
    myClassProvider = classProvider;
    mySignatureReader = signatureReader;
    myInvocationReader = invocationReader;
  }

  @Override
  public boolean contains(@NotNull String className) {
    // A class found in either cache counts as present without asking the provider again.
    return mySignaturesCache.containsKey(className)
        || myInvocationsCache.containsKey(className)
        || myClassProvider.contains(className);
  }

  @Override
  public @NotNull Set<Signature> getSignaturesAt(@NotNull String className, int line)
      throws IOException {
    List<Set<Signature>> signatures = mySignaturesCache.get(className);
    if (signatures == null) {
      signatures = readSignatures(className);
      mySignaturesCache.put(className, signatures);
    }
    // The list has one slot per line up to the highest line recorded, so a line past that, or any
    // negative line, throws.
    if (line < 0 || line >= signatures.size()) {
      throw new IndexOutOfBoundsException(
          String.format("Line number is outside of [%d, %d): %d", 0, signatures.size(), line));
    }
    return Collections.unmodifiableSet(signatures.get(line));
  }

  private List<Set<Signature>> readSignatures(String className) throws IOException {
    try (BufferedInputStream in = new BufferedInputStream(myClassProvider.getInputStream(className))) {
      return mySignatureReader.read(in);
    }
  }

  @Override
  public @NotNull Map<Signature, Set<Invocation>> getInvocationsAt(
      @NotNull String className, int line) throws IOException {
    ArrayList<Map<Signature, Set<Invocation>>> lines = myInvocationsCache.get(className);
    if (lines == null) {
      lines = new ArrayList<>();
      myInvocationsCache.put(className, lines);
    }
    // An empty map that was already read is non-null and so is reused, not read again.
    Map<Signature, Set<Invocation>> invocations = line < lines.size() ? lines.get(line) : null;
    if (invocations == null) {
      invocations = readInvocationsAt(className, line);
      // pad with nulls so that the entry for this line can be set
      Utilities.ensureSize(lines, line + 1, () -> null);
      // Caches the result so later calls for the same line skip parsing the class.
      lines.set(line, invocations);
    }
    return Collections.unmodifiableMap(invocations);
  }

  private Map<Signature, Set<Invocation>> readInvocationsAt(@NotNull String className, int line)
      throws IOException {
    try (BufferedInputStream in = new BufferedInputStream(myClassProvider.getInputStream(className))) {
      return myInvocationReader.read(in, line);
    }
  }
}
