/*
 * Tells the diagram framework which Spring elements become nodes and how they are shown.
 * findInDataContext turns the editor context into a starting element: a Spring XML file becomes an
 * application-context wrapper, otherwise the enclosing class of the PSI element becomes a
 * bean-class wrapper when it is a stereotype or DOM-mapped bean. For bean-pointer nodes, tooltips
 * and child items come from the pointed-to bean; the items are XML properties and constructor
 * arguments, which getItemName and getItemIcon then render.
 */
package com.intellij.spring.perspectives.diagrams;

import com.intellij.diagram.AbstractDiagramElementManager;
import com.intellij.diagram.DiagramElementManager;
import com.intellij.diagram.presentation.DiagramState;
import com.intellij.jam.model.util.JamCommonUtil;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.SpringPresentationProvider;
import com.intellij.spring.dom.SpringDomUtils;
import com.intellij.spring.java.SpringJavaClassInfo;
import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.spring.model.utils.SpringCommonUtils;
import com.intellij.spring.model.xml.beans.SpringBean;
import com.intellij.spring.model.xml.beans.SpringProperty;
import com.intellij.spring.perspectives.diagrams.beans.SpringAppContextWrapper;
import com.intellij.spring.perspectives.diagrams.beans.SpringBeanClassWrapper;
import com.intellij.spring.perspectives.diagrams.beans.SpringBeanPointerWrapper;
import com.intellij.spring.perspectives.diagrams.beans.SpringElementWrapper;
import com.intellij.ui.SimpleColoredText;

import icons.SpringApiIcons;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public class SpringDiagramElementManager extends AbstractDiagramElementManager<SpringElementWrapper> {

  @Override
  public SpringElementWrapper findInDataContext(DataContext context) {
    // The file check comes first, so inside a Spring XML file the whole context is chosen over
    // whatever element the caret is on.
    final PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(context);
    // The XmlFile cast relies on isPlainXmlFile having passed; the && keeps the Spring check from
    // running otherwise.
    if (JamCommonUtil.isPlainXmlFile(psiFile) && SpringDomUtils.isSpringXml((XmlFile)psiFile)) {
      return new SpringAppContextWrapper((XmlFile)psiFile);
    }
    final PsiElement psiElement = CommonDataKeys.PSI_ELEMENT.getData(context);
    return findBeanPointer(psiElement);
  }

  @Nullable
  private static SpringElementWrapper findBeanPointer(@Nullable final PsiElement element) {
    // The false argument lets the element itself count if it already is a PsiClass, so a class at
    // the caret resolves to that class rather than an outer one.
    final PsiClass psiClass = PsiTreeUtil.getParentOfType(element, PsiClass.class, false);
    if (SpringCommonUtils.isSpringBeanCandidateClass(psiClass)) {
      final SpringJavaClassInfo info = SpringJavaClassInfo.getSpringJavaClassInfo(psiClass);
      // Only stereotype-annotated classes or classes mapped to DOM beans become nodes; other
      // candidate classes fall through to null.
      if (info.isStereotypeJavaBean() || info.isMappedDomBean()) {
        return new SpringBeanClassWrapper(psiClass);
      }
    }
    return null;
  }

  public boolean isAcceptableAsNode(Object element) {
    return element instanceof SpringElementWrapper;
  }

  @Override
  public String getElementTitle(SpringElementWrapper element) {
    return element.getName();
  }

  public SimpleColoredText getItemName(final Object o, final DiagramState presentation) {
    // Bean pointers are checked first; an invalid pointer falls through to the later checks and,
    // if it is a SpringElementWrapper, gets its plain name.
    if (o instanceof SpringBeanPointerWrapper) {
      SpringBeanPointer element = ((SpringBeanPointerWrapper)o).getWrapped();
      if (element.isValid()) {
        String beanName = SpringPresentationProvider.getSpringBeanName(element);
        // Bean names are shortened and shown in title style, while properties and other wrappers
        // use plain text.
        return new SimpleColoredText(getShotBeanName(beanName), DEFAULT_TITLE_ATTR);
      }
    }

    if (o instanceof SpringProperty) {
      SpringProperty prop = (SpringProperty) o;
      String name = prop.getName().getRawText();
      // notNullize gives an empty label when the property's raw name text is null.
      return new SimpleColoredText(StringUtil.notNullize(name), DEFAULT_TEXT_ATTR);
    }

    if (o instanceof SpringElementWrapper) {
      SpringElementWrapper wrapper = (SpringElementWrapper) o;
      return new SimpleColoredText(wrapper.getName(), DEFAULT_TEXT_ATTR);
    }

    return null;
  }

  private static String getShotBeanName(String beanName) {
    // A name not starting with < and holding a dot is cut to the part after the last dot, e.g.
    // a.b.FooService becomes FooService; names like <inner> or fooService are returned unchanged.
    if (!beanName.startsWith("<") && beanName.contains(".")) {
      return StringUtil.getShortName(beanName);
    }
    return beanName;
  }

  @Override
  public String getNodeTooltip(SpringElementWrapper element) {
    // Bean pointers prefer the bean class's qualified name and fall back to the bean name when no
    // class is known; other wrappers use their name.
    if (element instanceof SpringBeanPointerWrapper) {
      SpringBeanPointer pointer = (SpringBeanPointer)element.getWrapped();
      final PsiClass aClass = pointer.getBeanClass();
      if (aClass != null) {
        return aClass.getQualifiedName();
      }
      return SpringPresentationProvider.getSpringBeanName(pointer);
    }
    return element.getName();
  }

  @Override
  public Object[] getNodeItems(SpringElementWrapper parent) {
    // Children are collected only for valid pointers to XML SpringBean definitions, properties
    // first and then constructor args; every other parent gets an empty array and so shows no
    // items.
    List children = new ArrayList();

    if (parent instanceof SpringBeanPointerWrapper) {
      SpringBeanPointer pointer = ((SpringBeanPointerWrapper)parent).getWrapped();
      if (pointer.isValid()) {
        final CommonSpringBean bean = pointer.getSpringBean();
        if (bean instanceof SpringBean) {
          final SpringBean springBean = ((SpringBean)bean);
          children.addAll(springBean.getProperties());
          children.addAll(springBean.getConstructorArgs());
        }
      }
    }

    return children.toArray();
  }

  @Override
  public Icon getItemIcon(Object element, DiagramState presentation) {
    // Properties get the Spring property icon; all other items keep the base class's icon.
    if (element instanceof SpringProperty) {
      return SpringApiIcons.SpringProperty;
    }

    return super.getItemIcon(element, presentation);
  }
}
