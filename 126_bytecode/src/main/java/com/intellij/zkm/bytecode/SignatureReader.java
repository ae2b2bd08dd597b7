/*
 * Reads a class stream into per-line sets of signatures of methods with code on that line.
 */
package com.intellij.zkm.bytecode;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

interface SignatureReader {
  @NotNull List<Set<Signature>> read(@NotNull InputStream in) throws IOException;
}
