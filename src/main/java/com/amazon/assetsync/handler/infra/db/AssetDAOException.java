package com.amazon.assetsync.handler.infra.db;

/**
 * Exception thrown when SQL operation fails
 */
public class AssetDAOException extends Exception
{
    /**
     * Carries only a message, so no cause can be attached.
     */
    public AssetDAOException(String msg) {
        super(msg);  // constructs exception with the specified detail message
    }
}
