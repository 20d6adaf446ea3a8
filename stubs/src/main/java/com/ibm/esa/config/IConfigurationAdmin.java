/*
 * Stand-in for the agent's config bundle (com.ibm.esa.config): the agent's
 * configuration admin is a ConfigurationAdmin; the stubs bundle registers one
 * that hands on to the framework's configadmin.
 */
package com.ibm.esa.config;

import org.osgi.service.cm.ConfigurationAdmin;

public interface IConfigurationAdmin extends ConfigurationAdmin {
}
