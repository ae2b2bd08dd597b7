/*
 * Makes tags inside JSX literals refer to React components. It is active in JavaScript files, and
 * in HTML files when the project language level is JSX. Both name resolution and completion filter
 * index symbols with isReactComponent. That check looks for the marks
 * ReactFrameworkIndexingHandler leaves: the ReactCompositeComponent type, or a superclass entry
 * that names it.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.completion.XmlTagInsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.index.JSNamedElementIndexItemBase;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.index.JSNamespace;
import com.intellij.lang.javascript.index.JSSuperClassIndex;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.index.JavaScriptSymbolProcessor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.html.HtmlFileImpl;
import com.intellij.psi.impl.source.xml.TagNameReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.xml.HtmlXmlExtension;
import com.intellij.xml.XmlTagNameProvider;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactXmlExtension extends HtmlXmlExtension implements XmlTagNameProvider {
  @Override
  public boolean isAvailable(final PsiFile file) {
    return
      file instanceof JSFile ||
      file instanceof HtmlFileImpl && JSRootConfiguration.getInstance(file.getProject()).getLanguageLevel() == JSLanguageLevel.JSX;
  }

  @Nullable
  @Override
  public TagNameReference createTagNameReference(ASTNode nameElement, boolean startTagFlag) {
    // Only name nodes whose parent is a JSX literal get the React reference; other tags keep the
    // default one.
    return nameElement.getTreeParent() instanceof JSXmlLiteralExpressionImpl
           ? new ReactTagNameReference(nameElement, startTagFlag)
           :super.createTagNameReference(nameElement, startTagFlag);
  }

  /**
   * @see com.intellij.lang.javascript.frameworks.react.ReactFrameworkIndexingHandler#addExportedNamespace
   */
  private static boolean isReactComponent(PsiFile file, Object item, FileBasedIndex index, GlobalSearchScope scope) {
    // An item passes in two ways. One is an implicit namespace whose indexed superclasses include
    // the component type. The other is a variable from the same file, in a CommonJS module entry,
    // whose initializer has a composite type holding that type or a subclass of it. Every other
    // item gives false.
    if (item instanceof JSNamedElementProxy) {
      final JSNamedElementProxy proxy = (JSNamedElementProxy)item;

      if (proxy.getType() == JSNamedElementIndexItemBase.NamedItemType.ImplicitNamespace) {
        if (isComponentChild(index, scope, proxy.getName())) return true;
      }
      else if (proxy.getType() == JSNamedElementIndexItemBase.NamedItemType.Variable &&
               proxy.getContainingFile().isEquivalentTo(file) &&
               proxy.getIndexItem().getEntry().isCommonJSModule()) {

        final PsiElement element = proxy.getElement();
        JSExpression initializer = element instanceof JSVariable ? ((JSVariable)element).getInitializer() : null;
        JSType type = JSResolveUtil.getExpressionJSType(initializer);

        // Only composite types are checked, so a single named type returned on its own does not
        // match.
        if (type instanceof JSCompositeTypeImpl) {
          for (JSType jsType : ((JSCompositeTypeImpl)type).getTypes()) {
            if (jsType instanceof JSNamedType) {
              String typeText = jsType.getTypeText();
              if (ReactFrameworkIndexingHandler.COMPONENT.equals(typeText) ||
                  isComponentChild(index, scope, typeText)) {
                return true;
              }
            }
          }
        }
      }
    }
    return false;
  }

  private static boolean isComponentChild(FileBasedIndex index, GlobalSearchScope scope, String name) {
    // Each index value is one set of superclass names stored under name. A single set that holds
    // the component type is enough, and no superclass chain is followed.
    for (Set<String> strings : index.getValues(JSSuperClassIndex.INDEX_ID, name, scope)) {
      if (strings.contains(ReactFrameworkIndexingHandler.COMPONENT)) return true;
    }
    return false;
  }

  @Override
  public void addTagNameVariants(final List<LookupElement> elements, final @NotNull XmlTag tag, String prefix) {
    // Runs only for JSX literal tags; prefix is not used.
    if (!(tag instanceof JSXmlLiteralExpressionImpl)) return;

    final FileBasedIndex index = FileBasedIndex.getInstance();
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(tag);
    final PsiFile file = tag.getContainingFile();

    // process returns true on every symbol, so the scan never stops early. getBaseFile gives the
    // tag's file, the same one isReactComponent uses for its same-file check.
    JavaScriptSymbolProcessor.DefaultSymbolProcessor processor = new JavaScriptSymbolProcessor.DefaultSymbolProcessor() {
      @Override
      protected boolean process(PsiElement namedElement, JSNamespace namespace) {
        if (isReactComponent(file, namedElement, index, scope)) {
          JSNamedElementProxy proxy = (JSNamedElementProxy)namedElement;
          LookupElementBuilder element = LookupElementBuilder.create(proxy)
            .withInsertHandler(XmlTagInsertHandler.INSTANCE)
            .withTypeText(proxy.getPresentation().getLocationString(), true)
            .withIcon(AllIcons.Nodes.Tag);

          elements.add(element);
        }

        return true;
      }

      @Override
      public PsiFile getBaseFile() {
        return file;
      }

      @Override
      public String getRequiredName() {
        return null;
      }
    };

    JavaScriptIndex.getInstance(tag.getProject()).processAllSymbols(processor);
  }

  static class ReactTagNameReference extends TagNameReference {
    public ReactTagNameReference(ASTNode nameElement,boolean startTagFlag) {
      super(nameElement, startTagFlag);
    }

    @Override
    public PsiElement resolve() {
      XmlTag tag = getTagElement();
      assert tag != null;

      final PsiFile file = tag.getContainingFile();

      final NavigationItem[] symbols = JavaScriptIndex.getInstance(tag.getProject()).getSymbolsByName(tag.getName(), false);

      final FileBasedIndex index = FileBasedIndex.getInstance();
      final GlobalSearchScope scope = JSResolveUtil.getResolveScope(tag);

      final List<NavigationItem> ourItems = ContainerUtil.filter(symbols, new Condition<NavigationItem>() {
        @Override
        public boolean value(NavigationItem item) {
          return isReactComponent(file, item, index, scope);
        }
      });
      if (ourItems.size() > 0) {
        // prefer components declared in the same file
        Collections.sort(ourItems, new Comparator<NavigationItem>() {
          // Items from the tag's own file sort ahead, and any two items in the same group compare
          // equal. Collections.sort is stable, so [b.js item, same-file item] becomes [same-file
          // item, b.js item] while each group keeps its index order.
          public int compare(NavigationItem i1, NavigationItem i2) {
            if (((PsiElement)i1).getContainingFile() == file &&
                ((PsiElement)i2).getContainingFile() != file) return -1;
            if (((PsiElement)i1).getContainingFile() != file &&
                ((PsiElement)i2).getContainingFile() == file) return 1;
            return 0;
          }
        });
        return (PsiElement)ourItems.get(0);
      }

      return super.resolve();
    }
  }
}
