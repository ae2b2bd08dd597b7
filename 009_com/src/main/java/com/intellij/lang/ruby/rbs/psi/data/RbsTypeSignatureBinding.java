package com.intellij.lang.ruby.rbs.psi.data;

import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Binds type variables of one kind to type arguments: a reference at position i becomes the i-th
 * argument, or {@code untyped} when fewer arguments were given. Other signatures stay as they are.
 */
public final class RbsTypeSignatureBinding implements Function<RbsTypeSignature, RbsTypeSignature> {
  /**
   * Binds every container type variable to {@code untyped}.
   */
  public static final @NotNull RbsTypeSignatureBinding UNTYPED =
    new RbsTypeSignatureBinding(RbsTypeVariableReferenceSignature.ReferenceType.CONTAINER_VARIABLE, Collections.emptyList());

  private final @NotNull RbsTypeVariableReferenceSignature.ReferenceType myReferenceType;
  private final @NotNull List<RbsTypeSignature> myArguments;

  public RbsTypeSignatureBinding(@NotNull RbsTypeVariableReferenceSignature.ReferenceType referenceType,
                                 @NotNull List<? extends RbsTypeSignature> arguments) {
    myReferenceType = referenceType;
    myArguments = List.copyOf(arguments);
  }

  @Override
  public @NotNull RbsTypeSignature apply(@NotNull RbsTypeSignature signature) {
    if (signature instanceof RbsTypeVariableReferenceSignature reference && reference.getReferenceType() == myReferenceType) {
      return ContainerUtil.getOrElse(myArguments, reference.getPosition(), RbsKeywordTypeSignature.UNTYPED);
    }
    return signature;
  }
}
