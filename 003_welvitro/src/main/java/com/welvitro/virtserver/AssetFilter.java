/*
 * Forwards requests for static asset files to a base path taken from the filter's "path" init
 * parameter, which init reads once. doFilter forwards a matching request inside the container
 * instead of passing it down the chain.
 */
package com.welvitro.virtserver;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class AssetFilter implements Filter {

  private static final String PATH_PARAM = "path";
  private String basePath;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    basePath = filterConfig.getInitParameter(PATH_PARAM);
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    String pathInfo = ((HttpServletRequest) request).getRequestURI();
    // Only URIs that end in one of these suffixes and are not already under basePath are
    // forwarded. For example, with basePath "/static" the URI "/app/lib.min.js" goes to
    // "/static/app/lib.min.js".
    if ((pathInfo.endsWith(".min.js") || pathInfo.endsWith(".min.css") || pathInfo.endsWith(".js.map") || pathInfo.endsWith("favicon.ico") || pathInfo.endsWith(".png")) && !pathInfo.startsWith(basePath)) {
      request.getRequestDispatcher(basePath + pathInfo).forward(request, response);
    } else {
      chain.doFilter(request, response);
    }
  }

  @Override
  public void destroy() {
  }
}
