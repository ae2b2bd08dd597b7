/*
 * Offers an import quick fix for one unresolved TypeScript or JavaScript name at a PSI element,
 * plus an "import all" companion that imports every unambiguous unresolved name in the same export
 * scope. The constructor looks up the import candidates once, to learn whether there are several
 * and what text the hint shows. Every import action is built through createAction, whose
 * executeFor override clears the hint flag as soon as any import runs. showHint picks either a
 * plain question hint or a richer one that binds an extra import-all shortcut and unbinds it when
 * the hint hides. fixSilently and the editor-less invoke import only when exactly one candidate
 * exists.
 */
package com.intellij.lang.typescript.intentions;

import com.intellij.codeInsight.daemon.impl.DaemonTooltipWithActionRendererKt;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInsight.hint.HintManagerImpl;
import com.intellij.codeInsight.hint.HintUtil;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.HintAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.icons.AllIcons;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.ecmascript6.ES6QualifiedNamedElementRenderer;
import com.intellij.lang.javascript.flex.JSQualifiedNamedElementRenderer;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.modules.ES6ImportAction;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.lang.javascript.validation.TypeScriptReferenceChecker;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.ui.LightweightHint;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements HintAction so the daemon can show an auto-import popup or apply the fix silently, and
 * HighPriorityAction so it ranks high among intentions.
 */
public class TypeScriptAddImportStatementFix extends LocalQuickFixOnPsiElement implements HintAction, HighPriorityAction {

  /**
   * The name to import. When null, showHint returns false, and import-all never falls back to the
   * single import.
   */
  @Nullable private final String myName;
  private final ES6ImportAction.ImportElementFilter myFilter;
  /**
   * Set to false by disableHint when any action built by createAction executes a candidate, so
   * later showHint calls return false. Being volatile, the write is seen by other threads that
   * read it.
   */
  protected volatile boolean myNeedHint;
  /**
   * True when the constructor found more than one candidate. It selects the "multiple" hint
   * message.
   */
  private final boolean mySeveralVariants;
  /**
   * Hint label. With several variants it is the first candidate's rendered text; with one, the
   * import statement text or name plus container. It is null when there are no candidates or no
   * module path, which makes isAvailable false.
   */
  @Nullable private final String myElementText;



  public TypeScriptAddImportStatementFix(@Nullable String name, @NotNull PsiElement context, boolean needHint, @NotNull ES6ImportAction.ImportElementFilter importFilter) {
    super(context);
    myName = name;
    myNeedHint = needHint;
    myFilter = importFilter;
    // Candidates are computed once, with no editor, at construction. mySeveralVariants and
    // myElementText keep this snapshot even if the PSI changes afterwards.
    List<JSElement> elements = getCandidates(null);
    mySeveralVariants = elements.size() > 1;
    JSElement first = ContainerUtil.getFirstItem(elements);
    if (first != null) {
      String firstElementText = new ES6QualifiedNamedElementRenderer<>().getElementText(first);
      // For a single candidate exported from an external module, getSimpleImportText yields e.g.
      // import {Foo} from plus the module text, wrapped in the inverted code-style quote.
      // Otherwise the fallback is the rendered name followed by its container text.
      myElementText = mySeveralVariants ? firstElementText : getSimpleImportText(first, firstElementText + " " + JSQualifiedNamedElementRenderer.getContainerText(first));
    }
    else {
      myElementText = null;
    }
  }

  public TypeScriptAddImportStatementFix(@Nullable String name, @NotNull PsiElement context, boolean needHint) {
    this(name, context, needHint, new ES6ImportAction.DefaultElementFilter());
  }

  public TypeScriptAddImportStatementFix(@Nullable String name, @NotNull PsiElement context) {
    this(name, context, true);
  }

  @Nls
  @NotNull
  public String getText() {
    // Text and family name both resolve to the same bundle message.
    return getFamilyName();
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return getActionName();
  }

  private void disableHint() {
    myNeedHint = false;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    PsiElement element = getStartElement();
    // Requires a label, a surviving start element, and a context the filter accepts.
    return myElementText != null && element != null && myFilter.isValidContext(element);
  }

  @NotNull
  protected ES6ImportAction.ImportElementFilter getFilter() {
    return myFilter;
  }

  @Nullable
  private String getImportedName() {
    return myName;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    // Interactive path: delegates entirely to a fresh action bound to the editor.
    createAction(editor).execute();
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    // Editor-less path: with zero or several candidates nothing happens, because no editor is
    // available to ask the user.
    ES6ImportAction action = createAction(null);
    Collection<JSElement> elements = action.getCandidates();
    if (elements.size() == 1) {
      action.execute();
    }
  }

  @Override
  public boolean fixSilently(@NotNull Editor editor) {
    // Silent import is gated by the application-level on-the-fly setting for the editor's project.
    if (!JSApplicationSettings.getInstance().haTSUnambiguousImportsOnTheFlyEffective(editor.getProject())) {
      return false;
    }
    // One action counts the candidates and a second, fresh action executes; the candidate lookup
    // runs again inside it.
    Collection<JSElement> elements = createAction(null).getCandidates();
    if (elements.size() == 1) {
      createAction(null).execute();
      return true;
    }
    return false;
  }

  @Override
  public boolean startInWriteAction() {
    // Returning false keeps the platform from wrapping invoke in a write action.
    return false;
  }

  @Override
  public boolean showHint(@NotNull final Editor editor) {
    // Gates: the popup setting, the hint not yet consumed by an import, and a name longer than one
    // character, so a single-letter name never gets a popup.
    if (!JSApplicationSettings.getInstance().showTSImportPopupEffective(editor.getProject()) ||
        !myNeedHint ||
        myName == null || myName.length() <= 1) {
      return false;
    }
    Project project = editor.getProject();
    if (project == null) return false;

    final PsiElement element = getStartElement();
    if (element != null && myElementText != null && myFilter.isValidContext(element)) {
      // An element marked with NO_HINT_KEY suppresses the popup even when everything else applies.
      if (Boolean.TRUE.equals(element.getUserData(ES6ImportAction.NO_HINT_KEY))) {
        return false;
      }

      // Converts the element's range from an injected fragment to host-document offsets, so the
      // hint is anchored in the editor's own text.
      TextRange textRange = InjectedLanguageManager.getInstance(element.getProject()).injectedToHost(element, element.getTextRange());

      ES6ImportAction action = createAction(editor);
      showHint(project, editor, textRange, action);
      return true;
    }
    return false;
  }

  private void showHint(@NotNull Project project, @NotNull Editor editor, @NotNull TextRange textRange, @NotNull ES6ImportAction action) {
    // The shortcut that runs a tooltip's action is reused for import-all. With no keyboard
    // shortcut bound to it, the simpler hint without the import-all part is shown.
    CustomShortcutSet importAll = DaemonTooltipWithActionRendererKt.getRunActionCustomShortcutSet();
    String importAllShortcutText = KeymapUtil.getFirstKeyboardShortcutText(importAll);
    if (StringUtil.isEmptyOrSpaces(importAllShortcutText)) {
      showSimpleHint(editor, textRange, action);
      return;
    }
    String hintMessage = getHintMessage(importAllShortcutText);
    // getHintMessage returns null only when myElementText is null.
    if (hintMessage == null) {
      return;
    }
    JComponent component = HintUtil.createQuestionLabel(hintMessage, AllIcons.General.ContextHelp);
    // The shortcut is registered on the editor component as soon as the action is created. The
    // hide override below unregisters it so it does not outlive the hint.
    AnAction anAction = createImportAllAction(editor, project, importAll);
    LightweightHint lightweightHint = new LightweightHint(component) {
      @Override
      public void hide() {
        anAction.unregisterCustomShortcutSet(editor.getContentComponent());
        super.hide();
      }
    };
    // The question hint sits above the reference range; answering it runs the single-import
    // action.
    HintManagerImpl.getInstanceImpl().showQuestionHint(editor, textRange.getStartOffset(), textRange.getEndOffset(), lightweightHint, action, HintManager.ABOVE);
  }

  private void showSimpleHint(@NotNull Editor editor, @NotNull TextRange textRange, @NotNull ES6ImportAction action) {
    String hintMessage = getHintMessage(null);
    if (hintMessage == null) {
      return;
    }
    HintManager.getInstance().showQuestionHint(editor, hintMessage, textRange.getStartOffset(), textRange.getEndOffset(), action);
  }

  @NotNull
  private AnAction createImportAllAction(@NotNull Editor editor, @NotNull Project project, @NotNull CustomShortcutSet importAll) {
    return new AnAction() {
      {
        registerCustomShortcutSet(importAll, editor.getContentComponent());
      }

      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        // The shortcut can fire after the project is disposed or the PSI has changed, hence these
        // guards before running import-all.
        if (project.isDisposed()) return;

        ImportAllQuickFix fix = createImportAllFix();
        PsiElement element = getStartElement();
        if (element == null || !element.isValid()) return;

        PsiFile file = element.getContainingFile();
        if (fix.isAvailable(project, editor, file)) {
          fix.invoke(project, editor, file);
        }
      }
    };
  }

  @Nullable
  private String getHintMessage(@Nullable String importAllShortcutText) {
    if (myElementText == null) return null;
    // The shortcut of the intention-actions popup is inserted into the message as the way to
    // answer.
    String answerShortcut = KeymapUtil.getFirstKeyboardShortcutText(ActionManager.getInstance().getAction("ShowIntentionActions"));
    // A shortcut text such as Alt+Shift+Enter gives a space plus the "import all" message part;
    // null or blank text adds nothing.
    String importAllText = StringUtil.isEmptyOrSpaces(importAllShortcutText)
                           ? ""
                           : " " + JavaScriptBundle.message("ts.add.import.hint.all.part", importAllShortcutText);
    return mySeveralVariants
           ? JavaScriptBundle.message("ts.add.import.hint.multiple.text", myElementText, answerShortcut)  + importAllText
           : JavaScriptBundle.message("ts.add.import.hint.text", myElementText, answerShortcut) + importAllText;
  }

  @Nullable
  private String getSimpleImportText(@NotNull JSElement toImport, @NotNull String nameToShow) {
    // Only elements exported from an external module get statement-style text; anything else shows
    // nameToShow.
    PsiElement module = ES6PsiUtil.getExportScope(toImport);
    if (module != null && ES6PsiUtil.isExternalModule(module)) {
      String fromText = getFromText(toImport, module);
      // A null module text makes the whole label null, which disables the fix.
      if (fromText == null) return null;
      boolean isDefault = ES6ImportHandler.isExportedWithDefault(toImport);
      String quote = ES6ImportPsiUtil.invertQuote(JSCodeStyleSettings.getQuote(toImport));
      // Default exports are shown as import Name, and named exports as import {Name}.
      return quote + "import " + (isDefault ? getImportedName() : "{" + getImportedName() + "}") + " from " + fromText + quote;
    }
    return nameToShow;
  }

  @Nullable
  private String getFromText(@NotNull JSElement toImport, @NotNull PsiElement module) {
    // A TypeScript module declaration supplies its own external module text. Otherwise the module
    // path is computed for the file relative to the start element.
    if (module instanceof TypeScriptModule) {
      return ((TypeScriptModule)module).getExternalModuleText();
    }
    JSModuleNameInfo nameInfo = ES6CreateImportUtil.getExternalFileModuleName(toImport, getStartElement(), false);
    return nameInfo == null ? null : nameInfo.getPath();
  }

  @NotNull
  private List<JSElement> getCandidates(@Nullable Editor editor) {
    return createAction(editor).getCandidates();
  }

  @NotNull
  private ES6ImportAction createAction(@Nullable Editor editor) {
    return createAction(editor, getStartElement(), getImportedName(), getFilter());
  }

  @NotNull
  private ES6ImportAction createAction(@Nullable Editor editor,
                                       @Nullable PsiElement element,
                                       @Nullable String name,
                                       @NotNull ES6ImportAction.ImportElementFilter filter) {
    // Wrapping executeFor clears the hint flag before every import, whichever path triggered it.
    return new TypeScriptImportAction(editor, element, name, filter) {
      @Override
      public void executeFor(@NotNull JSElement candidate, @Nullable Consumer<? super JSElement> postProcess) {
        disableHint();
        super.executeFor(candidate, postProcess);
      }
    };
  }

  public static String getActionName() {
    return JavaScriptBundle.message("ts.add.import.statement.family.name");
  }

  @NotNull
  public static String getImportAllActionName() {
    return JavaScriptBundle.message("ts.add.import.all.family.name");
  }

  public ImportAllQuickFix createImportAllFix() {
    return new ImportAllQuickFix();
  }

  /**
   * Imports every unresolved, unqualified reference and capitalized JSX tag in the start element's
   * export scope that has exactly one candidate.
   */
  private class ImportAllQuickFix implements LocalQuickFix, IntentionAction {

    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    public String getText() {
      return getFamilyName();
    }

    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    public String getFamilyName() {
      return TypeScriptAddImportStatementFix.getImportAllActionName();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      // Available whenever the fix's own name has at least one candidate.
      return getCandidates(editor).size() >= 1;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      PsiElement start = getStartElement();
      if (start == null || !start.isValid()) return;

      JSElement scope = ES6PsiUtil.getExportScope(start);
      if (scope == null) {
        return;
      }
      // putIfAbsent keeps only the first element found for each name, so each name is imported
      // once, from its first occurrence in walk order.
      Map<String,PsiElement> nameToElement = new HashMap<>();
      scope.accept(new JSRecursiveWalkingElementVisitor() {
        @Override
        public void visitJSReferenceExpression(JSReferenceExpression node) {
          if (isAcceptableUnresolvedReference(node)) {
            nameToElement.putIfAbsent(node.getReferenceName(), node);
          }
          super.visitJSReferenceExpression(node);
        }

        @Override
        public void visitJSLiteralExpression(JSLiteralExpression node) {
          if (isAcceptableUnresolvedJSXLiteral(node)) {
            // For JSX the import is anchored on the tag-name token; a literal without one is
            // skipped.
            ASTNode nameNode = node.getNode().findChildByType(JSTokenTypes.XML_TAG_NAME);
            PsiElement psiName = nameNode == null ? null : nameNode.getPsi();
            if (psiName != null) {
              nameToElement.putIfAbsent(node.getName(), psiName);
            }
          }
          super.visitJSLiteralExpression(node);
        }
      });

      Set<String> imported = new HashSet<>();
      nameToElement.forEach((name, el) -> {
        // This filter accepts any valid context in place of the fix's own filter, so references
        // elsewhere in the scope are not rejected by context checks.
        ES6ImportAction action = createAction(editor, el, name, new ES6ImportAction.DefaultElementFilter() {
          @Override
          public boolean isValidContext(@NotNull PsiElement context) {
            return context.isValid();
          }
        });
        // Only names with exactly one distinct candidate are imported; ambiguous or unknown names
        // are left alone.
        List<JSElement> candidates = action.getDistinctCandidatesSync();
        if (candidates.size() == 1) {
          imported.add(name);
          action.executeFor(Objects.requireNonNull(ContainerUtil.getFirstItem(candidates)), null);
        }
      });
      // If the fix's own name was not imported here, for example because it was ambiguous, the
      // normal interactive invoke runs for it.
      if (myName != null && !imported.contains(myName)) {
        TypeScriptAddImportStatementFix.this.invoke(project, editor, file);
      }
    }

    private boolean isAcceptableUnresolvedJSXLiteral(@NotNull JSLiteralExpression node) {
      // Capitalized JSX tags are treated as components; one qualifies when its references are not
      // all resolved.
      return node instanceof JSXXmlLiteralExpressionImpl &&
             StringUtil.isCapitalized(node.getName())
             && !JSXHarmonyLanguageDialect.areReferencesResolvedOrEmpty(((JSXmlLiteralExpression)node));
    }

    /**
     * Qualified references such as ns.Foo are skipped. A reference qualifies if it has no results,
     * or exactly one invalid result whose problem key the reference checker accepts.
     */
    private boolean isAcceptableUnresolvedReference(@NotNull JSReferenceExpression node) {
      JSExpression qualifier = node.getQualifier();
      if (qualifier != null) {
        return false;
      }
      ResolveResult[] resolve_result = node.multiResolve(false);
      if (resolve_result.length == 0) {
        return true;
      }
      if (resolve_result.length != 1 || Arrays.stream(resolve_result).anyMatch(ResolveResult::isValidResult)) {
        return false;
      }

      JSResolveResult jsResult = ObjectUtils.tryCast(ArrayUtil.getFirstElement(resolve_result), JSResolveResult.class);
      if (jsResult == null) return false;

      // The reference checker decides whether this resolve problem counts as an importable
      // unresolved name.
      return TypeScriptReferenceChecker.isAcceptableResolveKey(node, jsResult.getResolveProblemKey(), jsResult.getElement());
    }

    @Override
    public boolean startInWriteAction() {
      return false;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // Inspection path: there is no editor, so invoke runs on the descriptor element's file.
      PsiElement element = descriptor.getStartElement();
      if (element != null) {
        invoke(project, null, element.getContainingFile());
      }
    }
  }
}
