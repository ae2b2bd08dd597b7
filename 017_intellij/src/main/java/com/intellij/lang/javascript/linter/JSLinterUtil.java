/*
 * Static helpers shared by the JavaScript linter integrations. They turn "predef" global
 * declarations (string, list or map) into Rhino objects for linters run inside Rhino, and build
 * editor annotations with HTML tooltips and colours. They cut repeated errors at one position,
 * create settings widgets and HTML viewers, and check the Node interpreter and linter package
 * path. validateInterpreterAndPackage checks the interpreter first, then validatePackagePath,
 * which calls checkPath and turns its failure into a createLinterPackageError annotation. No state
 * is kept between calls; code-style import results are reported through notifications with
 * optional Edit and Reset actions.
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
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.lang.Language;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.linter.rhino.RhinoUtil;
import com.intellij.lang.javascript.modules.InstallNodeLocalDependenciesAction;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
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
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.ColorUtil;
import com.intellij.ui.JBColor;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.URLUtil;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;
import com.intellij.xml.util.XmlStringUtil;

import java.awt.Font;
import java.io.File;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.TopLevel;

/**
 * Stateless holder of static helpers; every member but the private nested quick fix is static.
 */
public class JSLinterUtil {

  /**
   * Private so the class is used only through its static methods.
   */
  private JSLinterUtil() {
  }

  /**
   * Any other predef type, such as a Number or null-free Boolean, falls through every branch and
   * yields an empty Rhino map.
   */
  @NotNull
  public static NativeObject convertPredefToRhinoMap(@NotNull Object predef) {
    Map<String, Object> map = new HashMap<>();

    if (predef instanceof String) {
      // A string such as "a, b:true" becomes {a=false, b=true} through the shared parser.
      map.putAll(convertPredefStrToMap((String)predef));
    }
    else if (predef instanceof List) {
      // Each String element maps to false; elements of other types are skipped silently, so ["$",
      // 5, "jQuery"] gives {$=false, jQuery=false}.
      for (Object elem : (List)predef) {
        if (elem instanceof String) {
          map.put((String)elem, false);
        }
      }
    }
    else if (predef instanceof Map) {
      // Entries whose key is not a String are dropped, and values are copied as they are, with no
      // check that they are Booleans.
      for (Map.Entry<?, ?> entry : ((Map<?, ?>)predef).entrySet()) {
        if (entry.getKey() instanceof String) {
          map.put((String)entry.getKey(), entry.getValue());
        }
      }
    }
    NativeObject rhinoMap = RhinoUtil.toRhinoMap(map);
    return rhinoMap;
  }

  @NotNull
  public static NativeArray convertPredefStrToNativeArray(@NotNull String predef, @NotNull Scriptable scope) {
    // Only the names survive; the true/false flags parsed from the string are dropped, so "a,
    // b:true" becomes the array ["a", "b"].
    final Map<String, Boolean> structure = convertPredefStrToMap(predef);
    final NativeArray array = RhinoUtil.toRhinoArray(ContainerUtil.newArrayList(structure.keySet()));
    // Gives the array the Array prototype and parent of the given scope, so script code in that
    // scope can treat it as a normal array.
    ScriptRuntime.setBuiltinProtoAndParent(array, scope, TopLevel.Builtins.Array);
    return array;
  }
  
  // Parses comma-separated "name" or "name:true|false" entries
  @NotNull
  private static Map<String, Boolean> convertPredefStrToMap(@NotNull String predef) {
    // Linked map keeps the names in the order they first appear; a repeated name keeps its first
    // position but takes the flag of its last entry.
    Map<String, Boolean> map = ContainerUtil.newLinkedHashMap();
    // The tokenizer skips empty pieces between adjacent commas, but a piece of only spaces trims
    // to "" and is stored as an empty name.
    StringTokenizer st = new StringTokenizer(predef, ",");

    while (st.hasMoreTokens()) {
      String token = st.nextToken().trim();
      // indexOf finds the first colon only, so "a:b:true" has value "b:true", which is not a
      // boolean, and the whole token stays the name.
      int ind = token.indexOf(':');
      String name = token;
      boolean readonly = false;

      if (ind >= 0) {
        String value = token.substring(ind + 1).trim();

        // Only the exact lower-case words split the token; "x: true" gives name "x" flag true,
        // while "x:yes" or "x:TRUE" keep the full token as the name with flag false.
        if (Boolean.toString(true).equals(value) || Boolean.toString(false).equals(value)) {
          name = token.substring(0, ind).trim();
          readonly = Boolean.parseBoolean(value);
        }
      }
      map.put(name, readonly);
    }
    return map;
  }

  /**
   * Two paths: with explicit attributes the given severity is kept and no tooltip is set; without
   * them, any severity other than ERROR, such as a weak warning, is downgraded to a plain warning
   * annotation and gets an escaped HTML tooltip.
   */
  @NotNull
  public static Annotation createAnnotation(@NotNull AnnotationHolder holder,
                                            @NotNull HighlightSeverity severity,
                                            @Nullable TextAttributes textAttributes,
                                            @NotNull TextRange textRange,
                                            @NotNull final String message) {
    if (textAttributes != null) {
      Annotation annotation = holder.createAnnotation(severity, textRange, message);
      annotation.setEnforcedTextAttributes(textAttributes);
      // Both branches mark the annotation as not needing an update on typing, so it stays as the
      // linter produced it.
      annotation.setNeedsUpdateOnTyping(false);
      return annotation;
    }
    Annotation annotation;

    if (severity == HighlightSeverity.ERROR) {
      annotation = holder.createErrorAnnotation(textRange, message);
    }
    else {
      annotation = holder.createWarningAnnotation(textRange, message);
    }
    annotation.setNeedsUpdateOnTyping(false);
    setTooltipToAnnotation(annotation);
    return annotation;
  }

  /**
   * Escaping runs before the line-break swap, so the inserted br tags survive while markup in the
   * message shows as text; for "a<b\r\nc" the tooltip is "a&lt;b<br/>c" wrapped in html tags.
   */
  private static void setTooltipToAnnotation(@NotNull Annotation annotation) {
    String result = annotation.getMessage();
    result = XmlStringUtil.escapeString(result);
    result = StringUtil.convertLineSeparators(result, "\n").replace("\n", "<br/>");
    // A null message leaves the tooltip null instead of an empty html wrapper.
    String tooltip = annotation.getMessage() == null ? null : XmlStringUtil.wrapInHtml(result);
    annotation.setTooltip(tooltip);
  }

  /**
   * Registered attributes for the severity win, which covers custom severities; otherwise the
   * attributes key of the severity's highlight type is looked up in the given scheme, or in the
   * global scheme when none is passed.
   */
  @NotNull
  public static TextAttributes getTextAttributes(@Nullable EditorColorsScheme editorColorsScheme,
                                                 @NotNull SeverityRegistrar severityRegistrar,
                                                 @NotNull HighlightSeverity severity) {
    TextAttributes textAttributes = severityRegistrar.getTextAttributesBySeverity(severity);

    if (textAttributes != null) {
      return textAttributes;
    }
    editorColorsScheme = getColorsScheme(editorColorsScheme);
    HighlightInfoType.HighlightInfoTypeImpl type = severityRegistrar.getHighlightInfoTypeBySeverity(severity);
    TextAttributesKey key = type.getAttributesKey();
    textAttributes = editorColorsScheme.getAttributes(key);
    return textAttributes;
  }

  @NotNull
  private static EditorColorsScheme getColorsScheme(@Nullable EditorColorsScheme editorColorsScheme) {
    if (editorColorsScheme != null) {
      return editorColorsScheme;
    }
    editorColorsScheme = EditorColorsManager.getInstance().getGlobalScheme();
    return editorColorsScheme;
  }

  @NotNull
  public static List<JSLinterError> limitErrorsAtTheSamePosition(@NotNull List<? extends JSLinterError> errors, int limit) {
    // Sorts the caller's list in place, so the argument must be mutable and its order changes; the
    // sort groups errors at the same logical position next to each other.
    Collections.sort(errors, (o1, o2) -> o1.compareFully(o2));

    JSLinterError prev = null;
    List<JSLinterError> result = ContainerUtil.newArrayList();
    int count = 0;

    for (JSLinterError error: errors) {
      // Errors are grouped by logical position; an error with the same description as the one just
      // before it in the group is skipped without counting.
      if ((prev != null && prev.compareLogicalPositionTo(error) == 0)) {
        // With limit 2 and errors A, A, B, C at one spot: first A kept (count 1), second A
        // skipped, B kept (count 2), C dropped (count 3). Only neighbours after sorting are
        // compared, and a limit of 0 or less keeps nothing.
        if (prev.getDescription().equals(error.getDescription())) continue;
        count++;
      }
      else {
        count = 1;
      }
      if (count <= limit) {
        result.add(error);
      }
      // Updated even for errors over the limit, so later errors are still compared with their true
      // neighbour; a skipped duplicate leaves prev unchanged.
      prev = error;
    }
    return result;
  }
  
  @NotNull
  public static TextFieldWithBrowseButton createTextFieldWithBrowseButton(@NotNull Project project, @NotNull String description) {
    TextFieldWithBrowseButton textFieldWithBrowseButton = new TextFieldWithBrowseButton(new JTextField());
    // The same descriptor drives both the browse dialog and the typed-path completion, so both
    // offer single local files and exclude jar contents.
    FileChooserDescriptor fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor();
    JTextField textField = (JTextField)textFieldWithBrowseButton.getChildComponent();
    
    // Keeps text readable when the field is disabled by a settings checkbox.
    textField.setDisabledTextColor(UIUtil.getLabelDisabledForeground());
    textFieldWithBrowseButton.addBrowseFolderListener(
      description, null, project, fileChooserDescriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT
    );
    FileChooserFactory.getInstance().installFileCompletion(textField, fileChooserDescriptor, true, project);
    return textFieldWithBrowseButton;
  }

  @NotNull
  public static JEditorPane createDefaultContent(@NotNull String message) {
    return createHtmlViewer(message, null);
  }

  /**
   * The body HTML is inserted as given with no escaping, so callers must pass ready-made markup;
   * the head carries a CSS font rule built from the font and the label foreground colour.
   */
  @NotNull
  public static JEditorPane createHtmlViewer(@NotNull String innerBodyHtml, @Nullable Font font) {
    if (font == null) font = UIUtil.getLabelFont();
    JEditorPane viewer = SwingHelper.createHtmlViewer(true, font, null, null);

    String html = String.format("<html><head>%s</head><body>%s</body></html>",
                                UIUtil.getCssFontDeclaration(font, UIUtil.getLabelForeground(), null, null),
                                innerBodyHtml);
    viewer.setText(html);
    return viewer;
  }

  public static int getRadioIconWidth() {
    Icon icon = UIManager.getIcon("RadioButton.icon");

    // Falls back to 12 pixels when the current look and feel registers no radio button icon.
    return icon != null ? icon.getIconWidth() : 12;
  }

  public static boolean isVueFile(@NotNull PsiFile file) {
    // Vue is looked up by language ID at runtime, so when no Vue language is registered the result
    // is false rather than an error.
    final Language vueLang = Language.findLanguageByID("Vue");
    final Language language = file.getLanguage();

    return vueLang != null && vueLang.equals(language);
  }

  public static boolean isPureHtmlFile(@NotNull PsiFile file) {
    // Requires both the HTML language and a file name that maps to the plain HTML file type, which
    // rules out files whose language is HTML but whose type is another one.
    if (file.getLanguage() == HTMLLanguage.INSTANCE) {
      final FileType fileTypeByName = FileTypeRegistry.getInstance().getFileTypeByFileName(file.getName());

      return fileTypeByName == HtmlFileType.INSTANCE;
    }
    return false;
  }

  @NotNull
  public static String getAbsoluteOrRelativePathToProjectRoot(@NotNull Project project, @NotNull VirtualFile file) {
    VirtualFile root = project.getBaseDir();

    // The ancestor check is strict, so only files below the base directory get the short form.
    // With base dir "app" and file app/src/a.js the result is "app" + separator + "src/a.js",
    // using the platform separator.
    if (root != null && VfsUtilCore.isAncestor(root, file, true)) {
      String path = VfsUtilCore.getRelativePath(file, root, File.separatorChar);
        
      return StringUtil.isEmpty(path)
               ? root.getName()
               : root.getName() + File.separatorChar+path;
    }
    // Files outside the project fall back to the full location, shortened to a home-relative form
    // where possible.
    return FileUtil.getLocationRelativeToUserHome(file.getPresentableUrl());
  }

  @Nullable
  public static IntentionAction createDetailsAction(@NotNull Project project,
                                                    @NotNull VirtualFile fileToLint,
                                                    @Nullable GeneralCommandLine commandLine,
                                                    @NotNull ProcessOutput processOutput, @Nullable Icon icon) {
    String stderr = processOutput.getStderr();

    // Only stderr that has a line break gets a details action; single-line or empty stderr returns
    // null.
    if (StringUtil.containsLineBreak(stderr)) {
      // Path resolution reads project and file system data, so it runs in a read action; a project
      // disposed meanwhile falls back to the file's presentable URL.
      String presentableFilePath = ReadAction.compute(() -> {
        return project.isDisposed() ? fileToLint.getPresentableUrl() : getAbsoluteOrRelativePathToProjectRoot(project, fileToLint);
      });
      return new JsqtViewProcessOutputAction("Failed to lint " + presentableFilePath, icon, commandLine, null, processOutput);
    }
    return null;
  }

  @NotNull
  public static VirtualFile checkPath(@NotNull String path, boolean isDir, @NotNull String fieldName) throws ExecutionException {
    final VirtualFile file = JSLinterConfigFileUtil.findLocalFileByPath(path);

    // Fails when the path resolves to nothing, to an invalid file, or to a file when a directory
    // was wanted (or the reverse); fieldName only shapes the message.
    if (file == null || !file.isValid() || isDir != file.isDirectory()) {
      throw new ExecutionException("Please specify correct path to " + fieldName);
    }
    return file;
  }

  @Nullable
  public static JSLinterFileLevelAnnotation validateInterpreterAndPackage(@NotNull Project project,
                                                                          @NotNull String packageName,
                                                                          @NotNull JSNpmLinterState<?> linterState) {
    // Resolves the configured interpreter reference against the project and reads the package path
    // from the stored linter state.
    return validateInterpreterAndPackage(project, linterState.getInterpreterRef().resolve(project), linterState.getLinterPackagePath(), packageName);
  }

  @Nullable
  public static JSLinterFileLevelAnnotation validateInterpreterAndPackage(@NotNull Project project,
                                                                          @Nullable NodeJsInterpreter interpreter,
                                                                          @Nullable String packagePath,
                                                                          @NotNull String packageName) {
    // The interpreter is checked first; when it fails, its message is decapitalized and returned
    // and the package path is not checked at all. A null result means both checks passed.
    final String interpreterErrorMessage = NodeInterpreterUtil.validateAndGetErrorMessage(interpreter);

    if (interpreterErrorMessage != null) {
      return new JSLinterFileLevelAnnotation(StringUtil.decapitalize(interpreterErrorMessage));
    }
    return validatePackagePath(project, packageName, packagePath);
  }

  @Nullable
  public static JSLinterFileLevelAnnotation validatePackagePath(@NotNull Project project, @NotNull String packageName, @Nullable String path) {
    // A null path is treated as empty so the error builder below reports a missing path rather
    // than a wrong one.
    final String packagePath = StringUtil.notNullize(path);

    try {
      checkPath(packagePath, true, packageName);
      return null;
    }
    catch (ExecutionException e) {
      return createLinterPackageError(project, packagePath, packageName);
    }
  }

  /**
   * Three outcomes: a blank path asks for a path; a path directly inside the project's top-level
   * node_modules asks to install the package; anything else asks to fix the path.
   */
  public static JSLinterFileLevelAnnotation createLinterPackageError(@NotNull Project project, @NotNull String packagePath, @NonNls @NotNull String packageName) {
    if (StringUtil.isEmptyOrSpaces(packagePath)) {
      return new JSLinterFileLevelAnnotation(String.format("Please specify path to '%s' package", packageName));
    }
    else {
      File expectedFolder = new File(packagePath);

      // Folders are compared as File paths without resolving them. With base /home/p,
      // /home/p/node_modules/eslint gives the install message, while a scoped
      // /home/p/node_modules/@scope/pkg has parent "@scope" and falls to the fix-the-path message.
      if (expectedFolder.getParentFile() != null && "node_modules".equals(expectedFolder.getParentFile().getName()) &&
          Objects.equals(expectedFolder.getParentFile().getParentFile(), new File(project.getBasePath()))) {
        String message = String.format("Please install '%s' package", packageName);
        JSLinterFileLevelAnnotation fileLevelAnnotation =
          new JSLinterFileLevelAnnotation(null, message, HighlightSeverity.ERROR, new JSLinterStandardFixes());
        // The npm install quick fix is offered only when package.json sits directly in the project
        // base directory.
        VirtualFile packageJson = project.getBaseDir().findChild("package.json");

        if (packageJson != null) {
          fileLevelAnnotation.getFixes().setOtherFixes(Collections.singletonList(new MyInstallNpmIntention(project)));
        }
        return fileLevelAnnotation;
      }
    }
    return new JSLinterFileLevelAnnotation(String.format("Please specify path to '%s' package correctly", packageName));
  }

  @Nullable
  public static Document getDocumentForElement(@NotNull PsiElement element) {
    // Stale PSI returns null instead of throwing, since elements may be invalidated between
    // linting and annotating.
    if (!element.isValid()) return null;
    PsiFile psiFile = element.getContainingFile();
    if (psiFile == null || !psiFile.isValid()) return null;
    // Injected fragments are mapped back through the original file to their top-level host, so
    // offsets refer to the real editor document.
    psiFile = InjectedLanguageManager.getInstance(psiFile.getProject()).getTopLevelFile(psiFile.getOriginalFile());
    return PsiDocumentManager.getInstance(psiFile.getProject()).getDocument(psiFile);
  }

  @NotNull
  public static String convertLineSeparatorsToFileOriginal(@NotNull Project project,
                                                           @NotNull String fileContent,
                                                           @NotNull VirtualFile file) {
    // Content is expected to use "\n"; it is converted only when the file uses another separator,
    // and otherwise returned without copying.
    String endline = FileDocumentManager.getInstance().getLineSeparator(file, project);

    if (endline.equals("\n")) return fileContent;
    return StringUtil.convertLineSeparators(fileContent, endline);
  }

  public static void reportCodeStyleSettingsAlreadyImported(@NotNull Project project, String toolName) {
    String message = JSBundle.message("javascript.linter.import.nothing.to.import", toolName);
    Notification notification = JSLinterGuesser.NOTIFICATION_GROUP.createNotification(message, NotificationType.INFORMATION);

    notification.notify(project);
  }

  public static void reportCodeStyleSettingsImported(@NotNull Project project,
                                                     @NotNull String linterName,
                                                     @NotNull VirtualFile file,
                                                     @NotNull Collection<String> importedRuleNames) {
    reportCodeStyleSettingsImported(project, linterName, file, importedRuleNames, null);
  }

  public static void reportCodeStyleSettingsImported(@NotNull Project project,
                                                     @NotNull String linterName,
                                                     @NotNull VirtualFile file,
                                                     @NotNull Collection<String> importedRuleNames,
                                                     @Nullable Runnable resetAction) {
    // No notification is shown when nothing was imported.
    if (importedRuleNames.isEmpty()) return;
    // Rule names are sorted alphabetically and joined with ", ", and the count is passed
    // separately for the message's plural form.
    String rules = importedRuleNames.stream().sorted().collect(Collectors.joining(", "));
    String message = JSBundle.message("javascript.linter.import.notification", linterName, file.getName(), rules, importedRuleNames.size());

    reportCodeStyleSettingsImported(project, message, file, resetAction);
  }
  
  public static void reportCodeStyleSettingsImported(@NotNull Project project,
                                                     @NotNull String message,
                                                     @Nullable VirtualFile file,
                                                     @Nullable Runnable resetAction) {
    Notification notification = JSLinterGuesser.NOTIFICATION_GROUP.createNotification(message, NotificationType.INFORMATION);

    if (file != null) {
      // The Edit action checks file validity and project disposal on click, because the
      // notification can be clicked long after the import.
      notification.addAction(new NotificationAction(String.format("Edit '%s'", file.getName())) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
          if (!file.isValid()) return;
          if (project.isDisposed()) return;
          // Opens the file at offset 0 and requests focus.
          PsiNavigationSupport.getInstance().createNavigatable(project, file, 0).navigate(true);
        }
      });
    }
    if (resetAction != null) {
      // The reset action runs the caller's undo code first and then posts a separate notification
      // that settings were restored.
      notification.addAction(new NotificationAction(JSBundle.message("javascript.linter.import.notification.reset")) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
          if (project.isDisposed()) return;
          resetAction.run();
          Notification restored =
            JSLinterGuesser.NOTIFICATION_GROUP.createNotification(JSBundle.message("javascript.linter.import.notification.restored"),
                                                                  NotificationType.INFORMATION);

          restored.notify(project);
        }
      });
    }
    notification.notify(project);
  }
  
  public static String addHtmlURLMarkupIfNeeded(@NotNull String message) {
    // Text that cannot hold a URL is returned unchanged and unwrapped; otherwise the result is
    // always wrapped in html tags, even when the pattern finds no match.
    if (!URLUtil.canContainUrl(message)) return message;
    StringBuilder builder = new StringBuilder("<html>");
    Matcher matcher = URLUtil.URL_PATTERN.matcher(message);
    int position = 0;

    // Each match becomes an anchor whose href and text are both the matched URL; the text between
    // matches is copied unescaped, so a message with one URL in the middle becomes prefix, anchor,
    // suffix.
    while (matcher.find()) {
      final String group = MessageFormat.format("<a href=\"{0}\">{0}</a>", matcher.group());
      
      builder.append(message, position, matcher.start()).append(group);
      position = matcher.end();
    }
    // Appends whatever follows the last match, or the whole message when nothing matched.
    if (position < message.length()) {
      builder.append(message, position, message.length());
    }
    builder.append("</html>");
    return builder.toString();
  }

  @NotNull
  public static String getRedErrorTextHtml(String errorMessage) {
    // The message is placed inside the font tag unescaped, so it may carry its own markup.
    return XmlStringUtil.wrapInHtml("<font color='#" + ColorUtil.toHex(JBColor.RED) + "'>" + errorMessage + "</font>");
  }

  /**
   * Quick fix attached to the "Please install" annotation; it runs the project's npm install and
   * shows its console.
   */
  private static class MyInstallNpmIntention implements IntentionAction {
    private final String myText;

    MyInstallNpmIntention(@NotNull Project project) {
      // Label is built once at creation from the npm manager's presentable install command.
      myText = "Run '" + NpmManager.getInstance(project).getNpmInstallPresentableText() + "'";
    }

    @Override
    @Nls
    @NotNull
    public String getText() {
      return myText;
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      String name = JSBundle.message("node.js.quickfix.install.node.module.update.modules.family.name");
      return name;
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      // Always offered; the package.json check happens again when it is invoked.
      return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      // package.json is looked up again at invoke time, so if it was removed since the annotation
      // was made, nothing runs.
      VirtualFile packageJson = project.getBaseDir().findChild("package.json");
      
      if (packageJson != null) {
        InstallNodeLocalDependenciesAction.runAndShowConsole(project, packageJson);
      }
    }

    @Override
    public boolean startInWriteAction() {
      // Runs an external install process with a console and edits no document, so it must not
      // start inside a write action.
      return false;
    }
  }
}
