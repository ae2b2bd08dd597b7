/*
 * Gives the IDE helpers for npm package.json files: recognizing one as a PSI or virtual file,
 * classifying its properties, walking up directories to visit package.json files, caching parsed
 * PackageJsonData, creating a new file from a template, testing a semver range against a major
 * version, and guessing a dependency's binary name. The upward walks visit the nearest
 * package.json first and stop as soon as the processor returns false. The project-scoped walk also
 * stops once it leaves project content roots. Parsed data is kept on the VirtualFile under a
 * user-data key and reused until the file's or its cached document's modification stamp changes.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.ide.actions.CreateFileFromTemplateAction;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageJsonUtil {
  public static final String FILE_NAME = "package.json";
  public static final String NODE_MODULES = "node_modules";

  public static final String DEPENDENCIES = "dependencies";
  public static final String DEV_DEPENDENCIES = "devDependencies";

  /**
   * Per-file cache slot holding parsed data together with the two stamps it was computed from;
   * read and written only by getOrCreateData.
   */
  private static final Key<CachedPackageJsonData> CACHED_PACKAGE_JSON_DATA_KEY = Key.create("js.cached.package-json.data");
  private static final String TEMPLATE_NAME = FILE_NAME;
  /**
   * Names of the top-level sections whose object values list dependencies, used to recognize both
   * section properties and the entries inside them; both spellings "bundledDependencies" and
   * "bundleDependencies" are included.
   */
  private static final List<String> DEPENDENCIES_KEY =
    ContainerUtil.newArrayList(DEPENDENCIES, DEV_DEPENDENCIES, "optionalDependencies", "peerDependencies", "bundledDependencies",
                               "bundleDependencies");

  private PackageJsonUtil() {
  }

  public static boolean isInsidePackageJsonFile(@NotNull final PsiElement element) {
    return getContainingPackageJsonFile(element) != null;
  }

  @Nullable
  public static JsonFile getContainingPackageJsonFile(@NotNull final PsiElement element) {
    final PsiFile file = element.getContainingFile();
    return isPackageJsonFile(file) ? (JsonFile)file : null;
  }

  @Contract("null -> false")
  public static boolean isPackageJsonFile(@Nullable final PsiFile file) {
    // Requires both the JSON PSI type and the exact, case-sensitive name "package.json".
    return file instanceof JsonFile && FILE_NAME.equals(file.getName());
  }

  @Contract("null -> false")
  public static boolean isPackageJsonFile(@Nullable final VirtualFile file) {
    // Unlike the PSI variant, this checks only the name and that the file is not a directory, not
    // the file type.
    return file != null && !file.isDirectory() && StringUtil.equals(FILE_NAME, file.getNameSequence());
  }

  public static boolean isTopLevelProperty(@NotNull final JsonProperty property) {
    final PsiElement parent = property.getParent();
    // A top-level property's parent is the root JsonObject, whose parent is the JsonFile; a nested
    // property's object sits inside another property instead.
    return parent != null && parent.getParent() instanceof JsonFile;
  }

  @Nullable
  public static JsonProperty findContainingProperty(@NotNull final PsiElement element) {
    // The search is not strict, so a JsonProperty passed in is returned as is.
    return isInsidePackageJsonFile(element)
           ? PsiTreeUtil.getParentOfType(element, JsonProperty.class, false) : null;
  }

  @Nullable
  public static JsonProperty findContainingTopLevelProperty(@Nullable final PsiElement element) {
    if (element != null && isInsidePackageJsonFile(element)) {
      JsonProperty property = PsiTreeUtil.getParentOfType(element, JsonProperty.class, false);
      // Climbs strictly above the current property until one directly under the root object is
      // found; yields null when the element is outside any property.
      while (property != null && !isTopLevelProperty(property)) {
        property = PsiTreeUtil.getParentOfType(property, JsonProperty.class, true);
      }
      return property;
    }
    return null;
  }

  public static boolean isPackageDependencyProperty(@NotNull final JsonProperty property) {
    // Matches an entry such as "lodash": "^4.0.0" inside a section like "dependencies"; the
    // section must itself be top-level, so the same shape nested deeper does not count.
    final JsonObject obj = ObjectUtils.tryCast(property.getParent(), JsonObject.class);
    if (obj != null) {
      final JsonProperty p = ObjectUtils.tryCast(obj.getParent(), JsonProperty.class);
      return p != null && DEPENDENCIES_KEY.contains(p.getName()) &&
             isTopLevelProperty(p);
    }
    return false;
  }

  public static boolean isPackageDependenciesProperty(@Nullable final JsonProperty property) {
    // Checks the name only, not the position, so a nested property named "dependencies" also
    // returns true.
    return property != null && DEPENDENCIES_KEY.contains(property.getName());
  }

  public static void processUpPackageJsonFiles(@NotNull final Project project,
                                               @NotNull final VirtualFile fileOrDir,
                                               @NotNull final Processor<? super VirtualFile> processor) {
    ReadAction.run(() -> {
      // A disposed project has no usable file index, so nothing is visited.
      if (project.isDisposed()) {
        return;
      }

      final ProjectFileIndex projectFileIndex = ProjectFileIndex.getInstance(project);
      VirtualFile dir = fileOrDir.isDirectory() ? fileOrDir : fileOrDir.getParent();
      if (dir == null) {
        return;
      }
      // When the start directory is outside every content root, root is null and the loop never
      // runs.
      VirtualFile root = projectFileIndex.getContentRootForFile(dir, false);
      while (dir != null && root != null) {
        final VirtualFile packageJson = findChildPackageJsonFile(dir);
        if (packageJson != null) {
          boolean goOn = processor.process(packageJson);
          if (!goOn) {
            return;
          }
        }

        // leaving a content root: continue only if the parent lies in another content root
        if (dir.equals(root)) {
          dir = dir.getParent();
          if (dir == null) {
            return;
          }
          // After reaching its content root, the walk moves to the parent and looks up that
          // parent's root; a null root (parent outside project content) ends the loop, while an
          // enclosing content root lets it continue.
          root = projectFileIndex.getContentRootForFile(dir, false);
        }
        else {
          dir = dir.getParent();
        }
      }
    });
  }

  @Nullable
  public static VirtualFile findUpPackageJson(@NotNull final VirtualFile fileOrDir) {
    final Ref<VirtualFile> packageJsonRef = Ref.create();
    // The processor returns false on the first hit, so only the nearest package.json is kept; the
    // result is null if none exists up to the file system root.
    processUpPackageJsonFilesInAllScope(fileOrDir, file -> {
      packageJsonRef.set(file);
      return false;
    });
    return packageJsonRef.get();
  }

  public static void processUpPackageJsonFilesInAllScope(@NotNull final VirtualFile fileOrDir,
                                                         @NotNull final Processor<? super VirtualFile> processor) {
    ReadAction.run(() -> {
      VirtualFile dir = fileOrDir.isDirectory() ? fileOrDir : fileOrDir.getParent();
      if (dir == null) {
        return;
      }

      // Unlike processUpPackageJsonFiles, this walk ignores content roots and only ends at the
      // file system root or when the processor returns false.
      while (dir != null) {
        final VirtualFile packageJson = findChildPackageJsonFile(dir);
        if (packageJson != null) {
          boolean goOn = processor.process(packageJson);
          if (!goOn) {
            return;
          }
        }
        dir = dir.getParent();
      }
    });
  }

  @NotNull
  public static List<JsonProperty> listAllPackageProperties(@NotNull final JsonFile file) {
    // Collects the entries of every dependency section in file order; a section whose value is not
    // an object is skipped, and a non-object top-level value yields an empty list.
    final JsonObject obj = ObjectUtils.tryCast(file.getTopLevelValue(), JsonObject.class);
    final List<JsonProperty> result = new ArrayList<>();
    if (obj != null) {
      for (JsonProperty p : obj.getPropertyList()) {
        if (DEPENDENCIES_KEY.contains(p.getName())) {
          final JsonObject dependencies = ObjectUtils.tryCast(p.getValue(), JsonObject.class);
          if (dependencies != null) {
            result.addAll(dependencies.getPropertyList());
          }
        }
      }
    }
    return result;
  }

  @NotNull
  public static PackageJsonData getOrCreateData(@NotNull final VirtualFile packageJson) {
    return getOrCreateData(packageJson, false);
  }

  @NotNull
  public static PackageJsonData getOrCreateData(@NotNull final VirtualFile packageJson, boolean refresh) {
    if (refresh) {
      // The file is marked dirty and refreshed before its stamp is read, so a change on disk can
      // surface as a new modification stamp; the refresh is neither recursive nor reloads
      // children.
      VfsUtil.markDirtyAndRefresh(ApplicationManager.getApplication().isUnitTestMode() ||
                                  ApplicationManager.getApplication().isReadAccessAllowed(),
                                  false, false, packageJson);
    }
    Document document = FileDocumentManager.getInstance().getCachedDocument(packageJson);
    CachedPackageJsonData cachedData = CACHED_PACKAGE_JSON_DATA_KEY.get(packageJson);
    // -1 stands for no cached document, so a document being loaded or released later also changes
    // this value and forces a re-parse.
    long documentModificationStamp = document != null ? document.getModificationStamp() : -1;
    // re-parse when either the file or its unsaved document has changed since caching
    if (cachedData == null ||
        cachedData.getFileModificationStamp() != packageJson.getModificationStamp() ||
        cachedData.getDocumentModificationStamp() != documentModificationStamp) {
      PackageJsonData newData = PackageJsonData.parse(packageJson, document);
      cachedData = new CachedPackageJsonData(newData, packageJson.getModificationStamp(), documentModificationStamp);
      // Overwrites any stale entry stored on the VirtualFile.
      CACHED_PACKAGE_JSON_DATA_KEY.set(packageJson, cachedData);
    }

    return cachedData.getData();
  }

  @Nullable
  public static PsiFile createPackageJson(@NotNull final PsiDirectory psiDir, final boolean openFile) {
    // Uses the internal "package.json" template; the defaults supply the directory name as "name"
    // and "1.0.0" as "version".
    FileTemplate template = FileTemplateManager.getInstance(psiDir.getProject()).getInternalTemplate(TEMPLATE_NAME);

    final Map<String, String> defaultValues = ContainerUtil.newHashMap(
      Pair.create("name", psiDir.getName()),
      Pair.create("version", "1.0.0"));

    if (!openFile) {
      // no editor to fill in live template variables, so substitute the defaults directly
      String text = template.getText();
      for (Map.Entry<String, String> e : defaultValues.entrySet()) {
        // Replaces escaped placeholders such as #[[$name$]]# with their default value, e.g. a
        // directory "app" yields the name "app".
        text = text.replace("#[[$" + e.getKey() + "$]]#", e.getValue());
      }
      // The template is cloned before setText so the registered template's text stays unchanged.
      template = template.clone();
      // The END marker is removed because without an editor there is no caret to place.
      template.setText(text.replace("#[[$END$]]#", ""));
    }

    // Live template mode is on only when the file will be opened, so the variables can be filled
    // in interactively there.
    template.setLiveTemplateEnabled(openFile);
    PsiFile file = CreateFileFromTemplateAction.createFileFromTemplate(TEMPLATE_NAME, template, psiDir, null, openFile, defaultValues);
    if (openFile && file != null) {
      VirtualFile virtualFile = file.getVirtualFile();
      if (virtualFile != null) {
        FileEditorManager.getInstance(file.getProject()).openFile(virtualFile, true);
      }
    }
    return file;
  }

  @Nullable
  public static PackageJsonData getTopLevelPackageJsonData(@NotNull final Project project) {
    // Only a package.json directly in the project base dir is considered; default, base-dir-less
    // or disposed projects yield null.
    if (project.isDefault() || project.getBaseDir() == null || project.isDisposed()) {
      return null;
    }
    final VirtualFile packageJson = project.getBaseDir().findChild(FILE_NAME);
    return packageJson == null ? null : getOrCreateData(packageJson);
  }

  public static ThreeState isVersionGreaterOrEqualMajor(@NotNull final String versionText, final int major) {
    // "latest" is treated as reaching any major.
    if ("latest".equals(versionText)) {
      return ThreeState.YES;
    }

    // hyphen range "a - b": only the upper bound is checked
    String[] tokens = versionText.split("\\s-\\s");
    if (tokens.length == 2) {
      // Example: "1.2.0 - 3.x" with major 2 checks "3.x" and gives YES since 3 >= 2; "1.0 - 1.5"
      // gives NO; an endpoint starting with x, X or * gives YES.
      String endPoint = tokens[1];
      endPoint = StringUtil.trimStart(endPoint, "v");
      if (!endPoint.isEmpty() && isAny(endPoint.charAt(0))) {
        return ThreeState.YES;
      }
      int minor = getMajorVersion(endPoint);
      if (minor >= 0) {
        return minor >= major ? ThreeState.YES : ThreeState.NO;
      }
      // An endpoint whose major is not an integer, e.g. "abc", gives UNSURE.
      return ThreeState.UNSURE;
    }

    // split into (comparator prefix, version) pairs
    List<Pair<String, String>> list = new ArrayList<>();
    StringBuilder versionText1 = new StringBuilder();
    StringBuilder prefix = new StringBuilder();
    for (int i = 0; i < versionText.length(); i++) {
      char c = versionText.charAt(i);
      // Digits, dots, wildcards and 'v' form a version; any other char goes to the prefix of the
      // next version, e.g. ">=1.2 <3" becomes (">=", "1.2") and (" <", "3").
      if (Character.isDigit(c) || '.' == c || '*' == c || 'v' == c || 'x' == c || 'X' == c) {
        versionText1.append(c);
      }
      else {
        if (versionText1.length() > 0) {
          list.add(Pair.create(prefix.toString(), versionText1.toString()));
          versionText1.setLength(0);
          prefix.setLength(0);
        }
        prefix.append(c);
      }
    }
    if (versionText1.length() > 0) {
      list.add(Pair.create(prefix.toString(), versionText1.toString()));
    }

    // Happens when the text has no version chars at all, e.g. "^" alone or an empty string.
    if (list.isEmpty()) {
      return ThreeState.UNSURE;
    }

    boolean greaterOrEqual = false;
    boolean lessOrEqual = false;

    for (Pair<String, String> pair : list) {
      String vt = pair.getSecond();
      vt = StringUtil.trimStart(vt, "v");
      String pref = pair.getFirst();
      // A prefix holding any char besides whitespace, <, >, =, ~, ^ or | makes the whole answer
      // UNSURE, e.g. "a1".
      if (!isPrefixValid(pref)) {
        return ThreeState.UNSURE;
      }
      // A lone "v" trims to empty and is skipped.
      if (vt.isEmpty()) {
        continue;
      }

      // A wildcard version like "*" or "x.x" allows any major, so it counts as reaching the
      // target.
      if (isAny(vt.charAt(0))) {
        lessOrEqual = true;
        continue;
      }

      // Holds the major despite its name, e.g. "2.3.1" gives 2; text like "1x" gives -1 and the
      // pair is ignored.
      int minor = getMajorVersion(vt);
      if (minor >= 0) {
        if (minor >= major) {
          if (minor == major) {
            char comp = getVersionComparator(pref);
            // Exactly the target major under a strict "<", e.g. "<2.0.0" with major 2, excludes
            // every version of that major, so the answer is NO at once; "<=2" falls through to
            // YES.
            if (comp == '<' && !pref.trim().endsWith("=")) {
              return ThreeState.NO;
            }
          }
          lessOrEqual = true;
        }
        else {
          // A lower major still counts under a ">" comparator, e.g. ">=1.0" with major 2, since
          // the range is open upward; "^1.0" or "1.0" does not.
          char comp = getVersionComparator(pref);
          if (comp == '>') {
            greaterOrEqual = true;
          }
        }
      }
    }

    // Example: "^1.2.3" with major 2 leaves both flags false and gives NO, while "^2.0.0" gives
    // YES.
    return greaterOrEqual || lessOrEqual ? ThreeState.YES : ThreeState.NO;
  }

  private static int getMajorVersion(@NotNull final String minor) {
    int i = minor.indexOf(".");
    // Parses the text before the first dot, -1 when it is not an integer, e.g. "10.1" gives 10 and
    // "v1" gives -1, which is why callers trim 'v' first.
    return i < 0 ? StringUtil.parseInt(minor, -1) : StringUtil.parseInt(minor.substring(0, i), -1);
  }

  private static boolean isPrefixValid(@NotNull final String prefix) {
    if (prefix.isEmpty()) {
      return true;
    }
    for (int i = 0; i < prefix.length(); i++) {
      char c = prefix.charAt(i);
      // '|' is allowed so "||" alternatives between versions remain readable; letters and '-' are
      // not.
      if (!Character.isWhitespace(c) && c != '<' && c != '>' && c != '=' && c != '~' && c != '^' && c != '|') {
        return false;
      }
    }
    return true;
  }

  private static boolean isAny(final char c) {
    return c == '*' || c == 'x' || c == 'X';
  }

  // last non-whitespace comparator char; for ">=" / "<=" returns the char before '='
  private static char getVersionComparator(@NotNull final String prefix) {
    for (int i = prefix.length() - 1; i >= 0; i--) {
      char c = prefix.charAt(i);
      if (Character.isWhitespace(c)) {
        continue;
      }
      if (c == '=' && i > 0) {
        // Examples: ">=" gives '>', " <" gives '<', "=" alone gives '='; an empty or all-blank
        // prefix gives ' '.
        return prefix.charAt(i - 1);
      }
      return c;
    }
    return ' ';
  }

  @Contract("null -> null")
  @Nullable
  public static VirtualFile findChildPackageJsonFile(@Nullable final VirtualFile dir) {
    final VirtualFile child = dir != null ? dir.findChild(PackageJsonUtil.FILE_NAME) : null;
    // The child must exist, be valid and be a regular file; a directory named package.json is
    // rejected.
    if (child != null && child.isValid() && !child.isDirectory()) {
      return child;
    }
    return null;
  }

  /** As the two-argument form, for an installed package: its own package.json and name. */
  @NotNull
  public static String guessDefaultBinaryNameOfDependency(@NotNull com.intellij.javascript.nodejs.util.NodePackage dependency) {
    // If the package path is not found on the local file system, dir is null and the guess relies
    // on the name alone.
    VirtualFile dir = com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(dependency.getSystemIndependentPath());
    return guessDefaultBinaryNameOfDependency(findChildPackageJsonFile(dir), dependency.getName());
  }

  /**
   * Prefers a candidate name that the dependency actually declares as a binary. Otherwise it uses
   * the only declared binary. Failing that, it uses the first candidate, which is the package name
   * itself (for a scoped package "@scope/name": "name", then "scope-name").
   */
  @NotNull
  public static String guessDefaultBinaryNameOfDependency(@Nullable VirtualFile dependencyPackageJson,
                                                          @NotNull String dependencyName) {
    final List<String> declaredBinaryNames = dependencyPackageJson == null
                                             ? java.util.Collections.emptyList()
                                             : ContainerUtil.filter(PackageJsonData.getOrCreate(dependencyPackageJson)
                                                                      .getBinaryNameToPathMap().keySet(), java.util.Objects::nonNull);
    final String scope = com.intellij.javascript.nodejs.NodeModuleSearchUtil.getScopeByPackageName(dependencyName);
    final List<String> candidateBinaryNames = scope == null
                                              ? java.util.Collections.singletonList(dependencyName)
                                              : List.of(dependencyName.substring(scope.length() + 1),
                                                        scope.substring(1) + '-' + dependencyName.substring(scope.length() + 1));
    for (String candidateBinaryName : candidateBinaryNames) {
      if (declaredBinaryNames.contains(candidateBinaryName)) {
        return candidateBinaryName;
      }
    }
    // With several declared binaries and no candidate among them, the package-derived name wins.
    return declaredBinaryNames.size() == 1 ? declaredBinaryNames.get(0) : candidateBinaryNames.get(0);
  }

  /**
   * Immutable snapshot pairing parsed data with the file stamp and document stamp (-1 if none) it
   * was built from.
   */
  private static class CachedPackageJsonData {
    private final PackageJsonData myData;
    private final long myFileModificationStamp;
    private final long myDocumentModificationStamp;

    CachedPackageJsonData(@NotNull PackageJsonData data, long fileModificationStamp, long documentModificationStamp) {
      myData = data;
      myFileModificationStamp = fileModificationStamp;
      myDocumentModificationStamp = documentModificationStamp;
    }

    @NotNull
    public PackageJsonData getData() {
      return myData;
    }

    public long getFileModificationStamp() {
      return myFileModificationStamp;
    }

    public long getDocumentModificationStamp() {
      return myDocumentModificationStamp;
    }

    @Override
    public String toString() {
      return "data=" + myData + ", fileModificationStamp=" + myFileModificationStamp + ", documentModificationStamp=" +
             myDocumentModificationStamp;
    }
  }

  /** The first non-null answer of processor over the package.json files from fileOrDir upwards, or null. */
  @Nullable
  public static <T> T processUpPackageJsonFilesAndFindFirst(@NotNull Project project, @NotNull VirtualFile fileOrDir,
                                                            @NotNull java.util.function.Function<? super VirtualFile, ? extends T> processor) {
    Ref<T> result = Ref.create();
    processUpPackageJsonFiles(project, fileOrDir, packageJson -> {
      result.set(processor.apply(packageJson));
      // Returning isNull keeps the walk going while the function yields null and stops at the
      // first non-null; the result is null if nothing matches or the project is disposed.
      return result.isNull();
    });
    return result.get();
  }
}
