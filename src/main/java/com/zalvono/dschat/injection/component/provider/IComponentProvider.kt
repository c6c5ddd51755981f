package com.zalvono.dschat.injection.component.provider

/**
 * Provides interface to access top Component.
 */
interface IComponentProvider<in Bind, out Component> {
    /**
     * Get the component for the given object.
     * @param bind object the component belongs to
     * @return the component
     */
    fun getComponent(bind: Bind): Component

    /**
     * Inject dependencies into the given object.
     * @param bind object to inject into
     */
    fun injectComponentTo(bind: Bind)
}
