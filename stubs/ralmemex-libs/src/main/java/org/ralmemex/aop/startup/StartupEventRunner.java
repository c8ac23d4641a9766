/*
 * Stand-in for the maker's library org.ralmemex.aop, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.aop.startup;

import org.ralmemex.aop.context.SpringContext;
import org.ralmemex.aop.event.ContextInitializeEvent;
import org.ralmemex.aop.event.InitializeEvent;
import org.ralmemex.aop.event.StartingEvent;
import org.ralmemex.aop.utils.ServiceLoaderUtils;
import org.ralmemex.exception.ExceptionWrapUtils;
import org.springframework.boot.ConfigurableBootstrapContext;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Start-up hooks, registered in META-INF/spring.factories: runs the StartingEvent services when the
 * application starts, the InitializeEvent services when the context is prepared, and the
 * ContextInitializeEvent services when its bean factory is ready.
 */
public class StartupEventRunner implements SpringApplicationRunListener {

    private final SpringApplication application;

    private final String[] args;

    public StartupEventRunner(SpringApplication application, String[] args) {
        this.application = application;
        this.args = args;
    }

    @Override
    public void starting(ConfigurableBootstrapContext bootstrapContext) {
        run(StartingEvent.class, event -> event.execute(bootstrapContext, application, args));
    }

    @Override
    public void contextPrepared(ConfigurableApplicationContext context) {
        SpringContext.set(context);
        run(InitializeEvent.class, event -> event.execute(context));
        context.addBeanFactoryPostProcessor(beanFactory ->
                run(ContextInitializeEvent.class, event -> event.execute(beanFactory, context.getEnvironment())));
    }

    private static <T> void run(Class<T> eventClass, EventCall<T> call) {
        try {
            for (T event : ServiceLoaderUtils.getService(eventClass)) {
                call.execute(event);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw ExceptionWrapUtils.wrap(e);
        }
    }

    private interface EventCall<T> {
        void execute(T event) throws Throwable;
    }
}
