/*
 * Gives the parsed beans a common Serializable type with a fixed serialVersionUID of 1.
 */
package com.brilazo.beans;

import java.io.Serializable;

/**
 * Common superclass of the beans parsed from the server's JSON (Note, User, Province, City).
 */
public class Base implements Serializable {

	private static final long serialVersionUID = 1L;

}
