/*
 * Static helpers shared by JavaScript linter integrations. They build editor annotations and their
 * tooltips, thin out linter errors reported at one position, and create small settings widgets and
 * HTML panes. They also check the Node interpreter and linter package paths, turning failures into
 * file-level annotations, and post event-log notifications after code style settings are imported.
 * The class holds no mutable state; only the static logger and notification group are shared.
 * Several helpers chain: package validation falls through to createLinterPackageError, checkPath
 * relies on createVirtualFileOrNull, and getTextAttributes falls back through getColorsScheme.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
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
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.annotation.ProblemGroup;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.JavaScriptBundle;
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
  public static final Logger LOG = Logger.getInstance(JSLinterUtil.class);
  /**
   * Log-only group: notifications created from it appear only in the event log, and every
   * notification in this class is created through it.
   */
  public static final NotificationGroup NOTIFICATION_GROUP = NotificationGroup.logOnlyGroup("Linters");

  private JSLinterUtil() {
  }

  /**
   * Looks up a file named package.json over the project's content roots; when the lookup yields no
   * file, null is returned instead of package data.
   */
  public static @Nullable PackageJsonData getTopLevelPackageJsonData(@NotNull Project project) {
    VirtualFile packageJson =
      JSLinterConfigFileUtil.findDistinctConfigInContentRoots(project, Collections.singletonList("package.json"));
    return packageJson != null ? PackageJsonData.getOrCreate(packageJson) : null;
  }

  /**
   * @deprecated use {@link #createAnnotation(AnnotationHolder, HighlightSeverity, TextAttributes, TextRange, String, String, boolean, List, HighlightDisplayKey, ProblemGroup)}
   * and {@link AnnotationHolder#newAnnotation} instead
   */
  @Deprecated
  public static @NotNull Annotation createAnnotation(@NotNull AnnotationHolder holder,
                                                     @NotNull HighlightSeverity severity,
                                                     @Nullable TextAttributes forcedTextAttributes,
                                                     @NotNull TextRange range,
                                                     @NotNull String message) {
    // With forced attributes the annotation keeps the given severity as is and gets no custom
    // tooltip, so the holder's default tooltip applies.
    if (forcedTextAttributes != null) {
      Annotation annotation = holder.createAnnotation(severity, range, message);
      annotation.setEnforcedTextAttributes(forcedTextAttributes);
      annotation.setNeedsUpdateOnTyping(false);
      return annotation;
    }
    else {
      // Only ERROR maps to an error annotation; every other severity, including weak warnings or
      // infos, becomes a warning annotation.
      Annotation annotation = severity == HighlightSeverity.ERROR ?
                              holder.createErrorAnnotation(range, message) : holder.createWarningAnnotation(range, message);
      annotation.setNeedsUpdateOnTyping(false);
      // Escaping comes first so markup in the message is shown literally; then CR/LF and CR are
      // normalized to LF and each LF becomes a line break tag, e.g. "a<b\r\nc" ends up as
      // a&lt;b<br/>c inside the HTML wrapper.
      String escapedMessage = XmlStringUtil.escapeString(message);
      escapedMessage = StringUtil.convertLineSeparators(escapedMessage, "\n").replace("\n", "<br/>");
      String tooltip = XmlStringUtil.wrapInHtml(escapedMessage);
      annotation.setTooltip(tooltip);
      return annotation;
    }
  }

  /**
   * Builder-based variant: the caller supplies the tooltip already formatted, and the optional
   * settings are applied only when present.
   */
  static void createAnnotation(@NotNull final AnnotationHolder holder,
                               @NotNull final HighlightSeverity severity,
                               @Nullable final TextAttributes forcedTextAttributes,
                               @NotNull final TextRange range,
                               @NotNull final String message,
                               @NotNull final String tooltip,
                               final boolean afterEndOfLine,
                               @NotNull final List<? extends IntentionAction> fixes,
                               @NotNull final HighlightDisplayKey key,
                               @Nullable ProblemGroup problemGroup) {
    AnnotationBuilder builder = holder.newAnnotation(severity, message)
      .range(range)
      .needsUpdateOnTyping(false)
      .tooltip(tooltip);

    if (forcedTextAttributes != null) {
      builder = builder.enforcedTextAttributes(forcedTextAttributes);
    }
    if (afterEndOfLine) {
      builder = builder.afterEndOfLine();
    }
    if (problemGroup != null) {
      builder = builder.problemGroup(problemGroup);
    }

    // Every fix is registered under the same inspection key, so all fixes share one settings
    // entry; an empty list simply adds no fixes.
    for (IntentionAction fix : fixes) {
      builder = builder.newFix(fix).key(key).registerFix();
    }

    // Nothing reaches the holder until create() is called; returning before this line would
    // silently drop the annotation.
    builder.create();
  }

  /**
   * Matches http or https followed by characters up to whitespace, a quote, an angle bracket or a
   * parenthesis, so a link written inside parentheses ends before the closing one.
   */
  private static final java.util.regex.Pattern URL_PATTERN = java.util.regex.Pattern.compile("https?://[^\\s\"'<>()]+");

  /** The message as a tooltip: as HTML with its http(s) addresses made links, or as it is when it has none. */
  public static @NotNull String addHtmlURLMarkupIfNeeded(@NotNull String message) {
    java.util.regex.Matcher matcher = URL_PATTERN.matcher(message);
    // Without any match the plain message is returned unescaped and without the HTML wrapper.
    if (!matcher.find()) {
      return message;
    }
    StringBuilder html = new StringBuilder("<html>");
    int last = 0;
    // Each pass escapes the text between the previous match end and this match start, then emits
    // the escaped match as both link target and link text; e.g. a single match spanning 4 to 20
    // gives escaped [0,4), the anchor, then the escaped tail from 20 on.
    do {
      String url = XmlStringUtil.escapeString(matcher.group());
      html.append(XmlStringUtil.escapeString(message.substring(last, matcher.start())))
        .append("<a href=\"").append(url).append("\">").append(url).append("</a>");
      last = matcher.end();
    }
    while (matcher.find());
    return html.append(XmlStringUtil.escapeString(message.substring(last))).append("</html>").toString();
  }

  public static @NotNull TextAttributes getTextAttributes(@Nullable EditorColorsScheme editorColorsScheme,
                                                          @NotNull SeverityRegistrar severityRegistrar,
                                                          @NotNull HighlightSeverity severity) {
    // A severity with attributes registered directly in the registrar wins; the color scheme is
    // consulted only when it has none.
    TextAttributes textAttributes = severityRegistrar.getTextAttributesBySeverity(severity);
    if (textAttributes != null) {
      return textAttributes;
    }
    EditorColorsScheme colorsScheme = getColorsScheme(editorColorsScheme);
    // Fallback path: the severity's highlight type supplies an attributes key, which is then
    // resolved in the given scheme or the global one.
    HighlightInfoType.HighlightInfoTypeImpl infoType = severityRegistrar.getHighlightInfoTypeBySeverity(severity);
    TextAttributesKey key = infoType.getAttributesKey();
    return colorsScheme.getAttributes(key);
  }

  private static @NotNull EditorColorsScheme getColorsScheme(final @Nullable EditorColorsScheme editorColorsScheme) {
    return editorColorsScheme != null ? editorColorsScheme : EditorColorsManager.getInstance().getGlobalScheme();
  }

  /**
   * Keeps at most limit distinct messages per logical position. The input list is sorted in place,
   * so the caller's list order changes.
   */
  public static @NotNull List<JSLinterError> limitErrorsAtTheSamePosition(@NotNull List<? extends JSLinterError> errors, final int limit) {
    // Sorting makes errors at the same position adjacent, which the single pass below needs
    // because it only compares each error with the previous one.
    Collections.sort(errors, (error1, error2) -> error1.compareFully(error2));

    JSLinterError lastError = null;
    List<JSLinterError> result = new ArrayList<>();
    int i = 0;
    for (JSLinterError error : errors) {
      // For errors sharing a position, one whose description equals the previous kept error's is
      // dropped without becoming lastError. Example with limit 2 and descriptions A, A, B, C at
      // one spot: A kept (i=1), the second A skipped, B kept (i=2), C dropped (i=3).
      if (lastError != null && lastError.compareLogicalPositionTo(error) == 0) {
        if (lastError.getDescription().equals(error.getDescription())) {
          continue;
        }
        i++;
      }
      else {
        // A new position restarts the count, so the first error at each position is always kept
        // when limit is at least 1; a limit of 0 or less keeps nothing.
        i = 1;
      }
      if (i <= limit) {
        result.add(error);
      }
      // Errors dropped for exceeding the limit still become lastError, so later duplicates of them
      // are skipped rather than counted.
      lastError = error;
    }
    return result;
  }

  public static @NotNull TextFieldWithBrowseButton createTextFieldWithBrowseButton(@NotNull final Project project,
                                                                                   @NotNull final String description) {
    // The zero column count lets the field size itself from its layout instead of a fixed column
    // width.
    final TextFieldWithBrowseButton field = new TextFieldWithBrowseButton(new JTextField(0));
    final FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor();
    @NotNull final JTextField textField = field.getChildComponent();
    textField.setDisabledTextColor(UIUtil.getLabelDisabledForeground());
    // The browse dialog and the completion popup below use the same descriptor, so both accept a
    // single non-archive file and write the whole path into the field.
    field.addBrowseFolderListener(description, null, project, descriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT);
    FileChooserFactory.getInstance().installFileCompletion(textField, descriptor, true, project);
    return field;
  }

  public static @NotNull JEditorPane createDefaultContent(final @NotNull String message) {
    return createHtmlViewer(message, null);
  }

  /**
   * The CSS font rule in the head applies the font and the label foreground color to the caller's
   * body HTML; without a font the label font is used.
   */
  public static @NotNull JEditorPane createHtmlViewer(@NotNull String innerBodyHtml, @Nullable Font font) {
    if (font == null) {
      font = StartupUiUtil.getLabelFont();
    }
    JEditorPane pane = SwingHelper.createHtmlViewer(true, font, null, null);
    String html = String.format("<html><head>%s</head><body>%s</body></html>",
                                UIUtil.getCssFontDeclaration(font, UIUtil.getLabelForeground(),
                                                             null, null), innerBodyHtml);
    pane.setText(html);
    return pane;
  }

  private static int getRadioIconWidth() {
    Icon icon = UIManager.getIcon("RadioButton.icon");
    // When the look and feel provides no radio icon, 12 is used as the icon width.
    return (icon != null ? icon.getIconWidth() : 12);
  }

  public static int getMarginForRadioButton(@NotNull final JRadioButton radioButton) {
    // Sums the left inset, left margin, icon width and icon-text gap, which is the horizontal
    // offset of the button's text from its left edge.
    return radioButton.getInsets().left + radioButton.getMargin().left + getRadioIconWidth() + radioButton.getIconTextGap();
  }

  public static boolean isVueFile(@NotNull final PsiFile file) {
    // Compares by language ID lookup, so when no language with that ID is registered the result is
    // false for every file.
    Language vue = Language.findLanguageByID("Vue");
    return vue != null && vue.equals(file.getLanguage());
  }


  /**
   * Requires both the HTML language and the HTML file type by name, so files that parse as HTML
   * but are registered under another file type are excluded.
   */
  public static boolean isPureHtmlFile(@NotNull PsiFile file) {
    if (file.getLanguage() == HTMLLanguage.INSTANCE) {
      FileType fileType = FileTypeRegistry.getInstance().getFileTypeByFileName(file.getName());
      return fileType == HtmlFileType.INSTANCE;
    }
    return false;
  }

  public static @NotNull String getAbsoluteOrRelativePathToProjectRoot(@NotNull final Project project, @NotNull final VirtualFile file) {
    final VirtualFile baseDir = project.getBaseDir();
    // The strict ancestor check sends the base directory itself to the else branch. A file under
    // it yields the base directory name joined to the relative path, e.g. app plus src/a.js with
    // the platform separator.
    if (baseDir != null && VfsUtilCore.isAncestor(baseDir, file, true)) {
      String relativePath = VfsUtilCore.getRelativePath(file, baseDir, File.separatorChar);

      if (StringUtil.isEmpty(relativePath)) {
        return baseDir.getName();
      } else {
        return baseDir.getName() + File.separatorChar + relativePath;
      }
    }
    else {
      // Files outside the project are shown by their full path, shortened relative to the user
      // home directory where possible.
      return FileUtil.getLocationRelativeToUserHome(file.getPresentableUrl());
    }
  }

  public static @Nullable IntentionAction createDetailsAction(@NotNull Project project, @NotNull VirtualFile fileToLint,
                                                              @Nullable GeneralCommandLine commandLine,
                                                              @NotNull ProcessOutput output, @Nullable Icon linterIcon) {
    // No action is offered unless stderr holds at least one line break; single-line or empty
    // output returns null.
    if (!StringUtil.containsLineBreak(output.getStderr())) {
      return null;
    }
    // The path is computed in a read action; once the project is disposed, the plain presentable
    // URL is used instead of the project-relative form.
    String presentableFilePath = ReadAction.compute(() -> project.isDisposed() ? fileToLint.getPresentableUrl()
                                                                               : getAbsoluteOrRelativePathToProjectRoot(project,
                                                                                                                        fileToLint));
    final String title = "Failed to lint " + presentableFilePath;
    return new JsqtViewProcessOutputAction(title, linterIcon, commandLine, null, output);
  }

  public static @NotNull VirtualFile checkPath(@NotNull final String path, final boolean isDir, @NotNull final String fieldName)
    throws ExecutionException {
    final VirtualFile result = createVirtualFileOrNull(path, isDir);
    if (result == null) {
      // The message names the field so the user can tell which setting holds the bad path.
      throw new ExecutionException("Please specify correct path to " + fieldName);
    }

    return result;
  }

  private static @Nullable VirtualFile createVirtualFileOrNull(@NotNull String path, final boolean isDir) {
    final VirtualFile virtualFile = JSLinterConfigFileUtil.findLocalFileByPath(path);
    // Null unless the file exists, is valid, and its directory flag matches isDir; e.g. a file
    // passed where a directory is expected gives null.
    return virtualFile != null && virtualFile.isValid() && isDir == virtualFile.isDirectory() ? virtualFile : null;
  }

  public static @Nullable JSLinterFileLevelAnnotation validateInterpreterAndPackage(@NotNull Project project,
                                                                                    @Nullable NodeJsInterpreter interpreter,
                                                                                    @Nullable NodePackage linterPackage,
                                                                                    @NotNull String packageName,
                                                                                    @Nullable VirtualFile fileToLint) {
    // Interpreter problems are checked first and take precedence over any package problem; the
    // message is decapitalized for use as the annotation text.
    String errorMessage = NodeInterpreterUtil.validateAndGetErrorMessage(interpreter);
    if (errorMessage != null) {
      return new JSLinterFileLevelAnnotation(StringUtil.decapitalize(errorMessage));
    }

    if (linterPackage == null || !linterPackage.isValid(project)) {
      // A missing package is passed on as an empty path, which makes createLinterPackageError ask
      // the user to specify the path.
      String path = linterPackage != null ? linterPackage.getSystemDependentPath() : "";
      JSLinterFileLevelAnnotation error = createLinterPackageError(project, path, packageName, fileToLint);

      return error;

    }
    // Null means both the interpreter and the package passed validation.
    return null;
  }

  /**
   * Chooses one of three messages: empty path asks for a path; a path directly under a
   * node_modules folder inside the project asks for installation; anything else asks for a correct
   * path.
   */
  public static JSLinterFileLevelAnnotation createLinterPackageError(@NotNull Project project,
                                                                     @NotNull String linterPackagePath,
                                                                     final @NonNls @NotNull String packageName,
                                                                     @Nullable VirtualFile fileToLint) {
    if (StringUtil.isEmptyOrSpaces(linterPackagePath)) {
      LOG.debug(String.format("Path to package %s is empty", packageName));
      return new JSLinterFileLevelAnnotation(String.format("Please specify path to '%s' package", packageName));
    }
    final File idealPackage = new File(linterPackagePath);
    // The install case needs the package's parent folder to be named node_modules and to lie
    // strictly under the project base path, e.g. base /proj and /proj/node_modules/pkg.
    if (idealPackage.getParentFile() != null && "node_modules".equals(idealPackage.getParentFile().getName())) {
      final String basePath = project.getBasePath();
      if (basePath != null && FileUtil.isAncestor(new File(basePath), idealPackage, true)) {
        LOG.debug(String.format("Package %s is not installed in path %s", packageName, linterPackagePath));
        final String message = String.format("Please install '%s' package", packageName);
        JSLinterFileLevelAnnotation result = new JSLinterFileLevelAnnotation(null, message,
                                                                             HighlightSeverity.ERROR, new JSLinterStandardFixes());
        // The npm install fix is added only when a package.json is found upward from the linted
        // file; without a file or package.json the annotation carries only the standard fixes.
        VirtualFile packageJson = fileToLint != null ? PackageJsonUtil.findUpPackageJson(fileToLint) : null;
        if (packageJson != null) {
          result.getFixes().setOtherFixes(Collections.singletonList(new NpmInstallQuickFix(project, packageJson)));
        }
        return result;
      }
    }
    LOG.debug(String.format("Path to package %s is invalid: %s", packageName, linterPackagePath));
    return new JSLinterFileLevelAnnotation(String.format("Please specify path to '%s' package correctly", packageName));
  }

  public static @Nullable Document getDocumentForElement(@NotNull PsiElement element) {
    if (!element.isValid()) return null;
    PsiFile file = element.getContainingFile();
    if (file == null || !file.isValid()) return null;
    // Injected fragments are mapped through their original file to the top-level host file, so the
    // returned document is the one shown in the editor rather than the fragment's.
    file = InjectedLanguageManager.getInstance(file.getProject()).getTopLevelFile(file.getOriginalFile());
    return PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
  }

  public static void reportCodeStyleSettingsAlreadyImported(final @NotNull Project project, final String toolName) {
    NOTIFICATION_GROUP.createNotification(
      JavaScriptBundle.message("javascript.linter.import.nothing.to.import", toolName), NotificationType.INFORMATION)
      .notify(project);
  }

  public static void reportCodeStyleSettingsImported(final @NotNull Project project,
                                                     final @NotNull String linterName,
                                                     final @NotNull VirtualFile file,
                                                     final @NotNull Collection<String> importedRuleNames,
                                                     final @Nullable Runnable resetAction) {
    String notification = JavaScriptBundle.message("javascript.linter.import.notification",
                                                   linterName,
                                                   file
                                                     .getName());
    // The rules line is added only when rules were imported; the singular or plural phrase follows
    // the count, e.g. one name gives "rule was".
    if (!importedRuleNames.isEmpty()) {
      notification += "\n" + JavaScriptBundle.message("javascript.linter.import.notification.rules.applied",
                                                      importedRuleNames.size() == 1 ? "rule was" : "rules were",
                                                      StringUtil.join(importedRuleNames, ", "));
    }
    reportCodeStyleSettingsImported(project, notification, file, resetAction);
  }


  public static void reportCodeStyleSettingsImported(final @NotNull Project project,
                                                     @NotNull String message,
                                                     final @Nullable VirtualFile file,
                                                     final @Nullable Runnable resetAction) {
    final Notification notification = NOTIFICATION_GROUP.createNotification(message, NotificationType.INFORMATION);

    if (file != null) {
      // The edit action opens the imported file at offset 0; it does nothing if the file became
      // invalid or the project was disposed by the time it is clicked.
      notification.addAction(new NotificationAction(String.format("Edit '%s'", file.getName())) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification n) {
          if (!file.isValid() || project.isDisposed()) return;
          Navigatable navigatable =
            PsiNavigationSupport.getInstance().createNavigatable(project, file, 0);
          navigatable.navigate(true);
        }
      });
    }
    if (resetAction != null) {
      // The reset action runs later, after the notification is shown, so it first checks that the
      // project is still open, then runs the reset and posts a confirmation notification.
      notification.addAction(new NotificationAction(JavaScriptBundle.message("javascript.linter.import.notification.reset")) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
          if (project.isDisposed()) {
            return;
          }
          resetAction.run();
          NOTIFICATION_GROUP.createNotification(
            JavaScriptBundle.message("javascript.linter.import.notification.restored"), NotificationType.INFORMATION)
            .notify(project);
        }
      });
    }
    // Actions must be added before notify, since they are attached to this notification object
    // when it is shown.
    notification.notify(project);
  }

  @NotNull
  public static String getRedErrorTextHtml(String error) {
    // The text is wrapped in a font tag colored with the hex of the red theme color and then in an
    // HTML wrapper.
    return XmlStringUtil.wrapInHtml("<font color='#" + ColorUtil.toHex(JBColor.RED) + "'>" + error + "</font>");
  }

  public static @NotNull CharSequence convertLineSeparatorsToFileOriginal(@NotNull Project project,
                                                                          @NotNull CharSequence sequence,
                                                                          @NotNull VirtualFile file) {
    // Delegates to the language service utility, which converts the line separators of the
    // sequence to those of the given file.
    return JSLanguageServiceUtil.convertLineSeparatorsToFileOriginal(project, sequence, file);
  }
}
