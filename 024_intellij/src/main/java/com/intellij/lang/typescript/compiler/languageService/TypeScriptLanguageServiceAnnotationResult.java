package com.intellij.lang.typescript.compiler.languageService;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.javascript.flow.LogicalNavigationLinkHandler;
import com.intellij.lang.javascript.service.JSLanguageServiceAnnotationResult;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptDiagnosticsResponse;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptResponseCommon;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.File;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptLanguageServiceAnnotationResult extends JSLanguageServiceAnnotationResult {

  private final int myErrorCode;
  @Nullable
  private final String mySource;

  /**
   * These are the diagnostic codes that get special highlighting in getHighlightingTypeByCode.
   */
  private static class Codes {
    private static final IntSet UNKNOWN_SYMBOL = IntOpenHashSet.of(
      2304, // Cannot find name 'XXX'.
      2339, // Property == does not exist on type
      2305, // Module == has no exported member 'WaitFor'
      2551, // Property == does not exist on type X. Did you mean Y?
      2552, // Cannot find name '$'. Did you mean 'jQuery'?
      2580, // Cannot find name == Try npm install @types/node if it exists or add a new declaration (.d.ts) file containing
      2582, // Cannot find name '' Did you mean ''? Try npm i  --save-dev @types/jest or npm i  --save-dev @types/mocha and then add <> to the types field in your tsconfig.
      2583, // Cannot find name '' Do you need to change your target library? Try changing the `lib` compiler option to or later.
      2584, // Cannot find name == Do you need to change your target library? Try changing the `lib` compiler option to include 'dom'.
      2663, // Cannot find name $jie. Did you mean the instance member 'this.$jie'?
      2693, // 'xxx' only refers to a type, but is being used as a value here.
      2694,
      2749, // `t` refers to a value, but is being used as a type here.
      4025, // Exported variable has or is using private name '___'
      4081,
      18004 // No value exists in scope for the shorthand property 'jQuery'. Either declare one or provide an initializer.
    );

    private static final IntSet UNUSED_SYMBOL = IntOpenHashSet.of(
      6133, // Property is declared but its value is never read
      6138, // Property is declared but its value is never read
      6196  // Class declared but never used
    );
  }

  @NotNull
  public static TypeScriptLanguageServiceAnnotationResult buildAnnotation(
    @Nullable String fileName,
    @NotNull TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics diagnostic,
    Project project,
    @Nullable LanguageServiceInfo instance
  ) {
    String category = diagnostic.category;
    // A diagnostic without a category is treated as an error.
    if (StringUtil.isEmpty(category)) {
      category = "error";
    }

    final TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnosticsLineInfo start = diagnostic.start;
    final TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnosticsLineInfo end = diagnostic.end;

    // Null text becomes "error", and surrounding whitespace is dropped before parsing and display.
    String simpleErrorText = StringUtil.notNullize(diagnostic.text, "error").trim();
    List<DiagnosticMessageItem> messageItems = DiagnosticMessageWithConcatenatedItemsParser.INSTANCE.parse(simpleErrorText, diagnostic.code, project, instance);

    String relatedErrors = parseRelatedErrors(diagnostic.relatedInformation, project, instance);
    String prefix = getSourceOrTsCodePrefix(diagnostic);
    String tooltip = DiagnosticMessageWithConcatenatedItemsParser.INSTANCE.messageItemsToHtml(messageItems, prefix, project) + relatedErrors;

    // The shown text carries the same prefix as the tooltip. Missing start or end positions fall
    // back to 0.
    return new TypeScriptLanguageServiceAnnotationResult(
      prefix + simpleErrorText,
      fileName,
      category,
      diagnostic.source,
      tooltip,
      diagnostic.code,
      start == null ? 0 : start.line,
      start == null ? 0 : start.offset,
      end == null ? 0 : end.line,
      end == null ? 0 : end.offset
    );
  }

  private static String getSourceOrTsCodePrefix(TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics diagnostic) {
    if (StringUtils.isNotBlank(diagnostic.source)) {
      return diagnostic.source + ": ";
    }
    // A non-blank source wins over the numeric code. The code prefix is skipped when the text
    // already starts with "TS", so it is not doubled, and also when the code is 0 or negative.
    // Code 2304 gives "TS2304: ".
    if (!StringUtil.notNullize(diagnostic.text).startsWith("TS") && diagnostic.code > 0) {
      return "TS" + diagnostic.code + ": ";
    }
    return "";
  }

  @NotNull
  private static String parseRelatedErrors(TypeScriptDiagnosticsResponse.DiagnosticRelatedInformation[] relatedInformation, Project project, LanguageServiceInfo instance) {
    if (relatedInformation == null || relatedInformation.length == 0) {
      return "";
    }

    StringBuilder result = new StringBuilder();
    for (TypeScriptDiagnosticsResponse.DiagnosticRelatedInformation information : relatedInformation) {
      String message = information.message;
      // Entries without a message are dropped whole, including their file link.
      if (StringUtil.isEmpty(message)) {
        continue;
      }

      // Each related entry is its own block with a 4px top margin, so the entries stack under the
      // main message.
      result.append("<div style=\"margin-top: ").append(4).append("px\">");
      TypeScriptResponseCommon.FileSpan fileSpan = information.span;
      if (fileSpan != null && fileSpan.file != null) {
        result.append(buildLink(fileSpan));
      }

      List<Fragment> fragments = DiagnosticMessageParser.INSTANCE.parse(message, information.code, project, instance);
      result.append(DiagnosticMessageParser.INSTANCE.fragmentsToHtml(fragments, project)).append("</div>");
    }

    return result.toString();
  }

  @NotNull
  private static String buildLink(TypeScriptResponseCommon.FileSpan span) {
    LocalFilePath file = span.file;
    String path = file.getPath();
    // No path or no start position gives no link. Otherwise the link text is the file name with
    // line and offset, e.g. "a.ts(3, 5): ".
    if (StringUtil.isEmpty(path) || span.start == null) {
      return "";
    }

    String fileName = new File(path).getName();
    String uri = LogicalNavigationLinkHandler.buildUri(path, span.start.line, span.start.offset);
    return new HtmlBuilder().appendLink(uri, fileName + "(" + span.start.line + ", " + span.start.offset + ")").append(": ").toString();
  }

  public TypeScriptLanguageServiceAnnotationResult(@NotNull String infoText, @Nullable String fileAbsolutePath) {
    // Info results carry no source or tooltip, and they take their code from the text.
    this(infoText, fileAbsolutePath, "info", null, null, -1, 0, 0, 0, 0);
  }

  public TypeScriptLanguageServiceAnnotationResult(@NotNull String errorText, @Nullable String fileAbsolutePath, @Nullable String category,
                                                   @Nullable String source, @Nullable String tooltipText,
                                                   int errorCode, int line, int column, int lineEnd, int columnEnd) {
    super(errorText, tooltipText, fileAbsolutePath, category, line, column, lineEnd, columnEnd);
    // A code of -1 means none was given, so it is read back from the text. "TS2304: Cannot find
    // name" yields 2304, and anything else stays -1.
    myErrorCode = errorCode == -1 ? getErrorCodeImpl(errorText) : errorCode;
    mySource = source;
  }

  public int getErrorCode() {
    return myErrorCode;
  }

  @Nullable
  public String getSource() {
    return mySource;
  }

  /**
   * Only text that starts with "TS" and contains a colon yields a code. The part between them is
   * trimmed and parsed, so "TS 2551 : x" gives 2551. The first colon anywhere in the text counts,
   * and an unparsable part such as "TS: x" gives -1.
   */
  private static int getErrorCodeImpl(String myErrorText) {
    String prefix = "TS";
    if (myErrorText.startsWith(prefix)) {
      int endCode = myErrorText.indexOf(":");
      if (endCode == -1) {
        return -1;
      }

      String code = myErrorText.substring(prefix.length(), endCode);
      try {
        return Integer.parseInt(code.trim());
      }
      catch (Exception ignored) {
      }
    }

    return -1;
  }

  @Override
  public ProblemHighlightType getHighlightType() {
    int code = getErrorCode();
    return getHighlightingTypeByCode(getDescription(), code, getCategory());
  }

  @Nullable
  public static ProblemHighlightType getHighlightingTypeByCode(String description, int code, @Nullable String category) {
    // -1 means no code could be found, so no code-specific highlighting applies.
    if (code == -1) {
      return null;
    }

    // Suggestions are checked only against the unused set, and every other category only against
    // the unknown set. An unknown-symbol code reported as a suggestion therefore gets no special
    // type.
    if (Objects.equals(category, "suggestion")) {
      if (Codes.UNUSED_SYMBOL.contains(code)) {
        // Unused diagnostics that name React, in either quote style, get plain information instead
        // of unused-symbol styling.
        if (description.contains("'React'") || description.contains("\"React\"")) {
          return ProblemHighlightType.INFORMATION;
        }
        return ProblemHighlightType.LIKE_UNUSED_SYMBOL;
      }
    }
    else if (Codes.UNKNOWN_SYMBOL.contains(code)) {
      return ProblemHighlightType.LIKE_UNKNOWN_SYMBOL;
    }

    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The classes must match exactly, so a subclass instance never equals this one. The code and
    // source join the base fields in both equals and hashCode.
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;
    TypeScriptLanguageServiceAnnotationResult result = (TypeScriptLanguageServiceAnnotationResult)o;
    return myErrorCode == result.myErrorCode && Objects.equals(mySource, result.mySource);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), myErrorCode, mySource);
  }
}
