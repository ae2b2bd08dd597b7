/*
 * Moves a chosen set of named members from one ES6 module into another as a refactoring, then
 * rewrites the references, imports and re-exports that pointed at their old place. findUsages
 * collects references to each member from outside the moved code. performRefactoring runs every
 * validation before the first edit. It then copies each member after an anchor in the destination,
 * updates its usages and the declarations that import from or re-export the source, adds the
 * imports the moved code needs, optimizes imports in both modules, and finally deletes the
 * originals. Formatting is collected in one shared list and applied once at the end, and the new
 * members are held through smart pointers so the optional callback gets only those still valid
 * after all edits.
 */
package com.intellij.lang.ecmascript6.refactoring;

import com.intellij.lang.ImportOptimizer;
import com.intellij.lang.LanguageImportStatements;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.imports.ES6ImportOptimizer;
import com.intellij.lang.javascript.inspections.FileHeaderKeeper;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.introduce.BasicIntroducedEntityInfoProvider;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.refactoring.util.MoveRenameUsageInfo;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.Consumer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6MoveModuleMembersProcessor extends BaseRefactoringProcessor {

  /**
   * Members to move, in the order they are moved; each copied member becomes the anchor for the
   * next, so this order is the order they appear in the destination.
   */
  @NotNull private final Collection<JSQualifiedNamedElement> mySourceElements;
  /**
   * Destination module: the parent that copies are added to, and the reference compared with
   * isEquivalentTo to tell whether a usage or declaration already lies inside the destination.
   */
  @NotNull private final PsiElement myToModule;
  /**
   * Module the members come from; from clauses that resolve to it are the ones that get rebound or
   * rewritten.
   */
  @NotNull private final PsiElement mySourceModule;
  /**
   * May be null; when set, it receives the moved members re-read from their smart pointers after
   * every edit is done.
   */
  @Nullable private final Consumer<Collection<JSQualifiedNamedElement>> myCallback;

  public ES6MoveModuleMembersProcessor(Project project,
                                       @NotNull Collection<JSQualifiedNamedElement> elements,
                                       @NotNull PsiElement toModule,
                                       @NotNull PsiElement fromModule,
                                       @Nullable Consumer<Collection<JSQualifiedNamedElement>> callbackForResults) {
    super(project);
    mySourceElements = elements;
    mySourceModule = fromModule;
    myToModule = toModule;
    myCallback = callbackForResults;
  }

  @NotNull
  @Override
  protected UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo[] usages) {
    // The usage view shows the members being moved as its header elements, under the command name.
    UsageViewDescriptorAdapter descriptor = new UsageViewDescriptorAdapter() {
      @NotNull
      @Override
      public PsiElement[] getElements() {
        PsiElement[] elements = mySourceElements.toArray(PsiElement.EMPTY_ARRAY);
        return elements;
      }

      @Override
      public String getProcessedElementsHeader() {
        return getCommandName();
      }
    };

    return descriptor;
  }

  @NotNull
  @Override
  protected UsageInfo[] findUsages() {
    // References located inside any moved member are skipped, because they travel with the member;
    // for example, a recursive function's call to itself needs no update.
    final List<UsageInfo> result = ContainerUtil.newArrayList();

    for (final JSQualifiedNamedElement element : mySourceElements) {
      ReferencesSearch.search(element).forEach(reference -> {
        if (!isInMovedElement(reference.getElement())) {
          // MoveRenameUsageInfo keeps the referenced member, which splitUsagesByElements later
          // uses to group usages per member.
          result.add(new MoveRenameUsageInfo(reference, element));
        }
      });
    }

    UsageInfo[] infos = result.toArray(UsageInfo.EMPTY_ARRAY);
    return infos;
  }

  /**
   * Non-strict ancestor check: an element that is itself a moved member also counts as moved. With
   * no source elements it returns false.
   */
  private boolean isInMovedElement(@NotNull PsiElement element) {
    for (final PsiElement member : mySourceElements) {
      if (PsiTreeUtil.isAncestor(member, element, false)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Throws on the first member that is neither named- nor default-exported yet still has usages
   * outside the moved code.
   */
  private void validateUnExportedElementsUsages(@NotNull MultiMap<PsiElement, UsageInfo> elementToUsages) {
    for (final JSQualifiedNamedElement element : mySourceElements) {
      checkUsagesIfUnExportedMember(element, elementToUsages.get(element));
    }
  }

  @Override
  protected void performRefactoring(@NotNull UsageInfo[] usages) {
    // Must run inside a write action; the assertion fails otherwise.
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    // This check and the two at the next steps throw IncorrectOperationException before any PSI
    // change, so a rejected move leaves both modules as they were.
    validateDestinationModuleDeclarations();

    // Reference infos are gathered while the members still sit in the source module, since they
    // describe what the members reference from there.
    final Collection<ES6ReferenceExpressionsInfo> infos = validateAndGetReferenceExpressionInfos();

    MultiMap<PsiElement, UsageInfo> elementToUsages = splitUsagesByElements(usages);
    validateUnExportedElementsUsages(elementToUsages);

    // Declarations that import from or re-export the source module are gathered before the move
    // starts.
    final Collection<ES6ImportExportDeclaration> importOrExportTargetModule = getImportOrExportTargetModuleReferences();

    final List<FormatFixer> postponedFormatters = new ArrayList<>();

    // The destination's file header is held aside across member insertion, import insertion and
    // import optimization, and is restored right after them.
    FileHeaderKeeper keeper = new FileHeaderKeeper(myToModule);
    keeper.saveStateAndCutHeader();

    // Smart pointers survive the later import insertions, optimizations and deletions, which can
    // invalidate plain PSI references to the new members.
    List<SmartPsiElementPointer<JSQualifiedNamedElement>> newElements = moveElementsAndUpdateUsages(elementToUsages, importOrExportTargetModule, postponedFormatters)
      .stream().map(el -> createPointer(el)).collect(Collectors.toList());

    addRequiredImportsToDestinationModule(infos);

    optimizeImports(myToModule);

    keeper.restoreHeaderForSavedState();

    // Originals are deleted only after every copy and usage update, because those steps still read
    // the source members and their enclosing statements.
    deleteTargetElements();

    // Optimizing the source after the deletion lets imports that only the removed members used be
    // dropped.
    optimizeImports(mySourceModule);

    JSRefactoringUtil.format(postponedFormatters);

    if (myCallback != null) {
      // A pointer whose element no longer exists yields null and is filtered out, so the callback
      // can get fewer members than were moved.
      List<JSQualifiedNamedElement> result = newElements.stream().map(el -> el.getElement()).filter(el -> el != null).collect(Collectors.toList());
      myCallback.consume(result);
    }
  }

  @NotNull
  private SmartPsiElementPointer<JSQualifiedNamedElement> createPointer(@NotNull JSQualifiedNamedElement el) {
    SmartPsiElementPointer<JSQualifiedNamedElement> pointer = SmartPointerManager.getInstance(myProject).createSmartPsiElementPointer(el);
    return pointer;
  }

  /**
   * Rejects a named member when the destination already has a local symbol with that name, unless
   * that symbol is the member itself, an import/export specifier resolving to the member, or a
   * declaration part whose from clause points at the source module. For example, moving foo into a
   * module holding import {foo} from the source passes, because that specifier resolves to foo.
   */
  private void validateDestinationModuleDeclarations() throws IncorrectOperationException {
    for (final JSQualifiedNamedElement element : mySourceElements) {
      final String name = element.getName();
      if (!StringUtil.isEmpty(name)) {
        final PsiElement resolved = JSStubBasedPsiTreeUtil.resolveLocally(name, myToModule, false);
        if (resolved != null && !element.equals(resolved)) {
          if (resolved instanceof ES6ImportExportSpecifier) {
            Collection<PsiElement> elements = JSResolveResult.toElements(((ES6ImportExportSpecifier)resolved).multiResolve(false));
            if (elements.contains(element)) {
              continue;
            }
          }
          else if (resolved instanceof ES6ImportExportDeclarationPart && isFromPartEqualsSource(((ES6ImportExportDeclarationPart)resolved))) {
            continue;
          }

          throw new IncorrectOperationException("Destination module contains a symbol with name \"" + name + "\"");
        }
      }
      else {
        // A nameless member can only clash through the default export: moving a default-exported
        // member into a module that already has one is refused.
        if (element.isExportedWithDefault() && ES6PsiUtil.findDefaultExport(myToModule) != null) {
          throw new IncorrectOperationException("Destination module contains a default export");
        }
      }
    }
  }

  /**
   * True only when the part's declaration has a from clause that resolves to the source module; a
   * missing declaration or clause gives false.
   */
  private boolean isFromPartEqualsSource(@NotNull ES6ImportExportDeclarationPart importPart) {
    ES6ImportExportDeclaration declaration = importPart.getDeclaration();
    ES6FromClause clause = declaration == null ? null : declaration.getFromClause();

    if (clause != null) {
      Collection<PsiElement> elements = clause.resolveReferencedElements();
      if (elements.contains(mySourceModule)) {
        return true;
      }
    }

    return false;
  }

  /**
   * For every import the moved code relied on, inserts a matching import at the start of the
   * destination, skipping those that come from the destination itself. Then it imports, by their
   * own names, the source's exported elements that the moved code references but that stay behind.
   */
  private void addRequiredImportsToDestinationModule(@NotNull Collection<ES6ReferenceExpressionsInfo> infos) {
    for (final ES6ReferenceExpressionsInfo info : infos) {
      final Map<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement> imports = info.getReferencedImports();
      for (Map.Entry<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement> entry : imports.entrySet()) {
        final ES6ImportPsiUtil.CreateImportExportInfo createInfo = entry.getKey();
        PsiElement element = entry.getValue();
        final PsiElement module = ES6PsiUtil.findExternalModule(element);
        if (myToModule.isEquivalentTo(module)) {
          continue;
        }

        // An export assignment is replaced by the element it wraps, when there is one, so the new
        // import targets a named element instead of the assignment.
        if (element instanceof JSExportAssignment) {
          final JSElement assignmentElement = ((JSExportAssignment)element).getStubSafeElement();
          if (assignmentElement != null) {
            element = assignmentElement;
          }
        }

        String name = createInfo.getImportedName();
        String exportedName = createInfo.getExportedName();
        if (element instanceof JSQualifiedNamedElement) {
          ES6CreateImportUtil.insertImport(getDestinationPlace(), (JSQualifiedNamedElement)element, name);
        }
        else {
          // Non-named targets need an imported name; without one no import is added. The exported
          // name falls back to the imported name, e.g. imported x with no exported name becomes x
          // as x.
          if (name != null) {
            if (exportedName == null) {
              exportedName = name;
            }
            ES6ImportPsiUtil.insertJSImport(getDestinationPlace(), exportedName, name, createInfo.getImportType(), element, null);
          }
        }
      }

      for (final PsiElement element : info.getExportedLocalReferencedElements()) {
        // Elements moved along with this member need no import.
        if (isInMovedElement(element)) {
          continue;
        }

        if (element instanceof JSQualifiedNamedElement) {
          final JSQualifiedNamedElement qualifiedNamedElement = (JSQualifiedNamedElement)element;
          ES6CreateImportUtil.insertImport(getDestinationPlace(), qualifiedNamedElement, qualifiedNamedElement.getName());
        }
      }
    }
  }

  /**
   * Runs only the first registered optimizer that supports the file and returns right after it.
   * ES6ImportOptimizer is used only when none supports it. processFile returns a Runnable that is
   * run at once.
   */
  private static void optimizeImports(@NotNull PsiElement toOptimize) {
    final PsiFile file = toOptimize.getContainingFile();
    final Set<ImportOptimizer> optimizers = LanguageImportStatements.INSTANCE.forFile(file);

    for (ImportOptimizer optimizer : optimizers) {
      if (optimizer.supports(file)) {
        Runnable runnable = optimizer.processFile(file);
        runnable.run();
        return;
      }
    }

    new ES6ImportOptimizer().processFile(file).run();
  }

  /**
   * The anchor is computed once from all usages. After each successful move the new member's
   * statement becomes the anchor, so members moved as a, b after anchor X end up as X, a, b.
   */
  private List<JSQualifiedNamedElement> moveElementsAndUpdateUsages(@NotNull MultiMap<PsiElement, UsageInfo> elementToUsages,
                                                                    @NotNull Collection<ES6ImportExportDeclaration> importOrExportTargetModule,
                                                                    @NotNull List<FormatFixer> postponedFormatters) {
    ArrayList<JSQualifiedNamedElement> newElements = ContainerUtil.newArrayList();
    PsiElement anchor = getInsertionAnchor(elementToUsages.values());
    for (final JSQualifiedNamedElement member : mySourceElements) {
      final RefactoringElementListener elementListener = getTransaction().getElementListener(member);
      final Collection<UsageInfo> elementUsages = elementToUsages.get(member);

      final JSQualifiedNamedElement newMember = moveElement(member, importOrExportTargetModule, elementUsages, postponedFormatters, anchor);
      if (newMember != null) {
        newElements.add(newMember);
        // The anchor is the whole enclosing statement (var statement or export default), not the
        // name itself, so the next member lands after the full statement.
        anchor = getPsiElementToMove(newMember);
      }

      // The listener is told about the new member, or about the old one when the copy produced no
      // member.
      elementListener.elementMoved(newMember == null ? member : newMember);
    }

    return newElements;
  }

  /**
   * Chooses where moved members are inserted in the destination. Usages there that are ordinary
   * references (not import/export specifiers or bindings) are lifted to the top-level statement
   * that contains them. The members go before the earliest such statement, and above any comments
   * directly over it. With no such usage, they go after the last top-level source element, or the
   * anchor is null when there is none.
   */
  @Nullable
  private PsiElement getInsertionAnchor(@NotNull Collection<? extends UsageInfo> elementUsages) {
    PsiFile myToFile = myToModule.getContainingFile();

    List<PsiElement> usagesStatements = elementUsages.stream().map(el -> {
      PsiFile file = el.getFile();
      if (!myToFile.isEquivalentTo(file)) {
        return null;
      }

      PsiReference reference = el.getReference();
      if (reference == null) {
        return null;
      }

      PsiElement element1 = reference.getElement();
      if (element1 == null || element1 instanceof ES6ImportExportSpecifier || element1 instanceof ES6ImportedBinding) {
        return null;
      }

      PsiElement parent = element1;
      boolean matched = false;
      // Climbs until the next parent is the destination module, so parent ends as the
      // destination's direct child that holds the usage; no match yields null.
      while (parent != null) {
        PsiElement nextParent = parent.getParent();
        if (myToModule.isEquivalentTo(nextParent)) {
          matched = true;
          break;
        }
        parent = nextParent;
      }

      return matched ? parent : null;
    }).filter(el -> el != null).sorted((el, el2) -> Comparing.compare(el.getTextRange().getStartOffset(), el2.getTextRange().getStartOffset())).collect(Collectors.toList());

    PsiElement[] children = myToModule.getChildren();
    if (usagesStatements.isEmpty()) {
      for (int i = children.length - 1; i >= 0; i--) {
        PsiElement child = children[i];
        if (child instanceof JSSourceElement) {
          return child;
        }
      }

      return null;
    }
    else {
      // Steps back over the comments just above the first using statement, skipping whitespace
      // between them. For example, with a line comment directly above use(foo), the anchor is the
      // sibling before that comment, so the member does not split the comment from its statement.
      PsiElement element = usagesStatements.get(0);
      PsiElement prev = element.getPrevSibling();
      if (prev != null) {
        PsiElement candidate = element;
        PsiElement newCandidate = JSRefactoringUtil.skipWhitespaces(prev, false);
        while (newCandidate instanceof PsiComment) {
          candidate = newCandidate;
          newCandidate = newCandidate.getPrevSibling();
          if (newCandidate != null) {
            newCandidate = JSRefactoringUtil.skipWhitespaces(newCandidate, false);
          }
        }

        return candidate.getPrevSibling();
      }
      else {
        // With no previous sibling this returns null, the same as an empty destination.
        return element.getPrevSibling();
      }
    }
  }

  private void deleteTargetElements() {
    for (final JSQualifiedNamedElement member : mySourceElements) {
      // Deletes the enclosing var statement or export default, not just the name, matching what
      // was copied.
      JSRefactoringUtil.deleteWithNoPostponedFormatting(getPsiElementToMove(member));
    }
  }

  /**
   * Copies the member's statement after the anchor and queues its reformat and doc-comment
   * handling. If the copy holds no recognizable member, it stops there and no usage is touched.
   * Elements to remove are collected and deleted only after all usages are processed, so each
   * update still sees the full tree. Modules that gained imports are optimized at the end.
   */
  private JSQualifiedNamedElement moveElement(@NotNull JSQualifiedNamedElement oldMember,
                                              @NotNull Collection<ES6ImportExportDeclaration> importOrExportTargetModule,
                                              @NotNull Collection<UsageInfo> elementUsages,
                                              @NotNull List<FormatFixer> postponedFormatters,
                                              @Nullable PsiElement anchor) {
    final PsiElement psiElementToMove = getPsiElementToMove(oldMember);
    final PsiElement newElement = JSChangeUtil.doDoAddAfter(myToModule, psiElementToMove, anchor);
    postponedFormatters.add(FormatFixer.create(newElement, FormatFixer.Mode.Reformat));

    JSRefactoringUtil.handleDocCommentAndFormat(newElement, postponedFormatters);

    final JSQualifiedNamedElement newMember = ES6ModuleMemberInfo.getMember(newElement);
    if (newMember == null) {
      return null;
    }

    final List<PsiElement> toRemoveElements = ContainerUtil.newArrayList();
    // Maps each module to the name under which this member was already imported there, so later
    // qualified usages in that module reuse one import.
    final Map<PsiElement, String> updatedModules = ContainerUtil.newHashMap(); // module -> imported name
    for (UsageInfo usage : elementUsages) {
      updateUsage(usage, newMember, toRemoveElements, updatedModules);
    }

    // Only default-exported members need their default imports and re-exports reworked; the
    // export-all update below skips them by itself.
    if (newMember.isExportedWithDefault()) {
      updateForDefaultExportedMember(importOrExportTargetModule, oldMember, newMember);
    }
    updateExportAllDeclarations(importOrExportTargetModule, newMember);

    for (PsiElement element : toRemoveElements) {
      deletePsiElement(element);
    }

    for (PsiElement module : updatedModules.keySet()) {
      optimizeImports(module);
    }

    return newMember;
  }

  /**
   * Exported members return at once, since importers can follow them. For an unexported member,
   * any outside usage is an error naming the first usage's file, or the source file when that
   * usage has none.
   */
  private void checkUsagesIfUnExportedMember(@NotNull JSQualifiedNamedElement oldMember, @NotNull Collection<UsageInfo> elementUsages) {

    if (ES6ImportHandler.isExportedWithNameOrDefault(oldMember)) {
      return;
    }

    if (elementUsages.size() > 0) {
      UsageInfo item = ContainerUtil.getFirstItem(elementUsages);
      assert item != null;
      PsiFile file = item.getFile();
      if (file == null) {
        file = mySourceModule.getContainingFile();
      }

      throw new IncorrectOperationException("Local member \"" + oldMember.getName() + "\" has usages in " + file.getName());
    }
  }

  /**
   * For each export-all declaration of the source module, inserts an explicit export specifier
   * under the member's own name. Default members are skipped, as export * does not carry the
   * default export in ES modules. Unnamed members are skipped per declaration.
   */
  private static void updateExportAllDeclarations(@NotNull Collection<ES6ImportExportDeclaration> importOrExportTargetModule,
                                                  @NotNull JSQualifiedNamedElement newMember) {
    boolean isDefault = newMember.isExportedWithDefault();
    if (isDefault) {
      return;
    }

    for (ES6ImportExportDeclaration declaration : importOrExportTargetModule) {
      if (declaration instanceof ES6ExportDeclaration && ((ES6ExportDeclaration)declaration).isExportAll()) {
        String newName = newMember.getName();
        if (newName == null) {
          continue;
        }

        ES6CreateImportUtil.insertExport(newMember, ES6ImportPsiUtil.ImportExportType.SPECIFIER, newName, newName, declaration);
      }
    }
  }

  /**
   * Reworks declarations that take the source's default export. In the destination, references to
   * the default binding are rebound to the member when its name differs, the binding is deleted,
   * and the loop ends there. Elsewhere, a declaration with only that part has its from clause
   * rebound. Otherwise a new import or export of the member under the same local name is inserted
   * and the default part deleted.
   */
  private void updateForDefaultExportedMember(@NotNull Collection<ES6ImportExportDeclaration> importOrExportTargetModule,
                                              @NotNull JSQualifiedNamedElement oldMember,
                                              @NotNull JSQualifiedNamedElement newMember) {
    for (ES6ImportExportDeclaration declaration : importOrExportTargetModule) {
      ES6FromClause clause = declaration.getFromClause();
      if (clause == null) {
        continue;
      }

      ES6ImportExportDeclarationPart defaultElement = getDefault(declaration);
      if (defaultElement == null) {
        continue;
      }

      final PsiElement declarationModule = ES6PsiUtil.findExternalModule(declaration);
      boolean fromDestinationModule = myToModule.isEquivalentTo(declarationModule);
      if (fromDestinationModule) {
        String name = oldMember.getName();
        if (name == null || !name.equals(defaultElement.getDeclaredName())) {
          ReferencesSearch.search(defaultElement, GlobalSearchScope.fileScope(myToModule.getContainingFile())).forEach(el -> {
            el.bindToElement(newMember);
          });
        }
        deletePsiElement(defaultElement);
        return;
      }

      if (isSingleElementImportExportDeclaration(declaration)) {
        rebindFromClause(clause, mySourceModule);
      }
      else {
        String name = defaultElement.getDeclaredName();
        if (name == null) {
          continue;
        }

        if (declaration instanceof ES6ImportDeclaration) {
          ES6CreateImportUtil.insertImport(declaration, newMember, name);
        }
        else if (declaration instanceof ES6ExportDeclaration) {
          ES6ImportPsiUtil.ImportExportType importExportType =
            defaultElement instanceof ES6ImportedBinding ? ES6ImportPsiUtil.ImportExportType.DEFAULT : ES6ImportPsiUtil.ImportExportType.SPECIFIER;

          ES6CreateImportUtil.insertExport(newMember, importExportType, name, "default", declaration);
        }
        deletePsiElement(defaultElement);
      }
    }
  }

  /**
   * True when a declaration holds exactly one part. import a from 'm' and import {a} from 'm'
   * qualify; import a, {b} from 'm' does not. For exports, a lone default binding or a single
   * specifier qualifies; any other declaration type gives false.
   */
  private static boolean isSingleElementImportExportDeclaration(@NotNull ES6ImportExportDeclaration importExportDeclaration) {
    if (importExportDeclaration instanceof ES6ImportDeclaration) {
      ES6ImportDeclaration declaration = (ES6ImportDeclaration)importExportDeclaration;
      ES6ImportSpecifier[] specifiers = declaration.getImportSpecifiers();
      ES6ImportedBinding[] bindings = declaration.getImportedBindings();

      return specifiers.length == 0 && bindings.length == 1 || specifiers.length == 1 && bindings.length == 0;
    }

    if (importExportDeclaration instanceof ES6ExportDeclaration) {
      ES6ExportDeclaration declaration = (ES6ExportDeclaration)importExportDeclaration;
      ES6ExportSpecifier[] specifiers = declaration.getExportSpecifiers();
      ES6ExportedDefaultBinding binding = declaration.getExportedDefaultBinding();

      return binding != null && specifiers.length == 0 || binding == null && specifiers.length == 1;
    }

    return false;
  }

  /**
   * Finds the part that carries the default export. For imports it is the first non-namespace
   * binding, else a specifier named default. For exports, export-all never has one; otherwise the
   * exported default binding, else a default specifier. Returns null when there is none.
   */
  private static ES6ImportExportDeclarationPart getDefault(@NotNull ES6ImportExportDeclaration importExportDeclaration) {
    if (importExportDeclaration instanceof ES6ImportDeclaration) {
      ES6ImportDeclaration declaration = (ES6ImportDeclaration)importExportDeclaration;
      ES6ImportedBinding[] bindings = declaration.getImportedBindings();

      for (ES6ImportedBinding binding : bindings) {
        if (!binding.isNamespaceImport()) {  // default import
          return binding;
        }
      }

      return getDefaultSpecifier(declaration.getImportSpecifiers());
    }

    if (importExportDeclaration instanceof ES6ExportDeclaration) {
      ES6ExportDeclaration declaration = (ES6ExportDeclaration)importExportDeclaration;
      boolean all = declaration.isExportAll();
      if (all) {
        return null;
      }

      ES6ExportedDefaultBinding binding = declaration.getExportedDefaultBinding();
      if (binding != null) {
        return binding;
      }

      return getDefaultSpecifier(declaration.getExportSpecifiers());
    }

    return null;
  }

  @Nullable
  private static ES6ImportExportDeclarationPart getDefaultSpecifier(@NotNull ES6ImportExportSpecifier[] specifiers) {
    // Matches the referenced name, so {default as x} is found even though its local name is x.
    for (ES6ImportExportSpecifier specifier : specifiers) {
      String name = specifier.getReferenceName();
      if ("default".equals(name)) {
        return specifier;
      }
    }

    return null;
  }

  /**
   * Only the first reference in the clause that resolves to refModule is rebound to the
   * destination; any others stay as they are.
   */
  private void rebindFromClause(@NotNull ES6FromClause clause, @NotNull PsiElement refModule) {
    final PsiReference[] references = clause.getReferences();
    for (PsiReference reference : references) {
      if (reference.isReferenceTo(refModule)) {
        reference.bindToElement(myToModule);
        break;
      }
    }
  }

  /**
   * Dispatches on the reference kind; references of any other kind are left unchanged.
   */
  private void updateUsage(@NotNull UsageInfo usage,
                           @NotNull JSQualifiedNamedElement newMember,
                           @NotNull List<PsiElement> toRemoveElements,
                           @NotNull Map<PsiElement, String> updatedModules) {
    PsiReference reference = usage.getReference();
    if (reference instanceof JSReferenceExpression) {
      updateReferenceExpressionUsage((JSReferenceExpression)reference, newMember, toRemoveElements, updatedModules);
    }
    else if (reference instanceof ES6ImportSpecifier) {
      updateImportSpecifier((ES6ImportSpecifier)reference, newMember, toRemoveElements);
    }
    else if (reference instanceof ES6ExportSpecifier) {
      updateExportSpecifier((ES6ExportSpecifier)reference, newMember, toRemoveElements);
    }
  }

  /**
   * Declarations that resolve to some other module are skipped. A local export (no from clause) in
   * the source becomes an export of the member's name in the destination, and the old specifier is
   * removed; local exports in other modules are ignored. A re-export inside the destination is
   * simply removed. A single-specifier re-export is rebound; otherwise a separate export is
   * inserted and the specifier removed.
   */
  private void updateExportSpecifier(@NotNull ES6ExportSpecifier specifier,
                                     JSQualifiedNamedElement newMember,
                                     @NotNull List<PsiElement> toRemoveElements) {
    final ES6ExportDeclaration declaration = specifier.getDeclaration();
    if (skipDeclaration(declaration)) {
      return;
    }

    String name = specifier.getDeclaredName();
    if (name == null) {
      return;
    }

    PsiElement declarationModule = ES6PsiUtil.findExternalModule(declaration);
    if (declaration.getFromClause() == null) {
      if (mySourceModule.isEquivalentTo(declarationModule)) {
        ES6CreateImportUtil.insertExportName(ES6ImportPsiUtil.ImportExportType.SPECIFIER, name, newMember.getName(), getDestinationPlace());
        toRemoveElements.add(specifier);
      }
      return;
    }

    boolean fromDestinationModule = myToModule.isEquivalentTo(declarationModule);
    if (fromDestinationModule) {
      toRemoveElements.add(specifier);
      return;
    }

    if (isSingleElementImportExportDeclaration(declaration)) {
      rebindImportExportDeclaration(declaration);
    }
    else {
      ES6CreateImportUtil.insertExport(newMember, ES6ImportPsiUtil.ImportExportType.SPECIFIER, name, newMember.getName(), declaration);
      toRemoveElements.add(specifier);
    }
  }

  @NotNull
  private PsiElement getDestinationPlace() {
    // The first child serves as the insertion context for new imports and exports; an empty
    // destination falls back to the module itself.
    PsiElement child = myToModule.getFirstChild();
    PsiElement element = child == null ? myToModule : child;
    return element;
  }

  /**
   * Same decision as for export specifiers: drop the import in the destination, rebind a one-part
   * import, or add a dedicated import of the member and remove the old specifier.
   */
  private void updateImportSpecifier(@NotNull ES6ImportSpecifier specifier,
                                     @NotNull JSQualifiedNamedElement newMember,
                                     @NotNull List<PsiElement> toRemoveElements) {
    final ES6ImportDeclaration declaration = specifier.getDeclaration();
    if (skipDeclaration(declaration)) {
      return;
    }

    boolean fromDestinationModule = myToModule.isEquivalentTo(ES6PsiUtil.findExternalModule(declaration));
    if (fromDestinationModule) {
      toRemoveElements.add(specifier);
      return;
    }

    if (isSingleElementImportExportDeclaration(declaration)) {
      rebindImportExportDeclaration(declaration);
    }
    else {
      // notNullize turns a missing member name into an empty string instead of null.
      ES6CreateImportUtil.insertImport(declaration, newMember, StringUtil.notNullize(newMember.getName()));
      toRemoveElements.add(specifier);
    }
  }

  /**
   * A null declaration is skipped and one without a from clause is kept. A from clause that
   * resolves to nothing is also kept, because size 0 gives false. Only a clause that resolves
   * somewhere other than the source module is skipped.
   */
  private boolean skipDeclaration(@Nullable ES6ImportExportDeclaration declaration) {
    if (declaration == null) {
      return true;
    }

    ES6FromClause clause = declaration.getFromClause();
    if (clause == null) {
      return false;
    }

    Collection<PsiElement> elements = clause.resolveReferencedElements();
    return elements.size() != 0 && !elements.contains(mySourceModule);
  }

  private void rebindImportExportDeclaration(@NotNull ES6ImportExportDeclaration declaration) {
    ES6FromClause clause = declaration.getFromClause();
    if (clause == null) {
      return;
    }

    rebindFromClause(clause, mySourceModule);
  }

  private static void deletePsiElement(@NotNull PsiElement element) {
    JSRefactoringUtil.deleteWithNoPostponedFormatting(element);
  }

  /**
   * Handles qualified usages such as ns.foo by replacing the whole expression with a plain name
   * and importing the member. It throws when the usage is outside a module, when any resolve
   * target is not being moved, or when the member has no name; an unresolved reference is left
   * alone. In the destination the bare name needs no import.
   */
  private void updateQualifiedReferenceExpressionUsage(@NotNull JSReferenceExpression reference,
                                                       @NotNull JSQualifiedNamedElement newMember,
                                                       @NotNull Map<PsiElement, String> updatedModules) {
    final PsiElement module = ES6PsiUtil.findExternalModule(reference);
    if (module == null) {
      throwErrorUpdateUsage(reference);
    }

    ResolveResult[] results = reference.multiResolve(false);
    Collection<PsiElement> elements = JSResolveResult.toElements(results);
    if (elements.isEmpty()) {
      return;
    }
    for (PsiElement element : elements) {
      if (!isInMovedElement(element)) {
        throwErrorUpdateUsage(reference);
      }
    }

    String name = newMember.getName();
    if (name == null) {
      throwErrorUpdateUsage(reference);
    }

    boolean isDestinationModule = myToModule.isEquivalentTo(module);
    String updatedName = updatedModules.get(module);
    boolean hasImportFromPrevUsage = updatedName != null;

    // In another module the first such usage checks for a local symbol with the same name and, on
    // a clash, generates a unique name; later usages in that module reuse the name stored in
    // updatedModules.
    if (!isDestinationModule) {
      if (updatedName == null) {
        PsiElement element = JSStubBasedPsiTreeUtil.resolveLocally(name, module, false);
        if (element != null) {
          name = BasicIntroducedEntityInfoProvider.generateUniqueVariableName(name, module, ContainerUtil.newArrayList(name), false);
        }
      }
      else {
        name = updatedName;
      }
    }

    JSReferenceExpression newElement = JSChangeUtil.createExpressionPsiWithContext(name, module, JSReferenceExpression.class);
    JSExpression newExpression = reference.replace(newElement);
    // The import is added once per module, on the first usage, and its name is recorded for the
    // following ones.
    if (!isDestinationModule && !hasImportFromPrevUsage) {
      ES6CreateImportUtil.insertImport(newExpression, newMember, name);
      updatedModules.put(module, name);
    }
  }

  private static void throwErrorUpdateUsage(@NotNull PsiElement reference) {
    throw new IncorrectOperationException("Cannot update usage " + reference.getText() + " from " + reference.getContainingFile().getVirtualFile().getPath());
  }

  /**
   * Qualified references go to the qualified handler. Unqualified references are acted on only
   * inside the source module, where the containing file stands in when no module is found. There,
   * export default foo turns into a default export of the name in the destination and the
   * statement is queued for removal. Any other use gets an import of the member at the start of
   * the source.
   */
  private void updateReferenceExpressionUsage(@NotNull JSReferenceExpression reference,
                                              @NotNull JSQualifiedNamedElement newMember,
                                              @NotNull List<PsiElement> toRemoveElements,
                                              @NotNull Map<PsiElement, String> updatedModules) {
    if (reference.getQualifier() != null) {
      updateQualifiedReferenceExpressionUsage(reference, newMember, updatedModules);
      return;
    }

    PsiElement module = ES6PsiUtil.findExternalModule(reference);
    if (module == null) {
      module = reference.getContainingFile();
    }

    if (mySourceModule.isEquivalentTo(module)) {
      String name = newMember.getName();
      if (name == null) {
        return;
      }

      final PsiElement parent = reference.getParent();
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
   * A member declared in a var statement or an export default assignment moves with that whole
   * statement, e.g. const a = 1; is moved as a statement, not just its declarator.
   */
  @NotNull
  private static PsiElement getPsiElementToMove(@NotNull JSQualifiedNamedElement element) {
    PsiElement parent = element.getParent();
    if (parent instanceof ES6ExportDefaultAssignment || parent instanceof JSVarStatement) {
      return parent;
    }

    return element;
  }

  /**
   * Every local element a moved member references must itself be moved, or the refactoring is
   * refused. The message tells an import specifier apart from another local element. The hash set
   * keeps each distinct info only once.
   */
  @NotNull
  private Collection<ES6ReferenceExpressionsInfo> validateAndGetReferenceExpressionInfos() {
    final Collection<ES6ReferenceExpressionsInfo> infos = ContainerUtil.newHashSet();
    for (JSQualifiedNamedElement element : mySourceElements) {
      final ES6ReferenceExpressionsInfo info = ES6ReferenceExpressionsInfo.getInfo(element);

      final Collection<PsiElement> localReferencedElements = info.getLocalReferencedElements();
      for (final PsiElement referencedElement : localReferencedElements) {
        if (!isInMovedElement(referencedElement)) {
          String name = ResolveProcessor.getName(referencedElement);
          if (referencedElement instanceof ES6ImportSpecifier) {
            throw new IncorrectOperationException("Selected member \"" + element.getName() + "\" references unresolved import \"" + name + "\"");
          }
          throw new IncorrectOperationException("Selected member \"" + element.getName() + "\" references local element \"" + name + "\"");
        }
      }

      infos.add(info);
    }

    return infos;
  }

  @NotNull
  private Collection<ES6ImportExportDeclaration> getImportOrExportTargetModuleReferences() {
    ArrayList<ES6ImportExportDeclaration> result = ContainerUtil.newArrayList();
    // The processor always returns true, so the search visits every reference to the source
    // module; only from clauses whose parent is an import/export declaration are kept.
    ReferencesSearch.search(mySourceModule).forEach((Processor<PsiReference>)reference -> {
      PsiElement element = reference.getElement();
      if (element instanceof ES6FromClause) {
        PsiElement parent = element.getParent();
        if (parent instanceof ES6ImportExportDeclaration) {
          result.add((ES6ImportExportDeclaration)parent);
        }
      }

      return true;
    });

    return result;
  }

  /**
   * Groups usages by the member they reference. Usages that are not MoveRenameUsageInfo are
   * dropped, though findUsages only creates that type.
   */
  @NotNull
  private static MultiMap<PsiElement, UsageInfo> splitUsagesByElements(@NotNull UsageInfo[] usages) {
    MultiMap<PsiElement, UsageInfo> result = MultiMap.create();

    for (UsageInfo usage : usages) {
      if (usage instanceof MoveRenameUsageInfo) {
        result.putValue(((MoveRenameUsageInfo)usage).getReferencedElement(), usage);
      }
    }

    return result;
  }

  @NotNull
  @Override
  protected String getCommandName() {
    // Also serves as the processed-elements header in the usage view.
    String s = JSBundle.message("es6.move.module.members.refactoring.name");
    return s;
  }
}
