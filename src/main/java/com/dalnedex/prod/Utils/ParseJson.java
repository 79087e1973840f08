/*
 * Declares a class with no fields, constructors or methods.
 */
package com.dalnedex.prod.Utils;

public class ParseJson {

}
