package com.siemens.mp;

/**
 * Stand-in for the exception of Siemens phones' own API, which no registry serves.
 */
public class NotAllowedException extends Exception {
}
