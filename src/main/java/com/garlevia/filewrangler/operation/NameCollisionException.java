/*
 * Signals a name conflict; catchers turn it into the protocol's name-conflict error codes.
 */
package com.garlevia.filewrangler.operation;

public class NameCollisionException extends Exception {

    private static final long serialVersionUID = 491360536001913475L;
    
}
