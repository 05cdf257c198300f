/*
 * Servlet filter that refuses any request whose client IP is not on the configured white list,
 * answering with a JSON ILLEGAL_REQUEST result instead of passing it on. An empty white list
 * switches the check off. Its order value of 1 puts it after GatewayFilter, which returns 0, when
 * filters are sorted by Ordered.
 */
package com.lc.ibps.cloud.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.cloud.config.ClientIpConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.utils.RequestUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;

/**
 * 白名单过滤器
 *
 */
public class ClientWhiteIpFilter implements Filter, Ordered {

	private static final Logger logger = LoggerFactory.getLogger(ClientWhiteIpFilter.class);

	@Autowired
	private ClientIpConfig ipConfig;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.debug("clientWhiteIpFilter initial.");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		httpRequest.setCharacterEncoding("UTF-8");
		httpResponse.setCharacterEncoding("UTF-8");

		// The address checked is whatever RequestUtil.getIpAddr derives from the request.
		String ip = RequestUtil.getIpAddr(httpRequest);
		logger.debug("client white ip filter.");
		logger.debug("request ip is {}.", ip);

		// The request is blocked only when a list is configured and the IP is not on it; the chain
		// is then not called, so later filters and the servlet never see the request.
		if (!BeanUtils.isEmpty(ipConfig.getWhite()) && !ipConfig.isWhite(ip)) {
			APIResult<Object> result = new APIResult<>();
			result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
			// Message and cause both use the key state.<code>, so the text follows the current
			// locale.
			result.setMessage(I18nUtil.getMessage("state." + StateEnum.ILLEGAL_REQUEST.getCode()));
			result.setCause(I18nUtil.getMessage("state." + StateEnum.ILLEGAL_REQUEST.getCode()));
			logger.error("{}:{}", result.getCause(), ip);
			response.setContentType("application/json;charset=UTF-8");
			// The error body goes out with the default status, as the status is never set here.
			response.getWriter().print(result.toString());
			response.getWriter().flush();
		} else {
			logger.debug("execute next filter.");
			chain.doFilter(request, response);
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	public int getOrder() {
		return 1;
	}
}
