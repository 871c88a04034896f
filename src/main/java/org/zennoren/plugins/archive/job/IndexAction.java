/*
 * Lists what is done to an index after archiving: close it, delete it or leave it.
 */
package org.zennoren.plugins.archive.job;

/**
 * What happens to an index once it was archived.
 */
public enum IndexAction {
    CLOSE,
    DELETE,
    NONE
}
