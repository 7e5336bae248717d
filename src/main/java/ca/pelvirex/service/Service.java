package ca.pelvirex.service;

/**
 * Marks a service interface.
 */
public interface Service {
}
