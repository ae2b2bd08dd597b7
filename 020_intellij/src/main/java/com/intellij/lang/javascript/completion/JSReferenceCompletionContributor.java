/*
 * Supplies completion variants for JavaScript references by dispatching on the kind of reference
 * at the caret and, for property names, by collecting symbols from across the project.
 * Property-name variants come from processIndexedSymbols, which feeds a JSCompletionProcessor from
 * up to three sources in turn: the stub trees (or a PSI walk) of every acceptable script file in
 * the resolve scope, the implicit-elements file index, and elements from injected contexts. The
 * processor is the only shared state; every source hands candidates to its doAdd and the processor
 * decides what to keep. processCompeteMatchedElements is a separate entry point that looks up
 * members of the namespaces in the processor's type info.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.LegacyCompletionContributor;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JSImplicitElementsIndex;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNamespaceImpl;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.impl.JSOffsetBasedImplicitElement;
import com.intellij.lang.javascript.psi.impl.JSPropertyNameReference;
import com.intellij.lang.javascript.psi.impl.JSTextReference;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocParamReference;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSCompletionProcessor;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.VariantsProcessor;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.typescript.psi.impl.TypeScriptModuleTextReference;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubTree;
import com.intellij.psi.stubs.StubTreeBuilder;
import com.intellij.psi.stubs.StubUpdatingIndex;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IStubFileElementType;
import com.intellij.util.PairConsumer;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSReferenceCompletionContributor extends CompletionContributor {
  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull final CompletionResultSet result) {
    LegacyCompletionContributor.processReferences(parameters, result, new PairConsumer<PsiReference, CompletionResultSet>() {
      @Override
      public void consume(PsiReference reference, final CompletionResultSet result) {
        // Only the first matching branch runs, so a reference that is an instance of several of
        // these types is handled by the earliest one; references of any other type add nothing.
        if (reference instanceof TypeScriptModuleTextReference) {
          addTypeScriptModules((TypeScriptModuleTextReference)reference, result);
        }
        else if (reference instanceof JSTextReference) {
          result.addAllElements(JSTextReferenceCompletion.addVariants((JSTextReference)reference));
        }
        else if (reference instanceof JSDocParamReference) {
          result.addAllElements(JSDocParamReferenceCompletion.getVariants((JSDocParamReference)reference));
        }
        else if (reference instanceof JSPropertyNameReference) {
          result.addAllElements(getPropertyNameReferenceVariants((JSPropertyNameReference)reference));
        }
      }
    });
  }
  
  /**
   * Offers external TypeScript module names, deduplicated by their unquoted form: modules named
   * "a" and 'a' both unquote to a, so only the first gets an item. Unnamed modules are skipped,
   * and each item gets priority 5.
   */
  private static void addTypeScriptModules(TypeScriptModuleTextReference moduleTextReference, CompletionResultSet set) {
    Collection<TypeScriptModule> modules = TypeScriptUtil.getAllExternalModules(moduleTextReference.getProject(), moduleTextReference.getElement());
    Set<String> moduleNames = ContainerUtil.newHashSet();
    for (JSElement module : modules) {
      String name = module.getName();
      if (StringUtil.isEmpty(name)) {
        continue;
      }
      String unquoteString = StringUtil.unquoteString(name);
      if (!moduleNames.add(unquoteString)) {
        continue;
      }
      LookupElement item = JSLookupUtilImpl.createPrioritizedLookupItem(module, unquoteString, 5, false, false);
      // The name is already in moduleNames at this point, so a later module with the same name is
      // not tried again even if this item was null.
      if (item == null) continue;
      set.addElement(item);
    }
  }

  /**
   * Collects candidates with a strict-match VariantsProcessor bound to the property's file. The
   * symbol index is included, because the two-argument overload passes false.
   */
  public static Iterable<? extends LookupElement> getPropertyNameReferenceVariants(@NotNull JSPropertyNameReference reference) {
    JSProperty property = reference.getElement();
    VariantsProcessor processor = new VariantsProcessor(null, property.getContainingFile(), property, BaseJSSymbolProcessor.MatchMode.Strict);
    processIndexedSymbols(reference.getElement(), processor);
    return processor.getResultsAsElements();
  }

  public static void processIndexedSymbols(PsiElement referenceElement, final JSCompletionProcessor processor) {
    processIndexedSymbols(referenceElement, processor, false);
  }

  /**
   * The resolve scope depends on both the file and the processor's referenced module. ActionScript
   * stops after the symbol-index pass, so implicit elements and injected-context elements are
   * added only for other dialects.
   */
  public static void processIndexedSymbols(PsiElement referenceElement, final JSCompletionProcessor processor, boolean skipSymbolIndex) {
    Project project = referenceElement.getProject();

    PsiFile file = referenceElement.getContainingFile();
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(file, processor.getReferencedModule());

    if (!skipSymbolIndex) processAllIndexedSymbols(processor, project, scope);
    
    if (DialectDetector.isActionScript(referenceElement)) return;
    
    processImplicitElements(processor, project, scope);
    processElementsInInjectedContext(processor, file);
  }

  /**
   * Every element found in the injected context is handed to the processor; returning true keeps
   * the iteration going over all of them.
   */
  public static void processElementsInInjectedContext(final JSCompletionProcessor processor, PsiFile file) {
    JSResolveUtil.tryProcessAllElementsInInjectedContext(file, new Processor<JSPsiElementBase>() {
      @Override
      public boolean process(JSPsiElementBase t) {
        processor.doAdd(t);
        return true;
      }
    });
  }

  /**
   * Keys are read for the whole project and only the value lookup is limited to scope, so every
   * key is visited but only values from files in scope reach the processor. Each proxy is rebuilt
   * as an element anchored at its stored offset in the file; files without PSI are skipped.
   */
  public static void processImplicitElements(final JSCompletionProcessor processor, Project project, GlobalSearchScope scope) {
    final PsiManager psiManager = PsiManager.getInstance(project);

    final FileBasedIndex.ValueProcessor<Collection<JSImplicitElementsIndex.JSElementProxy>>
      implicitElementsProcessor =
        new FileBasedIndex.ValueProcessor<Collection<JSImplicitElementsIndex.JSElementProxy>>() {
          @Override
          public boolean process(VirtualFile file, Collection<JSImplicitElementsIndex.JSElementProxy> value) {
            final PsiFile psiFile = psiManager.findFile(file);
            if (psiFile != null) {
              for (JSImplicitElementsIndex.JSElementProxy proxy : value) {
                processor.doAdd(new JSOffsetBasedImplicitElement(proxy.getBuilder(), proxy.getOffset(), psiFile));
              }
            }
            return true;
          }
        };

    final Collection<String> implicitKeys =
      FileBasedIndex.getInstance().getAllKeys(JSImplicitElementsIndex.INDEX_ID, project);

    for (String key : implicitKeys) {
      FileBasedIndex.getInstance().processValues(JSImplicitElementsIndex.INDEX_ID, key, null, implicitElementsProcessor, scope);
    }
  }

  /**
   * Adds the members of every namespace in the processor's type info, each with the generic
   * substitutor stored on that namespace. When no level is global and the processor is in a global
   * context, a synthetic global namespace is appended at level 0. Namespaces are looked up once
   * per qualified name; for example, levels a.b, a.b and global give lookups for a.b and the empty
   * name only.
   */
  public static void processCompeteMatchedElements(@NotNull PsiElement referenceElement,
                                                   @NotNull VariantsProcessor processor) {
    PsiFile file = referenceElement.getContainingFile();
    GlobalSearchScope scope = JSResolveUtil.getResolveScope(file, processor.getReferencedModule());

    BaseJSSymbolProcessor.TypeInfo typeInfo = processor.getTypeInfo();
    boolean globalAdded = false;
    for (BaseJSSymbolProcessor.TypeInfo.ContextLevel info : typeInfo.myContextLevels) {
      // A level whose namespace has no qualified name counts as the global one.
      globalAdded |= info.myNamespace.getQualifiedName() == null;
    }
    List<BaseJSSymbolProcessor.TypeInfo.ContextLevel> contextLevels = typeInfo.myContextLevels;
    if (!globalAdded && processor.isGlobalContext()) {
      // add global context
      contextLevels = ContainerUtil.newArrayList(contextLevels);
      JSNamespaceImpl globalNamespace =
        new JSNamespaceImpl(JSQualifiedNameImpl.create("",null), JSContext.UNKNOWN, true);
      contextLevels.add(new BaseJSSymbolProcessor.TypeInfo.ContextLevel(globalNamespace, 0));
    }

    Set<String> processed = new THashSet<String>();
    for (BaseJSSymbolProcessor.TypeInfo.ContextLevel contextLevel : contextLevels) {
      JSQualifiedName qualifiedName = contextLevel.myNamespace.getQualifiedName();
      // A null qualified name maps to the empty string, so a real global level and the synthetic
      // one share the same key and are processed once.
      String qName = qualifiedName != null ? qualifiedName.getQualifiedName() : "";

      if (!processed.add(qName)) {
        continue;
      }

      Collection<JSPsiElementBase> namespaceMembers = JSClassResolver.getInstance().findNamespaceMembers(qName, scope);
      for (JSPsiElementBase element : namespaceMembers) {
        // Members from files the processor rejects are skipped. The substitutor comes from the
        // namespace's user data and is passed through whether or not it is set.
        if (processor.acceptsFile(element.getContainingFile()))
          processor.doAdd(element, (JSTypeSubstitutor)contextLevel.myNamespace.getUserData(JSNamespace.GENERIC_ARGUMENTS_KEY));
      }
    }
  }

  /**
   * Visits every file of the completion file types in scope, skipping files that are not
   * acceptable, cannot have stubs, have no PSI or are rejected by the processor. A file may have
   * several stubbed roots, and each is handled separately. When a root has a stub tree, its flat
   * list is scanned; otherwise the PSI is walked. One visitor instance is reused for all files; it
   * holds only the processor.
   */
  public static void processAllIndexedSymbols(@NotNull final JSCompletionProcessor processor,
                                              @NotNull final Project project,
                                              @NotNull final GlobalSearchScope scope) {
    final PsiManager psiManager = PsiManager.getInstance(project);
    final MyJSRecursiveWalkingElementVisitor visitor = new MyJSRecursiveWalkingElementVisitor(processor);

    for (FileType fileType : JavaScriptIndex.getFileTypesForJSCompletion()) {
      for (VirtualFile vFile : FileTypeIndex.getFiles(fileType, scope)) {
        if (!JavaScriptIndex.isAcceptableFile(vFile)) continue;

        if (!StubUpdatingIndex.canHaveStub(vFile)) continue;
        final PsiFile psi = psiManager.findFile(vFile);
        if (psi == null || !processor.acceptsFile(psi)) continue;

        List<Pair<IStubFileElementType, PsiFile>> stubbedRoots = StubTreeBuilder.getStubbedRoots(psi.getViewProvider());
        for (Pair<IStubFileElementType, PsiFile> root : stubbedRoots) {
          final PsiFile fileImpl = (PsiFile)root.getSecond();

          final StubTree tree = ((PsiFileImpl)fileImpl).getStubTree();
          if (tree != null) {
            List<StubElement<?>> stubElements = tree.getPlainList();
            for(StubElement stubLikeThingy: stubElements) {
              final IStubElementType elementType = stubLikeThingy.getStubType();
              PsiElement element = stubLikeThingy.getPsi();

              // Only JavaScript stub types are processed; other stub types in the same tree are
              // ignored.
              if (elementType instanceof JSStubElementType) {
                processElement(processor, (JSElement)element, (JSStubElementType)elementType);
              }
            }
          } else {
            // Fallback when no stub tree is available; the visitor applies the same
            // shouldCreateStub filter, so both paths offer the same kinds of elements.
            fileImpl.accept(visitor);
          }
        }
      }
    }
  }

  /**
   * Walks the whole PSI tree and treats each element that its JavaScript stub type would store as
   * a stub as if it came from a stub tree.
   */
  private static class MyJSRecursiveWalkingElementVisitor extends JSRecursiveWalkingElementVisitor {
    private final JSCompletionProcessor myProcessor;

    public MyJSRecursiveWalkingElementVisitor(JSCompletionProcessor processor) {
      myProcessor = processor;
    }

    @Override
    public void visitElement(PsiElement element) {
      final ASTNode node = element.getNode();
      final IElementType elementType = node != null ? node.getElementType():null;
      if (elementType instanceof JSStubElementType && ((JSStubElementType)elementType).shouldCreateStub(node)) {
        processElement(myProcessor, (JSElement)element, (JSStubElementType)elementType);
      }
      // Recursion continues into children whether or not this element was processed, so nested
      // declarations are still reached.
      super.visitElement(element);
    }
  }

  /**
   * Function expressions are dropped entirely, including any implicit elements they carry. A named
   * element is added when its element type says it should be indexed as a symbol. An element that
   * is also an implicit-element provider can contribute both itself and its implicit elements.
   */
  private static <PsiT extends JSElement> void processElement(final JSCompletionProcessor processor, PsiT element, JSStubElementType<?,PsiT>  elementType) {
    if (element instanceof JSFunctionExpression) return;
    if (element instanceof JSPsiElementBase) {
      if (!StringUtil.isEmpty(element.getName()) && elementType.shouldIndexSymbol(element)) {
        processor.doAdd((JSPsiElementBase)element);
      }
    }
    if (element instanceof JSImplicitElementProvider) {
      final JSElementIndexingData indexingData = ((JSImplicitElementProvider)element).getIndexingData();
      final Collection<JSImplicitElement> elements = indexingData != null ? indexingData.getImplicitElements() : null;
      if (elements != null) {
        for (JSImplicitElement implicitElement : elements) {
          // Only implicit elements for which indexImplicitElement returns false when given a null
          // second argument are added; the others are left out here.
          if (!JSElementIndexingDataImpl.indexImplicitElement(implicitElement, null)) {
            processor.doAdd(implicitElement);
          }
        }
      }
    }
  }
}
