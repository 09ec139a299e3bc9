/*
 * Defines the SDK's checked exception, MeePoException, and a family of nested subclasses, so
 * callers can catch either the base type or one specific failure. Most subclasses only pass a
 * message, and sometimes a cause, to the base constructors. A few carry extra data: the parsed
 * server error response, an int status code, or the underlying IOException. ProtocolError is
 * abstract and groups BadRequest and BadResponse, and BadResponseCode extends BadResponse. Every
 * nested class is final except ProtocolError, BadResponse and BadResponseCode.
 */
package com.mirorio.sdk;

import java.io.IOException;

public class MeePoException extends Exception
{
    private static final long serialVersionUID = 0L;

    public MeePoException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MeePoException(String message)
    {
        super(message);
    }

    /**
     * Error response from the server.
     */
    public final static class MeePoServerResponseException extends MeePoException
    {
        private static final long serialVersionUID = 1L;

        /**
         * Carries the parsed error body. The message is always the fixed text "Server Error
         * Response", so details must be read from this field.
         */
        public MeePoServerErrorResponse response;

        public MeePoServerResponseException(MeePoServerErrorResponse response)
        {
            super("Server Error Response");
            this.response = response;
        }
    }

    public final static class AccessDenied extends MeePoException
    {
        private static final long serialVersionUID = 0L;

        public AccessDenied(String message)
        {
            super(message);
        }
        
        public AccessDenied(String message, Throwable e)
        {
            super(message, e);
        }
        
    }

    public final static class NotFound extends MeePoException
    {
        private static final long serialVersionUID = 0L;

        public NotFound(String message)
        {
            super(message);
        }
    }

    public final static class AlreadyExists extends MeePoException
    {
        private static final long serialVersionUID = 0L;

        public AlreadyExists(String message)
        {
            super(message);
        }
    }

    public final static class UnacceptableRequest extends MeePoException
    {
        private static final long serialVersionUID = 0L;

        public UnacceptableRequest(String message)
        {
            super(message);
        }
    }

    public final static class OperationNotAllowed extends MeePoException
    {
        private static final long serialVersionUID = 0L;

        public OperationNotAllowed(String message)
        {
            super(message);
        }
    }

    public final static class ServerError extends MeePoException
    {
        /**
         * From here on serialVersionUID is public, while the classes above keep it private. Java
         * serialization uses the field either way, as long as it is static final long.
         */
        public static final long serialVersionUID =0L;
        
        public ServerError(String message)
        {
            super(message);
        }
    }

    public final static class RetryLater extends MeePoException
    {
        public static final long serialVersionUID = 0L;
        
        public RetryLater(String message)
        {
            super(message);
        }
    }

    public final static class QuotaOutage extends MeePoException
    {
        public static final long serialVersionUID = 0L;
        
        public QuotaOutage(String message)
        {
            super(message);
        }
    }
    

    /**
     * Abstract, so only its subclasses are thrown. A single catch of ProtocolError handles
     * BadRequest, BadResponse and BadResponseCode together.
     */
    public abstract static class ProtocolError extends MeePoException
    {
        public static final long serialVersionUID = 0L;
        
        public ProtocolError(String message)
        {
            super(message);
        }
        
        public ProtocolError(String message, Throwable e)
        {
            super(message, e);
        }
    }

    public final static class BadRequest extends ProtocolError
    {
        public static final long serialVersionUID = 0L;
        
        public BadRequest(String message)
        {
            super(message);
        }
    }

    /**
     * Left non-final so BadResponseCode can extend it, which means a catch of BadResponse also
     * takes BadResponseCode.
     */
    public static class BadResponse extends ProtocolError
    {
        public static final long serialVersionUID = 0L;
        
        public BadResponse(String message)
        {
            super(message);
        }

        public BadResponse(String message, Throwable e)
        {
            super(message, e);
        }
    }

    public static class BadResponseCode extends BadResponse
    {
        public static final long serialVersionUID = 0L;

        /**
         * Set once from whatever the thrower passes, and not checked here.
         */
        public final int statusCode;
        
        public BadResponseCode(String message, int statusCode)
        {
            super(message);
            this.statusCode = statusCode;
        }

        public BadResponseCode(String message, int statusCode, Throwable e)
        {
            super(message, e);
            this.statusCode = statusCode;
        }
    }

    public final static class InvalidAccessToken extends MeePoException
    {
        public static final long serialVersionUID = 0L;
        
        public InvalidAccessToken(String message)
        {
            super(message);
        }
        
        public InvalidAccessToken(String message, Throwable e)
        {
            super(message, e);
        }
    }

    public final static class NetworkIO extends MeePoException
    {
        public static final long serialVersionUID = 0L;

        public final IOException underlying;
        
        /**
         * The message comes from underlying.toString(), so a null argument throws
         * NullPointerException here, before the field is set.
         */
        public NetworkIO(IOException underlying)
        {
            super(underlying.toString(), underlying);
            this.underlying = underlying;
        }
    }
}
