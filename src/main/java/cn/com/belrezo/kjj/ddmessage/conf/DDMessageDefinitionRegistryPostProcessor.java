/*
 * Registers a DDMessageTempateImpl bean definition named DDMessageTemplate at startup, filled from
 * properties under the live.warn prefix. Spring calls setEnvironment before
 * postProcessBeanDefinitionRegistry, so the properties are bound before the definition is built.
 * The definition wires the httpClientUtil bean by reference and copies the group, ces and oa
 * strings in as plain values.
 */
package cn.com.belrezo.kjj.ddmessage.conf;

import cn.com.belrezo.kjj.ddmessage.template.DDMessageTempateImpl;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

 @Component
 public class DDMessageDefinitionRegistryPostProcessor implements BeanDefinitionRegistryPostProcessor, EnvironmentAware {

    private static final Logger log = LoggerFactory.getLogger(DDMessageDefinitionRegistryPostProcessor.class);

    private DDMessageProps ddMessageProps;



    @Override
    public void postProcessBeanDefinitionRegistry(@NotNull BeanDefinitionRegistry beanDefinitionRegistry) throws BeansException {
        // ddMessageProps stays null only if setEnvironment was never called; in that case no
        // template bean is registered.
        if(Objects.isNull(ddMessageProps)){
            return;
        }
        BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(DDMessageTempateImpl.class);
        // httpClientUtil is resolved by bean name when the template is created. The three URL
        // values may be null when their properties are unset.
        beanDefinitionBuilder
                .addPropertyReference("httpClientUtil","httpClientUtil")
                .addPropertyValue("liveWarnGroup",ddMessageProps.getGroup())
                .addPropertyValue("liveWarnCes",ddMessageProps.getCes())
                .addPropertyValue("oaWarnUrl",ddMessageProps.getOa());
        // The name is fixed, so this post-processor registers at most one template definition.
        String beanName = "DDMessageTemplate";
        beanDefinitionRegistry.registerBeanDefinition(beanName,beanDefinitionBuilder.getBeanDefinition());
        log.info("register bean{} success,beanName",beanName);
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {

    }

    @Override
    public void setEnvironment(Environment environment) {
        // bindOrCreate returns a DDMessageProps with null fields when nothing is configured under
        // live.warn, so registration still goes ahead.
        ddMessageProps = Binder.get(environment).bindOrCreate(DDMessageProps.PREFIX,DDMessageProps.class);
    }
}
