package ir.tapsell.sdk;

/**
 * Marker for the classes that B4A calls by name, so that they are kept as they are.
 */
public interface NoProguardB4A {
}
