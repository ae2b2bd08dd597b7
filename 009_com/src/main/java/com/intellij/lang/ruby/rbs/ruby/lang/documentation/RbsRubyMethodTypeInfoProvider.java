/*
 * Supplies the type text that Ruby documentation shows for a method's parameters and return value,
 * taken from RBS signatures found in the project's RBS collection scope. For a parameter, it first
 * needs the method-level parameter signature. When a concrete call and argument are known, it
 * prefers the parameter signature matched in the call's own signature. For keyword parameters it
 * unwraps a hash type variable, and where the match is a bare type variable it falls back to the
 * argument's inferred Ruby type. For return values, a call's signature replaces the method-level
 * one, and call-site results that still contain type variables are dropped.
 */
package com.intellij.lang.ruby.rbs.ruby.lang.documentation;

import com.intellij.lang.ruby.rbs.model.psi.RbsSearchScope;
import com.intellij.lang.ruby.rbs.psi.data.RbsProcTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignatureVisitor;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeVariableReferenceSignature;
import com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeSignaturePresenterWithLinks;
import com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeSignatureUtil;
import com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.ObjectUtils;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.RMethodSymbol;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RTypeUtil;
import org.jetbrains.plugins.ruby.ruby.lang.RubyMethodTypeInfoProvider;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPossibleCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.ArgumentInfo;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;

public class RbsRubyMethodTypeInfoProvider implements RubyMethodTypeInfoProvider {
  @Override
  public @Nullable String getMethodParameterTypeText(@NotNull ArgumentInfo argumentInfo,
                                                     @NotNull RMethodSymbol method,
                                                     @Nullable RPossibleCall call,
                                                     @Nullable RPsiElement argument) {
    // The scope is computed once and shared by every lookup below, so method-level and call-level
    // signatures come from the same set of RBS files.
    Project project = method.getProject();
    SearchScope searchScope = RbsSearchScope.collectionScope(project);

    // The lookup yields an owner and signature pair; only the signature is kept, and an empty
    // result becomes null.
    RbsTypeSignature typeSignature = RbsRubyTypeSignatureUtil.findMethodParameterTypeSignature(project, searchScope, method, argumentInfo)
      .map((owner, signature) -> signature)
      .orElse(null);
    // Without a method-level signature nothing is returned, even if the call itself could be
    // matched to an RBS signature.
    if (typeSignature == null) return null;

    // Call-specific refinement needs both a non-null argument and an RCall; any other
    // RPossibleCall falls through to the plain method-level text.
    if (argument != null && call instanceof RCall rCall) {
      RType argumentType = RTypeUtil.getType(argument);
      RbsProcTypeSignature callTypeSignature = RbsRubyTypeSignatureUtil.findCallTypeSignature(project, searchScope, rCall)
        .map((owner, signature) -> signature)
        .orElse(null);

      if (callTypeSignature != null) {
        RbsTypeSignature matchingSignature =
          RbsRubyTypeUtil.findMatchingParameterTypeSignature(callTypeSignature, call.getArguments(), argument);

        if (matchingSignature != null) {
          // For KEYREQ and NAMED parameters the matched signature may be a hash type; its
          // type-variable signature is used when extraction succeeds, otherwise the hash signature
          // itself is kept.
          if ((argumentInfo.getType() == ArgumentInfo.Type.KEYREQ || argumentInfo.getType() == ArgumentInfo.Type.NAMED)) {
            RbsTypeSignature hashSignature = RbsRubyTypeUtil.extractHashTypeVariableTypeSignature(project, searchScope, matchingSignature);
            if (hashSignature != null) {
              matchingSignature = hashSignature;
            }
          }

          // A bare type variable reference would only show the variable's name, so the argument's
          // inferred Ruby type is shown instead.
          return matchingSignature instanceof RbsTypeVariableReferenceSignature ?
            argumentType.getPresentableName() :
            RbsRubyTypeSignaturePresenterWithLinks.getPresentableText(Objects.requireNonNull(matchingSignature), method);
        }
      }
    }

    // Reached when there is no call, no argument, no call signature, or no matching parameter in
    // it.
    return RbsRubyTypeSignaturePresenterWithLinks.getPresentableText(typeSignature, method);
  }

  @Override
  public @Nullable String getMethodReturnTypeText(@NotNull RMethodSymbol method, @Nullable RPossibleCall call) {
    Project project = method.getProject();
    SearchScope searchScope = RbsSearchScope.collectionScope(project);

    RbsTypeSignature typeSignature;
    // With an RCall the return type comes only from the call's signature; if that is missing, the
    // method-level return signature is not consulted and the result is null.
    if (call instanceof RCall rCall) {
      RbsProcTypeSignature callTypeSignature = RbsRubyTypeSignatureUtil.findCallTypeSignature(project, searchScope, rCall)
        .map((owner, signature) -> signature)
        .orElse(null);
      typeSignature = ObjectUtils.doIfNotNull(callTypeSignature, RbsProcTypeSignature::getReturnTypeSignature);
    }
    else {
      typeSignature = RbsRubyTypeSignatureUtil.findMethodReturnTypeSignature(project, searchScope, method)
        .map((owner, signature) -> signature)
        .orElse(null);
    }

    if (typeSignature == null) return null;
    // At a call site, unresolved type variables yield no text, while the method-level signature
    // without a call is shown even if it contains them.
    if (call != null && hasTypeVariableReferences(typeSignature)) return null;

    return RbsRubyTypeSignaturePresenterWithLinks.getPresentableText(typeSignature, method);
  }

  /**
   * The AtomicBoolean serves as a mutable flag that the anonymous visitor can set, because
   * captured locals must be effectively final. It becomes true when the visitor reaches any type
   * variable reference.
   */
  private static boolean hasTypeVariableReferences(@NotNull RbsTypeSignature typeSignature) {
    AtomicBoolean hasTypeVariableReferences = new AtomicBoolean();
    typeSignature.accept(new RbsTypeSignatureVisitor() {
      @Override
      public void visitTypeVariableReferenceSignature(@NotNull RbsTypeVariableReferenceSignature typeVariableReferenceSignature) {
        hasTypeVariableReferences.set(true);
      }
    });
    return hasTypeVariableReferences.get();
  }
}
