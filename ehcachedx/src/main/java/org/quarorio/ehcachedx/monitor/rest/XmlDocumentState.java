/*
 * Keeps the partial XML text and the traversal stacks while XmlResponseBuilder walks a
 * ResponseElement tree. Three parallel stacks describe the open elements: the remaining child
 * lists, a per-level count of children consumed, and the tag names awaiting closing tags. The
 * builder repeats advance, to close finished elements, and consumeChild, to write the next child,
 * until isEmpty. A root without children is written whole by the constructor, and the stacks stay
 * null.
 */
package org.quarorio.ehcachedx.monitor.rest;

import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

import org.quarorio.ehcachedx.monitor.util.StringUtils;

/**
 * Class responsible for encapsulating the interim results while traversing the
 * <code>ResponseElement</code>s and building the XML document
 */
class XmlDocumentState {

    private static final String DEFAULT_ELEMENT_NAME = "data";

    /**
     * The XML declaration is written first, before any element.
     */
    private final StringBuilder result = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    /**
     * Matches processing instructions, such as an XML declaration, plus the newlines after them,
     * so embedded raw XML does not bring its own declaration into the document.
     */
    private final Pattern xmlProcessingInstruction = Pattern.compile("<\\?[^<>]*\\?>(\\n*)", Pattern.MULTILINE);
    private Stack<List<ResponseElement>> childrenStack;
    /**
     * One-element arrays so the count on top of the stack can be incremented in place.
     */
    private Stack<int[]> childCounter;
    private Stack<String> namesStack;

    XmlDocumentState(final ResponseElement root) {
        if (root.hasChildren()) {
            childrenStack = new Stack<List<ResponseElement>>();
            childCounter = new Stack<int[]>();
            namesStack = new Stack<String>();
            push(root);
        } else {
            appendValue(root);
        }
    }

    boolean isEmpty() {
        return null == childrenStack || childrenStack.isEmpty();
    }

    /**
     * Returns true if there are more children
     */
    boolean hasChild() {
        return null != childrenStack && !childrenStack.isEmpty() && !childrenStack.peek().isEmpty();
    }

    /**
     * Returns true if there is a new head, false otherwise
     */
    boolean consumeChild() {
        // The count is incremented before the child is named, so the first unnamed child of a
        // level gets data1, the second data2.
        childCounter.peek()[0]++;
        final ResponseElement child = childrenStack.peek().remove(0);
        if (child.hasValue()) {
            appendValue(child);
            return false;
        } else if (child.hasChildren()) {
            push(child);
            return true;
        }
        // A child with neither value nor children writes nothing, though it still advanced the
        // count.
        return false;
    }

    /**
     * Pulls elements out of the stack and appends their corresponding closing
     * tags
     */
    void advance() {
        // After popping, the closing tag is indented at the new, smaller depth, matching the
        // indentation its opening tag got in push.
        while (childrenStack.peek().isEmpty()) {
            childrenStack.pop();
            childCounter.pop();
            result.append(StringUtils.repeat("    ", childrenStack.size())).append("</").append(namesStack.pop()).append(">").append(
                    "\n");
            // Stops once the root is closed, since peek on an empty stack would throw.
            if (childrenStack.isEmpty()) {
                break;
            }
        }
    }

    private int size() {
        if (null == childrenStack) {
            return 0;
        }
        return childrenStack.size();
    }

    private String buildElementName(final ResponseElement element) {
        // The name is chosen in order: the element's own name, else the parent's childType, else
        // data plus the current level's count, else plain data.
        String elementName = element.getName();
        if (null == elementName && element.hasParent()) {
            elementName = element.getParent().getChildType();
        }
        if (null == elementName) {
            if (null != childCounter && !childCounter.isEmpty()) {
                elementName = DEFAULT_ELEMENT_NAME + childCounter.peek()[0];
            } else {
                elementName = DEFAULT_ELEMENT_NAME;
            }
        }
        return elementName;
    }

    private void push(final ResponseElement current) {
        if (!current.hasChildren()) {
            throw new AssertionError("children are required");
        }
        // Indent and name are taken before the new level is pushed, so the count used for naming
        // is the parent's.
        result.append(StringUtils.repeat("    ", size()));
        final String elementName = buildElementName(current);
        result.append("<").append(elementName).append(">").append("\n");
        namesStack.push(elementName);
        childrenStack.push(current.getChildren());
        childCounter.push(new int[] { 0 });
    }

    private void appendValue(final ResponseElement child) {
        if (child.hasChildren()) {
            throw new AssertionError("there aren't supposed to be any children");
        }
        result.append(StringUtils.repeat("    ", size()));
        final String childName = buildElementName(child);
        result.append("<").append(childName).append(">");
        if (child.hasValue()) {
            if (child.hasRawValue()) {
                appendRawValue(child);
            } else {
                appendSingleValue(child);
            }
        }
        result.append("</").append(childName).append(">").append("\n");
    }

    private void appendRawValue(final ResponseElement child) {
        result.append("\n");
        String value = String.valueOf(child.getValue());
        // get rid of the xml processing instruction
        if (value.length() > 0) {
            // Removes embedded processing instructions, then indents every line one level deeper
            // than the element's tags.
            value = xmlProcessingInstruction.matcher(value).replaceAll("");

            for (final String line : value.split("\n")) {
                // indent contents
                result.append(StringUtils.repeat("    ", size() + 1));
                result.append(line);
                result.append("\n");
            }
            // Puts the closing tag at the element's own indentation; with an empty raw value the
            // closing tag follows the newline unindented.
            result.append(StringUtils.repeat("    ", size()));
        }
    }

    private void appendSingleValue(final ResponseElement child) {
        // Non-raw values pass through StringUtils.encodeXml before being written.
        result.append(StringUtils.encodeXml(String.valueOf(child.getValue())));
    }

    public String result() {
        return result.toString();
    }
}
