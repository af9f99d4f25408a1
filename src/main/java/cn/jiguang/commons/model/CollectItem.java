package cn.jiguang.commons.model;

/**
 * One installed package of the 1100 list.
 */
public class CollectItem {
    public String packageName;
}
