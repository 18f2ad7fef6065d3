/*
 * Wraps a request body stream in a buffered reader that decodes with the character encoding the
 * request declares.
 */
package com.welvitro.virtserver.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class RequestUtil {
	private RequestUtil() {
	}

	public static Reader getReader(InputStream in, HttpServletRequest request)
			throws IOException {
		// Falls back to ISO-8859-1 only when getCharacterEncoding returns null. An unknown
		// encoding name makes the InputStreamReader constructor throw
		// UnsupportedEncodingException, an IOException.
		String encoding = StringUtils.defaultString(
				request.getCharacterEncoding(), "ISO-8859-1");
		return new BufferedReader(new InputStreamReader(in, encoding));
	}

}
