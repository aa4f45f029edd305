package gov.va.med.pcmm.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

/**
 * The Hazelcast member that holds the cluster-wide locks of the background jobs
 * ({@code getLock(ClusterLockType...getLockName(key))}). Embedded in the application;
 * it doesn't look for other members (multicast and TCP/IP join off), so it is a cluster
 * of one, listening on the loopback interface only. Spring shuts it down with the
 * application context (Hazelcast's own shutdown hook is off).
 */
@Configuration
@Profile("unattended")
public class ClusterConfig
{
	/**
	 * Exists only under the "unattended" profile.
	 */
	@Bean(name = "pcmmHazelcastInstanceUnattendedOnly", destroyMethod = "shutdown")
	public HazelcastInstance pcmmHazelcastInstanceUnattendedOnly()
	{
		Config config = new Config();
		config.setProperty("hazelcast.phone.home.enabled", "false");
		config.setProperty("hazelcast.logging.type", "slf4j");
		// The member stops only when Spring destroys this bean, in order with the other beans.
		config.setProperty("hazelcast.shutdownhook.enabled", "false");
		config.setProperty("hazelcast.socket.bind.any", "false");
		// With bind-any off, the member listens on the loopback address alone.
		config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
		JoinConfig join = config.getNetworkConfig().getJoin();
		// Both joins off: the member never finds others, so its locks exclude only within this
		// process.
		join.getMulticastConfig().setEnabled(false);
		join.getTcpIpConfig().setEnabled(false);
		return Hazelcast.newHazelcastInstance(config);
	}
}
