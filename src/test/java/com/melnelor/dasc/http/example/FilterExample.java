package com.melnelor.dasc.http.example;

import com.melnelor.dasc.http.filter.HttpSecurityFilter;
import com.melnelor.dasc.http.filter.RewriteHeaderFilter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * 示例：在嵌入式 Jetty 中按应用配置的方式设置并注册 RewriteHeaderFilter 与 HttpSecurityFilter，
 * 监听 localhost，端口为第一个参数（默认 8080）
 *
 */
public class FilterExample {
    /**
     * 重写后的对外地址
     */
    private static final String PUBLIC_URL = "https://gw.example.test";

    public static void main(String[] args) throws Exception {
        // A non-numeric first argument throws NumberFormatException before anything starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String localUrl = "http://localhost:" + port;

        RewriteHeaderFilter rewriteHeaderFilter = new RewriteHeaderFilter();
        // The empty regexp adds X-Gateway: dasc. The second rule keeps the captured version, so
        // "curl/8.0" becomes "curl-8.0 (rewritten)".
        rewriteHeaderFilter.setRequestRulesString(List.of("X-Gateway,,dasc", "User-Agent,^curl/(.*)$,curl-$1 (rewritten)"));
        rewriteHeaderFilter.setResponseRulesString(List.of("X-Served-By,,dasc",
                "Content-Location,^" + localUrl + "," + PUBLIC_URL,
                "Location,^" + localUrl + "," + PUBLIC_URL));
        // As RewriteHeaderFilterTest shows, the request's network parameter is then set on every
        // redirect location, replacing any value the location already carries.
        rewriteHeaderFilter.setParamsAppendToRedirect("network");

        HttpSecurityFilter httpSecurityFilter = new HttpSecurityFilter();
        httpSecurityFilter.setAllowedMethods("GET,POST,HEAD");
        // Allowed referers are separated by whitespace, as HttpSecurityFilterTest shows.
        httpSecurityFilter.setAllowedRefererHeaderValue("http://localhost " + PUBLIC_URL);
        httpSecurityFilter.setContentSecurityPolicyHeaderValue("default-src 'self'");
        httpSecurityFilter.setFrameOptionsHeaderValue("SAMEORIGIN");
        // 31536000 seconds is 365 days. The header is only sent on secure requests, which is why
        // X-Forwarded-Proto handling is configured below.
        httpSecurityFilter.setStrictTransportSecurityMaxAgeSeconds(31536000);
        httpSecurityFilter.setStrictTransportSecurityIncludeSubDomains(true);

        ServletContextHandler context = new ServletContextHandler();
        // RewriteHeaderFilter 的顺序为 HIGHEST_PRECEDENCE，先注册
        context.addFilter(new FilterHolder(rewriteHeaderFilter), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(new FilterHolder(httpSecurityFilter), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new EchoServlet()), "/*");

        Server server = new Server();
        HttpConfiguration httpConfiguration = new HttpConfiguration();
        // 采用代理的 X-Forwarded-* 请求头，X-Forwarded-Proto: https 的请求为安全请求
        httpConfiguration.addCustomizer(new ForwardedRequestCustomizer());
        // The connector is built with this configuration, so the forwarded-header customizer
        // applies to every request it accepts.
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(httpConfiguration));
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
        System.out.println("FilterExample serving " + localUrl + "/");
        server.join();
    }

    /**
     * /redirect 重定向到参数 to；其他路径以文本列出应用看到的请求方法、请求头和参数
     */
    private static class EchoServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if ("/redirect".equals(request.getPathInfo())) {
                // The target is read through the XSS wrapper. With the default escape set, a
                // decoded '&' in "to" reaches sendRedirect as "&#38;".
                response.sendRedirect(request.getParameter("to"));
                return;
            }
            response.setContentType("text/plain;charset=UTF-8");
            // Setting this header from the request URL gives the Content-Location response rule
            // something to rewrite.
            response.setHeader("Content-Location", request.getRequestURL().toString());
            if (request.getCookies() != null) {
                // The security filter marks request cookies HttpOnly, so the cookies echoed back
                // show that flag.
                Arrays.stream(request.getCookies()).forEach(response::addCookie);
            }
            PrintWriter out = response.getWriter();
            out.println("method: " + request.getMethod());
            // Only the first value of each header is printed. Headers added by the request rules
            // appear here too.
            Collections.list(request.getHeaderNames()).forEach(name -> out.println("header " + name + ": " + request.getHeader(name)));
            // Values are printed as the XSS wrapper escaped them.
            request.getParameterMap().forEach((name, values) -> out.println("parameter " + name + ": " + String.join(", ", values)));
        }
    }
}
