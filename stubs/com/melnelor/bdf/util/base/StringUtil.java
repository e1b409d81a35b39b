/*
 * 替身（stand-in）：作者另一个库 com.melnelor.bdf.util 中的 StringUtil 不在任何仓库中提供，
 * 此处只写出本库调用的方法，交给 commons-lang3 完成。
 */
package com.melnelor.bdf.util.base;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * 是否为 null、空串或只含空白
     *
     * @param str 字符串
     * @return 是否为空白
     */
    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    /**
     * 是否含有非空白字符
     *
     * @param str 字符串
     * @return 是否不为空白
     */
    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }

    /**
     * 是否为 null 或空串
     *
     * @param str 字符串
     * @return 是否为空
     */
    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }
}
