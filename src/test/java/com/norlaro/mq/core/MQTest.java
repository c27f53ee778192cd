/*
 * Checks against an in-JVM ActiveMQ broker that every subscription of the topic gets each sent
 * message, and that sending and subscribing fail when no broker exists. Consumers built by Spring
 * report into one static queue, which the test thread drains.
 */
package com.norlaro.mq.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.norlaro.mq.example.Example;

public class MQTest {

	/**
	 * Static because Spring, not the test, constructs the consumers; entries look like "mail
	 * apple".
	 */
	static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	public static class OrderConsumer extends Example.OrderPrinter {
		public OrderConsumer(String subscription) {
			super(subscription);
		}

		@Override
		public void receiveMessage(String t) {
			received.add(getSubcription() + " " + t);
		}
	}

	@Test
	public void eachSubscriptionReceivesEveryMessage() throws InterruptedException {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			// The vm URL starts a non-persistent broker inside this JVM.
			context.registerBean("targetConnectionFactory", ActiveMQConnectionFactory.class,
					"vm://test?broker.persistent=false");
			context.registerBean(Example.OrderProducer.class);
			context.registerBean("mail", OrderConsumer.class, "mail");
			context.registerBean("sms", OrderConsumer.class, "sms");
			context.refresh();
			Example.OrderProducer producer = context.getBean(Example.OrderProducer.class);
			producer.sendMessage("apple");
			producer.sendMessage("pear");
			List<String> got = new ArrayList<>();
			// Two messages to two subscriptions make four deliveries; poll yields null after five
			// idle seconds, so a lost message fails the assertion instead of hanging the test.
			for (int i = 0; i < 4; i++) {
				got.add(received.poll(5, TimeUnit.SECONDS));
			}
			// Arrival order between the listeners varies, hence the sort; nulls go last so the
			// sort can't fail on them.
			got.sort(Comparator.nullsLast(Comparator.naturalOrder()));
			assertEquals(Arrays.asList("mail apple", "mail pear", "sms apple", "sms pear"), got);
		}
	}

	@Test
	public void unreachableBrokerFailsSendAndSubscribe() {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
			// create=false keeps the VM transport from starting a broker, so none is reachable.
			context.registerBean("targetConnectionFactory", ActiveMQConnectionFactory.class, "vm://none?create=false");
			context.registerBean(Example.OrderProducer.class);
			context.refresh();
			Example.OrderProducer producer = context.getBean(Example.OrderProducer.class);
			assertThrows(IllegalStateException.class, () -> producer.sendMessage("apple"));
			// Added after refresh, this consumer is only built by getBean, where its failure to
			// subscribe should surface.
			context.registerBean("mail", OrderConsumer.class, "mail");
			assertThrows(BeanCreationException.class, () -> context.getBean("mail"));
		}
	}
}
