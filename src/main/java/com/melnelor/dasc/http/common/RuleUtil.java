package com.melnelor.dasc.http.common;

import com.melnelor.bdf.util.base.StringUtil;

import java.util.List;

import org.apache.commons.lang3.function.TriConsumer;
import org.springframework.http.HttpHeaders;

/**
 * 重写规则的应用
 *
 */
public final class RuleUtil {
    private RuleUtil() {
    }

    /**
     * 按顺序对值应用名称相同（不区分大小写）且正则不为空白的规则：value.replaceAll(regexp, replacement)
     *
     * @param name     名称
     * @param value    值
     * @param rules    规则列表
     * @param listener 每次值被改变时调用：(名称, 改变前的值, 改变后的值)
     * @return 应用规则后的值
     */
    public static String rewrite(String name, String value, List<NamedRewriteRule> rules, TriConsumer<String, String, String> listener) {
        String result = value;
        for (NamedRewriteRule rule : rules) {
            if (rule.getName().equalsIgnoreCase(name) && StringUtil.isNotBlank(rule.getRegexp())) {
                String replaced = result.replaceAll(rule.getRegexp(), rule.getReplacement());
                if (!replaced.equals(result)) {
                    listener.accept(name, result, replaced);
                    result = replaced;
                }
            }
        }
        return result;
    }

    /**
     * 对每个头的每个值应用规则，直接改变 headers
     *
     * @param headers  http headers
     * @param rules    规则列表
     * @param listener 每次值被改变时调用：(名称, 改变前的值, 改变后的值)
     */
    public static void rewrite(HttpHeaders headers, List<NamedRewriteRule> rules, TriConsumer<String, String, String> listener) {
        headers.forEach((name, values) -> values.replaceAll(value -> rewrite(name, value, rules, listener)));
    }
}
