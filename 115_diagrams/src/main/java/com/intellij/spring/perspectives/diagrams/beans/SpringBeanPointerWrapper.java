/*
 * Wraps a Spring bean pointer as a diagram element, reporting icon, name and model only while the
 * pointer is valid. getFqn serializes the bean's location as key=value pairs joined by DELIMITER:
 * module, file set id, the config file path when there is exactly one, bean class, and either the
 * bean name or, for nameless XML beans, the tag name and text offset. resolveElementByFQN reverses
 * this: getModule finds the module by name, the map-based getSpringModel picks a model by file set
 * id or else by the recorded file, and the bean is then looked up by name, then by class with the
 * offset breaking ties.
 */
package com.intellij.spring.perspectives.diagrams.beans;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.spring.CommonSpringModel;
import com.intellij.spring.SpringManager;
import com.intellij.spring.SpringPresentationProvider;
import com.intellij.spring.contexts.model.SpringModel;
import com.intellij.spring.facet.SpringFileSet;
import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.spring.model.SpringModelSearchParameters;
import com.intellij.spring.model.utils.SpringModelSearchers;
import com.intellij.spring.model.utils.SpringModelUtils;
import com.intellij.spring.model.xml.DomSpringBean;
import com.intellij.spring.model.xml.DomSpringBeanPointer;
import com.intellij.util.Function;
import com.intellij.util.SmartList;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringBeanPointerWrapper extends SpringElementWrapperBase<SpringBeanPointer> {
  private static final String FILESET = "fileset";
  private static final String MODULE = "module";
  private static final String LOCAL_FILE = "context";
  private static final String BEAN_CLASS = "bean_class";
  private static final String BEAN_NAME = "bean_name";
  private static final String XML_TAGNAME = "tag";
  private static final String OFFSET = "offset";

  /**
   * Turns each (key, value) pair into "key=value" for the final join.
   */
  private static final Function<Pair<String, String>, String> KEY_VALUE_JOINER = pair -> pair.first + "=" + pair.second;

  public static SpringBeanPointerWrapper create(SpringBeanPointer pointer) {
    return new SpringBeanPointerWrapper(pointer);
  }

  protected SpringBeanPointerWrapper(@NotNull SpringBeanPointer pointer) {
    super(pointer);
  }

  @Override
  public Icon getIcon() {
    final SpringBeanPointer t = getWrapped();
    // An invalid pointer yields a null icon, just as getName yields "".
    return t.isValid() ? SpringPresentationProvider.getSpringIcon(t) : null;
  }

  @Override
  public Module getModule() {
    final PsiElement element = getWrapped().getPsiElement();
    return element != null ? ModuleUtilCore.findModuleForPsiElement(element) : null;
  }

  @Override
  public String getName() {
    final SpringBeanPointer t = getWrapped();
    return t.isValid() ? SpringPresentationProvider.getSpringBeanName(t) : "";
  }

  @Override
  public CommonSpringModel getProcessingSpringModel(boolean local) {
    final SpringBeanPointer t = getWrapped();
    // The local flag is ignored; the model always comes from the bean through SpringModelUtils.
    return t.isValid() ? getSpringModel(t) : null;
  }

  @Override
  public String getFqn() {
    List<Pair<String, String>> pairs = new SmartList<>();
    final SpringBeanPointer pointer = getWrapped();
    if (!pointer.isValid()) {
      return null;
    }
    final CommonSpringModel model = getSpringModel(pointer);
    final Module module = model.getModule();
    if (module == null) return null;
    // No string is built while indexes are being updated (dumb mode), so the bean class and file
    // lookups below are not run then.
    if (DumbService.isDumb(module.getProject())) {
      return null;
    }

    pairs.add(Pair.create(MODULE, module.getName()));

    // The file set id is the first key resolution tries when picking a model.
    if (model instanceof SpringModel) {
      final SpringFileSet fileSet = ((SpringModel)model).getFileSet();
      if (fileSet != null) {
        pairs.add(Pair.create(FILESET, fileSet.getId()));
      }
    }

    final Set<PsiFile> files = model.getConfigFiles();
    // A path is recorded only when the model has exactly one config file; with zero or several
    // files this key is left out.
    if (files.size() == 1) {
      final VirtualFile file = files.iterator().next().getVirtualFile();
      if (file != null) {
        pairs.add(Pair.create(LOCAL_FILE, file.getPath()));
      }
    }

    {
      final PsiClass clazz = pointer.getBeanClass();
      if (clazz != null) {
        pairs.add(Pair.create(BEAN_CLASS, clazz.getQualifiedName()));
      }
    }

    {
      final String name = pointer.getName();
      if (!StringUtil.isEmptyOrSpaces(name)) {
        pairs.add(Pair.create(BEAN_NAME, name));
      }
      else if (pointer instanceof DomSpringBeanPointer) {
        final DomSpringBean springBean = ((DomSpringBeanPointer)pointer).getSpringBean();
        final XmlTag beanTag = springBean.getXmlTag();
        if (beanTag != null) {
          pairs.add(Pair.create(XML_TAGNAME, beanTag.getName()));
          pairs.add(Pair.create(OFFSET, Integer.toString(beanTag.getTextOffset())));
        }
      }
    }

    // Example result: "module=app;fileset=fs1;bean_class=com.x.Foo;tag=bean;offset=120".
    return StringUtil.join(pairs, KEY_VALUE_JOINER, DELIMITER);
  }

  @Nullable
  public static CommonSpringModel getSpringModel(@Nullable SpringBeanPointer pointer) {
    if (pointer == null) return null;
    return SpringModelUtils.getInstance().getSpringModelByBean(pointer.getSpringBean());
  }

  @Nullable
  public static SpringElementWrapper resolveElementByFQN(String fqn, Project project) {
    final Map<String, String> map = split(fqn);
    // Null when the module name is missing or unknown, or when neither the file set id nor the
    // file path leads to a model.
    final SpringModel springModel = getSpringModel(map, project);
    if (springModel == null) {
      return null;
    }

    final String name = map.get(BEAN_NAME);
    if (!StringUtil.isEmptyOrSpaces(name)) {
      // The bean name is tried first; if it is absent or finds nothing, the search falls through
      // to the class.
      final SpringBeanPointer pointer = SpringModelSearchers.findBean(springModel, name);
      if (pointer != null) {
        return new SpringBeanPointerWrapper(pointer);
      }
    }

    final String className = map.get(BEAN_CLASS);
    if (!StringUtil.isEmptyOrSpaces(className)) {
      final PsiClass clazz = JavaPsiFacade.getInstance(project).findClass(className, GlobalSearchScope.allScope(project));
      if (clazz != null) {
        final List<SpringBeanPointer> beans =
          SpringModelSearchers.findBeans(springModel, SpringModelSearchParameters.byClass(clazz).withInheritors());
        // A single match is returned without checking the offset.
        if (beans.size() == 1) {
          return new SpringBeanPointerWrapper(beans.get(0));
        }
        else {
          final String offset = map.get(OFFSET);
          final String tagName = map.get(XML_TAGNAME);
          // With several matches, only an XML bean whose tag offset, as a string, equals the
          // stored offset is taken; with no stored offset nothing matches and null is returned.
          for (SpringBeanPointer pointer : beans) {
            final CommonSpringBean bean = pointer.getSpringBean();
            if (bean instanceof DomSpringBean) {
              final XmlTag xmlTag = bean.getXmlTag();
              if (xmlTag == null) continue;
              if (Integer.toString(xmlTag.getTextOffset()).equals(offset)) {
                return new SpringBeanPointerWrapper(pointer);
              }
            }
          }
        }
      }
    }

    return null;
  }

  @Nullable
  private static SpringModel getSpringModel(@NotNull Map<String, String> map, Project project) {
    final Module module = getModule(map, project);
    if (module == null) return null;

    final String id = map.get(FILESET);
    if (!StringUtil.isEmptyOrSpaces(id)) {
      // Every model of the module is scanned for the one whose file set id equals the stored id.
      for (SpringModel model : SpringManager.getInstance(project).getAllModels(module)) {
        final SpringFileSet fileSet = model.getFileSet();
        if (fileSet != null && id.equals(fileSet.getId())) {
          return model;
        }
      }
    }

    // When no file set matches, the model is taken from the recorded config file path, if that
    // resolves to an XML file.
    final String path = map.get(LOCAL_FILE);
    final XmlFile localFile = findFile(project, path);
    if (localFile != null) {
      return SpringManager.getInstance(project).getSpringModelByFile(localFile);
    }

    return null;
  }

  @Nullable
  private static Module getModule(Map<String, String> map, Project project) {
    final String moduleName = map.get(MODULE);
    // A blank or absent module name ends resolution here.
    if (StringUtil.isEmptyOrSpaces(moduleName)) return null;

    final ModuleManager moduleManager = ModuleManager.getInstance(project);
    return moduleManager.findModuleByName(moduleName);
  }
}
