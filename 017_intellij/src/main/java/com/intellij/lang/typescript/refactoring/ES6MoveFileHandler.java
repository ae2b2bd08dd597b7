/*
 * Keeps the file references inside a moved JavaScript or TypeScript file pointing at the same
 * targets. Before the move, findUsages encodes every file reference in the file, records each
 * target as a VirtualFile, and tags the file with a copyable marker. It returns one usage that
 * holds that map. After the move, retargetUsages treats a file that has lost the marker as
 * recreated, and decodes its references again from the saved targets. updateMovedFile then decodes
 * the references inside comments of TypeScript files that declare referenced paths.
 */
package com.intellij.lang.typescript.refactoring;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceHelper;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.move.FileReferenceContextUtil;
import com.intellij.refactoring.move.moveFilesOrDirectories.MoveFileHandler;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.NullableFunction;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6MoveFileHandler extends MoveFileHandler {
  /**
   * Set by findUsages and cleared by retargetUsages. Finding it still on the element after the
   * move is the only sign that the encoded references need no restoring.
   */
  private static final Key<Boolean> MARKER = Key.create("marker.not.invalidated");
  private static final Logger LOG = Logger.getInstance(ES6MoveFileHandler.class);

  @Override
  public boolean canProcessElement(PsiFile element) {
    // Only JS files whose dialect supports import declarations get this handler.
    return element instanceof JSFile && DialectDetector.hasFeature(element, JSLanguageFeature.IMPORT_DECLARATIONS);
  }

  @Override
  public void prepareMovedFile(PsiFile file, PsiDirectory moveDestination, Map<PsiElement, PsiElement> oldToNewMap) {
    // do nothing
  }

  @Nullable
  @Override
  public List<UsageInfo> findUsages(PsiFile psiFile,
                                    PsiDirectory newParent,
                                    boolean searchInComments,
                                    boolean searchInNonJavaFiles) {
    if (!(psiFile instanceof JSFile)) return null;
    final Map<String, PsiFileSystemItem> encodeInfo = FileReferenceContextUtil.encodeFileReferences(psiFile);
    // If the file has no file references, no usage is returned and no marker is set, so
    // retargetUsages has nothing to do for it.
    if (encodeInfo.size() == 0) return null;
    // mark file to find when it is invalidated after file move
    psiFile.putCopyableUserData(MARKER, true);

    // Keys are the encoded reference strings. Targets are stored as VirtualFiles so that
    // retargetUsages can resolve them again through the PsiManager. Items without a virtual file
    // are dropped by convertMap.
    final Map<String, VirtualFile> resultMap =
      convertMap(encodeInfo, psiFileSystemItem -> psiFileSystemItem.getVirtualFile());

    return Collections.<UsageInfo>singletonList(new RestoreReferencesUsage(psiFile, resultMap));
  }

  @Override
  public void retargetUsages(List<UsageInfo> usageInfos, Map<PsiElement, PsiElement> oldToNewMap) {
    for (UsageInfo usageInfo : usageInfos) {
      if (!(usageInfo instanceof RestoreReferencesUsage)) continue;

      final PsiElement element = usageInfo.getElement();
      // An element that is gone or invalid cannot be decoded, so its references are left as they
      // are.
      if (element == null || !element.isValid()) continue;

      final Boolean value = element.getCopyableUserData(MARKER);
      // The marker is removed whether or not restoring follows, so no marker stays on the file
      // after the refactoring.
      if (value != null) {
        element.putCopyableUserData(MARKER, null);
      }

      // the marker survived, so the element was not invalidated by the move
      if (Boolean.TRUE.equals(value)) continue;

      // The same message is logged at error level in unit-test mode and as a warning otherwise.
      // The references are restored in both cases.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        LOG.error(getErrorMessage(element));
      }
      else {
        LOG.warn(getErrorMessage(element));
      }

      final PsiManager psiManager = element.getManager();
      final Map<String, VirtualFile> refs = ((RestoreReferencesUsage)usageInfo).myRefs;
      // Rebuilds the PSI map from the saved VirtualFiles. A file that can no longer be found is
      // left out, so its reference stays undecoded.
      final Map<String, PsiFileSystemItem> theMap =
        convertMap(refs, o -> FileReferenceHelper.getPsiFileSystemItem(psiManager, o));
      // Decodes over the element's whole text range, so every reference encoded in findUsages is
      // covered.
      FileReferenceContextUtil.decodeFileReferences(element, theMap, element.getTextRange());
    }
  }

  @Override
  public void updateMovedFile(PsiFile file) throws IncorrectOperationException {
    // Only TypeScript files with at least one referenced path are handled. Every comment in them
    // is decoded, because that is where such path references are written.
    if (DialectDetector.isTypeScript(file) && file instanceof JSFile && ((JSFile)file).getReferencedPaths().size() > 0) {
      // typescript reference path
      for (PsiComment comment : PsiTreeUtil.findChildrenOfType(file, PsiComment.class)) {
        FileReferenceContextUtil.decodeFileReferences(comment);
      }
    }
  }

  /**
   * The usage carries the encoded-reference-to-VirtualFile map from findUsages to retargetUsages.
   */
  static final class RestoreReferencesUsage extends UsageInfo {
    private final Map<String, VirtualFile> myRefs;

    RestoreReferencesUsage(@NotNull PsiElement element, Map<String, VirtualFile> refs) {
      super(element);
      myRefs = refs;
    }
  }

  /**
   * Falls back to "unknown" when the element has no containing file.
   */
  @NotNull
  private static String getErrorMessage(@NotNull PsiElement element) {
    final PsiFile file = element.getContainingFile();
    final String myCauseNothing = "Psi file was invalidated after move file: '" + (file != null ? file.getVirtualFile().getPath() : "unknown") + "'. All file references will be lost";
    return myCauseNothing;
  }

  /**
   * Applies func to each value and keeps the original key. Any entry whose result is null is
   * dropped. For example, with {"a"→x, "b"→y} and func(y) == null, the result is {"a"→func(x)}. An
   * empty input gives an empty map.
   */
  @NotNull
  private static <Old, New> Map<String, New> convertMap(@NotNull final Map<String, Old> map,
                                                             @NotNull final NullableFunction<Old, New> func) {
    final Map<String, New> result = ContainerUtil.newTroveMap();
    for (Map.Entry<String, Old> entry : map.entrySet()) {
      final Old value = entry.getValue();
      final String key = entry.getKey();
      final New newValue = func.fun(value);
      if (newValue != null) {
        result.put(key, newValue);
      }
    }
    return result;
  }
}
