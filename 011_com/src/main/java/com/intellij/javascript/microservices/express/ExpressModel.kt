package com.intellij.javascript.microservices.express

import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager
import com.intellij.lang.javascript.JavaScriptFileType
import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.microservices.url.UrlConstants
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.search.FileTypeIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTreeUtil

/**
 * The Express routes of a project. A route is a call `app.get("/path", ...)` (any HTTP method, or
 * `all` for every method) on a variable initialized by `express()` (an application) or by
 * `express.Router()` / `Router()` (a router). A router mounted in the same file by
 * `app.use("/prefix", router)` gets the prefix in front of its routes' full paths.
 */
internal object ExpressModel {
  private const val EXPRESS_PACKAGE = "express"
  private const val ALL_METHODS = "all"
  private const val MOUNT_METHOD = "use"

  /** Whether a package.json of the project depends on Express. */
  fun hasExpressJs(project: Project): Boolean =
    PackageJsonFileManager.getInstance(project).validPackageJsonFiles.any {
      PackageJsonData.getOrCreate(it).isDependencyOfAnyType(EXPRESS_PACKAGE)
    }

  /** The JavaScript files of the scope declaring at least one route. */
  fun getEndpointGroups(project: Project, scope: GlobalSearchScope): List<PsiFile> {
    val psiManager = PsiManager.getInstance(project)
    return FileTypeIndex.getFiles(JavaScriptFileType.INSTANCE, scope)
      .mapNotNull { psiManager.findFile(it) }
      .filter { getEndpoints(project, it).isNotEmpty() }
  }

  /** The routes declared in the file, in the order of their calls. */
  fun getEndpoints(project: Project, file: PsiFile): List<ExpressMapping> {
    val calls = PsiTreeUtil.findChildrenOfType(file, JSCallExpression::class.java)
    val mountPrefixes = HashMap<String, String>()
    for (call in calls) {
      val method = call.methodExpression as? JSReferenceExpression ?: continue
      if (method.referenceName != MOUNT_METHOD || receiverKind(method) != Receiver.APPLICATION) continue
      val arguments = call.arguments
      val prefix = arguments.getOrNull(0)?.let { stringValue(it) } ?: continue
      val router = arguments.getOrNull(1) as? JSReferenceExpression ?: continue
      router.referenceName?.let { mountPrefixes[it] = prefix }
    }
    val result = ArrayList<ExpressMapping>()
    for (call in calls) {
      val method = call.methodExpression as? JSReferenceExpression ?: continue
      val methodName = method.referenceName ?: continue
      val methods = when {
        methodName == ALL_METHODS -> UrlConstants.HTTP_METHODS.toSet()
        UrlConstants.HTTP_METHODS.any { it.lowercase() == methodName } -> setOf(methodName.uppercase())
        else -> continue
      }
      if (receiverKind(method) == null) continue
      val path = call.arguments.getOrNull(0)?.let { stringValue(it) } ?: continue
      val prefix = (method.qualifier as? JSReferenceExpression)?.referenceName?.let { mountPrefixes[it] }
      result += ExpressMapping(SmartPointerManager.createPointer(call), path, joinPaths(prefix, path), methods, file.name)
    }
    return result
  }

  /** "/api" and "/users" give "/api/users"; a prefix "/" or no prefix leaves the path as it is. */
  fun joinPaths(prefix: String?, path: String): String {
    if (prefix.isNullOrEmpty() || prefix == "/") return path
    return prefix.trimEnd('/') + "/" + path.trimStart('/')
  }

  private enum class Receiver { APPLICATION, ROUTER }

  /** What the qualifier of the called method is: a variable holding an Express application or router, or neither. */
  private fun receiverKind(method: JSReferenceExpression): Receiver? {
    val qualifier = method.qualifier as? JSReferenceExpression ?: return null
    val name = qualifier.referenceName ?: return null
    val variable = PsiTreeUtil.findChildrenOfType(method.containingFile, JSVariable::class.java).firstOrNull { it.name == name }
    val initializer = variable?.initializer as? JSCallExpression ?: return null
    val called = initializer.methodExpression as? JSReferenceExpression ?: return null
    return when (called.referenceName) {
      EXPRESS_PACKAGE -> Receiver.APPLICATION
      "Router" -> Receiver.ROUTER
      else -> null
    }
  }

  private fun stringValue(expression: JSExpression): String? =
    (expression as? JSLiteralExpression)?.takeIf { it.isQuotedLiteral }?.stringValue
}
