package com.welvitro.servicev.core.engine.impl.soapui;

import com.eviware.soapui.support.SoapUITools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps a request so its body can be read more than once: the body is buffered at construction and
 * each getInputStream or getReader call returns a fresh stream over the same bytes. Header and
 * parameter names are copied once at construction.
 */
public class HttpServletRequestWithCachedContent extends HttpServletRequestWrapper {
    private ByteArrayOutputStream cachedBytes;
    private List<String> parameterNames;
    private List<String> headerNames;


    public HttpServletRequestWithCachedContent(HttpServletRequest request) {
        super( request );
        this.headerNames = loadNames( request.getHeaderNames());
        // The body is cached before the parameter names are asked for, since the container reads a
        // form-encoded body to parse them; a body that cannot be read is cached as empty.
        try {
            readRequestContent( request );
        } catch (IOException e) {
            cachedBytes = new ByteArrayOutputStream(0);
        }
        this.parameterNames = loadNames(request.getParameterNames()) ;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // The body was read from the wrapped request at construction; each call reuses the buffer.
        return new CachedServletInputStream();
    }

    @Override
    public Enumeration getHeaderNames() {
        return Collections.enumeration( headerNames);
    }

    @Override
    public Enumeration getParameterNames() {
        return Collections.enumeration( parameterNames );
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // Decodes with the request's character encoding; without one, with the platform default.
        String encoding = getCharacterEncoding();
        return new BufferedReader(new InputStreamReader(this.getInputStream(),
                encoding == null ? Charset.defaultCharset().name() : encoding));
    }

    private List<String> loadNames(Enumeration enumeration) {
        List<String> list = new ArrayList<>();
        while( enumeration.hasMoreElements() ) {
            list.add( (String) enumeration.nextElement( ));
        }

        return list;
    }


    private void readRequestContent( ServletRequest request ) throws IOException {
        ServletInputStream inputStream = request.getInputStream();

        // A missing stream or a declared length of zero gives an empty buffer; an unknown length
        // (-1) still reads the stream to its end.
        if (inputStream == null || request.getContentLength() == 0) {
            cachedBytes = new ByteArrayOutputStream(0);
            return;
        }
        if (inputStream.markSupported() && request.getContentLength() > 0)
            inputStream.mark(request.getContentLength());

        cachedBytes = SoapUITools.readAll(inputStream, 0);
    }

    /**
     * Independent reader over a copy of the cached bytes; only the single-byte read() is
     * overridden, besides the Servlet 3.1 methods: the bytes are all there, so it is always ready.
     */
    public class CachedServletInputStream extends ServletInputStream {
        private ByteArrayInputStream input;

        public CachedServletInputStream() {
            input = new ByteArrayInputStream( cachedBytes.toByteArray() );
        }

        @Override
        public int read() throws IOException {
            return input.read();
        }

        @Override
        public boolean isFinished() {
            return input.available() == 0;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setReadListener(ReadListener readListener) {
            throw new UnsupportedOperationException("The cached content is read blocking");
        }
    }

    @Override
    public String toString() {
        return getRequest().toString();
    }
}
