// Stands in for the IDE platform: a running debug session.
package com.intellij.xdebugger

interface XDebugSession
