/*
 * Extracts a TypeScript type expression at the caret or in the selection into a new named type
 * declaration, and replaces it, plus any equivalent type expressions if the user chooses, with a
 * reference to that name. invoke gathers candidates: the caret's enclosing types, or one type or
 * part of a union/intersection from the selection. chooseType resolves them to one, and
 * invokeForType works out the insertion scope and the generic parameters that the extracted text
 * depends on. invokeForOccurrences then inserts the declaration, rewrites usages, reformats, and
 * starts an inline template for renaming. Subclasses build the declaration text and may narrow
 * which types are acceptable; every mutating step runs through writeCallback.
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
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGenericOrMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInferType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptParenthesizedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.JSIntroduceTargetChooser;
import com.intellij.lang.javascript.validation.fixes.BaseCreateFix;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Pass;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.IntroduceTargetChooser;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor-only refactoring handler; subclasses decide the syntax of the generated declaration via
 * buildTypeDeclarationFromText.
 */
public abstract class TypeScriptExtractNamedTypeHandler implements RefactoringActionHandler {

  /**
   * Used only when more than one candidate exists; it shows each candidate by its source text and
   * reports the chosen one back.
   */
  @NotNull private final JSIntroduceTargetChooser<JSTypeDeclaration> myTypeChooser;
  /**
   * Consulted only when more than one equivalent occurrence is found in the scope; it reports
   * whether to replace all of them or just the target.
   */
  @NotNull private final ReplaceAllChooser myReplaceAllChooser;

  /**
   * Fallback base name used when no name can be suggested from the type; it is passed through
   * ensureUniqueVariableName, so a clash in scope yields a distinct variant.
   */
  protected static final String DEFAULT_NAME = "Created";

  public TypeScriptExtractNamedTypeHandler(@NotNull JSIntroduceTargetChooser<JSTypeDeclaration> typeChooser,
                                           @NotNull ReplaceAllChooser chooser) {
    myTypeChooser = typeChooser;
    myReplaceAllChooser = chooser;
  }

  /**
   * Default wiring uses the platform popup choosers for both the type choice and the replace-all
   * choice.
   */
  public TypeScriptExtractNamedTypeHandler() {
    this(IntroduceTargetChooser::showChooser, TypeScriptExtractNamedTypeHandler::showOccurrencesChooser);
  }

  /**
   * Uses the same candidate search as invoke, so the action is available exactly when invoke would
   * have something to offer.
   */
  public boolean isAvailableOnEditorAndFile(@NotNull Editor editor, @NotNull PsiFile file) {
    return !ContainerUtil.isEmpty(getCandidates(editor, file));
  }

  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, DataContext dataContext) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file, DataContext dataContext) {
    List<Candidate> types = getCandidates(editor, file);
    Consumer<Candidate> callback = selectedType -> invokeForType(editor, selectedType);
    chooseType(editor, types, writeCallback(callback));
  }

  private void invokeForType(@NotNull final Editor editor, @NotNull final Candidate target) {
    final Pair<JSElement, Collection<TypeScriptGenericOrMappedTypeParameter>> pair = getScopeAndGenerics(target);
    final JSElement scope = pair.first;
    if (scope == null) return;
    // A partial selection (non-null relativeRange) extracts only part of a union or intersection,
    // so no search for equivalent whole types is made and the target alone is rewritten.
    List<JSTypeDeclaration> occurrences = target.relativeRange == null ? findOccurrences(target.type, scope) : ContainerUtil.emptyList();
    // findOccurrences matches the target itself when it lies inside scope, so a size above one
    // means other equivalent types exist and the user is asked.
    if (occurrences.size() > 1) {
      Consumer<OccurrencesChooser.ReplaceChoice> callback = choice -> {
        // Any answer other than ALL passes an empty list, which leaves only the target to be
        // replaced.
        List<JSTypeDeclaration> toReplace = choice == OccurrencesChooser.ReplaceChoice.ALL ? occurrences : ContainerUtil.emptyList();
        invokeForOccurrences(editor, target, toReplace, scope, pair.second);
      };
      myReplaceAllChooser.invoke(editor, target.type, occurrences, writeCallback(callback));
    } else {
      invokeForOccurrences(editor, target, occurrences, scope, pair.second);
    }
  }

  private void invokeForOccurrences(@NotNull Editor editor,
                                    @NotNull Candidate target,
                                    @NotNull List<JSTypeDeclaration> occurrences,
                                    @NotNull JSElement scope,
                                    @NotNull Collection<TypeScriptGenericOrMappedTypeParameter> genericParameters) {
    // findOccurrences returns matches in tree order, so the first one is the earliest; if it
    // starts before the target, the declaration must go above it. For example, with the target at
    // offset 200 and an occurrence at 50, the anchor is searched from the occurrence at 50.
    JSTypeDeclaration firstInScope = occurrences.size() > 0 && occurrences.get(0).getTextRange().getStartOffset() < target.type.getTextRange().getStartOffset() ?
                                     occurrences.get(0) :
                                     target.type;
    // The anchor is the ancestor that sits directly in scope, or a statement in a block whose
    // owner is scope, such as a function body; the new declaration is inserted as its preceding
    // sibling.
    PsiElement anchor = PsiTreeUtil.findFirstParent(firstInScope, element -> scope.isEquivalentTo(element.getParent()) || element.getParent() instanceof JSBlockStatement && scope.isEquivalentTo(element.getParent().getParent()));
    // Moving to a leading comment keeps that comment attached to the statement below it rather
    // than to the new declaration.
    anchor = JSPsiImplUtils.findLeadingCommentOrSelf(anchor);
    if (anchor == null) return;
    JSType jsType = getJSType(target.type);
    // Names come from the inferred JS type when the parent owns a type declaration; otherwise the
    // list is empty and the unique fallback is used, so nameCandidates is never empty.
    List<String> nameCandidates = jsType != null ? JSNameSuggestionsUtil.generateTypeNamesFromType(jsType, scope) : ContainerUtil.emptyList();
    if (nameCandidates.isEmpty()) {
      nameCandidates = ContainerUtil.list(JSNameSuggestionsUtil.ensureUniqueVariableName(DEFAULT_NAME, scope, ContainerUtil.newHashSet(), false));
    }
    // For a partial selection only the selected slice is extracted; with type text "A | B | C" and
    // relative range 0..5, the introduced text is "A | B".
    String introducedText = target.relativeRange != null ? target.relativeRange.substring(target.type.getText()) : target.type.getText();
    // Real type parameters keep their full text, including constraint and default, while mapped
    // and infer parameters contribute only their name; for T extends string and an infer U this
    // gives "<T extends string, U>".
    String genericParametersText = genericParameters.isEmpty() ? "" : "<" + StringUtil.join(genericParameters, parameter -> parameter instanceof TypeScriptTypeParameter ? parameter.getText() : parameter.getName(), ", ") + ">";
    JSClass typeDeclaration = buildTypeDeclarationFromText(nameCandidates.get(0), genericParametersText, introducedText, target.type);
    // addBefore returns the inserted copy, so the variable is reassigned; the original built
    // element is not part of the file.
    typeDeclaration = (JSClass)anchor.getParent().addBefore(typeDeclaration, anchor);
    // A newline after the inserted declaration separates it from the anchor statement.
    JSChangeUtil.addWs(typeDeclaration.getParent().getNode(), typeDeclaration.getNode().getTreeNext(), "\n");
    List<String> genericArguments = ContainerUtil.map(genericParameters, parameter -> parameter.getName());
    // Usages pass the parameters back by name only, e.g. "Created<T, U>", so each replaced site
    // stays parameterised by its own generics.
    String genericArgumentsText = genericArguments.isEmpty() ? "" : "<" + StringUtil.join(genericArguments, ", ") + ">";
    final String usageReplacementText = nameCandidates.get(0) + genericArgumentsText;
    final SmartPointerManager smartPointerManager = SmartPointerManager.getInstance(target.type.getProject());
    // Other occurrences are replaced first and held by smart pointers, because the later target
    // replacement, reformatting and document commit can invalidate plain PSI references.
    List<SmartPsiElementPointer<JSElement>> occurrencesPointers = ContainerUtil.mapNotNull(occurrences, occurrence -> {
      if (occurrence == target.type) return null;
      JSReferenceExpression replacement = replaceUsage(occurrence, null, usageReplacementText);
      if (replacement == null) return null;
      return smartPointerManager.createSmartPsiElementPointer((JSElement)replacement);
    });
    // The target is replaced last; if no reference expression can be found in its replacement, the
    // refactoring stops without starting the template.
    JSElement usageReplacement = replaceUsage(target.type, target.relativeRange, usageReplacementText);
    if (usageReplacement == null) return;
    SmartPsiElementPointer<JSElement> usageReplacementPointer = smartPointerManager.createSmartPsiElementPointer(usageReplacement);
    FormatFixer.create(typeDeclaration, FormatFixer.Mode.Reformat).fixFormat();
    PsiDocumentManager documentManager = PsiDocumentManager.getInstance(typeDeclaration.getProject());
    Document document = documentManager.getDocument(typeDeclaration.getContainingFile());
    if (document == null) return;
    // Postponed PSI-driven document changes must be flushed and the document unblocked before the
    // template edits it through the editor.
    documentManager.doPostponedOperationsAndUnblockDocument(document);
    // Re-resolve through the pointers after reformatting; elements that no longer resolve are
    // dropped from the template.
    usageReplacement = usageReplacementPointer.getElement();
    if (usageReplacement == null) return;
    List<JSElement> filteredOccurrences = ContainerUtil.mapNotNull(occurrencesPointers, pointer -> pointer.getElement());
    startTemplate(editor, usageReplacement, filteredOccurrences, nameCandidates, typeDeclaration, scope);
  }

  /**
   * Replaces a type with parsed replacement text and returns the first reference expression inside
   * the result, restricted to the rewritten slice when a range is given. With type "A | B | C",
   * range 0..5 and text "X", the new type is "X | C", and the search range covers only "X".
   */
  @Nullable
  private static JSReferenceExpression replaceUsage(@NotNull JSTypeDeclaration type,
                                                    @Nullable TextRange range,
                                                    @NotNull String text) {
    String replacementText = range == null ? text : type.getText().substring(0, range.getStartOffset()) + text + type.getText().substring(range.getEndOffset());
    JSTypeDeclaration replacement = (JSTypeDeclaration)type.replace(JSPsiElementFactory.createTypeScriptType(replacementText, type));
    // The relative range is rebuilt with the new text's length, since the replaced slice and the
    // name usually differ in length, then made absolute against the replacement's start.
    TextRange absoluteRange = range != null ? TextRange.from(range.getStartOffset(), text.length()).shiftRight(replacement.getTextRange().getStartOffset()) : null;
    Ref<JSReferenceExpression> result = new Ref<>();
    // Returning false stops the traversal, so the first matching reference in tree order wins.
    PsiTreeUtil.processElements(replacement, element -> {
      if (element instanceof JSReferenceExpression && (absoluteRange == null || absoluteRange.contains(element.getTextRange()))) {
        result.set((JSReferenceExpression)element);
        return false;
      } else {
        return true;
      }
    });
    return result.get();
  }

  /**
   * Builds an inline template over scope in which the target usage is the editable primary
   * variable, offering the name suggestions, while the declaration's name and the other replaced
   * usages mirror it.
   */
  private static void startTemplate(@NotNull Editor editor,
                                    @NotNull JSElement target,
                                    @NotNull List<JSElement> occurrencesWithoutMain,
                                    @NotNull List<String> nameCandidates,
                                    @NotNull JSClass typeDeclaration,
                                    @NotNull JSElement scope) {
    TemplateBuilderImpl templateBuilder = new TemplateBuilderImpl(scope);
    final String dependantVariableName = "OTHER_VARIABLE";
    final String primaryVariableName = "PRIMARY_VARIABLE";
    // A dependent variable copies the value typed into the primary variable and is not a stop of
    // its own, so renaming one spot renames all of them.
    templateBuilder.replaceElement(typeDeclaration.getNameIdentifier(), dependantVariableName, primaryVariableName, false);
    for (JSElement occurrence : occurrencesWithoutMain) {
      templateBuilder.replaceElement(occurrence, dependantVariableName, primaryVariableName, false);
    }
    templateBuilder.replaceElement(target, primaryVariableName, new VariableNode(primaryVariableName, buildTemplateExpression(nameCandidates)), true);
    final Template template = templateBuilder.buildInlineTemplate();
    // The declaration was already reformatted, so the template must not reformat the scope again.
    template.setToReformat(false);
    TemplateManager templateManager = TemplateManager.getInstance(scope.getProject());
    // Moves the caret to the start of scope in its file before starting the template.
    BaseCreateFix.navigate(scope.getProject(), editor, scope.getTextRange().getStartOffset(), scope.getContainingFile().getVirtualFile());
    templateManager.startTemplate(editor, template);
  }

  /**
   * The scope is the innermost name scope of any type the candidate refers to, so the declaration
   * can see local types. If none are found, the nearest file, module or embedded content that is
   * neither a type context nor expression content is used. A null first element makes
   * invokeForType give up.
   */
  @NotNull
  private static Pair<JSElement, Collection<TypeScriptGenericOrMappedTypeParameter>> getScopeAndGenerics(@NotNull Candidate candidate) {
    Ref<PsiElement> localTypesScope = new Ref<>();
    Collection<TypeScriptGenericOrMappedTypeParameter> genericParameters = new LinkedHashSet<>();
    // Only references inside the selected slice count when the candidate is a partial selection.
    TextRange absoluteRange = candidate.relativeRange != null ? candidate.relativeRange.shiftRight(candidate.type.getTextRange().getStartOffset()) : null;
    getScopeAndGenerics(candidate.type, absoluteRange, localTypesScope, genericParameters);
    if (!localTypesScope.isNull()) {
      //noinspection unchecked
      return Pair.create(ObjectUtils.tryCast(localTypesScope.get(), JSElement.class), genericParameters);
    }
    else {
      JSElement scope = (JSElement)PsiTreeUtil.findFirstParent(candidate.type, element -> (element instanceof JSFile || element instanceof TypeScriptModule ||
                                                                                element instanceof JSEmbeddedContent &&
                                                                                !JSPsiImplUtils.isEmbeddedTypeContext(element) &&
                                                                                !JSPsiImplUtils.isEmbeddedExpressionContent(element)));
      return Pair.create(scope, genericParameters);
    }
  }

  /**
   * Walks the type tree collecting referenced generic parameters and narrowing scopeRef; it is
   * called recursively for parameter defaults and constraints with no range limit.
   */
  private static void getScopeAndGenerics(@Nullable JSTypeDeclaration candidate,
                                          @Nullable TextRange textRange,
                                          @NotNull Ref<PsiElement> scopeRef,
                                          @NotNull Collection<TypeScriptGenericOrMappedTypeParameter> genericParameters) {
    if (candidate == null) return;
    PsiTreeUtil.processElements(candidate, element -> {
      if (!(element instanceof TypeScriptSingleType)) return true;
      if (textRange != null && !textRange.contains(element.getTextRange())) return true;
      JSReferenceExpression refExpr = ((TypeScriptSingleType)element).getReferenceExpression();
      if (refExpr == null) return true;
      PsiElement resolved = refExpr.resolve();
      if (resolved instanceof JSNamedElement) {
        PsiElement nameScope = JSPsiImplUtils.getNameScope((JSNamedElement)resolved);
        // The scope only moves to a strictly deeper name scope; if a later scope is not nested in
        // the current one, the current one is kept.
        if (nameScope != null && (scopeRef.get() == null || PsiTreeUtil.isAncestor(scopeRef.get(), nameScope, true))) {
          scopeRef.set(nameScope);
        }
      }
      if (resolved instanceof TypeScriptTypeParameter) {
        TypeScriptTypeParameter typeParameter = (TypeScriptTypeParameter)resolved;
        // add returns false for an already-seen parameter, which stops the recursion on mutually
        // referencing constraints such as T extends U with U extends T. A parameter's default and
        // constraint may name other parameters, which the new declaration must then declare too.
        if (genericParameters.add(typeParameter)) {
          getScopeAndGenerics(typeParameter.getDefault(), null, scopeRef, genericParameters);
          getScopeAndGenerics(typeParameter.getTypeConstraint(), null, scopeRef, genericParameters);
        }
      }
      else if (resolved instanceof TypeScriptMappedTypeParameter || resolved instanceof TypeScriptInferType) {
        genericParameters.add((TypeScriptGenericOrMappedTypeParameter)resolved);
      }
      return true;
    });
  }

  @NotNull
  protected abstract JSClass buildTypeDeclarationFromText(@NotNull String name,
                                                          @NotNull String genericParametersText,
                                                          @NotNull String introducedText,
                                                          @NotNull PsiElement type);

  /**
   * By default, type declarations directly under an interface are rejected; subclasses may
   * override this filter.
   */
  protected boolean isAcceptableType(@NotNull JSTypeDeclaration declaration) {
    return !(declaration.getParent() instanceof TypeScriptInterface);
  }

  /**
   * Collects every type in scope that is structurally equivalent to the given one, in tree order.
   * The interface exclusion is hard-coded here and does not follow an override of
   * isAcceptableType.
   */
  @NotNull
  private static List<JSTypeDeclaration> findOccurrences(@NotNull JSTypeDeclaration typeDeclaration, @NotNull JSElement scope) {
    final List<JSTypeDeclaration> results = ContainerUtil.newArrayList();
    PsiTreeUtil.processElements(scope, e -> {
      if (e instanceof JSTypeDeclaration
          && !(e.getParent() instanceof TypeScriptInterface)
          && PsiEquivalenceUtil.areElementsEquivalent(e, typeDeclaration)) {
        results.add((JSTypeDeclaration)e);
      }
      return true;
    });
    return results;
  }

  /**
   * The template's default value is the first suggested name, and completion lists all
   * suggestions.
   */
  @NotNull
  private static Expression buildTemplateExpression(@NotNull final List<String> nameCandidates) {
    final Expression expression = new Expression() {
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
    return expression;
  }

  /**
   * An empty list does nothing, and a single candidate is passed on without a popup. Otherwise the
   * chooser result is mapped back to its candidate by identity, so relativeRange is not lost.
   */
  private void chooseType(final Editor editor, final List<Candidate> candidates, final Pass<Candidate> callback) {
    if (candidates.isEmpty()) {
      return;
    }
    if (candidates.size() == 1) {
      callback.pass(candidates.get(0));
    }
    else {
      List<JSTypeDeclaration> list = ContainerUtil.map(candidates, candidate -> candidate.type);
      myTypeChooser.invoke(editor, list, new Pass<JSTypeDeclaration>() {
        @Override
        public void pass(JSTypeDeclaration jsTypeDeclaration) {
          callback.pass(ContainerUtil.find(candidates, candidate -> candidate.type == jsTypeDeclaration));
        }
      }, jsTypeDeclaration -> jsTypeDeclaration.getText());
    }
  }

  /**
   * A selection yields at most one candidate; without one, all types enclosing the caret are
   * offered from innermost outward.
   */
  @NotNull
  private List<Candidate> getCandidates(@NotNull Editor editor, @NotNull PsiFile file) {
    SelectionModel selectionModel = editor.getSelectionModel();
    if (selectionModel.hasSelection()) {
      Candidate fromSelection = findTypeInRange(file, new TextRange(selectionModel.getSelectionStart(), selectionModel.getSelectionEnd()));
      return fromSelection != null && isAcceptableType(fromSelection.type) ? ContainerUtil.list(fromSelection) : ContainerUtil.emptyList();
    }
    else {
      return lookUpCandidates(file, editor.getCaretModel().getOffset());
    }
  }

  /**
   * Maps a selection onto either one whole type or a contiguous run of members of one union or
   * intersection. Selecting "A | B" in "A | B | C": start finds A, end finds B, the union is not
   * within the selection, so both stay topmost at A and B. They share the union parent, giving
   * Candidate(union, 0..5).
   */
  @Nullable
  private static Candidate findTypeInRange(@NotNull PsiFile file, @NotNull TextRange range) {
    JSTypeDeclaration startElement = findTypeElementAt(file, range.getStartOffset(), true);
    JSTypeDeclaration endElement = findTypeElementAt(file, range.getEndOffset(), false);
    if (startElement == null || endElement == null) return null;
    startElement = findTopmost(startElement, JSTypeDeclaration.class, element -> range.contains(element.getTextRange()));
    endElement = findTopmost(endElement, JSTypeDeclaration.class, element -> range.contains(element.getTextRange()));
    if (startElement == null || endElement == null) return null;
    if (startElement == endElement && range.contains(startElement.getTextRange())) {
      return new Candidate(startElement, null);
    } else {
      if (startElement.getParent() == endElement.getParent() && startElement.getParent() instanceof TypeScriptUnionOrIntersectionType) {
        PsiElement parent = startElement.getParent();
        // The range spans from the first member to the last, trimming any whitespace at the
        // selection edges.
        TextRange meaningfulRange = new TextRange(startElement.getTextRange().getStartOffset(), endElement.getTextRange().getEndOffset());
        return parent.getTextRange().contains(meaningfulRange) ? new Candidate((JSTypeDeclaration)parent, meaningfulRange.shiftLeft(parent.getTextRange().getStartOffset())) : null;
      } else {
        return null;
      }
    }
  }

  /**
   * Walks outward from the type at the caret. Types that span the same text as the previously
   * added one are skipped, so nested wrappers of identical extent appear once.
   */
  @NotNull
  private List<Candidate> lookUpCandidates(@NotNull PsiFile file, int offset) {
    JSTypeDeclaration current = findTypeElementAt(file, offset, true);
    if (current == null) return ContainerUtil.emptyList();
    List<Candidate> types = ContainerUtil.newArrayList();
    while (current != null) {
      Candidate last = ContainerUtil.getLastItem(types);
      if ((last == null || !current.getTextRange().equals(last.type.getTextRange())) && isAcceptableType(current)) {
        types.add(new Candidate(current, null));
      }
      current = PsiTreeUtil.getParentOfType(current, JSTypeDeclaration.class);
      // A parenthesized type met while climbing is skipped in favour of its parent, so it is never
      // offered unless the walk starts on one.
      if (current instanceof TypeScriptParenthesizedType) {
        current = PsiTreeUtil.getParentOfType(current, JSTypeDeclaration.class);
      }
    }
    return types;
  }

  /**
   * Returns null when the starting element fails the condition; otherwise it climbs while each
   * enclosing element of the class still satisfies it and returns the highest one.
   */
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

  /**
   * Finds the type at a selection boundary. A forward search starts at the leaf at offset; a
   * backward search starts at the leaf ending at offset, using the last character at end of file.
   * Whitespace, comments and parentheses are skipped in the search direction.
   */
  @Nullable
  private static JSTypeDeclaration findTypeElementAt(@NotNull PsiFile file, int offset, boolean forward) {
    PsiElement element = file.findElementAt(offset == file.getTextLength() && !forward && offset > 0 ? offset - 1 : offset);
    if (element == null) return null;
    if (!forward && offset < file.getTextLength()) {
      element = PsiTreeUtil.prevLeaf(element);
    }
    while (element != null && (element instanceof PsiWhiteSpace || element instanceof PsiComment ||
                               element.getNode().getElementType() == JSTokenTypes.LPAR || element.getNode().getElementType() == JSTokenTypes.RPAR)) {
      element = forward ? PsiTreeUtil.nextLeaf(element) : PsiTreeUtil.prevLeaf(element);
    }
    return PsiTreeUtil.getParentOfType(element, JSTypeDeclaration.class);
  }

  @Nullable
  private static JSType getJSType(@NotNull JSTypeDeclaration typeDeclaration) {
    // Only a parent that owns a type declaration can report a JS type; otherwise null leads to the
    // fallback name.
    JSTypeDeclarationOwner owner = ObjectUtils.tryCast(typeDeclaration.getParent(), JSTypeDeclarationOwner.class);
    return owner != null ? owner.getJSType() : null;
  }

  /**
   * Wraps a callback so it runs in a write action, as PSI edits require, and as an
   * undo-transparent action.
   */
  private static <T> Pass<T> writeCallback(Consumer<T> callback) {
    return new Pass<T>() {
      @Override
      public void pass(T t) {
        ApplicationManager.getApplication().runWriteAction(() -> {
          CommandProcessor.getInstance().runUndoTransparentAction(() -> callback.accept(t));
        });
      }
    };
  }

  private static void showOccurrencesChooser(Editor editor, JSTypeDeclaration main,
                                             List<JSTypeDeclaration> occurrences,
                                             Pass<OccurrencesChooser.ReplaceChoice> callback) {
    OccurrencesChooser.simpleChooser(editor).showChooser(main, occurrences, callback);
  }

  /**
   * Abstraction over the replace-all popup, letting a constructor caller supply a different
   * implementation.
   */
  public interface ReplaceAllChooser {
    void invoke(Editor editor,
                JSTypeDeclaration template,
                List<JSTypeDeclaration> occurrences,
                Pass<OccurrencesChooser.ReplaceChoice> callback);
  }

  /**
   * A type chosen for extraction. relativeRange is null for a whole type; otherwise it is offset
   * from the type's start and marks a run of union or intersection members.
   */
  protected static class Candidate {
    @NotNull public final JSTypeDeclaration type;
    @Nullable public final TextRange relativeRange;

    public Candidate(@NotNull JSTypeDeclaration type, @Nullable TextRange relativeRange) {
      this.type = type;
      this.relativeRange = relativeRange;
    }
  }
}
