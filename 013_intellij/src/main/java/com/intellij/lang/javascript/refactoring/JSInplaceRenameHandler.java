/*
 * Decides when a JavaScript element can be renamed directly in the editor and supplies the renamer
 * that does it. Inplace rename is offered only for named, locally scoped elements that are not
 * class members, not fields with accessors, not shorthand destructured variables and not in MXML
 * or FXG files. The renamer splits the references found by a search into those the rename
 * processor renames strictly and those it edits as plain text ranges. The text ranges wait in a
 * field until the base class collects extra elements. doRename first lets the element's rename
 * processor substitute another element, then renames that one.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Pass;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.refactoring.rename.inplace.InplaceRefactoring;
import com.intellij.refactoring.rename.inplace.VariableInplaceRenameHandler;
import com.intellij.refactoring.rename.inplace.VariableInplaceRenamer;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSInplaceRenameHandler extends VariableInplaceRenameHandler {
  @Override
  protected boolean isAvailable(final PsiElement element, final Editor editor, final PsiFile file) {
    // The MXML/FXG check looks at the top-level host file, so code injected into such files is
    // excluded as well.
    return
      editor.getSettings().isVariableInplaceRenameEnabled() &&
      element instanceof JSNamedElement &&
      element.getUseScope() instanceof LocalSearchScope &&
      !JavaScriptSupportLoader.isMxmlOrFxgFile(InjectedLanguageManager.getInstance(file.getProject()).getTopLevelFile(file)) &&
      !JSPropertyFunctionRenameProcessor.isFieldWithAccessors(element) &&
      !JSUtils.isMember(element) &&
      !(element instanceof JSVariable && element.getParent() instanceof JSDestructuringShorthandedProperty);
  }

  @Override
  @Nullable
  protected VariableInplaceRenamer createRenamer(@NotNull final PsiElement elementToRename, final Editor editor) {
    return new VariableInplaceRenamer((PsiNameIdentifierOwner)elementToRename, editor) {

      // Non-strict usages found by collectRefs, kept until collectAdditionalElementsToRename
      // passes them to the base class.
      private final Collection<Pair<PsiElement, TextRange>> myStringUsages = Collections.synchronizedList(new ArrayList<Pair<PsiElement, TextRange>>());

      // Set once performInplaceRename returns; both collecting methods assert it is still false,
      // so they must run before then.
      private boolean myDone = false;

      protected Collection<PsiReference> collectRefs(SearchScope referencesSearchScope) {
        LOG.assertTrue(!myDone);
        final Collection<PsiReference> result = Collections.synchronizedList(new ArrayList<PsiReference>());
        ReferencesSearch.search(myElementToRename, referencesSearchScope).forEach(new Processor<PsiReference>() {
          @Override
          public boolean process(PsiReference ref) {
            if (JSDefaultRenameProcessor.isStrictlyRenameableReference(ref)) {
              result.add(ref);
            }
            else {
              // References that are not strictly renameable are kept as an element plus text range
              // and later renamed as text.
              myStringUsages.add(Pair.create(ref.getElement(), ref.getRangeInElement()));
            }
            // Returning true keeps the search going over all references.
            return true;
          }
        });
        return result;
      }

      @Override
      protected void collectAdditionalElementsToRename(@NotNull List<Pair<PsiElement, TextRange>> stringUsages) {
        LOG.assertTrue(!myDone);
        stringUsages.addAll(myStringUsages);
        super.collectAdditionalElementsToRename(stringUsages);
      }

      @Override
      public boolean performInplaceRename() {
        boolean result = super.performInplaceRename();
        myDone = true;
        return result;
      }

      @Override
      protected boolean buildTemplateAndStart(Collection<PsiReference> refs,
                                              Collection<Pair<PsiElement, TextRange>> stringUsages,
                                              PsiElement scope,
                                              PsiFile containingFile) {

        // When any reference is a shorthand property usage, no template is built and false is
        // returned.
        if (!JSDefaultRenameProcessor.collectShorthandPropertyUsages(refs).isEmpty()) {
          return false;
        }

        final boolean result = super.buildTemplateAndStart(refs, stringUsages, scope, containingFile);
        // The nearest PsiFile or embedded JavaScript block around the scope, the scope itself
        // included, decides myLanguage.
        final PsiElement container = PsiTreeUtil.getNonStrictParentOfType(scope, PsiFile.class, JSEmbeddedContent.class);
        if (container != null) {
          myLanguage = container.getLanguage();
        }
        return result;
      }

      @Override
      @NotNull
      protected TextRange getRangeToRename(@NotNull PsiElement element) {
        if (element.getNode().getElementType() == JSTokenTypes.STRING_LITERAL) {
          if (element.getParent() instanceof JSRecordType.PropertySignature) {
            // Quoted keys of a property signature leave out the quotes: for 'foo', length 5, the
            // range is 1 to 4, which covers foo.
            return new TextRange(1, element.getTextLength() - 1);
          } else {
            return super.getRangeToRename(element);
          }
        }

        return super.getRangeToRename(element);
      }
    };
  }

  @Override
  @Nullable
  public InplaceRefactoring doRename(@NotNull final PsiElement elementToRename, final Editor editor, DataContext dataContext) {
    // Ref carries the renamer out of the callback; it stays null, and null is returned, if the
    // processor never calls pass.
    final Ref<InplaceRefactoring> renamer = new Ref<>();
    final RenamePsiElementProcessor processor = RenamePsiElementProcessor.forElement(elementToRename);
    processor.substituteElementToRename(elementToRename, editor, new Pass<PsiElement>() {
      @Override
      public void pass(PsiElement substituted) {
        renamer.set(JSInplaceRenameHandler.super.doRename(substituted, editor, dataContext));
      }
    });
    return renamer.get();
  }
}
