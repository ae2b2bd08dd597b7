/*
 * Checks JSDoc class annotations and two JavaScript syntax rules. `@implements` tags must name
 * interfaces, and the type hierarchy must not lead back to the class. A class with `@implements`
 * must define every instance method of the interfaces it reaches. `new` on an interface is
 * flagged, as is a parameter after a rest parameter in plain JavaScript. `visitJSDocComment`
 * collects interface names into an ordered set, and `processNonimplementedMethods` scans the whole
 * symbol index against that set, using each interface's position in the set to name it in
 * messages.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.documentation.JSDocumentationProcessor;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSNamedElementIndexItem;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.index.JSNamespace;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.index.JavaScriptSymbolProcessor;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.validation.fixes.ImplementJSDocMethodsFix;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.OrderedSet;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSClosureCompilerSyntaxInspection extends JSInspection {
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.closure.compiler.syntax.inspection.name");
  }

  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WARNING;
  }

  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    return new JSElementVisitor() {

      @Override
      public void visitJSDocComment(final JSDocComment comment) {
        final String className = JSDocumentationUtils.findNameOfClassAppliedTo(comment);
        // Comments not applied to a class are skipped.
        if (className == null) return;

        // May be null; each problem below then falls back to the comment itself.
        final PsiElement errorElement = JSDocumentationUtils.findAttachedElementFromComment(comment);

        final Set<String> commentInterfaces = new THashSet<String>();
        boolean hasImplements = false;
        // `hasImplements` is set by any `@implements` tag, even one with no value or naming a
        // non-interface, so the method check below can still run.
        for (JSDocTag docTag : comment.getTags()) {
          final JSDocumentationUtils.DocTag tag = JSDocumentationUtils.getDocTag(docTag.getText());
          if (tag != null && tag.type == JSDocumentationProcessor.MetaDocType.IMPLEMENTS) {
            hasImplements = true;
            final JSDocTagValue tagValue = docTag.getValue();
            if (tagValue != null) {
              if (JSSymbolUtil.isInterface(tag.matchName, comment)) {
                commentInterfaces.add(tag.matchName);
              } else {
                holder.registerProblem(tagValue, JSBundle.message("js.closure.compiler.syntax.implements.not.interface", tag.matchName));
              }
            }
          }
        }
        final OrderedSet<String> implementedInterfaces = new OrderedSet<String>();
        // The callback returns true so the whole hierarchy is walked, and it records every
        // interface met.
        JSTypeEvaluateManager.iterateTypeHierarchy(comment, Collections.singleton(className), false, true, new JSTypeEvaluateManager.NamespaceProcessor() {
          public boolean process(String qName, VirtualFile context) {
            // Meeting the class's own name during the walk is reported as cyclic inheritance; the
            // walk is not stopped.
            if (className.equals(qName)) {
              holder.registerProblem(
                errorElement != null ? errorElement:comment,
                JSBundle.message("js.closure.compiler.syntax.cyclic.inheritance", className)
              );
            }
            // `OrderedSet` keeps first-seen order; later code stores and reads interfaces by their
            // index in this set.
            if (commentInterfaces.contains(qName) || JSSymbolUtil.isInterface(qName, comment)) {
              implementedInterfaces.add(qName);
            }
            return true;
          }
        }, null);

        // Interfaces themselves are not checked for unimplemented methods.
        if (hasImplements && !JSSymbolUtil.isInterface(className, comment)) {
          processNonimplementedMethods(className, errorElement != null ? errorElement:comment, implementedInterfaces, holder);
        }
      }

      @Override public void visitJSNewExpression(final JSNewExpression node) {
        // Calling super first keeps the default visiting of the new expression.
        super.visitJSNewExpression(node);

        final JSExpression expression = node.getMethodExpression();
        if (expression instanceof JSReferenceExpression) {
          // The reference text is used directly as the qualified name to look up.
          if (JSSymbolUtil.isInterface(expression.getText(), expression)) {
            holder.registerProblem(
              expression,
              JSBundle.message("javascript.interface.can.not.be.instantiated.message"));
          }
        }
      }

      @Override public void visitJSParameterList(final JSParameterList node) {
        final DialectOptionHolder dialect = DialectDetector.dialectOfFile(node.getContainingFile());
        // Only the JavaScript dialect is checked. After the first rest parameter every later
        // parameter is reported, but the rest parameter itself is not; for `(a, ...b, c, d)`, `c`
        // and `d` are reported.
        if (dialect != null && dialect.isJavaScript()) {
          boolean error = false;
          for(final JSParameter p:node.getParameters()) {
            if (p.isRest()) {
              error = true;
            } else if (error) {
              holder.registerProblem(p, JSBundle.message("javascript.validation.message.parameter.is.not.allowed.after.rest.parameter"));
            }
          }
        }
      }
    };
  }

  private static void processNonimplementedMethods(final String className,
                                                   @NotNull final PsiElement errorElement,
                                                   final OrderedSet<String> implementedInterfaces,
                                                   final ProblemsHolder holder) {
    // For each interface, in set order, the name component list is built once so each indexed
    // function can be matched against it cheaply.
    final List<String>[] implementedInterfacesNamesComponents = new List[implementedInterfaces.size()];
    for (int i = 0; i < implementedInterfaces.size(); i++) {
      final String anInterface = implementedInterfaces.get(i);
      implementedInterfacesNamesComponents[i] = new ArrayList<String>(3);
      BaseJSSymbolProcessor.addIndexListFromQName(anInterface, implementedInterfacesNamesComponents[i]);
    }

    final PsiFile file = errorElement.getContainingFile();
    // Maps a method name to the index of its interface in `implementedInterfaces`; when several
    // interfaces declare the same name, the last matching index wins.
    final THashMap<String, Integer> methodsToImplement = new THashMap<String, Integer>();

    final ArrayList<String> implementedMethods = new ArrayList<String>(3);
    final ArrayList<String> classNameComponents = new ArrayList<String>(3);
    BaseJSSymbolProcessor.addIndexListFromQName(className, classNameComponents);

    final JavaScriptSymbolProcessor processor = new JavaScriptSymbolProcessor.DefaultSymbolProcessor() {
      public boolean processFunction(JSNamespace namespace, final String name, JSNamedElement function) {
        // Static functions never count as implementations or as interface requirements.
        if (((JSNamedElementProxy)function).getIndexItem().hasProperty(JSNamedElementIndexItem.Property.Static)) return true;

        JSNamespace currentNs = namespace;
        boolean classMethod = true;

        // Walks the function's namespace chain outward while comparing class name components from
        // the last one back. Every component must match, and a parent must still exist after each
        // match; a null parent ends the walk as no match.
        for(int i = classNameComponents.size() - 1; i >= 0; i--) {
          if (classNameComponents.get(i).equals(currentNs.getName())) {
            currentNs = currentNs.getParent();

            if (currentNs == null) {
              classMethod = false;
              break;
            }
          } else {
            classMethod = false;
            break;
          }
        }

        // Any non-static function in the class's namespace counts as implemented, whether or not
        // it is marked as an instance member.
        if (classMethod) {
          implementedMethods.add(name);
          return true;
        }

        // Only instance functions of an interface become required methods.
        if (!((JSNamedElementProxy)function).getIndexItem().hasProperty(JSNamedElementIndexItem.Property.Instance)) return true;

        for (int j = 0; j < implementedInterfacesNamesComponents.length; j++) {
          final List<String> myNameComponents = implementedInterfacesNamesComponents[j];
          boolean completeMatch = true;
          currentNs = namespace;

          for(int i = myNameComponents.size() - 1; i >= 0; i--) {
            if (myNameComponents.get(i).equals(currentNs.getName())) {
              currentNs = currentNs.getParent();

              if (currentNs == null) {
                completeMatch = false;
                break;
              }
            } else {
              completeMatch = false;
              break;
            }
          }

          // `currentNs != namespace` rejects an empty component list: the loop never runs, so
          // `completeMatch` stays true while `currentNs` is unchanged.
          if (completeMatch && currentNs != namespace) {
            methodsToImplement.put(name, j);
          }
        }

        return true;
      }

      // Non-function symbols are ignored, and scanning continues.
      protected boolean process(final PsiElement namedElement, final JSNamespace namespace) {
        return true;
      }

      public PsiFile getBaseFile() {
        return file;
      }

      public String getRequiredName() {
        return null;
      }
    };
    final JavaScriptIndex index = JavaScriptIndex.getInstance(errorElement.getProject());
    // Visits every symbol in the project index, filling both collections before they are compared
    // below.
    index.processAllSymbols(processor);

    final List<String> notImplemented = new ArrayList<String>(3);
    // A required method is missing when no non-static function of the same name exists in the
    // class namespace; order follows the hash map's iteration.
    for(String methodToImplement:methodsToImplement.keySet()) {
      if (!implementedMethods.contains(methodToImplement)) notImplemented.add(methodToImplement);
    }

    if (!notImplemented.isEmpty()) {
      // With strict set to false, `errorElement` itself may be the returned source element. If
      // none is found, nothing is reported.
      JSSourceElement parent = PsiTreeUtil.getParentOfType(errorElement, JSSourceElement.class, false);

      if (parent != null) {
        // Names build up in this set as problems are registered.
        final THashSet<String> notImplementedNames = new THashSet<String>();
        for(int i = 0; i < notImplemented.size(); ++i) {
          final String notImplementedName = notImplemented.get(i);
          notImplementedNames.add(notImplementedName);
          String message = JSBundle.message(
            "javascript.validation.message.interface.method.not.implemented",
            notImplementedName, implementedInterfaces.get(methodsToImplement.get(notImplemented.get(i)))
          );
          // Only the last problem gets the quick fix, at which point `notImplementedNames` holds
          // every missing name, so one fix implements them all; earlier problems carry no fix.
          final LocalQuickFix[] fix = (i == notImplemented.size() - 1) ?
                                      new LocalQuickFix[]{ new ImplementJSDocMethodsFix(parent, className, notImplementedNames) } :
                                      new LocalQuickFix[0];

          holder.registerProblem(errorElement, message, fix);
        }
      }
    }
  }
}
