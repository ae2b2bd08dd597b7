package com.intellij.javascript.nodejs.packageJson.codeInsight.popularPackages

/**
 * Owner of the popular npm package list, popular-node-packages.json (written by
 * PopularPackageListGenerator): rules that accept only listed packages load it through this class.
 */
class PopularNodePackagesProvider
