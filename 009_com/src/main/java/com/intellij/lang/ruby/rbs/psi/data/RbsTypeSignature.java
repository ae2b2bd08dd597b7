package com.intellij.lang.ruby.rbs.psi.data;

import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable RBS type. {@link #apply} rebuilds the signature bottom-up: composite kinds map their
 * children, leaf kinds hand themselves to the function.
 */
public interface RbsTypeSignature {
  void accept(@NotNull RbsTypeSignatureVisitor visitor);

  @NotNull RbsTypeSignature apply(@NotNull Function<RbsTypeSignature, RbsTypeSignature> fun);

  /**
   * The kind's tag in serialized data (see {@link RbsTypeSignatureSerializationUtil}).
   */
  int getTag();

  @FunctionalInterface
  interface Serializer<T extends RbsTypeSignature> {
    void serialize(@NotNull T signature, @NotNull StubOutputStream dataStream) throws IOException;
  }

  @FunctionalInterface
  interface Deserializer<T extends RbsTypeSignature> {
    @NotNull T deserialize(@NotNull StubInputStream dataStream) throws IOException;
  }
}
