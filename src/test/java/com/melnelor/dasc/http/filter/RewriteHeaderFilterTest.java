/*
 * Tests RewriteHeaderFilter with Spring mocks, using lambdas as the FilterChain to play the
 * application. One lambda captures the request the filter passes on. Others write response headers
 * or send a redirect, so response rules can be checked. Every test shares the request for
 * /app/page, and the relative redirect case depends on that path.
 */
package com.melnelor.dasc.http.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class RewriteHeaderFilterTest {
    private final RewriteHeaderFilter filter = new RewriteHeaderFilter();
    private final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/page");
    private final MockHttpServletResponse response = new MockHttpServletResponse();

    private String redirect(String location) throws Exception {
        MockHttpServletResponse redirected = new MockHttpServletResponse();
        // A fresh response per call means getRedirectedUrl reflects only this redirect. The
        // request is reused, so parameters added in a test persist across calls.
        filter.doFilter(request, redirected, (req, res) -> ((HttpServletResponse) res).sendRedirect(location));
        return redirected.getRedirectedUrl();
    }

    @Test
    void requestRulesAddAndReplaceHeaders() throws Exception {
        // Spaces around the name and regexp are trimmed by parsing. The lower-case name still
        // matches User-Agent because rule names are compared ignoring case.
        filter.setRequestRulesString(List.of("X-Gateway,,dasc", " user-agent , ^curl/.*$ ,curl"));
        request.addHeader("User-Agent", "curl/8.0");
        HttpServletRequest[] passed = new HttpServletRequest[1];
        filter.doFilter(request, response, (req, res) -> passed[0] = (HttpServletRequest) req);

        // Header lookup on the passed request ignores case, while getHeaderNames keeps the casing
        // written in the rule.
        assertEquals("dasc", passed[0].getHeader("x-gateway"));
        assertEquals("curl", passed[0].getHeader("User-Agent"));
        assertTrue(Collections.list(passed[0].getHeaderNames()).contains("X-Gateway"));
    }

    @Test
    void responseRulesAddAndReplaceHeaders() throws Exception {
        filter.setResponseRulesString(List.of("X-Served-By,,dasc", "Content-Location,^http://internal\\.test,https://public.test"));
        FilterChain application = (req, res) -> {
            ((HttpServletResponse) res).setHeader("Content-Location", "http://internal.test/a");
            ((HttpServletResponse) res).addHeader("content-location", "http://internal.test/b");
        };
        // The application sets one value and adds a second under a lower-case name. Both values
        // end up rewritten under Content-Location.
        filter.doFilter(request, response, application);

        assertEquals("dasc", response.getHeader("X-Served-By"));
        assertEquals(List.of("https://public.test/a", "https://public.test/b"), response.getHeaders("Content-Location"));
    }

    @Test
    void redirectsAreAbsoluteRewrittenAndCarryParameters() throws Exception {
        filter.setResponseRulesString(List.of("Location,^http://localhost,https://gw.test"));
        // Names are trimmed. lang is absent from the request, so only network is set on redirects.
        filter.setParamsAppendToRedirect(" network , lang ");
        request.addParameter("network", "dx");

        // Existing network=old is replaced. "//localhost/p" is completed with the request's http
        // scheme before the Location rule matches. "next" resolves against /app/page. The fragment
        // stays after the query. An unmatched host is not rewritten but still gets the parameter.
        assertEquals("https://gw.test/other?network=dx", redirect("http://localhost/other?network=old"));
        assertEquals("https://gw.test/p?network=dx", redirect("//localhost/p"));
        assertEquals("https://gw.test/app/next?network=dx", redirect("next"));
        assertEquals("https://gw.test/p?a=1&network=dx#f", redirect("/p?a=1#f"));
        assertEquals("http://elsewhere.test/x?network=dx", redirect("http://elsewhere.test/x"));

        // With only lang configured there is nothing to append, so "/p" is made absolute and
        // rewritten only.
        filter.setParamsAppendToRedirect(new String[]{"lang"});
        assertEquals("https://gw.test/p", redirect("/p"));
    }

    @Test
    void malformedRuleStringsAreRefused() {
        // The cases are no comma, one comma, and a blank name. The message must quote the
        // offending string in brackets.
        for (String rule : new String[]{"X-Gateway", "X-Gateway,dasc", " ,a,b"}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> filter.setRequestRulesString(List.of(rule)));
            assertTrue(e.getMessage().contains("[" + rule + "]"), e.getMessage());
        }
    }

    @Test
    void replacementMayHoldCommas() throws Exception {
        filter.setResponseRulesString(List.of("X-List,,a,b,c"));
        // A null list is accepted and yields no request rules.
        filter.setRequestRulesString(null);
        filter.doFilter(request, response, (req, res) -> { });
        assertEquals("a,b,c", response.getHeader("X-List"));
    }
}
