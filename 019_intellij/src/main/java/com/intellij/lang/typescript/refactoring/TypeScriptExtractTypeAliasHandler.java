/*
 * Extracts a TypeScript type under the caret or selection into a new `type` alias and replaces the
 * extracted text with the alias name. `invoke` gathers candidates from the selection or caret,
 * lets the injected type chooser pick one when there are several, and runs the rest inside a write
 * action. `invokeForType` may collect structurally equivalent types in the same scope and ask the
 * injected replace-all chooser which of them to replace. `invokeForOccurrences` then inserts the
 * alias above the earliest use and starts an inline template, so the alias name and every replaced
 * spot are renamed together. In unit test mode both choosers are swapped for fixed answers, so no
 * popup is shown.
 */
package com.intellij.lang.typescript.refactoring;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateBuilderImpl;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.codeInsight.template.impl.VariableNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.refactoring.JSIntroduceTargetChooser;
import com.intellij.lang.javascript.refactoring.introduce.BasicIntroducedEntityInfoProvider;
import com.intellij.lang.javascript.validation.fixes.BaseCreateFix;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pass;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.IntroduceTargetChooser;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptExtractTypeAliasHandler implements RefactoringActionHandler {

  /**
   * Used by `chooseType` only when the caret yields more than one nested type; the list is shown
   * with each declaration's text.
   */
  @NotNull private final JSIntroduceTargetChooser<JSTypeDeclaration> myTypeChooser;

  /**
   * Asked by `invokeForType` whether the equivalent occurrences found in the scope are replaced
   * too; any answer other than ALL keeps only the target.
   */
  @NotNull
  private final ReplaceAllChooser myReplaceAllChooser;

  /**
   * `lookUpCandidates` lists types from innermost to outermost, so picking the last item selects
   * the outermost enclosing type.
   */
  private static final JSIntroduceTargetChooser<JSTypeDeclaration> defaultTestChooser =
    (editor, types, callback, presenter) -> callback.pass(ContainerUtil.getLastItem(types));

  private static final ReplaceAllChooser defaultReplaceAllChooser =
    (editor, mainOccurrence, occurrences, callback) -> callback.pass(OccurrencesChooser.ReplaceChoice.ALL);

  public TypeScriptExtractTypeAliasHandler(@NotNull JSIntroduceTargetChooser<JSTypeDeclaration> typeChooser,
                                           @NotNull ReplaceAllChooser chooser) {
    myTypeChooser = typeChooser;
    myReplaceAllChooser = chooser;
  }

  /**
   * Unit test mode gets the fixed choosers above, so tests run without any popup.
   */
  public TypeScriptExtractTypeAliasHandler() {
    this(ApplicationManager.getApplication().isUnitTestMode() ? defaultTestChooser : IntroduceTargetChooser::showChooser,
         ApplicationManager.getApplication().isUnitTestMode() ? defaultReplaceAllChooser : TypeScriptExtractTypeAliasHandler::showOccurrencesChooser);
  }

  /**
   * True when a selection maps to an extractable type, or when the caret sits inside one.
   */
  public boolean isAvailableOnEditorAndFile(@NotNull Editor editor, @NotNull PsiFile file) {
    return !ContainerUtil.isEmpty(getCandidates(editor, file));
  }

  /**
   * Only editor-based invocation is supported, since candidates come from the caret or selection.
   */
  @Override
  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file, DataContext dataContext) {
    // An empty list makes `chooseType` return without doing anything.
    List<Candidate> types = getCandidates(editor, file);
    Consumer<Candidate> callback = selectedType -> invokeForType(editor, selectedType);
    chooseType(editor, types, writeCallback(callback));
  }

  /**
   * A partial union or intersection range (non-null `relativeRange`) is not a whole PSI element,
   * so no equivalence search is done and only the target is replaced.
   */
  private void invokeForType(@NotNull Editor editor, @NotNull Candidate target) {
    Project project = target.type.getProject();
    JSElement scope = getScope(target.type);
    if (scope == null) return;
    List<JSTypeDeclaration> occurrences = target.relativeRange == null ? findOccurrences(target.type, scope) : ContainerUtil.emptyList();
    if (occurrences.size() > 0) {
      Consumer<OccurrencesChooser.ReplaceChoice> callback = choice -> {
        List<JSTypeDeclaration> toReplace = choice == OccurrencesChooser.ReplaceChoice.ALL ? occurrences : ContainerUtil.emptyList();
        invokeForOccurrences(project, editor, target, toReplace);
      };
      myReplaceAllChooser.invoke(editor, target.type, occurrences, writeCallback(callback));
    }
    else {
      invokeForOccurrences(project, editor, target, occurrences);
    }
  }

  /**
   * The alias is placed before the top-level statement of the scope that holds the earliest of the
   * target and the occurrences; the leading comment of that statement stays above the alias. The
   * name template then links the alias identifier, each other replaced occurrence and the target.
   */
  private static void invokeForOccurrences(@NotNull Project project,
                                           @NotNull Editor editor,
                                           @NotNull Candidate target,
                                           @NotNull List<JSTypeDeclaration> occurrences) {
    JSElement scope = getScope(target.type);
    // `processElements` visits in document order, so the first occurrence is the earliest one and
    // is compared only against the target.
    JSTypeDeclaration firstInFile = occurrences.size() > 0 && occurrences.get(0).getTextRange().getStartOffset() < target.type.getTextRange().getStartOffset()
                                    ? occurrences.get(0) : target.type;
    // Climbs to the direct child of the scope, so the alias goes in as a sibling statement of the
    // scope, not inside an expression.
    PsiElement anchor = JSPsiImplUtils.findLeadingCommentOrSelf(PsiTreeUtil.findFirstParent(firstInFile, e -> e.getParent() == scope));
    if (scope == null || anchor == null) return;
    TypeScriptTypeAlias typeAlias = buildTypeDeclaration(target);
    // `addBefore` returns the copy that is now in the tree, which is the instance the template
    // must reference.
    typeAlias = (TypeScriptTypeAlias)anchor.getParent().addBefore(typeAlias, anchor);
    // The template can only cover elements under one root, so it needs the common parent of the
    // new alias and the target.
    PsiElement templateRoot = PsiTreeUtil.findCommonParent(typeAlias, target.type);
    if (templateRoot == null) return;

    JSType jsType = getJSType(target.type);
    // Names are suggested only when the target's parent owns a type (see `getJSType`); otherwise
    // the list is empty and the default name is used.
    List<String> nameCandidates = jsType != null ? BasicIntroducedEntityInfoProvider.generateNamesForType(jsType, target.type): ContainerUtil.emptyList();
    if (nameCandidates.isEmpty()) {
      nameCandidates = ContainerUtil.list(DEFAULT_NAME);
    }

    PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
    Document document = documentManager.getDocument(anchor.getContainingFile());
    if (document == null) return;
    // PSI edits leave the document blocked; it must be unblocked before the template can edit
    // text.
    documentManager.doPostponedOperationsAndUnblockDocument(document);

    TemplateBuilderImpl templateBuilder = new TemplateBuilderImpl(templateRoot);
    String OTHER_VARIABLE = "OTHER_VARIABLE";
    String PRIMARY_VARIABLE = "PRIMARY_VARIABLE";
    // The alias name and the other occurrences are dependent copies of PRIMARY_VARIABLE and are
    // not separate tab stops.
    templateBuilder.replaceElement(typeAlias.getNameIdentifier(), OTHER_VARIABLE, PRIMARY_VARIABLE, false);
    for (JSTypeDeclaration allOccurrences : occurrences) {
      if (allOccurrences != target.type) {
        templateBuilder.replaceElement(allOccurrences, OTHER_VARIABLE, PRIMARY_VARIABLE, false);
      }
    }
    // For a union `A | B | C` with `B | C` selected, `relativeRange` is (4,9), so only that part
    // of the union text becomes the primary variable.
    TextRange textRange = ObjectUtils.coalesce(target.relativeRange, TextRange.create(0, target.type.getTextLength()));
    templateBuilder.replaceElement(target.type, textRange, PRIMARY_VARIABLE,
                                   new VariableNode(PRIMARY_VARIABLE, buildTemplateExpression(nameCandidates)), true);
    Template template = templateBuilder.buildInlineTemplate();
    // Reformatting runs after the template ends, so the raw "type Created = ..." text gets the
    // project's formatting.
    template.setToReformat(true);
    TemplateManager templateManager = TemplateManager.getInstance(project);
    // Moves the caret to the template root in the target's file before the template starts.
    BaseCreateFix.navigate(project, editor, templateRoot.getTextRange().getStartOffset(), target.type.getContainingFile().getVirtualFile());
    templateManager.startTemplate(editor, template);
  }

  @NotNull
  private static List<JSTypeDeclaration> findOccurrences(@NotNull JSTypeDeclaration typeDeclaration, @NotNull JSElement scope) {
    ArrayList<JSTypeDeclaration> results = ContainerUtil.newArrayList();
    PsiTreeUtil.processElements(scope, e -> {
      if (e instanceof JSTypeDeclaration && PsiEquivalenceUtil.areElementsEquivalent(e, typeDeclaration)) {
        results.add((JSTypeDeclaration)e);
      }
      return true;
    });
    return results;
  }

  @NotNull
  private static Expression buildTemplateExpression(@NotNull List<String> nameCandidates) {
    return new Expression() {
      @Override
      public Result calculateResult(ExpressionContext context) {
        return new TextResult(nameCandidates.get(0));
      }

      @Override
      public Result calculateQuickResult(ExpressionContext context) {
        return calculateResult(context);
      }

      @Override
      public LookupElement[] calculateLookupItems(ExpressionContext context) {
        return ContainerUtil.map2Array(nameCandidates, LookupElement.class, s -> LookupElementBuilder.create(s));
      }
    };
  }

  @NotNull
  private static TypeScriptTypeAlias buildTypeDeclaration(@NotNull Candidate aliased) {
    String introducedText = aliased.relativeRange != null ? aliased.relativeRange.substring(aliased.type.getText()) : aliased.type.getText();
    String text = "type Created = " + introducedText + JSCodeStyleSettings.getSemicolon(aliased.type.getContainingFile());
    // Parsing with the target as context lets the text resolve like the surrounding code; a failed
    // parse raises an assertion, not a null.
    return ObjectUtils.assertNotNull(JSChangeUtil.createStatementPsiFromTextWithContext(text, aliased.type, TypeScriptTypeAlias.class));
  }


  /**
   * Identity comparison maps the chosen declaration back to its Candidate, so the relative range
   * chosen earlier is kept.
   */
  private void chooseType(Editor editor, List<Candidate> candidates, Pass<Candidate> callback) {
    if (candidates.isEmpty()) return;
    if (candidates.size() == 1) {
      callback.pass(candidates.get(0));
    }
    else {
      List<JSTypeDeclaration> list = ContainerUtil.map(candidates, t -> t.type);
      myTypeChooser.invoke(editor, list, new Pass<JSTypeDeclaration>() {
        @Override
        public void pass(JSTypeDeclaration selected) {
          callback.pass(ContainerUtil.find(candidates, t -> t.type == selected));
        }
      }, declaration -> declaration.getText());
    }
  }

  @NotNull
  private static List<Candidate> getCandidates(@NotNull Editor editor, @NotNull PsiFile file) {
    SelectionModel selectionModel = editor.getSelectionModel();
    if (selectionModel.hasSelection()) {
      Candidate fromSelection = findTypeInRange(file, new TextRange(selectionModel.getSelectionStart(), selectionModel.getSelectionEnd()));
      return fromSelection != null ? ContainerUtil.list(fromSelection) : ContainerUtil.emptyList();
    }
    else {
      return lookUpCandidates(file, editor.getCaretModel().getOffset());
    }
  }

  @Nullable
  private static Candidate findTypeInRange(@NotNull PsiFile file, @NotNull TextRange range) {
    JSTypeDeclaration startElement = findTypeElementAt(file, range.getStartOffset(), true);
    JSTypeDeclaration endElement = findTypeElementAt(file, range.getEndOffset(), false);
    if (startElement == null || endElement == null) return null;
    startElement = findTopmost(startElement, JSTypeDeclaration.class, e -> range.contains(e.getTextRange()));
    endElement = findTopmost(endElement, JSTypeDeclaration.class, e -> range.contains(e.getTextRange()));
    if (startElement == null || endElement == null) return null;
    if (startElement == endElement && range.contains(startElement.getTextRange())) {
      return new Candidate(startElement, null);
    }
    else if (startElement.getParent() == endElement.getParent() && startElement.getParent() instanceof TypeScriptUnionOrIntersectionType) {
      PsiElement parent = startElement.getParent();
      TextRange meaningfulRange = new TextRange(startElement.getTextRange().getStartOffset(), endElement.getTextRange().getEndOffset());
      // The range is shifted to be relative to the parent's start offset, which is the form
      // `buildTypeDeclaration` and the template expect.
      return parent.getTextRange().contains(meaningfulRange)
             ? new Candidate((JSTypeDeclaration)parent, meaningfulRange.shiftLeft(parent.getTextRange().getStartOffset()))
             : null;
    }
    else {
      return null;
    }
  }

  @NotNull
  private static List<Candidate> lookUpCandidates(@NotNull PsiFile file, int offset) {
    JSTypeDeclaration current = findTypeElementAt(file, offset, true);
    if (current == null) return ContainerUtil.emptyList();
    ArrayList<Candidate> types = ContainerUtil.newArrayList();
    while (current != null) {
      Candidate last = ContainerUtil.getLastItem(types);
      // A parent with the same text range as the previous entry would look identical in the
      // chooser, so it is skipped.
      if (last == null || !current.getTextRange().equals(last.type.getTextRange())) {
        types.add(new Candidate(current, null));
      }
      current = PsiTreeUtil.getParentOfType(current, JSTypeDeclaration.class);
    }
    return types;
  }

  @Nullable
  private static <T extends PsiElement> T findTopmost(@NotNull T element, Class<T> clazz, Condition<PsiElement> condition) {
    if (!condition.value(element)) return null;
    T parent = PsiTreeUtil.getParentOfType(element, clazz);
    while (parent != null && condition.value(parent)) {
      element = parent;
      parent = PsiTreeUtil.getParentOfType(element, clazz);
    }
    return element;
  }

  @Nullable
  private static JSTypeDeclaration findTypeElementAt(@NotNull PsiFile file, int offset, boolean forward) {
    // `findElementAt` at the file length finds no leaf, so the end search starts one character
    // back.
    boolean atFileEnd = offset == file.getTextLength() && !forward && offset > 0;
    PsiElement element = file.findElementAt(atFileEnd ? offset - 1 : offset);
    // The end offset points just past the selection, so the search steps back to the previous
    // leaf, unless it already starts one character earlier at the file end.
    if (!forward && !atFileEnd && element != null) element = PsiTreeUtil.prevLeaf(element);
    // skip whitespace, comments and parentheses in the search direction
    while (element != null &&
           (element instanceof PsiWhiteSpace ||
            element instanceof PsiComment ||
            element.getNode().getElementType() == JSTokenTypes.LPAR ||
            element.getNode().getElementType() == JSTokenTypes.RPAR)) {
      element = forward ? PsiTreeUtil.nextLeaf(element) : PsiTreeUtil.prevLeaf(element);
    }
    // Only TypeScript elements count, so JavaScript files and embedded non-TypeScript code yield
    // no candidate.
    return element != null && DialectDetector.isTypeScript(element)
           ? PsiTreeUtil.getParentOfType(element, JSTypeDeclaration.class)
           : null;
  }

  @Nullable
  private static JSElement getScope(@NotNull JSTypeDeclaration typeElement) {
    // The nearest file, embedded content block or TypeScript module bounds both the occurrence
    // search and where the alias is inserted.
    return PsiTreeUtil.getParentOfType(typeElement, JSFile.class, JSEmbeddedContent.class, TypeScriptModule.class);
  }

  @Nullable
  private static JSType getJSType(@NotNull JSTypeDeclaration typeDeclaration) {
    // Only a parent that owns a type declaration, such as an annotated declaration, can report the
    // inferred type used for name suggestions.
    PsiElement owner = ObjectUtils.tryCast(typeDeclaration.getParent(), JSTypeDeclarationOwner.class);
    return owner != null ? ((JSTypeDeclarationOwner)owner).getJSType() : null;
  }

  /**
   * Chooser callbacks run outside any write context, so this wrapper runs the consumer in a write
   * action inside an undo-transparent action.
   */
  private static <T> Pass<T> writeCallback(Consumer<T> callback) {
    return new Pass<T>() {
      @Override
      public void pass(T t) {
        ApplicationManager.getApplication().runWriteAction(() -> CommandProcessor.getInstance().runUndoTransparentAction(() -> callback.accept(t)));
      }
    };
  }

  private static void showOccurrencesChooser(Editor editor,
                                             JSTypeDeclaration main,
                                             List<JSTypeDeclaration> occurrences,
                                             Pass<OccurrencesChooser.ReplaceChoice> callback) {
    // Uses the platform's simple popup, which offers to replace only this occurrence or all of
    // them.
    OccurrencesChooser.simpleChooser(editor).showChooser(main, occurrences, callback);
  }

  /**
   * Lets tests replace the occurrence popup; an implementation must call the callback with a
   * choice for the refactoring to go on.
   */
  public interface ReplaceAllChooser {
    void invoke(Editor editor, JSTypeDeclaration mainOccurrence, List<JSTypeDeclaration> occurrences, Pass<OccurrencesChooser.ReplaceChoice> callback);
  }

  /**
   * `relativeRange` is null when the whole `type` is extracted; otherwise it is the extracted
   * slice, relative to the start of `type`.
   */
  private static class Candidate {
    @NotNull
    public final JSTypeDeclaration type;
    @Nullable
    public final TextRange relativeRange;

    public Candidate(@NotNull JSTypeDeclaration type, @Nullable TextRange relativeRange) {
      this.type = type;
      this.relativeRange = relativeRange;
    }
  }

  /**
   * Used when no name can be derived from the inferred type, matching the placeholder in
   * `buildTypeDeclaration`.
   */
  private static final String DEFAULT_NAME = "Created";
}
