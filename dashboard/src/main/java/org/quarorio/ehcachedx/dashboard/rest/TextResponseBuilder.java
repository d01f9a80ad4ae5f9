/*
 * Renders a response tree as indented plain text, one "name: value" line per leaf and four spaces
 * per nesting level. A root with a value yields just that value; a root with neither value nor
 * children yields an empty string.
 */
package org.quarorio.ehcachedx.dashboard.rest;

import java.util.List;
import java.util.Stack;

import org.quarorio.ehcachedx.monitor.util.StringUtils;

public class TextResponseBuilder implements ResponseBuilder {

	public String construct(ResponseElement root) {
		if(root.hasValue()) {
			return String.valueOf(root.getValue());
		}

		if(root.hasChildren()) {
			StringBuilder result = new StringBuilder();
			// Depth-first walk without recursion: each stack entry is a child list still being
			// consumed, and removing children from those lists empties the tree. Example: children
			// a=1 and b holding c=2 give "a: 1\nb:\n    c: 2\n".
			Stack<List<ResponseElement>> childrenStack = new Stack<List<ResponseElement>>();
			childrenStack.add(root.getChildren());

			while(!childrenStack.isEmpty()) {
				List<ResponseElement> children = childrenStack.peek();
				// Drop lists already exhausted so the walk resumes at the nearest unfinished
				// parent.
				while(children.isEmpty()) {
					childrenStack.pop();
					if (childrenStack.isEmpty())
						break;
					children = childrenStack.peek();
				}

				while(!children.isEmpty()) {
					ResponseElement child = children.remove(0);
					result.append(StringUtils.repeat("    ", childrenStack.size() - 1));
					appendName(result, child);
					if(child.hasValue()) {
						if(child.hasRawValue()) {
							appendRawValue(result, childrenStack, child);
						}
						else {
							appendSingleValue(result, child);
						}
					}
					else if(child.hasChildren()) {
						result.append(ResponseBuilder.NEW_LINE);
						childrenStack.push(child.getChildren());
						// Stop this level so the outer loop descends into the pushed list first.
						break;
					}
					else {
						// An element with neither value nor children prints only its name.
						result.append(ResponseBuilder.NEW_LINE);
					}
				}
			}
			return result.toString();
		}
		return "";
	}

	private void appendName(StringBuilder result, ResponseElement child) {
		if(child.hasName()) {
			result.append(child.getName());
			result.append(":");
		}
	}

	private void appendRawValue(StringBuilder result, Stack<List<ResponseElement>> childrenStack, ResponseElement child) {
		result.append(ResponseBuilder.NEW_LINE);
		String value = String.valueOf(child.getValue());
		if(value.length() > 0) {
			for (String line : value.split(ResponseBuilder.NEW_LINE)) {
				result.append(StringUtils.repeat("    ", childrenStack.size()));
				result.append(line);
				result.append(ResponseBuilder.NEW_LINE);
			}
		}
	}

	private void appendSingleValue(StringBuilder result, ResponseElement child) {
		if(child.hasName()) {
			result.append(" ");
		}
		result.append(child.getValue());
		result.append(ResponseBuilder.NEW_LINE);
	}

	@Override
	public String getContentType() {
		return "text/plain";
	}
}
