/*
 * Subclass of Spring's annotation-driven application context that adds no behaviour.
 */
package cn.com.talrevex.kjy.base.customweb.sever;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class KjjAnnotationConfigApplicationContext extends AnnotationConfigApplicationContext {

}
