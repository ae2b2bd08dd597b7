/*
 * Answers definitions searches for JavaScript elements and pushes each find to the consumer, whose
 * false answer stops the current search. For a named element it first reports the other
 * declarations its references resolve to. It then reports inheritors and implementations for a
 * class, and overriding and implementing functions for an overridable function. For anything else,
 * including constructors, it reports what doFindOverridenFunctionStatic finds. A separate pass
 * handles a static, initialized variable passed as the first argument of addEventListener,
 * reporting the listener function passed second. The whole search runs inside a read action.
 */
package com.intellij.lang.javascript.search;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;
import com.intellij.util.QueryExecutor;

import org.jetbrains.annotations.NotNull;

class JSDefinitionsSearchExecutor implements QueryExecutor {
  public boolean execute(@NotNull final PsiElement _sourceElement,
                         @NotNull final Processor<PsiElement> consumer) {
    // PSI may only be read under a read action, so the whole search runs inside one and its
    // Boolean result is unboxed.
    return ApplicationManager.getApplication().runReadAction(new Computable<Boolean>() {
      public Boolean compute() {
        return doExecute(_sourceElement, consumer);
      }
    }).booleanValue();
  }

  private static boolean doExecute(final PsiElement _sourceElement, final Processor<PsiElement> consumer) {
    // Elements whose language is not JavaScript or a dialect of it are not searched, and the
    // method returns true for them.
    if (_sourceElement.getLanguage().isKindOf(Language.findInstance(JavascriptLanguage.class))) {
      if (_sourceElement instanceof PsiNamedElement) {
        // The proxy is unwrapped so the identity checks below compare it with resolve results that
        // are unwrapped the same way.
        final PsiElement sourceElement = JSResolveUtil.unwrapProxy(_sourceElement);
        final GlobalSearchScope searchScope = GlobalSearchScope.projectScope(sourceElement.getProject());
        // Narrows the project scope by excluding files of the JAVA file type; the other scope
        // queries delegate to the project scope unchanged.
        GlobalSearchScope nonJavaScope = new GlobalSearchScope() {
          public boolean contains(@NotNull VirtualFile file) {
            final FileType javaFileType = FileTypeRegistry.getInstance().findFileTypeByName("JAVA");
            return searchScope.contains(file) && file.getFileType() != javaFileType;
          }

          public int compare(@NotNull VirtualFile file1, @NotNull VirtualFile file2) {
            return searchScope.compare(file1, file2);
          }

          public boolean isSearchInModuleContent(@NotNull Module aModule) {
            return searchScope.isSearchInModuleContent(aModule);
          }

          public boolean isSearchInLibraries() {
            return searchScope.isSearchInLibraries();
          }
        };

        ReferencesSearch.search(sourceElement, nonJavaScope).forEach(new Processor<PsiReference>() {
          public boolean process(final PsiReference reference) {
            // Only JS reference expressions are examined; any other reference is skipped and the
            // scan goes on.
            if (reference instanceof JSReferenceExpression) {
              final PsiElement parent = ((JSReferenceExpression)reference).getParent();

              final JSReferenceExpression expr = (JSReferenceExpression)reference;
              // multiResolve yields every candidate, so a reference with several declarations
              // reports each of them.
              final ResolveResult[] results = expr.multiResolve(true);

              for (ResolveResult result : results) {
                PsiElement psiElement = JSResolveUtil.unwrapProxy(result.getElement());

                if (psiElement==null) continue;
                if (JSResolveUtil.isFromPredefinedFile(psiElement.getContainingFile())) continue;
                if (sourceElement == psiElement) continue;

                if (psiElement instanceof JSFunction && sourceElement instanceof JSFunction) {
                  final JSFunction fun = (JSFunction)psiElement;
                  final JSFunction sourceFun = (JSFunction)sourceElement;
                  // A getter and a setter resolve through the same reference but are separate
                  // elements; meeting the opposite accessor ends this reference early, so its
                  // remaining results are not reported.
                  if (( sourceFun.isGetProperty() && fun.isSetProperty() ) ||
                      ( sourceFun.isSetProperty() && fun.isGetProperty() )) return true; // get and set properties are different elements
                }

                // A false from the consumer stops the reference scan.
                if ((psiElement != sourceElement || !(psiElement instanceof JSClass)) && !consumer.process(psiElement)) return false;
              }

              // The first reference that is not part of a definition expression ends the reference
              // scan; the inheritance searches below still run.
              if (!(parent instanceof JSDefinitionExpression)) {
                return false;
              }
            }
            return true;
          }
        });

        if (sourceElement instanceof JSClass) {
          final JSClass clazz = (JSClass)sourceElement;
          Processor<JSClass> delegatingProcessor = new Processor<JSClass>() {
            public boolean process(final JSClass jsClass) {
              // XML-backed classes are reported as they are, other classes through their
              // navigation element.
              PsiElement element = jsClass instanceof XmlBackedJSClass ? jsClass : jsClass.getNavigationElement();
              return consumer.process(element);
            }
          };

          JSClassSearch.searchClassInheritors(clazz, true).forEach(delegatingProcessor);
          if (clazz.isInterface()) {
            JSClassSearch.searchInterfaceImplementations(clazz, true).forEach(delegatingProcessor);
          }
        }
        else if (sourceElement instanceof JSFunction && JSInheritanceUtil.canBeSuperMethod((JSFunction)sourceElement)) {
          final JSFunction baseFunction = (JSFunction)sourceElement;

          Processor<JSFunction> delegatingProcessor = new Processor<JSFunction>() {
            public boolean process(final JSFunction jsFunction) {
              return consumer.process(jsFunction.getNavigationElement());
            }
          };

          JSFunctionsSearch.searchOverridingFunctions(baseFunction, true).forEach(delegatingProcessor);
          final PsiElement parent = baseFunction.getParent();
          // Implementing functions are searched only when the function is declared directly inside
          // an interface.
          if (parent instanceof JSClass && ((JSClass)parent).isInterface()) {
            JSFunctionsSearch.searchImplementingFunctions(baseFunction, true).forEach(delegatingProcessor);
          }
        }
        else if ((!(sourceElement instanceof JSFunction) ||
                  ((JSFunction)sourceElement).isConstructor())
             ) {
          // Applies only to JSPsiElementBase instances; other non-function elements produce no
          // results here.
          if (sourceElement instanceof JSPsiElementBase) {
            JSResolveUtil.doFindOverridenFunctionStatic((JSPsiElementBase)sourceElement).forEach(new Processor<JSPsiElementBase>() {
                public boolean process(final JSPsiElementBase jsNamedElement) {
                  return consumer.process(jsNamedElement);
                }
              });
          }
        }
      }

      JSAttributeList attrList;
      // This pass uses the original element without unwrapping, runs even for unnamed elements,
      // and searches in the default scope rather than the non-Java one.
      if (_sourceElement instanceof JSVariable &&
          (attrList = ((JSVariable)_sourceElement).getAttributeList())!=null &&
          attrList.hasModifier(JSAttributeList.ModifierType.STATIC) &&
          ((JSVariable)_sourceElement).hasInitializer()
         )
      {
        ReferencesSearch.search(_sourceElement).forEach(new Processor<PsiReference>() {
          public boolean process(final PsiReference psiReference) {
            final PsiElement elt = psiReference.getElement();
            PsiElement parent = elt.getParent();

            if (parent instanceof JSArgumentList) {
              final PsiElement grandParent = parent.getParent();
              if (grandParent instanceof JSCallExpression) {
                JSExpression methodExpression = ((JSCallExpression)grandParent).getMethodExpression();

                if (methodExpression instanceof JSReferenceExpression &&
                    "addEventListener".equals(((JSReferenceExpression)methodExpression).getReferencedName())) {
                  JSExpression[] arguments = ((JSArgumentList)parent).getArguments();
                  // The reference must be the first argument and a second argument must exist.
                  if (arguments[0] == elt && arguments.length > 1) {
                    PsiElement argument = arguments[1];
                    if (argument instanceof JSReferenceExpression) {
                      // A reference in listener position is replaced by what it resolves to when
                      // that is a function; otherwise nothing is reported for this call.
                      PsiElement resolve = ((JSReferenceExpression)argument).resolve();
                      if (resolve instanceof JSFunction) argument = resolve;
                    }
                    if (argument instanceof JSFunction) return consumer.process(argument);
                  }
                }
              }
            }
            return true;
          }
        });
      }
    }

    return true;
  }

  /**
   * Raw-typed entry point required by QueryExecutor; an argument that is not a PsiElement fails
   * with ClassCastException.
   */
  public boolean execute(@NotNull final Object sourceElement, @NotNull final Processor processor) {
    return execute((PsiElement)sourceElement, processor);
  }
}
