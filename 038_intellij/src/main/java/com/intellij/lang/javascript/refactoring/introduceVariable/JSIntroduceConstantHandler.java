/*
 * Runs the "introduce constant" refactoring for TypeScript, Flow and ECMAScript 6 code. For the
 * selected expression it builds a list of candidate scopes: the enclosing function, the class and
 * the file. A scope is kept only if none of the expression's references would lose sight of their
 * declarations there. It then lets the user pick one of them, or picks the last one automatically
 * in unit tests. When the chosen scope is a class, declaration text, declaration insertion,
 * dialogs, in-place editing and reference creation go to a field handler; otherwise they go to a
 * variable handler forced to const. Both paths place the declaration with this class's findAnchor.
 */
package com.intellij.lang.javascript.refactoring.introduceVariable;

import com.intellij.lang.ContextAwareActionHandler;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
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
import com.intellij.refactoring.util.CommonRefactoringUtil;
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

public class JSIntroduceConstantHandler extends JSBaseIntroduceHandler<JSSourceElement, BaseIntroduceSettings, JSBaseIntroduceDialog<BasicIntroducedEntityInfoProvider>>
  implements ContextAwareActionHandler {
  /**
   * Used in unit test mode: it takes the last candidate without asking. When the file is allowed,
   * getScopeCandidates appends it last, so the file is chosen.
   */
  private static final JSIntroduceTargetChooser<JSElement> DEFAULT_SCOPE_CHOOSER = (editor, list, pass, presenter) -> pass.pass(ContainerUtil.getLastItem(list));

  /**
   * Chooses among the candidates from getScopeCandidates and hands the chosen scope on to the base
   * handler's callback.
   */
  private final JSIntroduceTargetChooser<JSElement> myScopeChooser;
  /**
   * Handles every step when the chosen scope is a JSClass, so the constant becomes a class field.
   */
  private final JSIntroduceFieldHandler myFieldHandler;
  /**
   * Handles every non-class scope, producing a const declaration.
   */
  private final JSNoBalloonIntroduceVariableHandler myVarHandler;

  public JSIntroduceConstantHandler() {
    // Tests get the non-interactive chooser so no popup is shown; otherwise the user picks from a
    // popup.
    this(ApplicationManager.getApplication().isUnitTestMode() ? DEFAULT_SCOPE_CHOOSER :
         JSIntroduceConstantHandler::showScopeChooser);
  }

  public JSIntroduceConstantHandler(final JSIntroduceTargetChooser<JSElement> chooser) {
    myScopeChooser = chooser;
    myFieldHandler = new JSIntroduceFieldHandler(true);
    // The anonymous subclass fixes the declaration kind to CONST and sends anchor lookup back to
    // the outer findAnchor, so a local constant lands where this class decides.
    myVarHandler = new JSNoBalloonIntroduceVariableHandler() {
      @Override
      protected Settings.IntroducedVarType getDefaultIntroduceType(PsiElement scope) {
        return Settings.IntroducedVarType.CONST;
      }

      @Override
      protected JSSourceElement findAnchor(BaseIntroduceContext<BaseIntroduceSettings> context, boolean allOccurrences) {
        return JSIntroduceConstantHandler.this.findAnchor(context, allOccurrences);
      }
    };
  }

  @Override
  public boolean isAvailableForQuickList(@NotNull Editor editor, @NotNull PsiFile file, @NotNull DataContext dataContext) {
    // Judges the dialect by the PSI element from the action context, falling back to the whole
    // file when the context has none.
    return isSupportedLanguageLevel(ObjectUtils.coalesce(CommonDataKeys.PSI_ELEMENT.getData(dataContext), file));
  }

  private static boolean isSupportedLanguageLevel(@NotNull final PsiElement element) {
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(element);
    // A null dialect, meaning nothing could be detected, counts as unsupported, as does any
    // dialect that is not TypeScript, Flow or ES6.
    return dialect != null && (dialect.isTypeScript || dialect.isFlow || dialect.isECMA6);
  }

  private static void showScopeChooser(Editor editor,
                                       List<? extends JSElement> list,
                                       Pass<? super JSElement> pass,
                                       Function<? super JSElement, String> presenter) {
    // With no candidates nothing is passed on, so the introduce callback never runs; a single
    // candidate is accepted without showing a popup.
    if (list.size() == 0) return;
    if (list.size() == 1) {
      pass.accept(list.get(0));
      return;
    }

    // Opens the popup with the first candidate preselected, and labels each entry with
    // getScopePresentation and getScopePresentableOffset.
    new JSScopeSelectionPopup<JSElement>(editor, (short)3) {
      @Override
      protected void doSetText(final JSElement value, final DefaultListCellRenderer renderer) {
        renderer.setText(JSIntroduceConstantHandler.getScopePresentation(value));
      }
    }.show(list.get(0), ContainerUtil.map(list, (Function<JSElement, JSScopeSelectionUI.ScopePresentation<JSElement>>)element -> new JSScopeSelectionUI.ScopePresentation<>(element, getScopePresentation(element), getScopePresentableOffset(element),
                                             element instanceof JSFile ? 0 : 1)),
                      pass);
  }

  /**
   * Finds the offset that stands for a scope in the popup. For a class it is the end of the first
   * token of the member holding the caret; for a statement list it is the start of the statement
   * holding the caret. If the caret is in the first member, or in none, the scope's own first
   * non-whitespace child is used. For example, with the caret in a class's third method, it is the
   * end offset of that method's first child.
   */
  private static int getScopePresentableOffset(@NotNull JSElement e) {
    Editor editor = PsiEditorUtil.Service.getInstance().findEditorByPsiElement(e);
    // Without an editor the offset stays at -1, no element is looked up, and getMemberForTooltip
    // falls back to the scope itself.
    int currentOffset = editor == null ? -1 : editor.getCaretModel().getOffset();
    PsiFile file = e.getContainingFile();
    final PsiElement itemAtOffset = file != null && currentOffset != -1 ? file.findElementAt(currentOffset) : null;

    if (e instanceof JSClass) {
      PsiElement itemForTooltip = getMemberForTooltip(itemAtOffset, e, ((JSClass)e).getMembers());
      return itemForTooltip.getTextRange().getEndOffset();
    }
    else if (e instanceof JSStatementList) {
      PsiElement itemForTooltip = getMemberForTooltip(itemAtOffset, e, Arrays.asList(((JSStatementList)e).getStatementListItems()));
      return itemForTooltip.getTextRange().getStartOffset();
    }
    else if (e instanceof JSFunction) {
      JSBlockStatement block = ((JSFunction)e).getBlock();
      if (block != null) {
        // A function with a body is presented through its block, so the caret's statement inside
        // the function is used.
        return getScopePresentableOffset(block);
      }
    }

    // Used for functions without a block, such as arrow functions with an expression body, and for
    // any other element type.
    return e.getTextOffset();
  }

  /**
   * Walks the members in order and stops at the first one that contains the caret element,
   * counting the element itself. Only a member after the first replaces the scope; a hit on the
   * first member keeps the scope. It then returns that element's first child, skipping leading
   * whitespace, or the element itself when it has no such child.
   */
  private static PsiElement getMemberForTooltip(PsiElement itemAtOffset, PsiElement itemForTooltip, Iterable<? extends JSElement> members) {
    if (itemAtOffset != null) {
      boolean first = true;
      for (JSElement member : members) {
        if (PsiTreeUtil.isAncestor(member, itemAtOffset, false)) {
          if (first) break;
          itemForTooltip = member;
          break;
        }
        first = false;
      }
    }

    PsiElement firstChild = itemForTooltip.getFirstChild();
    if (firstChild instanceof PsiWhiteSpace) firstChild = PsiTreeUtil.skipWhitespacesForward(firstChild);
    itemForTooltip = ObjectUtils.coalesce(firstChild, itemForTooltip);
    return itemForTooltip;
  }

  @Override
  protected JSBaseInplaceIntroducer<BaseIntroduceSettings> createInplaceIntroducer(final BaseIntroduceContext<BaseIntroduceSettings> context,
                                                                                   final JSElement scope,
                                                                                   final Editor editor,
                                                                                   final Project project,
                                                                                   final JSExpression[] occurrences,
                                                                                   final Runnable onFinish) {
    if (scope instanceof JSClass) {
      // The class-field path still uses the field handler's in-place introducer, even though
      // isInplaceIntroduce rules out in-place for classes.
      return myFieldHandler.createInplaceIntroducer(context, scope, editor, project, occurrences, onFinish);
    }
    return myVarHandler.createInplaceIntroducer(context, scope, editor, project, occurrences, onFinish);
  }

  @Override
  protected boolean isInplaceIntroduce(Editor editor, JSElement scope, PsiFile file) {
    // Class scopes always take the dialog path; other scopes defer to the base handler's rules.
    return !(scope instanceof JSClass) && super.isInplaceIntroduce(editor, scope, file);
  }

  @Override
  protected void findIntroducedScope(@NotNull Editor editor, @NotNull Pair<? extends JSExpression, ? extends TextRange> descr, @NotNull NullableConsumer<? super JSElement> callback) {
    JSExpression expr = descr.first;
    final List<JSElement> scopeCandidates = getScopeCandidates(expr);
    // The chooser gets the ordered candidate list, and the consumer is passed as the chooser's
    // Pass.
    chooseElement(myScopeChooser, editor, scopeCandidates, callback::consume, element -> getScopePresentation(element));
  }

  @Override
  protected String getDeclText(BaseIntroduceContext<BaseIntroduceSettings> context, JSSourceElement anchor) {
    // Declaration text follows the same class-versus-other split as every other delegating method
    // here, so text and insertion always come from the same handler.
    return context.scope instanceof JSClass ?
           myFieldHandler.getDeclText(context, anchor) :
           myVarHandler.getDeclText(context, anchor);
  }

  @Override
  protected Pair<JSVarStatement, Boolean> prepareDeclaration(String declText,
                                                             BaseIntroduceContext<BaseIntroduceSettings> context,
                                                             Project project,
                                                             @Nullable JSLanguageDialect dialect,
                                                             JSSourceElement anchor,
                                                             Editor editor) throws IncorrectOperationException {
    return context.scope instanceof JSClass ?
           myFieldHandler.prepareDeclaration(declText, context, project, dialect, anchor, editor) :
           myVarHandler.prepareDeclaration(declText, context, project, dialect, anchor, editor);
  }

  /**
   * True for an await prefix expression or any yield; such an expression can only stay inside its
   * async or generator function.
   */
  private static boolean isAwaitOrYield(PsiElement e) {
    return (e instanceof JSPrefixExpression && ((JSPrefixExpression)e).getOperationSign() == JSTokenTypes.AWAIT_KEYWORD) ||
           e instanceof JSYieldExpression;
  }

  /**
   * Builds candidates from the innermost scope outward. It adds the nearest enclosing class or
   * function, then the enclosing class if the nearest was a function, then the enclosing function
   * if nothing was added yet or the nearest was a class, and finally the file. For example, an
   * expression in a method of class C in TypeScript yields [method, C, file] when no references
   * are local.
   */
  @NotNull
  private static List<JSElement> getScopeCandidates(JSExpression expr) {
    List<JSElement> scopes = new SmartList<>();
    JSElement scopeCandidate = PsiTreeUtil.getParentOfType(expr, JSClass.class, JSFunction.class);
    if (scopeCandidate != null && checkLocalRefs(expr, scopeCandidate)) {
      scopes.add(scopeCandidate);
    }
    // An await or yield in the expression cannot move out of its async or generator function. The
    // search skips nested functions, because their await or yield belongs to them.
    if (scopeCandidate instanceof JSFunction) {
      if (((JSFunction)scopeCandidate).isAsync() || ((JSFunction)scopeCandidate).isGenerator()) {
        if (SyntaxTraverser.psiTraverser(expr).forceIgnore(Conditions.instanceOf(JSFunction.class))
          .filter(e -> isAwaitOrYield(e)).traverse().isNotEmpty()) {
          // An arrow function with an expression body has no block to hold a declaration. The
          // error hint is shown and the empty list means no scope is offered.
          if (((JSFunction)scopeCandidate).getBlock() == null) {
            CommonRefactoringUtil.showErrorHint(expr.getProject(), PsiEditorUtil.Service.getInstance().findEditorByPsiElement(expr),
                                                JSBundle.message("javascript.introduce.constant.error.cannot.expand.arrow.body"),
                                                JSBundle.message("javascript.introduce.constant.title"), null);
            return ContainerUtil.emptyList();
          }
          else {
            // Returns at most the function itself, dropping the class and file, because the
            // expression must stay in the function.
            return scopes;
          }
        }
      }
    }
    if (scopeCandidate == null || scopeCandidate instanceof JSFunction) {
      // Looks upward from the function, or from the expression when no function or class encloses
      // it.
      JSElement curClass = PsiTreeUtil.getParentOfType(ObjectUtils.coalesce(scopeCandidate, expr), JSClass.class);
      if (curClass != null && checkLocalRefs(expr, curClass)) {
        scopes.add(curClass);
      }
    }
    if (scopes.isEmpty() || scopeCandidate instanceof JSClass) {
      // For a class scope this finds the function around the class. If the nearest function was
      // rejected, the search starts above it and finds an outer function.
      JSElement curFunction = PsiTreeUtil.getParentOfType(ObjectUtils.coalesce(scopeCandidate, expr), JSFunction.class);
      if (curFunction != null && checkLocalRefs(expr, curFunction)) {
        scopes.add(curFunction);
      }
    }
    PsiFile file = expr.getContainingFile();
    // A containing file that is not a JSFile is never offered as a scope.
    if (file instanceof JSFile) {
      if (checkLocalRefs(expr, (JSFile)file)) {
        scopes.add((JSFile)file);
      }
    }
    return scopes;
  }

  private static boolean checkLocalRefs(final JSExpression expr, final JSElement scopeCandidate) {
    // Classes are valid targets only in TypeScript; in other dialects the class is rejected.
    if (scopeCandidate instanceof JSClass && !DialectDetector.isTypeScript(scopeCandidate)) return false;
    // The scope is acceptable only when no reference inside the expression is local to it.
    return SyntaxTraverser.psiTraverser(expr).filter(JSReferenceExpression.class)
      .filter(
        (JSReferenceExpression referenceExpression) -> isLocalReference(referenceExpression, scopeCandidate))
      .isEmpty();
  }

  /**
   * A reference qualified by this is local when this resolves to something strictly inside the
   * candidate. Any other reference is local when its resolved declaration has a local use scope
   * with an element strictly inside the candidate. Unresolved references and non-local use scopes
   * never block a candidate.
   */
  private static boolean isLocalReference(final JSReferenceExpression child, final JSElement scopeCandidate) {
    JSExpression qualifier = child.getQualifier();
    if (qualifier instanceof JSThisExpression) {
      PsiElement resolved = ((JSThisExpression) qualifier).resolve();
      return resolved != null && PsiTreeUtil.isAncestor(scopeCandidate, resolved, true);
    }

    PsiElement resolved = child.resolve();
    if (resolved == null) return false;

    SearchScope useScope = resolved.getUseScope();
    if (!(useScope instanceof LocalSearchScope)) return false;
    for (PsiElement scopeElement : ((LocalSearchScope)useScope).getScope()) {
      // Strict ancestry means a use scope equal to the candidate itself is not local. For example,
      // a parameter used throughout function f does not block f, since a constant declared in f
      // still sees it.
      if (PsiTreeUtil.isAncestor(scopeCandidate, scopeElement, true)) {
        return true;
      }
    }
    return false;
  }

  private static String getScopePresentation(@NotNull final JSElement element) {
    // The returned labels fix the popup text for the three kinds of scope: a class, the file, and
    // any other element, such as a function.
    if (element instanceof JSClass) return "Class field";
    else if (element instanceof JSFile) return "Global or module constant";
    else return "Local constant";
  }

  @Override
  protected String getRefactoringName() {
    return JSBundle.message("javascript.introduce.constant.title");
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
    // Chooses in-place settings with the same class-versus-other split as the declaration steps.
    return scope instanceof JSClass ?
           myFieldHandler.getInplaceSettings(expr, occurrences, scope, replaceChoice) :
           myVarHandler.getInplaceSettings(expr, occurrences, scope, replaceChoice);
  }

  @Override
  protected JSBaseIntroduceDialog<BasicIntroducedEntityInfoProvider> createDialog(final Project project,
                                                                                  final JSExpression initialExpression,
                                                                                  final JSExpression[] occurrences,
                                                                                  final PsiElement scope) {
    return scope instanceof JSClass ?
           myFieldHandler.createDialog(project, initialExpression, occurrences, scope) :
           myVarHandler.createDialog(project, initialExpression, occurrences, scope);
  }

  @Override
  public JSExpression createRefExpr(PsiElement requestor,
                                    BaseIntroduceSettings settings, PsiElement scope,
                                    JSLanguageDialect dialect) {
    // References to the new constant are built by the handler that made the declaration, so a
    // field gets the field handler's reference form.
    return scope instanceof JSClass ?
           myFieldHandler.createRefExpr(requestor, settings, scope, dialect) :
           myVarHandler.createRefExpr(requestor, settings, scope, dialect);
  }

  @Override
  protected boolean isSilent() {
    return true;
  }

  @Override
  protected void afterIntroduce(boolean isInplaceIntroduce, JSElement scope, Editor editor) {
    if (isInplaceIntroduce) {
      return;
    }

    PsiFile file = scope.getContainingFile();
    // After the dialog-based introduce, looks just before the caret for the new reference. If that
    // spot is whitespace, it uses the element at the caret instead.
    PsiElement elementAtPosition = file.findElementAt(editor.getCaretModel().getOffset() - 1);
    if (elementAtPosition instanceof PsiWhiteSpace) {
      elementAtPosition = file.findElementAt(editor.getCaretModel().getOffset());
    }

    if (elementAtPosition == null) return;
    PsiElement newParent = elementAtPosition.getParent();
    // A this-qualified field reference puts the this expression between the token and the
    // reference, so it is skipped to reach the reference.
    if (newParent instanceof JSThisExpression) newParent = newParent.getParent();
    if (!(newParent instanceof JSReferenceExpression)) return;
    PsiElement resolved = ((JSReferenceExpression)newParent).resolve();
    // Only a reference resolving to a field starts the rename suggestion; local constants from the
    // dialog path stop here.
    if (!(resolved instanceof JSFieldVariable)) return;

    // Puts the caret at the end of the reference before offering to rename the field within the
    // file.
    editor.getCaretModel().moveToOffset(newParent.getTextRange().getEndOffset());
    JSRefactoringUtil.suggestSameFileRename(
      file, editor, (JSFieldVariable)resolved, ((JSFieldVariable)resolved).getName()
    );
  }

  @Override
  protected boolean validateSelectedExpression(@NotNull PsiFile file,
                                               @NotNull Editor editor,
                                               @NotNull Pair<JSExpression, TextRange> expressionInfo) {
    JSExpression expression = expressionInfo.first;
    // Rejects dialects other than TypeScript, Flow and ES6 with its own message before the base
    // handler's checks run.
    if (!isSupportedLanguageLevel(expression)) {
      showErrorHint(editor, file, JSBundle.message("javascript.introduce.constant.in.es5"));
      return false;
    }

    return super.validateSelectedExpression(file, editor, expressionInfo);
  }

  @Override
  protected JSSourceElement findAnchor(BaseIntroduceContext<BaseIntroduceSettings> context, boolean allOccurrences) {
    // With all occurrences chosen, the anchor must contain every occurrence; otherwise only the
    // selected expression.
    JSExpression[] expressions = allOccurrences ? context.occurrences : new JSExpression[]{context.expressionDescriptor.first};
    PsiElement scope = context.scope;

    // Takes the first direct child of the scope, or of the function body, that is a
    // JSSourceElement and strictly contains all of those expressions. The declaration is placed
    // relative to that statement or member.
    for (PsiElement e : getAnchorChildren(scope)) {
      if (e instanceof JSSourceElement && Arrays.stream(expressions).allMatch(expression -> PsiTreeUtil.isAncestor(e, expression, true))) {
        return (JSSourceElement)e;
      }
    }

    // When no single child covers every expression, the base handler's anchor logic decides.
    return super.findAnchor(context, allOccurrences);
  }

  @NotNull
  private static PsiElement[] getAnchorChildren(PsiElement scope) {
    if (scope instanceof JSFunction) {
      JSBlockStatement block = ((JSFunction)scope).getBlock();
      // A function without a block, such as an arrow function with an expression body, offers no
      // children, so findAnchor falls through to the base logic.
      return block == null ? PsiElement.EMPTY_ARRAY : block.getChildren();
    }

    return scope.getChildren();
  }
}
