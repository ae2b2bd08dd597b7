/*
 * Completion provider for the name being declared in a qualified named element. For a TypeScript
 * module declaration it proposes sibling module names from the enclosing namespace. It drops
 * private ones that live under another parent, and drops non-sibling ones when the current module
 * is itself private. Names are deduplicated. For explicit completion, not auto-popup, it also
 * offers every unqualified reference in the execution scope that resolves to nothing. Nested
 * functions are not searched.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Completes qualified names and namespaces
 */
public class JSQualifiedElementNameCompletionProvider extends CompletionProvider<CompletionParameters> {
  private static boolean isModulePrivate(@NotNull TypeScriptModule module) {
    JSAttributeList attList = module.getAttributeList();
    // A module with no attribute list is not private.
    return attList != null && attList.getAccessType() == JSAttributeList.AccessType.PRIVATE;
  }

  private static boolean isSameModuleElement(@Nullable PsiElement element, @Nullable PsiElement otherElement) {
    // Two nulls count as the same location, but one null and one non-null do not.
    if (element == null && otherElement == null) return true;

    if (element != null && otherElement != null) {
      if (element == otherElement) return true;
      if (element instanceof TypeScriptModule && otherElement instanceof TypeScriptModule) {
        // Distinct module objects match only with equal qualified names and the same start offset;
        // for example, two "A.B" modules both starting at offset 10 match, while the same name at
        // offsets 10 and 40 does not.
        return Objects.equals(((TypeScriptModule)element).getQualifiedName(), ((TypeScriptModule)otherElement).getQualifiedName()) &&
               element.getNode().getStartOffset() == otherElement.getNode().getStartOffset();
      }
    }

    return false;
  }

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    PsiElement position = parameters.getPosition();
    PsiElement parent = position.getParent();
    assert parent instanceof JSQualifiedNamedElement : "must be filtered in JSPatternBasedCompletionContributor";
    // Package statements and shorthand destructuring properties get no proposals from this
    // provider.
    if (parent instanceof JSPackageStatement || parent.getParent() instanceof JSDestructuringShorthandedProperty) {
      return;
    }

    if (parent instanceof TypeScriptModule) {
      boolean isPrivateModuleContext = isModulePrivate((TypeScriptModule)parent);
      PsiElement grandParent = parent.getParent();
      // A module directly inside another module searches that module's qualified name; otherwise
      // the root namespace "" is searched.
      String ns = grandParent instanceof TypeScriptModule ? ((TypeScriptModule)grandParent).getQualifiedName() : "";

      // A null qualified name on the enclosing module skips module proposals entirely.
      if (ns != null) {
        Collection<JSPsiElementBase> children =
          TypeScriptClassResolver.getInstance().findChildren(ns, parent.getContainingFile());
        Set<String> added = ContainerUtil.newHashSet();

        for (JSPsiElementBase child : children) {
          if (!(child instanceof TypeScriptModule)) continue;

          // Three checks: a private child must share the current parent; inside a private module
          // every child must share that parent; and the module being declared, matched by start
          // offset, is excluded.
          if ((!isModulePrivate((TypeScriptModule)child) || isSameModuleElement(child.getParent(), grandParent)) &&
              (!isPrivateModuleContext || isSameModuleElement(child.getParent(), grandParent)) &&
              child.getNode().getStartOffset() != parent.getNode().getStartOffset()) {

            String childName = child.getName();
            // The set keeps the first module of each name, so merged declarations of one namespace
            // appear once.
            if (childName != null && added.add(childName)) {
              LookupElement item = JSLookupUtilImpl.createPrioritizedLookupItem(child, childName, JSLookupPriority.SMART_PRIORITY, true, false);
              assert item != null;
              result.addElement(item);
            }
          }
        }
      }
    }

    PsiElement scope = JSPsiImplUtils.getExecutionScope(parent);
    // The scope walk runs only for explicitly invoked completion, so auto-popup does not pay for
    // resolving every reference.
    if (scope != null && !parameters.isAutoPopup()) {
      THashSet<String> unresolvedReferences = new THashSet<>();
      scope.acceptChildren(new JSRecursiveWalkingElementVisitor() {
        @Override
        public void visitJSReferenceExpression(final JSReferenceExpression node) {
          // The super call keeps the walk going into the node's children before this node is
          // checked.
          super.visitJSReferenceExpression(node);
          if (node.getQualifier() == null) {
            // Resolution runs on the original-file counterpart when one exists, so the result does
            // not depend on the completion copy.
            JSReferenceExpression originalNode = (JSReferenceExpression)CompletionUtil.getOriginalOrSelf(node);
            // Only unresolved references are collected, as names likely meant to be declared here;
            // the set deduplicates repeated uses.
            if (originalNode.multiResolve(false).length == 0) unresolvedReferences.add(originalNode.getReferenceName());
          }
        }

        // Empty overrides stop the walk at nested function expressions and declarations, so
        // references inside them are not collected.
        @Override
        public void visitJSFunctionExpression(@NotNull JSFunctionExpression node) {
        }

        @Override
        public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
        }
      });
      // Unresolved names are added as plain lookup items without a PSI element or priority.
      unresolvedReferences.forEach(s -> result.addElement(LookupElementBuilder.create(s)));
    }
  }
}
