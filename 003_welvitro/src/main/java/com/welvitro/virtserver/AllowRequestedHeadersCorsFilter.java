package com.welvitro.virtserver;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Allows whatever headers a cross-origin request asks for: the value of
 * Access-Control-Request-Headers is echoed as Access-Control-Allow-Headers.
 */
public class AllowRequestedHeadersCorsFilter implements Filter {

  private static final String REQUEST_HEADERS = "Access-Control-Request-Headers";
  private static final String ALLOW_HEADERS = "Access-Control-Allow-Headers";

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    String requestedHeaders = ((HttpServletRequest) request).getHeader(REQUEST_HEADERS);
    // Without the request header nothing is added, so ordinary requests are left as they are.
    if (requestedHeaders != null) {
      ((HttpServletResponse) response).setHeader(ALLOW_HEADERS, requestedHeaders);
    }
    // The header is set before the chain runs. OptionsCORSFilter answers pre-flights without
    // calling on, so this filter must come before it.
    chain.doFilter(request, response);
  }

  @Override
  public void destroy() {
  }
}
