/*
 * Turns a named function declaration, or a named function expression exported with export default,
 * into a variable or class field whose value is an anonymous function or arrow function.
 * isAvailable finds the function from the caret element through getFunction and sets the menu text
 * from canConvertToArrowFunction. invoke first collects hoisting conflicts through getConflicts
 * and checkUsedInStatements and shows them. It then runs a reference search under a progress
 * dialog to learn whether the name is assigned anywhere, and finally rewrites the PSI inside a
 * write action. A found assignment rules out a const declaration.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.inspections.JSRecursiveWalkingElementSkippingNestedFunctionsVisitor;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionDeclaration;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.refactoring.util.JSFunctionsRefactoringUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.MultiMap;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNamedToFunctionExpressionIntention extends JavaScriptIntention {
  public JSNamedToFunctionExpressionIntention() {
    // Default label only; isAvailable overwrites it for each element with the arrow or
    // function-expression wording.
    setText(JSBundle.message("js.named.to.anonymous.family.name"));
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.named.to.anonymous.family.name");
  }

  @Override
  public boolean startInWriteAction() {
    // False because invoke runs a modal reference search with progress, which cannot run inside a
    // write action; the edit itself is wrapped in WriteAction.run later.
    return false;
  }

  @Nullable
  @Override
  public PsiElement getElementToMakeWritable(@NotNull PsiFile currentFile) {
    // The whole file is made writable because the rewrite may insert a new statement before an
    // export default, not only touch the function itself.
    return currentFile;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!super.isAvailable(project, editor, element)) return false;

    JSFunction declaration = getFunction(element);

    // Only named functions of kind SIMPLE that are not ambient TypeScript declarations qualify; a
    // function without a name would give an empty variable name.
    if (declaration != null &&
        !StringUtil.isEmpty(declaration.getName()) &&
        declaration.getKind() == JSFunction.FunctionKind.SIMPLE &&
        !TypeScriptPsiUtil.isAmbientDeclaration(declaration)) {
      DialectOptionHolder dialect = DialectDetector.dialectOfElement(declaration);
      boolean isClassMember = declaration.getParent() instanceof JSClass;
      // Class members qualify only where the dialect treats classes as ES6 implementations,
      // because the result is a class field.
      if (!isClassMember || JSClassUtils.isES6ClassImplementation(dialect)) {
        // For example, a method in an ES6 class whose dialect supports arrows gets the "field"
        // wording, and a top-level function gets "variable".
        setText(canConvertToArrowFunction(dialect, declaration)
                ? JSBundle.message("js.named.to.arrow.text", isClassMember ? "field" : "variable")
                : JSBundle.message("js.named.to.function.expression.text"));
        return true;
      }
    }

    return false;
  }

  @Override
  public void invoke(@NotNull final Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    JSFunction declaration = getFunction(element);
    // Holds because isAvailable returned true for this same element, and it uses the same
    // getFunction lookup.
    assert declaration != null;
    boolean isClassMember = declaration.getParent() instanceof JSClass;
    // If the user rejects the conflicts, nothing is changed; class members pass null conflicts.
    if (!JSRefactoringUtil.showConflictsDialog(declaration.getProject(), getConflicts(declaration, isClassMember))) return;

    // A Ref is used so the lambda that runs under the progress dialog can hand its result back.
    Ref<Boolean> hasReassignments = new Ref<>(Boolean.FALSE); // true if the function is re-assigned somewhere
    // forEach returns false once the processor stops, which happens at the first reference that is
    // the target of a definition such as "foo = other"; the negation stores true. A false return
    // from the progress call means the user cancelled, and the method exits without editing.
    if (!ProgressManager.getInstance()
      .runProcessWithProgressSynchronously(
        () -> hasReassignments.set(!ApplicationManager.getApplication().runReadAction((Computable<Boolean>)() -> ReferencesSearch.search(declaration, declaration.getUseScope())
            .forEach(reference -> {
              if (reference instanceof JSReferenceExpression
                  && ((JSReferenceExpression)reference).getParent() instanceof JSDefinitionExpression
                  && JSSymbolUtil.isAccurateReferenceExpressionName(((JSReferenceExpression)reference), declaration.getName())) {
                return false;
              }
              return true;
            })
        )),
        "Find Usages",
        true,
        declaration.getProject())) {
      return;
    }

    WriteAction.run(() -> performReplacement(declaration, isClassMember, hasReassignments.get() == Boolean.TRUE));
  }

  private static void performReplacement(@NotNull JSFunction function, boolean isClassMember, boolean hasReassignments) {
    String functionName = function.getName();
    assert functionName != null;
    String semicolon = JSCodeStyleSettings.getSemicolon(function);
    DialectOptionHolder dialectOptionHolder = DialectDetector.dialectOfElement(function);
    // const is used only when no reassignment was found and the dialect supports const; otherwise
    // the dialect's default variable keyword applies.
    String varPrefix = !hasReassignments && DialectDetector.hasFeature(dialectOptionHolder, JSLanguageFeature.CONST_DEFINITIONS)
                       ? "const "
                       : JSChangeUtil.getVariablePrefix(dialectOptionHolder);
    // A placeholder statement such as "const foo = null;" (or "foo = null;" for a class field) is
    // parsed in the function's context, so that its null initializer can be swapped for the real
    // function.
    JSVarStatement varStatement = isClassMember
                                  ? JSChangeUtil.createClassMemberPsiFromTextWithContext(functionName + " = null" + semicolon, function,
                                                                                         JSVarStatement.class)
                                  : JSChangeUtil.createStatementPsiFromTextWithContext(
                                    String.format("%s %s = null%s", varPrefix, functionName, semicolon), function, JSVarStatement.class);
    assert varStatement != null;

    JSExpression initializer = null;
    // The placeholder declares exactly one variable, and its initializer is the null literal.
    JSVariable variable = ArrayUtil.getFirstElement(varStatement.getVariables());
    if (variable != null) initializer = variable.getInitializer();
    assert initializer != null;

    // Attributes and the doc comment are carried over before the function node is replaced, while
    // the original is still in the tree.
    JSFunctionsRefactoringUtil.moveNonFunctionAttributes(function, varStatement);
    PsiComment docComment = JSDocumentationUtils.findDocComment(function);
    JSDocumentationUtils.copyJSDocComment(docComment, varStatement);

    // The choice uses the same test as isAvailable, so the result matches the label the user saw.
    if (canConvertToArrowFunction(dialectOptionHolder, function)) {
      initializer.replace(JSFunctionsRefactoringUtil.createArrowFunction(function));
    }
    else {
      initializer.replace(JSFunctionsRefactoringUtil.createAnonymousFunctionExpression(function));
    }
    // For "export default function f", the exported function becomes a reference to the name.
    // The variable is inserted before the export statement so the name is defined when the export
    // is evaluated.
    if (function.getParent() instanceof ES6ExportDefaultAssignment) {
      ES6ExportDefaultAssignment exportDefault = (ES6ExportDefaultAssignment)function.getParent();
      // The function inside the export is replaced by a bare reference to its name, leaving
      // "export default foo".
      function.replace(JSChangeUtil.createExpressionPsiWithContext(functionName, function, JSExpression.class));
      JSChangeUtil.doAddBefore(exportDefault.getParent(), varStatement, exportDefault);
    }
    else {
      // The declaration is swapped in place for the new statement, so its position in the block
      // does not change.
      function.replace(varStatement);
    }
  }

  @Nullable
  private static MultiMap<PsiElement, String> getConflicts(@NotNull JSFunction declaration, boolean isClassMember) {
    if (isClassMember) return null; // always working for class members

    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    // Falls back to the containing file when no lexical scope is found.
    PsiElement useScope = ObjectUtils.coalesce(JSUseScopeProvider.getLexicalScope(declaration), declaration.getContainingFile());

    // The search starts at the nearest enclosing function scope or block statement.
    JSElement currentBlock = PsiTreeUtil.getContextOfType(declaration, JSExecutionScope.class, JSBlockStatement.class);
    JSSourceElement[] statements = ObjectUtils.coalesce(PsiTreeUtil.getChildrenOfType(currentBlock, JSSourceElement.class), JSStatement.EMPTY);
    // For export default, the export statement, not the function, is the element that sits in the
    // block.
    PsiElement holder = declaration.getParent() instanceof ES6ExportDefaultAssignment ? declaration.getParent() : declaration;
    JSSourceElement containingDeclaration = PsiTreeUtil.getNonStrictParentOfType(holder, JSSourceElement.class);
    // The index is -1 when the holder is not a direct child of the block; then every statement in
    // the block is checked.
    int declarationIndex = ArrayUtil.indexOf(statements, containingDeclaration);

    while (currentBlock != null) {
      // Only statements before the declaration are checked: a hoisted declaration can be called
      // there, but after the rewrite the variable would not yet be assigned.
      checkUsedInStatements(statements, declaration, declarationIndex < 0 ? statements.length : declarationIndex, conflicts);

      // In outer blocks the whole block comes before the new assignment, so all of its statements
      // are checked.
      declarationIndex = -1;
      currentBlock = PsiTreeUtil.getContextOfType(currentBlock, JSExecutionScope.class, JSBlockStatement.class);
      // The walk stops at a function boundary or once the block encloses the whole use scope,
      // because references outside it cannot see the name.
      if (currentBlock instanceof JSFunction || PsiTreeUtil.isAncestor(currentBlock, useScope, false)) break;
      if (currentBlock != null) {
        statements = ObjectUtils.coalesce(PsiTreeUtil.getChildrenOfType(currentBlock, JSStatement.class), JSSourceElement.EMPTY_ARRAY);
      }
    }

    return conflicts;
  }

  private static void checkUsedInStatements(@NotNull JSSourceElement[] statements,
                                            @NotNull JSFunction target,
                                            int lastIndex,
                                            @NotNull MultiMap<PsiElement, String> conflicts) {
    // lastIndex is exclusive, so the declaration's own statement is never checked.
    for (int i = 0; i < lastIndex; i++) {
      JSSourceElement statement = statements[i];
      // Stays null unless a matching reference is found.
      Ref<Boolean> referencesFunction = new Ref<>();
      statement.accept(new JSRecursiveWalkingElementSkippingNestedFunctionsVisitor() {
        @Override
        protected boolean skipLambdas() {
          // References inside lambdas and nested functions are skipped, because those bodies run
          // later, when the variable may already be set.
          return true;
        }

        @Override
        public void visitJSReferenceExpression(JSReferenceExpression node) {
          // Only unqualified references that resolve to the target count; the first match ends the
          // walk of this statement.
          if (node.getQualifier() == null && target.isEquivalentTo(node.resolve())) {
            referencesFunction.set(Boolean.TRUE);
            stopWalking();
          }
          else {
            super.visitJSReferenceExpression(node);
          }
        }

        @Override
        public void visitJSClass(JSClass aClass) {
          // do not check inside other classes
        }
      });

      // At most one conflict message is recorded for each statement, however many references it
      // holds.
      if (Boolean.TRUE.equals(referencesFunction.get())) {
        conflicts.putValue(statement, JSBundle.message("js.named.to.function.hoisting.conflict.text"));
      }
    }
  }

  private static boolean canConvertToArrowFunction(@Nullable DialectOptionHolder dialect, @NotNull JSFunction declaration) {
    // Arrow functions are ruled out for generators and for bodies that use arguments. A body that
    // uses this is ruled out unless it is a class member, where an arrow field keeps the instance
    // as this.
    return dialect != null &&
           dialect.hasFeature(JSLanguageFeature.ARROW_FUNCTIONS) &&
           !declaration.isGenerator() &&
           !declaration.isReferencesArguments() &&
           (declaration.getParent() instanceof JSClass ||
            PsiTreeUtil.findChildOfType(declaration, JSThisExpression.class) == null);
  }

  @Nullable
  private static JSFunction getFunction(@NotNull PsiElement element) {
    // The caret element is usually the name, or sits inside a parameter, so the code climbs
    // through a parameter and the parameter list to reach the function.
    PsiElement parent = element.getParent();
    if (parent instanceof JSParameter) parent = parent.getParent();
    if (parent instanceof JSParameterList) parent = parent.getParent();
    if (parent instanceof JSFunctionDeclaration) {
      return (JSFunctionDeclaration)parent;
    }
    else if (parent instanceof JSFunctionExpression && parent.getParent() instanceof ES6ExportDefaultAssignment) {
      return (JSFunctionExpression)parent;
    }
    return null;
  }
}
