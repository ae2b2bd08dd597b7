package com.intellij.lang.ruby.rbs.ruby.types;

import com.intellij.lang.ruby.rbs.psi.data.RbsProcTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.openapi.util.NlsSafe;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;

/**
 * RBS-like text of type signatures for hints, parameter info and documentation; type variables are
 * shown as the Ruby types bound to them, when given.
 */
public final class RbsRubyTypeSignaturePresenter {
  private RbsRubyTypeSignaturePresenter() {
  }

  public static @NotNull @NlsSafe String getPresentableText(@NotNull RbsTypeSignature signature) {
    return getPresentableText(Collections.emptyList(), Collections.emptyList(), signature);
  }

  public static @NotNull @NlsSafe String getPresentableText(@NotNull List<RType> containerTypeVariableTypes,
                                                            @NotNull List<RType> localTypeVariableTypes,
                                                            @NotNull RbsTypeSignature signature) {
    RbsRubyTypeSignaturePresentationVisitor visitor =
      new RbsRubyTypeSignaturePresentationVisitor(containerTypeVariableTypes, localTypeVariableTypes);
    signature.accept(visitor);
    return Objects.requireNonNull(visitor.getResult());
  }

  public static @NotNull @NlsSafe String getPresentableText(@NotNull List<RType> containerTypeVariableTypes,
                                                            @NotNull List<RType> localTypeVariableTypes,
                                                            @NotNull RbsProcTypeSignature.Parameter parameter) {
    String type = getPresentableText(containerTypeVariableTypes, localTypeVariableTypes, parameter.getTypeSignature());
    return getParameterPresentableText(parameter.getParameterType(), parameter.getName(), type);
  }

  /**
   * A parameter in RBS syntax: {@code Integer x}, {@code ?Integer x}, {@code *Integer x},
   * {@code key: Integer}, {@code ?key: Integer}, {@code **Integer x}; the name is left out when
   * there is none.
   */
  public static @NotNull @NlsSafe String getParameterPresentableText(@NotNull RbsProcTypeSignature.ParameterType parameterType,
                                                                     @Nullable String name,
                                                                     @NotNull String type) {
    String suffix = name != null ? " " + name : "";
    return switch (parameterType) {
      case POSITIONAL_REQUIRED -> type + suffix;
      case POSITIONAL_OPTIONAL -> "?" + type + suffix;
      case POSITIONAL_REST -> "*" + type + suffix;
      case KEYWORD_REQUIRED -> name + ": " + type;
      case KEYWORD_OPTIONAL -> "?" + name + ": " + type;
      case KEYWORD_REST -> "**" + type + suffix;
    };
  }
}
