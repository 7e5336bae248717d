package ca.pelvirex.java.mapping;

/**
 * The mapping of the classes of one package.
 */
public interface PackageMapping {
}
