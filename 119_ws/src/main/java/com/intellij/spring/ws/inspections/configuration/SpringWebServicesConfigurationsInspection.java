/*
 * Inspects Spring beans files that define web service beans. It does so only when the file has a
 * module and the MessageDispatcherServlet class resolves. If a dispatcher servlet is found among
 * the module's web facets, the file's name and WEB-INF location are checked against that servlet's
 * name. Otherwise, when the file has a Spring model, it needs a bean of one of four classes:
 * embedded HTTP server factory, handler adapter, JMS listening container or mail receiver. If none
 * is found, one error on the root element offers quick fixes to add a transport or register the
 * servlet in web.xml.
 */
package com.intellij.spring.ws.inspections.configuration;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.javaee.model.xml.web.Servlet;
import com.intellij.javaee.model.xml.web.WebApp;
import com.intellij.javaee.web.WebUtil;
import com.intellij.javaee.web.facet.WebFacet;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.SpringManager;
import com.intellij.spring.contexts.model.SpringModel;
import com.intellij.spring.model.highlighting.dom.SpringBeanInspectionBase;
import com.intellij.spring.model.utils.SpringModelSearchers;
import com.intellij.spring.model.xml.beans.Beans;
import com.intellij.spring.ws.SpringWebServicesBundle;
import com.intellij.spring.ws.util.SpringWebServicesUtil;
import com.intellij.util.containers.hash.HashSet;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomJavaUtil;
import com.intellij.util.xml.highlighting.DomElementAnnotationHolder;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringWebServicesConfigurationsInspection extends SpringBeanInspectionBase {
    public void checkFileElement(final DomFileElement<Beans> domFileElement, final DomElementAnnotationHolder holder) {
        final Module module = domFileElement.getModule();
        // Without a module there are no web facets to search, so the file is skipped.
        if(module == null) return;

        final PsiClass messageDispatcherServletClass = DomJavaUtil.findClass("org.springframework.ws.transport.http.MessageDispatcherServlet", domFileElement); 
        // If the dispatcher servlet class is not on the classpath the check stops here, so
        // projects without Spring Web Services get no reports.
        if(messageDispatcherServletClass == null) return;

        if(SpringWebServicesUtil.isSpringWebServiceBeansDefined(domFileElement)) {
            final Collection<WebFacet> webFacets = WebFacet.getInstances(module);
            // May be null when no web facet declares such a servlet, which routes the file to the
            // transport check instead.
            final Servlet messageDispatcherServlet = SpringWebServicesUtil.getMessageDispatcherServlet(webFacets);

            if (messageDispatcherServlet != null) {
                checkFileNameAndLocation(domFileElement, holder, messageDispatcherServlet);
            } else {
                final XmlFile xmlFile = domFileElement.getFile();
                final SpringModel model = SpringManager.getInstance(xmlFile.getProject()).getSpringModelByFile(xmlFile);
                // A null model skips the check silently. Otherwise an error is raised only when
                // all four transport lookups come back false.
                if (model != null && !isSpringWebServiceTransportConfigured(domFileElement, model)) {
                    final String msg = SpringWebServicesBundle.message("SpringWebServicesConfigurationsInspection.transport.is.not.configured");
                    holder.createProblem(domFileElement.getRootElement(), HighlightSeverity.ERROR, msg, getLocalFixes(domFileElement, module));
                }
            }
        }
    }

    private LocalQuickFix[] getLocalFixes(@NotNull final DomFileElement<Beans> domFileElement, @NotNull final Module module) {
        // Collected in a hash set, so the order of the returned fixes need not follow the order of
        // the register calls below.
        final Set<LocalQuickFix> fixes = new HashSet<LocalQuickFix>();

        final XmlFile xmlFile = domFileElement.getFile();

        registerMessageDispatcherServletInWebXmlFix(fixes, xmlFile);

        registerJmsTransportFix(fixes, xmlFile);

        registerEmailTransportFix(fixes, xmlFile);

        registerEmbeddedHttpTransportFix(fixes, xmlFile);

        return fixes.toArray(new LocalQuickFix[fixes.size()]);
    }

    private static void registerEmbeddedHttpTransportFix(@NotNull final Set<LocalQuickFix> fixes, @NotNull final XmlFile xmlFile) {
        fixes.add(new AddEmbeddedHttpTransportSupportFix(xmlFile));
    }

    private static void registerEmailTransportFix(@NotNull final Set<LocalQuickFix> fixes, @NotNull final XmlFile xmlFile) {
        fixes.add(new AddEmailTransportSupportFix(xmlFile));
    }

    private static void registerJmsTransportFix(@NotNull final Set<LocalQuickFix> fixes, @NotNull final XmlFile xmlFile) {
        fixes.add(new AddJmsTransportSupportFix(xmlFile));
    }

    private static void registerMessageDispatcherServletInWebXmlFix(final Set<LocalQuickFix> fixes, final XmlFile xmlFile) {
        final String fileName = xmlFile.getName();
        // Only a file ending in "-servlet.xml" and lying directly in WEB-INF gets the web.xml fix,
        // because only then can a servlet name be derived from it.
        if (!fileName.endsWith("-servlet.xml") || !isFileInWebInfDirectory(xmlFile)) {
            return;
        }

        final WebApp webApp = getWebApp(xmlFile);

        final String servletName = getServletName(xmlFile.getName());

        // An empty derived name, as from a file named just "-servlet.xml", or a missing web facet
        // root means no web.xml fix is added.
        if (webApp != null && !StringUtil.isEmptyOrSpaces(servletName)) {
            fixes.add(new AddMessageDispatcherServletInWebXmlFix(webApp, servletName));
        }
    }

    @Nullable
    private static WebApp getWebApp(@NotNull final XmlFile xmlFile) {
        final WebFacet webFacet = WebUtil.getWebFacet(xmlFile);
        return webFacet == null ? null : webFacet.getRoot();
    }

    @Nullable
    private static String getServletName(@NotNull final String filename) {
        // Cuts at the first occurrence: "ws-servlet.xml" gives "ws". The null branch is not
        // reached from registerMessageDispatcherServletInWebXmlFix, which has already checked the
        // suffix.
        final int index = filename.indexOf("-servlet.xml");
        return index < 0 ? null : filename.substring(0, index);
    }

    private boolean isSpringWebServiceTransportConfigured(final DomFileElement<Beans> domFileElement,  @NotNull final SpringModel springModel) {
        // Evaluated left to right with short-circuit, so later bean searches run only while
        // earlier ones find nothing.
        return  isEmbeddedHttpServerTransportConfigured(domFileElement, springModel) ||
                isWiringUpSpringWebServicesInDispatcherServlet(domFileElement, springModel) ||
                isJmsTransportConfigured(domFileElement, springModel) ||
                isEmailTransportConfigured(domFileElement, springModel);
    }

    private boolean isEmbeddedHttpServerTransportConfigured(final DomFileElement<Beans> domFileElement, final SpringModel springModel) {
        return hasBeansOfType(domFileElement, springModel, "org.springframework.remoting.support.SimpleHttpServerFactoryBean");
    }

    private boolean isEmailTransportConfigured(final DomFileElement<Beans> domFileElement, final SpringModel springModel) {
        return hasBeansOfType(domFileElement, springModel, "org.springframework.ws.transport.mail.MailMessageReceiver");
    }

    private boolean isJmsTransportConfigured(final DomFileElement<Beans> domFileElement, @NotNull final SpringModel springModel) {
        return hasBeansOfType(domFileElement, springModel, "org.springframework.jms.listener.AbstractJmsListeningContainer");
    }

    private boolean isWiringUpSpringWebServicesInDispatcherServlet(final DomFileElement<Beans> domFileElement, @NotNull final SpringModel springModel) {
        return hasBeansOfType(domFileElement, springModel, "org.springframework.ws.transport.http.WebServiceMessageReceiverHandlerAdapter");
    }

    private static boolean hasBeansOfType(final DomFileElement<Beans> domFileElement, final SpringModel springModel, final String className) {
        // An unresolvable class counts as that transport not being configured, so missing
        // libraries lead toward the error.
        final PsiClass psiClass = DomJavaUtil.findClass(className, domFileElement);
        return psiClass != null && SpringModelSearchers.doesBeanExist(springModel, psiClass);
    }

    private void checkFileNameAndLocation(@NotNull final DomFileElement<Beans> domFileElement, @NotNull final DomElementAnnotationHolder holder, @NotNull final Servlet messageDispatcherServlet) {
        // An explicit context configuration parameter exempts the file from both the name and
        // location checks.
        final String paramValue = SpringWebServicesUtil.getContextConfigurationParam(messageDispatcherServlet);
        if (paramValue != null) {
            return;
        }

        final XmlFile xmlFile = domFileElement.getFile();
        final String servletName = messageDispatcherServlet.getServletName().getStringValue();
        // A servlet with a blank name gives no expected file name to compare, so nothing is
        // reported.
        if (StringUtil.isEmptyOrSpaces(servletName)) {
            return;
        }

        final String applicationContextFileName = SpringWebServicesUtil.getApplicationContextFileName(servletName);

        // A matching name triggers only the WEB-INF location check. Any other name gets an error
        // quoting the relative path expected for that servlet, so the two errors never appear
        // together.
        if (applicationContextFileName.equals(xmlFile.getName())) {
            if (!isFileInWebInfDirectory(xmlFile)) {
                holder.createProblem(domFileElement.getRootElement(), HighlightSeverity.ERROR,
                        SpringWebServicesBundle.message("SpringWebServicesConfigurationsInspection.should.be.located.in.web.inf"));
            }

        } else {
            holder.createProblem(domFileElement.getRootElement(), HighlightSeverity.ERROR,
                    SpringWebServicesBundle.message("SpringWebServicesConfigurationsInspection.should.be.configured.with.specific.file.name",
                            SpringWebServicesUtil.getApplicationContextRelativePath(servletName)));
        }
    }

    private static boolean isFileInWebInfDirectory(@NotNull XmlFile xmlFile) {
        final PsiDirectory psiDirectory = xmlFile.getParent();
        // True only when the immediate parent is named exactly "WEB-INF"; a file with no parent
        // directory is treated as outside it.
        return psiDirectory != null && "WEB-INF".equals(psiDirectory.getName());
    }

    @NonNls
    @NotNull
    public String getShortName() {
        return "SpringWebServicesConfigurationsInspection";
    }
}
