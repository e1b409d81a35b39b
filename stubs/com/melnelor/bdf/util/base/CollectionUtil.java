/*
 * 替身（stand-in）：作者另一个库 com.melnelor.bdf.util 中的 CollectionUtil 不在任何仓库中提供，
 * 此处只写出本库调用的方法。
 */
package com.melnelor.bdf.util.base;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 集合工具
 */
public final class CollectionUtil {
    private CollectionUtil() {
    }

    /**
     * 集合是否为 null 或没有元素
     *
     * @param collection 集合
     * @return 是否为空
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * 集合是否有元素
     *
     * @param collection 集合
     * @return 是否不为空
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /**
     * 将以逗号间隔的字符串拆成去掉首尾空白的非空字符串列表，null 或空白时为空列表
     *
     * @param str 以逗号间隔的字符串
     * @return 字符串列表
     */
    public static List<String> string2StringList(String str) {
        return Arrays.stream(StringUtils.split(StringUtils.defaultString(str), ','))
                .map(String::trim)
                .filter(StringUtil::isNotBlank)
                .collect(Collectors.toList());
    }
}
