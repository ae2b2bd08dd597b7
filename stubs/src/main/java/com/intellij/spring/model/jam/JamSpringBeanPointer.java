// Stand-in for the host: the Spring plug-in's pointer to a bean declared in code.
package com.intellij.spring.model.jam;

import com.intellij.spring.model.SpringBeanPointer;

public interface JamSpringBeanPointer extends SpringBeanPointer<JamPsiMemberSpringBean> {
}
