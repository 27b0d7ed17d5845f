/*
 * Declares a class with no fields or methods of its own.
 */
package org.dralevik.miles;

public class ConsolidatedRange
{
}
