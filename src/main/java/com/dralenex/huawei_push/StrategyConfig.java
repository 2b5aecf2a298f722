package com.dralenex.huawei_push;

/**
 * The ROM families the push strategy tells apart.
 */
public class StrategyConfig {

    /**
     * OTHER covers every ROM that is none of the three.
     */
    public enum ROM_TYPE {
        EMUI, MIUI, FLYME, OTHER
    }
}
