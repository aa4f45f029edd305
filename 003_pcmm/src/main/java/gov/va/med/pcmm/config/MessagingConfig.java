package gov.va.med.pcmm.config;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.listener.adapter.MessageListenerAdapter;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The common-events queue: the JMS template the services send their events with
 * ({@code jmsTemplate.commonEvents}) and the listener that hands each MapMessage of the
 * queue, as a Map, to {@code CommonEventsJMSService.handleMessage(Map)}.
 * <p>
 * The broker is ActiveMQ embedded in the application (Spring Boot's in-memory broker,
 * {@code vm://localhost}, made from the connection factory Spring Boot configures).
 * Sending is transacted: a message sent inside a database transaction goes on the queue
 * when that transaction commits. Receiving is transacted too: a message whose handling
 * throws (a {@code RetryRequestedException} for example) goes back on the queue and is
 * delivered again.
 */
@Configuration
public class MessagingConfig
{
	private static final Logger log = LoggerFactory.getLogger(MessagingConfig.class);

	/** the queue of the common events */
	public static final String COMMON_EVENTS_QUEUE = "pcmm.commonEvents";

	/** the bean that handles the common events, and its method */
	static final String COMMON_EVENTS_SERVICE_BEAN = "commonEventsJMSService";
	static final String COMMON_EVENTS_HANDLER_METHOD = "handleMessage";

	@Bean(name = "jmsTemplate.commonEvents")
	public JmsTemplate commonEventsJmsTemplate(ConnectionFactory connectionFactory)
	{
		JmsTemplate template = new JmsTemplate(connectionFactory);
		template.setDefaultDestinationName(COMMON_EVENTS_QUEUE);
		template.setSessionTransacted(true);
		return template;
	}

	/**
	 * Listens on the common-events queue. It starts only when the CommonEventsJMSService
	 * bean exists (until that class is in the build, the container is made but not started).
	 */
	@Bean
	public DefaultMessageListenerContainer commonEventsListenerContainer(ConnectionFactory connectionFactory,
			BeanFactory beanFactory)
	{
		DefaultMessageListenerContainer container = new DefaultMessageListenerContainer();
		container.setConnectionFactory(connectionFactory);
		container.setDestinationName(COMMON_EVENTS_QUEUE);
		container.setSessionTransacted(true);
		container.setConcurrency("1-4");
		if (beanFactory.containsBean(COMMON_EVENTS_SERVICE_BEAN))
		{
			container.setMessageListener(
					new CommonEventsListenerAdapter(beanFactory.getBean(COMMON_EVENTS_SERVICE_BEAN)));
		}
		else
		{
			log.warn("No bean {}: the listener of queue {} is not started", COMMON_EVENTS_SERVICE_BEAN,
					COMMON_EVENTS_QUEUE);
			container.setAutoStartup(false);
		}
		return container;
	}

	/**
	 * Converts each message to a Map (a MapMessage's entries) and calls the handler method
	 * of the delegate with it. The user signed in by the handler (a job user) is signed out
	 * after each message, so that it doesn't carry over to the next message of the thread.
	 */
	static class CommonEventsListenerAdapter extends MessageListenerAdapter
	{
		CommonEventsListenerAdapter(Object delegate)
		{
			super(delegate);
			setDefaultListenerMethod(COMMON_EVENTS_HANDLER_METHOD);
		}

		@Override
		public void onMessage(Message message, Session session) throws JMSException
		{
			try
			{
				super.onMessage(message, session);
			}
			finally
			{
				SecurityContextHolder.clearContext();
			}
		}
	}
}
