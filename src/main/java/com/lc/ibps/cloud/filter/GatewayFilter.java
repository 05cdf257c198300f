/*
 * Servlet filter that lets a request through only when it comes via the gateway or an inner
 * service call, shown by a header equal to the matching secret from SecrectUtil, or when its URI
 * is on the ignore list, or when the check is disabled. It also settles the caller's IP,
 * preferring the forwarded client header for proven requests. When ribbon proxying is on, it
 * stores that IP in RequestLocal. Refused requests get a JSON ILLEGAL_REQUEST body, and the chain
 * stops there.
 */
package com.lc.ibps.cloud.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.string.StringValidator;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.config.GatewayConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.cloud.utils.SecrectUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;

/**
 * 网关过滤器
 *
 */
public class GatewayFilter implements Filter, Ordered {

	private static final Logger logger = LoggerFactory.getLogger(GatewayFilter.class);

	@Autowired
	private GatewayConfig gatewayConfig;

	@Autowired
	private ApplicationConfig applicationConfig;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.debug("gatewayFilter initial.");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;

		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		String url = httpRequest.getRequestURI();
		String fromGateway = httpRequest.getHeader("X-Authorization-gateway");
		String fromInner = httpRequest.getHeader("X-Authorization-inner");
		// The original client IP forwarded by the gateway or inner caller; it replaces the
		// socket-derived IP only after a secret header has proven the source.
		String primaryClientIp = httpRequest.getHeader("X-Authorization-client");

		String ip = RequestUtil.getIpAddr(httpRequest);

		// A missing or blank header gives false before any secret is compared.
		boolean viaGateway = StringUtil.isNotBlank(fromGateway) && SecrectUtil.getGatewaySecretValue().equals(fromGateway);
		boolean viaInner = StringUtil.isNotBlank(fromInner) && SecrectUtil.getInnerSecretValue().equals(fromInner);

		if ((viaGateway || viaInner) && StringUtil.isNotBlank(primaryClientIp)) {
			ip = primaryClientIp;
		}
		logger.debug("client gateway filter.");
		logger.debug("invoke from gateway is {}.", fromGateway);
		logger.debug("invoke from inner is {}.", fromInner);
		// The resolved IP is stored as the current RequestLocal model only when ribbon proxying is
		// enabled; otherwise nothing is stored.
		if (applicationConfig.isRibbonProxy()) {
			RequestLocalModel current = new RequestLocalModel();
			current.setIp(ip);
			RequestLocal.setCurrent(current);
		}

		// Any one of these admits the request: the filter disabled, an ignored URI, or a valid
		// gateway or inner secret.
		if (gatewayConfig.isDisable() || isIgnore(url) || viaGateway || viaInner) {
			logger.debug("execute next filter.");
			chain.doFilter(request, response);
		} else {
			APIResult<Object> result = new APIResult<>();
			result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
			result.setMessage(I18nUtil.getMessage("state." + StateEnum.ILLEGAL_REQUEST.getCode()));
			result.setCause(I18nUtil.getMessage("state." + StateEnum.ILLEGAL_REQUEST.getCode()));
			// The refused URL is logged, not the IP, which ClientWhiteIpFilter logs on its own
			// refusals.
			logger.error("{}:{}", result.getCause(), url);
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().print(result.toString());
			response.getWriter().flush();
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	public int getOrder() {
		// 0 sorts before ClientWhiteIpFilter's 1 under Ordered, so the request's source is judged
		// before its IP.
		return 0;
	}

	/**
	 * 判断url是否在可忽略的url中
	 */
	private boolean isIgnore(String url) {
		// With no ignore list, no URL is ignored.
		if (BeanUtils.isEmpty(gatewayConfig.getIgnoreUrls())) {
			return false;
		}

		// 先判断是否完全相等，再按规则匹配
		if (gatewayConfig.getIgnoreUrls().contains(url)) {
			return true;
		}

		// Each entry is tried as a pattern with StringValidator.valid; the first match returns
		// true, and no match returns false.
		for (String ignoreUrl : gatewayConfig.getIgnoreUrls()) {
			if (StringValidator.valid(ignoreUrl, url)) {
				return true;
			}
		}
		return false;
	}
}
