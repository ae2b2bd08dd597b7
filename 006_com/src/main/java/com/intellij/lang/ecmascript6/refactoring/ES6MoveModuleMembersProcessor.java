/*
 * Moves chosen top-level members of an ES6 JavaScript or TypeScript module into another module and
 * rewrites the code that refers to them. The constructor records each member's sibling range and
 * the references inside it. findUsages collects outside references and caches the import/export
 * declarations pointing at both modules; performRefactoring depends on that cache, so it must run
 * after findUsages. preprocessUsages reports conflicts. performRefactoring then copies each range
 * into the destination, rewrites usages, adds imports, deletes the originals, optimizes imports
 * and formats. A callback, if given, receives the new members.
 */
package com.intellij.lang.ecmascript6.refactoring;

import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.refactoring.ES6ModuleMemberInfo.MovedElementRange;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.frameworks.react.ReactXmlExtension;
import com.intellij.lang.javascript.inspections.FileHeaderKeeper;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAssertion;
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.util.JSFunctionsRefactoringUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.refactoring.util.MoveRenameUsageInfo;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.Consumer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6MoveModuleMembersProcessor extends BaseRefactoringProcessor {
  /**
   * Orders elements by start offset. The insertion anchor uses ascending order to find the
   * earliest usage, and the TSX conversion uses reversed order so it edits the latest element
   * first.
   */
  public static final Comparator<PsiElement> ELEMENT_START_OFFSET_COMPARATOR = Comparator.comparingInt(el -> el.getTextRange().getStartOffset());
  /**
   * Holds one range per constructor element, in the same order. Each range names its main
   * declaration and the first and last siblings that are copied and later deleted together.
   */
  @NotNull private final List<MovedElementRange> mySourceElements;
  /**
   * Keyed by each range's main declaration; the value describes the references inside that range.
   * It is used both for conflict checks and for adding the imports the moved code needs in the
   * destination.
   */
  private final Map<JSQualifiedNamedElement, ES6ReferenceExpressionsInfo> myReferenceExpressionsInfos;
  @NotNull private final PsiElement myDestinationModule;
  @NotNull private final PsiElement mySourceModule;
  @Nullable private final Consumer<? super Collection<JSQualifiedNamedElement>> myCallback;
  private final boolean myEscalateVisibility;
  /**
   * Declarations whose from clause points at the source module. They are filled by findUsages and
   * read by updateExportAllDeclarations while moving; the field stays null until findUsages runs.
   */
  private Collection<ES6ImportExportDeclaration> mySourceModuleImportOrExportReferences;
  /**
   * Holds only the export-all declarations whose from clause points at the destination, also
   * filled by findUsages.
   */
  private List<ES6ExportDeclaration> myDestinationModuleNamespaceExportReferences;

  public ES6MoveModuleMembersProcessor(
    @NotNull List<JSQualifiedNamedElement> elements,
    @NotNull PsiElement destinationModule,
    @NotNull PsiElement sourceModuleOrFile,
    boolean escalateVisibility,
    @Nullable Consumer<? super Collection<JSQualifiedNamedElement>> callbackForResults
  ) {
    super(sourceModuleOrFile.getProject());

    // Resolves each element to the full sibling range that moves with it, so comments and other
    // siblings counted in the range travel along.
    mySourceElements = ContainerUtil.map(elements, element -> ES6ModuleMemberInfo.findMovedRange(element));
    // The map is keyed by main declaration, so ranges sharing a main collapse into one entry.
    myReferenceExpressionsInfos = ContainerUtil.map2Map(
      mySourceElements,
      range -> Pair.create(range.main, ES6ReferenceExpressionsInfo.getInfoForRange(range.first, range.last))
      );
    mySourceModule = sourceModuleOrFile;
    myEscalateVisibility = escalateVisibility;
    myDestinationModule = destinationModule;
    myCallback = callbackForResults;
  }

  @NotNull
  @Override
  protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    return new UsageViewDescriptorAdapter() {
      @Override
      public PsiElement @NotNull [] getElements() {
        // The usage view lists only the main declarations, not the whole copied ranges.
        PsiElement[] elements = ContainerUtil.map2Array(ES6MoveModuleMembersProcessor.this.mySourceElements, PsiElement.class, range -> range.main);
        return elements;
      }
      @Override
      public String getProcessedElementsHeader() {
        return getCommandName();
      }
    };
  }

  @NotNull
  @Override
  protected String getCommandName() {
    return JavaScriptBundle.message("es6.move.module.members.refactoring.name");
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    List<UsageInfo> result = new ArrayList<>();

    // References located inside any moved range are skipped, because they move together with their
    // target and need no rewrite.
    for (MovedElementRange element : mySourceElements) {
      ReferencesSearch.search(element.main).forEach(reference -> {
        if (!isInMovedElement(reference.getElement())) {
          result.add(new MoveRenameUsageInfo(reference, element.main));
        }
      });
    }

    // Both caches are computed here, before any PSI changes, because the moves later change what
    // these searches would return.
    mySourceModuleImportOrExportReferences = getSourceModuleImportOrExportReferences();
    myDestinationModuleNamespaceExportReferences = getDestinationModuleNamespaceExportReferences();
    return result.toArray(UsageInfo.EMPTY_ARRAY);
  }

  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    // The refactoring continues only when showConflicts returns true.
    return showConflicts(getConflicts(refUsages.get()), refUsages.get());
  }

  @NotNull
  private MultiMap<PsiElement, String> getConflicts(UsageInfo @NotNull [] usages) {
    final MultiMap<PsiElement, String> conflicts = new MultiMap<>();

    if (myDestinationModule instanceof JSFile) {
      final JSFile.ModuleStatus moduleStatus = ((JSFile)myDestinationModule).getModuleStatus();
      // A destination that is already some other kind of module is rejected. NONE is allowed
      // because such a file has no module syntax yet and can take ES6 imports and exports.
      if (moduleStatus != JSFile.ModuleStatus.ES6 && moduleStatus != JSFile.ModuleStatus.NONE) {
        conflicts.putValue(myDestinationModule, JavaScriptBundle.message("es6.move.module.members.destination.not.es6", ((JSFile)myDestinationModule).getName()));
      }
    }

    // Dialect checks run only when the two modules differ in language, for example moving from a
    // .js file into a .ts file.
    if (mySourceModule.getLanguage() != myDestinationModule.getLanguage()) {
      validateChangedLanguage(conflicts);
    }

    validateDestinationModuleDeclarations(conflicts);

    for (Map.Entry<JSQualifiedNamedElement, ES6ReferenceExpressionsInfo> entry : myReferenceExpressionsInfos.entrySet()) {
      // isInMovedElement is passed as the test for targets that travel with the code, so
      // references between moved members are treated apart from references to code left behind.
      ES6ReferenceExpressionsInfo
               .addValidations(entry.getValue(), entry.getKey(), candidate -> isInMovedElement(candidate), conflicts);
    }

    for (UsageInfo usage : usages) {
      final PsiElement element = usage instanceof MoveRenameUsageInfo ? ((MoveRenameUsageInfo)usage).getReferencedElement() : null;
      if (element != null) {
        final PsiElement referenceElement = usage.getReference() != null ? usage.getReference().getElement() : null;
        if (referenceElement != null) {
          // This is null when the referencing code is not inside an ES6 module.
          PsiElement referenceModule = ES6PsiUtil.findExternalModule(referenceElement);

          // Code outside any ES6 module cannot import the member from its new place, so this is
          // reported whenever the source itself is an ES6 module.
          if (ES6PsiUtil.isExternalModule(mySourceModule) && referenceModule == null) {
            PsiFile file = referenceElement.getContainingFile();
            String elementDescription = StringUtil.capitalize(RefactoringUIUtil.getDescription(element, false));
            String message = JavaScriptBundle.message("es6.move.module.members.non.es6.module.usage", elementDescription, file.getName());
            conflicts.putValue(referenceElement, message);
          } else if (!myEscalateVisibility && referenceModule != null && !ES6ImportHandler.isExportedWithNameOrDefault(element)) {
            PsiFile file = referenceElement.getContainingFile();
            String elementDescription = RefactoringUIUtil.getDescription(element, false);
            conflicts.putValue(referenceElement, JavaScriptBundle.message("es6.move.module.members.has.local.usage.message", elementDescription, file.getName()));
          }
        }
      }
    }

    return conflicts;
  }

  /**
   * For each moved range, it reports JSX that the destination cannot hold. Otherwise it reports a
   * range that parses with more errors in the destination dialect.
   */
  private void validateChangedLanguage(@NotNull MultiMap<PsiElement, String> conflicts) {
    for (MovedElementRange elementRange : mySourceElements) {
      boolean destinationIsJSX = DialectDetector.isJSX(myDestinationModule);
      String elementDescription = StringUtil.capitalize(RefactoringUIUtil.getDescription(elementRange.main, false));
      for (PsiElement element : elementRange.getElements()) {
        // A JSX conflict is enough for this element, so the syntax-error check is skipped for it.
        if (!destinationIsJSX && hasJSXTags(element)) {
          conflicts.putValue(element, JavaScriptBundle.message("es6.move.module.members.destination.does.not.support.jsx", elementDescription));
          continue;
        }

        if (mySourceModule.getLanguage() != myDestinationModule.getLanguage()) {
          // The check covers the whole range, not just the current element.
          if (errorCountChanged(elementRange)) {
            conflicts.putValue(element, JavaScriptBundle.message("es6.move.module.members.syntax.errors", elementDescription));
          }
        }
      }
    }
  }

  /**
   * Counts parse errors in the original range and copies the range into a blank file of the source
   * dialect. It applies the same TSX conversion the move will apply, then reparses that text in
   * the destination dialect. It returns true if the reparse yields no children or more errors. For
   * example, 0 errors before and 2 after returns true, while 1 before and 1 after returns false.
   */
  private boolean errorCountChanged(@NotNull MovedElementRange range) {
    int errorsBefore = getErrorsCount(range.first, range.last);
    PsiFile sourceDialectFile = JSChangeUtil.createJSFileFromText(mySourceModule.getProject(), "", DialectDetector.languageDialectOfElement(mySourceModule));
    sourceDialectFile.addRange(range.first, range.last);
    // The conversion is applied to the scratch copy so the check measures the code as it will look
    // after performRefactoring converts the real range the same way.
    convertToTSXIfNeeded(sourceDialectFile.getFirstChild(), sourceDialectFile.getLastChild());
    PsiFile toDialectFile = JSChangeUtil.createJSFileFromText(myDestinationModule.getProject(), sourceDialectFile.getText(), DialectDetector.languageDialectOfElement(myDestinationModule));
    return toDialectFile.getChildren().length == 0 || getErrorsCount(toDialectFile.getFirstChild(), toDialectFile.getLastChild()) > errorsBefore;
  }

  /**
   * Adds up every PsiErrorElement found anywhere under each sibling in the run from first to last.
   */
  private static int getErrorsCount(@NotNull PsiElement first, @NotNull PsiElement last) {
    return JSPsiImplUtils.getSiblingsForward(first, last).stream()
                                          .map(element -> SyntaxTraverser.psiTraverser(element).filter(
                                            PsiErrorElement.class).size())
                                          .mapToInt(value -> value).sum();
  }

  private static boolean hasJSXTags(PsiElement element) {
    return !SyntaxTraverser.psiTraverser(element).filter(JSXXmlLiteralExpressionImpl.class).isEmpty();
  }

  /**
   * Returns true when the element is one of the moved siblings or lies inside one. The non-strict
   * ancestor test counts the element itself.
   */
  private boolean isInMovedElement(@NotNull PsiElement element) {
    for (MovedElementRange member : mySourceElements) {
      for (PsiElement moved : member.getElements()) {
        if (PsiTreeUtil.isAncestor(moved, element, false)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  protected void execute(UsageInfo @NotNull [] usages) {
    // If either file cannot be made writable, nothing is changed.
    if (!CommonRefactoringUtil.checkReadOnlyStatus(mySourceModule)) return;
    if (!CommonRefactoringUtil.checkReadOnlyStatus(myDestinationModule)) return;
    super.execute(usages);
  }

  @Override
  protected void performRefactoring(UsageInfo @NotNull [] usages) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    // Groups usages under the main declaration they refer to. moveElementsAndUpdateUsages and the
    // export escalation below both look them up by that key.
    MultiMap<PsiElement, UsageInfo> elementToUsages = splitUsagesByElements(usages);

    if (myEscalateVisibility) {
      for (Map.Entry<PsiElement, Collection<UsageInfo>> entry : elementToUsages.entrySet()) {
        final PsiElement element = entry.getKey();

        if (element instanceof JSAttributeListOwner) {
          // An element that is used from outside the moved code but not exported gets an export
          // modifier in the source before copying, so the copy already carries it.
          if (!ES6ImportHandler.isExportedWithNameOrDefault(element) && !entry.getValue().isEmpty()) {
            addExportModifier((JSAttributeListOwner)element);
          }
        }
      }
    }

    // The source ranges are converted in place before copying, since the originals are deleted
    // afterwards anyway.
    for (MovedElementRange range : mySourceElements) {
      convertToTSXIfNeeded(range.first, range.last);
    }

    final List<FormatFixer> postponedFormatters = new ArrayList<>();
    // The destination's header is cut before code and imports are inserted and put back only after
    // imports are optimized, so those edits run without it in the file.
    FileHeaderKeeper keeper = new FileHeaderKeeper(myDestinationModule);
    keeper.saveStateAndCutHeader();
    // Smart pointers are kept because the import edits, deletions and formatting below can
    // invalidate raw PSI references to the new members.
    List<SmartPsiElementPointer<JSQualifiedNamedElement>> newElements = ContainerUtil
      .map(moveElementsAndUpdateUsages(elementToUsages, postponedFormatters),
            element -> createPointer(element));

    // Adds the imports the moved code needs in the destination for references to code that stays
    // behind. Targets that moved along are excluded by the predicate.
    ES6CreateImportUtil.addRequiredImports(myReferenceExpressionsInfos.values(), candidate -> isInMovedElement(candidate),
                                           myDestinationModule);
    ES6CreateImportUtil.optimizeImports(myDestinationModule);
    keeper.restoreHeaderForSavedState();
    // The originals are removed only after the copies exist and the needed imports were added from
    // the infos gathered on the source ranges. The source imports are optimized afterwards, when
    // nothing in the source uses the moved members anymore.
    deleteTargetElements();
    ES6CreateImportUtil.optimizeImports(mySourceModule);

    // All inserted ranges are reformatted once, at the end, after every structural edit is done.
    JSRefactoringUtil.format(postponedFormatters);

    if (myCallback != null) {
      // Members whose pointers no longer resolve are dropped, so the callback can receive fewer
      // elements than were moved.
      List<JSQualifiedNamedElement> result = newElements.stream().map(el -> el.getElement()).filter(el -> el != null).collect(Collectors.toList());
      myCallback.consume(result);
    }
  }

  /**
   * Runs only when the source dialect is not TSX and the destination is. Angle-bracket type
   * assertions become as-casts, and generic arrow functions are adjusted through
   * JSFunctionsRefactoringUtil. For example, <string>value becomes value as string. A missing
   * expression or type leaves empty text around " as ".
   */
  private void convertToTSXIfNeeded(@NotNull PsiElement first, @NotNull PsiElement last) {
    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(mySourceModule);
    final DialectOptionHolder toDialect = DialectDetector.dialectOfElement(myDestinationModule);

    if (dialect != null && !dialect.isTSX && toDialect != null && toDialect.isTSX) {
      List<TypeScriptTypeAssertion> typeAssertions = new ArrayList<>();
      List<JSFunctionExpression> arrowFunctions = new ArrayList<>();
      // Nodes are collected first and changed afterwards, so no replacement happens while the tree
      // is being walked. Each visit calls super first, so nested nodes are collected too.
      JSRecursiveWalkingElementVisitor visitor = new JSRecursiveWalkingElementVisitor() {
        @Override
        public void visitJSFunctionExpression(JSFunctionExpression node) {
          super.visitJSFunctionExpression(node);

          if (JSPsiImplUtils.isArrowFunction(node)) {
            arrowFunctions.add(node);
          }
        }

        @Override
        public void visitTypeScriptCastExpression(TypeScriptCastExpression node) {
          super.visitTypeScriptCastExpression(node);

          if (node instanceof TypeScriptTypeAssertion) {
            typeAssertions.add((TypeScriptTypeAssertion)node);
          }
        }
      };

      for (PsiElement element : JSPsiImplUtils.getSiblingsForward(first, last)) {
        element.accept(visitor);
      }

      // process from the end so that replacing one element doesn't shift the ones still to be handled
      typeAssertions.sort(ELEMENT_START_OFFSET_COMPARATOR.reversed());
      arrowFunctions.sort(ELEMENT_START_OFFSET_COMPARATOR.reversed());

      // For a nested <A>(<B>x), the inner assertion starts later, so it is replaced first. The
      // outer one then reads the already converted inner text.
      for (TypeScriptTypeAssertion assertion : typeAssertions) {
        final JSExpression expression = assertion.getExpression();
        final TypeScriptType type = assertion.getType();
        final String asCast = (expression != null ? expression.getText() : "") + " as " + (type != null ? type.getText() : "");

        // The new expression is created in the destination's context so it is parsed in the
        // destination dialect.
        assertion.replace(JSPsiElementFactory.createJSExpression(asCast, myDestinationModule));
      }

      for (JSFunctionExpression function : arrowFunctions) {
        JSFunctionsRefactoringUtil.convertGenericArrowParameterForTSX(function);
      }
    }
  }

  @NotNull
  private SmartPsiElementPointer<JSQualifiedNamedElement> createPointer(@NotNull JSQualifiedNamedElement el) {
    final SmartPsiElementPointer pointer = SmartPointerManager.getInstance(myProject).createSmartPsiElementPointer(el);
    return pointer;
  }

  /**
   * For each moved main, it reports two problems. The first is a default export moving into a
   * destination that already has one. The second is a destination name that resolves to some other
   * symbol, except when that symbol is an import of this very element or an import from the source
   * module.
   */
  private void validateDestinationModuleDeclarations(MultiMap<PsiElement, String> conflicts) {
    for (MovedElementRange movedRange : mySourceElements) {
      JSQualifiedNamedElement element = movedRange.main;
      // This lookup does not depend on the loop variable, so every iteration finds the same
      // default export.
      JSElement destinationModuleDefaultExport = ES6PsiUtil.findDefaultExport(myDestinationModule);

      if (element.isExportedWithDefault() && destinationModuleDefaultExport != null) {
        conflicts.putValue(destinationModuleDefaultExport,
                           JavaScriptBundle.message("es6.move.module.members.destination.contains.default.export"));
      }

      final String name = element.getName();
      if (!StringUtil.isEmpty(name)) {
        PsiElement resolved = JSStubBasedPsiTreeUtil.resolveLocally(name, myDestinationModule, false);

        if (resolved != null && !element.equals(resolved)) {
          if (resolved instanceof ES6ImportExportSpecifier) {
            final Collection<PsiElement> elements = JSResolveResult
              .toElements(((ES6ImportExportSpecifier)resolved).multiResolve(false));

            // The destination already imports this element; that import is removed during the
            // move, so the name is not a clash.
            if (elements.contains(element)) {
              continue;
            }
          }
          else if (resolved instanceof ES6ImportExportDeclarationPart) {
            final ES6ImportExportDeclarationPart importPart = (ES6ImportExportDeclarationPart)resolved;

            // An import part taken from the source module is likewise replaced during the move, so
            // it is not a clash.
            if (isFromPartEqualsSource(importPart)) {
              continue;
            }
          }

          // Any other symbol with this name in the destination would be shadowed by or clash with
          // the moved declaration.
          conflicts.putValue(resolved, "Destination module contains a symbol with name \"" + name + "\"");
        }
      }
    }
  }

  /**
   * Returns true when the part's from clause resolves to targets that include the source module.
   * It returns false when the part has no declaration or no from clause.
   */
  private boolean isFromPartEqualsSource(@NotNull ES6ImportExportDeclarationPart importPart) {
    final ES6ImportExportDeclaration declaration = importPart.getDeclaration();
    final ES6FromClause clause = declaration == null ? null : declaration.getFromClause();

    if (clause != null) {
      final Collection<PsiElement> elements = clause.resolveReferencedElements();
      if (elements.contains(mySourceModule)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Ranges are inserted from last to first, each before the current anchor, and the anchor then
   * becomes the new member's top-level declaration or its leading comment. For ranges A, B, C and
   * an anchor X, the result is A, B, C, X, in the original order. If a range yields no member, the
   * anchor stays where it was.
   */
  private List<JSQualifiedNamedElement> moveElementsAndUpdateUsages(
    @NotNull MultiMap<PsiElement, UsageInfo> elementToUsages, @NotNull List<FormatFixer> postponedFormatters) {
    final ArrayList<JSQualifiedNamedElement> newElements = new ArrayList<>();
    PsiElement anchor = getInsertionAnchor(elementToUsages.values());

    for (MovedElementRange member : ContainerUtil.reverse(mySourceElements)) {
      // The listener is taken before the move and told about the new member, or about the original
      // main if no member was found in the copy.
      final RefactoringElementListener elementListener = getTransaction().getElementListener(member.main);

      Collection<UsageInfo> elementUsages = elementToUsages.get(member.main);
      JSQualifiedNamedElement newMember = moveElement(member, elementUsages, postponedFormatters, anchor);

      if (newMember != null) {
        newElements.add(newMember);
        anchor = JSPsiImplUtils.findLeadingCommentOrSelf(ES6ModuleMemberInfo.getTopLevelDeclaration(newMember));
      }

      elementListener.elementMoved(newMember != null ? newMember : member.main);
    }

    return newElements;
  }

  @Nullable
  private PsiElement getInsertionAnchor(@NotNull Collection<? extends UsageInfo> elementUsages) {
    final PsiFile myToFile = myDestinationModule.getContainingFile();
    final List<PsiElement> usagesStatements = elementUsages
      .stream()
      .map(el -> {
        final PsiFile file = el.getFile();

        if (!myToFile.isEquivalentTo(file)) {
          return null;
        }

        final PsiReference reference = el.getReference();

        if (reference == null) {
          return null;
        }

        final PsiElement element = reference.getElement();

        if (!(element instanceof ES6ImportExportSpecifier) && !(element instanceof ES6ImportedBinding)) {
          return PsiTreeUtil
            .findFirstParent(element, candidate -> myDestinationModule.isEquivalentTo(((PsiElement)candidate).getParent()));
        }

        return null;
      })
      .filter(el -> el != null)
      .sorted(ELEMENT_START_OFFSET_COMPARATOR)
      .collect(Collectors.toList());

    if (usagesStatements.isEmpty()) {
      return null;
    }

    return JSPsiImplUtils.findLeadingCommentOrSelf(usagesStatements.get(0));
  }

  /**
   * Each original range is removed as one sibling run. Postprocess formatting is disabled so the
   * source is not reformatted as a side effect.
   */
  private void deleteTargetElements() {
    for (MovedElementRange member : mySourceElements) {
      PostprocessReformattingAspect.getInstance(member.main.getProject()).disablePostprocessFormattingInside(
        () -> member.first.getParent().deleteChildRange(member.first, member.last));
    }
  }

  /**
   * Copies one range before the anchor and rewrites its usages. It adds re-exports for export-all
   * declarations, deletes obsolete specifiers and optimizes imports in modules that got new
   * imports. It returns null, with no usages touched, when the copy holds no recognizable member.
   */
  private JSQualifiedNamedElement moveElement(
    @NotNull MovedElementRange movedRange,
    @NotNull Collection<UsageInfo> elementUsages,
    @NotNull List<FormatFixer> postponedFormatters,
    @Nullable PsiElement anchor
  ) {
    List<PsiElement> toRemoveElements = new ArrayList<>();

    // The result holds the first and last copied siblings in the destination.
    Pair<PsiElement, PsiElement> newElementRange = JSChangeUtil.doAddRangeBefore(myDestinationModule, movedRange.first, movedRange.last, anchor);

    if (myDestinationModule instanceof JSEmbeddedContent) {
      // In embedded content, a newline is added after the copy when it ends the block and before
      // it when it starts the block, so the code is not glued to the block's edges.
      if (newElementRange.second.getNextSibling() == null) {
        JSChangeUtil.addWs(myDestinationModule.getNode(), null, "\n");
      }
      if (newElementRange.first.getPrevSibling() == null) {
        JSChangeUtil.addWs(myDestinationModule.getNode(), newElementRange.first.getNode(), "\n");
      }
    }

    // Formatting is postponed to the end of performRefactoring, so later edits cannot disturb a
    // range formatted too early.
    postponedFormatters.add(FormatFixer.create(newElementRange.first, newElementRange.second, FormatFixer.Mode.Reformat));

    PsiElement firstCreatedElement = newElementRange.first;

    // skip leading comments and whitespace to reach the moved declaration
    while (firstCreatedElement instanceof PsiComment || firstCreatedElement instanceof PsiWhiteSpace) {
      firstCreatedElement = firstCreatedElement.getNextSibling();
    }

    final JSQualifiedNamedElement newMember = ES6ModuleMemberInfo.getMember(firstCreatedElement);

    if (newMember == null) {
      return null;
    }

    // Maps each module where a qualified usage added an import to the local name chosen there, so
    // later usages in the same module reuse it instead of importing again.
    final Map<PsiElement, String> updatedModules = new HashMap<>();
    String oldName = movedRange.main.getName();

    for (UsageInfo usage : elementUsages) {
      updateUsage(usage, newMember, oldName, toRemoveElements, updatedModules);
    }

    // An export-all declaration does not re-export a default export, so default-exported members
    // need no new specifier there.
    if (!newMember.isExportedWithDefault()) {
      updateExportAllDeclarations(newMember);
    }

    // Removal waits until every usage is rewritten, because the rewrites above still use the old
    // declarations as places to insert next to.
    for (PsiElement element : toRemoveElements) {
      deletePsiElement(element);
    }

    for (PsiElement module : updatedModules.keySet()) {
      ES6CreateImportUtil.optimizeImports(module);
    }

    return newMember;
  }

  /**
   * For each export-all declaration that points at the source, the member no longer comes through
   * it. If the module holding that declaration does not also export everything from the
   * destination, a named specifier for the new member is added next to it.
   */
  private void updateExportAllDeclarations(@NotNull JSQualifiedNamedElement newMember) {
    for (ES6ImportExportDeclaration declaration : mySourceModuleImportOrExportReferences) {
      if (declaration instanceof ES6ExportDeclaration && ((ES6ExportDeclaration)declaration).isExportAll()) {
        PsiElement declarationModule = ES6PsiUtil.findExternalModule(declaration);

        if (declarationModule != null && !containsDestinationModuleNamespaceExport(declarationModule)) {
          String newName = newMember.getName();
          if (newName == null) continue;
          ES6CreateImportUtil.insertExport(newMember, ES6ImportPsiUtil.ImportExportType.SPECIFIER, newName, newName, declaration);
        }
      }
    }
  }
  /**
   * Returns true when the given module already has an export-all declaration from the destination,
   * which already re-exports the moved member.
   */
  private boolean containsDestinationModuleNamespaceExport(@NotNull PsiElement containingModule) {
    for (ES6ExportDeclaration declaration : myDestinationModuleNamespaceExportReferences) {
      if (containingModule.isEquivalentTo(ES6PsiUtil.findExternalModule(declaration))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Dispatches on the kind of referencing element. JSX tags with a qualified name are renamed like
   * qualified expressions, and other tags are treated like unqualified references. Other kinds of
   * elements are left unchanged.
   */
  private void updateUsage(
    @NotNull UsageInfo usage,
    @NotNull JSQualifiedNamedElement newMember,
    @Nullable String oldName,
    @NotNull List<PsiElement> toRemoveElements,
    @NotNull Map<PsiElement, String> updatedModules
  ) {
    PsiReference reference = usage.getReference();
    PsiElement refElement = reference != null ? reference.getElement() : null;

    if (refElement instanceof JSReferenceExpression) {
      updateReferenceExpressionUsage((JSReferenceExpression)refElement, newMember, toRemoveElements, updatedModules);
    }
    else if (refElement instanceof ES6ImportSpecifier) {
      updateImportSpecifier((ES6ImportSpecifier)refElement, newMember, oldName, toRemoveElements);
    }
    else if (refElement instanceof ES6ExportSpecifier) {
      updateExportSpecifier((ES6ExportSpecifier)refElement, newMember, toRemoveElements);
    }
    else if (refElement instanceof ES6ImportedBinding) {
      updateImportedBinding((ES6ImportedBinding)refElement, newMember, oldName, toRemoveElements);
    }
    else if (refElement instanceof XmlTag) {
      if (ReactXmlExtension.hasQualifiedName((XmlTag)refElement)) {
        updateQualifiedUsage(reference, newMember, updatedModules, (newName, element) -> ((XmlTag)element).setName(newName));
      }
      else {
        updateUnqualifiedReferenceUsage(reference, newMember, toRemoveElements);
      }
    }
  }

  /**
   * Declarations that re-export from a module other than the source are skipped. Without a from
   * clause, only an export list in the source itself is handled. It turns into an export of the
   * new name in the destination, and the old specifier is dropped.
   */
  private void updateExportSpecifier(@NotNull ES6ExportSpecifier specifier,
                                     @NotNull JSQualifiedNamedElement newMember,
                                     @NotNull List<PsiElement> toRemoveElements) {
    final ES6ExportDeclaration declaration = specifier.getDeclaration();

    if (skipDeclaration(declaration)) {
      return;
    }

    final String name = specifier.getDeclaredName();
    if (name == null) return;
    final PsiElement declarationModule = ES6PsiUtil.findExternalModule(declaration);
    if (declaration.getFromClause() == null) {
      if (mySourceModule.isEquivalentTo(declarationModule)) {
        ES6CreateImportUtil.insertExportName(ES6ImportPsiUtil.ImportExportType.SPECIFIER, name, newMember.getName(), getDestinationPlace());
        toRemoveElements.add(specifier);
      }

      return;
    }

    // A re-export that lives in the destination itself is dropped, since the member is now
    // declared there.
    boolean fromDestinationModule = myDestinationModule.isEquivalentTo(declarationModule);

    if (fromDestinationModule) {
      toRemoveElements.add(specifier);
      return;
    }

    // A re-export in a third module gets a new specifier that keeps the old exported name. A
    // default specifier re-exports the member's default export instead of its name.
    if (specifier.isDefault()) {
      ES6CreateImportUtil.insertExport(newMember, ES6ImportPsiUtil.ImportExportType.SPECIFIER, name, "default", declaration);
    }
    else {
      ES6CreateImportUtil.insertExport(newMember, ES6ImportPsiUtil.ImportExportType.SPECIFIER, name, newMember.getName(), declaration);
    }
    toRemoveElements.add(specifier);
  }

  @NotNull
  private PsiElement getDestinationPlace() {
    // Falls back to the module itself when it has no children, for example an empty destination
    // file.
    return ObjectUtils.coalesce(myDestinationModule.getFirstChild(), myDestinationModule);
  }

  private void updateImportedBinding(@NotNull ES6ImportedBinding binding,
                                     @NotNull JSQualifiedNamedElement newMember,
                                     @Nullable String oldName,
                                     @NotNull List<PsiElement> toRemoveElements) {
    updateImportPart(binding, binding, newMember, oldName, toRemoveElements);
  }

  private void updateImportSpecifier(@NotNull ES6ImportSpecifier specifier,
                                     @NotNull JSQualifiedNamedElement newMember,
                                     @Nullable String oldName,
                                     @NotNull List<PsiElement> toRemoveElements) {
    updateImportPart(specifier, specifier.getAlias(), newMember, oldName, toRemoveElements);
  }

  /**
   * An import in the destination itself is dropped. If the local name differs from the member's
   * old name, references to the local definition in that file are first bound to the new member.
   * An import elsewhere from the source gets a matching import from the new place, and the old
   * part is dropped. Imports from other modules are skipped.
   */
  private void updateImportPart(@NotNull ES6ImportExportDeclarationPart importPart,
                                @Nullable JSNamedElement localDefinition,
                                @NotNull JSQualifiedNamedElement newMember,
                                @Nullable String oldName,
                                @NotNull List<PsiElement> toRemoveElements) {
    String declaredName = importPart.getDeclaredName();
    boolean fromDestinationModule = myDestinationModule.isEquivalentTo(ES6PsiUtil.findExternalModule(importPart));

    if (fromDestinationModule) {

      if (localDefinition != null && !StringUtil.equals(oldName, declaredName)) {
        final LocalSearchScope fileScope = new LocalSearchScope(myDestinationModule.getContainingFile());

        for (PsiReference reference : ReferencesSearch.search(localDefinition, fileScope).findAll()) {
          reference.bindToElement(newMember);
        }
      }

      toRemoveElements.add(importPart);
      return;
    }

    ES6ImportExportDeclaration declaration = importPart.getDeclaration();

    if (skipDeclaration(declaration)) {
      return;
    }

    ES6CreateImportUtil.insertImport(declaration, newMember, declaredName);
    toRemoveElements.add(importPart);
  }

  /**
   * Returns true for a missing declaration or a from clause that resolves only to other modules. A
   * declaration with no from clause, or with one that resolves to nothing, is not skipped. For
   * example, a from clause resolving only to another file returns true.
   */
  private boolean skipDeclaration(@Nullable ES6ImportExportDeclaration declaration) {
    if (declaration == null) {
      return true;
    }

    final ES6FromClause clause = declaration.getFromClause();

    if (clause == null) {
      return false;
    }

    final Collection<PsiElement> elements = clause.resolveReferencedElements();

    return elements.size() != 0 && !elements.contains(mySourceModule);
  }

  private static void deletePsiElement(@NotNull PsiElement element) {
    JSRefactoringUtil.deleteWithNoPostponedFormatting(element);
  }

  /**
   * Handles usages reached through a qualifier. A usage outside any module or one that does not
   * resolve is ignored. Any resolved target outside the moved code, or a nameless member, throws
   * and aborts the update. The first usage in a module picks the name, unique if it clashes, and
   * adds an import; later usages reuse that name. In the destination the plain name is used with
   * no import.
   */
  private void updateQualifiedUsage(
    @NotNull PsiReference reference, @NotNull JSQualifiedNamedElement newMember,
    @NotNull Map<PsiElement, String> updatedModules,
    @NotNull BiFunction<String, PsiElement, PsiElement> elementReplacementProducer
  ) {
    final PsiElement refElement = reference.getElement();
    final PsiElement module = ES6PsiUtil.findExternalModule(refElement);

    if (module == null) {
      return;
    }

    final Collection<PsiElement> elements = reference instanceof PsiPolyVariantReference
                                            ? JSResolveResult.toElements(((PsiPolyVariantReference)reference).multiResolve(false))
                                            : ContainerUtil.createMaybeSingletonList(reference.resolve());

    if (elements.isEmpty()) {
      return;
    }

    for (PsiElement element : elements) {
      if (!isInMovedElement(element)) {
        throwErrorUpdateUsage(refElement);
      }
    }

    String name = newMember.getName();

    if (name == null) {
      throwErrorUpdateUsage(refElement);
    }

    final boolean isDestinationModule = myDestinationModule.isEquivalentTo(module);
    final String updatedName = updatedModules.get(module);
    final boolean hasImportFromPrevUsage = updatedName != null;

    if (!isDestinationModule) {
      if (updatedName == null) {
        // The member's name already resolves to something in that module, so a different unique
        // name is chosen and used both for the import and for the rewritten usage.
        final PsiElement element = JSStubBasedPsiTreeUtil.resolveLocally(name, module, false);
        if (element != null) {
          name = JSNameSuggestionsUtil.ensureUniqueVariableName(name, module, ContainerUtil.newArrayList(name), false);
        }
      }
      else {
        name = updatedName;
      }
    }

    // The qualified usage is replaced by the bare name, and the returned element serves as the
    // place to insert the import.
    PsiElement newElement = elementReplacementProducer.apply(name, refElement);

    if (!isDestinationModule && !hasImportFromPrevUsage) {
      ES6CreateImportUtil.insertImport(newElement, newMember, name);
      updatedModules.put(module, name);
    }
  }

  /**
   * Rewrites the owner's attribute list with the export modifier switched on, keeping its other
   * modifiers as the wrapper read them.
   */
  private static void addExportModifier(@NotNull JSAttributeListOwner attributeListOwner) {
    final JSAttributeListWrapper wrapper = new JSAttributeListWrapper(attributeListOwner);
    wrapper.overrideModifier(JSAttributeList.ModifierType.EXPORT, true);
    wrapper.applyTo(attributeListOwner);
  }

  /**
   * The IncorrectOperationException carries the usage text and its file path.
   */
  private static void throwErrorUpdateUsage(@NotNull PsiElement reference) {
    throw new IncorrectOperationException("Cannot update usage " + reference.getText()
                                          + " from " + reference.getContainingFile().getVirtualFile().getPath());
  }

  private void updateReferenceExpressionUsage(@NotNull JSReferenceExpression reference,
                                              @NotNull JSQualifiedNamedElement newMember,
                                              @NotNull List<PsiElement> toRemoveElements,
                                              @NotNull Map<PsiElement, String> updatedModules) {
    // A qualified usage such as ns.member is replaced by a bare name. An unqualified one keeps its
    // text and may need an import or a moved default export.
    if (reference.getQualifier() != null) {
      updateQualifiedUsage(reference, newMember, updatedModules, (newName, element) -> {
        return element.replace(JSPsiElementFactory.createJSExpression(newName, element));
      });
    }
    else {
      updateUnqualifiedReferenceUsage(reference, newMember, toRemoveElements);
    }
  }

  /**
   * Acts only on usages inside the source module, using the containing file when no module is
   * found. A usage in export default is turned into a default export in the destination, and that
   * statement is dropped. Any other usage gets an import of the new member inserted at the start
   * of the source.
   */
  private void updateUnqualifiedReferenceUsage(@NotNull PsiReference reference,
                                               @NotNull JSQualifiedNamedElement newMember,
                                               @NotNull List<PsiElement> toRemoveElements) {
    final PsiElement refElement = reference.getElement();
    PsiElement module = ES6PsiUtil.findExternalModule(refElement);

    if (module == null) {
      module = refElement.getContainingFile();
    }

    if (mySourceModule.isEquivalentTo(module)) {
      String name = newMember.getName();

      if (name == null) {
        return;
      }

      final PsiElement parent = refElement.getParent();

      if (parent instanceof ES6ExportDefaultAssignment) {
        ES6CreateImportUtil.insertExportName(ES6ImportPsiUtil.ImportExportType.DEFAULT, name, name, getDestinationPlace());
        toRemoveElements.add(parent);
      }
      else {
        ES6CreateImportUtil.insertImport(mySourceModule.getFirstChild(), newMember, name);
      }
    }
  }

  /**
   * Collects every import or export declaration, within the source's use scope, whose from clause
   * refers to the source module. The search visits every reference.
   */
  @NotNull
  private Collection<ES6ImportExportDeclaration> getSourceModuleImportOrExportReferences() {
    ArrayList<ES6ImportExportDeclaration> result = new ArrayList<>();
    ReferencesSearch.search(mySourceModule, mySourceModule.getUseScope()).forEach(el -> {
      final PsiElement element = el.getElement();

      if (element instanceof ES6FromClause) {
        final PsiElement parent = element.getParent();

        if (parent instanceof ES6ImportExportDeclaration) {
          result.add(((ES6ImportExportDeclaration)parent));
        }
      }

      return true;
    });

    return result;
  }

  /**
   * Keeps only export-all declarations, so containsDestinationModuleNamespaceExport can test
   * whether a module already re-exports the whole destination.
   */
  @NotNull
  private List<ES6ExportDeclaration> getDestinationModuleNamespaceExportReferences() {
    ArrayList<ES6ExportDeclaration> result = new ArrayList<>();

    ReferencesSearch.search(myDestinationModule, myDestinationModule.getUseScope()).forEach(el -> {
      final PsiElement element = el.getElement();

      if (element instanceof ES6FromClause) {
        final PsiElement parent = element.getParent();

        if (parent instanceof ES6ExportDeclaration && ((ES6ExportDeclaration)parent).isExportAll()) {
          result.add(((ES6ExportDeclaration)parent));
        }
      }
    });

    return result;
  }

  /**
   * Usages that are not MoveRenameUsageInfo are dropped. findUsages creates only that kind, each
   * keyed by the moved main declaration it refers to.
   */
  @NotNull
  private static MultiMap<PsiElement, UsageInfo> splitUsagesByElements(UsageInfo @NotNull [] usages) {
    MultiMap<PsiElement, UsageInfo> result = MultiMap.create();
    for (UsageInfo usage : usages) {
      if (usage instanceof MoveRenameUsageInfo) {
        result.putValue(((MoveRenameUsageInfo)usage).getReferencedElement(), usage);
      }
    }
    return result;
  }
}
