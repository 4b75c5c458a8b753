/**
 * Stand-in for the exception of Siemens phones' own API, which no registry serves.
 */
package com.siemens.mp;

public class NotAllowedException extends Exception {
}
