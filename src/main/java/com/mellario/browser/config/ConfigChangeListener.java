package com.mellario.browser.config;

/**
 * The implementer receives the identifier of the configuration that changed.
 */
public interface ConfigChangeListener {



    /**
     * 配置发生了变化。
     *
     * @param varify 配置的唯一标识码
     */
    public void onConfigChange(String varify);

}
