/*
 * Wraps a servlet request to read single parameters and to flatten all of them into one array of
 * alternating names and values.
 */
package org.quarorio.ehcachedx.dashboard.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quarorio.ehcachedx.javax.servlet.http.HttpServletRequest;

public class RestRequest {

	private final HttpServletRequest request;
	
	public RestRequest(HttpServletRequest request) {
		this.request = request;
	}

	public String getParameter(String name) {
		return request.getParameter(name);
	}

	public String[] getParameterValues(String name) {
		return request.getParameterValues(name);
	}
	
	/**
	 * Updates the paramsAndValues array to request a specific format
	 * 
	 * @param type
	 * @return String[] paramsAndValues
	 */
	public String[] getParametersAndValuesForResponseType(ResponseType type) {
		// A fresh array, so the edits below leave the request untouched.
		String[] paramsAndValues = getParametersAndValues();
		boolean formatSet = false;
		// names sit at even indexes, each followed by its value
		for(int i = 0; i + 1 < paramsAndValues.length && !formatSet; i += 2) {
			if("format".equals(paramsAndValues[i])) {
				// Only the first "format" entry is rewritten, to "txt" or "xml"; later duplicates
				// keep their values.
				paramsAndValues[i + 1] = type.name().toLowerCase();
				formatSet = true;
			}
		}
		
		if(!formatSet) {
			// No format given, so prepend it: {"a","1"} with XML becomes {"format","xml","a","1"}.
			String[] paramsAndValuesNew = new String[paramsAndValues.length + 2];
			System.arraycopy(paramsAndValues, 0, paramsAndValuesNew, 2, paramsAndValues.length);
			paramsAndValuesNew[0] = "format";
			paramsAndValuesNew[1] = type.name().toLowerCase(); 
			paramsAndValues = paramsAndValuesNew;
		}

		return paramsAndValues;
	}

	public String[] getParametersAndValues() {
		List<String> resultList = new ArrayList<String>();
		for (Map.Entry<String, String[]> entry : (Set<Map.Entry<String, String[]>>) request.getParameterMap().entrySet()) {
			// A parameter with several values repeats its name, e.g. a=1&a=2 gives
			// {"a","1","a","2"}; pair order follows the parameter map's iteration.
			for (String value : entry.getValue()) {
				resultList.add(entry.getKey());
				resultList.add(value);
			}
		}

		String[] result = new String[resultList.size()];
		resultList.toArray(result);
		return result;
	}
}
