/*
 * A PrintStream that writes no bytes and instead collects text in a StringBuilder, emitting each
 * completed line as one log record. Records go out at warn level when built with error true, info
 * otherwise. The overridden print, write, append and format methods only add to the buffer;
 * println, printf and flush log the buffered text and clear it. Every overriding method is
 * synchronized on the stream, so text from concurrent writers joins one buffer in call order.
 */
package com.zalsara.hi.utils;

import com.google.common.io.ByteStreams;

import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Locale;

public class LogStream extends PrintStream {
  
  private final StringBuilder buffer = new StringBuilder();
  private final Logger logger = Logger.getLogger(LogStream.class);
  private final boolean error;
  public LogStream(boolean error) {
    // Text is kept in buffer instead; the wrapped stream discards any bytes that reach it.
    super(ByteStreams.nullOutputStream());
    this.error = error;
  }
  
  /**
   * Does nothing on an empty buffer, so a bare println or repeated flush logs no blank record. The
   * text is passed as the {0} argument so braces or quotes in it are not read as MessageFormat
   * syntax.
   */
  private void logLine() {
    if (buffer.length() > 0) {
      if (error) {
        logger.warn("{0}", buffer.toString());
      } else {
        logger.info("{0}", buffer.toString());
      }
      buffer.delete(0, buffer.length());
    }
  }
  @Override
  public synchronized void println() {
    logLine();
  }

  @Override
  public synchronized void println(boolean obj) {
    buffer.append(obj);
    logLine();
  }

  @Override
  public synchronized void println(char obj) {
    buffer.append(obj);
    logLine();
  }

  @Override
  public synchronized void println(char[] obj) {
    buffer.append(obj);
    logLine();
  }

  @Override
  public synchronized void println(double obj) {
    buffer.append(obj);
    logLine();
  }

  @Override
  public synchronized void println(float obj) {
    buffer.append(obj);
    logLine();
  }

  @Override
  public synchronized void println(int obj) {
    buffer.append(obj);
    logLine();
  }

  @Override
  public synchronized void println(long obj) {
    buffer.append(obj);
    logLine();
  }

  @Override
  public synchronized void println(Object obj) {
    buffer.append(obj);
    logLine();
  }

  @Override
  public synchronized void println(String obj) {
    buffer.append(obj);
    logLine();
  }

  @Override
  public synchronized void print(boolean obj) {
    buffer.append(obj);
  }

  @Override
  public synchronized void print(char obj) {
    buffer.append(obj);    
  }

  @Override
  public synchronized void print(char[] obj) {
    buffer.append(obj);
  }

  @Override
  public synchronized void print(double obj) {
    buffer.append(obj);    
  }

  @Override
  public synchronized void print(float obj) {
    buffer.append(obj);
  }

  @Override
  public synchronized void print(int obj) {
    buffer.append(obj);
  }

  @Override
  public synchronized void print(long obj) {
    buffer.append(obj);
  }

  @Override
  public synchronized void print(Object obj) {
    buffer.append(obj);
  }

  @Override
  public synchronized void print(String obj) {
    buffer.append(obj);
  }

  @Override
  public synchronized void write(int obj) {
    // Each byte value becomes one char directly, e.g. 0x41 gives 'A'; no charset decoding happens
    // here, unlike the array form below.
    buffer.append((char) obj);
  }
  
  @Override
  public synchronized void write(byte [] buf, int off, int len) {
    // Decodes the given slice with the platform default charset before buffering.
    String bufString = new String(buf, off, len, Charset.defaultCharset());
    // Embedded newline characters do not trigger logging; the text stays buffered, newline
    // included, until println, printf or flush.
    buffer.append(bufString);
  }
  
  @Override
  public synchronized PrintStream append(char obj) {
    buffer.append(obj);
    return this;
  }

  @Override
  public synchronized PrintStream append(CharSequence obj, int off, int len) {
    buffer.append(obj, off, len);
    return this;
  }
  
  @Override
  public synchronized PrintStream format(String format, Object ... objs) {
    // Unlike printf, format only buffers; the result is logged with the next println, printf or
    // flush.
    buffer.append(String.format(format, objs));
    return this;
  }
  
  @Override
  public synchronized PrintStream format(Locale l, String format, Object ... objs) {
    buffer.append(String.format(l, format, objs));
    return this;
  }
  
  @Override
  public synchronized PrintStream printf(String format, Object ... objs) {
    // printf logs at once, treating each call as a complete line even without %n.
    buffer.append(String.format(format, objs));
    logLine();
    return this;
  }
  
  @Override
  public synchronized PrintStream printf(Locale l, String format, Object ... objs) {
    buffer.append(String.format(l, format, objs));
    logLine();
    return this;
  }
  
  @Override
  public synchronized void flush() {
    // Logs any partial line, so text from print calls is not lost when a writer flushes without
    // println.
    logLine();
  }
  @Override
  public synchronized boolean checkError() {
    // Always false, since writes only touch the in-memory buffer.
    return false;
  }
  
}
