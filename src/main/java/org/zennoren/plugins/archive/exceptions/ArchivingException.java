/*
 * Checked exception thrown when archiving an index fails, optionally wrapping the cause.
 */
package org.zennoren.plugins.archive.exceptions;

public class ArchivingException extends Exception {
    public ArchivingException(Throwable cause) {
        super(cause);
    }

    public ArchivingException() {
        super();
    }
}
