/*
 * Declares an empty class with no fields, methods or supertype.
 */
package com.galridex.reader.reciever;

public class MyInstanceIDListenerService  {
}
