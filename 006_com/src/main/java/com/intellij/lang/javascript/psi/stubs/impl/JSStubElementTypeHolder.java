package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

/** A type kept in a stub, turned back into a type on request. */
public interface JSStubElementTypeHolder {
  @Nullable
  JSType getJSType();

  /** The text the type is kept as; the holder's type written as code where it keeps no text of its own. */
  @Nullable
  default String getTypeString() {
    JSType type = getJSType();
    return type != null ? type.getTypeText(JSType.TypeTextFormat.CODE) : null;
  }

  /** The type text {@link #serialize} writes for this holder. */
  @Nullable
  default String getSerializedTypeString() {
    return getTypeString();
  }

  /** A holder of the type's text, or null for no type. */
  @Nullable
  static JSStubElementTypeHolder fromJSType(@Nullable JSType type) {
    return type != null ? new TypeText(type.getTypeText(JSType.TypeTextFormat.CODE)) : null;
  }

  /** Reads back the text {@link #serialize} wrote. */
  @NotNull
  static JSStubElementTypeHolder fromDataStream(@NotNull StubInputStream dataStream) throws IOException {
    return new TypeText(dataStream.readNameString());
  }

  static void serialize(@Nullable JSStubElementTypeHolder holder, @NotNull StubOutputStream dataStream) throws IOException {
    dataStream.writeName(holder != null ? holder.getTypeString() : null);
  }

  /** A type kept as its text, parsed again when asked for. */
  final class TypeText implements JSStubElementTypeHolder {
    private final String myText;

    TypeText(@Nullable String text) {
      myText = text;
    }

    @Nullable
    @Override
    public String getTypeString() {
      return myText;
    }

    @Nullable
    @Override
    public JSType getJSType() {
      return myText == null ? null : JSTypeUtils.createType(myText, JSTypeSourceFactory.createTypeSource(null, true));
    }
  }
}
