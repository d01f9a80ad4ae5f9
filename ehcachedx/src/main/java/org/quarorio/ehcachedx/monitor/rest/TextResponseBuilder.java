/*
 * Renders a ResponseElement tree as indented plain text, one name: value line per node and four
 * spaces per nesting level. It walks the tree without recursion, keeping a stack of the child
 * lists still being written.
 */
package org.quarorio.ehcachedx.monitor.rest;

import java.util.List;
import java.util.Stack;

import org.quarorio.ehcachedx.monitor.util.StringUtils;

public class TextResponseBuilder implements ResponseBuilder {

    /**
     * Walks through a <code>ResponseElement</code> so as to produce a nicely textified result.
     */
    @Override
    public String construct(final ResponseElement root) {

        // A root with a value prints only that value, without its name.
        if (root.hasValue()) {
            return String.valueOf(root.getValue());
        }

        if (root.hasChildren()) {
            final StringBuilder result = new StringBuilder();
            final Stack<List<ResponseElement>> childrenStack = new Stack<List<ResponseElement>>();
            // Each child is removed from its list once written, so a list on the stack holds only
            // unwritten children and the tree is emptied afterwards.
            childrenStack.add(root.getChildren());

            // walk children
            while (!childrenStack.isEmpty()) {

                List<ResponseElement> children;

                // find an element which still have children
                while ((children = childrenStack.peek()).isEmpty()) {
                    childrenStack.pop();
                    if (childrenStack.isEmpty()) {
                        break;
                    }
                }

                // go through the children and produce output
                while (!children.isEmpty()) {
                    final ResponseElement child = children.remove(0);

                    // calculate indentation
                    result.append(StringUtils.repeat("    ", childrenStack.size() - 1));

                    appendName(result, child);
                    if (child.hasValue()) {
                        if (child.hasRawValue()) {
                            appendRawValue(result, childrenStack, child);
                        } else {
                            appendSingleValue(result, child);
                        }
                    } else if (child.hasChildren()) {
                        // we found another element with children
                        result.append("\n");
                        childrenStack.push(child.getChildren());
                        // Pauses this list to write the nested children first; the rest resumes
                        // when the nested list is popped. E.g. a=1 then b holding c=2 gives the
                        // lines "a: 1", "b:" and "    c: 2".
                        break;
                    } else {
                        // A node with neither value nor children still takes a line, holding only
                        // its name.
                        result.append("\n");
                    }
                }
            }

            return result.toString();
        } else {
            return "";
        }
    }

    private void appendName(final StringBuilder result, final ResponseElement child) {
        if (child.hasName()) {
            result.append(child.getName());
            result.append(":");
        }
    }

    private void appendRawValue(final StringBuilder result, final Stack<List<ResponseElement>> childrenStack,
                                final ResponseElement child) {
        result.append("\n");
        final String value = String.valueOf(child.getValue());
        if (value.length() > 0) {
            for (final String line : value.split("\n")) {
                // Raw lines are indented one level deeper than their node's name.
                result.append(StringUtils.repeat("    ", childrenStack.size()));
                result.append(line);
                result.append("\n");
            }
        }
    }

    private void appendSingleValue(final StringBuilder result, final ResponseElement child) {
        // The space follows the colon only when a name was written.
        if (child.hasName()) {
            result.append(" ");
        }
        result.append(child.getValue());
        result.append("\n");
    }

    @Override
    public String getContentType() {
        return "text/plain";
    }

}
