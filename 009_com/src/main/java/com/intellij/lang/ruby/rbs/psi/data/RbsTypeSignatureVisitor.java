/*
 * A visitor over signature kinds. A signature's accept calls the visit method for its own kind,
 * and every kind method by default passes on to visitTypeSignature. An implementation can
 * therefore override only the generic method to see every signature, or override single kind
 * methods to handle just those kinds. No default method goes into nested signatures, so visiting
 * children, such as union members, is left to the implementation.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import org.jetbrains.annotations.NotNull;

/**
 * Every kind falls back to {@link #visitTypeSignature}, which does nothing by default.
 */
public interface RbsTypeSignatureVisitor {
  /**
   * The shared fallback: overriding it catches every kind whose own method is not overridden. By
   * default it does nothing, so an empty implementation ignores all signatures.
   */
  default void visitTypeSignature(@NotNull RbsTypeSignature signature) {
  }

  default void visitBooleanLiteralSignature(@NotNull RbsBooleanLiteralSignature signature) {
    visitTypeSignature(signature);
  }

  default void visitIntegerLiteralSignature(@NotNull RbsIntegerLiteralSignature signature) {
    visitTypeSignature(signature);
  }

  default void visitIntersectionTypeSignature(@NotNull RbsIntersectionTypeSignature signature) {
    visitTypeSignature(signature);
  }

  default void visitKeywordTypeSignature(@NotNull RbsKeywordTypeSignature signature) {
    visitTypeSignature(signature);
  }

  default void visitNilLiteralSignature(@NotNull RbsNilLiteralSignature signature) {
    visitTypeSignature(signature);
  }

  default void visitOptionalTypeSignature(@NotNull RbsOptionalTypeSignature signature) {
    visitTypeSignature(signature);
  }

  default void visitProcTypeSignature(@NotNull RbsProcTypeSignature signature) {
    visitTypeSignature(signature);
  }

  default void visitQualifiedNameTypeSignature(@NotNull RbsQualifiedNameTypeSignature signature) {
    visitTypeSignature(signature);
  }

  default void visitRecordTypeSignature(@NotNull RbsRecordTypeSignature signature) {
    visitTypeSignature(signature);
  }

  default void visitSingletonTypeSignature(@NotNull RbsSingletonTypeSignature signature) {
    visitTypeSignature(signature);
  }

  default void visitStringLiteralSignature(@NotNull RbsStringLiteralSignature signature) {
    visitTypeSignature(signature);
  }

  default void visitSymbolLiteralSignature(@NotNull RbsSymbolLiteralSignature signature) {
    visitTypeSignature(signature);
  }

  default void visitTupleTypeSignature(@NotNull RbsTupleTypeSignature signature) {
    visitTypeSignature(signature);
  }

  default void visitTypeVariableReferenceSignature(@NotNull RbsTypeVariableReferenceSignature signature) {
    visitTypeSignature(signature);
  }

  /**
   * Members are not visited here; to reach them, call accept on each element of
   * getTypeSignatures().
   */
  default void visitUnionTypeSignature(@NotNull RbsUnionTypeSignature signature) {
    visitTypeSignature(signature);
  }
}
