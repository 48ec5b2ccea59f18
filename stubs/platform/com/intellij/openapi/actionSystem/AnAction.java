// Stands in for the IDE platform: an action, run with the event of its invocation.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
  public abstract void actionPerformed(AnActionEvent e);
}
