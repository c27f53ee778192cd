/*
 * Wires the producer and two printing consumers of the "order" topic into a Spring context by
 * hand, with no configuration class; the test reuses both nested classes.
 */
package com.norlaro.mq.example;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.norlaro.mq.core.MQConsume;
import com.norlaro.mq.core.MQProducer;

/**
 * Sends each argument to the topic "order" and prints what its two subscriptions, mail and sms, receive.
 */
public class Example {

	public static class OrderProducer extends MQProducer {
		@Override
		protected String getTopic() {
			return "order";
		}
	}

	public static class OrderPrinter extends MQConsume<String> {
		private final String subscription;

		public OrderPrinter(String subscription) {
			this.subscription = subscription;
		}

		@Override
		public void receiveMessage(String t) {
			System.out.println(subscription + " received " + t);
		}

		@Override
		public String getTopic() {
			return "order";
		}

		@Override
		public String getSubcription() {
			// Returns the name given at construction, which also prefixes each printed line.
			return subscription;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// The system property "broker" picks the broker URL; by default an in-memory broker starts
		// inside this JVM.
		context.registerBean("targetConnectionFactory", ActiveMQConnectionFactory.class,
				System.getProperty("broker", "vm://localhost?broker.persistent=false"));
		context.registerBean(OrderProducer.class);
		context.registerBean("mail", OrderPrinter.class, "mail");
		context.registerBean("sms", OrderPrinter.class, "sms");
		context.refresh();
		OrderProducer producer = context.getBean(OrderProducer.class);
		for (String arg : args) {
			producer.sendMessage(arg);
		}
		// Delivery is asynchronous, so this gives the listeners one second before closing;
		// messages arriving later aren't printed.
		Thread.sleep(1000);
		context.close();
		// MQConsume keeps its listeners' connections open for the life of the process
		System.exit(0);
	}
}
