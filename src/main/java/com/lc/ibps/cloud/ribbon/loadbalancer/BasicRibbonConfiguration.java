package com.lc.ibps.cloud.ribbon.loadbalancer;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.RoundRobinRule;
import com.netflix.loadbalancer.Server;

import org.springframework.context.annotation.Bean;

/**
 * Default configuration of every Ribbon client. It has no @Configuration, so that the component
 * scan leaves it to Ribbon's own client contexts.
 */
public class BasicRibbonConfiguration {

	@Bean
	public IRule ribbonRule() {
		// Each Ribbon client gets its own rule instance from this bean.
		return new ClientIpRule();
	}

	/**
	 * Picks the reachable server on the host of the client ip that GatewayFilter stored for the
	 * request; without one, goes round robin.
	 */
	public static class ClientIpRule extends RoundRobinRule {

		@Override
		public Server choose(ILoadBalancer lb, Object key) {
			RequestLocalModel current = RequestLocal.getCurrent();
			// A null lb or a blank ip skips the host match.
			if (lb != null && current != null && StringUtil.isNotBlank(current.getIp())) {
				for (Server server : lb.getReachableServers()) {
					if (current.getIp().equals(server.getHost())) {
						return server;
					}
				}
			}
			// Falls back to round robin when no reachable server has that host.
			return super.choose(lb, key);
		}
	}
}
