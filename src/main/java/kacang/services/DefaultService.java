package kacang.services;

import kacang.model.DefaultModule;

/**
 * The base service.
 */
public class DefaultService extends DefaultModule implements Service {
}
