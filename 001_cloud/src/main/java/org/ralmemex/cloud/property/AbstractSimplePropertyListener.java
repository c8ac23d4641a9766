/*
 * Routes first-time loads to configUpdate, so subclasses implement only configUpdate and handle
 * both events the same way.
 */
package org.ralmemex.cloud.property;

/**
 * 配置参数简单监听器.
 * 有时候当有些配置无需理会首次加载的情况，那么你可以继承AbstractSimplePropertyListener实现一个监听器。
 *
 * @param <T> 配置参数类型
 */
public abstract class AbstractSimplePropertyListener<T> implements PropertyListener<T> {

	@Override
	public void configLoad(T value) {
		configUpdate(value);
	}

}
