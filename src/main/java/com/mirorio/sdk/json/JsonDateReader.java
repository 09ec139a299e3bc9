/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.mirorio.sdk.json;

public class JsonDateReader
{
}
