/*
 * Shared helpers for JavaScript hierarchy views. They choose node ordering from the project's
 * hierarchy settings, find the function-like element an action should start from, resolve call
 * expressions to their target function or class, and build a display name. The DataContext lookup
 * first tries the selected PSI element, then the element at the caret, including JavaScript
 * injected into XML. Both paths end in the private overload, which climbs to the nearest call,
 * function, definition or local variable.
 */
package com.intellij.lang.javascript.hierarchy;

import com.intellij.ide.hierarchy.HierarchyBrowserManager;
import com.intellij.ide.util.treeView.AlphaComparator;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.injected.editor.EditorWindow;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLocalVariable;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSHierarchyUtils {
  /**
   * Sorts by ascending descriptor index; for indices 3 and 5 the result is -2, so the node with
   * index 3 comes first.
   */
  private static final Comparator<NodeDescriptor> NODE_DESCRIPTOR_COMPARATOR = new Comparator<NodeDescriptor>() {
    public int compare(final NodeDescriptor o1, final NodeDescriptor o2) {
      return o1.getIndex() - o2.getIndex();
    }
  };

  /**
   * The setting is read on every call, so switching alphabetical sorting on or off takes effect
   * the next time a comparator is requested.
   */
  public static Comparator<NodeDescriptor> getComparator(final Project project) {
    if (HierarchyBrowserManager.getInstance(project).getState().SORT_ALPHABETICALLY) {
      return AlphaComparator.INSTANCE;
    }

    return NODE_DESCRIPTOR_COMPARATOR;
  }

  /**
   * Function expressions are rejected in this form; the result is the same as passing false.
   */
  @Nullable
  public static JSNamedElement getJSFunction(DataContext dataContext) {
    return getJSFunction(dataContext, false);
  }

  @Nullable
  public static JSNamedElement getJSFunction(DataContext dataContext, boolean allowJSFunctionExpression) {
    Project project = CommonDataKeys.PROJECT.getData(dataContext);
    // Without a project no document manager can be obtained, so there is no way to inspect the
    // caret position.
    if (project == null) return null;

    PsiElement psiElement = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
    JSNamedElement method = getJSFunction(psiElement, allowJSFunctionExpression);
    // An element selected in the data context takes priority over whatever is at the caret.
    if (method != null) return method;

    Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    if (editor == null) return null;

    PsiDocumentManager instance = PsiDocumentManager.getInstance(project);
    // Documents are committed first so that the PSI tree matches the editor text before an element
    // is looked up at the caret offset.
    instance.commitAllDocuments();
    PsiFile file = instance.getPsiFile(editor.getDocument());
    // In XML files the caret offset is taken from the injected editor, so it maps into the
    // injected JavaScript file. If the caret is not inside an injection, psiElement keeps the
    // value from the data context.
    if (file instanceof XmlFile) {
      Editor injEditor = InjectedLanguageUtil.getEditorForInjectedLanguageNoCommit(editor, file);
      if (injEditor instanceof EditorWindow) {
        PsiFile injFile = ((EditorWindow) injEditor).getInjectedFile();
        if (injFile != null) {
          int offset = injEditor.getCaretModel().getOffset();
          psiElement = injFile.findElementAt(offset);
        }
      }
    } else if (file instanceof JSFile) {
      int offset = editor.getCaretModel().getOffset();
      psiElement = file.findElementAt(offset);
    }
    return getJSFunction(psiElement, allowJSFunctionExpression);
  }

  @Nullable
  public static JSFunction getJSFunction(JSCallExpression ce) {
    JSExpression methodExpression = ce.getMethodExpression();
    if (methodExpression instanceof JSReferenceExpression) {
      PsiElement  method = ((JSReferenceExpression)methodExpression).resolve();
      if(method instanceof JSFunction) {
        return (JSFunction) method;
      }
    }
    return null;
  }

  @Nullable
  public static JSSourceElement getJSFunctionOrClass(JSCallExpression callExpression) {
    JSExpression methodExpression = callExpression == null ? null : callExpression.getMethodExpression();
    if (methodExpression instanceof JSReferenceExpression) {
      PsiElement psiElement = ((JSReferenceExpression)methodExpression).resolve();

      if (psiElement instanceof JSFunction ||
          (psiElement instanceof JSClass && ( callExpression instanceof JSNewExpression))) {
        return  (JSSourceElement) psiElement;
      }
    }
    return null;
  }

  @Nullable
  private static JSNamedElement getJSFunction(PsiElement psiElement, boolean allowJSFunctionExpression) {
    JSNamedElement result = null;

    // The search includes psiElement itself and stops at the nearest ancestor of any of the four
    // types. A caret inside a call's arguments therefore selects that call, not the enclosing
    // function, even if the call then fails to resolve.
    JSElement jsElement = psiElement == null ? null : (JSElement) PsiTreeUtil.getNonStrictParentOfType(psiElement, JSCallExpression.class,
                                                               JSFunction.class,
                                                               JSDefinitionExpression.class,
                                                               JSLocalVariable.class);
    if (jsElement instanceof JSCallExpression) {
      result = getJSFunction((JSCallExpression)jsElement);
    } else  if (jsElement instanceof JSFunction) {
      result = (JSFunction)jsElement;
    }  else  if (jsElement instanceof JSDefinitionExpression) {
      result = (JSDefinitionExpression)jsElement;
    }  else  if (jsElement instanceof JSLocalVariable) {
      result = (JSLocalVariable)jsElement;
    }
    // When function expressions are allowed and nothing was found, the original element is
    // accepted if it is named and has a qualified name from which a hierarchy search can start.
    if (result == null && allowJSFunctionExpression &&
        psiElement instanceof JSNamedElement && JSResolveUtil.getQNameToStartHierarchySearch((com.intellij.lang.javascript.psi.JSPsiElementBase)psiElement) != null) {
      return (JSNamedElement)psiElement;
    }
    // function expressions are only accepted when explicitly allowed
    return allowJSFunctionExpression ? result : (result instanceof JSFunctionExpression ? null : result);
  }

  /**
   * For a definition such as a.b.c = function(){}, the referenced text "a.b.c" is returned.
   * Qualified-named elements use their evaluated qualified name, and anything else falls back to
   * getName, which may be null.
   */
  @Nullable
  public static String getQName(@NotNull JSNamedElement jsFunction) {
    if (jsFunction instanceof JSQualifiedNamedElement) {
      return JSResolveUtil.evalQualifiedName((JSQualifiedNamedElement)jsFunction);
    } else if (jsFunction instanceof JSDefinitionExpression) {
      final JSExpression jsExpression = ((JSDefinitionExpression)jsFunction).getExpression();
      if (jsExpression instanceof JSReferenceExpression) {
        return jsExpression.getText();
      }
    }

    return jsFunction.getName();
  }
}
