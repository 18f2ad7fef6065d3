package com.welvitro.virtserver;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Marks every response as not cacheable, so clients always see the current state of the server.
 */
public class DisableCacheFilter implements Filter {

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    HttpServletResponse httpResponse = (HttpServletResponse) response;
    // These headers are set before the chain runs, so they are in place before the response is
    // committed; later code may still overwrite them.
    httpResponse.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
    httpResponse.setHeader("Pragma", "no-cache");
    // A date of 0 is the epoch, so the response counts as already expired.
    httpResponse.setDateHeader("Expires", 0);
    chain.doFilter(request, response);
  }

  @Override
  public void destroy() {
  }
}
