/*
 * Go-to-super action for JavaScript code. It starts from the named element enclosing the caret and
 * collects what a function overrides or implements, or the supers of a class. invoke chooses the
 * targets and the popup title. doNavigate then orders the targets with sort, using the class-list
 * renderer, and hands them to PsiElementListNavigator. When the caret is inside neither a function
 * nor a class, nothing happens.
 */
package com.intellij.lang.javascript.navigation;

import com.intellij.codeInsight.daemon.impl.PsiElementListNavigator;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.lang.LanguageCodeInsightActionHandler;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.search.JSGotoTargetRendererProvider;
import com.intellij.lang.javascript.ui.JSFormatUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JavaScriptGotoSuperHandler implements LanguageCodeInsightActionHandler {

  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    PsiElement at = file.findElementAt(editor.getCaretModel().getOffset());
    // Nothing to do when no PSI leaf sits at the caret offset.
    if(at==null) return;
    
    JSNamedElement namedElement = PsiTreeUtil.getParentOfType(at, JSNamedElement.class);
    final PsiElement parent = namedElement != null ? namedElement.getParent():null;

    // For an assignment such as a.foo = function() {}, the caret lands in the left-hand
    // definition. The search therefore moves to the assigned function expression, so the function
    // branch below applies.
    if ( namedElement instanceof JSDefinitionExpression && parent instanceof JSAssignmentExpression ) {
      PsiElement rOperand = ((JSAssignmentExpression)parent).getROperand();
      if (rOperand instanceof JSFunctionExpression ) namedElement = (JSNamedElement)rOperand;
    }

    if(namedElement instanceof JSFunction) {
      final JSFunction function = (JSFunction)namedElement;
      Collection<? extends JSNamedElement> methods = JSInheritanceUtil.findNearestOverriddenMembers(function,true);
      // Overridden members are preferred; implemented interface methods are searched only when
      // nothing is overridden.
      if (methods.isEmpty()) methods = JSInheritanceUtil.findImplementedMethods(function);
      String qName = function.getQualifiedName();

      // A function expression gets as its name the text of the expression it is assigned to, so
      // the lookup below uses the assignment target rather than the function's own qualified name.
      if (function instanceof JSFunctionExpression) {
        JSNamedElement element = JSUtils.findInitializedElement(((JSFunctionExpression)function));
        if (element instanceof JSDefinitionExpression) qName = ((JSDefinitionExpression)element).getExpression().getText();
      }

      // As a last resort, the nearest extended JS types are looked up by name. This happens only
      // when nothing was found and the name equals the one the hierarchy search starts from.
      if (methods.isEmpty() && qName != null && qName.equals(JSResolveUtil.getQNameToStartHierarchySearch(function))) {
        methods = JSTypeEvaluateManager.findNearestExtendedJSTypes(function, qName);
      }

      String name = JSFormatUtil.formatMethod(function, 1, 0);
      // Files in the ECMAScript L4 language get the method wording in the popup title, and other
      // files the function wording. The message also receives the formatted name and the target
      // count.
      final boolean ecma = namedElement.getContainingFile().getLanguage().is(JavaScriptSupportLoader.ECMA_SCRIPT_L4);
      doNavigate((Collection<NavigatablePsiElement>)methods, JSBundle.message(ecma ? "choose.super.method" : "choose.super.function",name,methods.size()), editor);
    } else if (namedElement instanceof JSClass) {
      String name = JSFormatUtil.formatClass((JSClass)namedElement, 1);
      final JSClass[] supers = ((JSClass)namedElement).getSupers();
      // The targets for a class are the supers returned by getSupers, and their count goes into
      // the title.
      doNavigate(Arrays.asList(supers), JSBundle.message("choose.super.classifier",name,supers.length), editor);
    }
  }

  /**
   * Runs outside a write action; invoke only reads PSI and opens a popup.
   */
  public boolean startInWriteAction() {
    return false;
  }

  /**
   * Accepted for every editor and file; invoke itself returns quietly when no function or class
   * encloses the caret.
   */
  public boolean isValidFor(Editor editor, PsiFile file) {
    return true;
  }
  
  private static void doNavigate(Collection<? extends NavigatablePsiElement> items,
                                 final String popupTitle,
                                 final Editor editor) {
    JSGotoTargetRendererProvider.JSClassListCellRenderer renderer = new JSGotoTargetRendererProvider.JSClassListCellRenderer();

    items = sort(items, renderer);
    PsiElementListNavigator.openTargets(editor, items.toArray(
      new NavigatablePsiElement[0]), popupTitle, null, renderer);
  }

  /**
   * Copies items into a new list so the caller's collection keeps its order. The copy is then
   * sorted by comparing each element's object from the renderer, so rows follow the renderer's
   * ordering.
   */
  public static List<? extends NavigatablePsiElement> sort(final Collection<? extends NavigatablePsiElement> items, final PsiElementListCellRenderer renderer) {
    List<NavigatablePsiElement> sorted = new ArrayList<>(items);
    Collections.sort(sorted, new Comparator<NavigatablePsiElement>() {
     public int compare(final NavigatablePsiElement o1, final NavigatablePsiElement o2) {
       return renderer.getComparingObject(o1).compareTo(renderer.getComparingObject(o2));
     }
    });
    return sorted;
  }
}
