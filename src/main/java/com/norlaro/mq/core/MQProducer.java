/*
 * Sends Serializable objects to the ActiveMQ topic "VirtualTopic." plus the subclass's topic name,
 * where MQConsume subscribers read them through their consumer queues. Each send opens its own
 * connection and session, sends one ObjectMessage and closes both again.
 */
package com.norlaro.mq.core;

import java.io.Serializable;

import javax.annotation.Resource;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MQProducer {
	private final static Logger logger = LoggerFactory.getLogger(MQProducer.class);

	protected String topic;

	private ActiveMQTopic activeMQTopic;

	@Resource
	private ActiveMQConnectionFactory targetConnectionFactory;

	/**
	 * Builds the destination once, when the object is constructed, by calling the subclass's
	 * getTopic; later changes to the topic field do not change where messages go.
	 */
	public MQProducer() {
		if (this.activeMQTopic == null)
			this.activeMQTopic = new ActiveMQTopic("VirtualTopic." + getTopic());
	}

	public <T extends Serializable> void sendMessage(final T msg) {
		sendMessage(activeMQTopic, msg);
	}

	/**
	 * Every call creates a fresh connection; a JMS failure is logged and rethrown as
	 * IllegalStateException.
	 */
	private void sendMessage(Destination destination, final Serializable message) {
		ActiveMQConnection conn = null;
		Session session = null;
		try {
			conn = (ActiveMQConnection) targetConnectionFactory.createConnection();
			// 启动连接
			conn.start();
			// 不开启事务，自动确认消息
			session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(destination);
			ObjectMessage msg = session.createObjectMessage(message);
			producer.send(msg);
		} catch (JMSException e) {
			logger.error("MQ Exception", e);
			throw new IllegalStateException("MQ Exception", e);
		} finally {
			// Closes the session before the connection; close errors are only logged, so they
			// never replace a send exception.
			try {
				if (session != null) {
					session.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (JMSException e) {
				logger.error("MQ finally Exception", e);
			}
		}
	}

	/**
	 * 获取消息名称，建议使用静态final 变量命名规则消息发送方该值相同，消息接收方也相同
	 * 
	 * @return 实际MQ消息的topic消息名称
	 */
	protected abstract String getTopic();

}
