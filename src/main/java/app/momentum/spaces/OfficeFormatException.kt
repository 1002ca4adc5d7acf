/*
 * An exception carrying only a message, which is passed unchanged to Exception.
 */
package app.momentum.spaces

class OfficeFormatException(message: String) : Exception(message)
