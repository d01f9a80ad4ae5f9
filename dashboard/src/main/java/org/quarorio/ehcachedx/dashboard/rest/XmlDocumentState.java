/*
 * Holds the output and walk state while XmlResponseBuilder turns a response tree into an indented
 * XML document. Three parallel stacks track, per open element, its unconsumed children, how many
 * were taken so far, and its tag name; push opens a level and advance closes exhausted ones. A
 * root without children is written at once as one element and leaves the stacks null, so isEmpty
 * is true from the start.
 */
package org.quarorio.ehcachedx.dashboard.rest;

import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

import org.quarorio.ehcachedx.monitor.util.StringUtils;

class XmlDocumentState
{
  private static final String DEFAULT_ELEMENT_NAME = "data";
  private final StringBuilder result = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
  /**
   * Removes "<?...?>" declarations and the newlines after them from raw values, so embedded
   * documents add no second declaration.
   */
  private final Pattern xmlProcessingInstruction = Pattern.compile("<\\?[^<>]*\\?>(\\n*)", Pattern.MULTILINE);

  private Stack<List<ResponseElement>> childrenStack = null;
  /**
   * One-slot array per level so the top count can be incremented in place; it numbers unnamed
   * children.
   */
  private Stack<int[]> childCounter = null;

  private Stack<String> namesStack = null;

  XmlDocumentState(ResponseElement root)
  {
    if (root.hasChildren()) {
      this.childrenStack = new Stack<List<ResponseElement>>();
      this.childCounter = new Stack<int[]>();
      this.namesStack = new Stack<String>();
      push(root);
    } else {
      appendValue(root);
    }
  }

  boolean isEmpty() {
    return (null == this.childrenStack) || (this.childrenStack.isEmpty());
  }

  boolean hasChild() {
    return (this.childrenStack != null) && (!this.childrenStack.isEmpty()) && (!this.childrenStack.peek().isEmpty());
  }

  boolean consumeChild()
  {
    // Counted first, so buildElementName sees 1 for the first child of a level.
    this.childCounter.peek()[0] += 1;
    ResponseElement child = this.childrenStack.peek().remove(0);
    if (child.hasValue()) {
      appendValue(child);
      return false;
    }
    if (child.hasChildren()) {
      push(child);
      return true;
    }
    // A child with neither value nor children writes nothing, though it still took a number.
    return false;
  }

  void advance()
  {
    while (this.childrenStack.peek().isEmpty()) {
      this.childrenStack.pop();
      this.childCounter.pop();
      // The closing tag is indented to match its opening tag, since size() is read after the pop.
      this.result.append(StringUtils.repeat("    ", size())).append("</").append(this.namesStack.pop()).append(">").append("\n");

      if (this.childrenStack.isEmpty()) {
        break;
      }
    }
  }

  private int size() {
    if (null == this.childrenStack) {
      return 0;
    }
    return this.childrenStack.size();
  }

  /**
   * Picks the tag: the element's own name, else the parent's child type, else "data" plus the
   * current child's number, so the second unnamed child of a level becomes data2; a nameless root
   * gets plain "data".
   */
  private String buildElementName(ResponseElement element)
  {
    String elementName = element.getName();
    if ((null == elementName) && (element.hasParent())) {
      elementName = element.getParent().getChildType();
    }
    if (null == elementName) {
      if ((this.childCounter != null) && (!this.childCounter.isEmpty()))
        elementName = DEFAULT_ELEMENT_NAME + this.childCounter.peek()[0];
      else {
        elementName = DEFAULT_ELEMENT_NAME;
      }
    }

    return elementName;
  }

  private void push(ResponseElement current)
  {
    if (!current.hasChildren()) {
      throw new AssertionError("children are required");
    }

    this.result.append(StringUtils.repeat("    ", size()));
    // Named before pushing its own counter, so the number comes from the parent's level.
    String elementName = buildElementName(current);
    this.result.append("<").append(elementName).append(">").append("\n");
    this.namesStack.push(elementName);
    this.childrenStack.push(current.getChildren());
    this.childCounter.push(new int[] { 0 });
  }

  private void appendValue(ResponseElement child)
  {
    if (child.hasChildren()) {
      throw new AssertionError("there aren't supposed to be any children");
    }
    this.result.append(StringUtils.repeat("    ", size()));
    String childName = buildElementName(child);
    this.result.append("<").append(childName).append(">");
    if (child.hasValue()) {
      if (child.hasRawValue())
        appendRawValue(child);
      else {
        appendSingleValue(child);
      }
    }
    this.result.append("</").append(childName).append(">").append("\n");
  }

  private void appendRawValue(ResponseElement child) {
    // A raw value goes on its own lines, one level deeper than the tag, and is not XML-escaped; an
    // empty value gives an opening tag, a newline and the closing tag.
    this.result.append("\n");
    String value = String.valueOf(child.getValue());
    if (value.length() > 0) {
      value = this.xmlProcessingInstruction.matcher(value).replaceAll("");
      for (String line : value.split("\n")) {
        this.result.append(StringUtils.repeat("    ", size() + 1));
        this.result.append(line);
        this.result.append("\n");
      }
      this.result.append(StringUtils.repeat("    ", size()));
    }
  }

  private void appendSingleValue(ResponseElement child) {
    this.result.append(StringUtils.encodeXml(String.valueOf(child.getValue())));
  }

  public String result()
  {
    return this.result.toString();
  }
}
