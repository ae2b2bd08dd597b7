/*
 * Extracts a type written inline, or a run of adjacent members of a union or intersection type,
 * into a new named type declaration and replaces the usage with a reference to it. The editor's
 * selection or caret gives the candidates, and chooseType asks the user to pick one when there are
 * several. invokeForType then works out the scope and the generic parameters the type needs, and
 * finds equivalent types in that scope, asking whether to replace them all. invokeForOccurrences
 * inserts the declaration, rewrites the usages, reformats, and starts an inline template so the
 * new name can be edited at every place at once. Subclasses build the declaration element, and
 * every edit runs inside the write action that writeCallback sets up.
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

public abstract class TypeScriptExtractNamedTypeHandler implements RefactoringActionHandler {
  /**
   * Used only when the caret yields more than one candidate, to let the user pick one; the
   * no-argument constructor supplies the platform popup.
   */
  @NotNull private final JSIntroduceTargetChooser<JSTypeDeclaration> myTypeChooser;
  /**
   * Asked only when more than one equivalent occurrence is found, the target itself included.
   */
  @NotNull private final ReplaceAllChooser myReplaceAllChooser;
  /**
   * Fallback base name when no name can be suggested from the type; it is made unique within the
   * scope before use.
   */
  protected static final String DEFAULT_NAME = "Created";

  public TypeScriptExtractNamedTypeHandler(@NotNull JSIntroduceTargetChooser<JSTypeDeclaration> typeChooser, @NotNull ReplaceAllChooser chooser) {
    myTypeChooser = typeChooser;
    myReplaceAllChooser = chooser;
  }

  public TypeScriptExtractNamedTypeHandler() {
    this(IntroduceTargetChooser::showChooser, TypeScriptExtractNamedTypeHandler::showOccurrencesChooser);
  }

  /**
   * Uses the same candidate search as invoke, so the action is offered exactly when invoking it
   * would find something to extract.
   */
  public boolean isAvailableOnEditorAndFile(@NotNull Editor editor, @NotNull PsiFile file) {
    return !ContainerUtil.isEmpty(getCandidates(editor, file));
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
    // Only the editor-based entry point is supported.
    throw new UnsupportedOperationException();
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file, DataContext dataContext) {
    invoke(editor, file);
  }
  /**
   * chooseType returns silently on an empty list, and the callback runs inside a write action, so
   * the extraction itself always edits under write access.
   */
  public void invoke(@NotNull Editor editor, @NotNull PsiFile file) {
    List<Candidate> types = getCandidates(editor, file);
    chooseType(editor, types, writeCallback(selectedType -> {
      invokeForType(editor, selectedType);
    }));
  }

  /**
   * Stops if no scope can be found. A slice of a union has relativeRange set, so no occurrence
   * search is done for it and only that slice is replaced.
   */
  private void invokeForType(@NotNull Editor editor, @NotNull Candidate target) {
    Pair<JSElement, Collection<TypeScriptGenericOrMappedTypeParameter>> scopeAndGenerics = getScopeAndGenerics(target);
    JSElement scope = scopeAndGenerics.first;
    if (scope == null) {
      return;
    }

    List<JSTypeDeclaration> occurrences = target.relativeRange == null ? findOccurrences(target.type, scope) : ContainerUtil.emptyList();
    // findOccurrences scans the whole scope and so includes the target itself; a size of one
    // therefore means there is nothing else to replace. Any choice other than ALL gives an empty
    // list, which replaces only the target.
    if (occurrences.size() > 1) {
      myReplaceAllChooser.invoke(editor, target.type, occurrences, writeCallback(choice -> {
        List<JSTypeDeclaration> toReplace = choice == OccurrencesChooser.ReplaceChoice.ALL ? occurrences : ContainerUtil.emptyList();
        invokeForOccurrences(editor, target, toReplace, scope, scopeAndGenerics.second);
      }));
    } else {
      invokeForOccurrences(editor, target, occurrences, scope, scopeAndGenerics.second);
    }
  }

    void invokeForOccurrences(@NotNull Editor editor,
                              @NotNull Candidate target,
                              @NotNull List<JSTypeDeclaration> occurrences,
                              @NotNull JSElement scope,
                              @NotNull Collection<TypeScriptGenericOrMappedTypeParameter> genericParameters) {
        // The declaration must come before every usage it serves, so it is anchored at whichever
        // comes first in the text: the earliest occurrence (results are in tree order) or the
        // target.
        JSTypeDeclaration firstInScope = occurrences.size() > 0 && occurrences.get(0).getTextRange().getStartOffset() < target.type.getTextRange().getStartOffset()
                ? occurrences.get(0)
                : target.type;

        // Climbs to the ancestor that sits directly in the scope, or directly in a block whose
        // parent is the scope, so the declaration lands between statements of that scope.
        PsiElement anchor = PsiTreeUtil.findFirstParent(firstInScope, element -> {
            PsiElement parent = element.getParent();
            return scope.isEquivalentTo(parent) || (parent instanceof JSBlockStatement && scope.isEquivalentTo(parent.getParent()));
        });
        // Taking a leading comment as the anchor puts the declaration above the comment rather
        // than between the comment and the code it describes.
        anchor = JSPsiImplUtils.findLeadingCommentOrSelf(anchor);

        if (anchor == null) {
            return;
        }

        // A type is derived only when the parent owns the declaration; with no type or no
        // suggestions, a unique form of DEFAULT_NAME is the single candidate.
        JSType jsType = getJSType(target.type);
        List<String> nameCandidates = jsType != null ? JSNameSuggestionsUtil.generateTypeNamesFromType(jsType, scope)
                : ContainerUtil.emptyList();
        if (nameCandidates.isEmpty()) {
            nameCandidates = ContainerUtil.list(JSNameSuggestionsUtil
                    .ensureUniqueVariableName(DEFAULT_NAME, scope, ContainerUtil.newHashSet(), false));
        }

        // For a slice only its text is extracted; for example "A | B | C" with relative range (4,
        // 9) gives "B | C".
        String introducedText =
                target.relativeRange != null ? target.relativeRange.substring(target.type.getText()) : target.type.getText();
        // Type parameters keep their full text, constraints and defaults included, while mapped
        // and infer parameters contribute only their names, giving something like "<T extends
        // string, K>".
        String genericParametersText =
                genericParameters.isEmpty()
                        ? ""
                        : "<" + StringUtil.join(genericParameters, parameter -> parameter instanceof TypeScriptTypeParameter ? parameter.getText() : parameter.getName(), ", ") + ">";
        JSClass typeDeclaration = buildTypeDeclarationFromText(nameCandidates.get(0), genericParametersText, introducedText, target.type);
        // addBefore inserts a copy, so the variable is reassigned to the element that is actually
        // in the tree.
        typeDeclaration = (JSClass)anchor.getParent().addBefore(typeDeclaration, anchor);
        JSChangeUtil.addWs(typeDeclaration.getParent().getNode(), typeDeclaration.getNode().getTreeNext(), "\n");

        // Usages pass the parameters on by name only, giving for example "Created<T, K>".
        List<String> genericArguments = ContainerUtil.map(genericParameters, parameter -> parameter.getName());
        String genericArgumentsText = genericArguments.isEmpty() ? "" : "<" + StringUtil.join(genericArguments, ", ") + ">";
        String usageReplacementText = nameCandidates.get(0) + genericArgumentsText;
        SmartPointerManager smartPointerManager = SmartPointerManager.getInstance(target.type.getProject());
        // The other occurrences are replaced first and held as smart pointers, because the later
        // reformat and document commit can invalidate raw PSI references. The target is skipped
        // here because it may carry a slice range.
        List<SmartPsiElementPointer<JSElement>> occurrencesPointers = ContainerUtil.mapNotNull(occurrences, occurrence -> {
            if (occurrence == target.type) {
                return null;
            }
            JSReferenceExpression replacement = replaceUsage(occurrence, null, usageReplacementText);
            if (replacement == null) {
                return null;
            }
            return smartPointerManager.createSmartPsiElementPointer(replacement);
        });

        // If the target yields no reference there is nothing for the template to edit, so the
        // method stops after the declaration and other usages are already in place.
        JSElement usageReplacement = replaceUsage(target.type, target.relativeRange, usageReplacementText);
        if (usageReplacement == null) {
            return;
        }
        SmartPsiElementPointer<JSElement> usageReplacementPointer = smartPointerManager.createSmartPsiElementPointer(usageReplacement);

        FormatFixer.create(typeDeclaration, FormatFixer.Mode.Reformat).fixFormat();

        PsiDocumentManager documentManager = PsiDocumentManager.getInstance(typeDeclaration.getProject());
        Document document = documentManager.getDocument(typeDeclaration.getContainingFile());
        if (document == null) {
            return;
        }

        // The template works on the document, so pending PSI changes from the insertions and
        // reformat must be applied and the document unblocked first.
        documentManager.doPostponedOperationsAndUnblockDocument(document);

        // Re-read through the pointer after the reformat; it is null if the element no longer
        // exists, in which case no template is started.
        usageReplacement = usageReplacementPointer.getElement();
        if (usageReplacement == null) {
            return;
        }

        // Drops the occurrences whose pointers no longer resolve.
        List<JSElement> filteredOccurrences = ContainerUtil.mapNotNull(occurrencesPointers, SmartPsiElementPointer::getElement);

        startTemplate(editor,
                usageReplacement,
                filteredOccurrences,
                nameCandidates,
                typeDeclaration,
                scope
        );
    }

    @Nullable
  private static JSReferenceExpression replaceUsage(@NotNull JSTypeDeclaration type, @Nullable TextRange range, @NotNull String text) {
    // With a range, only that slice of the type text is swapped and the rest kept, e.g. "A | B |
    // C" with range (4, 9) and text "Created" becomes "A | Created". The returned reference is the
    // first one inside the inserted text once it is shifted to absolute offsets, or the first one at all
    // without a range; null if there is none.
    String replacementText = range == null ? text : type.getText().substring(0, range.getStartOffset()) + text + type.getText().substring(range.getEndOffset());
    JSTypeDeclaration replacement = (JSTypeDeclaration)
      type.replace(JSPsiElementFactory.createTypeScriptType(replacementText, type));
    // The slice is placed relative to the new element's start; for range (4, 9), the text
    // "Created" (length 7) and a replacement starting at offset 100, the search range is 104 to
    // 111.
    TextRange absoluteRange = range != null ? TextRange.from(range.getStartOffset(), text.length()).shiftRight(replacement.getTextRange().getStartOffset()) : null;
    Ref<JSReferenceExpression> result = new Ref<>();
    PsiTreeUtil.processElements(replacement, element -> {
      if (element instanceof JSReferenceExpression && (absoluteRange == null || absoluteRange.contains(element.getTextRange()))) {
        result.set((JSReferenceExpression)element);
        return false;
      }
      return true;
    });
    return result.get();
  }

  /**
   * Binds the new declaration's name and every other replaced usage as dependent copies of the
   * primary variable on the target usage, so whatever name is typed there is mirrored everywhere.
   */
  private static void startTemplate(@NotNull Editor editor,
                                    @NotNull JSElement target,
                                    @NotNull List<JSElement> occurrencesWithoutMain,
                                    @NotNull List<String> nameCandidates,
                                    @NotNull JSClass typeDeclaration,
                                    @NotNull PsiElement scope) {
    TemplateBuilderImpl templateBuilder = new TemplateBuilderImpl(scope);
    String dependantVariableName = "OTHER_VARIABLE";
    String primaryVariableName = "PRIMARY_VARIABLE";

    // Dependent variables take their value from the primary one, and the false flag means the
    // caret does not stop on them.
    templateBuilder.replaceElement(
        typeDeclaration.getNameIdentifier(), dependantVariableName, primaryVariableName, false);

    for (JSElement occurrence : occurrencesWithoutMain) {
      templateBuilder.replaceElement(
          occurrence, dependantVariableName, primaryVariableName, false);
    }

    // The primary variable is the only stop; it starts with the first name candidate and offers
    // all the candidates as a lookup.
    templateBuilder.replaceElement(
        target, primaryVariableName, new VariableNode(primaryVariableName, buildTemplateExpression(nameCandidates)), true);

    Template template = templateBuilder.buildInlineTemplate();
    // The declaration was already reformatted and the usages are only name swaps, so the template
    // does not reformat again.
    template.setToReformat(false);

    TemplateManager templateManager = TemplateManager.getInstance(scope.getProject());
    BaseCreateFix.navigate(
        scope.getProject(),
        editor,
        scope.getTextRange().getStartOffset(),
        scope.getContainingFile().getVirtualFile());
    templateManager.startTemplate(editor, template);
  }

  /**
   * Picks the narrowest scope in which every locally declared type the candidate refers to is
   * visible. If no referenced name has a name scope, the nearest file, module, or embedded content
   * that is neither a type context nor expression content is used. The result's scope can be null,
   * and the caller then stops.
   */
  @NotNull
  static Pair<JSElement, Collection<TypeScriptGenericOrMappedTypeParameter>> getScopeAndGenerics(@NotNull Candidate candidate) {
      Ref<PsiElement> localTypesScope = new Ref<>();
      Collection<TypeScriptGenericOrMappedTypeParameter> genericParameters = new LinkedHashSet<>();
      // Child text ranges are absolute, so the slice range is shifted by the type's start offset
      // before it is used to filter them.
      TextRange absoluteRange = candidate.relativeRange != null ? candidate.relativeRange.shiftRight(candidate.type.getTextRange().getStartOffset()) : null;
      getScopeAndGenerics(
              candidate.type,
              absoluteRange,
              localTypesScope,
              genericParameters
      );

      if (!localTypesScope.isNull()) {
          // tryCast gives null when the found name scope is not a JSElement.
          return Pair.create(ObjectUtils.tryCast(localTypesScope.get(), JSElement.class), genericParameters);
      }

      JSElement scope = (JSElement)PsiTreeUtil.findFirstParent(candidate.type, element ->
              element instanceof JSFile
                      || element instanceof TypeScriptModule
                      || element instanceof JSEmbeddedContent && !JSPsiImplUtils.isEmbeddedTypeContext(element)
                      && !JSPsiImplUtils.isEmbeddedExpressionContent(element));

      return Pair.create(scope, genericParameters);
  }

  /**
   * Walks every single type within the optional absolute range, resolves its reference, narrows
   * scopeRef and collects the generic parameters it refers to, in first-seen order.
   */
  static void getScopeAndGenerics(@Nullable PsiElement candidate,
                                  @Nullable TextRange textRange,
                                  @NotNull Ref<PsiElement> scopeRef,
                                  @NotNull Collection<TypeScriptGenericOrMappedTypeParameter> genericParameters) {
      if (candidate == null) {
          return;
      }
    PsiTreeUtil.processElements(candidate, element -> {
      if (!(element instanceof TypeScriptSingleType)) {
        return true;
      }

      if (textRange != null && !textRange.contains(element.getTextRange())) {
        return true;
      }

      JSReferenceExpression refExpr = ((TypeScriptSingleType)element).getReferenceExpression();
      if (refExpr == null) {
        return true;
      }
      PsiElement resolved = refExpr.resolve();
      if (resolved instanceof JSNamedElement) {
        PsiElement nameScope = JSPsiImplUtils.getNameScope((JSNamedElement) resolved);
        // The scope is only ever narrowed: a new name scope replaces the current one only when it
        // lies strictly inside it. With types referenced from an outer function and from a
        // function nested in it, the nested one wins; if two name scopes are unrelated, the first
        // one found is kept.
        if (nameScope != null && (scopeRef.get() == null || PsiTreeUtil.isAncestor(scopeRef.get(), nameScope, true))) {
          scopeRef.set(nameScope);
        }
      }

      if (resolved instanceof TypeScriptTypeParameter) {
        TypeScriptTypeParameter typeParameter = (TypeScriptTypeParameter)resolved;
        // add returns false for a parameter that is already collected, which stops the recursion
        // on self-references such as T extends Array<T>. The default and the constraint are walked
        // so that the parameters and local types they mention are also covered.
        if (genericParameters.add(typeParameter)) {
          getScopeAndGenerics(typeParameter.getDefault(), null, scopeRef, genericParameters);
          getScopeAndGenerics(typeParameter.getTypeConstraint(), null, scopeRef, genericParameters);
        }
      } else if (resolved instanceof TypeScriptMappedTypeParameter || resolved instanceof TypeScriptInferType) {
        genericParameters.add((TypeScriptGenericOrMappedTypeParameter) resolved);
      }

      return true;
    });
  }

  /**
   * Builds the declaration from its name, the generic parameter list text (an empty string when
   * there are none) and the type text; the original type is passed as context.
   */
  @NotNull
  protected abstract JSClass buildTypeDeclarationFromText(@NotNull String typeName, @NotNull String typeGenerics, @NotNull String declaredType, @NotNull PsiElement context);

  /**
   * By default, types directly inside an interface are rejected as candidates; subclasses may
   * widen or narrow this.
   */
  protected boolean isAcceptableType(@NotNull JSTypeDeclaration declaration) {
    return !(declaration.getParent() instanceof TypeScriptInterface);
  }

  @NotNull
  private static List<JSTypeDeclaration> findOccurrences(@NotNull JSTypeDeclaration typeDeclaration, @NotNull JSElement scope) {
    // Returns every equivalent type declaration in the scope, including the one passed in, in tree
    // order. This filter on interfaces is fixed here and does not follow an override of
    // isAcceptableType.
    ArrayList<JSTypeDeclaration> results = ContainerUtil.newArrayList();
    PsiTreeUtil.processElements(scope, e -> {
      if (e instanceof JSTypeDeclaration && !(e.getParent() instanceof TypeScriptInterface)
              && PsiEquivalenceUtil.areElementsEquivalent(e, typeDeclaration)) {
        results.add((JSTypeDeclaration)e);
      }

      return true;
    });
    return results;
  }

  @NotNull
  private static Expression buildTemplateExpression(@NotNull List<String> nameCandidates) {
    // The initial value is always the first candidate, and the lookup lists all the candidates in
    // their order.
    Expression expression = new Expression() {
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
   * Does nothing for an empty list and skips the popup for a single candidate. Otherwise the
   * chooser shows each type's text, and the pick is mapped back to its Candidate by identity.
   */
  private void chooseType(Editor editor, List<Candidate> candidates, Pass<Candidate> callback) {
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
        public void pass(JSTypeDeclaration selected) {
          callback.pass(ContainerUtil.find(candidates, candidate -> candidate.type == selected));
        }
      }, declaration -> declaration.getText());
    }
  }

  /**
   * A selection gives at most one candidate and must match a whole type or a run of union or
   * intersection members; with no selection, the caret gives all enclosing types from the
   * innermost outwards.
   */
  @NotNull
  private List<Candidate> getCandidates(@NotNull Editor editor, @NotNull PsiFile file) {
    SelectionModel selectionModel = editor.getSelectionModel();
    if (selectionModel.hasSelection()) {
      Candidate fromSelection =
        findTypeInRange(file, new TextRange(selectionModel.getSelectionStart(), selectionModel.getSelectionEnd()));
      return fromSelection != null && isAcceptableType(fromSelection.type) ? ContainerUtil.list(fromSelection) : ContainerUtil.emptyList();
    }
    else {
      return lookUpCandidates(file, editor.getCaretModel().getOffset());
    }
  }

  /**
   * For "A | B | C" at offset 10, selecting "B | C" finds B (14 to 15) and C (18 to 19). Neither
   * can grow within the selection, and both share the union as parent, so the result is the union
   * with relative range (4, 9).
   */
  @Nullable
  private static Candidate findTypeInRange(@NotNull PsiFile file, @NotNull TextRange range) {
    JSTypeDeclaration startElement = findTypeElementAt(file, range.getStartOffset(), true);
    JSTypeDeclaration endElement = findTypeElementAt(file, range.getEndOffset(), false);
    if (startElement == null || endElement == null) {
      return null;
    }
    startElement = findTopmost(startElement, JSTypeDeclaration.class, element -> range.contains(element.getTextRange()));
    endElement = findTopmost(endElement, JSTypeDeclaration.class, element -> range.contains(element.getTextRange()));
    if (startElement == null || endElement == null) {
      return null;
    }
    // The selection covers one whole type.
    if (startElement == endElement && range.contains(startElement.getTextRange())) {
      return new Candidate(startElement, null);
    }
    // Two different ends are accepted only as siblings in the same union or intersection.
    if (!(startElement.getParent() == endElement.getParent()) || !(startElement.getParent() instanceof TypeScriptUnionOrIntersectionType)) {
      return null;
    }

    PsiElement parent = startElement.getParent();
    TextRange meaningfulRange =
      new TextRange(startElement.getTextRange().getStartOffset(), endElement.getTextRange().getEndOffset());

    return parent.getTextRange().contains(meaningfulRange)
           ? new Candidate((JSTypeDeclaration)parent, meaningfulRange.shiftLeft(parent.getTextRange().getStartOffset()))
           : null;
  }

  @NotNull
  private List<Candidate> lookUpCandidates(@NotNull PsiFile file, int offset) {
    JSTypeDeclaration current = findTypeElementAt(file, offset, true);
    if (current == null) {
      return ContainerUtil.emptyList();
    }

    ArrayList<Candidate> types = ContainerUtil.newArrayList();
    while (current != null) {
      Candidate last = ContainerUtil.getLastItem(types);
      if ((last == null || !current.getTextRange().equals(last.type.getTextRange())) && isAcceptableType(current)) {
        types.add(new Candidate(current, null));
      }

      current = PsiTreeUtil.getParentOfType(current, JSTypeDeclaration.class);
      // A parenthesized type met while walking up is skipped, so the type it encloses is offered
      // instead of its bracketed form.
      if (current instanceof TypeScriptParenthesizedType) {
        current = PsiTreeUtil.getParentOfType(current, JSTypeDeclaration.class);
      }
    }
    return types;
  }

  @Nullable
  private static <T extends PsiElement> T findTopmost(@NotNull T element, Class<T> clazz, Condition<PsiElement> condition) {
    if (!condition.value(element)) {
      return null;
    }
    for (T parent = PsiTreeUtil.getParentOfType(element, clazz); parent != null && condition.value(parent); parent = PsiTreeUtil.getParentOfType(element, clazz)) {
      element = parent;
    }
    return element;
  }

  @Nullable
  private static JSTypeDeclaration findTypeElementAt(@NotNull PsiFile file, int offset, boolean forward) {
    // At the end of the file there is no leaf at the offset, so a backward search reads the last
    // character instead.
    PsiElement element = file.findElementAt(offset == file.getTextLength() && !forward && offset > 0 ? offset - 1 : offset);
    if (element == null) {
      return null;
    }
    // An end offset points just after the selection, so the leaf found there belongs to the
    // following text, and the search steps back one leaf.
    if (!forward && offset < file.getTextLength()) {
      element = PsiTreeUtil.prevLeaf(element);
    }
    while (
      element != null
      && (element instanceof PsiWhiteSpace
        || element instanceof PsiComment
        || element.getNode().getElementType() == JSTokenTypes.LPAR
        || element.getNode().getElementType() == JSTokenTypes.RPAR)
    ) {
      element = forward ? PsiTreeUtil.nextLeaf(element) : PsiTreeUtil.prevLeaf(element);
    }
    return PsiTreeUtil.getParentOfType(element, JSTypeDeclaration.class);
  }

  @Nullable
  private static JSType getJSType(@NotNull JSTypeDeclaration typeDeclaration) {
    JSTypeDeclarationOwner owner = ObjectUtils.tryCast(typeDeclaration.getParent(), JSTypeDeclarationOwner.class);
    return owner != null ? owner.getJSType() : null;
  }

  /**
   * Wraps a consumer so that it runs under a write action within an undo-transparent command,
   * which the PSI edits in invokeForOccurrences require.
   */
  private static <T> Pass<T> writeCallback(Consumer<T> callback) {
    return new Pass<T>() {
      @Override
      public void pass(T t) {
        ApplicationManager.getApplication().runWriteAction(() -> CommandProcessor.getInstance().runUndoTransparentAction(() -> {
          callback.accept(t);

        }));
      }
    };
  }

  /**
   * Default ReplaceAllChooser, shown as the platform's simple occurrences popup.
   */
  private static void showOccurrencesChooser(Editor editor, JSTypeDeclaration main, List<JSTypeDeclaration> occurrences, Pass<OccurrencesChooser.ReplaceChoice> callback) {
    OccurrencesChooser.simpleChooser(editor).showChooser(
            main,
            occurrences,
            callback
    );
  }

  /**
   * A type to extract, with an optional range relative to the start of the type's text. The range
   * is set only for a slice of union or intersection members, and then only that slice is
   * extracted.
   */
  static class Candidate {
    @NotNull public final JSTypeDeclaration type;
    @Nullable public final TextRange relativeRange;

    Candidate(@NotNull JSTypeDeclaration type, @Nullable TextRange relativeRange) {
      this.type = type;
      this.relativeRange = relativeRange;
    }
  }

  /**
   * Supplies the replace-one-or-all decision; the callback receives the user's choice and runs the
   * extraction.
   */
  public interface ReplaceAllChooser {
      void invoke(Editor editor, JSTypeDeclaration mainType, List<JSTypeDeclaration> occurrences, Pass<OccurrencesChooser.ReplaceChoice> callback);
  }
}
