/*
 * Subscribes a subclass to an ActiveMQ virtual topic once Spring has injected the connection
 * factory, then passes each received object payload to receiveMessage. Subclasses supply the topic
 * and the subscription name, and these pick the consumer queue that the broker fills from the
 * shared topic.
 */
package com.norlaro.mq.core;

import java.io.Serializable;

import javax.annotation.Resource;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public abstract class MQConsume<T extends Serializable> implements InitializingBean {

	private static Logger logger = LoggerFactory.getLogger(MQConsume.class);

	@Resource
	private ActiveMQConnectionFactory targetConnectionFactory;

	/**
	 * Builds the ActiveMQ virtual-topic consumer queue name, so each subscription name gets its
	 * own copy of every message; for example, subscription "order" and topic "pay" give
	 * "Consumer.order.VirtualTopic.pay".
	 */
	private String virtualTopic() {
		StringBuilder topic = new StringBuilder();
		topic.append("Consumer.").append(getSubcription()).append(".VirtualTopic.").append(getTopic());
		return topic.toString();
	}

	@Override
	public void afterPropertiesSet() {
		ActiveMQConnection conn = null;
		Session session = null;
		try {
			// On success the connection and session are kept open and never closed here, because
			// the asynchronous listener receives messages only while they stay open.
			conn = (ActiveMQConnection) targetConnectionFactory.createConnection();
			// 启动连接
			conn.start();
			// 不开启事务，自动确认消息
			session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(new ActiveMQQueue(virtualTopic()));
			consumer.setMessageListener(new MessageListener() {
				@Override
				public void onMessage(Message message) {
					// Expects every message on this queue to be an ObjectMessage; the payload is
					// cast unchecked to T.
					ObjectMessage objMsg = (ObjectMessage) message;
					try {
						receiveMessage((T) objMsg.getObject());
					} catch (JMSException e) {
						e.printStackTrace();
						// 抛出异常，消息不被确认：broker 重发，多次失败后转入死信队列
						throw new IllegalStateException("MQ Exception", e);
					}
				}
			});
		} catch (JMSException e) {
			logger.error("MQ Exception", e);
			// Only the failure path closes the connection, and any close error is attached to the
			// original exception as suppressed.
			if (conn != null) {
				try {
					conn.close();
				} catch (JMSException closeException) {
					e.addSuppressed(closeException);
				}
			}
			throw new IllegalStateException("MQ Exception", e);
		}
	}

	/**
	 * 子类实现的消息处理方法，处理接收到的消息
	 * 
	 * @param t
	 *            消息
	 */
	public abstract void receiveMessage(T t);

	public boolean SynAble() {
		return true;
	}

	/**
	 * 获取消息名称，建议使用静态final 变量命名规则消息发送方该值相同，消息接收方也相同
	 * 
	 * @return 实际MQ消息的topic消息名称
	 */
	public abstract String getTopic();

	public abstract String getSubcription();
}
