/*
 * Static helpers shared by JavaScript linter integrations. They turn linter messages into editor
 * annotations with severity-based colors and HTML tooltips, and cap how many errors are shown at
 * one position. They check the Node.js interpreter and linter package and build file-level error
 * annotations, with an npm install fix where it applies. They also build small settings-UI pieces
 * and post log-only notifications after a code style import. The class keeps no mutable state,
 * only a logger and one shared notification group, and it cannot be instantiated.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.javascript.nodejs.NpmInstallQuickFix;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.Language;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.ColorUtil;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.StartupUiUtil;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;
import com.intellij.xml.util.XmlStringUtil;

import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLinterUtil {
  /**
   * Used only by createLinterPackageError to log at debug level why a package path was rejected.
   */
  public static final Logger LOG = Logger.getInstance(JSLinterUtil.class);
  /**
   * One log-only group named "Linters", shared by every report method, including the follow-up
   * notification sent after a reset.
   */
  public static final NotificationGroup NOTIFICATION_GROUP = NotificationGroup.logOnlyGroup("Linters");

  /**
   * The private constructor keeps the class a holder of static helpers only.
   */
  private JSLinterUtil() {}

  @Nullable
  public static PackageJsonData getTopLevelPackageJsonData(@NotNull Project project) {
    // Looks for package.json through the content-root lookup helper, and returns null when that
    // lookup yields no file.
    VirtualFile packageJson = JSLinterConfigFileUtil.findDistinctConfigInContentRoots(project, Collections.singletonList("package.json"));
    return packageJson != null ? PackageJsonData.getOrCreate(packageJson) : null;
  }

  @NotNull
  public static Annotation createAnnotation(@NotNull AnnotationHolder holder,
                                            @NotNull HighlightSeverity severity,
                                            @Nullable TextAttributes forcedTextAttributes,
                                            @NotNull TextRange range,
                                            @NotNull String message) {
    // With forced attributes, the caller's severity is passed through unchanged and no HTML
    // tooltip is set. Without them, only ERROR becomes an error annotation; any other severity,
    // such as WEAK_WARNING or INFO, becomes a warning annotation.
    if (forcedTextAttributes != null) {
      Annotation result = holder.createAnnotation(severity, range, message);
      result.setEnforcedTextAttributes(forcedTextAttributes);
      // Turns off the update-on-typing flag, so typing does not mark the annotation for update and
      // it stays until a later highlighting pass replaces it.
      result.setNeedsUpdateOnTyping(false);
      return result;
    } else {
      final Annotation result = severity == HighlightSeverity.ERROR ? holder.createErrorAnnotation(range, message)
                                                                : holder.createWarningAnnotation(range, message);
      result.setNeedsUpdateOnTyping(false);
      // Only this branch builds the HTML tooltip; the forced-attributes branch keeps the holder's
      // default tooltip.
      setTooltipToAnnotation(result);
      return result;
    }
  }

  /**
   * Builds the tooltip by XML-escaping the message, normalizing every line separator to "\n",
   * turning each one into "<br/>" and wrapping the result in html. For example, "a < b\r\nc"
   * becomes "a &lt; b<br/>c" inside html tags. A null message gives a null tooltip.
   */
  private static void setTooltipToAnnotation(@NotNull Annotation annotation) {
    String message = annotation.getMessage();

    String escapedDescription = XmlStringUtil.escapeString(message);
    escapedDescription = StringUtil.convertLineSeparators(escapedDescription, "\n").replace("\n", "<br/>");
    String tooltip = message == null ? null : XmlStringUtil.wrapInHtml(escapedDescription);
    annotation.setTooltip(tooltip);
  }

  @NotNull
  public static TextAttributes getTextAttributes(@Nullable final EditorColorsScheme colorsSchemeText,
                                                 @NotNull final SeverityRegistrar severityRegistrar,
                                                 @NotNull HighlightSeverity severity) {
    // Attributes that the registrar maps straight to the severity take priority. Only when it has
    // none does the code fall back to the color scheme, using the attributes key of the severity's
    // HighlightInfoType.
    final TextAttributes attrs = severityRegistrar.getTextAttributesBySeverity(severity);
    if (attrs != null) {
      return attrs;
    }

    EditorColorsScheme colorsScheme = getColorsScheme(colorsSchemeText);
    final HighlightInfoType highlightInfoTypeFromSeverity = severityRegistrar.getHighlightInfoTypeBySeverity(severity);
    final TextAttributesKey textAttributesKey = highlightInfoTypeFromSeverity.getAttributesKey();
    TextAttributes textAttributes = colorsScheme.getAttributes(textAttributesKey);
    return textAttributes;
  }

  @NotNull
  private static EditorColorsScheme getColorsScheme(@Nullable EditorColorsScheme colorsSchemeText) {
    if (colorsSchemeText != null) {
      return colorsSchemeText;
    }

    return EditorColorsManager.getInstance().getGlobalScheme();
  }

  /**
   * Keeps at most maxSameErrorsAtSamePlace distinct messages for each logical position. The input
   * list itself is sorted in place, so callers see its order change.
   */
  @NotNull
  public static List<JSLinterError> limitErrorsAtTheSamePosition(@NotNull List<? extends JSLinterError> errors, final int maxSameErrorsAtSamePlace) {
    // The full sort brings errors at the same logical position next to each other, which the loop
    // below depends on, since it only ever compares an error with the one before it.
    Collections.sort(errors, (o1, o2) -> o1.compareFully(o2));
    JSLinterError prev = null;
    List<JSLinterError> result = new ArrayList<>();
    int logicalCount = 0;

    for (JSLinterError error : errors) {
      // At a new position the count restarts at 1. A different description at the same position
      // raises it. An error whose description equals the one just before it is skipped without
      // being counted. For example, with descriptions A, A, B, C at one position and a limit of 2:
      // A is kept, the second A is skipped, B is kept as number 2, and C is dropped as number 3.
      if (prev == null || prev.compareLogicalPositionTo(error) != 0) {
        logicalCount = 1;
      } else if (!prev.getDescription().equals(error.getDescription())) {
        logicalCount++;
      } else {
        continue;
      }

      // prev moves forward even when the error is dropped, so the errors after it are still
      // compared in sequence. A limit of zero or less gives an empty result.
      if (logicalCount <= maxSameErrorsAtSamePlace) result.add(error);
      prev = error;
    }

    return result;
  }

  @NotNull
  public static TextFieldWithBrowseButton createTextFieldWithBrowseButton(@NotNull final Project project, @NotNull final String title) {
    // Builds a path field whose browse dialog picks a single file and excludes jars, and writes
    // the chosen path over the whole text.
    final TextFieldWithBrowseButton textField = new TextFieldWithBrowseButton(new JTextField());
    final FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor();

    JTextField childComponent = ((JTextField)textField.getChildComponent());
    // Sets the color for the field's text when it is disabled to the label's disabled foreground.
    childComponent.setDisabledTextColor(UIUtil.getLabelDisabledForeground());

    textField.addBrowseFolderListener(title, null, project, descriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT);

    final FileChooserFactory chooserFactory = FileChooserFactory.getInstance();
    // Adds path completion to the inner text field, using the same descriptor as the browse
    // dialog.
    chooserFactory.installFileCompletion(childComponent, descriptor, true, project);
    return textField;
  }

  @NotNull
  public static JEditorPane createDefaultContent(@NotNull String text) {
    // Renders the given body HTML in the default label font.
    return createHtmlViewer(text, null);
  }

  @NotNull
  public static JEditorPane createHtmlViewer(@NotNull String innerBodyHtml, @Nullable Font defaultFont) {
    // A null font falls back to the label font. The head then gets a CSS declaration for that font
    // and the label foreground color, so the body text matches the surrounding labels.
    if (defaultFont == null) defaultFont = StartupUiUtil.getLabelFont();
    JEditorPane pane = SwingHelper.createHtmlViewer(true, defaultFont, null, null);
    String htmlText = String.format("<html><head>%s</head><body>%s</body></html>",
                                    UIUtil.getCssFontDeclaration(defaultFont, UIUtil.getLabelForeground(), null, null), innerBodyHtml);
    pane.setText(htmlText);
    return pane;
  }

  private static int getRadioIconWidth() {
    // Takes the radio icon width from the current look and feel, and uses 12 pixels when no icon
    // is defined.
    Icon defaultRadioIcon = UIManager.getIcon("RadioButton.icon");
    return defaultRadioIcon != null ? defaultRadioIcon.getIconWidth(): 12;
  }

  /**
   * Adds the left inset, the left margin, the icon width and the icon-text gap to get the x offset
   * where the button's text begins, so other content can line up under the label. For example, 2 +
   * 2 + 12 + 4 = 20.
   */
  public static int getMarginForRadioButton(@NotNull JRadioButton radioButton) {
    return radioButton.getInsets().left + radioButton.getMargin().left + getRadioIconWidth() + radioButton.getIconTextGap();
  }

  public static boolean isVueFile(@NotNull PsiFile file) {
    // Looks the Vue language up by its ID at run time. If no language with that ID is registered,
    // the result is false.
    Language vue = Language.findLanguageByID("Vue");
    return vue != null && vue.equals(file.getLanguage());
  }

  /**
   * Both tests must pass: the PSI language must be exactly HTML, and the file name must map to the
   * HTML file type. A file whose language is HTML but whose name maps to some other type gives
   * false.
   */
  public static boolean isPureHtmlFile(@NotNull PsiFile file) {
    if (file.getLanguage() != HTMLLanguage.INSTANCE) {
      return false;
    }
    FileTypeRegistry fileTypeRegistry = FileTypeRegistry.getInstance();
    FileType fileType = fileTypeRegistry.getFileTypeByFileName(file.getName());
    return fileType == HtmlFileType.INSTANCE;
  }

  @NotNull
  public static String getAbsoluteOrRelativePathToProjectRoot(@NotNull Project project, @NotNull VirtualFile file) {
    VirtualFile baseDir = project.getBaseDir();
    // The ancestor check is strict, so the base directory itself goes to the fallback branch. A
    // file under base "app" at src/a.js gives "app" + separator + "src/a.js".
    if (baseDir != null && VfsUtilCore.isAncestor(baseDir, file, true)) {
      String path = VfsUtilCore.getRelativePath(file, baseDir, File.separatorChar);
      if (StringUtil.isEmpty(path)) {
        //noinspection ConstantConditions
        return baseDir.getName();
      }
      //noinspection ConstantConditions
      return baseDir.getName() + File.separatorChar + path;
    }
    //noinspection ConstantConditions
    return FileUtil.getLocationRelativeToUserHome(file.getPresentableUrl());
  }

  @Nullable
  public static IntentionAction createDetailsAction(@NotNull Project project,
                                                    @NotNull VirtualFile fileToLint,
                                                    @Nullable GeneralCommandLine commandLine,
                                                    @NotNull ProcessOutput processOutput,
                                                    @Nullable Icon icon) {
    // Details are offered only when stderr spans more than one line; empty or single-line output
    // gives null.
    if (!StringUtil.containsLineBreak(processOutput.getStderr())) return null;
    // The path is computed inside a read action. For a disposed project, the plain presentable URL
    // is used instead of working out a path against the project's base directory.
    String absoluteOrRelativeFilePath = ReadAction.compute(() ->
              project.isDisposed() ? fileToLint.getPresentableUrl() : getAbsoluteOrRelativePathToProjectRoot(project, fileToLint));
    return new JsqtViewProcessOutputAction("Failed to lint " + absoluteOrRelativeFilePath, icon, commandLine, null, processOutput);
  }

  @NotNull
  public static VirtualFile checkPath(@NotNull String path, boolean dir, @NotNull String title) throws ExecutionException {
    VirtualFile virtualFile = createVirtualFileOrNull(path, dir);
    if (virtualFile == null) {
      throw new ExecutionException("Please specify correct path to " + title);
    }
    return virtualFile;
  }

  @Nullable
  private static VirtualFile createVirtualFileOrNull(@NotNull String path, boolean dir) {
    final VirtualFile node_modules = JSLinterConfigFileUtil.findLocalFileByPath(path);

    if (node_modules != null && node_modules.isValid() && dir == node_modules.isDirectory()) return node_modules;

    return null;
  }

  @Nullable
  public static JSLinterFileLevelAnnotation validateInterpreterAndPackage(@NotNull Project project,
                                                                          @Nullable NodeJsInterpreter interpreter,
                                                                          @Nullable NodePackage linterPackage,
                                                                          @NotNull String packageName,
                                                                          @Nullable VirtualFile file) {
    // The interpreter is checked first. If it has a problem, its message, with the first letter
    // lowered, becomes the annotation and the package is not checked at all.
    String errorMessage = NodeInterpreterUtil.validateAndGetErrorMessage(interpreter);
    if (errorMessage != null) {
      return new JSLinterFileLevelAnnotation(StringUtil.decapitalize(errorMessage));

    }

    // A null result means both checks passed. A null package reaches the error builder with an
    // empty path, which leads to the "specify path" message.
    if (linterPackage != null && linterPackage.isValid(project)) {
      return null;
    }

    return createLinterPackageError(project, linterPackage != null ? linterPackage.getSystemDependentPath() : "", packageName, file);
  }

  public static JSLinterFileLevelAnnotation createLinterPackageError(@NotNull Project project,
                                                                     @NotNull String linterPackagePath,
                                                                     @NonNls @NotNull String packageName,
                                                                     @Nullable VirtualFile file) {
    // There are three outcomes. A blank path asks for a path. A path in a node_modules folder
    // strictly inside the project base asks for an install. Any other path asks for a correct
    // path.
    if (StringUtil.isEmptyOrSpaces(linterPackagePath)) {
      LOG.debug(String.format("Path to package %s is empty", packageName));
      return new JSLinterFileLevelAnnotation(String.format("Please specify path to '%s' package", packageName));
    } else {
      File packageFile = new File(linterPackagePath);
      // For example, with base /p, the path /p/node_modules/eslint counts as not installed.
      // /opt/node_modules/eslint does not, because it lies outside the base, and it falls through
      // to the "correctly" message.
      if (packageFile.getParentFile() != null && "node_modules".equals(packageFile.getParentFile().getName())) {
        String basePath = project.getBasePath();
        if (basePath != null && FileUtil.isAncestor(new File(basePath), packageFile, true)) {
          LOG.debug(String.format("Package %s is not installed in path %s", packageName, linterPackagePath));
          String message = String.format("Please install '%s' package", packageName);

          JSLinterFileLevelAnnotation annotation = new JSLinterFileLevelAnnotation(null, message, HighlightSeverity.ERROR, new JSLinterStandardFixes());
          // The npm install fix is added only when a package.json is found by searching upward
          // from the linted file. Otherwise only the standard fixes remain.
          VirtualFile packageJson = file != null ? PackageJsonUtil.findUpPackageJson(file) : null;
          if (packageJson != null) {
            annotation.getFixes().setOtherFixes(Collections.singletonList(new NpmInstallQuickFix(project, packageJson)));
          }

          return annotation;
        }
      }
      LOG.debug(String.format("Path to package %s is invalid: %s", packageName, linterPackagePath));
      return new JSLinterFileLevelAnnotation(String.format("Please specify path to '%s' package correctly", packageName));
    }
  }

  @Nullable
  public static Document getDocumentForElement(@NotNull PsiElement element) {
    // Returns null for an invalid element or containing file, instead of resolving a document from
    // stale PSI.
    if (!element.isValid()) return null;
    PsiFile psiFile = element.getContainingFile();
    if (psiFile == null || !psiFile.isValid()) return null;
    // Goes from the original file to its top-level file, so an element in an injected fragment
    // resolves to the host file's document.
    psiFile = (InjectedLanguageManager.getInstance(psiFile.getProject()).getTopLevelFile(psiFile.getOriginalFile()));
    return PsiDocumentManager.getInstance(psiFile.getProject()).getDocument(psiFile);
  }

  public static void reportCodeStyleSettingsAlreadyImported(@NotNull Project project, String codeStyleName) {
    // Posts an information notice that the named code style had nothing to import.
    NOTIFICATION_GROUP.createNotification(JSBundle.message("javascript.linter.import.nothing.to.import", codeStyleName),
                                          NotificationType.INFORMATION).notify(project);
  }

  public static void reportCodeStyleSettingsImported(@NotNull Project project,
                                                     @NotNull String codeStyleName,
                                                     @NotNull VirtualFile config,
                                                     @NotNull Collection<String> appliedJsqtRules,
                                                     @Nullable Runnable resetRunnable) {
    String configName = config.getName();
    String message = JSBundle.message("javascript.linter.import.notification", codeStyleName, configName);

    // Adds a line listing the applied rules, joined with ", ", and picks "rule was" or "rules
    // were" by count. For example, ["semi"] gives "rule was" with "semi".
    if (!appliedJsqtRules.isEmpty()) {
      String jsqtRules = StringUtil.join(appliedJsqtRules, ", ");
      message += "\n" +
                 JSBundle.message("javascript.linter.import.notification.rules.applied",
                                  appliedJsqtRules.size() == 1 ? "rule was" : "rules were", jsqtRules);
    }
    reportCodeStyleSettingsImported(project, message, config, resetRunnable);
  }

  public static void reportCodeStyleSettingsImported(@NotNull Project project,
                                                     @NotNull String message,
                                                     @Nullable final VirtualFile config,
                                                     @Nullable final Runnable resetRunnable) {
    Notification notification = NOTIFICATION_GROUP.createNotification(message, NotificationType.INFORMATION);
    if (config != null) {
      // The edit action checks, when it is clicked, that the config file is still valid and the
      // project not disposed, since the notification can outlive both. It then opens the file at
      // offset 0 and asks for focus.
      NotificationAction editConfig = new NotificationAction(String.format("Edit '%s'", config.getName())) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
          if (!config.isValid()) return;
          if (project.isDisposed()) return;
          Navigatable navigatable = PsiNavigationSupport.getInstance().createNavigatable(project, config, 0);
          navigatable.navigate(true);
        }
      };
      notification.addAction(editConfig);
    }
    if (resetRunnable != null) {
      // The reset action does nothing for a disposed project. Otherwise it runs the callback and
      // then posts a follow-up "restored" notification in the same group.
      notification.addAction(new NotificationAction(JSBundle.message("javascript.linter.import.notification.reset")) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent anActionEvent, @NotNull Notification notification) {
          if (project.isDisposed()) return;
          resetRunnable.run();
          Notification restoredNotification
            = NOTIFICATION_GROUP.createNotification(JSBundle.message("javascript.linter.import.notification.restored"),
                                                       NotificationType.INFORMATION);
          restoredNotification.notify(project);
        }
      });
    }
    notification.notify(project);
  }

  @NotNull
  public static String getRedErrorTextHtml(String errorTextPlain) {
    // The text goes into the font tag as given, so the caller must pass text that is already safe
    // as HTML. The color is the hex form of JBColor.RED.
    final String html = "<font color='#" + ColorUtil.toHex(JBColor.RED) + "'>" + errorTextPlain + "</font>";
    return XmlStringUtil.wrapInHtml(html);
  }

  @NotNull
  public static CharSequence convertLineSeparatorsToFileOriginal(@NotNull Project project,
                                                                 @NotNull CharSequence fileContent,
                                                                 @NotNull VirtualFile file) {
    // Hands the conversion to the language-service helper, which puts the file's own line
    // separators back into the content.
    return JSLanguageServiceUtil.convertLineSeparatorsToFileOriginal(project, fileContent, file);
  }
}
