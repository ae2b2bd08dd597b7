/*
 * Flags servlets in a web.xml model whose Spring Web Services application context cannot be found.
 * For each servlet that SpringWebServicesUtil identifies as a message dispatcher, the check
 * reports an error on the servlet name only in one case. No context files must be found for it,
 * its name must be non-blank with no path separator, and it must have no context configuration
 * parameter. The error text carries the relative path built from the servlet name. A quick fix to
 * create that context file is offered only when the web.xml sits directly in a WEB-INF directory.
 */
package com.intellij.spring.ws.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.javaee.model.xml.web.Servlet;
import com.intellij.javaee.model.xml.web.WebApp;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.ws.SpringWebServicesBundle;
import com.intellij.spring.ws.util.SpringWebServicesUtil;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.highlighting.BasicDomElementsInspection;
import com.intellij.util.xml.highlighting.DomElementAnnotationHolder;
import com.intellij.util.xml.highlighting.DomHighlightingHelper;

import java.io.File;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringMessageDispatcherWebXmlInspection extends BasicDomElementsInspection<WebApp> {
    public SpringMessageDispatcherWebXmlInspection() {
        super(WebApp.class);
    }

    /**
     * Called for each DOM element of the WebApp tree. Elements that are not Servlet instances are
     * ignored, so every problem here is attached to a servlet's name element.
     */
    protected void checkDomElement(DomElement element, final DomElementAnnotationHolder holder, final DomHighlightingHelper helper) {
        if (element instanceof Servlet) {
            final Servlet servlet = (Servlet)element;

            if (SpringWebServicesUtil.isMessageDispatcherServlet(servlet)) {
                final Set<XmlFile> contexts = SpringWebServicesUtil.getMessageDispatcherServletContexts(servlet);
                // If even one context file is resolved for the servlet, nothing is reported and
                // the remaining checks are skipped.
                if (contexts.size() == 0) {
                    final String servletName = servlet.getServletName().getStringValue();
                    // Passing false lets the element itself match, but a Servlet is not a WebApp,
                    // so this yields the enclosing WebApp. It may be null, and getLocalFixes then
                    // returns no fix rather than failing.
                    final WebApp webApp = servlet.getParentOfType(WebApp.class, false);

                    // Names such as "ws" pass, while blank names or ones like "a/b" are skipped
                    // without any report.
                    if (!StringUtil.isEmptyOrSpaces(servletName) && !containsPathSeparators(servletName)) {
                        final String locationParam = SpringWebServicesUtil.getContextConfigurationParam(servlet);
                        // A non-null context configuration parameter means the location is set
                        // explicitly, so no error is raised for the default path.
                        if (locationParam == null) {
                            final String path = SpringWebServicesUtil.getApplicationContextRelativePath(servletName);

                            holder.createProblem(servlet.getServletName(), HighlightSeverity.ERROR, SpringWebServicesBundle.message("SpringMessageDispatcherWebXmlInspection.cannot.find.app.context", path), getLocalFixes(servletName, webApp));
                        }
                    }
                }
            }
        }
    }

    private boolean containsPathSeparators(@NotNull final String name) {
        // Checks '/' and the platform separator, so on Windows a backslash also counts; on Unix
        // both tests look for '/'.
        return name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0;
    }

    /**
     * Builds at most one quick fix. EMPTY_ARRAY is returned when the WebApp is null or its file is
     * not directly under WEB-INF, so the error still shows, just without a fix.
     */
    private LocalQuickFix[] getLocalFixes(@NotNull final String servletName, @Nullable final WebApp webApp) {
        if (webApp != null) {
            PsiDirectory psiDirectory = getWebInfPsiDirectory(webApp);
            if (psiDirectory != null) {
                return new LocalQuickFix[] {new CreateSpringWebServiceApplicationContextFix(servletName, psiDirectory)};
            }
        }

        return LocalQuickFix.EMPTY_ARRAY;
    }

    @Nullable
    private PsiDirectory getWebInfPsiDirectory(@NotNull final WebApp webApp) {
        final PsiFile psiFile = webApp.getContainingFile();
        if (psiFile != null) {
            final PsiDirectory psiDirectory = psiFile.getParent();
            // The match is exact and case-sensitive: a parent called "web-inf" or a deeper folder
            // yields null.
            if (psiDirectory != null && "WEB-INF".equals(psiDirectory.getName())) {
                return psiDirectory;
            }
        }
        return null;
    }


    @NonNls
    @NotNull
    public String getShortName() {
        return "SpringMessageDispatcherWebXmlInspection";
    }
}
