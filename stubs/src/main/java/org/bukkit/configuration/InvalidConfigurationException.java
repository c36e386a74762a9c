// Stand-in for the server API: thrown when configuration text cannot be parsed.
package org.bukkit.configuration;

/** Signals configuration text that is not valid. */
public class InvalidConfigurationException extends Exception {
    /** Creates the exception with a message. */
    public InvalidConfigurationException(String message) {
        super(message);
    }

    /** Creates the exception with a message and the underlying cause. */
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
