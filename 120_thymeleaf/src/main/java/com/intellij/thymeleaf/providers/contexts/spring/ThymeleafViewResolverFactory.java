/*
 * Builds view resolvers with the id "thymeleaf" for Spring beans whose class inherits from the
 * spring3 or spring4 ThymeleafViewResolver. doCreate needs a module and the ITemplateResolver
 * class, or it returns an empty set. When template resolver beans exist, an XML bean is followed
 * through its templateEngine to the templateResolver and templateResolvers properties, and any
 * other bean gets one resolver per found template resolver bean. Without such beans, the bean's
 * Java file is scanned for setPrefix and setSuffix calls on two template resolver classes. Each
 * resolver is made through ViewResolverRegistry, either from a bean or from a prefix and suffix
 * pair.
 */
package com.intellij.thymeleaf.providers.contexts.spring;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.InheritanceUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.spring.contexts.model.SpringModel;
import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.spring.model.SpringModelSearchParameters;
import com.intellij.spring.model.utils.SpringModelSearchers;
import com.intellij.spring.model.utils.SpringPropertyUtils;
import com.intellij.spring.model.xml.beans.ListOrSet;
import com.intellij.spring.model.xml.beans.SpringBean;
import com.intellij.spring.model.xml.beans.SpringProperty;
import com.intellij.spring.model.xml.beans.SpringPropertyDefinition;
import com.intellij.spring.web.mvc.views.ViewResolver;
import com.intellij.spring.web.mvc.views.ViewResolverFactory;
import com.intellij.spring.web.mvc.views.ViewResolverRegistry;
import com.intellij.thymeleaf.references.paths.ThymeleafTemplateResolverMethodsSearchHelper;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.hash.HashSet;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ThymeleafViewResolverFactory extends ViewResolverFactory {
  private static final String VIEW_RESOLVER_ID = "thymeleaf";
  /**
   * Fully qualified class names that isMine checks the bean class against.
   */
  private static final String[] ourResolvers = new String[]{"org.thymeleaf.spring3.view.ThymeleafViewResolver",
          "org.thymeleaf.spring4.view.ThymeleafViewResolver"};

  @Override
  protected boolean isMine(@Nullable CommonSpringBean bean, PsiClass beanClass) {
    for (String resolverClass : ourResolvers) {
      if (InheritanceUtil.isInheritor(beanClass, resolverClass)) {
        return true;
      }
    }
    return false;
  }

  public String getBeanClass() {
    return null;
  }

  @NotNull
  public Set<ViewResolver> doCreate(@Nullable final CommonSpringBean bean, final SpringModel model) {
    // A non-null bean is a precondition; the assertion only checks it when assertions are enabled.
    assert bean != null;
    Module module = model.getModule();
    // The bean's own module is the fallback when the model has none.
    if (module == null) {
      module = bean.getModule();
    }
    if (module == null) {
      return Collections.emptySet();
    }
    final Set<ViewResolver> resolvers = new HashSet<>();
    // The runtime scope leaves out test sources because of the false argument.
    GlobalSearchScope scope = GlobalSearchScope.moduleRuntimeScope(module, false);
    PsiClass templateResolverClass =
      JavaPsiFacade.getInstance(module.getProject()).findClass("org.thymeleaf.templateresolver.ITemplateResolver", scope);
    if (templateResolverClass == null) {
      return Collections.emptySet();
    }

    // withInheritors makes the search match beans of any class that implements ITemplateResolver.
    SpringModelSearchParameters.BeanClass searchParameters = SpringModelSearchParameters.byClass(templateResolverClass).withInheritors();

    final List<SpringBeanPointer> configurers = SpringModelSearchers.findBeans(model, searchParameters);
    if (!configurers.isEmpty()) {
      // For an XML bean, the resolvers come from its templateEngine property, and the beans found
      // above only decide that this branch is taken.
      if (bean instanceof SpringBean) {
        resolvers.addAll(getTemplateResolvers((SpringBean)bean));
      } else if (configurers.size() > 0) {
        for (SpringBeanPointer templateResolver : configurers) {
          final ViewResolver viewResolver = createURLBasedViewResolver(templateResolver);
          resolvers.add(viewResolver);
        }
      }
    } else {
      // no template resolver beans: look for resolvers configured in Java code of the bean's file
      final PsiFile file = bean.getContainingFile();
      // Only a Java file is scanned, so a bean declared in any other kind of file yields an empty
      // set here.
      if (file instanceof PsiJavaFile) {
        final GlobalSearchScope fileScope = GlobalSearchScope.fileScope(file);
        // The file scope limits the setPrefix search to the bean's own file.
        resolvers.addAll(getConfiguredViewResolvers("org.thymeleaf.templateresolver.TemplateResolver", module, fileScope));
        resolvers.addAll(getConfiguredViewResolvers("org.thymeleaf.templateresolver.AbstractConfigurableTemplateResolver", module, fileScope));
      }
    }
    return resolvers;
  }

  @NotNull
  private static Set<ViewResolver> getConfiguredViewResolvers(@NotNull String resolverClass, @NotNull Module module, @NotNull SearchScope scope) {
    Set<ViewResolver> resolvers = ContainerUtil.newHashSet();
    // The resolver class is looked up in the wider scope of module, dependencies and libraries,
    // not in the runtime scope used by doCreate.
    PsiClass aClass = JavaPsiFacade.getInstance(module.getProject()).findClass(resolverClass, GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(module));
    Collection<Pair<PsiElement, String>> prefixes =
      ThymeleafTemplateResolverMethodsSearchHelper.getTemplateResolverPrefixExpressions(aClass, "setPrefix", scope);
    for (Pair<PsiElement, String> pair : prefixes) {
      String prefix = pair.second;
      // The method that encloses each setPrefix call bounds the setSuffix search, so a prefix is
      // paired only with suffixes set in the same method. For example, setPrefix("/templates/")
      // with setSuffix(".html") gives one resolver for "/templates/" and ".html". With no
      // setSuffix call it gives "/templates/" and "".
      PsiMethod psiMethod = PsiTreeUtil.getParentOfType(pair.getFirst(), PsiMethod.class);
      if (psiMethod != null) {
        Set<String> suffixes =
                ThymeleafTemplateResolverMethodsSearchHelper.getTemplateResolverPrefixes(aClass, "setSuffix", new LocalSearchScope(psiMethod));
        if (suffixes.isEmpty()) {
          final ViewResolver viewResolver = createURLBasedViewResolver(prefix, "");
          resolvers.add(viewResolver);
          continue;
        }
        // One resolver is made per distinct suffix, all sharing the same prefix.
        resolvers.addAll(suffixes.stream().map((String s) -> createURLBasedViewResolver(prefix, s)).collect(Collectors.toList()));
      }
    }
    return resolvers;
  }

  @NotNull
  public Set<ViewResolver> getTemplateResolvers(@NotNull SpringBean bean) {
    final Set<ViewResolver> resolvers = new HashSet<>();
    final SpringPropertyDefinition site = bean.getProperty("templateEngine");
    if (site instanceof SpringProperty) {
      // Only a templateEngine given as a bean reference is followed. An unresolved reference
      // yields an empty set.
      final SpringBeanPointer pointer = ((SpringProperty)site).getRefAttr().getValue();
      if (pointer != null) {
        final CommonSpringBean springBean = pointer.getSpringBean();
        if (springBean instanceof SpringBean) {
          final SpringPropertyDefinition templateResolver = ((SpringBean)springBean).getProperty("templateResolver");
          if (templateResolver instanceof SpringProperty) {
            final SpringBeanPointer resolver = ((SpringProperty)templateResolver).getRefValue();
            if (resolver != null) {
              final ViewResolver viewResolver = createURLBasedViewResolver(resolver);
              resolvers.add(viewResolver);
            }
          }

          // The singular and plural properties are both read, so resolvers from each are combined.
          final SpringPropertyDefinition templateResolvers = ((SpringBean)springBean).getProperty("templateResolvers");
          if (templateResolvers instanceof SpringProperty) {
            final Set<SpringBeanPointer> collectionPointers = getCollectionPointers((SpringProperty)templateResolvers);
            resolvers.addAll(collectionPointers.stream().map(springBeanPointer -> createURLBasedViewResolver(springBeanPointer)).collect(Collectors.toList()));
          }
        }
      }
    }

    return resolvers;
  }

  private static ViewResolver createURLBasedViewResolver(SpringBeanPointer resolver) {
    // The registry builds the resolver from the bean the pointer refers to.
    return ViewResolverRegistry.getInstance().createURLBasedViewResolver(VIEW_RESOLVER_ID, resolver.getSpringBean());
  }

  private static ViewResolver createURLBasedViewResolver(String prefix, String suffix) {
    return ViewResolverRegistry.getInstance().createURLBasedViewResolver(VIEW_RESOLVER_ID, prefix, suffix);
  }

  @NotNull
  private static Set<SpringBeanPointer> getCollectionPointers(@NotNull SpringProperty springProperty) {
    // A LinkedHashMap drops repeated pointers and keeps the order in which they were first met.
    // Its key set is returned directly.
    Map<SpringBeanPointer, DomElement> beans = new LinkedHashMap<>();
    List<ListOrSet> listOrSets = DomUtil.getChildrenOfType(springProperty, ListOrSet.class);
    for (ListOrSet listOrSet : listOrSets) {
      // Each list or set child element of the property adds its bean references to the shared map.
      SpringPropertyUtils.addCollectionReferences(listOrSet, beans);
    }
    return beans.keySet();
  }

}
