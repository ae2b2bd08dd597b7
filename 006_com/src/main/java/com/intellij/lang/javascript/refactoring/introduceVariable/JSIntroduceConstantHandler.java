/*
 * Runs the introduce-constant refactoring for the ES6, TypeScript and Flow dialects by delegating
 * to two inner handlers: a field handler when the chosen scope is a class, and a const-variable
 * handler for any other scope. First validateSelectedExpression checks the dialect. Then
 * findIntroducedScope builds candidate scopes from the references inside the expression and passes
 * them to the scope chooser. Every later hook (dialog, inplace introducer, declaration text,
 * declaration preparation, reference creation, inplace settings) checks whether the scope is a
 * JSClass and forwards to the matching handler. Both paths share this class's findAnchor, and
 * afterIntroduce runs only after the dialog path.
 */
package com.intellij.lang.javascript.refactoring.introduceVariable;

import com.intellij.lang.ContextAwareActionHandler;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatementList;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSYieldExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.refactoring.JSIntroduceTargetChooser;
import com.intellij.lang.javascript.refactoring.JSScopeSelectionPopup;
import com.intellij.lang.javascript.refactoring.JSScopeSelectionUI;
import com.intellij.lang.javascript.refactoring.introduce.BaseIntroduceSettings;
import com.intellij.lang.javascript.refactoring.introduce.BasicIntroducedEntityInfoProvider;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseInplaceIntroducer;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceDialog;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceHandler;
import com.intellij.lang.javascript.refactoring.introduceField.JSIntroduceFieldHandler;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Pass;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiEditorUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.util.Function;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.NullableConsumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSIntroduceConstantHandler extends JSBaseIntroduceHandler<JSSourceElement, BaseIntroduceSettings,
  JSBaseIntroduceDialog<BasicIntroducedEntityInfoProvider>> implements ContextAwareActionHandler {
  /**
   * Needs no UI: it hands the callback the last candidate. getScopeCandidates adds the containing
   * file last, so this is the file whenever the file was admitted.
   */
  private static final JSIntroduceTargetChooser<JSElement> DEFAULT_SCOPE_CHOOSER = (editor, scopes, callback, r) -> callback.pass(ContainerUtil.getLastItem(scopes));
  private final JSIntroduceTargetChooser<JSElement> myScopeChooser;
  private final JSIntroduceFieldHandler myFieldHandler;
  private final JSNoBalloonIntroduceVariableHandler myVarHandler;

  public JSIntroduceConstantHandler() {
    // Unit test mode cannot show a popup, so it gets the non-interactive chooser.
    this(ApplicationManager.getApplication().isUnitTestMode() ? DEFAULT_SCOPE_CHOOSER : JSIntroduceConstantHandler::showScopeChooser);
  }

  public JSIntroduceConstantHandler(JSIntroduceTargetChooser<JSElement> chooser) {
    myScopeChooser = chooser;
    myFieldHandler = new JSIntroduceFieldHandler(true);
    // The variable handler is forced to produce CONST declarations. Its findAnchor is routed back
    // to this class, so the variable path and the class path pick the anchor statement the same
    // way.
    myVarHandler = new JSNoBalloonIntroduceVariableHandler() {
      @Override
      protected Settings.IntroducedVarType getDefaultIntroduceType(PsiElement scope) {
        return Settings.IntroducedVarType.CONST;
      }

      @Override
      protected JSSourceElement findAnchor(BaseIntroduceContext<BaseIntroduceSettings> context, boolean replaceAllOccurrences) {
        return JSIntroduceConstantHandler.this.findAnchor(context, replaceAllOccurrences);
      }
    };
  }

  @Override
  protected boolean canInplaceIntroduceForSubexpression() {
    return true;
  }

  @Override
  public boolean isAvailableForQuickList(@NotNull Editor editor, @NotNull PsiFile file, @NotNull DataContext dataContext) {
    // Uses the PSI element from the data context when there is one, else the whole file, so the
    // quick-list entry is hidden outside the supported dialects.
    return isSupportedLanguageLevel(ObjectUtils.coalesce(CommonDataKeys.PSI_ELEMENT.getData(dataContext), file));
  }

  private static boolean isSupportedLanguageLevel(@NotNull PsiElement element) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(element);
    // A null dialect, or any dialect other than TypeScript, Flow or ECMA6, makes the refactoring
    // unavailable.
    return holder != null && (holder.isTypeScript || holder.isFlow || holder.isECMA6);
  }

  private static void showScopeChooser(Editor editor,
                                        List<? extends JSElement> candidates,
                                        Pass<? super JSElement> callback,
                                        Function<? super JSElement, String> renderer) {
    // With no candidates the callback is never invoked, so the refactoring silently stops here.
    if (candidates.size() == 0) {
      return;
    }
    // A single candidate is accepted at once, without showing a popup.
    if (candidates.size() == 1) {
      callback.accept(candidates.get(0));
      return;
    }
    // The first candidate is preselected. The containing file gets 0 as the last presentation
    // value and every other scope gets 1.
    new JSScopeSelectionPopup<JSElement>(editor, (short)3) {
      @Override
      protected void doSetText(JSElement element, DefaultListCellRenderer renderer) {
        renderer.setText(getScopePresentation(element));
      }
    }
      .show(candidates.get(0),
            ContainerUtil.map(candidates,
                              scope -> new JSScopeSelectionUI.ScopePresentation<>(
                                scope, getScopePresentation(scope),
                                 getScopePresentableOffset(scope), scope instanceof JSFile ? 0 : 1)),
            callback);
  }

  /**
   * Computes the offset a scope entry points to in the popup. For a class it is the end offset of
   * a member's first non-whitespace child; for a statement list it is the start offset. When the
   * caret is inside the second or a later member, that member is used; otherwise the container
   * itself is used.
   */
  private static int getScopePresentableOffset(@NotNull JSElement e) {
    Editor editor = PsiEditorUtil.findEditor(e);
    // When no editor is found, the offset stays -1 and itemAtOffset becomes null, so
    // getMemberForTooltip falls back to the container.
    int currentOffset = editor == null ? -1 : editor.getCaretModel().getOffset();
    PsiFile file = e.getContainingFile();
    PsiElement itemAtOffset = file == null || currentOffset == -1 ? null : file.findElementAt(currentOffset);

    if (e instanceof JSClass) {
      PsiElement memberForOffset = getMemberForTooltip(itemAtOffset, e, ((JSClass)e).getMembers());
      return memberForOffset.getTextRange().getEndOffset();
    }
    else if (e instanceof JSStatementList) {
      PsiElement memberForOffset = getMemberForTooltip(itemAtOffset, e, Arrays.asList(((JSStatementList)e).getStatementListItems()));
      return memberForOffset.getTextRange().getStartOffset();
    } else if (e instanceof JSFunction) {
      JSBlockStatement block = ((JSFunction)e).getBlock();
      if (block != null) {
        return getScopePresentableOffset(block);
      }
    }
    return e.getTextOffset();
  }

  /**
   * Finds the member that holds the caret and returns its first non-whitespace child. If the caret
   * is in the first member, or in no member, memberForOffset keeps the container passed in.
   * Example: with the caret in the third statement, the result is that statement's first token.
   */
  private static PsiElement getMemberForTooltip(PsiElement itemAtOffset,
                                                PsiElement memberForOffset,
                                                Iterable<? extends JSElement> members) {
    if (itemAtOffset != null) {
      boolean first = true;
      for (JSElement member : members) {
        if (PsiTreeUtil.isAncestor(member, itemAtOffset, false)) {
          // A hit on the first member deliberately keeps the container, so the entry points at the
          // scope's own start rather than at that member.
          if (!first) memberForOffset = member;
          break;
        }
        first = false;
      }
    }
    PsiElement child = memberForOffset.getFirstChild();
    if (child instanceof PsiWhiteSpace) {
      child = PsiTreeUtil.skipWhitespacesForward(child);
    }
    // skipWhitespacesForward may find nothing, and a childless element has no first child; in
    // either case the element itself is returned.
    return ObjectUtils.coalesce(child, memberForOffset);
  }

  @Override
  protected JSBaseInplaceIntroducer<BaseIntroduceSettings> createInplaceIntroducer(BaseIntroduceContext<BaseIntroduceSettings> context,
                                                                                   JSElement scope,
                                                                                   Editor editor,
                                                                                   Project project,
                                                                                   JSExpression[] occurrences,
                                                                                   Runnable callback) {
    if (scope instanceof JSClass) {
      return myFieldHandler.createInplaceIntroducer(context, scope, editor, project, occurrences, callback);
    }
    else {
      return myVarHandler.createInplaceIntroducer(context, scope, editor, project, occurrences, callback);
    }
  }

  @Override
  protected boolean isInplaceIntroduce(Editor editor, JSElement scope, PsiFile file) {
    // Class scopes always go through the dialog. That is the only path where afterIntroduce goes
    // past its first check.
    if (scope instanceof JSClass) return false;
    return super.isInplaceIntroduce(editor, scope, file);
  }

  @Override
  protected void findIntroducedScope(@NotNull Editor editor,
                                     @NotNull Pair<? extends JSExpression, ? extends TextRange> expressionDescriptor,
                                     @NotNull NullableConsumer<? super JSElement> callback) {
    // Candidates depend only on the selected expression. Each candidate is labelled in the chooser
    // with getScopePresentation.
    chooseElement(myScopeChooser, editor, getScopeCandidates(expressionDescriptor.first), callback::consume,
                  element -> getScopePresentation(element));
  }

  @Override
  protected String getDeclText(BaseIntroduceContext<BaseIntroduceSettings> baseIntroduceContext, JSSourceElement anchor) {
    return baseIntroduceContext.scope instanceof JSClass
           ? myFieldHandler.getDeclText(baseIntroduceContext, anchor)
           : myVarHandler.getDeclText(baseIntroduceContext, anchor);
  }

  @Override
  protected Pair<JSVarStatement, Boolean> prepareDeclaration(String varDeclText,
                                                              BaseIntroduceContext<BaseIntroduceSettings> context,
                                                              Project project,
                                                              @Nullable JSLanguageDialect dialect,
                                                              JSSourceElement anchorStatement,
                                                              Editor editor) throws IncorrectOperationException {
    return context.scope instanceof JSClass
           ? myFieldHandler.prepareDeclaration(varDeclText, context, project, dialect, anchorStatement, editor)
           : myVarHandler.prepareDeclaration(varDeclText, context, project, dialect, anchorStatement, editor);
  }

  /**
   * Matches both an await prefix expression and a yield expression, the two constructs that cannot
   * leave their async or generator function.
   */
  private static boolean isAwaitOrYield(PsiElement e) {
    return e instanceof JSPrefixExpression && ((JSPrefixExpression)e).getOperationSign() == JSTokenTypes.AWAIT_KEYWORD ||
           e instanceof JSYieldExpression;
  }

  /**
   * Collects candidate scopes from innermost to outermost: the nearest enclosing class or
   * function, then possibly an outer class or function, then the file. Each one is admitted only
   * when the expression has no reference local to it. Example: an expression with no local
   * references in a TypeScript class method gives the list [method, class, file].
   */
  private static @NotNull List<JSElement> getScopeCandidates(JSExpression first) {
    List<JSElement> candidates = new SmartList<>();

    JSElement parentElement = PsiTreeUtil.getParentOfType(first, JSClass.class, JSFunction.class);
    if (parentElement != null && checkLocalRefs(first, parentElement)) {
      candidates.add(parentElement);
    }
    // If an async or generator function holds an await or yield of its own inside the expression,
    // the expression cannot be moved out of that function. The list is returned at this point,
    // holding only that function or nothing.
    if (parentElement instanceof JSFunction && (((JSFunction)parentElement).isAsync() || ((JSFunction)parentElement).isGenerator())) {
      // Nested functions are skipped during the traversal, because an await or yield inside them
      // belongs to them and not to the enclosing function.
      boolean outerAwait = SyntaxTraverser.psiTraverser(first).forceIgnore(Conditions.instanceOf(JSFunction.class))
                             .filter(e -> isAwaitOrYield(e))
                             .traverse()
                             .isNotEmpty();
      if (outerAwait) {
        return candidates;
      }
    }
    // When the nearest scope is a function, or there is none, the class around it is offered as
    // the next wider scope.
    if (parentElement == null || parentElement instanceof JSFunction) {
      JSElement parentClass = PsiTreeUtil.getParentOfType(ObjectUtils.coalesce(parentElement, first), JSClass.class);
      if (parentClass != null && checkLocalRefs(first, parentClass)) {
        candidates.add(parentClass);
      }
    }
    // An enclosing function is searched for only when nothing has been admitted yet or the nearest
    // scope was a class. This keeps a method from being followed by an outer function while its
    // class is already listed.
    if (candidates.isEmpty() || parentElement instanceof JSClass) {
      JSElement parentFunction = PsiTreeUtil.getParentOfType(ObjectUtils.coalesce(parentElement, first), JSFunction.class);
      if (parentFunction != null && checkLocalRefs(first, parentFunction)) {
        candidates.add(parentFunction);
      }
    }
    // The file is admitted last. Non-JS containing files are never offered.
    final PsiFile file = first.getContainingFile();
    if ((file instanceof JSFile) && checkLocalRefs(first, (JSFile)file)) {
      candidates.add((JSFile)file);
    }
    return candidates;
  }

  /**
   * Returns true when no reference in the expression is local to parentElement. A class scope
   * outside TypeScript is always rejected, so plain ES6 classes never receive constant fields.
   */
  private static boolean checkLocalRefs(JSExpression first, JSElement parentElement) {
    if (parentElement instanceof JSClass && !DialectDetector.isTypeScript(parentElement)) return false;
    return SyntaxTraverser.psiTraverser(first)
      .filter(JSReferenceExpression.class)
      .filter(ref -> isLocalReference(ref, parentElement))
      .isEmpty();
  }

  /**
   * A reference counts as local when the element it depends on lies strictly inside parentElement.
   * For this-qualified references, that element is what the this resolves to. For other
   * references, it is any element of the target's local use scope. Unresolved references and
   * targets with a non-local use scope never count as local.
   */
  private static boolean isLocalReference(JSReferenceExpression referenceExpression, JSElement parentElement) {
    JSExpression qualifier = referenceExpression.getQualifier();
    if (qualifier instanceof JSThisExpression) {
      PsiElement element = ((JSThisExpression)qualifier).resolve();
      return element != null && PsiTreeUtil.isAncestor(parentElement, element, true);
    }
    PsiElement resolve = referenceExpression.resolve();
    if (resolve == null) return false;
    SearchScope scope = resolve.getUseScope();
    if (!(scope instanceof LocalSearchScope)) return false;
    for (PsiElement el : ((LocalSearchScope)scope).getScope()) {
      if (PsiTreeUtil.isAncestor(parentElement, el, true)) {
        return true;
      }
    }
    return false;
  }

  /**
   * These labels appear in the scope popup and follow the same class / file / other split that the
   * delegating methods use.
   */
  private static String getScopePresentation(@NotNull JSElement element) {
    if (element instanceof JSClass) {
      return "Class field";
    }
    else if (element instanceof JSFile) {
      return "Global or module constant";
    }

    return "Local constant";
  }

  @Override
  protected String getRefactoringName() {
    return JavaScriptBundle.message("javascript.introduce.constant.title");
  }

  @Override
  protected String getCannotIntroduceMessagePropertyKey() {
    return "javascript.introduce.constant.error.no.expression.selected";
  }

  @Override
  protected String getCannotIntroduceVoidExpressionTypeMessagePropertyKey() {
    return "javascript.introduce.constant.error.expression.has.void.type";
  }

  @Override
  protected InplaceSettings<BaseIntroduceSettings> getInplaceSettings(Pair<JSExpression, TextRange> expr,
                                                                      JSExpression[] occurrences,
                                                                      PsiElement scope,
                                                                      OccurrencesChooser.ReplaceChoice replaceChoice) {
    if (scope instanceof JSClass) {
      return myFieldHandler.getInplaceSettings(expr, occurrences, scope, replaceChoice);
    }
    else {
      return myVarHandler.getInplaceSettings(expr, occurrences, scope, replaceChoice);
    }
  }

  @Override
  protected JSBaseIntroduceDialog<BasicIntroducedEntityInfoProvider> createDialog(Project project,
                                                                                  JSExpression expression,
                                                                                  JSExpression[] occurrences,
                                                                                  PsiElement scope) {
    if (scope instanceof JSClass) {
      return myFieldHandler.createDialog(project, expression, occurrences, scope);
    }
    else {
      return myVarHandler.createDialog(project, expression, occurrences, scope);
    }
  }

  @Override
  public JSExpression createRefExpr(PsiElement context,
                                    BaseIntroduceSettings settings,
                                    PsiElement scope,
                                    JSLanguageDialect dialect) {
    return scope instanceof JSClass ? myFieldHandler.createRefExpr(context, settings, scope, dialect)
                                    : myVarHandler.createRefExpr(context, settings, scope, dialect);

  }

  @Override
  protected boolean isSilent() {
    return true;
  }

  @Override
  protected void afterIntroduce(boolean isInPlace, JSElement scope, Editor editor) {
    // Inplace introduction does its own naming, so only the dialog path, which is the class-field
    // path, reaches the steps below.
    if (isInPlace) return;
    PsiFile file = scope.getContainingFile();
    // Looks at the token just before the caret, which is normally the end of the inserted
    // reference. If that token is whitespace, it uses the token at the caret instead.
    PsiElement element = file.findElementAt(editor.getCaretModel().getOffset() - 1);
    if (element instanceof PsiWhiteSpace) {
      element = file.findElementAt(editor.getCaretModel().getOffset());
    }

    if (element == null) return;
    PsiElement parent = element.getParent();
    // For a this token the reference sits one level higher, as in this.NAME, so the walk goes past
    // the this expression.
    if (parent instanceof JSThisExpression) {
      parent = parent.getParent();
    }
    if (!(parent instanceof JSReferenceExpression)) return;
    PsiElement resolved = ((JSReferenceExpression)parent).resolve();
    if (!(resolved instanceof JSFieldVariable)) return;
    // The caret is moved to the end of the new reference before the rename of the field is
    // offered, and that rename is limited to the same file.
    editor.getCaretModel().moveToOffset(parent.getTextRange().getEndOffset());
    JSRefactoringUtil.suggestSameFileRename(file, editor, (JSFieldVariable)resolved, ((JSFieldVariable)resolved).getName());
  }

  @Override
  protected boolean validateSelectedExpression(@NotNull PsiFile file,
                                               @NotNull Editor editor,
                                               @NotNull Pair<JSExpression, TextRange> expressionDescriptor) {
    JSExpression expression = expressionDescriptor.getFirst();

    // Rejects the expression with an ES5 hint before the generic checks run, because const
    // declarations are not available in that dialect.
    if (!isSupportedLanguageLevel(expression)) {
      showErrorHint(editor, file, JavaScriptBundle.message("javascript.introduce.constant.in.es5"));
      return false;
    }
    return super.validateSelectedExpression(file, editor, expressionDescriptor);
  }

  @Override
  protected JSSourceElement findAnchor(BaseIntroduceContext<BaseIntroduceSettings> context, boolean replaceAllOccurrences) {
    // With replace-all, the anchor has to contain every occurrence; otherwise it only has to
    // contain the selected expression.
    JSExpression[] expressions = replaceAllOccurrences ? context.occurrences : new JSExpression[]{context.expressionDescriptor.getFirst()};

    PsiElement scope = context.scope;
    // Picks the first direct child of the scope, or of a function's body, that strictly contains
    // all of those expressions. Example: two occurrences in different top-level statements share
    // no such child, so the base anchor logic decides.
    for (PsiElement child : getAnchorChildren(scope)) {
      if (child instanceof JSSourceElement &&
          Arrays.stream(expressions).allMatch(e -> PsiTreeUtil.isAncestor(child, e, true))) {
        return (JSSourceElement)child;
      }
    }

    return super.findAnchor(context, replaceAllOccurrences);
  }

  /**
   * A function without a block yields an empty array, which makes findAnchor fall back to the base
   * implementation.
   */
  private static PsiElement @NotNull [] getAnchorChildren(PsiElement scope) {
    if (scope instanceof JSFunction) {
      JSBlockStatement block = ((JSFunction)scope).getBlock();
      return block == null ? PsiElement.EMPTY_ARRAY : block.getChildren();
    }
    return scope.getChildren();
  }
}
