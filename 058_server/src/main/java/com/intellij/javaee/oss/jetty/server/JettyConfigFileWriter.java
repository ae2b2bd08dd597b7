/*
 * Builds a Jetty XML configuration file inside a write action and saves it to disk.
 * writeConfigFile assembles the document text from three parts: the version handler's DOCTYPE
 * identifiers, the configured class name, and the child tags of an optional template. It parses
 * that text as an XML PSI file and binds the DOM model to it. It then lets the subclass's
 * createContent edit the root element and writes the resulting document text into the destination
 * folder. The static setup helpers let subclasses add New and Set children with their class or
 * name already filled.
 */
package com.intellij.javaee.oss.jetty.server;

import com.intellij.javaee.oss.jetty.model.JettyConfigArgElement;
import com.intellij.javaee.oss.jetty.model.JettyConfigNewElement;
import com.intellij.javaee.oss.jetty.model.JettyConfigSetElement;
import com.intellij.javaee.oss.jetty.model.JettyWebRootElement;
import com.intellij.javaee.oss.jetty.version.JettyVersionHandler;
import com.intellij.openapi.application.Result;
import com.intellij.openapi.application.RunResult;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JettyConfigFileWriter {

  /**
   * Adds a New child under the given Arg and sets its class value; the element is returned so
   * callers can keep adding Set children to it.
   */
  protected static JettyConfigNewElement setupNewElement(JettyConfigArgElement argElement, String classValue) {
    final JettyConfigNewElement newElement = argElement.addNew();
    newElement.getClazz().setValue(classValue);
    return newElement;
  }

  protected static JettyConfigSetElement setupSetElement(JettyConfigNewElement newElement, String nameValue) {
    final JettyConfigSetElement setElement = newElement.addSet();
    setElement.getName().setValue(nameValue);
    return setElement;
  }

  /**
   * Adds a Set named scanInterval with value "1" under the given New element, built on
   * setupSetElement.
   */
  protected static JettyConfigSetElement setupScanIntervalSetElement(JettyConfigNewElement newElement) {
    final JettyConfigSetElement setScanIntervalElement = setupSetElement(newElement, "scanInterval");
    setScanIntervalElement.setValue("1");
    return setScanIntervalElement;
  }

  public File writeConfigFile(final Project project, final JettyVersionHandler versionHandler, final String filename, final String configuredClassName,
                              final File destinationFolder, final @Nullable XmlFile templateFile) throws IOException {
    // The PSI file is created and its DOM tree edited, so all work runs inside a write action;
    // executeSilently captures a thrown exception in the RunResult instead of propagating it,
    // which is why the result is checked afterwards.
    RunResult<File> result = new WriteAction<File>() {
      protected void run(@NotNull final Result<File> result) throws IOException {
        // The result starts as null so that, if a later step throws, no file is reported.
        result.setResult(null);
        final DomManager domManager = DomManager.getDomManager(project);
        StringBuilder templateContent = new StringBuilder();
        // Only the template's child tags are copied, as raw text in their original order; the
        // template's own root and its class are dropped, so the root always uses
        // configuredClassName. A null template, or one that does not bind to JettyWebRootElement,
        // yields an empty Configure element.
        if (templateFile != null) {
          DomFileElement<JettyWebRootElement> templateFileElement = domManager.getFileElement(templateFile, JettyWebRootElement.class);
          if (templateFileElement != null) {
            JettyWebRootElement templateRootElement = templateFileElement.getRootElement();
            for (XmlTag xmlTag : templateRootElement.getXmlTag().getSubTags()) {
              templateContent.append(xmlTag.getText());
            }
          }
        }
        String template = "<?xml version=\"1.0\"  encoding=\"UTF-8\"?>\n<!DOCTYPE Configure PUBLIC \"" + versionHandler.getConfigDocTypePublicId() + "\" \""
                          + versionHandler.getConfigDocTypeSystemId() + "\"><Configure class=\"" + configuredClassName + "\">" + templateContent.toString() + "</Configure>";
        // The cast to XmlFile relies on the filename's extension mapping to an XML file type; the
        // same name is used for the file written to disk.
        final XmlFile configXmlFile = (XmlFile)PsiFileFactory.getInstance(project).createFileFromText(filename, template);
        DomFileElement<JettyWebRootElement> fileElement = domManager.getFileElement(configXmlFile, JettyWebRootElement.class);
        // If the parsed text does not bind to JettyWebRootElement, nothing can be edited, so an
        // IOException is raised inside the action.
        if (fileElement == null) {
          throw new IOException("Can't create DOM file element");
        }
        JettyWebRootElement rootElement = fileElement.getRootElement();
        // Subclass edits go through the DOM tree into the PSI file, so the document text read
        // below already includes them.
        createContent(rootElement);

        XmlDocument xmlDocument = configXmlFile.getDocument();
        if (xmlDocument == null) {
          throw new IOException("Can't create configuration document");
        }

        final File contextFile = new File(destinationFolder, filename);
        // A file with the same name already in the destination folder is overwritten.
        FileUtil.writeToFile(contextFile, xmlDocument.getText());
        result.setResult(contextFile);
      }
    }.executeSilently();
    // An IOException from the action is rethrown unchanged; any other throwable is wrapped in a
    // RuntimeException.
    if (result.hasException()) {
      Throwable resultThrowable = result.getThrowable();
      if (resultThrowable instanceof IOException) {
        throw (IOException)resultThrowable;
      }
      throw new RuntimeException(resultThrowable);
    }
    return result.getResultObject();
  }

  /**
   * Called once per writeConfigFile, inside the write action, with the root of the freshly parsed
   * document; implementations add or change its children.
   */
  protected abstract void createContent(final JettyWebRootElement rootElement);
}
