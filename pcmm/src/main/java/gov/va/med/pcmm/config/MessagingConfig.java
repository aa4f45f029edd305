package gov.va.med.pcmm.config;

import gov.va.med.pcmm.service.messaging.listeners.CommonEventsJMSService;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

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
	/** the queue of the common events */
	public static final String COMMON_EVENTS_QUEUE = "pcmm.commonEvents";

	/** the method of CommonEventsJMSService that handles the common events */
	static final String COMMON_EVENTS_HANDLER_METHOD = "handleMessage";

	@Bean(name = "jmsTemplate.commonEvents")
	public JmsTemplate commonEventsJmsTemplate(ConnectionFactory connectionFactory)
	{
		JmsTemplate template = new JmsTemplate(connectionFactory);
		template.setDefaultDestinationName(COMMON_EVENTS_QUEUE);
		// Without a transacted session each send would reach the queue at once, even if the
		// surrounding database transaction rolled back.
		template.setSessionTransacted(true);
		return template;
	}

	/**
	 * Listens on the common-events queue.
	 */
	@Bean
	public DefaultMessageListenerContainer commonEventsListenerContainer(ConnectionFactory connectionFactory,
			CommonEventsJMSService commonEventsJMSService)
	{
		DefaultMessageListenerContainer container = new DefaultMessageListenerContainer();
		container.setConnectionFactory(connectionFactory);
		container.setDestinationName(COMMON_EVENTS_QUEUE);
		// A throw rolls the session back and the message is delivered again, as often as the
		// broker's redelivery policy allows.
		container.setSessionTransacted(true);
		// One to four consumers: messages may be handled in parallel and out of queue order.
		container.setConcurrency("1-4");
		container.setMessageListener(new CommonEventsListenerAdapter(commonEventsJMSService));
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
			// The method is found by name at run time; renaming handleMessage in
			// CommonEventsJMSService breaks delivery without a compile error.
			setDefaultListenerMethod(COMMON_EVENTS_HANDLER_METHOD);
		}

		@Override
		public void onMessage(Message message, Session session) throws JMSException
		{
			try
			{
				// Exceptions pass through, so the container rolls the session back.
				super.onMessage(message, session);
			}
			finally
			{
				// In finally, so the job user is signed out even when the handler throws; listener
				// threads are reused.
				SecurityContextHolder.clearContext();
			}
		}
	}
}
