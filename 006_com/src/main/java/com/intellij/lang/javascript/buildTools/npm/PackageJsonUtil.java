/*
 * Static helpers for package.json files: they recognise such files and their dependency properties
 * in the JSON PSI tree, find package.json files by walking up from a file or directory, keep
 * parsed PackageJsonData cached on the VirtualFile, create a new package.json from a template, and
 * judge whether a version range text allows a given major version. The PSI checks build on
 * isPackageJsonFile and isTopLevelProperty. Both upward searches use findChildPackageJsonFile.
 * getOrCreateData stores a CachedPackageJsonData under a user-data key and re-parses when the
 * file's or the loaded document's modification stamp changes.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.ide.actions.CreateFileFromTemplateAction;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageJsonUtil {
  public static final String FILE_NAME = "package.json";
  public static final String DEPENDENCIES = "dependencies";
  public static final String DEV_DEPENDENCIES = "devDependencies";
  /**
   * User-data key under which getOrCreateData stores the parsed data together with the two stamps
   * it was parsed at.
   */
  private static final Key<CachedPackageJsonData> CACHED_PACKAGE_JSON_DATA_KEY = Key.create("js.cached.package-json.data");
  private static final String TEMPLATE_NAME = "package.json";
  /**
   * Top-level section names whose object values list dependencies; both section-name checks and
   * the listing of dependency entries test membership in this list.
   */
  private static final List<String> DEPENDENCIES_KEY = ContainerUtil.newArrayList(DEPENDENCIES, DEV_DEPENDENCIES, "optionalDependencies",
                                                                    "peerDependencies", "bundledDependencies", "bundleDependencies");

  private PackageJsonUtil() {
  }

  public static boolean isInsidePackageJsonFile(@NotNull PsiElement element) {
    return getContainingPackageJsonFile(element) != null;
  }

  @Nullable
  public static JsonFile getContainingPackageJsonFile(@NotNull PsiElement element) {
    final PsiFile file = element.getContainingFile();
    // Only the type and the exact name are checked, so a package.json in any directory qualifies.
    return isPackageJsonFile(file) ? (JsonFile)file : null;
  }

  @Contract("null -> false")
  public static boolean isPackageJsonFile(@Nullable PsiFile file) {
    return file instanceof JsonFile && FILE_NAME.equals(file.getName());
  }

  @Contract("null -> false")
  public static boolean isPackageJsonFile(@Nullable VirtualFile file) {
    // A directory named package.json is rejected here, unlike the PSI overload.
    return file != null && !file.isDirectory() && StringUtil.equals(FILE_NAME, file.getNameSequence());
  }

  @Contract("null -> false")
  public static boolean isPackageJsonFileName(@Nullable CharSequence fileName) {
    return StringUtil.equals(FILE_NAME, fileName);
  }

  public static boolean isTopLevelProperty(@NotNull JsonProperty property) {
    final PsiElement parent = property.getParent();
    // A property is top-level when its parent object is the file's root value, so its grandparent
    // is the JsonFile itself; for a nested property the grandparent is another JsonProperty.
    return parent != null && parent.getParent() instanceof JsonFile;
  }

  @Nullable
  public static JsonProperty findContainingProperty(@NotNull PsiElement element) {
    // Non-strict lookup, so the element itself is returned when it is a JsonProperty.
    return isInsidePackageJsonFile(element) ? PsiTreeUtil.getParentOfType(element, JsonProperty.class, false) : null;
  }

  @Nullable
  public static JsonProperty findContainingTopLevelProperty(@Nullable PsiElement element) {
    if (element != null && isInsidePackageJsonFile(element)) {
      JsonProperty property = PsiTreeUtil.getParentOfType(element, JsonProperty.class, false);
      // Climbs with strict lookups so the same property is not found again; for a caret inside
      // "react": "^16" under "dependencies", it finds "react" first, then climbs to the top-level
      // "dependencies".
      while (property != null && !isTopLevelProperty(property)) {
        property = PsiTreeUtil.getParentOfType(property, JsonProperty.class, true);
      }

      return property;
    }

    return null;
  }

  /**
   * True for an entry inside a top-level dependency section, such as "react" in {"dependencies":
   * {"react": "1.0"}}, but false for the section property itself; the file name is not checked.
   */
  public static boolean isPackageDependencyProperty(@NotNull JsonProperty property) {
    final JsonObject obj = ObjectUtils.tryCast(property.getParent(), JsonObject.class);
    if (obj != null) {
      final JsonProperty dependenciesProperty = ObjectUtils.tryCast(obj.getParent(), JsonProperty.class);
      return dependenciesProperty != null && DEPENDENCIES_KEY.contains(dependenciesProperty.getName()) &&
             isTopLevelProperty(dependenciesProperty);
    }

    return false;
  }

  public static boolean isPackageDependenciesProperty(@Nullable JsonProperty property) {
    // Checks the name only, so a nested property named "dependencies" also matches.
    return property != null && DEPENDENCIES_KEY.contains(property.getName());
  }

  public static void processUpPackageJsonFiles(@NotNull Project project,
                                               @NotNull VirtualFile fileOrDir,
                                               @NotNull Processor<? super VirtualFile> processor) {
    // Directories without a package.json make the callback return true, so the walk goes on;
    // otherwise the processor's result decides whether it continues.
    JSProjectUtil.processDirectoriesUpToContentRoot(project, fileOrDir, directory -> {
      final VirtualFile packageJson = findChildPackageJsonFile(directory);
      return packageJson == null || processor.process(packageJson);
    });
  }

  @Nullable
  public static VirtualFile findUpPackageJson(@NotNull VirtualFile fileOrDir) {
    // The processor returns false on the first hit, so the result is the nearest package.json,
    // starting from the file's own directory.
    final Ref<VirtualFile> ref = Ref.create();
    processUpPackageJsonFilesInAllScope(fileOrDir, file -> {
      ref.set(file);
      return false;
    });

    return ref.get();
  }

  public static void processUpPackageJsonFilesInAllScope(@NotNull VirtualFile fileOrDir, @NotNull Processor<? super VirtualFile> processor) {
    // The whole walk runs in a read action and is not bounded by a content root; it climbs to the
    // file-system root unless the processor stops it.
    ReadAction.run(() -> {
      // A file starts the search in its parent directory; a file without a parent yields no calls
      // at all.
      VirtualFile dir = fileOrDir.isDirectory() ? fileOrDir : fileOrDir.getParent();
      if (dir == null) {
        return;
      }

      while (dir != null) {
        final VirtualFile packageJson = findChildPackageJsonFile(dir);
        if (packageJson != null && !processor.process(packageJson)) {
          return;
        }

        dir = dir.getParent();
      }
    });
  }

  @NotNull
  public static List<JsonProperty> listAllPackageProperties(@NotNull JsonFile file) {
    // Only direct properties of the root object are scanned; a root that is an array or is missing
    // gives an empty list.
    final JsonObject obj = ObjectUtils.tryCast(file.getTopLevelValue(), JsonObject.class);
    List<JsonProperty> result = new ArrayList<>();
    if (obj != null) {
      for (JsonProperty property : obj.getPropertyList()) {
        if (DEPENDENCIES_KEY.contains(property.getName())) {
          JsonObject dependenciesObject = ObjectUtils.tryCast(property.getValue(), JsonObject.class);
          //dependenciesObject == null when the value is not a JSON object
          if (dependenciesObject != null) {
            // Entries from all matching sections are concatenated in file order, and a package
            // named in two sections appears twice.
            result.addAll(dependenciesObject.getPropertyList());
          }
        }
      }
    }
    return result;
  }

  /**
   * Caches data in user data of package.json file
   */
  public static boolean isPackageJsonWithTopLevelProperty(@NotNull VirtualFile packageJson, String property) {
    // Files not named package.json return false before any parsing or caching takes place.
    return isPackageJsonFile(packageJson) && getOrCreateData(packageJson).getTopLevelProperties().contains(property);
  }

  @NotNull
  public static PackageJsonData getOrCreateData(@NotNull VirtualFile packageJson) {
    return getOrCreateData(packageJson, false);
  }

  @NotNull
  public static PackageJsonData getOrCreateData(@NotNull VirtualFile packageJson, boolean refreshVfsIfNeeded) {
    if (refreshVfsIfNeeded) {
      // The refresh is asynchronous in unit-test mode or when read access is allowed, and
      // synchronous otherwise; only in the synchronous case are disk changes certain to be visible
      // to the stamp check below.
      VfsUtil.markDirtyAndRefresh(ApplicationManager.getApplication().isUnitTestMode() || ApplicationManager.getApplication().isReadAccessAllowed(), false, 
                                  false, packageJson);
    }

    final Document document = FileDocumentManager.getInstance().getCachedDocument(packageJson);
    CachedPackageJsonData cached = CACHED_PACKAGE_JSON_DATA_KEY.get(packageJson);
    // -1 stands for no loaded document, so loading or releasing the document also changes the
    // compared stamp and forces a re-parse.
    final long documentModificationStamp = document != null ? document.getModificationStamp() : -1;
    // Either stamp differing triggers a re-parse; an unsaved edit changes the document stamp but
    // not the file stamp, and the data is then parsed again with the document passed in.
    if (cached == null || cached.getFileModificationStamp() != packageJson.getModificationStamp() ||
        cached.getDocumentModificationStamp() != documentModificationStamp) {
      final PackageJsonData data = PackageJsonData.parse(packageJson, document);
      cached = new CachedPackageJsonData(data, packageJson.getModificationStamp(), documentModificationStamp);
      CACHED_PACKAGE_JSON_DATA_KEY.set(packageJson, cached);
    }

    return cached.getData();
  }

  @Nullable
  public static PsiFile createPackageJson(@NotNull PsiDirectory psiDir, boolean isUserRequest) {
    FileTemplate template = FileTemplateManager.getInstance(psiDir.getProject()).getInternalTemplate(TEMPLATE_NAME);
    // Defaults fill the template variables: name becomes the directory name and version becomes
    // 1.0.0.
    Map<String, String> defaultValues = ContainerUtil.newHashMap(Pair.create("name", psiDir.getName()), Pair.create("version", "1.0.0"));

    // we need to disable Template Language for cases when file is created implicitly
    if (!isUserRequest) {
      // Each #[[$key$]]# escape in the template text is replaced by its default value, so in a
      // directory "app" the name placeholder becomes "app", and the END marker is removed; the
      // edits go into a clone so the shared internal template stays unchanged.
      String text = template.getText();
      for(Map.Entry<String, String> entry: defaultValues.entrySet()) {
        text = text.replace("#" + "[[$" + entry.getKey() + "$]]" + "#", entry.getValue());
      }

      text = text.replace("#" + "[[$END$]]" + "#", "");
      template = template.clone();
      template.setText(text);
    }

    // Live-template editing is on only for user requests.
    template.setLiveTemplateEnabled(isUserRequest);
    final PsiFile file = CreateFileFromTemplateAction.createFileFromTemplate(FILE_NAME, template, psiDir, null, isUserRequest, defaultValues);
    // Only a user-requested file is opened, with focus, in an editor.
    if (isUserRequest && file != null) {
      final VirtualFile virtualFile = file.getVirtualFile();
      if (virtualFile != null) {
        FileEditorManager.getInstance(file.getProject()).openFile(virtualFile, true);
      }
    }
    return file;
  }

  @Nullable
  @Deprecated
  public static PackageJsonData getTopLevelPackageJsonData(@NotNull Project project) {
    // Returns null for a default or disposed project or one with no base directory; only the base
    // directory itself is searched, not its subfolders.
    if (project.isDefault() || project.getBaseDir() == null || project.isDisposed()) {
      return null;
    }

    final VirtualFile packageJson = project.getBaseDir().findChild(FILE_NAME);
    return packageJson == null ? null : getOrCreateData(packageJson, false);
  }

  /**
   * Returns YES, NO or UNSURE for whether the range text allows a major version of at least
   * version; text that cannot be analysed gives UNSURE.
   */
  public static ThreeState isVersionGreaterOrEqualMajor(@NotNull String versionText, int version) {
    if ("latest".equals(versionText)) {
      return ThreeState.YES;
    }
    // A hyphen range "a - b" is judged by its upper bound alone: "1.0.0 - 3.2.0" gives YES for 3
    // and NO for 4, and an upper bound "4.x" gives YES for any version.
    String[] strings = versionText.split("\\s-\\s");
    if (strings.length == 2) {
      String v = strings[1];
      v = StringUtil.trimStart(v, "v");
      if (isAny(v.charAt(0))) {
        return ThreeState.YES;
      }
      int major = getMajorVersion(v);
      if (major >= 0) {
        return major >= version ? ThreeState.YES : ThreeState.NO;
      }
      return ThreeState.UNSURE;
    }

    // Tokenises into (prefix, version) pairs, where a version is a run of digits, '.', '*', 'v',
    // 'x' or 'X' and the prefix is the run of other characters before it; "^1.2 || >=3" yields
    // ("^", "1.2") and (" || >=", "3").
    List<Pair<String, String>> pairs = new ArrayList<>();
    StringBuilder buf = new StringBuilder();
    StringBuilder prefix = new StringBuilder();
    for(int i = 0; i < versionText.length(); ++i) {
      char c = versionText.charAt(i);
      if (Character.isDigit(c) || '.' == c || '*' == c || 'v' == c || 'x' == c || 'X' == c) {
        buf.append(c);
      } else {
        if (buf.length() > 0) {
          pairs.add(Pair.create(prefix.toString(), buf.toString()));
          buf.setLength(0);
          prefix.setLength(0);
        }
        prefix.append(c);
      }
    }

    // Flushes the last version run; a trailing prefix with no version after it is dropped.
    if (buf.length() > 0) {
      pairs.add(Pair.create(prefix.toString(), buf.toString()));
    }

    // Text without any version character, such as "beta", cannot be judged.
    if (pairs.isEmpty()) {
      return ThreeState.UNSURE;
    }

    // The first flag is set by a lower major under a '>' comparator, the second by a wildcard or
    // by a major at least the target.
    boolean installedGreaterIsOriginalVersion = false;
    boolean originalVersionIsGreaterOrEqualInstalled = false;
    for(Pair<String, String> pair : pairs) {
      String v = pair.getSecond();
      v = StringUtil.trimStart(v, "v");
      String pref = pair.getFirst();
      // Any prefix holding characters other than whitespace and < > = ~ ^ | makes the whole text
      // UNSURE.
      if (!isPrefixValid(pref)) {
        return ThreeState.UNSURE;
      }
      // The version part is empty when the run was just "v".
      if (v.isEmpty()) {
        continue;
      }
      if (isAny(v.charAt(0))) {
        originalVersionIsGreaterOrEqualInstalled = true;
      }
      int major = getMajorVersion(v);
      if (major >= 0) {
        if (major >= version) {
          if (major == version) {
            char c = getVersionComparator(pref);
            // An equal major under '<' or '<=' returns NO at once, even when another pair allowed
            // it: "^4 || <3" with 3 gives NO.
            if (c == '<') {
              return ThreeState.NO;
            }
          }
          originalVersionIsGreaterOrEqualInstalled = true;
        } else {
          // A lower major under '>' or '>=' allows higher versions, so ">=2" with 3 gives YES.
          if (getVersionComparator(pref) == '>') {
            installedGreaterIsOriginalVersion = true;
          }
        }
      }
    }

    // NO when no pair allowed the target: "^2.0.0" with 3 has major 2 and comparator '^', so no
    // flag is set.
    if (!installedGreaterIsOriginalVersion && !originalVersionIsGreaterOrEqualInstalled) {
      return ThreeState.NO;
    }
    return ThreeState.YES;
  }

  private static int getMajorVersion(@NotNull String v) {
    // The text before the first dot is parsed: "12.3.4" gives 12, while "x.1" or "1a" give -1.
    int i = v.indexOf(".");
    if (i < 0) {
      return StringUtil.parseInt(v, -1);
    }
    return StringUtil.parseInt(v.substring(0, i), -1);
  }

  private static boolean isPrefixValid(@NotNull String pref) {
    // An empty prefix is valid, so a bare version such as "3.1" is accepted.
    if (pref.isEmpty()) {
      return true;
    }
    for(int i = 0; i < pref.length(); ++i) {
      char c = pref.charAt(i);
      if (!Character.isWhitespace(c) && c != '<' && c != '>' && c != '=' && c != '~' && c != '^' && c != '|') {
        return false;
      }
    }
    return true;
  }

  private static boolean isAny(char c) {
    return c == '*' || c == 'x' || c == 'X';
  }

  /**
   * Scans from the end past whitespace; an '=' with a character before it yields that character,
   * so ">=" gives '>', "<=" gives '<', " || >=" gives '>'; a lone "=" gives '=', and empty or
   * blank text gives ' '.
   */
  private static char getVersionComparator(@NotNull String pref) {
    for(int i = pref.length() - 1; i >= 0; --i) {
      char c = pref.charAt(i);
      if (Character.isWhitespace(c)) {
        continue;
      }
      if (c == '=' && i > 0) {
        return pref.charAt(i - 1);
      }
      return c;
    }
    return ' ';
  }

  @Contract("null -> null")
  @Nullable
  public static VirtualFile findChildPackageJsonFile(@Nullable VirtualFile dir) {
    // Invalid directories, invalid children and a directory named package.json all give null.
    if (dir == null || !dir.isValid()) {
      return null;
    }
    final VirtualFile packageJson = dir.findChild(FILE_NAME);
    return packageJson != null && packageJson.isValid() && !packageJson.isDirectory() ? packageJson : null;
  }

  @NotNull
  public static String guessDefaultBinaryNameOfDependency(@Nullable VirtualFile dependencyPackageJson,
                                                          @NotNull String dependencyName) {
    // Prefers a candidate name the dependency declares in its binaries; failing that, the only
    // declared binary; otherwise the first candidate.
    final List<String> declaredBinaryNames = getDeclaredBinaryNames(dependencyPackageJson);
    final List<String> candidateBinaryNames = getCandidateBinaryNames(dependencyName);

    for (String candidateBinaryName : candidateBinaryNames) {
      if (declaredBinaryNames.contains(candidateBinaryName)) {
        return candidateBinaryName;
      }
    }

    if (declaredBinaryNames.size() == 1) {
      // The list holds exactly one name, and null names were filtered out, so the first item is
      // non-null.
      return Objects.requireNonNull(ContainerUtil.getFirstItem(declaredBinaryNames));
    }
    // The candidate list is never empty: it has one name, or two for a scoped package.
    return Objects.requireNonNull(ContainerUtil.getFirstItem(candidateBinaryNames));
  }

  @NotNull
  private static List<String> getDeclaredBinaryNames(@Nullable VirtualFile packageJson) {
    if (packageJson == null) {
      return Collections.emptyList();
    }

    final PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
    // Null binary names are dropped from the map's keys.
    return ContainerUtil.filter(data.getBinaryNameToPathMap().keySet(), Objects::nonNull);
  }

  @NotNull
  private static List<String> getCandidateBinaryNames(@NotNull String dependencyName) {
    if (!NodeModuleSearchUtil.isScopedPackageName(dependencyName)) {
      // An unscoped package has the package name as its only candidate.
      return Collections.singletonList(dependencyName);
    }

    final String scope = Objects.requireNonNull(NodeModuleSearchUtil.getScopeByScopedPackageName(dependencyName));
    final String name = Objects.requireNonNull(NodeModuleSearchUtil.getNameByScopedPackageName(dependencyName));
    // For a scoped package the candidates are the bare name, then the scope and the name joined by
    // '-'.
    return ContainerUtil.newArrayList(name, scope + '-' + name);
  }

  /**
   * Immutable record of parsed data together with the file and document stamps it was parsed at;
   * getOrCreateData compares the stamps to decide whether this record is still current.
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
      return "data=" + myData + ", fileModificationStamp=" + myFileModificationStamp + ", documentModificationStamp=" + myDocumentModificationStamp;
    }
  }
}
