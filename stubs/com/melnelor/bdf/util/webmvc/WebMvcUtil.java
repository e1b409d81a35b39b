/*
 * 替身（stand-in）：作者另一个库 com.melnelor.bdf.util 中的 WebMvcUtil 不在任何仓库中提供，
 * 此处只写出本库调用的方法，地址处理交给 Spring 的 UriComponentsBuilder。
 */
package com.melnelor.bdf.util.webmvc;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

/**
 * Web MVC 工具
 */
public final class WebMvcUtil {
    private WebMvcUtil() {
    }

    /**
     * 请求头名称到其第一个值的映射
     *
     * @param request 请求
     * @return 请求头映射
     */
    public static Map<String, String> getFirstHeaderMap(HttpServletRequest request) {
        return firstHeaderMap(Collections.list(request.getHeaderNames()), request::getHeader);
    }

    /**
     * 响应头名称到其第一个值的映射
     *
     * @param response 响应
     * @return 响应头映射
     */
    public static Map<String, String> getFirstHeaderMap(HttpServletResponse response) {
        return firstHeaderMap(response.getHeaderNames(), response::getHeader);
    }

    private static Map<String, String> firstHeaderMap(Collection<String> names, Function<String, String> firstValue) {
        Map<String, String> headers = new LinkedHashMap<>();
        names.forEach(name -> headers.put(name, firstValue.apply(name)));
        return headers;
    }

    /**
     * 将参数映射中有值、且名称在 names 中的参数设置到地址的查询串中，替换地址中已有的同名参数
     *
     * @param url          地址
     * @param parameterMap 参数映射，如请求的 getParameterMap()
     * @param names        要设置的参数名称
     * @return 设置参数后的地址，没有可设置的参数时为原地址
     */
    public static String replaceParamOfUrl(String url, Map<String, String[]> parameterMap, List<String> names) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
        boolean replaced = false;
        for (String name : names) {
            String[] values = parameterMap.get(name);
            if (values != null && values.length > 0) {
                builder.replaceQueryParam(name, Arrays.stream(values)
                        .map(value -> UriUtils.encodeQueryParam(value, StandardCharsets.UTF_8)).toArray());
                replaced = true;
            }
        }
        return replaced ? builder.build().toUriString() : url;
    }
}
