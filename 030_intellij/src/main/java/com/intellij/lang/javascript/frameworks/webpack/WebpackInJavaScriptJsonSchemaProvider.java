/*
 * Supplies the bundled webpack JSON schema for JavaScript files and limits where that schema
 * applies. isAvailable admits a file only when the registry flag is on, its base name starts with
 * "webpack" in any case, and its type is a JavaScript file type. isInPoweredArea first reads the
 * element's file in a read action. It then asks for the file's webpack config ranges, which
 * getModuleExportsParts computes and the cache keeps until the file changes. The ranges come from
 * object or array literals assigned to module.exports or exports, object literals reached through
 * a variable on the right of such an assignment, and object literals inside variables named
 * webpackConfig.
 */
package com.intellij.lang.javascript.frameworks.webpack;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.json.JsonSchemaInJavaScriptAbstractProvider;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCommaExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory;
import com.jetbrains.jsonSchema.extension.SchemaType;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WebpackInJavaScriptJsonSchemaProvider extends JsonSchemaInJavaScriptAbstractProvider {

  protected WebpackInJavaScriptJsonSchemaProvider() {
    // The schema is looked up as a resource relative to this class, so the JSON file must ship on
    // the classpath at this path.
    super(JsonSchemaProviderFactory.getResourceFile(WebpackInJavaScriptJsonSchemaProvider.class, "/jsonSchemas/webpack-schema.json"));
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull VirtualFile file) {
    // The flag defaults to true when unset. Example: "webpack.config.js" has base name
    // "webpack.config", which passes; "WebPack.prod.js" passes after lower-casing; "my-webpack.js"
    // fails because the name must start with the prefix.
    return Registry.is("JavaScript.WebPack.With.JsonSchema", true)
           && file.getNameWithoutExtension().toLowerCase().startsWith("webpack")
           && DialectDetector.JAVASCRIPT_FILE_TYPES.contains(file.getFileType());
  }

  @NotNull
  @Override
  public String getName() {
    return "Webpack";
  }

  @Override
  public SchemaType getSchemaType() {
    return SchemaType.embeddedSchema;
  }

  @Override
  public int getOrder() {
    return 1;
  }

  @Override
  protected boolean isInPoweredArea(@NotNull PsiElement element) {
    // Access to the containing file and its validity runs inside a read action. A missing file, an
    // invalid element or an invalid file yields null, which is turned into false just below.
    final PsiFile file = ApplicationManager.getApplication().runReadAction((Computable<PsiFile>)() -> {
      if (element.getContainingFile() == null || !element.isValid() || !element.getContainingFile().isValid()) {
        return null;
      }
      return element.getContainingFile();
    });
    if (file == null) return false;
    // The file is the cache dependency, so the ranges are rebuilt after any change to the file and
    // reused between edits.
    final List<TextRange> ranges = CachedValuesManager
      .getCachedValue(file, () -> CachedValueProvider.Result.create(getModuleExportsParts(file), file));
    // A range must fully enclose the element's range, not merely overlap it. An empty list gives
    // false.
    return ContainerUtil.or(ranges, r -> r.contains(element.getTextRange()));
  }

  private static List<TextRange> getModuleExportsParts(@NotNull final PsiFile file) {
    // An assignment counts only if its parent is a statement or comma expression. This drops
    // assignments nested in larger expressions, such as the inner one in "a = module.exports =
    // {}".
    final List<JSAssignmentExpression> assignmentCandidates =
      PsiTreeUtil.findChildrenOfType(file, JSAssignmentExpression.class).stream()
        .filter(e -> (e.getParent() instanceof JSStatement || e.getParent() instanceof JSCommaExpression) &&
                     e.getDefinitionExpression() != null && isModuleExports(e.getDefinitionExpression().getExpression()))
        .collect(Collectors.toList());

    // The whole assignment's range is taken, including its left side, not only the literal on the
    // right.
    final List<TextRange> directParts =
      assignmentCandidates.stream()
        .filter(e -> e.getDefinitionExpression().getInitializer() instanceof JSObjectLiteralExpression ||
                     e.getDefinitionExpression().getInitializer() instanceof JSArrayLiteralExpression)
        .map(PsiElement::getTextRange).collect(Collectors.toList());

    // For "module.exports = config", the range is that of config's object literal initializer
    // where the variable is declared, not of the assignment. Initializers that don't resolve this
    // way give null and are dropped.
    final List<TextRange> fromVariableReferences =
      assignmentCandidates.stream().map(e -> getObjectLiteralFromReference(e.getDefinitionExpression().getInitializer()))
        .filter(e -> e != null).map(PsiElement::getTextRange).collect(Collectors.toList());
    directParts.addAll(fromVariableReferences);

    // The name is matched ignoring case. The first object literal found under the variable is
    // used, so it may be a nested one if the initializer isn't itself a literal.
    final List<TextRange> fromVariable =
      PsiTreeUtil.findChildrenOfType(file, JSVariable.class)
        .stream().filter(v -> "webpackConfig".equalsIgnoreCase(v.getName()))
        .map(v -> PsiTreeUtil.findChildOfType(v, JSObjectLiteralExpression.class))
        .filter(e -> e != null)
        .map(PsiElement::getTextRange).sorted(Comparator.comparingInt(TextRange::getStartOffset)).collect(Collectors.toList());
    directParts.addAll(fromVariable);

    // The three groups are merged and then ordered by start offset.
    return directParts.stream().sorted(Comparator.comparingInt(TextRange::getStartOffset)).collect(Collectors.toList());
  }

  /**
   * Only an object literal initializer is accepted here, unlike the direct case, which also takes
   * array literals. Non-references, unresolved references and targets that aren't variables all
   * give null.
   */
  private static JSExpression getObjectLiteralFromReference(JSExpression initializer) {
    if (initializer instanceof JSReferenceExpression) {
      final PsiElement resolve = ((JSReferenceExpression)initializer).resolve();
      if (resolve != null && resolve.isValid() && resolve instanceof JSVariable) {
        JSExpression varInitializer = ((JSVariable)resolve).getInitializer();
        return varInitializer instanceof JSObjectLiteralExpression ? varInitializer : null;
      }
    }
    return null;
  }

  private static boolean isModuleExports(@Nullable final JSExpression expression) {
    // A null expression fails the instanceof test, so it gives false.
    return (expression instanceof JSReferenceExpression &&
            (JSSymbolUtil.isAccurateReferenceExpressionName((JSReferenceExpression)expression, "module", "exports") ||
             JSSymbolUtil.isAccurateReferenceExpressionName((JSReferenceExpression)expression, "exports")));
  }

}
