// Stands in for the IDE platform: a mutable reference to a value.
package com.intellij.openapi.util;

public final class Ref<T> {
  private T value;

  public Ref() {}

  public Ref(T value) {
    this.value = value;
  }

  public T get() {
    return value;
  }

  public void set(T value) {
    this.value = value;
  }

  public boolean isNull() {
    return value == null;
  }
}
