package com.zalsara.hi.utils;

import java.text.MessageFormat;

public class HadException extends RuntimeException {
	private static final long serialVersionUID = 100055296535563633L;

	/**
	 * Creates a new HADException
	 * 
	 * @param message
	 *            Message for exception
	 */
	HadException(String message) {
		super(message);
	}

	/**
	 * Creates a new HADException
	 * 
	 * @param message
	 *            Message for exception
	 * @param cause
	 *            Cause for exception
	 */
	HadException(String message, Exception cause) {
		super(message, cause);
	}

	/**
	 * Creates a new HADException with the specified message and exception.
	 * If the caught exception is not 
	 * null, the string 
	 * "{message} ({exception class name}:{exception message})" is
	 * constructed.
	 * 
	 * Creation of a new HadException with the caught exception
	 * set to the cause of this exception.
	 * 
	 * @param logger 
	 * 			Logger to use to log an error message. nothing is logged if null;
	 * 
	 * @param message
	 *            Message for exception
	 * @param e
	 * 			  Exception caught, may be null
	 * 
	 * @return
	 * 			new HadException
	 */
	public static HadException newInstance(Logger logger, String message, Exception e) {
		String msg;
		if (e == null) {
			msg = message;
		} else {
			msg = MessageFormat.format("{0} ({1}:{2})", message, e
					.getClass().getSimpleName(),
					(e.getMessage() == null ? "unknown" : e.getMessage()));
		}
		
		// The cause is logged and attached only when present, so the stack trace appears in the
		// log and on the exception.
		if (e != null) {
			if (logger != null) {
			   logger.error(e, msg);
			}
			return new HadException(msg, e);
		}
		else {
			if (logger != null) {
          logger.error(msg);
			}
			return new HadException(msg);
		}
	}
	
	/**
	 * Creates a new HADException with the specified message and arguments.
	 * 
	 * @param logger 
	 * 			Logger to use to log an error message. nothing is logged if null;
	 * 
	 * @param message
	 *            Message for exception
	 * @param agrs
	 * 			  arguments to use in message
	 * 
	 * @return
	 * 			new HadException
	 */
	public static HadException newInstance(Logger logger, String message, Object... agrs) {
	  String msg = MessageFormat.format(message, agrs);
	  if (logger != null) {
	    logger.error(msg);
	  }
    return new HadException(msg);
	}
	
	
}
