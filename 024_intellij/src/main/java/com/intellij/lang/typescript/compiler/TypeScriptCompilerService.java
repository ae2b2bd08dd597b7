/*
 * Bridges IDE PSI positions and a TypeScript compiler service that speaks a JSON command protocol.
 * Static helpers find the project's language services, keep only instances of this class, and hand
 * each one clean commands or batches of changed files. Instance methods turn an element or caret
 * offset into a file-location or file-range request, send it with sendCommand, and decode the
 * response body with Gson into spans, signature types, quick info or a JSType. Subclasses supply
 * the transport, compilation, update and queue-flushing parts through the abstract methods.
 */
package com.intellij.lang.typescript.compiler;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTargetElementEvaluator;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.service.JSLanguageService;
import com.intellij.lang.javascript.service.JSLanguageServiceBase;
import com.intellij.lang.javascript.service.JSLanguageServiceProvider;
import com.intellij.lang.javascript.service.JSLanguageServiceResultContainer;
import com.intellij.lang.javascript.service.JSLanguageServiceUpdateContext;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.lang.parameterInfo.CreateParameterInfoContext;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceResponseParser;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptServerServiceImpl;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.QuickInfoCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileLocationRequestArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileRangeRequestArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetDefinitionCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetElementTypeCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptServiceCommandClean;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptSignatureHelpCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptQuickInfoResponse;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptResponseCommon;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptSignatureHelpResponse;
import com.intellij.lang.typescript.compiler.ui.TypeScriptServerServiceSettings;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptCompilerEvaluationFacade;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.xml.XmlChildRole;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.MultiMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TypeScriptCompilerService extends JSLanguageServiceBase implements TypeScriptService {

  /**
   * Immutable pair of a file and a boolean flag; processVfsChangesForFiles groups these by owning
   * service and passes them on unchanged.
   */
  public static class UpdateFileInfo {
    private final @NotNull VirtualFile myFile;
    private final boolean myVfsChange;

    public @NotNull VirtualFile getFile() {
      return myFile;
    }

    public boolean isVfsChange() {
      return myVfsChange;
    }

    public UpdateFileInfo(@NotNull VirtualFile file, boolean vfsChange) {
      myFile = file;
      myVfsChange = vfsChange;
    }
  }

  /**
   * The result is declared not-null with no check, so callers rely on the project returning an
   * instance for the TypeScriptServerServiceImpl service class.
   */
  public static @NotNull TypeScriptCompilerService getDefaultService(@NotNull Project project) {
    //noinspection ConstantConditions
    return project.getService(TypeScriptServerServiceImpl.class);
  }

  /**
   * Kept only as a delegate; the per-file service lookup is done by
   * TypeScriptService.getCompilerServiceForFile and may return null.
   */
  @Deprecated
  public static @Nullable TypeScriptCompilerService getServiceForFile(@NotNull Project project, @NotNull VirtualFile virtualFile) {
    return TypeScriptService.getCompilerServiceForFile(project, virtualFile);
  }

  @Deprecated
  public static void restartServices(Project project, boolean recreateToolWindow) {
    TypeScriptService.restartServices(project, recreateToolWindow);
  }

  /**
   * Services whose isServiceCreated() is false are skipped, so only already-created services
   * receive the command.
   */
  public static void sendCleanCommandToCompiler(Project project, TypeScriptServiceCommandClean cmd) {
    processForServices(project, (service) -> {
      if (service.isServiceCreated()) {
        service.sendCleanCommandToCompiler(cmd);
      }
    });
  }

  /**
   * Callers must hold read access, since the assertion fails otherwise. A disposed project or an
   * empty list returns at once. Files are grouped so each service gets one batch call: with files
   * a, b and c where a and c map to service S1 and b to S2, S1 receives [a, c] and S2 receives
   * [b]. Invalid files and files with no service are dropped silently.
   */
  public static void processVfsChangesForFiles(@NotNull Project project, @NotNull List<? extends UpdateFileInfo> files) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (project.isDisposed() || files.isEmpty()) {
      return;
    }

    // Keyed by service instance, so files served by the same service end up in one collection.
    MultiMap<TypeScriptCompilerService, UpdateFileInfo> map = MultiMap.create();
    for (UpdateFileInfo updateFileInfo : files) {
      VirtualFile file = updateFileInfo.getFile();
      // Invalid files are not looked up at all, which keeps service lookup from running on them.
      if (!file.isValid()) {
        continue;
      }

      TypeScriptCompilerService service = TypeScriptService.getCompilerServiceForFile(project, file);
      if (service != null) {
        map.putValue(service, updateFileInfo);
      }
    }

    for (Map.Entry<TypeScriptCompilerService, Collection<UpdateFileInfo>> entry : map.entrySet()) {
      Collection<UpdateFileInfo> updateFileInfos = entry.getValue();
      TypeScriptCompilerService service = entry.getKey();
      service.processVfsChangesForFiles(updateFileInfos);
    }
  }

  public abstract void flushCommandQueue();

  /**
   * Nothing is visited for a disposed project. Services of other types in the provider's list are
   * ignored, and the consumer is called in the list's order.
   */
  private static void processForServices(@NotNull Project project, Consumer<? super TypeScriptCompilerService> consumer) {
    if (project.isDisposed()) {
      return;
    }

    List<JSLanguageService> services = JSLanguageServiceProvider.getLanguageServices(project);
    services.forEach((service) -> {
      if (service instanceof TypeScriptCompilerService) {
        consumer.accept((TypeScriptCompilerService)service);
      }
    });
  }

  /**
   * Unlike processForServices this does not check for disposal; it returns a new list holding only
   * the TypeScriptCompilerService entries.
   */
  public static List<TypeScriptCompilerService> getAll(@NotNull Project project) {
    List<JSLanguageService> services = JSLanguageServiceProvider.getLanguageServices(project);

    return services.stream().filter(el -> el instanceof TypeScriptCompilerService)
      .map(el -> (TypeScriptCompilerService)el).collect(Collectors.toList());
  }

  /**
   * May be null, so callers must handle a service without settings.
   */
  @Nullable
  public abstract TypeScriptServerServiceSettings getServiceSettings();

  /**
   * Uses "Console" as the console name; subclasses can pick another via the protected constructor.
   */
  public TypeScriptCompilerService(@NotNull final Project project) {
    this(project, "Console");
  }

  protected TypeScriptCompilerService(@NotNull final Project project, @NotNull String consoleName) {
    super(project, consoleName);
  }

  public abstract void sendCleanCommandToCompiler(@NotNull TypeScriptServiceCommandClean cmd);

  public abstract @Nullable Future<JSLanguageServiceResultContainer> compileFile(@NotNull VirtualFile file, boolean waitSynchronously);

  @Nullable
  public abstract Future<JSLanguageServiceResultContainer> compileProject(@NotNull VirtualFile directory);

  /**
   * Passes the config's file itself to compileProject, so compilation is driven by that file
   * rather than by its parent directory.
   */
  public Future<JSLanguageServiceResultContainer> compileConfigProjectAndGetErrors(@NotNull TypeScriptConfig config) {
    return compileProject(config.getConfigFile());
  }

  @Deprecated
  public @Nullable Future<JSLanguageServiceResultContainer> compileConfigProjectAndGetErrors(@NotNull VirtualFile config) {
    return compileProject(config);
  }

  /**
   * Receives one batch per service from the static processVfsChangesForFiles, never an empty
   * batch, since only services with at least one file are keyed.
   */
  protected abstract void processVfsChangesForFiles(@NotNull Collection<UpdateFileInfo> updateFileInfos);

  public abstract @Nullable Future<Boolean> update(JSLanguageServiceUpdateContext updateContext);

  public abstract @NotNull JSLanguageServiceUpdateContext createUpdateContext(@Nullable VirtualFile psiFile);

  @Override
  public @NotNull @NlsSafe String getName() {
    return JavaScriptBundle.message("typescript.language.service.name");
  }

  /**
   * Both conditions are needed: the project-level service switch and this instance's own
   * checkCanUseService().
   */
  protected boolean canUseServiceForNavigation(@NotNull final PsiElement place) {
    final Project project = place.getProject();
    return TypeScriptLanguageServiceUtil.isServiceEnabled(project) && checkCanUseService();
  }

  @Override
  public PsiElement @Nullable [] getNavigationFor(@NotNull Document document, @NotNull PsiElement sourceElement) {
    if (!canUseServiceForNavigation(sourceElement)) return null;

    Future<TypeScriptResponseCommon.FileSpan[]> declaration = getDeclaration(sourceElement, document);
    if (declaration == null) {
      return null;
    }

    TypeScriptResponseCommon.FileSpan[] result = JSLanguageServiceUtil.awaitFuture(declaration, 700L, 5L, null);
    if (result == null) {
      return null;
    }

    PsiManager psiManager = PsiManager.getInstance(myProject);
    PsiDocumentManager docManager = PsiDocumentManager.getInstance(myProject);
    LocalFileSystem lfs = LocalFileSystem.getInstance();
    // Each span goes path to virtual file to PSI file to document to element; a missing link drops
    // only that span. When the info has no element, the range is used to find one, and each hit is
    // then passed through adjustTargetElement, whose null results are filtered out too.
    return Arrays.stream(result).map(it -> {
      VirtualFile psiFileVirtual = lfs.findFileByPath(it.file.getPath());
      if (psiFileVirtual == null) return null;

      PsiFile psiFile = psiManager.findFile(psiFileVirtual);
      if (psiFile == null) return null;

      Document newDocument = docManager.getDocument(psiFile);
      if (newDocument == null) return null;

      JSLanguageServiceUtil.PsiElementInfo info = TypeScriptLanguageServiceUtil.getPsiElementInfo(psiFile, newDocument, it.start, it.end);
      if (info == null) {
        return null;
      } else {
        PsiElement startElement = info.getElement();
        if (startElement != null) return startElement;

        TextRange range = info.getRange();
        if (range == null) return null;

        return TypeScriptPsiUtil.getPsiElementByRange(psiFile, range);
      }
    }).filter(Objects::nonNull).map(it -> JSTargetElementEvaluator.adjustTargetElement(it)).filter(Objects::nonNull).toArray(PsiElement[]::new);
  }

  /**
   * Returns null without sending anything when the element has no virtual file or the service is
   * not created yet. The request position is the start offset of sourceElement, converted through
   * the given document.
   */
  private @Nullable Future<TypeScriptResponseCommon.FileSpan[]> getDeclaration(@NotNull PsiElement sourceElement, @NotNull Document document) {
    VirtualFile file = sourceElement.getContainingFile().getVirtualFile();
    if (file == null || !isServiceCreated()) return null;

    TypeScriptFileLocationRequestArgs args = new TypeScriptFileLocationRequestArgs();
    int offset = sourceElement.getTextRange().getStartOffset();
    TypeScriptLanguageServiceUtil.fillFilePosition(args, file, document, offset);

    return sendCommand(new TypeScriptGetDefinitionCommand(args), (service, answer) -> {
      JsonObject element = answer.getElement();
      JsonElement body = element.get("body");
      // A response without a body becomes an empty span array, so getNavigationFor returns an
      // empty array instead of null in that case.
      if (body == null) {
        return TypeScriptResponseCommon.EMPTY_SPAN_ARRAY;
      }
      Gson gson = JSLanguageServiceUtil.getGson(this);

      TypeScriptResponseCommon.FileSpan[] result = gson.fromJson(body, TypeScriptResponseCommon.FileSpan[].class);
      // Gson can yield null for a JSON null body; this is also mapped to the empty array.
      if (result == null) {
        return TypeScriptResponseCommon.EMPTY_SPAN_ARRAY;
      }
      return result;
    });
  }

  @Override
  public @Nullable Future<Stream<JSFunctionType>> getSignatureHelp(@NotNull PsiFile file, @NotNull CreateParameterInfoContext context) {
    TypeScriptFileLocationRequestArgs args = new TypeScriptFileLocationRequestArgs();
    // Position comes from the editor's document and the context offset; unlike getDeclaration
    // there is no isServiceCreated() check here.
    TypeScriptLanguageServiceUtil.fillFilePosition(args, file.getVirtualFile(), context.getEditor().getDocument(), context.getOffset());

    return sendCommand(new TypeScriptSignatureHelpCommand(args), (service, answer) -> {
      JsonObject element = answer.getElement();
      JsonObject body = element.getAsJsonObject("body");
      // With no body the future resolves to null rather than to an empty stream, so consumers must
      // check for null.
      if (body == null) return null;

      Gson gson = JSLanguageServiceUtil.getGson(this);
      TypeScriptSignatureHelpResponse helpResponse = gson.fromJson(body, TypeScriptSignatureHelpResponse.class);

      List<JSFunctionItem> functionItems = TypeScriptLanguageServiceResponseParser.parseFunctions(helpResponse, file);
      // The returned stream is built from the parsed items and, like any Java stream, can be
      // consumed only once.
      return functionItems.stream().map(el -> TypeScriptTypeParser.buildFunctionType(el));
    });
  }

  @Override
  public @Nullable Future<TypeScriptQuickInfoResponse> getQuickInfoAt(@NotNull PsiElement originalElement, @NotNull VirtualFile originalFile) {
    // Checks run from cheapest to most specific: validity, then both settings flags, then the
    // TypeScript dialect, and only then the identifier adjustment and document lookup.
    if (!originalElement.isValid()) {
      return null;
    }
    Project project = originalElement.getProject();
    TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(project);
    if (!settings.useService() || !settings.isUseServiceQuickNavigate()) {
      return null;
    }

    if (!DialectDetector.isTypeScript(originalElement)) {
      return null;
    }

    originalElement = adjustIntoIdentifier(originalElement);

    TextRange range = originalElement.getTextRange();
    if (range == null) {
      return null;
    }
    int offset = range.getStartOffset();

    TypeScriptFileLocationRequestArgs location = new TypeScriptFileLocationRequestArgs();
    // Offsets are taken from the document of the element's containing file, while the request path
    // comes from originalFile.
    Document document = PsiDocumentManager.getInstance(project).getDocument(originalElement.getContainingFile());
    if (document == null) return null;

    TypeScriptLanguageServiceUtil.fillFilePosition(location, originalFile, document, offset);
    // Deserialization of the whole answer is left to TypeScriptLanguageServiceUtil.deserialize
    // with this service's Gson.
    return sendCommand(new QuickInfoCommand(location), (service, answer) -> {
      Gson gson = JSLanguageServiceUtil.getGson(this);
      return TypeScriptLanguageServiceUtil.deserialize(gson, answer, TypeScriptQuickInfoResponse.class);
    });
  }

  public static @NotNull PsiElement adjustIntoIdentifier(@NotNull PsiElement originalElement) {
    // cursor on specific element usually points on some part of it
    // for example:
    // var a = <caret>function() { }
    // so try to adjust target element into element name
    if (originalElement instanceof PsiNameIdentifierOwner) {
      PsiElement nameIdentifier = ((PsiNameIdentifierOwner)originalElement).getNameIdentifier();
      // coalesce keeps the original element when the owner has no name identifier.
      originalElement = ObjectUtils.coalesce(nameIdentifier, originalElement);
    }
    else if (originalElement instanceof JSReferenceExpression) {
      originalElement = ObjectUtils.coalesce(((JSReferenceExpression)originalElement).getReferenceNameElement(), originalElement);
    }
    else if (originalElement instanceof XmlTag) {
      // For XML tags the start tag's name node is used; a tag without one is returned unchanged.
      ASTNode startTagNameElement = XmlChildRole.START_TAG_NAME_FINDER.findChild(originalElement.getNode());
      if (startTagNameElement != null) {
        originalElement = startTagNameElement.getPsi();
      }
    }
    return originalElement;
  }

  /**
   * Sends a file-range request covering the element's whole text range and resolves to the JSType
   * decoded from the response body, or null when no file, document or range is available.
   */
  public @Nullable Future<JSType> getElementType(final @NotNull PsiElement element) {
    final VirtualFile file = element.getContainingFile().getVirtualFile();
    if (file == null) return null;

    final TypeScriptFileRangeRequestArgs args = new TypeScriptFileRangeRequestArgs();
    args.file = LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(file));

    // The document comes from FileDocumentManager for the virtual file, not from
    // PsiDocumentManager, so a file with no document yields null before any request is built.
    final Document document = FileDocumentManager.getInstance().getDocument(file);
    if (document == null) {
      return null;
    }

    TextRange textRange = element.getTextRange();
    if (textRange == null) return null;

    // the protocol expects 1-based lines and offsets
    final int startLine = document.getLineNumber(textRange.getStartOffset());
    args.startLine = startLine + 1;
    args.startOffset = textRange.getStartOffset() - document.getLineStartOffset(startLine) + 1;

    final int endLine = document.getLineNumber(textRange.getEndOffset());
    args.endLine = endLine + 1;
    args.endOffset = textRange.getEndOffset() - document.getLineStartOffset(endLine) + 1;

    return sendCommand(new TypeScriptGetElementTypeCommand(args), (service, answer) -> {
      // Without the evaluation facade the type cannot be decoded, so an error is logged and the
      // future resolves to null.
      TypeScriptCompilerEvaluationFacade compilerEvaluationFacade = TypeScriptCompilerEvaluationFacade.getInstance(myProject);
      if (compilerEvaluationFacade == null) {
        Logger.getInstance(TypeScriptCompilerService.class).error("TypeScript compiler evaluation is disabled, " +
                                                                  "TypeScriptCompilerService.getElementType should not be used outside of it");
        return null;
      }
      JsonObject body = answer.getElement().getAsJsonObject("body");
      // A response without a body resolves to null instead of calling deserializeType.
      return body == null ? null : compilerEvaluationFacade.deserializeType(body);
    });
  }
}
