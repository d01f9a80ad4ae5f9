/*
 * Builds a tree of named nodes for a REST response, where each node holds either one value or a
 * list of children, never both. Calls chain fluently: begin adds a child and returns it, value and
 * the other setters return the same node, and end returns the parent. So
 * root.begin("a").value(1).end() yields root again. The text and XML builders read the tree
 * through the has and get methods.
 */
package org.quarorio.ehcachedx.monitor.rest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ResponseElement {

    public static final String OK = "ok";

    /**
     * Live list handed out by getChildren; both response builders remove entries from it while
     * writing, so after rendering the child lists are empty.
     */
    private final List<ResponseElement> children = new ArrayList<ResponseElement>();
    /**
     * Set only by the constructor; a node made with a parent is not added to that parent's
     * children, only begin does that.
     */
    private final ResponseElement parent;
    private String childType = null;
    private String name = null;
    private Object value = null;
    private boolean hasRawValue = false;

    public ResponseElement(final ResponseElement parent) {
        this(null, parent);
    }

    public ResponseElement(final String name, final ResponseElement parent) {
        this.name = name;
        this.parent = parent;
    }

    public ResponseElement childType(final String childType) {
        this.childType = childType;
        return this;
    }

    public ResponseElement children(final Collection values) {
        for (final Object value : values) {
            child(value);
        }
        return this;
    }

    public ResponseElement children(final long[] values) {
        // Each long is boxed to a Long before becoming an unnamed child.
        for (final Object value : values) {
            child(value);
        }
        return this;
    }

    public ResponseElement children(final String... values) {
        for (final Object value : values) {
            child(value);
        }
        return this;
    }

    /**
     * Adds an unnamed child holding value and returns this node, not the child, because end
     * returns the parent.
     */
    public ResponseElement child(final Object value) {
        return begin(null).value(value).end();
    }

    public ResponseElement child(final String name, final Object value) {
        return begin(name).value(value).end();
    }

    public ResponseElement begin(final String name) {
        // A null value does not count, so a node whose value was set to null can still take
        // children.
        if (this.value != null) { throw new IllegalArgumentException("The element '" + name
                                                                     + "' has a child being add while it already has a value"); }
        final ResponseElement child = new ResponseElement(this);
        child.name(name);
        children.add(child);
        return child;
    }

    public ResponseElement end() {
        return parent;
    }

    public ResponseElement name(final String name) {
        this.name = name;
        return this;
    }

    public ResponseElement value(final Object value) {
        if (!children.isEmpty()) { throw new IllegalArgumentException("The element '" + name
                                                                      + "' has a value being set while it already has children"); }
        this.value = value;
        return this;
    }

    /**
     * Marks the value as preformatted text, which the builders write line by line with indentation
     * instead of as a single value.
     */
    public ResponseElement rawValue(final boolean flag) {
        hasRawValue = flag;
        return this;
    }

    public ResponseElement ok() {
        return value(OK);
    }

    public String getChildType() {
        return childType;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public ResponseElement getParent() {
        return parent;
    }

    public List<ResponseElement> getChildren() {
        return children;
    }

    public boolean hasChildType() {
        return null != childType;
    }

    public boolean hasName() {
        return null != name;
    }

    public boolean hasParent() {
        return null != parent;
    }

    public boolean hasValue() {
        return null != value;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public boolean hasRawValue() {
        return hasRawValue;
    }

}
