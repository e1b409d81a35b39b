/*
 * Drives HttpSecurityFilter directly with Spring mock requests and responses. Each test sets
 * options on its own filter and calls doFilter, which keeps the latest response in a field and
 * returns the request the chain received. A null return means the filter stopped the request. The
 * XSS escape set is static, so it is restored after each test.
 */
package com.melnelor.dasc.http.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class HttpSecurityFilterTest {
    /**
     * JUnit Jupiter creates a new test instance per test method by default, so filter settings do
     * not carry over between tests.
     */
    private final HttpSecurityFilter filter = new HttpSecurityFilter();
    /**
     * Each doFilter call replaces this field, so assertions always check the most recent response.
     */
    private MockHttpServletResponse response;

    @AfterEach
    void resetEscapeChars() {
        // parametersAreEscaped narrows the shared static set to "<". Without this reset, that
        // change would leak into later tests.
        HttpSecurityFilter.setXssProtectionEscapeChars("<>\"'&");
    }

    /**
     * 经过滤器执行请求，返回传给下一环的请求，未放行时为 null
     */
    private HttpServletRequest doFilter(MockHttpServletRequest request) throws Exception {
        response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        // The returned request may be a wrapper rather than the mock that was passed in.
        return (HttpServletRequest) chain.getRequest();
    }

    private HttpServletRequest withReferer(String referer) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/page");
        request.addHeader("Referer", referer);
        return doFilter(request);
    }

    @Test
    void methodOutsideAllowListIsRejected() throws Exception {
        // The lower-case names still admit "POST", so method matching ignores case. A rejected
        // method gets status 405, and "*" admits any method.
        filter.setAllowedMethods("get,post");
        assertNull(doFilter(new MockHttpServletRequest("DELETE", "/")));
        assertEquals(405, response.getStatus());
        assertNotNull(doFilter(new MockHttpServletRequest("POST", "/")));

        filter.setAllowedMethods("*");
        assertNotNull(doFilter(new MockHttpServletRequest("DELETE", "/")));
    }

    @Test
    void refererOutsideAllowListIsRejected() throws Exception {
        // Surrounding and repeated spaces are tolerated. An entry without a scheme, such as
        // other.test:8080, still admits an https referer on that host and port.
        filter.setAllowedRefererHeaderValue(" http://good.test   other.test:8080 ");
        assertNotNull(withReferer("http://good.test/page?a=1"));
        assertNotNull(withReferer("https://other.test:8080/x"));
        // A request without a Referer header passes.
        assertNotNull(doFilter(new MockHttpServletRequest("GET", "/")));

        // Rejected cases: a host that only starts with the allowed host, a different port, https
        // against an http entry, and an unlisted host. Each is answered with 403, and the referer
        // is passed as the message so a failure names it.
        for (String referer : new String[]{"http://good.test.evil/", "http://good.test:80x/", "https://good.test/", "http://evil.test/"}) {
            assertNull(withReferer(referer), referer);
            assertEquals(403, response.getStatus());
        }

        // Turning CSRF protection off removes the referer check entirely.
        filter.setCsrfProtectionEnabled(false);
        assertNotNull(withReferer("http://evil.test/"));
    }

    @Test
    void securityHeadersFollowTheirSetters() throws Exception {
        filter.setContentSecurityPolicyHeaderValue("default-src 'self'");
        filter.setFrameOptionsHeaderValue("  SAMEORIGIN ");
        doFilter(new MockHttpServletRequest("GET", "/"));
        assertEquals("default-src 'self'", response.getHeader("Content-Security-Policy"));
        assertEquals("nosniff", response.getHeader("X-Content-Type-Options"));
        // The configured value is trimmed and lower-cased: "  SAMEORIGIN " becomes "sameorigin".
        // The nosniff and XSS headers are sent with these fixed values by default.
        assertEquals("sameorigin", response.getHeader("X-Frame-Options"));
        assertEquals("1;mode=block;", response.getHeader("X-XSS-Protection"));

        filter.setContentSecurityPolicyEnabled(false);
        filter.setContentTypeOptionsEnabled(false);
        filter.setFrameOptionsEnabled(false);
        filter.setXssProtectionEnabled(false);
        doFilter(new MockHttpServletRequest("GET", "/"));
        // No headers at all remain. Strict-Transport-Security would not be sent anyway, because
        // this request is not secure.
        assertTrue(response.getHeaderNames().isEmpty(), response.getHeaderNames().toString());
    }

    @Test
    void strictTransportSecurityIsSentOnSecureRequestsOnly() throws Exception {
        MockHttpServletRequest secure = new MockHttpServletRequest("GET", "/");
        secure.setSecure(true);
        filter.setStrictTransportSecurityMaxAgeSeconds(31536000);
        doFilter(secure);
        assertEquals("max-age=31536000", response.getHeader("Strict-Transport-Security"));
        // includeSubDomains is enabled only after the first call, so the same secure request shows
        // both header forms in turn.
        filter.setStrictTransportSecurityIncludeSubDomains(true);
        doFilter(secure);
        assertEquals("max-age=31536000; includeSubDomains", response.getHeader("Strict-Transport-Security"));

        // A non-secure request gets no Strict-Transport-Security header even though max-age is
        // set.
        doFilter(new MockHttpServletRequest("GET", "/"));
        assertFalse(response.containsHeader("Strict-Transport-Security"));
    }

    @Test
    void requestCookiesAreMarkedHttpOnly() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
        request.setCookies(new Cookie("sid", "1"));
        assertTrue(doFilter(request).getCookies()[0].isHttpOnly());
    }

    @Test
    void parametersAreEscaped() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
        request.addParameter("q", "<b>&'\"", "ok");
        HttpServletRequest passed = doFilter(request);
        // The five characters map to 60, 62, 38, 39 and 34. The second value "ok" comes through
        // unchanged through all three accessors.
        String escaped = "&#60;b&#62;&#38;&#39;&#34;";
        assertEquals(escaped, passed.getParameter("q"));
        assertArrayEquals(new String[]{escaped, "ok"}, passed.getParameterValues("q"));
        assertArrayEquals(new String[]{escaped, "ok"}, passed.getParameterMap().get("q"));

        // The static setter takes effect on the next wrapper, so only '<' is escaped now.
        HttpSecurityFilter.setXssProtectionEscapeChars("<");
        assertEquals("&#60;b>&'\"", doFilter(request).getParameter("q"));

        filter.setXssProtectionEnabled(false);
        ServletRequest unwrapped = doFilter(request);
        // With XSS protection off, the mock itself is passed on without a wrapper.
        assertSame(request, unwrapped);
    }

    @Test
    void urlIsCutBeforeContextPath() {
        // Scheme, host and port are kept, and everything from the first path slash is cut. This
        // works without a scheme as well, and null gives null.
        assertEquals("http://host:8080", filter.getUrlBeforeContextPath("http://host:8080/app/page?a=1"));
        assertEquals("https://host", filter.getUrlBeforeContextPath("https://host/app"));
        assertEquals("https://host:8443", filter.getUrlBeforeContextPath("https://host:8443"));
        assertEquals("host:8080", filter.getUrlBeforeContextPath("host:8080/app"));
        assertEquals("host", filter.getUrlBeforeContextPath("host/app"));
        assertNull(filter.getUrlBeforeContextPath(null));
    }
}
