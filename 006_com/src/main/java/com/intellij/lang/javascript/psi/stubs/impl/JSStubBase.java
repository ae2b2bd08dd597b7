package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.index.flags.FlagsStructureElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubBase;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base of JavaScript stubs: an int of flags laid out by {@link #getFlagsStructure()}, written
 * first by {@link #serialize} and read back first by the stream constructor.
 */
public abstract class JSStubBase<T extends PsiElement> extends StubBase<T> {
  private static final FlagsStructure NO_FLAGS = new FlagsStructure();

  private int myFlags;

  protected JSStubBase(T psi, StubElement parent, @NotNull IElementType elementType) {
    super(parent, elementType);
  }

  /** A stub that starts from the given flags. */
  protected JSStubBase(T psi, StubElement parent, @NotNull IElementType elementType, int flags) {
    super(parent, elementType);
    myFlags = flags;
  }

  protected JSStubBase(StubInputStream dataStream, StubElement parent, @NotNull IElementType elementType) throws IOException {
    super(parent, elementType);
    myFlags = dataStream.readVarInt();
  }

  protected JSStubBase(StubElement parent, @NotNull IElementType elementType) {
    super(parent, elementType);
  }

  /** The layout of the flags; none unless a stub declares its own. */
  protected FlagsStructure getFlagsStructure() {
    return NO_FLAGS;
  }

  protected <V> V readFlag(@NotNull FlagsStructureElement<V> element) {
    return getFlagsStructure().readFlag(element, myFlags);
  }

  protected <V> void writeFlag(@NotNull FlagsStructureElement<V> element, V value) {
    myFlags = getFlagsStructure().writeFlag(element, value, myFlags);
  }

  /** The flags with one element of the given layout set to the value; for stubs that work out their flags before the base is built. */
  protected static <V> int writeFlag(int flags, @NotNull FlagsStructure structure, @NotNull FlagsStructureElement<V> element, V value) {
    return structure.writeFlag(element, value, flags);
  }

  public abstract T createPsi();

  /** Adds this stub's keys to the indexes; a stub with no keys adds nothing. */
  public void index(@NotNull IndexSink sink) {
  }

  public void serialize(@NotNull StubOutputStream dataStream) throws IOException {
    dataStream.writeVarInt(myFlags);
  }

  protected static void writeString(@Nullable StringRef ref, @NotNull StubOutputStream dataStream) throws IOException {
    dataStream.writeName(StringRef.toString(ref));
  }
}
