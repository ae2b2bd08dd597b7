/*
 * Abstract PSI node for a variable in a Thymeleaf expression that acts as its own reference.
 * Resolution and completion both walk the scope through ThymeleafResolveUtil.processReference,
 * using MultiResolveProcessor to find targets and ThymeleafVariantsCollectProcessor to gather
 * lookup items. resolve takes the first multiResolve result, and isReferenceTo and
 * handleElementRename build on it. Renaming parses a small expression file and swaps this node for
 * the parsed EL expression. References from registered providers take precedence over the element
 * itself.
 */
package com.intellij.thymeleaf.lang.psi.impl;

import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiType;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.util.PropertyUtilBase;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.thymeleaf.lang.ThymeleafExpressionsFileType;
import com.intellij.thymeleaf.lang.psi.ThymeleafParserUtil;
import com.intellij.thymeleaf.lang.psi.ThymeleafReference;
import com.intellij.thymeleaf.lang.psi.ThymesELMethodCallExpression;
import com.intellij.thymeleaf.lang.psi.ThymesElExpression;
import com.intellij.thymeleaf.lang.psi.ThymesOgnlExpression;
import com.intellij.thymeleaf.lang.support.beans.ThymeleafVariable;
import com.intellij.thymeleaf.lang.support.processors.MultiResolveProcessor;
import com.intellij.thymeleaf.lang.support.processors.ThymeleafVariantsCollectProcessor;
import com.intellij.thymeleaf.lang.support.utils.ThymeleafResolveUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ThymeleafVariableImpl extends ThymeleafPsiCompositeElementImpl implements ThymeleafReference, ThymesElExpression {

   public ThymeleafVariableImpl(@NotNull ASTNode node) {
      super(node);
   }

   @Override
   public PsiElement getElement() {
      return this;
   }

   @Override
   public PsiReference getReference() {
      PsiReference[] result = this.getReferences();
      // Exactly one provider reference is used directly; with none, or with several, the element
      // stands for itself.
      return result.length == 1 ? result[0] : this;
   }

   @Override
   @NotNull
   public PsiReference[] getReferences() {
      PsiReference[] references = ReferenceProvidersRegistry.getReferencesFromProviders(this);
      // Without this fallback, an element with no contributed providers would expose no reference
      // at all.
      if(references.length == 0) {
         references = new PsiReference[] { this };
      }
      return references;
   }

   @Override
   public TextRange getRangeInElement() {
      // The range spans the whole element text: an element at file offsets 10 to 15 yields the
      // range 0 to 5.
      final TextRange textRange = getTextRange();
      return new TextRange(0, textRange.getEndOffset() - textRange.getStartOffset());
   }

   @NotNull
   @Override
   public String getCanonicalText() {
      return getText();
   }

   @Override
   @Nullable
   public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
      final ThymesELMethodCallExpression parentMethodCall =
          PsiTreeUtil.getParentOfType(getElement(), ThymesELMethodCallExpression.class);
      final PsiElement resolved = resolve();
      // When the target is a method but this node is not the method part of an enclosing call, the
      // usage is a property access, so an accessor name is turned into its property name, e.g.
      // getFoo becomes foo. Names that are not accessors leave getPropertyName returning null and
      // are kept as given.
      if (resolved instanceof PsiMethod && (parentMethodCall == null || parentMethodCall.getMethod() != getElement())) {
         final String possibleNewPropertyName = PropertyUtilBase.getPropertyName(newElementName);
         if (possibleNewPropertyName != null) {
            newElementName = possibleNewPropertyName;
         }
      }

      // The new name is wrapped as "${ name}" and parsed as an expressions file, so the
      // replacement is a real EL node of the right type rather than raw text.
      final PsiFile file = PsiFileFactory.getInstance(getProject()).createFileFromText("thymeleaf_fake", ThymeleafExpressionsFileType.EXPRESSIONS, "${ " + newElementName + "}");
      // The file's first child is taken to be the OGNL wrapper; its inner EL expression is what
      // replaces this node.
      ThymesElExpression expr = ((ThymesOgnlExpression) file.getFirstChild()).getElExpression();
      assert expr != null;
      return replace(expr);
   }

   @Nullable
   @Override
   public PsiElement bindToElement(@NotNull final PsiElement element) throws IncorrectOperationException {
      if (element instanceof PsiClass) {
         // Only binding to a class rewrites text, and then to the class's simple name; any other
         // element is returned as is.
         return handleElementRename(((PsiClass)element).getName());
      }
      return element;
   }

   @Override
   public boolean isReferenceTo(PsiElement element) {
      final PsiElement resolved = resolve();
      // Variables are compared through their navigation elements, whichever side holds the
      // ThymeleafVariable, so a usage matches the declaration it navigates to.
      if (resolved instanceof ThymeleafVariable) {
         final PsiElement navigationElement = resolved.getNavigationElement();
         return element.equals(navigationElement);
      }
      if (element instanceof ThymeleafVariable) {
         final PsiElement that = element.getNavigationElement();
         return that.equals(resolved);
      }
      return element.equals(resolved);
   }

   @Override
   @NotNull
   public Object[] getVariants() {
      final ThymeleafVariantsCollectProcessor proc = new ThymeleafVariantsCollectProcessor(this);
      ThymeleafResolveUtil.processReference(this, proc);
      final Set<LookupElementBuilder> results = proc.getResults();
      return ArrayUtil.toObjectArray(results);
   }

   @Override
   public boolean isSoft() {
      // The reference is reported as hard rather than soft.
      return false;
   }

   @Override
   public PsiElement resolve() {
      ResolveResult[] results = multiResolve(true);
      // Only the first of several results is returned; null when nothing resolves.
      return results.length == 0 ? null : results[0].getElement();
   }

   @Nullable
   @Override
   public PsiType getType() {
      return ThymeleafParserUtil.getType(this);
   }

   @Override
   @NotNull
   public ResolveResult[] multiResolve(boolean incompleteCode) {
      final MultiResolveProcessor proc = new MultiResolveProcessor(this);
      ThymeleafResolveUtil.processReference(this, proc);
      return proc.getResults();
   }
}
