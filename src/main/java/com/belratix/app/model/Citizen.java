/*
 * An empty class with no fields or methods.
 */
package com.belratix.app.model;

public class Citizen {
}
