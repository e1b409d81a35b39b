/*
 * Rewrites HTTP headers through NamedRewriteRule lists that the setters sort once. For requests a
 * rule with a blank regexp adds a header and any other rule replaces values; for responses
 * Location rules become redirect rules, blank-regexp rules add headers and the rest replace. On
 * each request doFilter wraps the request, whose headers are copied, replaced and extended at
 * construction, and the response, whose setHeader, addHeader and sendRedirect run values through
 * the rules. It then adds the response add-headers through that wrapper and calls the chain.
 */
package com.melnelor.dasc.http.filter;

import com.melnelor.bdf.util.base.CollectionUtil;
import com.melnelor.bdf.util.base.StringUtil;
import com.melnelor.bdf.util.webmvc.WebMvcUtil;
import com.melnelor.dasc.http.common.NamedRewriteRule;
import com.melnelor.dasc.http.common.RuleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * http header 重写、增加过滤器
 *
 */
public class RewriteHeaderFilter implements Filter, Ordered {
    /**
     * logger
     */
    protected static final Logger log = LoggerFactory.getLogger(RewriteHeaderFilter.class);

    /**
     * Lower values sort first; the default is the smallest possible value, so no other ordered
     * filter sorts ahead of it.
     */
    private int order = Ordered.HIGHEST_PRECEDENCE;
    private HttpHeaders requestAddHeaders = new HttpHeaders();
    /**
     * These lists are passed to every wrapper by reference and read on each request.
     */
    private List<NamedRewriteRule> requestAddRules = new ArrayList<>();
    private List<NamedRewriteRule> requestReplaceRules = new ArrayList<>();

    private List<NamedRewriteRule> responseReplaceRules = new ArrayList<>();
    private List<NamedRewriteRule> responseAddRules = new ArrayList<>();
    /**
     * 路由重定向地址（Location）重写规则
     */
    private List<NamedRewriteRule> responseRedirectRules = new ArrayList<>();
    /**
     * Trimmed names of request parameters copied onto redirect Location values; each setter call
     * replaces the list.
     */
    private List<String> paramsAppendedToRedirect = new ArrayList<>();

    /**
     * 路由重定向时，设置需要从请求中追加到重定向地址的参数
     * 例如，设置[network]，如果请求中network=dx，则在重定向地址中带上network参数
     *
     * @param paramsAppendedToRedirect 参数列表
     */
    public void setParamsAppendedToRedirect(List<String> paramsAppendedToRedirect) {
        if (paramsAppendedToRedirect != null) {
            this.paramsAppendedToRedirect = paramsAppendedToRedirect.stream().map(String::trim).collect(Collectors.toList());
            log.info("paramsAppendedToRedirect={}", paramsAppendedToRedirect);
        }
    }

    /**
     * 路由重定向时，设置需要从请求中追加到重定向地址的参数
     *
     * @param paramsAppendToRedirect 参数数组
     */
    public void setParamsAppendToRedirect(String[] paramsAppendToRedirect) {
        if (paramsAppendToRedirect != null) {
            setParamsAppendedToRedirect(Arrays.asList(paramsAppendToRedirect));
        }
    }

    /**
     * 路由重定向时，设置需要从请求中追加到重定向地址的参数
     *
     * @param paramsAppendToRedirectString 参数字符串
     */
    public void setParamsAppendToRedirect(String paramsAppendToRedirectString) {
        // If the conversion yields null, the called setter ignores it and the list is left
        // unchanged.
        setParamsAppendedToRedirect(CollectionUtil.string2StringList(paramsAppendToRedirectString));
    }

    /**
     * 设置请求规则
     *
     * @param requestRuleStrings 规则字符串列表
     */
    public void setRequestRulesString(List<String> requestRuleStrings) {
        setRequestRules(NamedRewriteRule.of(requestRuleStrings));
    }

    /**
     * 设置请求规则，无正则的规则为增加请求头，否则为替换请求头
     *
     * @param requestRules 规则列表，为NamedRewriteRule列表
     */
    public void setRequestRules(List<NamedRewriteRule> requestRules) {
        // Rules are appended, so a second call adds to the rules of the first instead of replacing
        // them.
        if (null != requestRules) {
            requestRules.forEach(rule -> {
                if (StringUtil.isBlank(rule.getRegexp())) {
                    requestAddRules.add(rule);
                    requestAddHeaders.add(rule.getName(), rule.getReplacement());
                } else {
                    requestReplaceRules.add(rule);
                }
            });
            log.info("requestAddRules={}", requestAddRules);
            log.info("requestReplaceRules={}", requestReplaceRules);
        }
    }

    /**
     * 设置响应规则，Location 规则用于重定向，无正则的规则为增加响应头，否则为替换响应头
     *
     * @param responseRuleStrings 规则字符串列表
     */
    public void setResponseRulesString(List<String> responseRuleStrings) {
        List<NamedRewriteRule> rules = NamedRewriteRule.of(responseRuleStrings);
        if (CollectionUtil.isNotEmpty(rules)) {
            rules.forEach(rule -> {
                // Location is matched without case and always goes to the redirect list, even with
                // a blank regexp.
                if (rule.getName().equalsIgnoreCase("Location")) {
                    responseRedirectRules.add(rule);
                } else if (StringUtil.isBlank(rule.getRegexp())) {
                    responseAddRules.add(rule);
                } else {
                    responseReplaceRules.add(rule);
                }
            });
            // A Location set through setHeader or addHeader is thus rewritten by the redirect
            // rules too, while sendRedirect uses only the redirect list.
            responseReplaceRules.addAll(responseRedirectRules);
            log.info("responseAddRules={}", responseAddRules);
            log.info("responseReplaceRules={}", responseReplaceRules);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        Filter.super.init(filterConfig);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        String url = httpRequest.getRequestURL().toString();

        log.trace("start to rewrite headers for request {}\n\trequest headers : {}\n\tresponse headers : {}", url, WebMvcUtil.getFirstHeaderMap(httpRequest), WebMvcUtil.getFirstHeaderMap(httpResponse));
        // The response wrapper gets the wrapped request, from which it reads parameters for
        // redirect appends.
        HttpServletRequest wrappedRequest = new RewriteHeaderHttpServletRequestWrapper(httpRequest, requestAddRules, requestReplaceRules);
        HttpServletResponse wrappedResponse = new RewriteHeaderHttpServletResponseWrapper(httpResponse, wrappedRequest,
                responseReplaceRules,
                responseRedirectRules, paramsAppendedToRedirect);
        // Add rules go through the wrapper's addHeader, so a replace rule of the same name can
        // rewrite their values; being added before the chain, later code may still overwrite them.
        responseAddRules.forEach(rule -> {
            wrappedResponse.addHeader(rule.getName(), rule.getReplacement());
            log.debug("add response header [{}]=[{}] for request {}", rule.getName(), rule.getReplacement(), url);
        });
        chain.doFilter(wrappedRequest, wrappedResponse);
    }

    @Override
    public void destroy() {
        Filter.super.destroy();
    }

    @Override
    public int getOrder() {
        return order;
    }

    /**
     * Set order
     *
     * @param order
     */
    public void setOrder(int order) {
        this.order = order;
    }

    private static class RewriteHeaderHttpServletRequestWrapper extends HttpServletRequestWrapper {
        private HttpHeaders headers = new HttpHeaders();

        public RewriteHeaderHttpServletRequestWrapper(HttpServletRequest request, List<NamedRewriteRule> addRules, List<NamedRewriteRule> replaceRules) {
            super(request);
            // Headers are copied once here, so later changes to the wrapped request's headers are
            // not seen. HttpHeaders keys ignore case, making the lookups below case-insensitive.
            Collections.list(request.getHeaderNames()).forEach(name -> headers.addAll(name, Collections.list(request.getHeaders(name))));
            final String url = request.getRequestURL().toString();

            // Replace rules run before add rules, so values from add rules are never rewritten.
            RuleUtil.rewrite(headers, replaceRules, (n, v, r) -> log.debug("replace {} header [{}] from [{}] to [{}] for {}", "request", n, v, r, url));

            addRules.forEach(rule -> {
                headers.add(rule.getName(), rule.getReplacement());
                log.debug("add request header [{}={}] for {}", rule.getName(), rule.getReplacement(), url);
            });
        }

        @Override
        public String getHeader(String name) {
            return headers.getFirst(name);
        }

        @Override
        public Enumeration<String> getHeaders(String name) {
            // An absent name gives an empty enumeration instead of null.
            return Collections.enumeration(headers.get(name) == null ? Collections.emptyList() : headers.get(name));
        }


        @Override
        public Enumeration<String> getHeaderNames() {
            return Collections.enumeration(headers.keySet());
        }
    }

    private static class RewriteHeaderHttpServletResponseWrapper extends HttpServletResponseWrapper {
        private static final String FOLDER_SEPARATOR = "/";
        private final HttpServletRequest request;
        private List<NamedRewriteRule> replaceRules;
        private List<NamedRewriteRule> redirectRules;
        private List<String> paramsAppendedToRedirect;
        private String url;

        RewriteHeaderHttpServletResponseWrapper(HttpServletResponse response, HttpServletRequest request,
                                                List<NamedRewriteRule> replaceRules,
                                                List<NamedRewriteRule> redirectRules,
                                                List<String> paramsAppendedToRedirect) {
            super(response);
            this.request = request;
            this.replaceRules = replaceRules;
            this.redirectRules = redirectRules;
            this.paramsAppendedToRedirect = paramsAppendedToRedirect;
            this.url = request.getRequestURL().toString();
        }

        /**
         * Null or empty values are returned with no rule applied. For Location, the request
         * parameters named in paramsAppendedToRedirect are then put onto the URL; the trace line
         * is logged only when that changed it.
         */
        private String rewrite(String name, String value, List<NamedRewriteRule> rules, List<String> paramsAppendedToRedirect) {
            if (StringUtil.isEmpty(value)) {
                return value;
            }
            String replacedValue = RuleUtil.rewrite(name, value, rules, (n, v, r) -> log.debug("replace {} header [{}] from [{}] to [{}] for {}", "response", n, v, r, url));
            if ("Location".equalsIgnoreCase(name)) {
                String appendedValue = WebMvcUtil.replaceParamOfUrl(replacedValue, request.getParameterMap(), paramsAppendedToRedirect);
                if (!appendedValue.equals(replacedValue)) {
                    log.trace("append parameters {} to redirect location {}", paramsAppendedToRedirect, appendedValue);
                    replacedValue = appendedValue;
                }
            }
            return replacedValue;
        }

        @Override
        public void sendRedirect(String location) throws IOException {
            log.trace("sending redirect to location {}", location);
            // A location that already has a scheme is used as given; any other is made absolute
            // against the current request before the rules apply.
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(location);
            UriComponents uriComponents = builder.build();
            String absoluteLocation = location;
            // 相对地址按当前请求转换为绝对地址
            if (uriComponents.getScheme() == null) {
                // A location such as "//host/p" lacks only a scheme, so the request's scheme is
                // added.
                if (location.startsWith("//")) {
                    absoluteLocation = builder.scheme(request.getScheme()).toUriString();
                } else {
                    String path = uriComponents.getPath();
                    if (path != null) {
                        // Resolved against the request URI: with "/app/a/b", "../c" becomes
                        // "/app/a/../c", which normalize() below turns into "/app/c".
                        path = path.startsWith(FOLDER_SEPARATOR) ? path : StringUtils.applyRelativePath(request.getRequestURI(), path);
                    }
                    // Scheme, host and port come from the request, path, query and fragment from
                    // the location, so "../c?x=1" from "/app/a/b" ends as ".../app/c?x=1" on the
                    // request's host.
                    absoluteLocation = UriComponentsBuilder.fromHttpRequest(new ServletServerHttpRequest(request)).replacePath(path).replaceQuery(uriComponents.getQuery()).fragment(uriComponents.getFragment()).build().normalize().toUriString();
                }
            }
            // Only the redirect rules apply here; super.sendRedirect hands the value to the
            // wrapped response, so it does not come back through this wrapper's setHeader.
            super.sendRedirect(rewrite("Location", absoluteLocation, redirectRules, paramsAppendedToRedirect));
        }

        @Override
        public void setHeader(String name, String value) {
            // Every value set after this filter, Location included, passes through the replace
            // rules.
            super.setHeader(name, rewrite(name, value, replaceRules, paramsAppendedToRedirect));
        }

        @Override
        public void addHeader(String name, String value) {

            super.addHeader(name, rewrite(name, value, replaceRules, paramsAppendedToRedirect));
        }
    }
}
