package ca.pelvirex.repository.service;

/**
 * Empty package-private class without members.
 */
class QueryRow { }
