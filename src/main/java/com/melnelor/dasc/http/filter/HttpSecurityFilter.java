/*
 * Guards each HTTP request before passing it down the chain. It answers 405 when the method is not
 * in the configured list and 403 when a Referer header matches none of the allowed URLs, then sets
 * the enabled security response headers and, when XSS protection is on, hands the chain a wrapped
 * request. All settings are instance fields filled by the setters, which normalise their input and
 * log it. Derived values such as the HSTS header text and the allowed-referer list are rebuilt
 * inside the setters, so doFilter only reads them. getUrlBeforeContextPath separately reduces a
 * URL to its scheme, host and port.
 */
package com.melnelor.dasc.http.filter;

import com.melnelor.bdf.util.base.CollectionUtil;
import com.melnelor.bdf.util.base.StringUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP安全加强
 *
 */
public class HttpSecurityFilter implements Filter {
    /**
     * 日志记录
     */
    protected static final Logger log = LoggerFactory.getLogger(HttpSecurityFilter.class);
    /**
     * 协议：https
     */
    private static final String SCHEME_HTTPS = "HTTPS";
    /**
     * 请求头：来源
     */
    private static final String REFERER_HEADER_NAME = "Referer";

    /**
     * 设置 过滤XSS xss转义字符
     *
     * @param xssProtectionEscapeChars xss转义字符
     */
    public static void setXssProtectionEscapeChars(String xssProtectionEscapeChars) {
        // This static method stores nothing on a filter instance; the value goes to the wrapper
        // class, which doFilter instantiates per request when XSS protection is enabled.
        XssHttpServletRequestWrapper.setEscapeChars(xssProtectionEscapeChars);
    }

    /**
     * Nothing is read from FilterConfig; settings arrive only through the setters, and the field
     * defaults apply to any setter never called.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    /**
     * Content Security Policy(CSP)：内容安全政策，用于检测和减轻某些类型的攻击，包括XSS 和数据注入攻击。
     *
     */
    private boolean contentSecurityPolicyEnabled = true;
    /**
     * Content Security Policy 响应头
     */
    private static final String CONTENT_SECURITY_POLICY_HEADER_NAME = "Content-Security-Policy";
    /**
     * Content Security Policy 响应头的值
     */
    private String contentSecurityPolicyHeaderValue;

    /**
     * Content Security Policy(CSP)：内容安全政策，用于检测和减轻某些类型的攻击，包括XSS 和数据注入攻击。
     *
     * @return Content Security Policy(CSP)：内容安全政策，用于检测和减轻某些类型的攻击，包括XSS 和数据注入攻击。
     */
    public boolean isContentSecurityPolicyEnabled() {
        return contentSecurityPolicyEnabled;
    }

    /**
     * Content Security Policy(CSP)：内容安全政策，用于检测和减轻某些类型的攻击，包括XSS 和数据注入攻击。
     *
     * @param contentSecurityPolicyEnabled Content Security Policy
     */
    public void setContentSecurityPolicyEnabled(boolean contentSecurityPolicyEnabled) {
        this.contentSecurityPolicyEnabled = contentSecurityPolicyEnabled;
        log.info("contentSecurityPolicyEnabled=[{}]", contentSecurityPolicyEnabled);
    }

    /**
     * Content Security Policy 响应头的值
     *
     * @return Content Security Policy 响应头的值
     */
    public String getContentSecurityPolicyHeaderValue() {
        return contentSecurityPolicyHeaderValue;
    }

    /**
     * Content Security Policy 响应头的值
     *
     * @param contentSecurityPolicyHeaderValue Content Security Policy 响应头的值
     */
    public void setContentSecurityPolicyHeaderValue(String contentSecurityPolicyHeaderValue) {
        this.contentSecurityPolicyHeaderValue = contentSecurityPolicyHeaderValue;
        log.info("contentSecurityPolicyHeaderValue=[{}]", contentSecurityPolicyHeaderValue);
    }

    /**
     * 处理https
     */
    private static final String STRICT_TRANSPORT_SECURITY_HEADER_NAME = "Strict-Transport-Security";
    /**
     * When true the Strict-Transport-Security header is sent, but only on requests the container
     * reports as secure.
     */
    private boolean strictTransportSecurityEnabled = true;
    /**
     * 浏览器强制使用HTTPS的时长，单位秒
     */
    private int strictTransportSecurityMaxAgeSeconds = 0;
    /**
     * Adds "; includeSubDomains" to the header text when true; its setter rebuilds the cached
     * value.
     */
    private boolean strictTransportSecurityIncludeSubDomains = false;
    /**
     * Strict-Transport-Security 响应头的值，随时长和是否包含子域名的设置而更新
     */
    private String strictTransportSecurityHeaderValue = "max-age=0";

    /**
     * Both HSTS setters call this, so the text read by doFilter always matches the two settings.
     * Example: 31536000 seconds with subdomains gives "max-age=31536000; includeSubDomains"; the
     * defaults give "max-age=0".
     */
    private void updateStrictTransportSecurityHeaderValue() {
        strictTransportSecurityHeaderValue = "max-age=" + strictTransportSecurityMaxAgeSeconds
                + (strictTransportSecurityIncludeSubDomains ? "; includeSubDomains" : "");
    }

    /**
     * 处理https
     *
     * @return https
     */
    public boolean isStrictTransportSecurityEnabled() {
        return strictTransportSecurityEnabled;
    }

    /**
     * 处理https 或 http
     *
     * @param strictTransportSecurityEnabled https 或 http
     */
    public void setStrictTransportSecurityEnabled(boolean strictTransportSecurityEnabled) {
        this.strictTransportSecurityEnabled = strictTransportSecurityEnabled;
        log.info("strictTransportSecurityEnabled=[{}]", strictTransportSecurityEnabled);
    }

    /**
     * 浏览器强制使用HTTPS的时长，单位秒
     *
     * @return 浏览器强制使用HTTPS的时长
     */
    public int getStrictTransportSecurityMaxAgeSeconds() {
        return strictTransportSecurityMaxAgeSeconds;
    }

    /**
     * 浏览器强制使用HTTPS的时长，单位秒，小于0时取0
     *
     * @param strictTransportSecurityMaxAgeSeconds 浏览器强制使用HTTPS的时长
     */
    public void setStrictTransportSecurityMaxAgeSeconds(int strictTransportSecurityMaxAgeSeconds) {
        // Negative durations are clamped, so -5 yields "max-age=0" rather than a negative max-age.
        if (strictTransportSecurityMaxAgeSeconds < 0) {
            this.strictTransportSecurityMaxAgeSeconds = 0;
        } else {
            this.strictTransportSecurityMaxAgeSeconds = strictTransportSecurityMaxAgeSeconds;
        }
        updateStrictTransportSecurityHeaderValue();
        log.info("strictTransportSecurityMaxAgeSeconds=[{}]", strictTransportSecurityMaxAgeSeconds);
    }

    /**
     * 是否包含子域名
     *
     * @return 是否包含子域名
     */
    public boolean isStrictTransportSecurityIncludeSubDomains() {
        return strictTransportSecurityIncludeSubDomains;
    }

    /**
     * 是否包含子域名
     *
     * @param strictTransportSecurityIncludeSubDomains 是否包含子域名
     */
    public void setStrictTransportSecurityIncludeSubDomains(boolean strictTransportSecurityIncludeSubDomains) {
        this.strictTransportSecurityIncludeSubDomains = strictTransportSecurityIncludeSubDomains;
        updateStrictTransportSecurityHeaderValue();
        log.info("strictTransportSecurityIncludeSubDomains=[{}]", strictTransportSecurityIncludeSubDomains);
    }

    /**
     * 通过框架和iframe使用来防范网络钓鱼攻击
     */
    private static final String FRAME_OPTIONS_HEADER_NAME = "X-Frame-Options";
    private static final String CSRF_TOKEN_HEADER_NAME = "Csrf-Token";
    /**
     * 阻止浏览器对响应内容类型进行嗅探的响应头
     */
    private static final String CONTENT_TYPE_OPTIONS_HEADER_NAME = "X-Content-Type-Options";
    /**
     * 阻止浏览器对响应内容类型进行嗅探的响应头的值
     */
    private static final String CONTENT_TYPE_OPTIONS_HEADER_VALUE = "nosniff";
    /**
     * 跨站脚本（Cross Site Scripting, XSS）攻击 HTTP响应头
     */
    private static final String XSS_PROTECTION_HEADER_NAME = "X-XSS-Protection";
    /**
     * The same xssProtectionEnabled flag decides both this header and whether the request is
     * wrapped, so the two cannot be switched separately.
     */
    private final String XSS_PROTECTION_HEADER_VALUE = "1;mode=block;";

    /**
     * 合法的允许跨域资源共享的 URI
     */
    private List<String> frameOptionsUrls = null;
    /**
     * frame options 是否起作用，默认起作用 true
     */
    private boolean frameOptionsEnabled = true;
    /**
     * 合法的来源Header，以空格间隔，访问地址以：https/http:// 打头，如
     * <pre>https://192.168.1.21:8080 http://192.168.1.21
     * http://192.168.1.22:9001</pre>或<pre> ://192.168.1.21 http:////192.168.1.22:9001</pre>
     */
    private String allowedRefererHeaderValue;

    /**
     * 来源 Referer URL 的允许集合
     */
    private List<String> allowedRefererUrls = null;
    /**
     * X-Frame-Options 响应头的值
     */
    private String frameOptionsHeaderValue;
    /**
     * 防止跨站请求伪造(CSRF) Cross Site Request Forger<br/>
     * 简单说：由于浏览器端代码存在漏洞而利用户请求在无意识的情况下触发服务器的某种操作
     */
    private boolean csrfProtectionEnabled = true;
    /**
     * 防止跨站请求伪造(CSRF) 是否启用令牌
     */
    private boolean csrfProtectionTokenEnabled = false;
    /**
     * 是否设置 X-Content-Type-Options: nosniff，
     * 要求浏览器遵从 response 中的内容类型，而不去推测内容类型。
     */
    private boolean contentTypeOptionsEnabled = true;
    /**
     * 开启 XSS Protection ，默认 mode=block;
     */
    private boolean xssProtectionEnabled = true;
    /**
     * Cookie
     */
    private boolean cookieHttpOnlyEnabled = true;

    /**
     * The default value is "*". You can use the specific method name, for example: GET,POST,OPTION,PUT,DELETE,TRACE,HEAD
     */
    private String allowedMethods = "*";

    /**
     * True when there is no Referer header or no allowed list (the list stays null unless
     * setAllowedRefererHeaderValue got a non-blank value other than "*"); otherwise at least one
     * entry must match by prefix and URL boundary.
     */
    private boolean isRefererAllowed(String referer) {
        boolean allowed = null == referer || CollectionUtil.isEmpty(allowedRefererUrls);
        if (!allowed) {
            // The setter lower-cased the entries, so lower-casing here makes the comparison
            // case-insensitive.
            referer = referer.toLowerCase();
            for (String uri : allowedRefererUrls) {
                // 允许地址不带协议时，去掉来源地址中的协议部分再比较
                String refererUri = uri.startsWith("http") ? referer : StringUtils.substring(referer, referer.indexOf(":") + 3);
                // The assignment inside the condition keeps the latest result, which is what is
                // returned once the loop ends.
                if ((allowed = refererUri.startsWith(uri) && endsAtUrlBoundary(refererUri, uri))) {
                    break;
                }
            }
        }
        return allowed;
    }

    /**
     * 判断来源地址在允许地址之后是否处于地址分隔处（结束、路径、查询、片段或端口）
     */
    private static boolean endsAtUrlBoundary(String referer, String uri) {
        // Called only after startsWith succeeded, so referer is at least as long as uri and
        // charAt(len) is in range whenever the lengths differ.
        int len = uri.length();
        // An entry ending in '/' already fixes the boundary, and equal length means nothing
        // follows the match.
        if (uri.endsWith("/") || referer.length() == len) {
            return true;
        }
        char next = referer.charAt(len);
        if (next == '/' || next == '?' || next == '#') {
            return true;
        }
        if (next == ':') {
            int end = len + 1;
            while (end < referer.length() && Character.isDigit(referer.charAt(end))) {
                end++;
            }
            return end > len + 1 && (end == referer.length() || "/?#".indexOf(referer.charAt(end)) >= 0);
        }
        return false;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        log.trace("begin to process http security");
        if (response instanceof HttpServletResponse) {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            HttpServletRequest httpRequest = (HttpServletRequest) request;

            // Headers cannot be added to a committed response, so this fails at once instead of
            // passing the request on without them.
            if (response.isCommitted()) {
                throw new ServletException("http response has committed");
            }
            // A substring search in the upper-cased setting: with "GET,POST", method "post"
            // becomes "POST", is found, and continues; "*" skips the check.
            String reqMethod = httpRequest.getMethod().toUpperCase();
            if (!this.allowedMethods.equals("*") && this.allowedMethods.indexOf(reqMethod) < 0) {
                httpResponse.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "不允许的请求类型[" + httpRequest.getMethod() + "]，请通知系统管理员");
                return;
            }

            // The Referer check runs before any header is set, so a rejected request gets only the
            // 403 error.
            if (csrfProtectionEnabled) {
                String referer = httpRequest.getHeader(REFERER_HEADER_NAME);
                if (!isRefererAllowed(referer)) {
                    httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN, "已禁止来自[" + referer + "]的非法访问请求，请通知管理员");
                    return;
                }
            }

            // Each enabled header uses setHeader, replacing any value of the same name already on
            // the response.
            if (contentSecurityPolicyEnabled) {
                httpResponse.setHeader(CONTENT_SECURITY_POLICY_HEADER_NAME, contentSecurityPolicyHeaderValue);
            }
            if (contentTypeOptionsEnabled) {
                httpResponse.setHeader(CONTENT_TYPE_OPTIONS_HEADER_NAME, CONTENT_TYPE_OPTIONS_HEADER_VALUE);
            }
            if (frameOptionsEnabled) {
                httpResponse.setHeader(FRAME_OPTIONS_HEADER_NAME, frameOptionsHeaderValue);
            }
            if (xssProtectionEnabled) {
                httpResponse.setHeader(XSS_PROTECTION_HEADER_NAME, XSS_PROTECTION_HEADER_VALUE);// 1; mode=block 打开 XSS 过滤并在检测到攻击时阻止页面。
            }
            // Limited to secure requests, as the HSTS standard has browsers ignore this header on
            // plain HTTP.
            if (strictTransportSecurityEnabled && request.isSecure()) {
                httpResponse.setHeader(STRICT_TRANSPORT_SECURITY_HEADER_NAME, strictTransportSecurityHeaderValue);
            }
            if (cookieHttpOnlyEnabled) {// 将请求中的 cookie 标记为 HttpOnly
                Cookie[] cookies = httpRequest.getCookies();
                if (cookies != null) {
                    for (Cookie cookie : cookies) {
                        cookie.setHttpOnly(true);
                    }
                }
            }
            log.trace("response header has been set, begin to process parameters");
            // The headers are set before the chain runs; the wrapper, when used, is the request
            // every later filter and servlet sees.
            request = xssProtectionEnabled ? new XssHttpServletRequestWrapper(httpRequest) : httpRequest;
            chain.doFilter(request, httpResponse);
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Turning this off skips the Referer check, whatever allowed list is configured.
     */
    public void setCsrfProtectionEnabled(boolean csrfProtectionEnabled) {
        this.csrfProtectionEnabled = csrfProtectionEnabled;
    }

    /**
     * 合法的来源Header，以空格间隔，访问地址以：https/http:// 打头，如
     * <pre>https://192.168.1.21:8080 http://192.168.1.21
     * http://192.168.1.22:9001</pre>
     *
     * @param allowedRefererHeaderValue 合法的来源Header
     */
    public void setAllowedRefererHeaderValue(String allowedRefererHeaderValue) {
        if (StringUtil.isNotBlank(allowedRefererHeaderValue) && !allowedRefererHeaderValue.trim().equals("*")) {
            this.allowedRefererHeaderValue = allowedRefererHeaderValue.trim().replaceAll("\\s+", " ").toLowerCase();
            this.allowedRefererUrls = Arrays.asList(this.allowedRefererHeaderValue.split(" "));
            log.info("allowedRefererHeaderValue=[{}]", this.allowedRefererHeaderValue);
        }
    }

    /**
     * 根据url得到其 scheme://server name 部分
     *
     * @param url 完整url地址
     * @return url 地址的 scheme://server name 部分
     */
    public String getUrlBeforeContextPath(String url) {
        if (null == url) {
            return null;
        }
        String[] urlParts = url.split(":");
        String scheme = "";
        String serverName = "";
        String serverPort = "";
        // Only the first three parts are used; anything after a third colon is dropped.
        if (urlParts.length > 2) {
            scheme = urlParts[0];
            serverName = urlParts[1];
            serverPort = urlParts[2];
        } else if (urlParts.length == 2) {
            if (urlParts[0].startsWith("http")) {
                scheme = urlParts[0];
                serverName = urlParts[1];
            } else {
                scheme = "";
                serverName = urlParts[0];
                serverPort = urlParts[1];
            }
        } else if (urlParts.length == 1) {
            scheme = "";
            serverName = urlParts[0];
            serverPort = "";
        } else {
            // No parts at all happens when the input consists only of colons, such as ":"; the
            // whole input is then kept as the server name.
            scheme = "";
            serverName = url;
            serverPort = "";
        }
        // A non-http scheme can reach this only from the three-part case; it is dropped, so
        // neither it nor "://" appears in the result.
        if (scheme.length() > 0 && !scheme.startsWith("http")) {
            scheme = null;
        }
        // 去掉主机名前的 "//" 及其后的路径
        if (null != serverName) {
            // "//host/app" becomes "host"; a server part that starts with '/' once the prefix is
            // removed becomes null.
            if (serverName.startsWith("//")) {
                serverName = serverName.substring(2);
            }
            int inx = serverName.indexOf('/');
            if (inx == 0) {
                serverName = null;
            } else if (inx > 0) {
                serverName = serverName.substring(0, inx);
                if (serverName.length() == 0) {
                    serverName = null;
                }
            }
        }
        // 去掉端口后的路径
        if (StringUtils.isNotEmpty(serverPort)) {
            // The port is cut at the first '/' and dropped if the rest is not all digits:
            // "8080/app" gives "8080", "80x/app" gives nothing; a port without '/' is kept as it
            // is.
            int inx = serverPort.indexOf('/');
            if (inx > 0) {
                serverPort = serverPort.substring(0, inx);
                if (!StringUtils.isNumeric(serverPort)) {
                    serverPort = null;
                }
            }
        }
        // The "://" and ':' separators appear only when scheme and port are non-empty.
        return StringUtils.defaultString(scheme) + (StringUtils.isNotEmpty(scheme) ? "://" : "") + serverName + (StringUtils.isNotEmpty(serverPort) ? ":" : "") + StringUtils.defaultString(serverPort);
    }

    /**
     * X-Frame-Options 响应头的值，去掉首尾空白、合并连续空白并转为小写，
     * 仅在 frame options 起作用时设置
     *
     * @param frameOptionsHeaderValue X-Frame-Options 响应头的值
     */
    public void setFrameOptionsHeaderValue(String frameOptionsHeaderValue) {
        // Stored only if frame options are enabled when this is called, so calling
        // setFrameOptionsEnabled(false) first discards the value, and enabling again later leaves
        // it unset.
        if (isFrameOptionsEnabled() && null != frameOptionsHeaderValue) {
            this.frameOptionsHeaderValue = frameOptionsHeaderValue.trim().replaceAll("\\s+", " ").toLowerCase();
            log.info("frameOptionsHeaderValue=[{}]", this.frameOptionsHeaderValue);
        }
    }

    /**
     * frame options 是否起作用
     *
     * @return frame options 是否起作用，默认起作用 true
     */
    public boolean isFrameOptionsEnabled() {
        return frameOptionsEnabled;
    }

    /**
     * frame options 是否起作用
     *
     * @param frameOptionsEnabled frame options 是否起作用，默认起作用 true
     */
    public void setFrameOptionsEnabled(boolean frameOptionsEnabled) {
        this.frameOptionsEnabled = frameOptionsEnabled;
        log.info("frameOptionsEnabled=[{}]", frameOptionsEnabled);
    }

    /**
     * contentTypeOptions Enabled
     *
     * @return contentTypeOptionsEnabled
     */
    public boolean isContentTypeOptionsEnabled() {
        return contentTypeOptionsEnabled;
    }

    /**
     * contentTypeOptions Enabled
     *
     * @param contentTypeOptionsEnabled contentTypeOptions Enabled
     */
    public void setContentTypeOptionsEnabled(boolean contentTypeOptionsEnabled) {
        this.contentTypeOptionsEnabled = contentTypeOptionsEnabled;
        log.info("contentTypeOptionsEnabled=[{}]", contentTypeOptionsEnabled);
    }

    /**
     * 开启 XSS Protection
     *
     * @return xssProtectionEnabled
     */
    public boolean isXssProtectionEnabled() {
        return xssProtectionEnabled;
    }

    /**
     * 开启 XSS Protection
     *
     * @param xssProtectionEnabled xss Protection Enabled
     */
    public void setXssProtectionEnabled(boolean xssProtectionEnabled) {
        this.xssProtectionEnabled = xssProtectionEnabled;
        log.info("xssProtectionEnabled=[{}]", xssProtectionEnabled);
    }

    /**
     * 是否设置了 cookie http only
     *
     * @return cookie http only
     */
    public boolean isCookieHttpOnlyEnabled() {
        return cookieHttpOnlyEnabled;
    }

    /**
     * 设置 cookie http only
     *
     * @param cookieHttpOnlyEnabled cookie http only
     */
    public void setCookieHttpOnlyEnabled(boolean cookieHttpOnlyEnabled) {
        this.cookieHttpOnlyEnabled = cookieHttpOnlyEnabled;
        log.info("cookieHttpOnlyEnabled=[{}]", cookieHttpOnlyEnabled);
    }

    /**
     * The default value is "*". You can use the specific method name, for example: GET,POST,OPTION,PUT,DELETE,TRACE,HEAD
     *
     * @param allowedMethods allowed Methods
     */
    public void setAllowedMethods(String allowedMethods) {
        // A blank argument keeps the previous value, by default "*"; upper-casing matches the
        // upper-cased request method in doFilter.
        if (StringUtils.isNotBlank(allowedMethods)) {
            this.allowedMethods = allowedMethods.toUpperCase();
        }

        log.info("allowedMethods=[{}]", this.allowedMethods);
    }

}
