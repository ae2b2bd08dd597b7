/*
 * Renders an RBS type signature like the plain presenter, but turns each qualified type name into
 * a documentation link resolved in the context of the given method. It does this with an anonymous
 * subclass of the presentation visitor that has no type-variable bindings, so variable references
 * render as their own names. The overridden hooks call back into this method for nested signatures
 * and parameter types, so links appear at every depth.
 */
package com.intellij.lang.ruby.rbs.ruby.types;

import com.intellij.lang.ruby.rbs.psi.data.RbsProcTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsQualifiedNameTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Collections;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.RMethodSymbol;
import org.jetbrains.plugins.ruby.ruby.lang.documentation.RubyHelpUtil;

public final class RbsRubyTypeSignaturePresenterWithLinks {
  private RbsRubyTypeSignaturePresenterWithLinks() {

  }

  public static @NotNull @NlsSafe String getPresentableText(@NotNull RbsTypeSignature signature,
                                                            @NotNull RMethodSymbol method) {
    // With empty bindings, no variable reference can resolve, so each one falls back to its name.
    RbsRubyTypeSignaturePresentationVisitor visitor = new RbsRubyTypeSignaturePresentationVisitor(
      Collections.emptyList(),
      Collections.emptyList()
    ) {
      @Override
      public void visitQualifiedNameTypeSignature(@NotNull RbsQualifiedNameTypeSignature signature) {
        // The method's project and PSI element give the context in which the name is resolved into
        // link text.
        String qualifiedName = RubyHelpUtil.linkinize(
          method.getProject(),
          signature.getQualifiedName(),
          method.getPsiElement()
        );

        if (!signature.getTypeArgumentSignatures().isEmpty()) {
          String typeArgumentsText = StringUtil.join(
            signature.getTypeArgumentSignatures(),
            this::getPresentableText,
            ", "
          );

          // This uses the same Name[Args] format as the plain visitor, with the link in place of
          // the name.
          myText = String.format("%s[%s]", qualifiedName, typeArgumentsText);
        }
        else {
          myText = qualifiedName;
        }
      }

      @Override
      protected @NotNull String getPresentableText(@NotNull RbsTypeSignature signature) {
        // Recursing into this method, rather than into the plain presenter, gives nested names
        // links as well.
        return RbsRubyTypeSignaturePresenterWithLinks.getPresentableText(signature, method);
      }

      @Override
      protected @NotNull @NlsSafe String getPresentableText(RbsProcTypeSignature.@NotNull Parameter parameter) {
        String name = parameter.getName();
        String type = getPresentableText(parameter.getTypeSignature());
        // The shared formatter combines the parameter kind, its name and its linked type text.
        return RbsRubyTypeSignaturePresenter.getParameterPresentableText(parameter.getParameterType(), name, type);
      }
    };
    signature.accept(visitor);
    // Throws NullPointerException if the visit left no text.
    return Objects.requireNonNull(visitor.getResult());
  }
}
