/*
 * Builds and matches Jest run configurations from the place where a run is invoked. That place can
 * be a suite or test in a Jasmine-style JS file, a whole test file, a Jest config JSON file, or
 * the "jest" property of package.json. Setup and matching both go through
 * createTestElementRunInfo, which copies the configuration's current run settings and overrides
 * the scope kind and, depending on the case, the test file path, the test names or the config
 * path. TestElementInfo then fills in a working directory when none is set, using guessWorkingDir,
 * which climbs directories through processUpDirectories.
 */
package com.intellij.javascript.jest;

import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.javascript.jest.scope.JestScopeKind;
import com.intellij.javascript.testFramework.JsTestElementPath;
import com.intellij.javascript.testFramework.jasmine.JasmineFileStructure;
import com.intellij.javascript.testFramework.jasmine.JasmineFileStructureBuilder;
import com.intellij.javascript.testing.JsTestRunConfigurationProducer;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSTestFileType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JestRunConfigurationProducer extends JsTestRunConfigurationProducer<JestRunConfiguration> {
  /**
   * Counts only when it is a valid, non-directory child of the directory; guessWorkingDir and
   * findDefaultConfigFile apply the same check.
   */
  private static final String JEST_CONFIG_FILE_NAME = "jest.config.js";

  public JestRunConfigurationProducer() {
    super(JestConfigurationType.getInstance(), JestUtil.PKG_DESCRIPTOR.getPackageNames());
  }

  /**
   * Returns true when the context's original configuration is already a Jest one, so the base
   * package check is skipped; otherwise the base check runs without the context.
   */
  protected boolean isTestRunnerPackageAvailableFor(@NotNull PsiElement element,
                                                  @NotNull ConfigurationContext context) {
    if (context.getOriginalConfiguration(JestConfigurationType.getInstance()) instanceof JestRunConfiguration) {
      return true;
    }
    return super.isTestRunnerPackageAvailableFor(element);
  }

  @Override
  protected boolean setupConfigurationFromCompatibleContext(@NotNull JestRunConfiguration configuration,
                                                            @NotNull ConfigurationContext context,
                                                            @NotNull Ref<PsiElement> sourceElement) {
    PsiElement element = context.getPsiLocation();
    if (element != null && isTestRunnerPackageAvailableFor(element, context)) {
      // The configuration's current settings are the template, so fields not overridden here, such
      // as the working directory, carry over.
      TestElementInfo elementRunInfo = createTestElementRunInfo(element, configuration.getRunSettings());
      if (elementRunInfo == null) return false;
      JestRunSettings runSettings = elementRunInfo.getRunSettings();
      configuration.setRunSettings(runSettings);
      // The source element becomes the enclosing suite or test, file, or "jest" property rather
      // than the element under the caret.
      sourceElement.set(elementRunInfo.getEnclosingTestElement());
      configuration.setGeneratedName();
      return true;
    }
    return false;
  }

  @Nullable
  private static JsTestElementPath createSuiteOrTestData(@NotNull PsiElement element) {
    // Files and directories have no suite or test path, so a null here sends the caller to
    // file-level handling.
    if (element instanceof PsiFileSystemItem) return null;
    JSFile jsFile = ObjectUtils.tryCast(element.getContainingFile(), JSFile.class);
    TextRange textRange = element.getTextRange();
    if (jsFile != null && textRange != null) {
      JasmineFileStructure jasmineStructure =
        JasmineFileStructureBuilder.getInstance().fetchCachedTestFileStructure(jsFile);
      // A null path also sends the caller to createFileInfo.
      return jasmineStructure.findTestElementPath(textRange);
    }
    return null;
  }

  @Override
  protected boolean isConfigurationFromCompatibleContext(@NotNull JestRunConfiguration configuration,
                                                         @NotNull ConfigurationContext context) {
    PsiElement element = context.getPsiLocation();
    if (element == null) return false;

    // Builds settings for the current location from this configuration's own settings, then
    // compares the two field by field.
    TestElementInfo elementRunInfo = createTestElementRunInfo(element, configuration.getRunSettings());
    if (elementRunInfo == null) return false;
    JestRunSettings thisRunSettings = elementRunInfo.getRunSettings();
    JestRunSettings thatRunSettings = configuration.getRunSettings();
    // The config paths must be equal before the scope kind is even compared.
    if (!thisRunSettings.getConfigFileSystemDependentPath().equals(thatRunSettings.getConfigFileSystemDependentPath())) {
      return false;
    }
    if (thisRunSettings.getScopeKind() != thatRunSettings.getScopeKind()) {
      return false;
    }
    JestScopeKind scopeKind = thisRunSettings.getScopeKind();
    // With ALL scope, an equal config path is enough, whatever test file is open.
    if (scopeKind == JestScopeKind.ALL) return true;
    if (scopeKind == JestScopeKind.TEST_FILE) {
      return thisRunSettings.getTestFileSystemDependentPath()
        .equals(thatRunSettings.getTestFileSystemDependentPath());
    }
    if (scopeKind == JestScopeKind.SUITE ||
        scopeKind == JestScopeKind.TEST) {
      // Test names are compared as ordered lists, so ["math", "adds"] does not match ["adds",
      // "math"].
      return thisRunSettings.getTestFileSystemDependentPath().equals(thatRunSettings.getTestFileSystemDependentPath()) &&
             thisRunSettings.getTestNames().equals(thatRunSettings.getTestNames());
    }
    // Any other scope kind never matches.
    return false;
  }

  @Nullable
  private static TestElementInfo createTestElementRunInfo(@NotNull PsiElement element,
                                                          @NotNull JestRunSettings templateRunSettings) {
    VirtualFile virtualFile = PsiUtilCore.getVirtualFile(element);
    // Elements not backed by a virtual file produce no run info.
    if (virtualFile == null) return null;

    JsTestElementPath tep = createSuiteOrTestData(element);
    if (tep == null) {
      return createFileInfo(element, virtualFile, templateRunSettings);
    }

    JestRunSettings.Builder builder = templateRunSettings.toBuilder();
    builder.setTestFilePath(virtualFile.getPath());
    String testName = tep.getTestName();
    // For example, a caret inside it("adds") within describe("math") gives TEST with ["math",
    // "adds"]. A caret in the describe body but outside any it gives SUITE with ["math"].
    if (testName == null) {
      builder.setScopeKind(JestScopeKind.SUITE);
      builder.setTestNames(tep.getSuiteNames());
    }
    else {
      builder.setScopeKind(JestScopeKind.TEST);
      // The suite names are copied into a new list because the test name is appended to it.
      List<String> names = ContainerUtil.newArrayList(tep.getSuiteNames());
      names.add(testName);
      builder.setTestNames(names);
    }
    return new TestElementInfo(builder.build(), tep.getTestElement());
  }

  @Nullable
  private static TestElementInfo createFileInfo(@NotNull PsiElement element,
                                                @NotNull VirtualFile virtualFile,
                                                @NotNull JestRunSettings templateRunSettings) {
    JSFile psiFile = ObjectUtils.tryCast(element.getContainingFile(), JSFile.class);
    JSTestFileType testFileType = psiFile == null ? null : psiFile.getTestFileType();
    // Only JS files whose test type is JASMINE get TEST_FILE scope; other JS files fall through
    // and yield null.
    if (psiFile != null && testFileType == JSTestFileType.JASMINE) {
      JestRunSettings.Builder builder = templateRunSettings.toBuilder();
      builder.setScopeKind(JestScopeKind.TEST_FILE);
      builder.setTestFilePath(virtualFile.getPath());
      return new TestElementInfo(builder.build(), psiFile);
    }

    JsonFile jsonFile = ObjectUtils.tryCast(element.getContainingFile(), JsonFile.class);
    if (jsonFile != null) {
      // A Jest config JSON file becomes the config path, and every test under it runs.
      if (JestUtil.isJestConfigFile(jsonFile.getName())) {
        JestRunSettings.Builder builder = templateRunSettings.toBuilder();
        builder.setConfigFilePath(virtualFile.getPath());
        builder.setScopeKind(JestScopeKind.ALL);
        return new TestElementInfo(builder.build(), jsonFile);
      }
      else if (PackageJsonUtil.isPackageJsonFile(jsonFile)) {
        // In package.json, a result comes only when the element lies inside the top-level "jest"
        // property. The config path then stays as the template had it.
        JsonProperty jestProp = PackageJsonUtil.findContainingTopLevelProperty(element);
        if (jestProp != null && "jest".equals(jestProp.getName())) {
          return new TestElementInfo(templateRunSettings.toBuilder().setScopeKind(JestScopeKind.ALL).build(), jestProp);
        }
      }
    }

    return null;
  }

  @NotNull
  static String guessWorkingDir(@NotNull Project project, @NotNull VirtualFile contextFile) {
    // The processor stores each visited directory before testing it, so the Ref ends at the
    // directory holding package.json or a valid jest.config.js, or else at the highest directory
    // the walk reached.
    Ref<VirtualFile> workingDirRef = Ref.create();
    processUpDirectories(project, contextFile, directory -> {
      workingDirRef.set(directory);
      VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(directory);
      if (packageJson != null) return false;
      VirtualFile jestConfigFile = directory.findChild(JEST_CONFIG_FILE_NAME);
      // Returning false stops the walk at a directory with a valid jest.config.js file.
      return !(jestConfigFile != null && !jestConfigFile.isDirectory() && jestConfigFile.isValid());
    });
    VirtualFile workingDir = workingDirRef.get();
    // Null when nothing was visited, for example when the project is disposed or the file lies
    // under no content root. In that case the file's parent is used, and an empty string results
    // if there is none.
    if (workingDir == null) {
      workingDir = contextFile.getParent();
    }
    String workingDirPath = workingDir != null ? workingDir.getPath() : "";
    return workingDirPath;
  }

  /** The jest.config.js file directly in the directory, or null when there is none. */
  @Nullable
  static VirtualFile findDefaultConfigFile(@NotNull VirtualFile directory) {
    VirtualFile jestConfigFile = directory.findChild(JEST_CONFIG_FILE_NAME);
    return jestConfigFile != null && !jestConfigFile.isDirectory() && jestConfigFile.isValid() ? jestConfigFile : null;
  }

  /**
   * The walk runs inside a read action and starts at the file's directory, or at the directory
   * itself. It moves to each parent while a content root is known. It ends when the processor
   * returns false, or when a parent lies under no content root.
   */
  public static void processUpDirectories(@NotNull Project project, @NotNull VirtualFile fileOrDir,
                                          @NotNull Processor<? super VirtualFile> processor) {
    ReadAction.run(() -> {
      if (project.isDisposed()) return;

      ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(project);
      VirtualFile dir = fileOrDir.isDirectory() ? fileOrDir : fileOrDir.getParent();
      if (dir == null) return;
      VirtualFile contentRoot = fileIndex.getContentRootForFile(dir, false);
      while (dir != null && contentRoot != null) {
        boolean isContinue = processor.process(dir);
        if (!isContinue) return;
        // On reaching a content root, the lookup is repeated for its parent so the walk can go on
        // into an enclosing root. For example, with roots /p and /p/sub, the file /p/sub/a/t.js
        // visits /p/sub/a, /p/sub and /p, then stops when the parent of /p has no root.
        if (dir.equals(contentRoot)) {
          dir = dir.getParent();
          if (dir == null) return;
          contentRoot = fileIndex.getContentRootForFile(dir, false);
          continue;
        }
        dir = dir.getParent();
      }
    });
  }

  /**
   * Pairs the derived run settings with the PSI element that the producer reports as the source of
   * the configuration.
   */
  private static class TestElementInfo {
    private final JestRunSettings myRunSettings;
    private final PsiElement myEnclosingTestElement;

    TestElementInfo(@NotNull JestRunSettings runSettings,
                    @NotNull PsiElement enclosingTestElement) {
      // A working directory that is blank or only whitespace is replaced by one guessed from the
      // element's file. requireNonNull throws a NullPointerException if the element has no virtual
      // file.
      if (runSettings.getWorkingDirSystemDependentPath().trim().isEmpty()) {
        // No working directory set: guess one from the test element's location
        VirtualFile file = Objects.requireNonNull(PsiUtilCore.getVirtualFile(enclosingTestElement));
        runSettings = runSettings.toBuilder().setWorkingDir(
          guessWorkingDir(enclosingTestElement.getProject(), file)
        ).build();
      }
      myRunSettings = runSettings;
      myEnclosingTestElement = enclosingTestElement;
    }

    @NotNull
    public JestRunSettings getRunSettings() {
      return myRunSettings;
    }

    @NotNull
    public PsiElement getEnclosingTestElement() {
      return myEnclosingTestElement;
    }
  }
}
