/*
 * Builds a mutable tree of named values for a REST response, which a ResponseBuilder later
 * renders. begin adds a child and returns it, end returns the parent, and child adds a finished
 * leaf and returns the current element, so calls chain like begin("cache").child("size", 3).end().
 * Each element holds either a non-null value or children, never both; begin and value throw
 * IllegalArgumentException on the other case.
 */
package org.quarorio.ehcachedx.dashboard.rest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ResponseElement
{
  public static final String OK = "ok";
  private final List<ResponseElement> children = new ArrayList<ResponseElement>();

  private final ResponseElement parent;
  /**
   * Fallback tag name the XML builder gives to unnamed children of this element.
   */
  private String childType = null;
  private String name = null;
  private Object value = null;
  /**
   * When set, builders print the value as an indented block of lines, and the XML builder also
   * leaves it unescaped.
   */
  private boolean hasRawValue = false;

  public ResponseElement(ResponseElement parent)
  {
    this(null, parent);
  }

  public ResponseElement(String name, ResponseElement parent)
  {
    this.name = name;
    this.parent = parent;
  }

  public ResponseElement childType(String childType) {
    this.childType = childType;
    return this;
  }

  public ResponseElement children(Collection values) {
    for (Object value : values) {
      child(value);
    }

    return this;
  }

  public ResponseElement children(long[] values) {
    for (long value : values)
    {
      child(Long.valueOf(value));
    }

    return this;
  }

  public ResponseElement children(String... values) {
    for (String value : values)
    {
      child(value);
    }

    return this;
  }

  /**
   * Adds an unnamed leaf and returns this element, since end on the new child yields its parent.
   */
  public ResponseElement child(Object value) {
    return begin(null).value(value).end();
  }

  public ResponseElement child(String name, Object value) {
    return begin(name).value(value).end();
  }

  public ResponseElement begin(String name) {
    if (this.value != null) {
      throw new IllegalArgumentException("The element '" + name + "' has a child being add while it already has a value");
    }

    ResponseElement child = new ResponseElement(this);
    child.name(name);
    this.children.add(child);
    return child;
  }

  public ResponseElement end() {
    return this.parent;
  }

  public ResponseElement name(String name) {
    this.name = name;
    return this;
  }

  public ResponseElement value(Object value) {
    if (!this.children.isEmpty()) {
      throw new IllegalArgumentException("The element '" + this.name + "' has a value being set while it already has children");
    }

    this.value = value;
    return this;
  }

  public ResponseElement rawValue(boolean flag)
  {
    this.hasRawValue = flag;
    return this;
  }

  public ResponseElement ok() {
    return value("ok");
  }

  String getChildType() {
    return this.childType;
  }

  String getName() {
    return this.name;
  }

  Object getValue() {
    return this.value;
  }

  ResponseElement getParent() {
    return this.parent;
  }

  /**
   * Returns the live list; both builders remove entries from it while rendering, so a tree renders
   * only once.
   */
  List<ResponseElement> getChildren() {
    return this.children;
  }

  boolean hasChildType() {
    return this.childType != null;
  }

  public boolean hasName() {
    return this.name != null;
  }

  boolean hasParent() {
    return this.parent != null;
  }

  boolean hasValue() {
    return this.value != null;
  }

  boolean hasChildren() {
    return !this.children.isEmpty();
  }

  boolean hasRawValue() {
    return this.hasRawValue;
  }
}
