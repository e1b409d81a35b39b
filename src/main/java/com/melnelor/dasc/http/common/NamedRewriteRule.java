/*
 * Holds one immutable header rewrite rule and turns "name,regexp,replacement" strings into rule
 * lists for RuleUtil. of() walks the strings in order and hands each one to parse(), which
 * validates and splits it. A blank regexp marks a rule that adds a header instead of rewriting
 * one.
 */
package com.melnelor.dasc.http.common;

import com.melnelor.bdf.util.base.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 带名称的重写规则：名称（如 http header 名）、正则表达式和替换值。
 * 正则为空白时，规则表示增加名称为 name、值为 replacement 的项。
 *
 */
public class NamedRewriteRule {
    /**
     * 规则字符串的分隔符
     */
    private static final String SEPARATOR = ",";

    private final String name;
    private final String regexp;
    private final String replacement;

    /**
     * 构造规则
     *
     * @param name        名称
     * @param regexp      正则表达式，空白时为增加规则
     * @param replacement 替换值
     */
    public NamedRewriteRule(String name, String regexp, String replacement) {
        this.name = name;
        this.regexp = regexp;
        this.replacement = replacement;
    }

    /**
     * 由规则字符串列表得到规则列表，规则字符串格式为 name,regexp,replacement，
     * 只按前两个逗号拆分（替换值中可以有逗号），名称和正则去掉首尾空白，如
     * <pre>X-Gateway,,dasc
     * User-Agent,^curl/.*$,curl</pre>
     *
     * @param ruleStrings 规则字符串列表，为 null 时得到空列表
     * @return 规则列表
     * @throws IllegalArgumentException 规则字符串少于两个逗号或名称为空白
     */
    public static List<NamedRewriteRule> of(List<String> ruleStrings) {
        List<NamedRewriteRule> rules = new ArrayList<>();
        if (ruleStrings != null) {
            // A single malformed string throws out of forEach, so the caller gets no partial list.
            ruleStrings.forEach(ruleString -> rules.add(parse(ruleString)));
        }
        return rules;
    }

    private static NamedRewriteRule parse(String ruleString) {
        // The limit 3 splits at the first two commas only: "X-List,,a,b,c" gives ["X-List", "",
        // "a,b,c"]. A positive limit keeps trailing empty parts, so "X,," gives three parts and a
        // rule with an empty replacement. A null string gives zero parts and fails the check
        // below.
        String[] parts = null == ruleString ? new String[0] : ruleString.split(SEPARATOR, 3);
        // "X-Gateway,dasc" yields only two parts, and " ,a,b" has a blank name, so both are
        // refused.
        if (parts.length < 3 || StringUtil.isBlank(parts[0])) {
            throw new IllegalArgumentException("无效的重写规则[" + ruleString + "]，格式应为：name,regexp,replacement");
        }
        // The replacement is deliberately not trimmed, so spaces inside it survive into rewritten
        // values.
        return new NamedRewriteRule(parts[0].trim(), parts[1].trim(), parts[2]);
    }

    public String getName() {
        return name;
    }

    public String getRegexp() {
        return regexp;
    }

    public String getReplacement() {
        return replacement;
    }

    @Override
    public String toString() {
        return "NamedRewriteRule{name=[" + name + "], regexp=[" + regexp + "], replacement=[" + replacement + "]}";
    }
}
