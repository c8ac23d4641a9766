package org.ralmemex.cloud.listener;

import org.springframework.core.Ordered;

/**
 * <p>
 * 监听器接口.<br/>
 * 具体实现类需自行定义接收泛型参数，
 * 也可以像 {@link org.ralmemex.cloud.property.PropertyListener} 一样提供一个默认实现.
 * PropertyListener 具有2个方法: 在第一次加载属性时，会触发 configLoad，后续更新属性时会触发 configUpdate.
 * 当我们不想关心首次加载属性的时候，可以只关注属性更新而业务逻辑不变的情况，那么可以提供像 {@link org.ralmemex.cloud.property.AbstractSimplePropertyListener} 这样的简单类，
 * 通过 AbstractSimplePropertyListener，我们可以只关注 configUpdate，提高了灵活性！
 * </p>
 */
public interface Listener extends Ordered {


}
