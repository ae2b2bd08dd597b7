/*
 * Flags the keywords self, instance and class when they are used as a type inside a constant or
 * global declaration, and offers to replace them with an explicit type. The visitor derives the
 * replacement text from the nearest enclosing class or module declaration, or from
 * RbsFqns.OBJECT_FQN when there is none. It hands that text to the quick fix, which parses it into
 * a new type and keeps any optional marker.
 */
package com.intellij.lang.ruby.rbs.inspections.codeStyle;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.psi.RbsConstantDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsContainerDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsGlobalDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsPsiVisitor;
import com.intellij.lang.ruby.rbs.psi.RbsSimpleType;
import com.intellij.lang.ruby.rbs.psi.tree.RbsElementTypesGenerated;
import com.intellij.lang.ruby.rbs.psi.util.RbsPsiElementFactory;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.lang.ruby.rbs.util.RbsFqns;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Inspection that warns about dynamic types used in static context.
 */
public final class RbsDynamicTypeUsedInStaticContextInspection extends LocalInspectionTool {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new MyVisitor(holder);
  }

  /**
   * Carries the replacement text computed by the visitor and swaps the flagged simple type for a
   * type parsed from it.
   */
  private static final class MyQuickFix implements LocalQuickFix {
    private final @NotNull String myReplacement;

    private MyQuickFix(@NotNull String replacement) {
      myReplacement = replacement;
    }

    @Override
    public @NotNull String getName() {
      return RbsBundle.message("rbs.inspection.dynamic.type.used.in.static.context.replace.quickfix.name", myReplacement);
    }

    @Override
    public @NotNull String getFamilyName() {
      return RbsBundle.message("rbs.inspection.dynamic.type.used.in.static.context.replace.quickfix.family.name");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The cast holds because problems are registered only on RbsSimpleType elements in
      // visitSimpleType.
      RbsSimpleType simpleType = (RbsSimpleType)descriptor.getPsiElement();
      // The visitor trimmed "?" before building the replacement, so it is added back when the type
      // is optional or its keyword token is RBS_KSELFQ. For example, self? inside module Foo
      // becomes singleton(Foo)?.
      String suffix = simpleType.isOptional() || PsiUtilCore.getElementType(simpleType.getKeyword()) == RbsElementTypesGenerated.RBS_KSELFQ ? "?" : "";
      simpleType.replace(RbsPsiElementFactory.createType(project, myReplacement + suffix));
    }
  }

  private static final class MyVisitor extends RbsPsiVisitor {
    private final @NotNull ProblemsHolder myHolder;

    private MyVisitor(@NotNull ProblemsHolder holder) {
      myHolder = holder;
    }

    @Override
    public void visitSimpleType(@NotNull RbsSimpleType type) {
      // Takes the keyword text with one trailing "?" removed, so "self?" is matched as "self". The
      // result is null when the type has no keyword.
      String keyword = ObjectUtils.doIfNotNull(type.getKeyword(), element -> StringUtil.trimEnd(element.getText(), "?"));
      if (keyword == null) {
        return;
      }
      // Only types nested anywhere inside a constant or global declaration are checked.
      if (PsiTreeUtil.getParentOfType(type, RbsConstantDeclarationElement.class, RbsGlobalDeclarationElement.class) == null) {
        return;
      }

      RbsContainerDeclarationElement containerDeclaration = PsiTreeUtil.getParentOfType(type, RbsContainerDeclarationElement.class);
      Fqn containerFqn = containerDeclaration != null ? containerDeclaration.getFqn() : RbsFqns.OBJECT_FQN;
      // Inside a container, self becomes singleton(Name); at top level it becomes the bare Object
      // name. instance always becomes the bare name, and class always becomes singleton(Name). Any
      // other keyword yields null and is not reported.
      String replacement = switch (keyword) {
        case "self" -> containerDeclaration != null
                       ? String.format("singleton(%s)", containerFqn.join())
                       : containerFqn.join();
        case "instance" -> containerFqn.join();
        case "class" -> String.format("singleton(%s)", containerFqn.join());
        default -> null;
      };
      if (replacement == null) {
        return;
      }

      // TextRange.allOf(keyword) is (0, keyword.length()) relative to the type element, so for
      // self? only the four characters of self are highlighted.
      myHolder.registerProblem(
        type,
        TextRange.allOf(keyword),
        RbsBundle.message("rbs.inspection.dynamic.type.used.in.static.context.description", keyword),
        new MyQuickFix(replacement)
      );
    }
  }
}
