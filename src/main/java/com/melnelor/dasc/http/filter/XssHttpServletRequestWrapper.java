/*
 * Wraps a request so that each parameter value read through getParameter, getParameterValues or
 * getParameterMap comes back with the configured characters replaced by decimal character
 * references. The escape set is one static volatile field shared by all wrappers. escape reads
 * that field on every call, so setEscapeChars also affects wrappers that already exist.
 */
package com.melnelor.dasc.http.filter;

import com.melnelor.bdf.util.base.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 过滤XSS：将请求参数中的转义字符替换为 HTML 数字字符引用，如 &lt; 替换为 &amp;#60;
 *
 */
public class XssHttpServletRequestWrapper extends HttpServletRequestWrapper {
    /**
     * 日志记录
     */
    protected static final Logger log = LoggerFactory.getLogger(XssHttpServletRequestWrapper.class);
    /**
     * xss转义字符，默认 &lt;&gt;"'&amp;
     */
    private static volatile String escapeChars = "<>\"'&";

    /**
     * 设置 xss转义字符
     *
     * @param escapeChars xss转义字符
     */
    public static void setEscapeChars(String escapeChars) {
        XssHttpServletRequestWrapper.escapeChars = escapeChars;
        log.info("escapeChars=[{}]", escapeChars);
    }

    public XssHttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    @Override
    public String getParameter(String name) {
        return escape(super.getParameter(name));
    }

    @Override
    public String[] getParameterValues(String name) {
        return escape(super.getParameterValues(name));
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> parameters = new LinkedHashMap<>();
        // A new map is built and escaped on each call, with no caching. The returned map is
        // read-only.
        super.getParameterMap().forEach((name, values) -> parameters.put(name, escape(values)));
        return Collections.unmodifiableMap(parameters);
    }

    private static String[] escape(String[] values) {
        return null == values ? null : Arrays.stream(values).map(XssHttpServletRequestWrapper::escape).toArray(String[]::new);
    }

    private static String escape(String value) {
        // The field is read once, so a single value is escaped with one consistent set even if
        // setEscapeChars runs at the same time.
        String chars = escapeChars;
        // A null or empty value is returned unchanged. An empty escape set turns escaping off.
        if (StringUtil.isEmpty(value) || StringUtil.isEmpty(chars)) {
            return value;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        // chars() yields UTF-16 units as ints, so appending c writes the decimal number: '<' (60)
        // becomes "&#60;", and "a&b" becomes "a&#38;b".
        value.chars().forEach(c -> {
            if (chars.indexOf(c) >= 0) {
                escaped.append("&#").append(c).append(';');
            } else {
                escaped.append((char) c);
            }
        });
        return escaped.toString();
    }
}
