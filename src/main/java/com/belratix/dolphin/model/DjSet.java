/*
 * Class with no members; only its type carries meaning.
 */
package com.belratix.dolphin.model;

public class DjSet {
}
