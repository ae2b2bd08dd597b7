/*
 * Reports RBS declarations that break rules about interfaces, type aliases and visibility as
 * editor errors, each with quick fixes attached. annotate builds a fresh visitor around the holder
 * and lets the element dispatch to the matching visit method. Each check first tests the element's
 * context (an enclosing interface, an owning module or method) and a naming convention, and
 * returns early when the rule does not apply. Fixes added with newLocalQuickFix are paired with a
 * ProblemDescriptor from InspectionManager, and that descriptor's element is what the fix later
 * edits. The fixes either delete a whole member or delete the `self` token run in front of a
 * method name.
 */
package com.intellij.lang.ruby.rbs.lang.annotator;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.psi.RbsAliasMember;
import com.intellij.lang.ruby.rbs.psi.RbsContainerDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsGenericsBound;
import com.intellij.lang.ruby.rbs.psi.RbsIncludeMember;
import com.intellij.lang.ruby.rbs.psi.RbsInterfaceDecl;
import com.intellij.lang.ruby.rbs.psi.RbsInterfaceDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsMethodDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsMethodMember;
import com.intellij.lang.ruby.rbs.psi.RbsMethodName;
import com.intellij.lang.ruby.rbs.psi.RbsModuleSelfType;
import com.intellij.lang.ruby.rbs.psi.RbsPrependMember;
import com.intellij.lang.ruby.rbs.psi.RbsPsiVisitor;
import com.intellij.lang.ruby.rbs.psi.RbsQualifiedName;
import com.intellij.lang.ruby.rbs.psi.RbsQualifiedNameElement;
import com.intellij.lang.ruby.rbs.psi.RbsVisibilityModifier;
import com.intellij.lang.ruby.rbs.psi.navigators.RbsMethodDeclarationNavigator;
import com.intellij.lang.ruby.rbs.psi.navigators.RbsModuleDeclarationNavigator;
import com.intellij.lang.ruby.rbs.psi.tree.RbsElementTypesGenerated;
import com.intellij.lang.ruby.rbs.util.RbsNamingConventionUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no state of its own; everything per call lives in the visitor built in annotate.
 */
public class RbsAnnotator implements Annotator {

  @Override
  public void annotate(@NotNull PsiElement element, @NotNull AnnotationHolder holder) {
    // A new visitor is built for every element, so the holder it wraps always belongs to this one
    // call. Annotations come only from the overridden visit methods, because only they use the
    // holder.
    element.accept(new MyVisitor(holder));
  }

  private static class MyVisitor extends RbsPsiVisitor {
    /**
     * Receives every annotation the checks below create for the current element.
     */
    private final @NotNull AnnotationHolder myAnnotationHolder;

    MyVisitor(@NotNull AnnotationHolder annotationHolder) {myAnnotationHolder = annotationHolder;}

    @Override
    public void visitMethodMember(@NotNull RbsMethodMember methodMember) {
      // Method members are checked only for a singleton declaration inside an interface.
      checkSingletonMethodInInterface(methodMember);
    }

    @Override
    public void visitAliasMember(@NotNull RbsAliasMember aliasMember) {
      checkSingletonAliasInInterface(aliasMember);
    }

    /**
     * Report if the upper bound is a type alias.
     */
    @Override
    public void visitGenericsBound(@NotNull RbsGenericsBound bound) {
      final Project project = bound.getProject();

      // A bound with no qualified name gives nothing to test, so it is skipped.
      RbsQualifiedName qualifiedName = bound.getQualifiedName();
      if (qualifiedName == null) {
        return;
      }

      final PsiElement identifier = qualifiedName.getNameIdentifier();
      // The test is purely textual: the identifier text is checked against the type-alias naming
      // convention and nothing is resolved.
      if (identifier == null || !RbsNamingConventionUtils.isValidTypeAliasName(identifier.getText())) {
        return;
      }

      final @InspectionMessage String message =
        RbsBundle.message("rbs.annotation.type.alias.used.as.upper.bound");

      final LocalQuickFix fix = new RbsRemoveUpperBoundQuickFix(qualifiedName.getStrippedText());

      // The descriptor's element is the bound, so the fix receives the bound in applyFix. The
      // descriptor gets no fixes of its own because the fix is attached through newLocalQuickFix
      // below.
      final ProblemDescriptor problemDescriptor = InspectionManager.getInstance(project).createProblemDescriptor(
        bound,
        identifier.getTextRangeInParent(),
        message,
        ProblemHighlightType.ERROR,
        true,
        LocalQuickFix.EMPTY_ARRAY
      );

      // The range is limited to the identifier, so only the name is underlined and not the whole
      // bound.
      myAnnotationHolder.newAnnotation(HighlightSeverity.ERROR, message)
        .range(identifier)
        .newLocalQuickFix(fix, problemDescriptor)
        .registerFix()
        .create();
    }

    @Override
    public void visitIncludeMember(@NotNull RbsIncludeMember includeMember) {
      checkNonInterfacedIncludeInInterface(includeMember);
    }

    /**
     * Report if the self type of a module is a type alias.
     */
    @Override
    public void visitModuleSelfType(@NotNull RbsModuleSelfType selfType) {
      final Project project = selfType.getProject();

      // A self type that the navigator cannot tie to a module declaration is ignored.
      if (RbsModuleDeclarationNavigator.getBySelfType(selfType) == null) {
        return;
      }

      // Unlike the bound check, the qualified name is used here without a null check.
      final PsiElement identifier = selfType.getQualifiedName().getNameIdentifier();
      if (identifier == null || !RbsNamingConventionUtils.isValidTypeAliasName(identifier.getText())) {
        return;
      }

      final @InspectionMessage String message =
        RbsBundle.message("rbs.annotation.type.alias.used.as.self.type");

      final LocalQuickFix fix = new RbsRemoveModuleSelfTypeQuickFix(selfType.getQualifiedName().getStrippedText());
      final ProblemDescriptor problemDescriptor = InspectionManager.getInstance(project).createProblemDescriptor(
        selfType,
        identifier.getTextRangeInParent(),
        message,
        ProblemHighlightType.ERROR,
        true,
        LocalQuickFix.EMPTY_ARRAY
      );

      myAnnotationHolder.newAnnotation(HighlightSeverity.ERROR, message)
        .range(identifier)
        .newLocalQuickFix(fix, problemDescriptor)
        .registerFix()
        .create();
    }

    /**
     * Report if a visibility modifier is used in an interface,
     * or on a method declaration that has two declaration types.
     */
    @Override
    public void visitVisibilityModifier(@NotNull RbsVisibilityModifier modifier) {
      final Project project = modifier.getProject();
      // The nearest enclosing container decides whether the modifier sits inside an interface.
      final RbsContainerDeclarationElement container =
        PsiTreeUtil.getParentOfType(modifier, RbsContainerDeclarationElement.class);

      // This branch does not return, so a modifier in an interface can also be reported a second
      // time by the method check below.
      if (container instanceof RbsInterfaceDeclaration) {
        final @InspectionMessage String message = RbsBundle.message("rbs.annotation.visibility.modifier.used.in.interface");
        final ProblemDescriptor problemDescriptor = InspectionManager.getInstance(project).createProblemDescriptor(
          modifier,
          message,
          LocalQuickFix.EMPTY_ARRAY,
          ProblemHighlightType.ERROR,
          true
        );
        // No range is set, so the annotation covers the element being annotated, which is the
        // modifier.
        myAnnotationHolder.newAnnotation(HighlightSeverity.ERROR, message)
          .newLocalQuickFix(new RbsRemoveVisibilityModifierQuickFix(modifier.getText()), problemDescriptor)
          .registerFix()
          .create();
      }

      // A modifier that does not belong to a method declaration needs no further check.
      final RbsMethodDeclaration method = RbsMethodDeclarationNavigator.getByVisibilityModifier(modifier);
      if (method == null) {
        return;
      }
      final Set<RbsDeclarationType> declarationTypes = method.getDeclarationTypes();
      // Only a method with exactly two declaration types is flagged; a set of any other size
      // passes.
      if (declarationTypes.size() != 2) {
        return;
      }

      final @InspectionMessage String message = RbsBundle.message("rbs.annotation.visibility.modifier.used.in.module.method");
      final ProblemDescriptor problemDescriptor = InspectionManager.getInstance(project).createProblemDescriptor(
        modifier,
        message,
        LocalQuickFix.EMPTY_ARRAY,
        ProblemHighlightType.ERROR,
        true
      );
      myAnnotationHolder.newAnnotation(HighlightSeverity.ERROR, message)
        .newLocalQuickFix(new RbsRemoveVisibilityModifierQuickFix(modifier.getText()), problemDescriptor)
        .registerFix()
        .create();
    }

    private void checkNonInterfacedIncludeInInterface(final @NotNull RbsIncludeMember includeMember) {
      // The enclosing interface, or null when the include is outside any interface.
      final @Nullable RbsInterfaceDecl interfaceParent = PsiTreeUtil.getParentOfType(includeMember, RbsInterfaceDecl.class);
      // Resolves to null when the include has no qualified name; otherwise the name is cast to
      // reach its name identifier.
      final @Nullable PsiElement lastFQNPart = ObjectUtils.doIfNotNull(
        includeMember.getQualifiedName(),
        qualifiedName -> ((RbsQualifiedNameElement)qualifiedName).getNameIdentifier()
      );

      // Reports only an include inside an interface whose name does not follow the interface
      // naming convention.
      if (interfaceParent == null ||
          lastFQNPart == null ||
          RbsNamingConventionUtils.isValidInterfaceName(lastFQNPart.getText())) {
        return;
      }

      final LocalQuickFix removeQuickFix = new MyRemoveStatementFix(RbsBundle.message("rbs.annotation.remove.include.statement.quickfix.name"));

      // The descriptor points at the whole include member, so MyRemoveStatementFix deletes the
      // entire statement.
      final ProblemDescriptor problemDescriptor = InspectionManager.getInstance(includeMember.getProject()).createProblemDescriptor(
        includeMember,
        RbsBundle.message("rbs.annotation.module.included.in.interface"),
        removeQuickFix,
        ProblemHighlightType.ERROR,
        true
      );

      // The error is drawn on the name only, while the fix still acts on the whole member.
      myAnnotationHolder.newAnnotation(HighlightSeverity.ERROR, RbsBundle.message("rbs.annotation.module.included.in.interface"))
        .range(lastFQNPart)
        .newLocalQuickFix(removeQuickFix, problemDescriptor)
        .registerFix()
        .create();
    }

    private void checkSingletonMethodInInterface(final @NotNull RbsMethodMember methodMember) {
      final RbsInterfaceDecl interfaceParent = PsiTreeUtil.getParentOfType(methodMember, RbsInterfaceDecl.class);
      // Both conditions must hold: the member's declaration types include the singleton kind and
      // an interface encloses it.
      if (methodMember.getDeclarationTypes().contains(RbsDeclarationType.SINGLETON_DECLARATION) &&
          interfaceParent != null) {
        // Two alternative fixes are offered: delete the member, or keep it and strip only its
        // `self` prefix.
        final LocalQuickFix removeQuickFix = new MyRemoveStatementFix(
          RbsBundle.message("rbs.annotation.singleton.in.interface.remove.quickfix.name"));

        final ProblemDescriptor removeDescriptor = InspectionManager.getInstance(methodMember.getProject()).createProblemDescriptor(
          methodMember,
          RbsBundle.message("rbs.annotation.singleton.in.interface"),
          removeQuickFix,
          ProblemHighlightType.ERROR,
          true
        );

        final LocalQuickFix removeSelfQuickFix = new MyRemoveSelfPrefixFromMethodFix();
        final ProblemDescriptor removeSelfDescriptor = InspectionManager.getInstance(methodMember.getProject()).createProblemDescriptor(
          methodMember,
          RbsBundle.message("rbs.annotation.singleton.in.interface"),
          removeSelfQuickFix,
          ProblemHighlightType.ERROR,
          true
        );

        // Falls back to the whole member when no method name was parsed, so the annotation always
        // has a range.
        myAnnotationHolder.newAnnotation(HighlightSeverity.ERROR, RbsBundle.message("rbs.annotation.singleton.in.interface"))
          .range(Objects.requireNonNullElse(methodMember.getMethodName(), methodMember))
          .newLocalQuickFix(removeQuickFix, removeDescriptor)
          .registerFix()
          .newLocalQuickFix(removeSelfQuickFix, removeSelfDescriptor)
          .registerFix()
          .create();
      }
    }

    private void checkSingletonAliasInInterface(final @NotNull RbsAliasMember aliasMember) {
      final RbsInterfaceDecl interfaceParent = PsiTreeUtil.getParentOfType(aliasMember, RbsInterfaceDecl.class);

      // Aliases carry a single declaration type, so this compares it directly instead of testing
      // set membership.
      if (interfaceParent == null ||
          aliasMember.getDeclarationType() != RbsDeclarationType.SINGLETON_DECLARATION) {
        return;
      }

      final LocalQuickFix removeQuickFix = new MyRemoveStatementFix(
        RbsBundle.message("rbs.annotation.singleton.in.interface.remove.alias.quickfix.name"));

      final ProblemDescriptor removeDescriptor = InspectionManager.getInstance(aliasMember.getProject()).createProblemDescriptor(
        aliasMember,
        RbsBundle.message("rbs.annotation.singleton.in.interface"),
        removeQuickFix,
        ProblemHighlightType.ERROR,
        true
      );

      final LocalQuickFix removeSelfQuickFix = new MyRemoveSelfPrefixFromAliasFix();
      final ProblemDescriptor removeSelfDescriptor = InspectionManager.getInstance(aliasMember.getProject()).createProblemDescriptor(
        aliasMember,
        RbsBundle.message("rbs.annotation.singleton.in.interface"),
        removeSelfQuickFix,
        ProblemHighlightType.ERROR,
        true
      );

      myAnnotationHolder.newAnnotation(HighlightSeverity.ERROR, RbsBundle.message("rbs.annotation.singleton.in.interface"))
        .range(Objects.requireNonNullElse(aliasMember.getAliasMethodNameIdentifier(), aliasMember))
        .newLocalQuickFix(removeQuickFix, removeDescriptor)
        .registerFix()
        .newLocalQuickFix(removeSelfQuickFix, removeSelfDescriptor)
        .registerFix()
        .create();
    }

    @Override
    public void visitPrependMember(@NotNull RbsPrependMember o) {
      final PsiElement lastFQNPart = ObjectUtils.doIfNotNull(
        o.getQualifiedName(),
        qualifiedName -> ((RbsQualifiedNameElement)qualifiedName).getNameIdentifier()
      );

      // Without a name identifier there is no range to highlight, so nothing is reported.
      if (lastFQNPart == null) return;

      final String text = o.getIncludedModuleText();
      // The interface test uses the member's included-module text rather than the identifier text.
      if (text == null || !RbsNamingConventionUtils.isValidInterfaceName(text)) return;

      // The anonymous fix captures text so its displayed name can show the prepended name.
      LocalQuickFix removeFix = new LocalQuickFix() {
        @Override
        public @NotNull String getName() {
          return RbsBundle.message("rbs.annotation.interface.prepended.remove.quickfix.name", text);
        }

        @Override
        public @NotNull String getFamilyName() {
          return RbsBundle.message("rbs.annotation.interface.prepended.remove.quickfix.family.name");
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
          final PsiElement element = descriptor.getPsiElement();
          // The descriptor's element can be null once the underlying PSI is no longer valid, so
          // the fix then does nothing.
          if (element == null) return;

          // Deletes the whole prepend member, which is the element the descriptor below was built
          // for.
          element.delete();
        }
      };

      final ProblemDescriptor removeProblemDescriptor = InspectionManager.getInstance(o.getProject()).createProblemDescriptor(
        o,
        RbsBundle.message("rbs.annotation.interface.prepended.remove.quickfix.name", text),
        removeFix,
        ProblemHighlightType.ERROR,
        true
      );

      final TextRange lastFQNPartRange = lastFQNPart.getTextRange();
      // The two withFix intentions are attached without a descriptor; only the removal fix gets
      // one.
      myAnnotationHolder.newAnnotation(HighlightSeverity.ERROR, RbsBundle.message("rbs.annotation.interface.prepended"))
        .withFix(new RbsReplacePrependWithIncludeIntention(text))
        .withFix(new RbsReplacePrependWithExtendIntention(text))
        .newLocalQuickFix(removeFix, removeProblemDescriptor)
        .registerFix()
        .range(new TextRange(lastFQNPartRange.getStartOffset(), lastFQNPartRange.getEndOffset()))
        .create();
    }

    /**
     * Generic fix that deletes the whole member its descriptor points to, with a caller-supplied
     * name and a fixed family name.
     */
    private static class MyRemoveStatementFix implements LocalQuickFix {
      private final @IntentionName String myText;

      MyRemoveStatementFix(@IntentionName @NotNull final String text) {
        myText = text;
      }

      @Override
      public @NotNull String getName() {
        return myText;
      }

      @Override
      public @NotNull String getFamilyName() {
        return RbsBundle.message("rbs.annotation.remove.statement.fix");
      }

      @Override
      public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        PsiElement element = descriptor.getPsiElement();
        // Deletes the element the descriptor was created with, which is the whole include, method
        // or alias member.
        element.delete();
      }

      @Override
      public boolean startInWriteAction() {
        // Keeps the interface default, which is true, so applyFix runs inside a write action.
        return LocalQuickFix.super.startInWriteAction();
      }
    }

    /**
     * Shared base for fixes that remove the `self` or `self?` token run in front of a method name.
     */
    private static abstract class MyRemoveSelfPrefixFix implements LocalQuickFix {
      @Override
      public boolean startInWriteAction() {
        return LocalQuickFix.super.startInWriteAction();
      }

      protected Pair<PsiElement, PsiElement> findSelfElementRange(
        final @NotNull PsiElement startingElement,
        final @NotNull RbsMethodName methodName) {
        // Both token kinds are searched forward among startingElement's siblings; either result
        // may be null.
        final PsiElement kSelf = PsiTreeUtil.findSiblingForward(startingElement, RbsElementTypesGenerated.RBS_KSELF, null);
        final PsiElement kSelfQ = PsiTreeUtil.findSiblingForward(startingElement, RbsElementTypesGenerated.RBS_KSELFQ, null);

        // coalesce takes the first non-null, so a plain `self` token wins when both kinds are
        // found.
        final PsiElement startElement = (PsiElement)ObjectUtils.coalesce(kSelf, kSelfQ);

        // The range ends at the sibling just before the name, so the deleted run is the self token
        // plus whatever separates it from the name. For children [def, self, ., foo] the range is
        // self to ".", which removes "self.".
        final PsiElement lastElement = methodName.getPrevSibling();

        return Pair.create(startElement, lastElement);
      }
    }

    private static class MyRemoveSelfPrefixFromMethodFix extends MyRemoveSelfPrefixFix {
      @Override
      public @NotNull String getFamilyName() {
        return RbsBundle.message("rbs.annotation.singleton.method.in.interface.quickfix.family.name");
      }

      @Override
      public @NotNull String getName() {
        return RbsBundle.message("rbs.annotation.singleton.method.in.interface.quickfix.name");
      }

      @Override
      public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        // Only a method member is handled; any other descriptor element leaves the file unchanged.
        if (!(descriptor.getPsiElement() instanceof final RbsMethodMember methodMember)) {
          return;
        }

        final RbsMethodName methodName = methodMember.getMethodName();
        if (methodName == null) {
          return;
        }

        // The search starts at the member's first child, so the first self token in the member is
        // found.
        final Pair<PsiElement, PsiElement> range = findSelfElementRange(methodMember.getFirstChild(), methodName);
        if (range.first != null) {
          // When nothing precedes the name, the second end is null and only the start token is
          // deleted.
          methodMember.deleteChildRange(range.first, range.second == null ? range.first : range.second);
        }
      }
    }

    private static class MyRemoveSelfPrefixFromAliasFix extends MyRemoveSelfPrefixFix {
      @Override
      public @NotNull String getFamilyName() {
        return RbsBundle.message("rbs.annotation.singleton.alias.in.interface.quickfix.family.name");
      }

      @Override
      public @NotNull String getName() {
        return RbsBundle.message("rbs.annotation.singleton.alias.in.interface.quickfix.name");
      }

      @Override
      public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        if (!(descriptor.getPsiElement() instanceof final RbsAliasMember aliasMember)) {
          return;
        }

        final var methodNameList = aliasMember.getMethodNameList();
        // An alias must have exactly two names, the new name and the target; any other count is
        // left alone.
        if (methodNameList.size() != 2) {
          return;
        }

        final var aliasMethodName = methodNameList.get(0);
        final var targetMethodName = methodNameList.get(1);

        final Pair<PsiElement, PsiElement> aliasNameRange = findSelfElementRange(aliasMember.getFirstChild(), aliasMethodName);
        // Removes the prefix before the alias name first. The range stops before that name, so
        // aliasMethodName stays in the tree and can anchor the next search.
        aliasMember.deleteChildRange(aliasNameRange.first, aliasNameRange.second);

        // The second search starts at the alias name, so it finds the self token before the
        // target. For `alias self.foo self.bar` the first deletion removes the "self." before foo
        // and this one removes the "self." before bar.
        final Pair<PsiElement, PsiElement> targetNameRange = findSelfElementRange(aliasMethodName, targetMethodName);
        aliasMember.deleteChildRange(targetNameRange.first, targetNameRange.second);
      }
    }
  }
}
