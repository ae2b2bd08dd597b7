/*
 * Adds missing ES6/TypeScript imports when code is copied and pasted. On copy,
 * collectTransferableData resolves the unqualified references in each selected range to the file
 * or external module they come from. It stores the resulting ImportedElement entries in the
 * clipboard under ES6_IMPORTS_FLAVOR. On paste, extractTransferableData reads them back and
 * processTransferableData inserts an import for each entry whose name does not already resolve in
 * the target file. Both phases first pass checkFile, so nothing happens outside import-capable
 * JS/TS files, during indexing, or when the dialect's auto-import setting is off.
 */
package com.intellij.lang.ecmascript6.editor;

import com.intellij.codeInsight.daemon.impl.CollectHighlightsUtil;
import com.intellij.codeInsight.editorActions.CopyPastePostProcessor;
import com.intellij.codeInsight.editorActions.TextBlockTransferableData;
import com.intellij.lang.ecmascript6.actions.ES6AddImportExecutor;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil.CreateImportExportInfo;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil.ImportExportType;
import com.intellij.lang.ecmascript6.refactoring.ES6ReferenceExpressionsInfo;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6CopyPasteProcessor extends CopyPastePostProcessor<ES6CopyPasteProcessor.ES6ImportsTransferableData> {
  /**
   * Custom clipboard flavor shared by the copy side (getFlavor), extractTransferableData and the
   * paste side, so both ends recognise the same payload.
   */
  private static final DataFlavor ES6_IMPORTS_FLAVOR;
  public static final Logger LOGGER = Logger.getInstance(ES6CopyPasteProcessor.class);

  static {
    ES6_IMPORTS_FLAVOR = new DataFlavor(ES6ImportsTransferableData.class, "es6 imports");
  }

  /**
   * Returns at most one data object holding every import the copied text needs. Any exception is
   * logged and turns into an empty list, so the copy itself still succeeds without import data.
   */
  @NotNull
  @Override
  public List<ES6ImportsTransferableData> collectTransferableData(@NotNull PsiFile file,
                                                                  @NotNull Editor editor,
                                                                  int[] startOffsets,
                                                                  int[] endOffsets) {
    if (!checkFile(file)) return ContainerUtil.emptyList();

    try {
      Collection<JSReferenceExpression> referenceExpressions = ContainerUtil.newArrayList();
      Collection<TextRange> ranges = ContainerUtil.newArrayList();

      // startOffsets and endOffsets are parallel arrays with one pair per selection, so a
      // multi-caret copy is handled range by range.
      for (int i = 0; i < startOffsets.length; i++) {
        ranges.add(new TextRange(startOffsets[i], endOffsets[i]));
        List<PsiElement> elementsInRange = CollectHighlightsUtil.getElementsInRange(file, startOffsets[i], endOffsets[i]);
        for (PsiElement element : elementsInRange) {
          if (element instanceof JSReferenceExpression) {
            referenceExpressions.add(((JSReferenceExpression)element));
          }

          // Copying an import statement, or any part of one, produces no data at all, even if
          // other references were collected in earlier ranges.
          if (element instanceof ES6ImportDeclaration || element instanceof ES6ImportExportDeclarationPart) {
            return ContainerUtil.emptyList();
          }
        }
      }

      if (referenceExpressions.isEmpty()) return ContainerUtil.emptyList();
      // Keys are compared by path, info and module flag, so several references to the same export
      // collapse into one entry. The value is the declaring element, used by the filter below.
      Map<ImportedElement, PsiElement> elements = ContainerUtil.newHashMap();
      for (JSReferenceExpression expression : referenceExpressions) {
        processReferenceExpression(expression, elements);
      }

      // elements declared inside the copied text need no import
      List<ImportedElement> filteredElements = elements
        .entrySet().stream()
        .filter(el -> el.getValue().getTextRange() != null)
        .filter(entry -> ranges.stream().noneMatch(range -> range.contains(entry.getValue().getTextRange())))
        .map(el -> el.getKey())
        .collect(Collectors.toList());
      // The surviving entries are copied into a fresh list inside a single transferable object.
      return elements.isEmpty()
             ? ContainerUtil.emptyList()
             : Collections.singletonList(new ES6ImportsTransferableData(ContainerUtil.newArrayList(filteredElements)));
    }
    catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
    }

    return ContainerUtil.emptyList();
  }

  /**
   * Rejects null, non-JS files, dumb mode, files outside the local file system, and dialects
   * without import declarations. For the rest, the per-dialect auto-import setting decides;
   * isECMA6 is checked before isTypeScript.
   */
  @Contract("null -> false")
  public boolean checkFile(@Nullable final PsiFile file) {
    if (!(file instanceof JSFile)) return false;
    // Resolution relies on indices, which are unavailable while the project is in dumb mode.
    if (DumbService.isDumb(file.getProject())) return false;
    VirtualFile virtualFile = file.getVirtualFile();
    // Paths recorded on copy are later looked up by path on paste, so only local files qualify.
    if (virtualFile == null || !virtualFile.isInLocalFileSystem()) return false;

    DialectOptionHolder holder = DialectDetector.dialectOfElement(file);
    if (holder == null || !holder.hasFeature(JSLanguageFeature.IMPORT_DECLARATIONS)) {
      return false;
    }

    if (holder.isECMA6) return JSApplicationSettings.getInstance().isUseJavaScriptAutoImport();
    if (holder.isTypeScript) return JSApplicationSettings.getInstance().isUseTypeScriptAutoImport();
    return false;
  }

  /**
   * Records at most one entry per reference, taken from the first resolve result that yields one,
   * then returns. Only unqualified names count: in a.b only a is considered.
   */
  private static void processReferenceExpression(@NotNull JSReferenceExpression element,
                                                 @NotNull Map<ImportedElement, PsiElement> elements) {
    if (element.getQualifier() != null) return;

    String name = element.getReferenceName();
    if (StringUtil.isEmpty(name)) return;

    final ResolveResult[] results = element.multiResolve(false);
    // Module that encloses the reference itself, used to detect references between sibling exports
    // of one external module.
    PsiElement refModule = ES6PsiUtil.findExternalModule(element);

    for (ResolveResult result : results) {
      PsiElement currentElement = result.getElement();
      // Skips results that are not JS results, are invalid, or have no element.
      if (!(result instanceof JSResolveResult && result.isValidResult()) || currentElement == null) {
        continue;
      }

      final PsiElement fileOrModuleFromImport = getFileOrModuleFromImport((JSResolveResult)result);
      // Case of a name that is not bound by an import but is exported, by name or as default, from
      // the same external module that contains the reference. For example, two exports inside one
      // declared module referring to each other.
      if (fileOrModuleFromImport == null &&
          refModule != null &&
          currentElement instanceof JSQualifiedNamedElement &&
          ES6ImportHandler.isExportedWithNameOrDefault(currentElement)) {
        PsiElement currentModule = ES6PsiUtil.findExternalModule(currentElement);
        if (currentModule == null) continue;

        // A match in a different module is ignored, and the loop falls through to the import-based
        // path below.
        if (refModule.isEquivalentTo(currentModule)) {
          ImportedElement importedElement = createImportedElement(currentElement, name, currentModule);
          if (importedElement != null) {
            elements.put(importedElement, currentElement);
            return;
          }
        }
      }

      // Otherwise only names bound through an import declaration produce an entry.
      if (fileOrModuleFromImport == null) continue;

      // Builds the exported/imported names and import type from the import that binds this name; a
      // null result skips this resolve result.
      Pair<PsiElement, ES6ImportPsiUtil.CreateImportExportInfo> info = ES6ReferenceExpressionsInfo.getImportInfo(name,
                                                                                                                (JSResolveResult)result);
      if (info == null) continue;

      String path = getModuleNameOrPath(fileOrModuleFromImport);
      if (path == null) continue;

      // The flag records whether the path is a module name rather than a file path, which selects
      // the insertion route on paste.
      elements.put(new ImportedElement(path, info.second, fileOrModuleFromImport instanceof TypeScriptModule), currentElement);
      return;
    }
  }

  /**
   * Returns null for augmentation modules or when the module has no usable path. A default export
   * becomes a DEFAULT import, anything else a SPECIFIER, under the referenced name.
   */
  @Nullable
  private static ImportedElement createImportedElement(@NotNull PsiElement currentElement,
                                                       @NotNull String name,
                                                       @NotNull PsiElement currentModule) {
    String path = getModuleNameOrPath(currentModule);
    if (path == null || TypeScriptPsiUtil.isAugmentationModule(currentElement)) return null;
    ImportExportType type = ES6ImportHandler.isExportedWithDefault(currentElement)
                            ? ImportExportType.DEFAULT
                            : ImportExportType.SPECIFIER;

    CreateImportExportInfo info = new CreateImportExportInfo(name, type);
    return new ImportedElement(path, info, currentModule instanceof TypeScriptModule);
  }

  /**
   * A file yields its absolute virtual-file path, a TypeScript module its external module text,
   * and anything else null.
   */
  @Nullable
  private static String getModuleNameOrPath(PsiElement fileOrModule) {
    if (fileOrModule instanceof PsiFile) return ((PsiFile)fileOrModule).getVirtualFile().getPath();
    if (fileOrModule instanceof TypeScriptModule) return ((TypeScriptModule)fileOrModule).getExternalModuleText();
    return null;
  }

  /**
   * Finds the import part binding the name, either from the resolve result itself or from the
   * resolved element. An alias maps to its specifier, while a default binding or specifier is used
   * directly. The file or module it imports from is then looked up.
   */
  @Nullable
  private static PsiElement getFileOrModuleFromImport(@NotNull JSResolveResult jsResolveResult) {
    ES6ImportExportDeclarationPart importDeclarationPart = jsResolveResult.getES6Import();
    if (importDeclarationPart == null) {
      PsiElement element = jsResolveResult.getElement();
      if (element instanceof ES6ImportSpecifierAlias) {
        importDeclarationPart = ((ES6ImportSpecifierAlias)element).findSpecifierElement();
      }
      else if (element instanceof ES6ImportedExportedDefaultBinding || element instanceof ES6ImportSpecifier) {
        importDeclarationPart = ((ES6ImportExportDeclarationPart)element);
      }
    }
    if (importDeclarationPart != null) {
      return getFileOrModuleFromDeclaration(importDeclarationPart.getDeclaration());
    }
    return null;
  }

  @Nullable
  private static PsiElement getFileOrModuleFromDeclaration(@Nullable ES6ImportExportDeclaration declaration) {
    if (declaration == null) return null;
    ES6FromClause fromClause = declaration.getFromClause();
    if (fromClause == null) return null;
    Collection<PsiElement> elements = fromClause.resolveReferencedElements();
    // Augmentation modules are ignored, and exactly one remaining target is required. If a from
    // clause resolves to two files, for example, the result is null and no import is recorded.
    Collection<PsiElement> fileCandidates = elements.stream().filter(el -> !TypeScriptPsiUtil.isAugmentationModule(el)).collect(Collectors.toSet());
    if (fileCandidates.size() != 1) return null;
    PsiElement fileCandidate = ContainerUtil.getFirstItem(fileCandidates);
    // Only a file or an external module counts as an import source.
    return fileCandidate instanceof PsiFile || ES6PsiUtil.isExternalModule(fileCandidate) ? fileCandidate : null;
  }

  /**
   * Accepts either a single data object or a list of them under the custom flavor. Read failures
   * are swallowed and fall back to the superclass result.
   */
  @NotNull
  @Override
  public List<ES6ImportsTransferableData> extractTransferableData(final Transferable content) {
    if (!content.isDataFlavorSupported(ES6_IMPORTS_FLAVOR)) return ContainerUtil.emptyList();
    try {
      final Object data = content.getTransferData(ES6_IMPORTS_FLAVOR);
      if (data instanceof ES6ImportsTransferableData) {
        return Collections.singletonList(((ES6ImportsTransferableData)data));
      }
      if (data instanceof List) {
        @SuppressWarnings("unchecked")
        List<ES6ImportsTransferableData> dataList = ((List<ES6ImportsTransferableData>)data);
        return dataList;
      }
    }
    catch (Exception ignore) {
    }
    return super.extractTransferableData(content);
  }

  @Override
  public void processTransferableData(final Project project, final Editor editor, final RangeMarker bounds, int caretOffset,
                                      Ref<Boolean> indented, final List<ES6ImportsTransferableData> values) {
    // Resolution needs indices, so nothing is added during dumb mode.
    if (DumbService.getInstance(project).isDumb()) return;
    Document document = editor.getDocument();
    PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);

    if (!checkFile(file)) return;
    // The pasted text must be committed to the PSI before the context check and local resolution can see it.
    PsiDocumentManager.getInstance(project).commitAllDocuments();
    // Pasting into a string literal, template string or comment adds no imports; the context is
    // taken at the start of the pasted range, in a literal or comment that begins before it, not one
    // that the pasted text itself begins with.
    PsiElement context = getContextElementOrFile(file, bounds.getStartOffset());
    if (isStringLiteralOrCommentContext(context) && context.getTextRange().getStartOffset() < bounds.getStartOffset()) return;

    final PsiManager manager = file.getManager();
    // Resolve scope of the pasted-into file; target files outside it get no import.
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(file);

    for (ES6ImportsTransferableData value : values) {
      List<ImportedElement> elements = value.getImportedElements();

      for (ImportedElement element : elements) {
        String fileOrModuleName = element.myPath;
        CreateImportExportInfo createInfo = element.myInfo;

        String exportedName = createInfo.getExportedName();
        String importedName = createInfo.getImportedName();

        // Each missing name falls back to the other, so both end up the same. For an import with
        // exported "a" and imported null, both become "a". For import {a as b}, they stay "a" and
        // "b".
        String actualExportedName = (String)ObjectUtils.coalesce(exportedName, importedName);
        String actualImportedName = (String)ObjectUtils.coalesce(importedName, exportedName);

        // Both names are null only when the info carries no name, and then there is nothing to
        // import.
        if (actualExportedName == null) continue;
        // If the name already resolves locally, through its own declaration or an existing import,
        // no import is added.
        final List<PsiElement> results = JSStubBasedPsiTreeUtil.resolveLocallyWithMergedResults(actualImportedName, file);
        if (results.size() > 0) continue;

        // External module entries carry a module name rather than a path, so the executor adds or
        // reuses an import by that name.
        if (element.myExternalModule) {
          ES6AddImportExecutor executor = new ES6AddImportExecutor(editor, file);
          executor.createImportOrUseExisting(actualImportedName, exportedName,
                                             null,
                                             fileOrModuleName,
                                             createInfo.getImportType(), false);
        }
        else {
          // The stored path is looked up in the pasted-into file's file system; a missing or
          // out-of-scope file is skipped.
          final VirtualFile candidateFile = file.getVirtualFile().getFileSystem().findFileByPath(fileOrModuleName);
          if (candidateFile == null || !scope.accept(candidateFile)) continue;

          final PsiFile targetFile = manager.findFile(candidateFile);
          // A file never imports itself, for example when code is pasted back into the file it
          // came from.
          if (targetFile == null || targetFile.equals(file)) continue;
          // Inserting the import changes the PSI, so it runs inside a write action.
          WriteAction.run(() -> ES6ImportPsiUtil.insertJSImport(file, createInfo, targetFile, editor));
        }
      }
    }
  }

  /**
   * Clipboard payload for the import list. It tracks no offsets: getOffsetCount is 0 and both
   * offset methods return the index unchanged, so the platform's offset bookkeeping skips it.
   */
  @SuppressWarnings("SerializableHasSerializationMethods")
  public static class ES6ImportsTransferableData implements TextBlockTransferableData {
    @NotNull
    private final ArrayList<ImportedElement> myList;

    public ES6ImportsTransferableData(@NotNull ArrayList<ImportedElement> list) {
      myList = list;
    }

    @NotNull
    public List<ImportedElement> getImportedElements() {
      return myList;
    }

    @Override
    public DataFlavor getFlavor() {
      return ES6_IMPORTS_FLAVOR;
    }

    @Override
    public int getOffsetCount() {
      return 0;
    }

    @Override
    public int getOffsets(int[] offsets, int index) {
      return index;
    }

    @Override
    public int setOffsets(int[] offsets, int index) {
      return index;
    }
  }

  /**
   * One import to recreate. It holds a file path, or a module name when myExternalModule is true,
   * plus the names and import type. It must be serializable to travel through the clipboard.
   */
  public static class ImportedElement implements Serializable {
    @NotNull
    private final String myPath;
    @NotNull
    private final CreateImportExportInfo myInfo;
    private final boolean myExternalModule;

    public ImportedElement(@NotNull String filePath, @NotNull CreateImportExportInfo info, boolean isExternalModule) {
      myPath = filePath;
      myInfo = info;
      myExternalModule = isExternalModule;
    }

    /**
     * Equality covers all three fields, which is what lets collectTransferableData merge duplicate
     * references in its map.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ImportedElement element = (ImportedElement)o;
      return myExternalModule == element.myExternalModule &&
             Objects.equals(myPath, element.myPath) &&
             Objects.equals(myInfo, element.myInfo);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myPath, myInfo, myExternalModule);
    }
  }

  /**
   * True when the element, or any ancestor, is a literal expression, a template string or a
   * comment. A null context gives false.
   */
  public static boolean isStringLiteralOrCommentContext(@Nullable PsiElement context) {
    if (context == null) return false;
    return PsiTreeUtil
             .getNonStrictParentOfType(context,
                                       JSLiteralExpressionImpl.class, JSStringTemplateExpression.class, PsiComment.class) != null;
  }

  /**
   * Leaf tokens are replaced by their parent, so a string token maps to its literal expression.
   * When no element exists at the offset, such as past the end of the text, the file itself is
   * returned.
   */
  @Nullable
  public static PsiElement getContextElementOrFile(@NotNull PsiFile file, int offset) {
    PsiElement element = file.findElementAt(offset);
    if (element == null) return file;
    if (element instanceof LeafPsiElement) {
      element = element.getParent();
    }
    return element;
  }
}
