// Stands in for the IDE platform: the events of a build as the build and sync views publish them.
package com.intellij.build.events

import com.intellij.build.BuildDescriptor
import com.intellij.build.FilePosition
import com.intellij.build.issue.BuildIssue

/**
 * Unlike the platform's BuildEvent, which also gives an event time, a hint and a description, this
 * stub's events carry only an id, a parent id and a message.
 */
interface BuildEvent {
  val id: Any
  val parentId: Any?
  val message: String
}

open class AbstractBuildEvent(override val id: Any, override val parentId: Any?, override val message: String) : BuildEvent

class StartBuildEvent(val buildDescriptor: BuildDescriptor, message: String) :
  AbstractBuildEvent(buildDescriptor.id, null, message)

class OutputBuildEvent(parentId: Any?, message: String, val isStdOut: Boolean) : AbstractBuildEvent(Any(), parentId, message)

open class MessageEvent(parentId: Any?, val kind: Kind, message: String, val description: String?) :
  AbstractBuildEvent(Any(), parentId, message) {
  enum class Kind { ERROR, WARNING, INFO, STATISTICS, SIMPLE }
}

class FileMessageEvent(parentId: Any?, kind: Kind, message: String, description: String?, val filePosition: FilePosition) :
  MessageEvent(parentId, kind, message, description)

class BuildIssueEvent(parentId: Any?, val issue: BuildIssue, kind: Kind) : MessageEvent(parentId, kind, issue.title, issue.description)

interface EventResult

class SuccessResult : EventResult

class Failure(val message: String?, val error: Throwable?)

class FailureResult(val failures: List<Failure>?) : EventResult

class FinishBuildEvent(buildId: Any, message: String, val result: EventResult) : AbstractBuildEvent(buildId, null, message)
