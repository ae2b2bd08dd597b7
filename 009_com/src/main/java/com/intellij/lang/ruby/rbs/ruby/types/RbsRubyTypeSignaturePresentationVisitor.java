/*
 * Renders an RBS type signature as RBS-style text, replacing type-variable references with the
 * presentable names of the Ruby types bound to them by position. Each visit method stores its text
 * in myText, which getResult returns after the signature accepts the visitor. Nested signatures
 * and proc parameters are rendered by delegating to RbsRubyTypeSignaturePresenter with the same
 * two binding lists. Members of unions and intersections, and the inner type of an optional, are
 * parenthesized when they are unions, intersections or procs, or are variables bound to such
 * types. The protected hooks and visit methods let subclasses change how names and nested parts
 * render.
 */
package com.intellij.lang.ruby.rbs.ruby.types;

import com.intellij.lang.ruby.rbs.psi.data.RbsIntersectionTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsOptionalTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsProcTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsQualifiedNameTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsRecordTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsSingletonTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTupleTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignatureVisitor;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeVariableReferenceSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsUnionTypeSignature;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RIntersectionType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RUnionType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.RProcType;

class RbsRubyTypeSignaturePresentationVisitor implements RbsTypeSignatureVisitor {
  /**
   * Types bound to the enclosing class's or module's type variables, indexed by a reference's
   * position.
   */
  private final @NotNull List<RType> myContainerTypeVariableTypes;
  /**
   * Types bound to type-alias and method type variables, indexed the same way.
   */
  private final @NotNull List<RType> myLocalTypeVariableTypes;

  /**
   * Holds the text of the last visit and is protected so that overriding visit methods can set it;
   * it is null until a visit assigns it.
   */
  protected @Nullable @NlsSafe String myText;

  RbsRubyTypeSignaturePresentationVisitor(@NotNull List<RType> containerTypeVariableTypes,
                                          @NotNull List<RType> localTypeVariableTypes) {
    // List.copyOf makes unmodifiable copies, so later changes to the caller's lists don't affect
    // rendering; it also rejects null elements.
    myContainerTypeVariableTypes = List.copyOf(containerTypeVariableTypes);
    myLocalTypeVariableTypes = List.copyOf(localTypeVariableTypes);
  }

  /**
   * Returns null if no visit method has run yet.
   */
  @Nullable String getResult() {
    return myText;
  }

  @Override
  public void visitIntersectionTypeSignature(@NotNull RbsIntersectionTypeSignature signature) {
    // Members are joined with " & ", and a union member is wrapped so that A & (B | C) keeps its
    // grouping.
    myText = signature.getTypeSignatures()
                      .stream()
                      .map(
                        it -> isParenthesesRequired(it) ? String.format("(%s)", getPresentableText(it)) : getPresentableText(it)
                      )
                      .collect(Collectors.joining(" & "));
  }

  @Override
  public void visitOptionalTypeSignature(@NotNull RbsOptionalTypeSignature signature) {
    // An optional union renders as (String | Integer)? rather than String | Integer?, which would
    // read as only Integer being optional.
    if (isParenthesesRequired(signature.getTypeSignature())) {
      myText = String.format("(%s)?", getPresentableText(signature.getTypeSignature()));
    }
    else {
      myText = String.format("%s?", getPresentableText(signature.getTypeSignature()));
    }
  }

  @Override
  public void visitProcTypeSignature(@NotNull RbsProcTypeSignature signature) {
    // Parameters go through the parameter overload and are joined with commas.
    String parametersText = StringUtil.join(
      signature.getParameters(),
      this::getPresentableText,
      ", "
    );
    String returnText = getPresentableText(signature.getReturnTypeSignature());

    RbsProcTypeSignature blockTypeSignature = signature.getBlockTypeSignature();
    if (blockTypeSignature != null) {
      // For example, one Integer parameter, an optional block rendered as "(String) -> void" and a
      // bool return give "(Integer) ?{ (String) -> void } -> bool".
      String blockOptionalMarker = signature.isBlockOptional() ? "?" : "";
      String blockText = getPresentableText(blockTypeSignature);
      myText = String.format("(%s) %s{ %s } -> %s", parametersText, blockOptionalMarker, blockText, returnText);
    }
    else {
      myText = String.format("(%s) -> %s", parametersText, returnText);
    }
  }

  @Override
  public void visitQualifiedNameTypeSignature(@NotNull RbsQualifiedNameTypeSignature signature) {
    // A generic name renders as Name[Arg, ...], for example Hash[Symbol, Integer]; otherwise only
    // the bare qualified name is shown.
    if (!signature.getTypeArgumentSignatures().isEmpty()) {
      String typeArgumentsText = StringUtil.join(
        signature.getTypeArgumentSignatures(),
        this::getPresentableText,
        ", "
      );

      myText = String.format("%s[%s]", signature.getQualifiedName(), typeArgumentsText);
    }
    else {
      myText = signature.getQualifiedName();
    }
  }

  @Override
  public void visitRecordTypeSignature(@NotNull RbsRecordTypeSignature signature) {
    List<Pair<String, RbsTypeSignature>> fields = signature.getFields();
    // Fields render as "{ key: Type, ... }" and an empty record as "{}".
    if (!fields.isEmpty()) {
      myText = String.format("{ %s }", StringUtil.join(
        fields,
        it -> it.first + ": " + getPresentableText(it.second),
        ", "
      ));
    }
    else {
      myText = "{}";
    }
  }

  @Override
  public void visitSingletonTypeSignature(@NotNull RbsSingletonTypeSignature signature) {
    myText = String.format("singleton(%s)", getPresentableText(signature.getTypeSignature()));
  }

  @Override
  public void visitTupleTypeSignature(@NotNull RbsTupleTypeSignature signature) {
    // A non-empty tuple renders as "[A, B]", but an empty one renders as "[ ]" with a space.
    if (!signature.getTypeSignatures().isEmpty()) {
      myText = String.format("[%s]", StringUtil.join(
        signature.getTypeSignatures(),
        this::getPresentableText,
        ", "
      ));
    }
    else {
      myText = "[ ]";
    }
  }

  @Override
  public void visitTypeSignature(@NotNull RbsTypeSignature signature) {
    // This is the fallback for signature kinds without a dedicated visit method, and it uses the
    // signature's toString.
    myText = signature.toString();
  }

  @Override
  public void visitTypeVariableReferenceSignature(@NotNull RbsTypeVariableReferenceSignature signature) {
    // The position indexes the binding list that matches the reference kind; if the position is
    // out of range, myText stays unset here.
    int position = signature.getPosition();
    switch (signature.getReferenceType()) {
      case CONTAINER_VARIABLE -> {
        if (position < myContainerTypeVariableTypes.size()) {
          myText = myContainerTypeVariableTypes.get(position).getPresentableName();
        }
      }
      case TYPE_ALIAS_VARIABLE, METHOD_VARIABLE -> {
        if (position < myLocalTypeVariableTypes.size()) {
          myText = myLocalTypeVariableTypes.get(position).getPresentableName();
        }
      }
    }

    // Null here means no binding matched, so the reference falls back to its own name; this relies
    // on the visitor not having rendered anything before.
    if (myText == null) {
      myText = signature.getName();
    }
  }

  @Override
  public void visitUnionTypeSignature(@NotNull RbsUnionTypeSignature signature) {
    // Members are joined with " | ", using the same parenthesization rule as intersections.
    myText = signature.getTypeSignatures()
                      .stream()
                      .map(
                        it -> isParenthesesRequired(it)
                              ? String.format("(%s)", getPresentableText(it))
                              : getPresentableText(it)
                      )
                      .collect(Collectors.joining(" | "));
  }

  /**
   * Renders nested signatures with the same bindings; subclasses override this to change how
   * nested parts render.
   */
  protected @NotNull String getPresentableText(@NotNull RbsTypeSignature signature) {
    return RbsRubyTypeSignaturePresenter.getPresentableText(myContainerTypeVariableTypes, myLocalTypeVariableTypes, signature);
  }

  protected @NotNull @NlsSafe String getPresentableText(@NotNull RbsProcTypeSignature.Parameter parameter) {
    return RbsRubyTypeSignaturePresenter.getPresentableText(myContainerTypeVariableTypes, myLocalTypeVariableTypes, parameter);
  }

  /**
   * Unions, intersections and procs need parentheses when nested, and so does a variable reference
   * whose bound type is one of these.
   */
  private boolean isParenthesesRequired(@NotNull RbsTypeSignature signature) {
    return signature instanceof RbsIntersectionTypeSignature ||
           signature instanceof RbsProcTypeSignature ||
           signature instanceof RbsUnionTypeSignature ||
           (signature instanceof RbsTypeVariableReferenceSignature referenceSignature) &&
           isParenthesesRequired(referenceSignature);
  }

  /**
   * Picks the container list for CONTAINER_VARIABLE and the local list for every other kind; an
   * unbound position needs no parentheses because it renders as a plain name.
   */
  private boolean isParenthesesRequired(@NotNull RbsTypeVariableReferenceSignature signature) {
    int position = signature.getPosition();
    if (signature.getReferenceType() == RbsTypeVariableReferenceSignature.ReferenceType.CONTAINER_VARIABLE) {
      if (position < myContainerTypeVariableTypes.size()) {
        return isParenthesesRequired(myContainerTypeVariableTypes.get(position));
      }
    }
    else {
      if (position < myLocalTypeVariableTypes.size()) {
        return isParenthesesRequired(myLocalTypeVariableTypes.get(position));
      }
    }
    return false;
  }

  /**
   * This is the same test applied to an already resolved Ruby type.
   */
  private static boolean isParenthesesRequired(@NotNull RType type) {
    return type instanceof RIntersectionType ||
           type instanceof RProcType ||
           type instanceof RUnionType;
  }
}
