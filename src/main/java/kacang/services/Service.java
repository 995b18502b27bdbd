package kacang.services;

import kacang.model.Module;

/**
 * An application-wide service, declared in kacang-config and found through
 * Application.getService by its own class.
 */
public interface Service extends Module {
}
