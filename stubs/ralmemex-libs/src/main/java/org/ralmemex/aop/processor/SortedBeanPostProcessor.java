/*
 * Stand-in for the maker's library org.ralmemex.aop, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.aop.processor;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.Ordered;

/**
 * A bean post-processor that Spring sorts by its order.
 */
public interface SortedBeanPostProcessor extends BeanPostProcessor, Ordered {
}
