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
 * Answers CORS pre-flight requests (OPTIONS with Access-Control-Request-Method) with 200 here, so
 * they never reach the resources. Headers already set by the filters before it are kept.
 */
public class OptionsCORSFilter implements Filter {

  private static final String ALLOW_ORIGIN = "Access-Control-Allow-Origin";
  private static final String ALLOW_METHODS = "Access-Control-Allow-Methods";

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    // The method match is case-sensitive. A plain OPTIONS request without
    // Access-Control-Request-Method is not a pre-flight and goes on to the resources.
    if ("OPTIONS".equals(httpRequest.getMethod()) && httpRequest.getHeader("Access-Control-Request-Method") != null) {
      HttpServletResponse httpResponse = (HttpServletResponse) response;
      // containsHeader keeps any value set by an earlier filter.
      if (!httpResponse.containsHeader(ALLOW_ORIGIN)) {
        httpResponse.setHeader(ALLOW_ORIGIN, "*");
      }
      if (!httpResponse.containsHeader(ALLOW_METHODS)) {
        httpResponse.setHeader(ALLOW_METHODS, "OPTIONS,GET,PUT,POST,DELETE,HEAD");
      }
      // No body is written and the chain is not called, so later filters and resources never see
      // pre-flights.
      httpResponse.setStatus(HttpServletResponse.SC_OK);
    } else {
      chain.doFilter(request, response);
    }
  }

  @Override
  public void destroy() {
  }
}
