/*
 * Wraps a response so the code below it cannot commit it early: Content-Length settings and
 * flushes are dropped, while writes pass through. The stream and writer wrappers are created on
 * first use and cached, so every caller gets the same wrapper that drops flushes.
 */
package com.hikvision.ga.common.boot.tracer.provider;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.springframework.http.HttpHeaders;

/**
 * The response HikWebTracerLogFilter hands down the chain. It holds back the chain's flushes and
 * its Content-Length (the container commits a response once that many bytes are written), so the
 * response stays uncommitted while the body fits the container's buffer, and the headers the filter
 * sets after the chain returns still reach the caller. The container sets the length at the end.
 */
public class HikTraceHttpServletResponse extends HttpServletResponseWrapper {

    /**
     * Created on the first getOutputStream call and returned again on every later call.
     */
    private ServletOutputStream outputStream;

    private PrintWriter writer;

    public HikTraceHttpServletResponse(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void setContentLength(int len) {
        // held back
    }

    @Override
    public void setContentLengthLong(long len) {
        // held back
    }

    @Override
    public void setHeader(String name, String value) {
        // Compares case-insensitively, so Content-Length is dropped whatever its case; every other
        // header passes through unchanged.
        if (!HttpHeaders.CONTENT_LENGTH.equalsIgnoreCase(name)) {
            super.setHeader(name, value);
        }
    }

    @Override
    public void addHeader(String name, String value) {
        // addHeader gets the same check, so a Content-Length cannot reach the response through
        // this path either.
        if (!HttpHeaders.CONTENT_LENGTH.equalsIgnoreCase(name)) {
            super.addHeader(name, value);
        }
    }

    /**
     * Dropping this call does not stop a body larger than the container's buffer from committing
     * the response once the buffer fills.
     */
    @Override
    public void flushBuffer() {
        // held back: the container flushes once the filter is done
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (outputStream == null) {
            ServletOutputStream delegate = super.getOutputStream();
            // Only write, readiness and listener calls reach the underlying stream. close is not
            // overridden, so closing this wrapper leaves the underlying stream open.
            outputStream = new ServletOutputStream() {
                @Override
                public void write(int b) throws IOException {
                    delegate.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    // Forwards the whole array in one call, rather than byte by byte as the
                    // inherited version would.
                    delegate.write(b, off, len);
                }

                @Override
                public void flush() {
                    // held back
                }

                @Override
                public boolean isReady() {
                    return delegate.isReady();
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                    delegate.setWriteListener(writeListener);
                }
            };
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // Created without autoflush, so println never flushes either. close is not overridden,
            // so PrintWriter.close still closes the underlying writer, which can flush it.
            writer = new PrintWriter(super.getWriter()) {
                @Override
                public void flush() {
                    // held back
                }
            };
        }
        return writer;
    }
}
