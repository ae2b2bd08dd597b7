/*
 * Builds a tree view of TypeScript service projects: a hidden root lists one node per key of the
 * structures map, each project node sorts its file infos into named groups, and each group lists
 * one leaf per file. Children are rebuilt on every getChildren call from the current map, so
 * assigning a new map to structures shows up the next time the tree asks for children. Nodes
 * compare by their project, group or file name, which lets the tree match nodes across rebuilds.
 */
package com.intellij.lang.typescript.compiler.ui

import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptIDEGetProjectsInfoResponse
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.ui.treeStructure.SimpleNode
import com.intellij.ui.treeStructure.SimpleTreeStructure

class TypeScriptServiceStructure(
        var structures: Map<String, TypeScriptIDEGetProjectsInfoResponse.IDEGetProjectsInfo>) : SimpleTreeStructure() {
    val rootNode: SimpleNode

    init {
        // The root is an anonymous node that reads structures when it is asked for children, not
        // when init runs, so it never holds on to an old set of keys.
        rootNode = object : SimpleNode() {
            override fun getChildren(): Array<out SimpleNode> {
                val any = structures.keys.map {
                    val node = ProjectNode(it)
                    node as SimpleNode
                }.toTypedArray()
                return any
            }
        }
    }

    override fun getRootElement(): Any {
        return rootNode
    }

    /**
     * A group node under a project; its label shows the group title and how many files it holds,
     * e.g. "Libs [files: 2]".
     */
    class NamedNode(private val nodeName: String, private val childrenNodes: Array<SimpleNode>) : SimpleNode() {
        override fun getChildren(): Array<out SimpleNode> = childrenNodes

        override fun getEqualityObjects(): Array<Any> = arrayOf(nodeName)

        override fun getName(): String = "$nodeName [files: ${childrenNodes.size}]"
    }

    /**
     * Declared inner so it can look up the enclosing structures map by projectName each time it is
     * expanded.
     */
    inner class ProjectNode(val projectName: String) : SimpleNode() {
        override fun getChildren(): Array<out SimpleNode> {
            structures[projectName]?.apply {
                val openFiles = ArrayList<SimpleNode>()
                val nodeModulesFiles = ArrayList<SimpleNode>()
                val projectFiles = ArrayList<SimpleNode>()
                val externalFiles = ArrayList<SimpleNode>()
                val libs = ArrayList<SimpleNode>()

                for (fileInfo in fileInfos) {
                    val node = FileNode(fileInfo)
                    // The first matching case wins: open beats external, and both beat the name
                    // checks below. For example, an unopened, non-external
                    // "/p/node_modules/x/lib.es5.d.ts" lands in Libs, because its file name starts
                    // with "lib." before the node_modules test is reached.
                    when {
                        fileInfo.isOpen -> openFiles.add(node)
                        fileInfo.isExternal -> externalFiles.add(node)
                        else -> {
                            val fileName = VfsUtil.extractFileName(fileInfo.fileName)!!
                            when {
                                fileName.startsWith("lib.") -> libs.add(node)
                                fileInfo.fileName.contains("node_modules") -> nodeModulesFiles.add(node)
                                else -> projectFiles.add(node)
                            }
                        }
                    }
                }

                val resultChildren = ArrayList<SimpleNode>()

                // Groups are added in this fixed order, and empty groups are left out.
                if (openFiles.isNotEmpty()) resultChildren.add(NamedNode("Open files", openFiles.toTypedArray()))
                if (projectFiles.isNotEmpty()) resultChildren.add(NamedNode("Project files", projectFiles.toTypedArray()))
                if (externalFiles.isNotEmpty()) resultChildren.add(NamedNode("External files", externalFiles.toTypedArray()))
                if (nodeModulesFiles.isNotEmpty()) resultChildren.add(NamedNode("Node modules", nodeModulesFiles.toTypedArray()))
                if (libs.isNotEmpty()) resultChildren.add(NamedNode("Libs", libs.toTypedArray()))

                return resultChildren.toTypedArray()
            }
            // A project name that is no longer in the map yields no children.
            return emptyArray()

        }

        override fun getEqualityObjects(): Array<Any> = arrayOf(projectName)

        override fun getName(): String {
            val size = structures[projectName]?.fileInfos?.size
            return "$projectName [files: $size]"
        }
    }

    class FileNode(val fileInfo: TypeScriptIDEGetProjectsInfoResponse.IDEGetProjectsFileInfo) : SimpleNode() {
        override fun getChildren(): Array<out SimpleNode> = emptyArray()

        override fun getEqualityObjects(): Array<Any> = arrayOf(fileInfo.fileName)

        override fun getName(): String = fileInfo.fileName
    }
}
