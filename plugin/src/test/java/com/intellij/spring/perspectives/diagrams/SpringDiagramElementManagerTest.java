/*
 * Tests how the Spring diagram element manager names and describes bean nodes. The wrapper helper
 * wraps a bean of a given name in a pointer whose validity is fixed. With it the tests check name
 * shortening for valid pointers, the empty fallback name for invalid ones, the tooltip and the
 * empty list of node items.
 */
package com.intellij.spring.perspectives.diagrams;

import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.spring.perspectives.diagrams.beans.SpringBeanPointerWrapper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SpringDiagramElementManagerTest {
  /**
   * Each call builds a new bean and pointer, and the valid flag alone decides what isValid
   * reports.
   */
  private static SpringBeanPointerWrapper wrapper(String beanName, boolean valid) {
    CommonSpringBean bean = new CommonSpringBean() {
      @Override
      public String getBeanName() {
        return beanName;
      }
    };
    return SpringBeanPointerWrapper.create(new SpringBeanPointer<CommonSpringBean>() {
      @Override
      public CommonSpringBean getSpringBean() {
        return bean;
      }

      @Override
      public boolean isValid() {
        return valid;
      }
    });
  }

  @Test
  void itemNameShortensQualifiedBeanNames() {
    SpringDiagramElementManager manager = new SpringDiagramElementManager();
    // a.b.MyService keeps only the part after the last dot, while <inner>.x is left whole and a
    // name without a dot comes back unchanged.
    assertEquals("MyService", manager.getItemName(wrapper("a.b.MyService", true), null).toString());
    assertEquals("<inner>.x", manager.getItemName(wrapper("<inner>.x", true), null).toString());
    assertEquals("plain", manager.getItemName(wrapper("plain", true), null).toString());
  }

  @Test
  void invalidPointerShowsTheWrapperNameAndTooltipFallsBackToBeanName() {
    SpringDiagramElementManager manager = new SpringDiagramElementManager();
    // An invalid pointer gives the wrapper's own (empty) name, not the shortened bean name.
    assertEquals("", manager.getItemName(wrapper("a.b.MyService", false), null).toString());
    // No bean class resolves in the stand-in host, so the tooltip is the bean name.
    assertEquals("a.b.MyService", manager.getNodeTooltip(wrapper("a.b.MyService", true)));
    assertEquals(0, manager.getNodeItems(wrapper("a.b.MyService", true)).length);
  }
}
