/*
 * Marks Vitest "missing dependency" lines in process output and turns them into install links.
 * TextModifier buffers stdout and stderr chunks separately until a chunk ends with a line feed. It
 * then checks the completed line for the missing-dependency prefix, appends " (Install and
 * re-run)" after the closing quote and records the package name. The filter recognizes console
 * lines that carry that suffix and makes the link text a hyperlink. Clicking it runs the Node
 * module install quick fix against the package.json and, on success, restarts the run environment.
 * Both paths use the same parser, which differs only in whether the suffix must be present.
 */
package com.intellij.javascript.testing.vitest.coverage

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.process.ProcessOutputType
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.javascript.nodejs.packages.NodePackageUtil
import com.intellij.lang.javascript.modules.InstallNodeModuleQuickFix
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.util.LineSeparator
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class VitestInstallMissingDependencyFilter(
  private val packageJson: VirtualFile,
  private val environment: ExecutionEnvironment,
) : Filter, DumbAware {

  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    val missingDependency = line.findMissingDependency(true)
    if (missingDependency != null) {
      // The parser has already confirmed that the suffix follows the quote, so the last occurrence
      // is the appended link text.
      val linkStartInd = line.lastIndexOf(INSTALL_LINK)
      if (linkStartInd > 0) {
        // entireLength is the end offset of this line in the whole console text, so subtracting
        // the line length gives where the line starts; e.g. entireLength 500 and an 80-character
        // line give offset 420, and link text at index 60 becomes the range 480 to 498.
        val offset = entireLength - line.length
        return Filter.Result(
          offset + linkStartInd,
          offset + linkStartInd + INSTALL_LINK.length,
          InstallDependencyHyperlinkInfo(packageJson, missingDependency) {
            // The restart runs only from the quick fix's success callback.
            ExecutionUtil.restart(environment)
          }
        )
      }
    }
    return null
  }

  class InstallDependencyHyperlinkInfo(
    private val packageJson: VirtualFile,
    private val dependencyName: String,
    private val onSuccessCallback: () -> Unit,
  ) : HyperlinkInfo {
    override fun navigate(project: Project) {
      val psiFile = PsiManager.getInstance(project).findFile(packageJson)
      // Nothing happens if the package.json has no PSI file or is no longer valid.
      if (psiFile != null && packageJson.isValid) {
        InstallNodeModuleQuickFix(
          object : InstallNodeModuleQuickFix.ModuleElement {
            override fun getModuleName() = dependencyName
            override fun getProject() = project
          },
          false,
          true,
          listOf(packageJson),
        )
          .setOnSuccessCallback { onSuccessCallback() }
          .invokeAction(project, psiFile, packageJson)
      }
    }
  }

  class TextModifier {
    private val prevText: Map<ProcessOutputType, StringBuilder> = ConcurrentHashMap(
      mapOf(
        ProcessOutputType.STDERR to StringBuilder(),
        ProcessOutputType.STDOUT to StringBuilder(),
      )
    )
    private val _foundMissingDependencies = Collections.synchronizedSet(mutableSetOf<String>())

    val foundMissingDependencies: Set<String>
      get() = _foundMissingDependencies

    fun processText(text: String, outputType: Key<*>): String {
      if (outputType !is ProcessOutputType) {
        return text
      }
      // Output types whose base type is not stdout or stderr have no buffer and pass through
      // unchanged.
      val builder = prevText[outputType.baseOutputType] ?: return text
      builder.append(text)
      // A line may arrive in several chunks; only when a chunk ends with LF is the buffered line
      // parsed and the buffer cleared.
      if (text.endsWith(LineSeparator.LF.separatorString)) {
        val line = builder.toString()
        builder.setLength(0)

        val missingDependency = line.findMissingDependency(false)
        if (missingDependency != null) {
          // The suffix is placed after the last quote of this chunk, not of the buffered line; if
          // this chunk has no quote the text is returned as is and the name is not recorded.
          val closingQuoteInd = text.lastIndexOf('\'')
          if (closingQuoteInd >= 0) {
            val modified = text.insertAt(closingQuoteInd + 1, ADDED_SUFFIX)
            _foundMissingDependencies.add(missingDependency)
            return modified
          }
        }
      }

      return text
    }

    private fun String.insertAt(textInd: Int, strToInsert: String): String {
      return substring(0, textInd) + strToInsert + substring(textInd)
    }
  }

  companion object {
    private const val PREFIX = " MISSING DEP  Can not find dependency '"
    private const val INSTALL_LINK = "Install and re-run"
    private const val ADDED_SUFFIX = " ($INSTALL_LINK)"

    private fun String.findMissingDependency(expectInstallLink: Boolean): String? {
      // With expectInstallLink false, " MISSING DEP  Can not find dependency 'foo'\n" gives "foo";
      // with true, the line must read "...'foo' (Install and re-run)\n". Anything other than
      // whitespace after that yields null.
      if (startsWith(PREFIX)) {
        val closingQuoteInd = this.indexOf('\'', PREFIX.length)
        if (closingQuoteInd > 0) {
          val dependencyName = substring(PREFIX.length, closingQuoteInd)
          // Parsing continues only when the validator returns null for the name.
          if (NodePackageUtil.validateNpmPackageName(dependencyName) == null) {
            var nextIndex = closingQuoteInd + 1
            if (expectInstallLink) {
              if (regionMatches(nextIndex, ADDED_SUFFIX, 0, ADDED_SUFFIX.length)) {
                nextIndex += ADDED_SUFFIX.length
              }
              else {
                return null
              }
            }
            if (substring(nextIndex).isBlank()) {
              return dependencyName
            }
          }
        }
      }
      return null
    }
  }
}
