// Stands in for the IDE platform: a build problem with its description, and an error that carries one.
package com.intellij.build.issue

interface BuildIssue {
  val title: String
  val description: String
}

interface BuildIssueProvider {
  val buildIssue: BuildIssue
}
