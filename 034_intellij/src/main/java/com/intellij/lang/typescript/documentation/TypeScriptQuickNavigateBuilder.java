/*
 * Produces quick-navigate (hover) text for TypeScript elements. It first asks the running
 * TypeScript language service for quick info about the element's position and waits briefly. It
 * falls back to the JavaScript builder's own PSI-based text when the service gives nothing, cannot
 * be asked, or the element is a `this` expression or `this` type. The remaining overrides adjust
 * that fallback text for TypeScript: no prefix for fields and parameters, no initializer for
 * TypeScript consts, no extends/implements for type aliases, and variable types taken from the
 * documentation type lookup.
 */
package com.intellij.lang.typescript.documentation;

import com.google.gson.Gson;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.actions.JSShowTypeInfoAction;
import com.intellij.lang.javascript.documentation.JavaScriptQuickNavigateBuilder;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptThisType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.QuickInfoCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileLocationRequestArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptQuickInfoResponse;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;

import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptQuickNavigateBuilder extends JavaScriptQuickNavigateBuilder {

  /**
   * Upper bound, in milliseconds, on how long hover text waits for the language service before the
   * PSI-based text is used.
   */
  public static final int TIMEOUT_MILLIS = 300;

  @Nullable
  @Override
  protected String getQuickNavigateInfoForNavigationElement(@NotNull PsiElement element, @NotNull PsiElement originalElement) {
    // `this` expressions and `this` types never go to the service; they are always described by
    // the superclass.
    if (!isWhitelisted(originalElement)) {
      Future<String> doc = requestServiceQuickInfo(element, originalElement);
      // A late, empty or missing result falls through to the superclass text below.
      String info = JSLanguageServiceUtil.awaitFuture(doc, TIMEOUT_MILLIS);
      if (!StringUtil.isEmpty(info)) {
        // The service returns plain text, so characters such as `<` in `Array<string>` are escaped
        // before being shown as markup.
        return StringUtil.escapeXmlEntities(info);
      }
    }
    return super.getQuickNavigateInfoForNavigationElement(element, originalElement);
  }

  private static boolean isWhitelisted(@NotNull PsiElement originalElement) {
    return originalElement instanceof JSThisExpression || originalElement instanceof TypeScriptThisType;
  }

  @Nullable
  private static Future<String> requestServiceQuickInfo(@NotNull PsiElement element, @NotNull PsiElement originalElement) {
    if (ApplicationManager.getApplication().isDispatchThread() && !ApplicationManager.getApplication().isUnitTestMode()) {
      // no language service request on the EDT outside unit tests
      return null;
    }

    // skip it if mode or action is disabled
    TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(element.getProject());

    if (!settings.useService() || !settings.isUseServiceQuickNavigate()) {
      return null;
    }

    // Only elements in the TypeScript dialect are sent; plain JavaScript uses the fallback text.
    if (!DialectDetector.isTypeScript(originalElement)) {
      return null;
    }

    VirtualFile virtualFile = PsiUtilCore.getVirtualFile(originalElement);
    if (virtualFile == null) {
      return null;
    }

    TypeScriptCompilerService service = TypeScriptCompilerService.getServiceForFile(element.getProject(), virtualFile);
    // An existing service is required; this path does not start one, so before it is created hover
    // uses the fallback text.
    if (service == null || !service.isServiceCreated()) {
      return null;
    }

    // The position must point at the name. A declaration such as `export const foo = 1` starts at
    // `export`, but the query needs the offset of `foo`. Null identifiers keep the original
    // element.
    if (originalElement instanceof PsiNameIdentifierOwner) {
      PsiElement id = ((PsiNameIdentifierOwner)originalElement).getNameIdentifier();
      originalElement = ObjectUtils.coalesce(id, originalElement);
    }
    else  if (originalElement instanceof JSReferenceExpression) {
      // For a qualified reference like `a.b`, the name element `b` is used, so the query describes
      // `b` rather than `a`.
      originalElement = ObjectUtils.coalesce(((JSReferenceExpression)originalElement).getReferenceNameElement(), originalElement);
    }

    TextRange textRange = originalElement.getTextRange();
    int offset = textRange.getStartOffset();

    TypeScriptFileLocationRequestArgs args = new TypeScriptFileLocationRequestArgs();
    Document document = PsiDocumentManager.getInstance(element.getProject()).getDocument(originalElement.getContainingFile());
    // Without a document the offset cannot be turned into the file position the request needs.
    if (document == null) {
      return null;
    }
    TypeScriptLanguageServiceUtil.fillFilePosition(args, virtualFile, document, offset);

    QuickInfoCommand quickInfo = new QuickInfoCommand(args);
    // The response handler deserializes the raw reply with the service's Gson and returns its
    // displayString, or null when nothing could be deserialized.
    return service.sendCommand(quickInfo, (object, o) -> {
      Gson gson = JSLanguageServiceUtil.getGson(service);
      TypeScriptQuickInfoResponse response = TypeScriptLanguageServiceUtil.deserialize(gson, o, TypeScriptQuickInfoResponse.class);
      return response == null ? null : response.displayString;
    });
  }

  @NotNull
  @Override
  protected String getVarPrefix(@NotNull JSVariable variable) {
    // Fields and parameters get an empty prefix, so no declaration keyword is put before their
    // names.
    return variable instanceof TypeScriptField || variable instanceof JSParameter ? "" : super.getVarPrefix(variable);
  }

  @Override
  protected void appendVariableInitializer(@NotNull JSVariable variable, @NotNull StringBuilder info) {
    // Initializers of TypeScript const variables are left out of the info text.
    if (variable instanceof TypeScriptVariable && variable.isConst()) {
      return;
    }

    String initializer = variable.getLiteralOrReferenceInitializerText();
    // The superclass is only asked to append when a literal or reference initializer text exists.
    if (initializer != null) {
      super.appendVariableInitializer(variable, info);
    }
  }

  @Override
  protected void appendClassExtendsAndImplements(@NotNull JSClass aClass, @NotNull String fitName, @NotNull StringBuilder info) {
    // Type aliases get no extends/implements clause in the info text.
    if (aClass instanceof TypeScriptTypeAlias) {
      return;
    }

    super.appendClassExtendsAndImplements(aClass, fitName, info);
  }

  @Override
  protected JSType getVariableOrFieldType(@NotNull JSTypeDeclarationOwner variable) {
    // Uses the same type lookup as parameter docs in TypeScriptDocumentationProvider, so hover and
    // generated docs agree on variable types.
    return JSShowTypeInfoAction.getTypeForDocumentation(variable);
  }
}
